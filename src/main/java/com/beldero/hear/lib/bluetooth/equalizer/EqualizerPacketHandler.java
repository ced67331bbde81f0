/*
 * Translates equalizer and device-control requests into byte packets for a Bluetooth module, and
 * turns the module's reply frames back into Bundles. Outgoing requests go through queueCommand,
 * which writes a packet built by sendCommand (EQ writes come from buildEqPacket). Only when the
 * write succeeds does it record the request code in one of five FIFO queues. Incoming frames go
 * through decode, parsePacket and parseFrame, which pop or remove the matching code and hand the
 * result to sendVendorCommand. buildEqPacket turns band frequency, gain and Q values into
 * fixed-point biquad coefficients, and extractEq turns coefficients read back from the device into
 * those values again. reset nulls every queue, so it must be the last call made on the handler.
 */
package com.beldero.hear.lib.bluetooth.equalizer;

import android.os.Bundle;

import com.beldero.hear.lib.codec.PacketWriter;
import com.beldero.hear.lib.hearingtest.ToneSettings;
import com.beldero.hear.lib.hearingtest.ToneSettingsImpl;
import com.beldero.hear.lib.util.Logger;

import java.util.ArrayDeque;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.Locale;
import java.util.Queue;

class EqualizerPacketHandler extends TransportBase {
    private int[][] coefficients;
    private boolean eqPending;
    private boolean fwPending;
    private boolean modePending;
    private boolean statePending;
    private boolean serialPending;
    private boolean gainPending;
    private byte bandIndex;
    private byte stageIndex;
    private byte sectionIndex;
    private byte channelIndex;
    /**
     * Guards the queue changes in queueCommand, isPending and cancelPending, and the mode-queue
     * removals in parseFrame.
     */
    private final Object queueLock;
    /**
     * Each queue holds the codes of requests that were written and still await a reply. Firmware
     * holds -7, EQ reads hold -2/-3, state holds 2/3, gain holds -4/-5 and mode holds 4/5.
     */
    private Queue<Integer> pendingFirmwareQueries;
    private Queue<Integer> pendingEqReads;
    private Queue<Integer> pendingStateQueries;
    private Queue<Integer> pendingGainQueries;
    private Queue<Integer> pendingModeQueries;
    /**
     * Sorts ToneSettings by getIndex in ascending order, which holds the band frequency. It is
     * assigned in the static initializer.
     */
    private static Comparator<ToneSettings> bandOrder;

    EqualizerPacketHandler(MchpTransport transport) {
        super(transport);
        this.coefficients = new int[2][2];
        this.eqPending = false;
        this.fwPending = false;
        this.modePending = false;
        this.statePending = false;
        this.serialPending = false;
        this.gainPending = false;
        this.bandIndex = (byte) 0;
        this.stageIndex = (byte) 0;
        this.sectionIndex = (byte) 0;
        this.channelIndex = (byte) 0;
        this.queueLock = new Object();
        this.pendingFirmwareQueries = new ArrayDeque<>();
        this.pendingEqReads = new ArrayDeque<>();
        this.pendingStateQueries = new ArrayDeque<>();
        this.pendingGainQueries = new ArrayDeque<>();
        this.pendingModeQueries = new ArrayDeque<>();
    }

    // Every group of 8 all-zero coefficients stands for one unused band
    private static int countBands(short[] coefficients) {
        // Returns -1 for bad input. A valid array gives 0 to 5.
        if (coefficients == null) {
            return -1;
        }
        // 42 words are five groups of 8 coefficient words plus the two global-gain words at the
        // end.
        if (coefficients.length < 42) {
            return -1;
        }
        int calcBandCount = 5;
        int count = 0;
        // Stops before the last two entries so that only the five 8-word band groups are scanned.
        for (int i = 0; i < coefficients.length - 2; i++) {
            if (coefficients[i] == (short) 0) {
                count++;
            }
            // This is true when i % 8 == 7, so at i = 7, 15, 23, 31 and 39. Example: if words 8 to
            // 15 are all zero, count reaches 8 at i = 15 and the result drops to 4. An all-zero
            // group anywhere is counted, not only at the end.
            if (((i % 8) + 1) % 8 == 0) {
                if (count == 8) {
                    calcBandCount--;
                }
                count = 0;
            }
        }
        return calcBandCount;
    }

