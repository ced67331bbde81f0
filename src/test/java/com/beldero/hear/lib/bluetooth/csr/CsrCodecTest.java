/*
 * Checks framing in PacketBuilder and encoding and decoding in CsrTransport without a socket. The
 * transport gets an empty input stream and an in-memory output, and decode is fed hex strings
 * directly. sent() returns and clears what was written, so each assertion sees only the frames
 * written since the previous one. Replies reach the listener as event -36 bundles, and reply()
 * looks them up by cmd.
 */
package com.beldero.hear.lib.bluetooth.csr;

import static com.beldero.hear.lib.bluetooth.Hex.bytes;
import static com.beldero.hear.lib.bluetooth.Hex.hex;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertThrows;
import static org.junit.Assert.assertTrue;

import android.os.Bundle;

import com.beldero.hear.lib.bluetooth.csr.exception.PacketException;
import com.beldero.hear.lib.hearingtest.ToneSettings;
import com.beldero.hear.lib.hearingtest.ToneSettingsImpl;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.util.ArrayList;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class CsrCodecTest {
    private final ByteArrayOutputStream out = new ByteArrayOutputStream();
    private final List<Bundle> replies = new ArrayList<>();
    private CsrTransport link;

    @Before
    public void setUp() {
        link = new CsrTransport(new ByteArrayInputStream(new byte[0]), out);
        link.setListener(-1, (source, what, b, raw) -> {
            // Only -36 events are kept; all others are dropped.
            if (what == -36) replies.add(b);
        });
    }

    private Bundle reply(int cmd) {
        // Returns the first bundle with that cmd. When none matches, it fails with the whole list,
        // which shows what did arrive.
        for (Bundle b : replies) if (b.getInt("cmd") == cmd) return b;
        throw new AssertionError(cmd + " not in " + replies);
    }

    private void receive(String hex) {
        byte[] b = bytes(hex);
        link.decode(b, 0, b.length);
    }

    private String sent() {
        String s = hex(out.toByteArray());
        out.reset();
        return s;
    }

    @Test
    public void buildsFramesWithOptionalXorChecksum() throws Exception {
        // With no payload the bytes are: FF 01, a flag 00, length 00, then 10 as 00 0A and 0x300
        // as 03 00, with no checksum byte.
        assertEquals("FF 01 00 00 00 0A 03 00", hex(PacketBuilder.buildFrame(10, 0x300)));
        // Traced: flag 01, length 02, 00 0A, 02 14 and payload 01 02, then E2, which is the XOR of
        // every earlier byte starting at FF.
        assertEquals("FF 01 01 02 00 0A 02 14 01 02 E2", hex(PacketBuilder.buildFrame(10, 0x214, new byte[]{1, 2}, (byte) 1)));
        // A 255-byte payload is rejected with PacketException.
        assertThrows(PacketException.class, () -> PacketBuilder.buildFrame(10, 1, new byte[255]));
    }

    @Test
    public void encodesParameterIdsAndScaledValues() {
        Bundle gain = new Bundle();
        gain.putDouble("data", -6);
        assertTrue(link.put(9, gain));
        // Gain -6 is written as FE 98, the signed 16-bit value -360, which is -6 times 60.
        assertEquals("FF 01 00 05 00 0A 02 1A 01 01 FE 98 01", sent());

        ArrayList<ToneSettings> bands = new ArrayList<>();
        bands.add(ToneSettingsImpl.create().setEar(0).setPosition(1).setIndex(1000).setGain(-6).setVolume(1));
        Bundle eq = new Bundle();
        eq.putParcelableArrayList("data", bands);
        assertTrue(link.put(2, eq));
        // Index 1000 is written as 0B B8 (3000) and volume 1 as 10 00 (4096).
        assertEquals("FF 01 00 15 00 0A 02 1B 00 04 11 10 00 0D 11 11 0B B8 11 12 FE 98 11 13 10 00 00 00 01", sent());

        // The two bytes before FF are not part of the frame, and the test expects decode to get
        // past them. In the reply, 0B B8 reads back as 1000, FE 98 as -6.0 and 20 00 as 2.0.
        receive("00 12 FF 01 00 0F 00 0A 82 9B 00 00 03 11 11 0B B8 11 12 FE 98 11 13 20 00");
        ToneSettings band = reply(-2).<ToneSettings>getParcelableArrayList("data").get(0);
        assertEquals("0 1 1000 -6.0 2.0", band.getEar() + " " + band.getPosition() + " " + band.getIndex() + " " + band.getGain() + " " + band.getVolume());
    }

    @Test
    public void splitsFramesAndAcknowledgesEvents() {
        receive("00 12 FF 01 00 04 00 0A 83 00 00 01 02 03 FF 01 00 03 00 0A 40 03 03 0E 10");
        assertEquals("1.2.3", reply(-8).getString("data"));
        assertEquals(3600, reply(-10).getInt("data"));
        // Only the second frame, 40 03 carrying 03 0E 10 (3600), gets an answer; nothing is sent
        // for the 83 00 reply.
        assertEquals("FF 01 00 02 00 0A 40 03 00 03", sent());
    }

    @Test
    public void readsPayloadsOf128BytesAndMoreAndFramesWithoutPayload() {
        // Length byte 80 must count as 128, not as a negative byte, for the second frame to be
        // found after the payload.
        receive("FF 01 00 80 00 0A 00 01 " + "00 ".repeat(128) + "FF 01 00 04 00 0A 83 00 00 01 02 03");
        assertEquals("1.2.3", reply(-8).getString("data"));
        // The third byte of this frame is 00, the byte that buildFrame sets to 01 for a checksum,
        // so hasFlagOne is false.
        assertFalse(new PacketReader(bytes("FF 01 00 00 00 0A 82 96"), 8).hasFlagOne());
    }

    @Test
    public void joinsInfoChunksAndSwitchesToTheVersionedIds() {
        receive("FF 01 00 08 00 0A 82 C5 00 01 02 00 05 00 03 00");
        // The C5 chunk alone gives no reply; the info bundle is emitted only once the C6 chunk
        // arrives.
        assertEquals(0, replies.size());
        receive("FF 01 00 08 00 0A 82 C6 00 04 00 0F 00 00 01 00");
        Bundle info = reply(-6);
        // The asserted values match the short DeviceInfoParser layout read from both payloads
        // joined, each without its first byte.
        assertEquals("258 5 3 15", info.getInt("prodVer") + " " + info.getInt("fwVer") + " " + info.getInt("apiVer") + " " + info.getInt("fk1"));
        // Completing the info makes the transport send this frame without being asked.
        assertEquals("FF 01 00 06 00 0A 02 C8 00 01 20 00 00 00", sent());
    }

    @Test
    public void encodesValueListsAndParsesTheirReplies() {
        Bundle entry = new Bundle();
        entry.putInt("type", 3);
        entry.putInt("index", 1);
        entry.putInt("value", 0x0102);
        ArrayList<Bundle> list = new ArrayList<>();
        list.add(entry);
        Bundle values = new Bundle();
        values.putParcelableArrayList("data", list);
        assertTrue(link.put(28, values));
        Bundle flags = new Bundle();
        flags.putBooleanArray("data", new boolean[]{true, false, true, false, false, false, false, false, true});
        assertTrue(link.put(29, flags));
        // The nine flags pack low bit first: true, false, true gives 05, and the ninth flag, true,
        // gives a second byte 01.
        assertEquals("FF 01 00 06 00 0A 02 33 01 03 01 02 01 01 FF 01 00 02 00 0A 02 30 05 01", sent());

        receive("FF 01 00 06 00 0A 82 B3 00 01 03 01 01 02");
        Bundle read = reply(-19).<Bundle>getParcelableArrayList("data").get(0);
        // The reply's last two bytes, 01 02, read big-endian as 258.
        assertEquals("3 1 258", read.getInt("type") + " " + read.getInt("index") + " " + read.getInt("value"));
    }
}
