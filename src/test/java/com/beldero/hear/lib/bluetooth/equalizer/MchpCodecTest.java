/*
 * Checks the framed serial protocol of the MchpTransport link in both directions. Bytes the link
 * writes land in an in-memory stream, and replies are fed in through decode and caught by a
 * listener. Outgoing frames are compared byte for byte. Decoded replies are looked up by their cmd
 * value and their bundle fields are checked. Gains are packed into 5-bit fields by BitPacker,
 * written in a frame, then replayed as a reply to show they decode to the same values.
 */
package com.beldero.hear.lib.bluetooth.equalizer;

import static com.beldero.hear.lib.bluetooth.Hex.bytes;
import static com.beldero.hear.lib.bluetooth.Hex.hex;
import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.os.Bundle;

import com.beldero.hear.lib.hearingtest.ToneSettings;
import com.beldero.hear.lib.hearingtest.ToneSettingsImpl;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class MchpCodecTest {
    /**
     * Collects every byte the link writes, in call order, so one assertion can check the frames of
     * several put and release calls at once.
     */
    private final ByteArrayOutputStream out = new ByteArrayOutputStream();
    private final List<Bundle> replies = new ArrayList<>();
    private MchpTransport link;

    @Before
    public void setUp() {
        // The input stream is empty, so bytes only ever arrive through the decode calls the tests
        // make themselves.
        link = new MchpTransport(new ByteArrayInputStream(new byte[0]), out);
        // Keeps only events with what -36, and drops those whose cmd is -2147483647, so replies
        // holds one bundle per decoded reply in arrival order.
        link.setListener(-1, (source, what, b, raw) -> {
            if (what == -36 && b.getInt("cmd") != -2147483647) replies.add(b);
        });
    }

    /**
     * Returns the first collected reply with this cmd. The AssertionError lists every reply
     * collected, so a failed lookup shows what did arrive; a call whose result is ignored serves
     * as a presence check.
     */
    private Bundle reply(int cmd) {
        for (Bundle b : replies) if (b.getInt("cmd") == cmd) return b;
        throw new AssertionError(cmd + " not in " + replies);
    }

    /** Feeds the frames in one buffer, each 0xAA + body + checksum (minus the body's sum). */
    private void receive(String... bodies) {
        ByteArrayOutputStream buf = new ByteArrayOutputStream();
        for (String body : bodies) {
            byte[] b = bytes(body);
            int sum = 0;
            // Signed bytes are summed, and write keeps only the low 8 bits of -sum, so the body
            // plus its checksum is 0 mod 256: body 00 03 00 36 05 sums to 0x3E and gets C2.
            for (byte x : b) sum += x;
            buf.write(0xAA);
            buf.write(b, 0, b.length);
            buf.write(-sum);
        }
        // All frames go into one decode call, so every test that uses this helper also covers
        // splitting frames that arrive joined.
        link.decode(buf.toByteArray(), 0, buf.size());
    }

    /**
     * Keys and values alternate. A value that is not an Integer, Boolean or ArrayList is skipped
     * without error.
     */
    private static Bundle bundle(Object... pairs) {
        Bundle b = new Bundle();
        for (int i = 0; i < pairs.length; i += 2) {
            Object v = pairs[i + 1];
            if (v instanceof Integer) b.putInt((String) pairs[i], (Integer) v);
            if (v instanceof Boolean) b.putBoolean((String) pairs[i], (Boolean) v);
            if (v instanceof ArrayList) b.putParcelableArrayList((String) pairs[i], (ArrayList<ToneSettings>) v);
        }
        return b;
    }

    @Test
    public void writesEachFrameKindWithItsChecksum() {
        assertTrue(link.put(36, bundle("levelLeft", 3, "levelRight", 4)));
        assertTrue(link.put(-29, null));
        assertTrue(link.put(41, bundle("afc", true, "mfaLeft", true, "lowCutRight", true, "nrVadLevel", 9, "inr", true)));
        assertTrue(link.release(-8));
        assertTrue(link.put(7, null));
        assertTrue(link.put(4, bundle("data", true)));
        // Each frame is AA, a two-byte length, the body and a checksum that brings everything
        // after AA to 0 mod 256. In the first frame, 00 09 counts the nine bytes 36 through 04.
        // Those bytes plus the length sum to 0x55, so the checksum is AB.
        assertEquals("AA 00 09 36 00 06 00 09 00 03 00 04 AB"
                + " AA 00 05 36 00 02 00 07 BC"
                + " AA 00 13 36 00 10 00 06 00 01 00 01 00 00 00 00 00 01 00 07 00 01 96"
                + " AA 00 02 08 01 F5"
                + " AA 00 03 02 00 30 CB"
                + " AA 00 02 1C 0A D8", hex(out.toByteArray()));
    }

    @Test
    public void packsEqGainsIn5BitFieldsBothWays() {
        short[] flat = new short[32];
        Arrays.fill(flat, (short) 16);
        // 32 fields of 5 bits make 160 bits, which is the 20 bytes expected; 16 is binary 10000.
        BitPacker packer = new BitPacker(38, 0, 5, 32);
        assertEquals("42 10 21 08 10 84 08 42 84 21 42 10 21 08 10 84 08 42 84 21", hex(packer.packShorts(flat)));
        short[] ramp = new short[32];
        // The values 0 to 31 cover every value a 5-bit field can hold.
        for (short i = 0; i < 32; i++) ramp[i] = i;
        assertArrayEquals(ramp, packer.unpackShorts(packer.packShorts(ramp)));

        ArrayList<ToneSettings> left = new ArrayList<>(), right = new ArrayList<>();
        for (int i = 0; i < 32; i++) {
            left.add(ToneSettingsImpl.create().setGain(i - 16));
            // Left gains run from -16 to 15. Right band 0 gets 20, which comes back as 15 below.
            right.add(ToneSettingsImpl.create().setGain(i == 0 ? 20 : 0));
        }
        assertTrue(link.put(43, bundle("eqLeft", left, "eqRight", right, "userPreGainLeft", -3, "userPreGainRight", 2, "mode", true)));
        byte[] frame = out.toByteArray();
        // Length 0x33 means 51 bytes follow it, so the frame is 55 bytes long and its checksum
        // sits at index 54.
        assertEquals("AA 00 33 36 00 30 00 0F", hex(Arrays.copyOf(frame, 8)));
        // FD is -3 as a signed byte, the left pre-gain; 02 is the right one.
        assertEquals("FD 00 02 00 FF FF", hex(Arrays.copyOfRange(frame, 48, 54)));
        // The written payload, bytes 8 to 53, is replayed under a reply header. 0x33 again counts
        // the 5 header bytes after the length plus those 46 bytes, so the decoder reads exactly
        // what the encoder wrote.
        receive("00 33 3B 01 30 00 0E " + hex(Arrays.copyOfRange(frame, 8, 54)));
        Bundle eq = reply(-30);
        // Band 7 was sent as 7 - 16 = -9 and returns unchanged.
        assertEquals(-9, eq.<ToneSettings>getParcelableArrayList("eqLeft").get(7).getGain(), 0);
        assertEquals(15, eq.<ToneSettings>getParcelableArrayList("eqRight").get(0).getGain(), 0);
        assertEquals(-3, eq.getInt("userPreGainLeft"));
        assertEquals(2, eq.getInt("userPreGainRight"));
        assertTrue(eq.getBoolean("mode"));
    }

    @Test
    public void packsAndUnpacksFieldsAtABitOffset() {
        BitPacker packer = new BitPacker(38, 0, 5, 3);
        // The 4-bit offset plus 3 fields of 5 bits use 19 bits.
        assertEquals("C4 10 00 00", hex(packer.packShortsAt(new short[]{1, 2, 3}, 4)));
        assertArrayEquals(new short[]{1, 2, 3}, packer.unpackShortsAt(bytes("C4 10 00 00"), 4));
    }

    @Test
    public void buildsFixedCommandsWhoseBytesSumToWholeHundreds() {
        // After AA the bytes sum to exactly 0x100: 02 + 1D + 1B + C6. The next line gives 02 + 1D
        // + 1C + C5.
        assertEquals("AA 00 02 1D 1B C6", hex(EqualizerPacketHandler.buildCommand(Integer.MAX_VALUE - 5)));
        assertEquals("AA 00 02 1D 1C C5", hex(EqualizerPacketHandler.buildCommand(Integer.MAX_VALUE - 6)));
    }

    @Test
    public void parsesFramesFromAnOffsetIntoTheBuffer() {
        byte[] buf = bytes("FF FF AA 00 03 00 36 05 C2 AA 00 04 18 01 12 05 CC");
        // Starting at 2 skips the two FF bytes. The length buf.length - 2 ends at the buffer's
        // end, so both frames are decoded.
        link.decode(buf, 2, buf.length - 2);
        assertEquals("1.2.5", reply(-8).getString("data"));
        reply(-21);
    }

    @Test
    public void parsesJoinedRepliesAndClampsTheirFields() {
        // Five reply frames are joined in one buffer and decoded in a single call.
        receive("00 03 00 36 00",
                "00 1B 3B 01 18 00 07 00 13 00 23 00 03 00 00 00 03 00 01 00 00 00 0A 00 0C 00 05 00 01",
                "00 0D 3B 01 0A 00 26 00 01 00 09 00 05 00 0A",
                "00 0D 3B 01 0A 00 15 00 02 00 09 00 01 00 00",
                "00 19 3B 01 16 00 F0 00 10 01 01 00 01 00 02 00 03 7F FF 00 10 12 34 56 78 01 00");
        Bundle status = reply(-29);
        assertEquals(1, status.getInt("modeIndex"));
        assertEquals(10, status.getInt("levelLeft"));
        assertEquals(5, status.getInt("levelRight"));
        assertTrue(status.getBoolean("afc"));
        Bundle mode = status.<Bundle>getParcelableArrayList("mode").get(1);
        assertEquals("true true false false 2", mode.getBoolean("mfaLeft") + " " + mode.getBoolean("mfaRight") + " "
                + mode.getBoolean("lowCutLeft") + " " + mode.getBoolean("lowCutRight") + " " + mode.getInt("nrVadLevel"));
        // The mode list holds four entries; entry 1 is the one checked above.
        assertEquals(4, status.<Bundle>getParcelableArrayList("mode").size());
        Bundle inr = reply(-33);
        assertEquals("true 7 3 7", inr.getBoolean("inr") + " " + inr.getInt("inrSense") + " " + inr.getInt("inrLevel") + " " + inr.getInt("inrFreq"));
        assertEquals("[2, 7] [1, 0]", Arrays.toString(reply(-26).getIntArray("lowCutOnLevel")) + " " + Arrays.toString(reply(-26).getIntArray("lowCutOffLevel")));
        assertEquals(16, reply(-25).getInt("apiVer"));
        assertEquals(2, reply(-25).getInt("btVendor"));
    }

    @Test
    public void reportsRefusedCommandsAndFirmwareVersion() {
        // These are the two frames of parsesFramesFromAnOffsetIntoTheBuffer, built here by receive
        // with the same checksums.
        receive("00 03 00 36 05", "00 04 18 01 12 05");
        assertEquals("1.2.5", reply(-8).getString("data"));
        reply(-21);
    }
}