    // Decodes the fixed-point biquad coefficients read back from the device into a global gain and band settings
    static Bundle extractEq(int pendingKey, byte[] array, int offset, int length) {
        if (array == null) {
            return null;
        }
        if (offset < 0) {
            return null;
        }
        // 84 bytes are 42 big-endian words. The byte at offset + 84 is also read, so the array
        // must reach that index.
        if (length != 84) {
            return null;
        }
        // The checksum is only logged and has no effect on the returned bundle.
        long checksum = 256 - array[offset + 84];
        short[] coefficients = new short[6 * 7];
        for (int i = 0; i < coefficients.length; i++) {
            checksum -= array[offset + (i * 2)] + array[(offset + (i * 2)) + 1];
            // Builds a big-endian word from a signed high byte and an unsigned low byte. Example:
            // bytes 0x12, 0xF0 give 0x12F0.
            coefficients[i] = (short) (((short) (array[offset + (i * 2)] << 8)) + (array[(offset + (i * 2)) + 1] & 255));
        }
        logInfo("extractEQ: checksum=" + (checksum - (array[1] + array[2] + array[3] + array[4])));
        int pos = coefficients.length - 1;
        // Word 40 is the high half and word 41 the low half of an unsigned 32-bit gain. pos then
        // drops to 39, the last band word.
        long Qg = ((long) (coefficients[pos] & 65535)) | (((long) (coefficients[pos - 1] & 65535)) << 16);
        pos -= 2;
        logInfo("extractEQ: globalData=" + Qg);
        double don = (double) Qg;
        double pow = Math.pow(2.0d, 16.0d);
        // Divides by 2^30 in total. Example: Qg = 2^30 gives a linear gain of 1.0, which is 0 dB.
        double GGain = (don / pow) / Math.pow(2.0d, 14.0d);
        DecibelConverter df = DecibelConverter.getInstance();
        int calcBandCount = countBands(coefficients);
        // With 42 words countBands cannot return -1, so this branch means no band group is active
        // and only "gain" is returned.
        if (calcBandCount < 1) {
            logInfo("extractEQ: calcBandCount=" + calcBandCount);
            double GGain2 = df.toDecibels(GGain);
            if (Double.isInfinite(GGain2)) {
                logInfo("extractEQ: GGain=" + GGain2);
                GGain2 = 0.0d;
            }
            if (Double.isNaN(GGain2)) {
                logInfo("extractEQ: GGain=" + GGain2);
                GGain2 = 0.0d;
            }
            double GGain3 = ValueClamp.clampDecibels(GGain2);
            logInfo("extractEQ: GGain=" + GGain3);
            Bundle bundle = new Bundle();
            bundle.putDouble("gain", GGain3);
            return bundle;
        }
        // Skip the coefficient groups of the unused bands
        for (int skip = 5 - calcBandCount; skip > 0; skip--) {
            pos -= 8;
        }
        BiquadSection[] biquadSections = createBandStates(calcBandCount);
        int lastBand = calcBandCount - 1;
        // Bands are read from the last to the first. Inside a group, the denominators a1 then a2
        // are read, then the numerators b1 then b2, each from a signed whole word and an unsigned
        // fraction word. Value = (whole + fraction / 65536) / 16384. Example: whole 16384 and
        // fraction 0 give 1.0.
        for (int Breal = lastBand; Breal > -1; Breal--) {
            BiquadSection coefficient = biquadSections[Breal];
            for (int j = 1; j < 3; j++) {
                double fraction = coefficients[pos] & 65535;
                double whole = coefficients[pos - 1];
                pos -= 2;
                coefficient.setDenominator(j, (whole + fraction / Math.pow(2.0d, 16.0d)) / Math.pow(2.0d, 14.0d));
            }
            for (int j = 1; j < 3; j++) {
                double fraction = coefficients[pos] & 65535;
                double whole = coefficients[pos - 1];
                pos -= 2;
                coefficient.setNumerator(j, (whole + fraction / Math.pow(2.0d, 16.0d)) / Math.pow(2.0d, 14.0d));
            }
        }
        double GGainDb;
        double linear_G;
        // -3 is also the code for which sendCommand writes 1 into the read request, and here it
        // selects the phone sample rate.
        boolean phone = pendingKey == -3;
        double SampleRate = ValueClamp.sampleRateFor(phone);
        ArrayList<ToneSettings> list = new ArrayList<>();
        for (int band = lastBand; band > -1; band--) {
            BiquadSection coefficient2 = biquadSections[band];
            double calc_F = Math.sqrt((1.0d + coefficient2.getDenominator(1) + coefficient2.getDenominator(2)) / ((1.0d - coefficient2.getDenominator(1)) + coefficient2.getDenominator(2)));
            // Uses the b2/a2 form of the linear gain when b1 is exactly zero, which keeps b1 out
            // of the denominator.
            if (coefficient2.getNumerator(1) == 0.0d) {
                linear_G = ((1.0d - coefficient2.getNumerator(2)) * (1.0d + coefficient2.getDenominator(2))) / ((1.0d + coefficient2.getNumerator(2)) * (1.0d - coefficient2.getDenominator(2)));
            } else {
                linear_G = ((coefficient2.getNumerator(1) * (1.0d + coefficient2.getDenominator(2))) - (2.0d * coefficient2.getDenominator(1))) / (coefficient2.getNumerator(1) * (coefficient2.getDenominator(2) - 1.0d));
            }
            double Qreal = Math.sqrt((1.0d + coefficient2.getDenominator(1) + coefficient2.getDenominator(2)) * (1.0d - coefficient2.getDenominator(1) + coefficient2.getDenominator(2))) / ((1.0d - coefficient2.getDenominator(2)) * 2.0d);
            double normalized = (Math.atan(calc_F) * 2.0d) / 6.2831853071796d;
            double squared = calc_F * calc_F;
            // The band's own gain is divided out of GGain, so GGain is left with the global gain
            // apart from the bands.
            coefficient2.setGain(((linear_G * calc_F) / Qreal + 1.0d + squared) / (calc_F / Qreal + 1.0d + squared));
            GGain /= coefficient2.getGain();
            int F = (int) Math.round(normalized * SampleRate);
            double G = df.toDecibels(linear_G);
            logInfo("extractEQ: real F=" + F);
            logInfo("extractEQ: real G=" + G);
            logInfo("extractEQ: real Q=" + Qreal);
            int F2 = ValueClamp.clampFrequency(F, phone);
            double G2 = ValueClamp.clampDecibels(G);
            double Q = ValueClamp.clampQ(Qreal);
            logInfo("extractEQ: format F=" + F2);
            logInfo("extractEQ: format G=" + G2);
            logInfo("extractEQ: format Q=" + Q);
            // Halves Q for a boost and doubles it for a cut, which reverses the adjustment in
            // buildEqPacket. Example: a +6 dB band read with Q 1.4 is returned as 0.7.
            if (G2 > 0.0d) {
                Q /= 2.0d;
            }
            if (G2 < 0.0d) {
                Q *= 2.0d;
            }
            // setEar holds a temporary band number and is renumbered after sorting. setIndex holds
            // the frequency in Hz and setVolume holds Q.
            list.add(ToneSettingsImpl.create().setEar(band).setIndex(F2).setGain(G2).setVolume(Q));
        }
        // GGain has already been divided by every band gain here. An infinite or NaN dB value
        // becomes 0 before clamping.
        double GGain4 = df.toDecibels(GGain);
        if (Double.isInfinite(GGain4)) {
            logInfo("extractEQ: GGain=" + GGain4);
            GGainDb = 0.0d;
        } else {
            GGainDb = GGain4;
        }
        if (Double.isNaN(GGainDb)) {
            logInfo("extractEQ: GGain=" + GGainDb);
            GGainDb = 0.0d;
        }
        double GGain5 = ValueClamp.clampDecibels(GGainDb);
        logInfo("extractEQ: GGain=" + GGain5);
        // After sorting by frequency, ears are renumbered 0, 1, 2 and so on. Example: bands at
        // 1000, 250 and 4000 Hz get ears 1, 0 and 2.
        Collections.sort(list, bandOrder);
        int ear = -1;
        for (ToneSettings item : list) {
            if (item != null) {
                ear++;
                item.setEar(ear);
            }
        }
        Bundle bundle2 = new Bundle();
        bundle2.putDouble("gain", GGain5);
        bundle2.putParcelableArrayList("data", list);
        return bundle2;
    }

