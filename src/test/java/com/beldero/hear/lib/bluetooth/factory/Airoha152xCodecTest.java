/*
 * Checks the static PacketCodec for this chipset. It builds vendor HCI commands and splits a
 * received byte range into HCI events, turning each event into a Bundle. Commands are compared as
 * hex. Parsing is checked for splitting, for range limits and for reading equalizer floats.
 * Building the PEQ packet is checked by its length and header bytes.
 */
package com.beldero.hear.lib.bluetooth.factory;

import static com.beldero.hear.lib.bluetooth.Hex.bytes;
import static com.beldero.hear.lib.bluetooth.Hex.hex;
import static org.junit.Assert.assertEquals;

import android.os.Bundle;

import com.beldero.hear.lib.hearingtest.ToneSettings;
import com.beldero.hear.lib.hearingtest.ToneSettingsImpl;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.util.ArrayList;
import java.util.Arrays;

@RunWith(RobolectricTestRunner.class)
public class Airoha152xCodecTest {
    /**
     * Wraps a single int under the key data, the form buildCommand reads its value from.
     */
    private static Bundle data(int value) {
        Bundle b = new Bundle();
        b.putInt("data", value);
        return b;
    }

    @Test
    public void buildsVendorCommands() {
        // 01 starts an HCI command, 00 FC is opcode FC00 with the low byte first, and 02 counts
        // the two parameter bytes. A query and a command with the same id share 6C and differ only
        // in the last byte.
        assertEquals("01 00 FC 02 6C 44", hex(PacketCodec.buildQuery(-2)));
        assertEquals("01 00 FC 02 6C 48", hex(PacketCodec.buildCommand(-2, data(2))));
        // 200 is written as 7F (127) and -5 as 00, so the value byte is held within 0 to 127.
        assertEquals("01 00 FC 02 B8 7F", hex(PacketCodec.buildCommand(6, data(200))));
        assertEquals("01 00 FC 02 B8 00", hex(PacketCodec.buildCommand(6, data(-5))));
    }

    @Test
    public void splitsHciEventsAndReadsReportsAndIndications() {
        // Each event starts 04 FF, and the next byte counts the bytes after it. The 37 bytes hold
        // five such runs, but only three bundles come out: the E8 event and the run that starts
        // with 03 give none.
        ArrayList<Bundle> list = PacketCodec.parseBundles(bytes("04 FF 03 E0 4A 32 04 FF 03 E0 46 C8 04 FF 08 F0 4B 01 02 00 03 01 00"
                + " 04 FF 05 E8 4B 00 2F 00 03 FF 03 E0 4A 32"), 0, 37);
        assertEquals(3, list.size());
        assertEquals("-10 0 50", list.get(0).getInt("cmd") + " " + list.get(0).getInt("channel") + " " + list.get(0).getInt("data"));
        assertEquals("-10 2 0", list.get(1).getInt("cmd") + " " + list.get(1).getInt("channel") + " " + list.get(1).getInt("data"));
        assertEquals("1.2.3.256", list.get(2).getString("data"));
        // For a record that starts with 0A, the eight bytes after it come back as a hex string.
        assertEquals("0102030405060708", PacketCodec.parseBundle(bytes("0A 01 02 03 04 05 06 07 08")).getString("data"));

        // 5 header bytes plus 15 little-endian floats make 65 bytes. The length byte 3E = 62
        // counts the bytes after it.
        ByteBuffer eq = ByteBuffer.allocate(65).order(ByteOrder.LITTLE_ENDIAN).put(bytes("04 FF 3E 6C 47"));
        for (float v : new float[]{0.5f, 1, 2, 4, 8, 0.25f, 0.5f, 1, 2, 4, 3, -3, 0, 6, -12}) eq.putFloat(v);
        Bundle read = PacketCodec.parseBundle(eq.array());
        assertEquals(2, read.getInt("channel"));
        // The 15 floats form three groups of five, one value per band in each; band 1 is read
        // here.
        ToneSettings band = read.<ToneSettings>getParcelableArrayList("data").get(1);
        assertEquals("1000 2.0 -3.0", band.getIndex() + " " + band.getVolume() + " " + band.getGain());
    }

    @Test
    public void splitsOnlyWholeFramesInsideTheGivenRange() {
        // Offset 6 and length 12 cover exactly two six-byte events, so the leading zeros are never
        // read.
        assertEquals(2, PacketCodec.parseBundles(bytes("00 00 00 00 00 00 04 FF 03 E0 4A 32 04 FF 03 E0 46 C8"), 6, 12).size());
        // The lone trailing 04 is not a whole event and gives no bundle.
        assertEquals(1, PacketCodec.parseBundles(bytes("04 FF 03 E0 4A 32 04"), 0, 7).size());
        // A 0A record right after an HCI event is split out as the second entry.
        ArrayList<Bundle> list = PacketCodec.parseBundles(bytes("04 FF 03 E0 4A 32 0A 01 02 03 04 05 06 07 08"), 0, 15);
        assertEquals("0102030405060708", list.get(1).getString("data"));
    }

    @Test
    public void packsPeqAndMovesLowBandsToTheLowPassFilter() {
        ArrayList<ToneSettings> bands = new ArrayList<>();
        for (int hz : new int[]{250, 500, 1000, 2000, 4000}) bands.add(ToneSettingsImpl.create().setIndex(hz).setGain(3).setVolume(2));
        Bundle eq = new Bundle();
        eq.putParcelableArrayList("data", bands);
        byte[] peq = PacketCodec.buildEqPacket(eq);
        // The parameter length 0x97 = 151 is the 155 bytes minus the 4 command header bytes.
        assertEquals(7 + 37 * 4, peq.length);
        assertEquals("01 00 FC 97 BB 48 11", hex(Arrays.copyOf(peq, 7)));

        // One band at 50 Hz plus channel 2 adds 15 four-byte values. D3 = 211 is 7 + 148 + 60 - 4.
        bands.set(0, ToneSettingsImpl.create().setIndex(50).setGain(9).setVolume(2));
        eq.putInt("channel", 2);
        byte[] both = PacketCodec.buildEqPacket(eq);
        assertEquals(7 + 37 * 4 + 15 * 4, both.length);
        assertEquals("01 00 FC D3 BB 44 19", hex(Arrays.copyOf(both, 7)));
        byte[] ui = PacketCodec.buildSetEq(1, eq);
        // 6 header bytes plus 3 groups of 5 four-byte values; 3E = 62 is 66 - 4.
        assertEquals(6 + 3 * 5 * 4, ui.length);
        assertEquals("01 00 FC 3E 6D 44", hex(Arrays.copyOf(ui, 6)));
    }
}
