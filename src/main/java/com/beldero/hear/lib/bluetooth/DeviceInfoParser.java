/*
 * Decodes a device information reply into a Bundle of version numbers, two raw 16-bit feature
 * words, and, depending on mode, feature flags unpacked from those words. Every field is a
 * big-endian 16-bit value, and the reply length selects the layout. In mode 1 it stops after the
 * raw words. An extended reply with apiVer below 12 in mode 2 yields null. Any other case unpacks
 * the flags, with those of the second word only from apiVer 16 on.
 */
package com.beldero.hear.lib.bluetooth;

import android.os.Bundle;

public class DeviceInfoParser {

    /**
     * With endian true the byte at pos is the high byte, and with false the byte at pos + 1 is.
     * For example, bytes 0x01 0x02 give 0x0102 or 0x0201. Masking with 0xFF stops sign extension,
     * so the result is always 0..65535. pos + 1 must be inside the array.
     */
    private static int readShort(byte[] packet, int pos, boolean endian) {
        int a, b;
        if (endian) {
            a = (packet[pos] & 0xFF) << 8;
            b = packet[pos + 1] & 0xFF;
        }
        else {
            a = (packet[pos + 1] & 0xFF) << 8;
            b = packet[pos] & 0xFF;
        }
        return a | b;
    }

    private static int readBigEndianShort(byte[] packet, int pos) {
        return readShort(packet, pos, true);
    }