    private void dispatchBundle(Bundle data) {
        // Forwards a decoded reply, tagged with its "cmd", through the transport.
        sendVendorCommand(this.transport, data);
    }

    private static void logInfo(String msg) {
        Logger.log("RawImpl", msg);
    }

    private static boolean sendCommand(PacketWriter writer, int code, Bundle bundle) {
        if (writer == null) {
            return false;
        }
        boolean state;
        byte[] packet;
        // Codes 2 and 3 write an EQ packet, and 3 selects the phone sample rate. Their reply is
        // matched through pendingStateQueries.
        if (code == 2 || code == 3) {
            return writer.write(buildEqPacket(code, bundle));
        }
        // Code 4 uses command byte 28 and code 5 uses 55, which are the cmd values parseFrame
        // matches. The state byte is 10 or 11 when the bundle's "data" is true, and 0 otherwise.
        if (code == 4 || code == 5) {
            boolean second = code == 4;
            if (bundle == null || !bundle.getBoolean("data")) {
                state = false;
            } else {
                state = true;
            }
            packet = newPacket(6);
            packet[2] = (byte) 2;
            packet[3] = (byte) (second ? 28 : 55);
            packet[4] = (byte) (state ? (second ? 10 : 11) : 0);
            // The last byte is ByteUtils.checksum of the filled packet.
            packet[5] = ByteUtils.checksum(packet);
            return writer.write(packet);
        }
        if (code == -8) {
            packet = newPacket(6);
            packet[2] = (byte) 2;
            packet[3] = (byte) 8;
            packet[4] = (byte) 1;
            packet[5] = ByteUtils.checksum(packet);
            return writer.write(packet);
        } else if (code == -7) {
            packet = newPacket(7);
            packet[2] = (byte) 3;
            packet[3] = (byte) 2;
            packet[4] = (byte) 0;
            packet[5] = (byte) 115;
            packet[6] = ByteUtils.checksum(packet);
            return writer.write(packet);
        } else if (code == -2 || code == -3) {
            packet = newPacket(7);
            packet[2] = (byte) 3;
            packet[3] = (byte) 36;
            packet[4] = (byte) 3;
            packet[5] = (byte) (code != -2 ? 1 : 0);
            packet[6] = ByteUtils.checksum(packet);
            return writer.write(packet);
        } else if (code == -4 || code == -5) {
            packet = newPacket(7);
            packet[2] = (byte) 3;
            packet[3] = (byte) 2;
            packet[4] = (byte) 0;
            packet[5] = (byte) (code == -4 ? 63 : 137);
            packet[6] = ByteUtils.checksum(packet);
            return writer.write(packet);
        } else if (code == 15) {
            packet = newPacket(7);
            packet[2] = (byte) 3;
            packet[3] = (byte) 2;
            packet[4] = (byte) 0;
            packet[5] = (byte) 50;
            packet[6] = ByteUtils.checksum(packet);
            return writer.write(packet);
        } else {
            return false;
        }
    }

