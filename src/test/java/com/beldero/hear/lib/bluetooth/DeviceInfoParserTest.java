/*
 * Feeds fixed byte strings to DeviceInfoParser.parseInfo, whose second argument picks the layout.
 * Mode 2 reads a twenty-byte layout in which the first two bytes are apiVer, big-endian. Mode 1
 * reads a shorter layout. The strings differ from one another in one or two bytes, which shows
 * which bytes decide the keys present, the sampleRate value and when the parser returns null.
 */
package com.beldero.hear.lib.bluetooth;

import static com.beldero.hear.lib.bluetooth.Hex.bytes;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.os.Bundle;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class DeviceInfoParserTest {
    @Test
    public void readsTheExtendedLayoutAndItsFeatureWords() {
        // Words are big-endian: 00 10 gives apiVer 16, 01 01 gives prodVer 257, 12 34 gives sn1
        // 4660 and 56 78 gives sn2 22136.
        Bundle info = DeviceInfoParser.parseInfo(bytes("00 10 01 01 00 01 00 02 00 03 10 05 00 12 12 34 56 78 01 00"), 2);
        assertEquals("16 257 1 2 3 4660 22136", info.getInt("apiVer") + " " + info.getInt("prodVer") + " " + info.getInt("fwMajor") + " "
                + info.getInt("fwMinor") + " " + info.getInt("e2promVer") + " " + info.getInt("sn1") + " " + info.getInt("sn2"));
        assertTrue(info.getBoolean("restoreRecord"));
        assertTrue(info.getBoolean("mfaEnabled") && info.getBoolean("lowCutEnabled") && info.getBoolean("afc"));
        assertFalse(info.getBoolean("mfaDualEnabled") || info.getBoolean("proMode"));
        assertEquals(32000, info.getInt("sampleRate"));
        assertTrue(info.getBoolean("inr"));
        // This string differs from the first only in byte 13 (12 becomes 10) and the last byte (00
        // becomes 01), and sampleRate becomes 44100.
        assertEquals(44100, DeviceInfoParser.parseInfo(bytes("00 10 01 01 00 01 00 02 00 03 10 05 00 10 12 34 56 78 01 01"), 2).getInt("sampleRate"));
        // Changing only apiVer from 16 (00 10) to 15 (00 0F) removes the sampleRate key, so that
        // key depends on the API word.
        assertFalse(DeviceInfoParser.parseInfo(bytes("00 0F 01 01 00 01 00 02 00 03 10 05 00 12 12 34 56 78 01 00"), 2).containsKey("sampleRate"));
    }

    @Test
    public void readsTheShortLayoutAndGatesByMode() {
        // Short layout traced: 01 02 is prodVer 258. The words 00 05, 00 03, 00 04, 00 0F and 00
        // 02 are fwVer, apiVer, e2promVer, fk1 and fk2: 5, 3, 4, 15 and 2.
        Bundle info = DeviceInfoParser.parseInfo(bytes("01 02 00 05 00 03 00 04 00 0F 00 02 01 00"), 1);
        assertEquals("258 5 3 4 15 2", info.getInt("prodVer") + " " + info.getInt("fwVer") + " " + info.getInt("apiVer") + " "
                + info.getInt("e2promVer") + " " + info.getInt("fk1") + " " + info.getInt("fk2"));
        assertTrue(info.getBoolean("restoreRecord"));
        assertFalse(info.containsKey("mfaEnabled"));
        byte[] oldApi = bytes("00 0B 01 01 00 01 00 02 00 03 10 05 00 12 12 34 56 78 01 00");
        // With apiVer 11, mode 2 returns null, yet mode 1 still returns a bundle with apiVer 11,
        // so this floor applies only in mode 2.
        assertNull(DeviceInfoParser.parseInfo(oldApi, 2));
        assertEquals(11, DeviceInfoParser.parseInfo(oldApi, 1).getInt("apiVer"));
        // The valid fourteen-byte short string without its last byte gives null.
        assertNull(DeviceInfoParser.parseInfo(bytes("01 02 00 05 00 03 00 04 00 0F 00 02 01"), 1));
    }

    @Test
    public void rejectsAnExtendedLayoutShorterThanTwentyBytes() {
        // Nineteen bytes: the valid extended string with its last byte removed.
        assertNull(DeviceInfoParser.parseInfo(bytes("00 10 01 01 00 01 00 02 00 03 10 05 00 12 12 34 56 78 01"), 2));
    }
}
