/*
 * Connects a HearingDevice on a fixed remote address to a Service created by Robolectric. The test
 * thread drives the main looper while the service's own AsyncWork thread runs the link. All state
 * lives in static fields, so only one link exists at a time. Tests call setUp, then connect, then
 * await, and tearDown afterwards, which clears every field. workerWaiting joins the steps: connect
 * and tearDown both wait until the AsyncWork thread found in setUp is parked, has ended, or was
 * never found.
 */
package com.beldero.hear.lib.bluetooth;

import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.bluetooth.BluetoothA2dp;
import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothProfile;
import android.content.ComponentName;
import android.content.Intent;
import android.os.IBinder;
import android.os.Looper;

import com.beldero.hear.lib.bluetooth.comb.Service;
import com.beldero.hear.stubs.AndroidKeyStoreStandIn;
import com.beldero.hear.stubs.HearingDevice;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ServiceController;

import java.time.Duration;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashSet;
import java.util.Set;
import java.util.function.BooleanSupplier;

/**
 * Links the stand-in hearing device to the app as GAPS 9.2 says. Tests run with
 * {@code @Config(shadows = SppOnlyDevice.class)}: setUp, then connect (activities may bind Service
 * in between), await what the test needs, and tearDown in {@code @After}.
 */
public final class DeviceLink {
    /**
     * Public so a test can hang the device up mid-session; it is null after tearDown.
     */
    public static HearingDevice device;
    /**
     * The same BluetoothDevice is used to build HearingDevice and is named in the A2DP broadcast,
     * so both refer to one device.
     */
    private static BluetoothDevice remote;
    private static ServiceController<Service> service;
    /**
     * The AsyncWork thread that first appeared while Service was created and bound; it stays null
     * if none did.
     */
    private static Thread worker;

    /**
     * Installs the key store, starts the device on the SPP socket and creates Service, bound with
     * BaseBluetoothActivity's extras; bindService for Service gets the same binder and, as on a
     * phone, unbindService calls no onServiceDisconnected.
     */
    public static BtSession setUp() throws Exception {
        AndroidKeyStoreStandIn.install();
        Application app = RuntimeEnvironment.getApplication();
        remote = BluetoothAdapter.getDefaultAdapter().getRemoteDevice("00:11:22:33:44:55");
        device = new HearingDevice(remote);
        Intent intent = new Intent()
                .putExtra("action", 23)
                .putExtra("isEnableAuth", false)
                .putIntegerArrayListExtra("supportBtVendor", new ArrayList<>(Arrays.asList(2)))
                .setComponent(new ComponentName(app, Service.class));
        // Snapshot of the live threads taken before the service starts, so the loop below picks
        // only an AsyncWork thread this service started and not one left by an earlier test.
        Set<Thread> before = new HashSet<>(Thread.getAllStackTraces().keySet());
        service = Robolectric.buildService(Service.class, intent).create();
        // buildService(...).create() does not bind, so onBind is called directly, and the binder
        // is then registered so that later bindService calls receive it.
        IBinder binder = service.get().onBind(intent);
        for (Thread t : Thread.getAllStackTraces().keySet()) {
            // If more than one new AsyncWork thread exists, the last one in the map's unspecified
            // iteration order is kept.
            if ("AsyncWork".equals(t.getName()) && !before.contains(t)) worker = t;
        }
        shadowOf(app).setComponentNameAndServiceForBindService(intent.getComponent(), binder);
        shadowOf(app).setUnbindServiceCallsOnServiceDisconnected(false);
        return ((Service.LocalBinder) binder).getService();
    }

    /** Broadcasts the A2DP connection once the link worker waits for it; an earlier one is lost. */
    public static void connect() {
        // A broadcast sent before the worker is parked is not picked up later, so connect waits
        // first.
        await(DeviceLink::workerWaiting);
        RuntimeEnvironment.getApplication().sendBroadcast(new Intent(BluetoothA2dp.ACTION_CONNECTION_STATE_CHANGED)
                .putExtra(BluetoothProfile.EXTRA_STATE, BluetoothProfile.STATE_CONNECTED)
                .putExtra(BluetoothDevice.EXTRA_DEVICE, remote));
    }

    /** Runs the main looper, its clock at about real time, until done holds (60 s at most). */
    public static void await(BooleanSupplier done) {
        // The deadline uses wall-clock time because idleFor moves the looper's clock without any
        // real time passing.
        long end = System.currentTimeMillis() + 60_000;
        while (!done.getAsBoolean()) {
            if (System.currentTimeMillis() > end) throw new AssertionError("device link timed out");
            // Each pass moves the looper clock 10 ms and then sleeps 10 ms, which keeps the looper
            // near the worker's real time. The sleep caps the wait at roughly 6000 passes before
            // the deadline.
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(10));
            try {
                Thread.sleep(10);
            } catch (InterruptedException e) {
                // An interrupt fails the test instead of being swallowed, which would leave the
                // loop spinning.
                throw new AssertionError(e);
            }
        }
    }

    /** Hangs the device up, lets the worker go back to waiting, then destroys Service. */
    public static void tearDown() throws InterruptedException {
        // Hanging up first lets the worker leave its current link, so destroy runs only once the
        // worker is idle again.
        if (device != null) device.hangUp();
        if (service != null) {
            await(DeviceLink::workerWaiting);
            service.destroy();
        }
        // The fields are static and survive into the next test in the same JVM; clearing worker
        // keeps workerWaiting from watching an old thread.
        device = null;
        service = null;
        worker = null;
        remote = null;
    }

    public static boolean workerWaiting() {
        // True when no worker was found, when the worker is in WAITING, or when it has ended;
        // TIMED_WAITING and BLOCKED count as busy.
        return worker == null || worker.getState() == Thread.State.WAITING || !worker.isAlive();
    }
}