    // Encodes the band settings of the bundle into a 90-byte EQ write packet
    static byte[] buildEqPacket(int pendingKey, Bundle bundle) {
        if (bundle == null) {
            return null;
        }
        if (bundle.isEmpty()) {
            return null;
        }
        ArrayList<ToneSettings> temp = bundle.getParcelableArrayList("data");
        if (temp == null) {
            return null;
        }
        if (temp.isEmpty()) {
            return null;
        }
        boolean phone;
        // Only 3 selects the phone sample rate. extractEq uses -3 for the same choice when
        // reading.
        if (pendingKey == 3) {
            phone = true;
        } else {
            phone = false;
        }
        logInfo("serialEQ: phoneFlag=" + phone);
        ArrayList<ToneSettings> list = new ArrayList<>();
        // Null items are dropped. The kept copies have their frequency clamped for the chosen
        // sample rate.
        for (ToneSettings item : temp) {
            if (item != null) {
                ToneSettings copy = item.copy();
                copy.setIndex(ValueClamp.clampFrequency(copy.getIndex(), phone));
                list.add(copy);
            }
        }
        if (list.isEmpty()) {
            return null;
        }
        // -12 dB is used when "gain" is missing, infinite or NaN, and the value is then clamped.
        double peakGain = bundle.getDouble("gain", -12.0d);
        if (Double.isInfinite(peakGain)) {
            logInfo("serialEQ: globalGain=" + peakGain);
            peakGain = -12.0d;
        }
        if (Double.isNaN(peakGain)) {
            logInfo("serialEQ: globalGain=" + peakGain);
            peakGain = -12.0d;
        }
        peakGain = ValueClamp.clampDecibels(peakGain);
        logInfo("serialEQ: globalGain=" + peakGain);
        DecibelConverter df = DecibelConverter.getInstance();
        int SampleRate = ValueClamp.sampleRateFor(phone);
        df.gainLevel = peakGain;
        df.sampleRate = SampleRate;
        df.order = 20;
        // At most five bands are encoded, taken from the first list entries in the caller's order.
        df.bandCount = list.size() > 5 ? 5 : list.size();
        for (int i = 0; i < df.bandCount; i++) {
            ToneSettings tone = list.get(i);
            double real_F = tone.getIndex();
            double real_G = tone.getGain();
            double real_Q = tone.getVolume();
            logInfo("serialEQ: real F=" + real_F);
            logInfo("serialEQ: real G=" + real_G);
            logInfo("serialEQ: real Q=" + real_Q);
            double calc_F = ValueClamp.clampFrequency(real_F, phone);
            double calc_G = ValueClamp.clampDecibels(real_G);
            // Doubles Q for a boost and halves it for a cut before clamping, and extractEq undoes
            // this. Example: G = +6 and Q = 0.7 pass 1.4 to clampQ.
            double calc_Q = ValueClamp.clampQ(calc_G > 0.0d ? real_Q * 2.0d : calc_G < 0.0d ? real_Q / 2.0d : real_Q);
            df.frequencies[i] = calc_F;
            df.gains[i] = calc_G;
            df.qValues[i] = calc_Q;
            logInfo("serialEQ: format F=" + calc_F);
            logInfo("serialEQ: format G=" + calc_G);
            logInfo("serialEQ: format Q=" + calc_Q);
        }
        FilterCoeffWrapper iirCoeff = FilterCoeffWrapper.getInstance();
        iirCoeff.initialize();
        // Each band is designed, then shifted by 30, and then all bands are packed into
        // packedCoeffs.
        for (int n = 0; n < df.bandCount; n++) {
            iirCoeff.designBiquad(n, df.fromDecibels(df.gains[n]), df.frequencies[n], df.qValues[n], df.sampleRate);
            iirCoeff.shiftCoefficients(n, 30);
        }
        iirCoeff.packCoefficients();
        // The layout is a 5-byte header, then coefficient words big-endian from byte 5, then a
        // checksum in byte 89, so packedCoeffs must fit in 42 words.
        byte[] eqData = new byte[90];
        eqData[0] = (byte) -86;
        eqData[1] = (byte) 0;
        eqData[2] = (byte) 86;
        eqData[3] = (byte) 48;
        eqData[4] = (byte) (phone ? 21 : 19);
        // The checksum is 256 minus the sum, mod 256, of the signed bytes from 1 to 88. Example: a
        // sum of 300 gives 300 % 256 = 44 and 256 - 44 = 212. A sum of -10 gives 266, which is 10
        // as a byte. Either way all the bytes add to 0 mod 256.
        long checksum = eqData[1] + eqData[2] + eqData[3] + eqData[4];
        for (int i = 0; i < iirCoeff.packedCoeffs.length; i++) {
            short x = iirCoeff.packedCoeffs[i];
            byte B1 = (byte) (x & 255);
            byte A1 = (byte) ((x >> 8) & 255);
            int pos = (i * 2) + 5;
            eqData[pos] = A1;
            eqData[1 + pos] = B1;
            checksum += A1 + B1;
        }
        eqData[eqData.length - 1] = (byte) (256 - (checksum % 256));
        return eqData;
    }

