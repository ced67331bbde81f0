/*
 * Checks the static PacketCodec of the 153x protocol. build turns a command id and an optional
 * bundle into a 05 5A frame. splitPackets cuts a byte range into reply bundles. Multi-byte values
 * are written and read low byte first, and the tests check exact bytes, frame lengths and the
 * fields read back.
 */
package com.beldero.hear.lib.bluetooth.packet;

import static com.beldero.hear.lib.bluetooth.Hex.bytes;
import static com.beldero.hear.lib.bluetooth.Hex.hex;
import static org.junit.Assert.assertEquals;

import android.os.Bundle;

import com.beldero.hear.lib.hearingtest.ToneSettings;
import com.beldero.hear.lib.hearingtest.ToneSettingsImpl;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.util.ArrayList;
import java.util.Arrays;

@RunWith(RobolectricTestRunner.class)
public class Airoha153xCodecTest {
    private static ArrayList<Bundle> entries() {
        Bundle e = new Bundle();
        e.putInt("type", 1);
        e.putInt("index", 2);
        // 0x0304 goes out low byte first as 04 03 and is read back from a reply as 772.
        e.putInt("value", 0x0304);
        return new ArrayList<>(Arrays.asList(e));
    }

    @Test
    public void buildsRequestsWithLowByteFirstWords() {
        Bundle b = new Bundle();
        // After 05 5A comes a two-byte length, low byte first, that counts the bytes after it: 02
        // 00 covers 07 15.
        assertEquals("05 5A 02 00 07 15", hex(PacketCodec.build(-18, null)));
        b.putInt("data", 5);
        assertEquals("05 5A 03 00 06 15 05", hex(PacketCodec.build(31, b)));
        // Nine booleans pack one per bit with the first in bit 0. True, false, true gives 05, and
        // the ninth, true, sets bit 0 of a second byte, giving 01.
        b.putBooleanArray("data", new boolean[]{true, false, true, false, false, false, false, false, true});
        assertEquals("05 5A 04 00 00 15 05 01", hex(PacketCodec.build(29, b)));
        b.putParcelableArrayList("data", entries());
        assertEquals("05 5A 07 00 01 15 01 01 02 04 03", hex(PacketCodec.build(28, b)));
        b.putInt("num", 3);
        b.putInt("delay", 4);
        // With num 3 and delay 4 set, -19 ends 03 04, where 28 ended with the entry's 04 03.
        assertEquals("05 5A 07 00 02 15 01 01 02 03 04", hex(PacketCodec.build(-19, b)));
    }

    @Test
    public void buildsPeqCoefficientFrames() {
        ArrayList<ToneSettings> bands = new ArrayList<>();
        for (int hz : new int[]{500, 1000}) bands.add(ToneSettingsImpl.create().setIndex(hz).setGain(3));
        Bundle b = new Bundle();
        b.putParcelableArrayList("data", bands);
        byte[] frame = PacketCodec.build(2, b);
        // 6 header bytes, 9 fixed bytes and 12 per band. The length 0x23 = 35 is 39 minus the 4
        // bytes before the body.
        assertEquals(6 + 9 + 12 * 2, frame.length);
        assertEquals("05 5A 23 00 03 0E 00 01 00 00 00 B9 01 0C 00", hex(Arrays.copyOf(frame, 15)));
    }

    @Test
    public void splitsRepliesAndReadsTheirFields() {
        // The six frames are 17, 8, 13, 12, 7 and 7 bytes long. Only the five that start 05 5B
        // give bundles; the final 05 5C frame does not.
        byte[] replies = bytes("05 5B 0D 00 07 15 00 10 00 01 01 01 00 02 00 03 00"
                + " 05 5B 04 00 02 0C 00 C8"
                + " 05 5B 09 00 07 1C 00 00 00 03 31 2E 32"
                + " 05 5B 08 00 02 15 00 01 01 02 04 03"
                + " 05 5B 03 00 00 15 01"
                + " 05 5C 03 00 00 15 00");
        ArrayList<Bundle> list = PacketCodec.splitPackets(replies, 0, replies.length);
        assertEquals(5, list.size());
        Bundle info = list.get(0);
        assertEquals("-18 1 16 257 1 2 3", info.getInt("cmd") + " " + info.getInt("how") + " " + info.getInt("apiVer") + " "
                + info.getInt("prodVer") + " " + info.getInt("fwMajor") + " " + info.getInt("fwMinor") + " " + info.getInt("storageVer"));
        assertEquals(100, list.get(1).getInt("data"));
        assertEquals("1.2", list.get(2).getString("data"));
        Bundle entry = list.get(3).<Bundle>getParcelableArrayList("data").get(0);
        assertEquals("1 2 772", entry.getInt("type") + " " + entry.getInt("index") + " " + entry.getInt("value"));
        assertEquals("29 2", list.get(4).getInt("cmd") + " " + list.get(4).getInt("how"));
        // Offset 17 and length 21 cover exactly the 8-byte and 13-byte frames.
        assertEquals(2, PacketCodec.splitPackets(replies, 17, 21).size());
        // A trailing 05 5B with no length after it is not a whole frame and is dropped.
        assertEquals(1, PacketCodec.splitPackets(bytes("05 5B 03 00 00 15 01 05 5B"), 0, 9).size());
    }
}