    /**
     * Input below 14 bytes, or of 15 to 19 bytes, returns null. Exactly 14 bytes uses the short
     * layout. Longer input uses the extended layout with apiVer first and is read up to byte 19, so
     * it needs at least 20 bytes.
     */
    public static Bundle parseInfo(byte[] data, int mode) {
        // && binds tighter than ||, so the last clause rejects lengths 15 to 19.
        if (data == null || data.length < 14 || data.length > 14 && data.length < 20) return null;
        Bundle info = null;

        int apiVer;
        // Both layouts assign these whenever a Bundle is built, so the initial value never reaches
        // the output.
        int value12 = Integer.MIN_VALUE;
        int value13 = Integer.MIN_VALUE;

        if (data.length == 14) {
            apiVer = readBigEndianShort(data, 4);

            info = new Bundle();
            info.putInt("prodVer", readBigEndianShort(data, 0));
            info.putInt("fwVer", readBigEndianShort(data, 2));
            info.putInt("apiVer", apiVer);
            info.putInt("e2promVer", readBigEndianShort(data, 6));

            value12 = readBigEndianShort(data, 8);
            value13 = readBigEndianShort(data, 10);

            // True only for exactly 0x100, meaning byte 12 is 0x01 and byte 13 is 0x00. Any other
            // value, including 0x0001, gives false.
            boolean restoreRecord = readBigEndianShort(data, 12) == 0x100;
            info.putBoolean("restoreRecord", restoreRecord);
        }
        else {
            apiVer = readBigEndianShort(data, 0);
            // Only extended replies are rejected this way. A 14-byte reply is parsed in every
            // mode.
            boolean compat = apiVer < 12 && mode == 2;
            if (compat) {
                info = null;
            }
            else {
                info = new Bundle();
                info.putInt("apiVer", apiVer);
                info.putInt("prodVer", readBigEndianShort(data, 2));

                // The extended layout splits the firmware version into fwMajor and fwMinor, while
                // the short layout stores a single fwVer. Readers must check which keys are
                // present.
                info.putInt("fwMajor", readBigEndianShort(data, 4));
                info.putInt("fwMinor", readBigEndianShort(data, 6));
                info.putInt("e2promVer", readBigEndianShort(data, 8));

                value12 = readBigEndianShort(data, 10);
                value13 = readBigEndianShort(data, 12);

                info.putInt("sn1", readBigEndianShort(data, 14));
                info.putInt("sn2", readBigEndianShort(data, 16));

                boolean restoreRecord = readBigEndianShort(data, 18) == 0x100;
                info.putBoolean("restoreRecord", restoreRecord);
            }
        }

        if (info == null) return null;

        info.putInt("fk1", value12);
        info.putInt("fk2", value13);

        // Mode 1 callers get fk1 and fk2 only as plain integers, without flag keys.
        if (mode == 1) return info;

        // Support MFA, Low Cut
        boolean mfaEnabled = (value12 & 0x01) == 0x01;
        // Each of bits 0 to 15 of fk1 maps to one flag, starting from 0x01. For example, fk1
        // 0x0005 sets mfaEnabled and lowCutEnabled, and every other flag is false.
        info.putBoolean("mfaEnabled", mfaEnabled);

        boolean mfaDualEnabled = (value12 & 0x02) == 0x02;
        info.putBoolean("mfaDualEnabled", mfaDualEnabled);

        boolean lowCutEnabled = (value12 & 0x04) == 0x04;
        info.putBoolean("lowCutEnabled", lowCutEnabled);

        boolean lowCutDualEnabled = (value12 & 0x08) == 0x08;
        info.putBoolean("lowCutDualEnabled", lowCutDualEnabled);

        // Support NR(BG/VAD)
        boolean nrBg = (value12 & 0x10) == 0x10;
        info.putBoolean("nrBg", nrBg);

        boolean nrVad = (value12 & 0x20) == 0x20;
        info.putBoolean("nrVad", nrVad);

        // Support WNR
        boolean wnr = (value12 & 0x40) == 0x40;
        info.putBoolean("wnr", wnr);

        // Support HLC
        boolean hlc = (value12 & 0x80) == 0x80;
        info.putBoolean("hlc", hlc);

        // Support Peak output control
        boolean peakOutputControl = (value12 & 0x100) == 0x100;
        info.putBoolean("peakOutputControl", peakOutputControl);

        // Support HA EQ
        boolean haEq = (value12 & 0x200) == 0x200;
        info.putBoolean("haEq", haEq);

        // Support HF HA different mic
        boolean hfHa = (value12 & 0x400) == 0x400;
        info.putBoolean("hfHaDifferentMic", hfHa);

        // Support ILO2
        boolean ilo2 = (value12 & 0x800) == 0x800;
        info.putBoolean("ilo2", ilo2);

        // Support AFC
        boolean afc = (value12 & 0x1000) == 0x1000;
        info.putBoolean("afc", afc);

        // Support Phone EQ
        boolean phoneEq = (value12 & 0x2000) == 0x2000;
        info.putBoolean("phoneEq", phoneEq);

        // Support Music EQ
        boolean musicEq = (value12 & 0x4000) == 0x4000;
        info.putBoolean("musicEq", musicEq);

        // Support Professional mode
        boolean proMode = (value12 & 0x8000) == 0x8000;
        info.putBoolean("proMode", proMode);

        // Second feature word is only reported from API version 16 on
        if (apiVer < 16) return info;
        boolean m32Supported = (value13 & 0x1) == 0x1;
        info.putBoolean("m32Supported", m32Supported);

        // Bit 0x2 selects the rate: set gives 32000 and clear gives 44100. The key is therefore
        // present whenever apiVer is 16 or more.
        int sr = (value13 & 0x2) == 0x2 ? 32000 : 44100;
        info.putInt("sampleRate", sr);

        boolean ha2i2o = (value13 & 0x8) == 0x8;
        info.putBoolean("ha2i2o", ha2i2o);

        boolean inr = (value13 & 0x10) == 0x10;
        info.putBoolean("inr", inr);

        boolean soundLevelMeter = (value13 & 0x20) == 0x20;
        info.putBoolean("soundLevelMeter", soundLevelMeter);

        boolean silenceDetect = (value13 & 0x40) == 0x40;
        info.putBoolean("silenceDetect", silenceDetect);

        return info;
    }
}