    private void reportCustomEq() {
        // reportEvent only logs, so this produces a log line and nothing else.
        reportEvent(Integer.MAX_VALUE - 7, new Bundle());
    }

    private void handleEqState(byte[] buffer, int start) {
        // By the log texts, byte start+4 means 10 for the custom EQ, 1 to 9 for another default EQ
        // and 0 for disabled. Negative values are ignored.
        if (buffer[start + 4] == (byte) 10) {
            reportCustomEq();
        } else if (buffer[start + 4] > (byte) 0 && buffer[start + 4] < (byte) 10) {
            logInfo("Default Equalizer is not Custom Equalizer");
        } else if (buffer[start + 4] == (byte) 0) {
            logInfo("Equalizer is disabled in the BTM");
        }
    }

    private boolean isKnownModel(String tempStr) {
        // Accepts a hex string starting with one of four prefixes. null is rejected.
        if (tempStr == null || (!tempStr.startsWith("1D") && !tempStr.startsWith("1C") && !tempStr.startsWith("05") && !tempStr.startsWith("30"))) {
            return false;
        }
        return true;
    }

    private boolean sendPacket(byte[] data) {
        if (this.transport == null) {
            return false;
        }
        return this.transport.write(data);
    }

    private void requestGain(byte[] buffer, int start) {
        // Six bytes: the command byte 20 and the frame's byte at start+3, as in the other packets.
        // The last byte is 256 - (2 + 20 + x) = 234 - x. Example: x = 24 gives 210.
        byte[] data = newPacket(1 + (4 + 1));
        data[2] = (byte) 2;
        data[3] = (byte) 20;
        data[4] = buffer[start + 3];
        data[5] = (byte) (234 - data[4]);
        sendPacket(data);
    }

