/*
 * Runs the Bluetooth controller in Service from start to finish over DeviceLink with the
 * SppOnlyDevice shadow. Every listener event is stored as a short string in a list that the tests
 * poll through DeviceLink.await. Each test waits for a given string before taking its next step,
 * so the order of events on the worker thread decides what the test sees.
 */
package com.beldero.hear.lib.bluetooth.comb;

import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothHeadset;
import android.content.Intent;
import android.os.Looper;

import com.beldero.hear.lib.bluetooth.BtSession;
import com.beldero.hear.lib.bluetooth.DeviceLink;
import com.beldero.hear.stubs.SppOnlyDevice;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;

import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

@RunWith(RobolectricTestRunner.class)
@Config(shadows = SppOnlyDevice.class)
public class BluetoothControllerTest {
    /**
     * Copy-on-write because the listener adds from the service's worker thread while the test
     * thread reads inside await.
     */
    private final List<String> events = new CopyOnWriteArrayList<>();

    @After
    public void tearDown() throws Exception {
        DeviceLink.tearDown();
    }

    private BtSession setUp() throws Exception {
        BtSession session = DeviceLink.setUp();
        // Event -34 is stored as "state N", and event -36 as "cmd data", for example "-10 50" for
        // cmd -10 with data 50. Any other event is stored as its bare number.
        session.setListener((source, event, b, ex) -> events.add(event == -34 ? "state " + b.getInt("state")
                : event == -36 ? b.getInt("cmd") + " " + b.get("data") : String.valueOf(event)));
        return session;
    }

    @Test
    public void reportsTheBatteryLevelOfAVendorTwoHeadset() throws Exception {
        setUp();
        DeviceLink.connect();
        // The headset broadcast is sent only after state 2 arrives, so it reaches a session that
        // has already reached that state.
        DeviceLink.await(() -> events.contains("state 2"));
        RuntimeEnvironment.getApplication().sendBroadcast(new Intent(BluetoothHeadset.ACTION_VENDOR_SPECIFIC_HEADSET_EVENT)
                .putExtra(BluetoothHeadset.EXTRA_VENDOR_SPECIFIC_HEADSET_EVENT_ARGS, new Object[]{"BATTERY", 4}));
        DeviceLink.await(() -> events.stream().anyMatch(e -> e.startsWith("-10 ")));
        // The vendor argument 4 is expected to come back as cmd -10 with data 50.
        assertTrue(events.toString(), events.contains("-10 50"));
    }

    @Test
    public void reconnectsAfterThePeerClosedTheLink() throws Exception {
        BtSession session = setUp();
        shadowOf(BluetoothAdapter.getDefaultAdapter()).setEnabled(true);
        DeviceLink.connect();
        DeviceLink.await(() -> events.contains("state 2"));
        DeviceLink.device.hangUp();
        // Waits for state 0 and for the worker to be parked, so apply(19, null) is issued only
        // when the worker can take it.
        DeviceLink.await(() -> events.contains("state 0") && DeviceLink.workerWaiting());
        // Cleared so that the state 1 awaited next can only come from the new attempt.
        events.clear();
        session.apply(19, null);
        DeviceLink.await(() -> events.contains("state 1"));
    }

    @Test
    public void startsASecondTimeWhileTheWorkerWaits() throws Exception {
        BtSession session = setUp();
        DeviceLink.await(DeviceLink::workerWaiting);
        // apply runs on its own thread so the test thread can keep driving the main looper; if the
        // call never returns, await times out.
        Thread again = new Thread(() -> session.apply(4, null));
        again.start();
        DeviceLink.await(() -> !again.isAlive());
    }

    @Test
    public void shutsDownWithBluetoothOn() throws Exception {
        setUp();
        shadowOf(BluetoothAdapter.getDefaultAdapter()).setEnabled(true);
        shadowOf(Looper.getMainLooper()).idle();
        // Called without connect, after the main looper has handled the adapter change. The @After
        // call then finds every field null and does nothing.
        DeviceLink.tearDown();
    }
}
