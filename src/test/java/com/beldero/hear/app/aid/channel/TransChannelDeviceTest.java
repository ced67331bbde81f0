/*
 * Checks that a TransChannel linked to a Bluetooth session reads its settings from the connected
 * device and then writes levels back. The test seeds the device state under its lock, records each
 * listener callback as a code plus one int from its bundle, links the channel, connects, and waits
 * for event -32 before reading the session bundles. It then sends a level command followed by a
 * -29 command and waits until the bundle shows the new level. DeviceLink.tearDown after each test
 * ends the link.
 */
package com.beldero.hear.app.aid.channel;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.os.Bundle;

import com.beldero.hear.lib.bluetooth.BtSession;
import com.beldero.hear.lib.bluetooth.DeviceLink;
import com.beldero.hear.lib.hearingtest.ToneSettingsImpl;
import com.beldero.hear.stubs.HearingDevice;
import com.beldero.hear.stubs.SppOnlyDevice;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;

import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

@RunWith(RobolectricTestRunner.class)
@Config(shadows = SppOnlyDevice.class)
public class TransChannelDeviceTest {
    @After
    public void tearDown() throws Exception {
        DeviceLink.tearDown();
    }

    /**
     * Fails with the whole event list in the message when the event is missing, so the order
     * checks below never compare a -1 index.
     */
    private static int indexOf(List<String> events, String event) {
        int i = events.indexOf(event);
        assertTrue(event + " in " + events, i >= 0);
        return i;
    }

    @Test
    public void preparesFromTheDeviceAndWritesLevels() throws Exception {
        BtSession session = DeviceLink.setUp();
        HearingDevice.State s = DeviceLink.device.state;
        // The device state is locked for every write, as everywhere else in these tests, since the
        // device side reads it from its own thread.
        synchronized (s) {
            s.levelLeft = 4;
            s.modeIndex = 1;
            s.eq[1][3] = -5;
            s.preGain[0] = 3;
            s.inrFreq = 6;
        }
        List<String> events = new CopyOnWriteArrayList<>();
        TransChannel channel = new TransChannel(new int[]{1, 2}, -25, -33, -29, -30);
        // Each event is recorded as its code, then for a non-null bundle its "state" int, else
        // "data", else "cmd"; code -31 with state 2 becomes "-31 2".
        channel.setListener((code, b) -> events.add(code + (b == null ? "" : " " + b.getInt("state", b.getInt("data", b.getInt("cmd"))))));
        channel.linkDevice(session, true);
        DeviceLink.connect();
        // -32 marks that preparation ended, so the bundles read below already hold what the device
        // sent.
        DeviceLink.await(() -> events.contains("-32"));

        // The expected order is -31 with 2, then -34 with 2, then -29 with the inrFreq 6 seeded
        // above.
        assertTrue(indexOf(events, "-31 2") < indexOf(events, "-34 2"));
        assertTrue(indexOf(events, "-34 2") < indexOf(events, "-29 6"));
        assertTrue(channel.isReady());
        Bundle info = channel.getSessionBundle(2, -25);
        assertEquals(16, info.getInt("apiVer"));
        assertEquals(0x0101, info.getInt("prodVer"));
        assertEquals(44100, info.getInt("sampleRate"));
        assertTrue(info.getBoolean("inr"));
        assertEquals(6, channel.getSessionBundle(2, -33).getInt("inrFreq"));
        Bundle status = channel.getSessionBundle(2, -29);
        assertEquals(1, status.getInt("modeIndex"));
        assertEquals(4, status.getInt("levelLeft"));
        assertEquals(10, status.getInt("levelCount"));
        // Entry 1 of the mode list belongs to the seeded modeIndex 1.
        Bundle mode = status.<Bundle>getParcelableArrayList("mode").get(1);
        assertEquals("[true, true, false, false, 2]", List.of(mode.getBoolean("mfaLeft"), mode.getBoolean("mfaRight"),
                mode.getBoolean("lowCutLeft"), mode.getBoolean("lowCutRight"), mode.getInt("nrVadLevel")).toString());
        Bundle eq = channel.getSessionBundle(2, -30);
        // The -5 written to eq[1][3] shows up in band 3 of "eqRight", and the untouched eq[0]
        // leaves "eqLeft" at 0.
        assertEquals(-5, eq.<ToneSettingsImpl>getParcelableArrayList("eqRight").get(3).getGain(), 0);
        assertEquals(0, eq.<ToneSettingsImpl>getParcelableArrayList("eqLeft").get(3).getGain(), 0);
        assertEquals(3, eq.getInt("userPreGainLeft"));

        Bundle levels = new Bundle();
        levels.putInt("levelLeft", 7);
        levels.putInt("levelRight", 2);
        // Both calls return 1; the -29 call asks for the status again, which is what lets the
        // bundle catch up with the new levels.
        assertEquals(1, channel.sendCommand(36, levels));
        assertEquals(1, channel.sendCommand(-29, null));
        DeviceLink.await(() -> channel.getSessionBundle(2, -29).getInt("levelLeft") == 7);
        assertEquals(2, channel.getSessionBundle(2, -29).getInt("levelRight"));
        synchronized (s) {
            assertEquals(7, s.levelLeft);
        }
        // The device records a fault for anything it rejects, so an empty list means every command
        // sent was accepted.
        assertEquals("[]", DeviceLink.device.faults.toString());
    }
}