    private boolean parseFrame(byte[] buffer, int start, int length) {
        if (buffer == null) {
            return false;
        }
        if (buffer.length == 0) {
            return false;
        }
        if (start < 0) {
            return false;
        }
        if (start + length > buffer.length) {
            return false;
        }
        // The frame has a size word at start+1 and a cmd word read big-endian from start+3 and
        // start+4. The byte at start+3 is therefore the cmd's high byte.
        int size = ByteUtils.readWord(buffer, start + 1);
        int cmd = ByteUtils.readWordBigEndian(buffer, start + 3);
        // Dispatches cmd -100 when the word at start+5 is 256, then falls through. The high byte
        // is nonzero, so the else branch still sends requestGain and returns false.
        if (cmd == 15104) {
            if (size != 4) {
                return false;
            }
            if (ByteUtils.readWordBigEndian(buffer, (start + 4) + 1) == 256) {
                Bundle bundle = new Bundle();
                bundle.putInt("cmd", -100);
                dispatchBundle(bundle);
            }
        }
        if (cmd == 6145) {
            if (size != 4 || buffer.length < 7) {
                return false;
            }
            // Three dot-separated numbers are built from byte start+5 (split with masks 240 and
            // 15) and byte start+6. The result is dispatched as cmd -8 without popping any queue.
            String newVersion = (ByteUtils.maskByte(buffer[start + 5], 240) >> 4) + "." + ByteUtils.maskByte(buffer[start + 5], 15) + "." + ByteUtils.maskByte(buffer[start + 6], 255);
            logInfo("receive: BTM Fw Ver = " + newVersion);
            Bundle bundle1 = new Bundle();
            bundle1.putInt("cmd", -8);
            bundle1.putString("data", newVersion);
            dispatchBundle(bundle1);
            return true;
        } else if (cmd == 48) {
            if (size != 3) {
                return false;
            }
            // Replies to EQ writes pop the oldest state code (2 or 3). With nothing pending,
            // nothing is dispatched. state is true when byte start+5 is 0.
            Integer pending = this.pendingStateQueries.poll();
            if (pending == null) {
                return false;
            }
            Bundle bundle1 = new Bundle();
            bundle1.putInt("cmd", pending.intValue());
            boolean state = false;
            if (buffer[start + 5] == 0) {
                state = true;
            }
            bundle1.putBoolean("state", state);
            dispatchBundle(bundle1);
            return true;
        } else if (cmd == 11779) {
            // 86 = 84 coefficient bytes + 2. extractEq also reads the checksum at start+89.
            if (size != 86) {
                return false;
            }
            // FIFO order: replies must come in the order the -2/-3 reads were sent, or they get
            // the wrong sample rate.
            Integer pop = this.pendingEqReads.poll();
            if (pop == null) {
                return false;
            }
            int key = pop.intValue();
            Bundle bundle2 = extractEq(key, buffer, start + 5, size - 2);
            if (bundle2 == null) {
                logInfo("receive: extractEQ = null");
                // A failed decode still dispatches a bundle carrying only "cmd".
                bundle2 = new Bundle();
            }
            bundle2.putInt("cmd", key);
            dispatchBundle(bundle2);
            return true;
        } else if (cmd == 28) {
            // These replies take their code's entry from pendingModeQueries.
            if (size != 3) {
                return false;
            }
            synchronized (this.queueLock) {
                // remove deletes one occurrence of the code. The reply is dispatched even when
                // none was queued.
                this.pendingModeQueries.remove(Integer.valueOf(4));
            }
            Bundle bundle3 = new Bundle();
            bundle3.putInt("cmd", 4);
            bundle3.putBoolean("state", buffer[start + 5] == 0);
            dispatchBundle(bundle3);
            return true;
        } else if (cmd == 55) {
            if (size != 3) {
                return false;
            }
            synchronized (this.queueLock) {
                this.pendingModeQueries.remove(Integer.valueOf(5));
            }
            Bundle bundle4 = new Bundle();
            bundle4.putInt("cmd", 5);
            bundle4.putBoolean("state", buffer[start + 5] == 0);
            dispatchBundle(bundle4);
            return true;
        } else {
            // The high-byte branches come here, since the full cmd word matched nothing above.
            boolean result = false;
            if (buffer[start + 3] == (byte) 16) {
                int product;
                if (size == 3) {
                    product = buffer[start + 4];
                } else {
                    product = Integer.MIN_VALUE;
                }
                // 0, 10 and 11 are the state bytes sendCommand writes for codes 4 and 5. Other
                // values, or a size other than 3, skip the gain match.
                if (product == 0 || product == 10 || product == 11) {
                    result = true;
                }
                // A match pops the oldest -4/-5 code. "data" is true for 10 or 11 and false for 0.
                if (!(!result || this.pendingGainQueries.isEmpty())) {
                    Integer pop = this.pendingGainQueries.poll();
                    if (pop != null) {
                        Bundle bundle5 = new Bundle();
                        bundle5.putInt("cmd", pop.intValue());
                        bundle5.putBoolean("data", product != 0);
                        dispatchBundle(bundle5);
                        return true;
                    }
                }
            }
            // Every other frame with a nonzero byte at start+3 gets a requestGain packet before it
            // is reported.
            if (buffer[start + 3] != (byte) 0) {
                requestGain(buffer, start);
            }
            // Each report goes to reportEvent. All of these paths return false.
            if (buffer[start + 3] == (byte) 24) {
                reportVersion(buffer, start);
            } else if (buffer[start + 3] == (byte) 0) {
                reportMode(buffer, start);
            } else if (buffer[start + 3] == (byte) 39) {
                reportSerial(buffer, start);
            } else if (buffer[start + 3] == (byte) 42) {
                byte b = buffer[start + 4];
            } else if (buffer[start + 3] == (byte) 112) {
                if (buffer[start + 4] == (byte) 10 && buffer[start + 5] == (byte) 5) {
                    reportUnsupported();
                }
            } else if (buffer[start + 3] == (byte) 16) {
                handleEqState(buffer, start);
            }
            return false;
        }
    }

    private void reportUnsupported() {
        reportEvent(Integer.MAX_VALUE - 11, new Bundle());
    }

    private void reportEvent(int what, Bundle bundle) {
        // Only logs the event code and bundle.
        logInfo("onRawPacket: what=" + what + " args=" + bundle);
    }

    private void reportSerial(byte[] buffer, int start) {
        String tempStr = "";
        // Eight bytes become 16 uppercase hex digits. Formatter adds 256 to a negative byte, so -1
        // prints as "FF".
        for (int i = 4; i < 12; i++) {
            tempStr = tempStr + String.format("%02X", buffer[start + i]);
        }
        Bundle bundle = new Bundle();
        bundle.putString("data", tempStr);
        reportEvent(Integer.MAX_VALUE - 8, bundle);
    }

    /**
     * Returns fixed packets, or null for any other code. Each last byte is 256 minus the sum of
     * bytes 1 to n-2. Example for -8: 2 + 8 + 1 = 11, and 256 - 11 = 245, stored as -11.
     */
    static byte[] buildCommand(int command) {
        byte[] data;
        if (command == -8) {
            data = newPacket(1 + (4 + 1));
            data[2] = (byte) 2;
            data[3] = (byte) 8;
            data[4] = (byte) 1;
            data[5] = (byte) -11;
            return data;
        } else if (command == Integer.MAX_VALUE) {
            data = newPacket(1 + (4 + 4));
            data[2] = (byte) 5;
            data[3] = (byte) 3;
            data[4] = (byte) -1;
            data[5] = (byte) -1;
            data[6] = (byte) -2;
            data[7] = (byte) -1;
            data[8] = (byte) -3;
            return data;
        } else if (command == Integer.MAX_VALUE - 1) {
            data = newPacket(1 + (4 + 2));
            data[2] = (byte) 3;
            data[3] = (byte) 19;
            data[4] = (byte) 5;
            data[5] = (byte) 1;
            data[6] = (byte) -28;
            return data;
        } else if (command == Integer.MAX_VALUE - 2) {
            data = newPacket(1 + (4 + 2));
            data[2] = (byte) 3;
            data[3] = (byte) 19;
            data[4] = (byte) 5;
            data[5] = (byte) 0;
            data[6] = (byte) -27;
            return data;
        } else if (command == Integer.MAX_VALUE - 3) {
            data = newPacket(1 + (4 + 1));
            data[2] = (byte) 2;
            data[3] = (byte) 28;
            data[4] = (byte) 0;
            data[5] = (byte) -30;
            return data;
        } else if (command == Integer.MAX_VALUE - 4) {
            data = newPacket(1 + (4 + 1));
            data[2] = (byte) 2;
            data[3] = (byte) 28;
            data[4] = (byte) 10;
            data[5] = (byte) -40;
            return data;
        } else if (command == Integer.MAX_VALUE - 5) {
            data = newPacket(1 + (4 + 1));
            data[2] = (byte) 2;
            data[3] = (byte) 29;
            data[4] = (byte) 27;
            data[5] = (byte) (254 - 29 - 27);
            return data;
        } else if (command != Integer.MAX_VALUE - 6) {
            return null;
        } else {
            data = newPacket(1 + (4 + 1));
            data[2] = (byte) 2;
            data[3] = (byte) 29;
            data[4] = (byte) 28;
            data[5] = (byte) (254 - 29 - 28);
            return data;
        }
    }

    private void reportVersion(byte[] buffer, int start) {
        // The signed decimal of byte start+5, then two hex digits of start+6. Example: 3 and 0x1A
        // give "v3.1A".
        String v = "v" + String.format(Locale.getDefault(), "%d", buffer[start + 5]);
        v = (v + ".") + String.format("%02X", buffer[start + 6]);
        Bundle bundle = new Bundle();
        bundle.putString("data", v);
        reportEvent(Integer.MAX_VALUE - 10, bundle);
    }

    private void reportMode(byte[] buffer, int start) {
        if (!(buffer[start + 4] == (byte) 32 && buffer[start + 5] == (byte) 0)) {
            if (buffer[start + 4] == (byte) 32) {
                byte b = buffer[start + 5];
            }
        }
        // Four hex digits from bytes start+4 and start+5, reported only when isKnownModel accepts
        // them. Example: 0x1D, 0x02 gives "1D02".
        String tempStr = String.format("%02X", buffer[start + 4]) + String.format("%02X", buffer[start + 5]);
        if (isKnownModel(tempStr)) {
            Bundle bundle = new Bundle();
            bundle.putString("data", tempStr);
            reportEvent(Integer.MAX_VALUE - 9, bundle);
            return;
        }
    }

    /**
     * Byte 2 is the length minus 4. Example: 6 gives 2 and 7 gives 3, which counts the bytes from
     * index 3 up to the checksum. Callers write the same value again.
     */
    private static byte[] newPacket(int length) {
        byte[] data = new byte[length];
        data[0] = (byte) -86;
        data[1] = (byte) 0;
        data[2] = (byte) (length - 4);
        return data;
    }

    private static BiquadSection[] createBandStates(int count) {
        // Starts each section with b0 = a0 = 1 and every other coefficient 0. extractEq then
        // overwrites indices 1 and 2.
        BiquadSection[] baLinks = new BiquadSection[count];
        for (int i = 0; i < count; i++) {
            BiquadSection stateBiquad = new BiquadSection();
            stateBiquad.setOrder(0);
            stateBiquad.setGain(0.0d);
            stateBiquad.setDenominator(0, 1.0d);
            stateBiquad.setDenominator(1, 0.0d);
            stateBiquad.setDenominator(2, 0.0d);
            stateBiquad.setNumerator(0, 1.0d);
            stateBiquad.setNumerator(1, 0.0d);
            stateBiquad.setNumerator(2, 0.0d);
            baLinks[i] = stateBiquad;
        }
        return baLinks;
    }

    public Void parsePacket(byte[] buffer, int start, int length) {
        // The boolean result is only logged. The method returns null.
        logInfo("receive: parsePacket=" + parseFrame(buffer, start, length));
        return null;
    }

    @Override
    void refresh () {}

    static {
        // Compares with < and > instead of subtracting, so large frequency values cannot overflow.
        bandOrder = new Comparator<ToneSettings>() {
            @Override
            public int compare(ToneSettings o1, ToneSettings o2) {
                int index1 = o1.getIndex();
                int index2 = o2.getIndex();
                if (index1 < index2) {
                    return -1;
                }
                if (index1 > index2) {
                    return 1;
                }
                return 0;
            }
        };
    }

    @Override
    public Void decode(byte[] payload, int start,int length) {
        // Entry point for incoming frames.
        return parsePacket(payload,start,length);
    }

    @Override
    public boolean put(int command,Bundle data) {
        // Entry point for outgoing requests.
        return queueCommand(command, data);
    }

    @Override
    public void reset() {
        // Each queue is cleared, then nulled. After this, queueCommand, isPending and
        // cancelPending would dereference null.
        Queue<Integer> queue = this.pendingGainQueries;
        if (queue != null) {
            queue.clear();
        }
        queue = this.pendingModeQueries;
        if (queue != null) {
            queue.clear();
        }
        queue = this.pendingEqReads;
        if (queue != null) {
            queue.clear();
        }
        queue = this.pendingStateQueries;
        if (queue != null) {
            queue.clear();
        }
        queue = this.pendingFirmwareQueries;
        if (queue != null) {
            queue.clear();
        }
        this.pendingGainQueries = null;
        this.pendingModeQueries = null;
        this.pendingEqReads = null;
        this.pendingStateQueries = null;
        this.pendingFirmwareQueries = null;
        super.reset();
    }

    public boolean queueCommand(int command, Bundle bundle) {
        // A code is recorded only after a successful write, so a failed send never waits for a
        // reply. Codes -8 and 15 are sent but not tracked.
        boolean success = sendCommand(this.transport, command, bundle);
        if (success) {
            if (command == -7) {
                synchronized (this.queueLock) {
                    this.pendingFirmwareQueries.offer(Integer.valueOf(command));
                }
            }
            if (command == -2) {
                synchronized (this.queueLock) {
                    this.pendingEqReads.offer(Integer.valueOf(command));
                }
            }
            if (command == -3) {
                synchronized (this.queueLock) {
                    this.pendingEqReads.offer(Integer.valueOf(command));
                }
            }
            if (command == 2) {
                synchronized (this.queueLock) {
                    this.pendingStateQueries.offer(Integer.valueOf(command));
                }
            }
            if (command == 3) {
                synchronized (this.queueLock) {
                    this.pendingStateQueries.offer(Integer.valueOf(command));
                }
            }
            if (command == -4) {
                synchronized (this.queueLock) {
                    this.pendingGainQueries.offer(Integer.valueOf(command));
                }
            }
            if (command == -5) {
                synchronized (this.queueLock) {
                    this.pendingGainQueries.offer(Integer.valueOf(command));
                }
            }
            if (command == 4) {
                synchronized (this.queueLock) {
                    this.pendingModeQueries.offer(Integer.valueOf(command));
                }
            }
            if (command == 5) {
                synchronized (this.queueLock) {
                    this.pendingModeQueries.offer(Integer.valueOf(command));
                }
            }
        }
        return success;
    }

    boolean isPending(int arg) {
        boolean contains;
        synchronized (this.queueLock) {
            // Auto-boxing lets contains match Integer entries. The result is true if the code
            // waits in any queue.
            contains = this.pendingFirmwareQueries.contains(arg) || this.pendingEqReads.contains(arg) || this.pendingStateQueries.contains(arg) || this.pendingGainQueries.contains(arg) || this.pendingModeQueries.contains(arg);
        }
        return contains;
    }

    void cancelPending(int arg) {
        // ArrayDeque.remove(Object) deletes only the first occurrence, so a code queued twice
        // stays pending once.
        synchronized (this.queueLock) {
            if (this.pendingFirmwareQueries.contains(arg)) {
                this.pendingFirmwareQueries.remove(Integer.valueOf(arg));
            }
            if (this.pendingEqReads.contains(arg)) {
                this.pendingEqReads.remove(Integer.valueOf(arg));
            }
            if (this.pendingStateQueries.contains(arg)) {
                this.pendingStateQueries.remove(Integer.valueOf(arg));
            }
            if (this.pendingGainQueries.contains(arg)) {
                this.pendingGainQueries.remove(Integer.valueOf(arg));
            }
            if (this.pendingModeQueries.contains(arg)) {
                this.pendingModeQueries.remove(Integer.valueOf(arg));
            }
        }
    }
}
