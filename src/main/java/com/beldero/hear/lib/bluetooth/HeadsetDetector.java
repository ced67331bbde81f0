/*
 * Tracks whether Bluetooth audio is in A2DP playback, SCO voice or neither, and reports changes of
 * that state to one listener. A broadcast receiver updates the playing and SCO flags from system
 * intents. Profile proxies supply the connected A2DP and headset devices, and onSppEvent re-reads
 * both when a connection comes up. Each path ends in computeMode, which gives 4 while A2DP plays,
 * else 3 when SCO is on, else 6. updateMode sends an event only when that value changes, either at
 * once or after a delay on a CallbackHandler. reset unregisters the receiver, closes the proxies
 * and drops every reference.
 */
package com.beldero.hear.lib.bluetooth;

import android.bluetooth.BluetoothA2dp;
import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothHeadset;
import android.bluetooth.BluetoothProfile;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.media.AudioManager;
import android.os.Bundle;
import android.text.TextUtils;

import com.beldero.hear.lib.callback.ObjectEventCallback;
import com.beldero.hear.lib.codec.Resettable;
import com.beldero.hear.lib.util.Logger;
import com.beldero.hear.lib.worker.CallbackHandler;

import java.util.List;

public class HeadsetDetector implements Resettable {

    /**
     * Starts at Integer.MAX_VALUE, which computeMode never returns, so the first computed mode is
     * always reported. A disconnect sets Integer.MIN_VALUE.
     */
    private int mode = Integer.MAX_VALUE;
    private Context context;
    private AudioManager audioManager;
    private BluetoothAdapter adapter;
    private ObjectEventCallback listener;
    private BroadcastReceiver receiver;
    private BluetoothA2dp a2dp;
    private BluetoothHeadset headset;
    private BluetoothDevice a2dpDevice;
    private BluetoothDevice headsetDevice;
    private CallbackHandler handler = new CallbackHandler();
    /**
     * A pending flag records that a playing or SCO-connected state was seen. onReceiveEvent clears
     * it once the matching state has ended, then rechecks the mode.
     */
    private boolean a2dpPending;
    private boolean a2dpPlaying;
    /**
     * Set by onBluetoothChanged. If it is still true when SPP connects with no music or SCO audio,
     * all flags are cleared and the mode is computed after 1200 ms.
     */
    private boolean bootFlag;
    private boolean closed;
    private boolean scoPending;
    private boolean scoConnected;

    public HeadsetDetector(Context context) {
        this.context = context.getApplicationContext();
        // Get bluetooth adapter
        adapter = BluetoothAdapter.getDefaultAdapter();

        // Get audio manager
        audioManager = (AudioManager) this.context.getSystemService(Context.AUDIO_SERVICE);

        // Create receiver
        receiver = new BroadcastReceiver() {

            @Override
            public void onReceive(Context context, Intent intent) {
                if (intent == null) return;

                // Get action
                String action = intent.getAction();
                if (TextUtils.isEmpty(action)) return;

                // Check a2dp bluetooth headset status
                if (BluetoothA2dp.ACTION_PLAYING_STATE_CHANGED.equals(action)) {
                    // Get current and previous playing state
                    final int state = intent.getIntExtra(BluetoothHeadset.EXTRA_STATE, -1);
                    // The headset EXTRA_STATE keys are the shared BluetoothProfile keys, so they
                    // also read the A2DP intent. A missing extra gives -1, which matches neither
                    // branch.
                    final int pre = intent.getIntExtra(BluetoothHeadset.EXTRA_PREVIOUS_STATE, -1);
                    log("onReceive: pre=" + pre + ", now=" + state);
                    // Playing triggers an immediate mode check. Not playing only clears the flag,
                    // and the mode stays as it was until onReceiveEvent or onSppEvent recomputes
                    // it.
                    if (state == BluetoothA2dp.STATE_PLAYING) {
                        a2dpPlaying = true;
                        a2dpPending = true;
                        scheduleMode(0);
                    }
                    if (state == BluetoothA2dp.STATE_NOT_PLAYING) {
                        a2dpPlaying = false;
                    }
                }

                // Check sco audio status
                if (BluetoothHeadset.ACTION_AUDIO_STATE_CHANGED.equals(action)) {
                    // Get current and previous sco audio state
                    final int state = intent.getIntExtra(BluetoothHeadset.EXTRA_STATE, -1);
                    final int pre = intent.getIntExtra(BluetoothHeadset.EXTRA_PREVIOUS_STATE, -1);
                    log("onReceive: pre=" + pre + ", now=" + state);
                    // Only an SCO connect recomputes now. A disconnect clears the flag and leaves
                    // the recheck to onReceiveEvent.
                    if (state == BluetoothHeadset.STATE_AUDIO_CONNECTED) {
                        scoConnected = true;
                        scoPending = true;
                        scheduleMode(0);
                    }
                    if (state == BluetoothHeadset.STATE_AUDIO_DISCONNECTED) {
                        scoConnected = false;
                    }
                }
            }
        };

        // Setup filter
        IntentFilter filter = new IntentFilter();
        filter.addAction(BluetoothA2dp.ACTION_PLAYING_STATE_CHANGED);
        filter.addAction(BluetoothHeadset.ACTION_AUDIO_STATE_CHANGED);
        // The receiver stays registered until reset unregisters it.
        this.context.registerReceiver(receiver, filter);

        // Create service listener
        BluetoothProfile.ServiceListener listener = new BluetoothProfile.ServiceListener() {
            @Override
            public void onServiceConnected(int profile, BluetoothProfile proxy) {
                // A proxy that arrives after reset is closed at once.
                if (closed) {
                    // The adapter field is already null after reset, so the default adapter is
                    // fetched again to close the proxy.
                    BluetoothAdapter.getDefaultAdapter().closeProfileProxy(profile, proxy);
                    return;
                }
                if (profile == BluetoothProfile.A2DP) {
                    a2dp = (BluetoothA2dp) proxy;
                    if (a2dp == null) return;
                    List<BluetoothDevice> devices = a2dp.getConnectedDevices();
                    if (devices == null) return;
                    if (devices.isEmpty()) return;
                    // The loop leaves the last connected device in the field. A null or empty list
                    // returns early and keeps any device stored before.
                    for (BluetoothDevice device : devices) {
                        a2dpDevice = device;
                    }
                }
                if (profile == BluetoothProfile.HEADSET) {
                    headset = (BluetoothHeadset) proxy;
                    if (headset == null) return;
                    List<BluetoothDevice> devices = headset.getConnectedDevices();
                    if (devices == null) return;
                    if (devices.isEmpty()) return;
                    for (BluetoothDevice device : devices) {
                        headsetDevice = device;
                    }
                }
            }

            @Override
            public void onServiceDisconnected(int profile) {
                if (profile == BluetoothProfile.A2DP) {
                    a2dp = null;
                    a2dpDevice = null;
                }
                if (profile == BluetoothProfile.HEADSET) {
                    headset = null;
                    headsetDevice = null;
                }
            }
        };

        // Open profile
        int[] codes = new int[] {BluetoothProfile.A2DP, BluetoothProfile.HEADSET};
        // Proxies arrive asynchronously through the listener. Until then, a2dp and headset are
        // null, and onSppEvent treats them as not playing and not connected.
        for (int code : codes) {
            adapter.getProfileProxy(this.context, listener, code);
        }
    }

    private int computeMode() {
        int what = audioManager.isBluetoothScoOn()
                ? 3
                : 6;

        if (a2dpPlaying) {
            what = 4;
        }

        log("getMode: what=" + what);
        return what;
    }

    private void log(String m) {
        Logger.log("Detector", m);
    }

    /**
     * A delay below 1 computes and reports synchronously on the caller's thread. Otherwise the
     * mode is computed when the posted task runs, not when it is scheduled.
     */
    private void scheduleMode(int delay_ms) {
        if (closed) return;
        if (delay_ms < 1) {
            updateMode(computeMode());
            return;
        }
        handler.postDelayed(new Runnable() {
            @Override
            public void run() {
                updateMode(computeMode());
            }
        }, delay_ms);
    }

    private void updateMode(final int code) {
        // Repeated codes are dropped, so the listener sees each change once. The new mode is
        // stored even when no listener is set.
        if (code == mode) return;
        mode = code;
        log("onMode: what=" + code);
        if (listener == null) return;
        Bundle packet = new Bundle();
        packet.putInt("state", code);
        listener.onEvent(this, -29, packet, null);
    }

    public void setListener(ObjectEventCallback consumer) {
        listener = consumer;
    }

    /**
     * Only records the power flag and logs the audio state. The mode is not changed here.
     */
    public void onBluetoothChanged(boolean power) {
        bootFlag = power;
        boolean music = audioManager.isMusicActive();
        boolean sco = audioManager.isBluetoothScoOn();
        log("onBluetooth: sco=" + sco);
        log("onBluetooth: music=" + music);
    }

    public boolean isMode(int code) {
        return mode == code;
    }

    public void onSppEvent(int state) {
        log("onSpp: what=" + state);
        log("onSpp: _bootFlag=" + bootFlag);
        boolean music = audioManager.isMusicActive();
        boolean sco = audioManager.isBluetoothScoOn();
        log("onSpp: sco=" + sco);
        log("onSpp: music=" + music);

        if (state == BluetoothProfile.STATE_CONNECTED) {
            boolean scoConn = headset != null && headset.isAudioConnected(headsetDevice);
            log("onSpp: scoConn=" + scoConn);

            // Active music or connected SCO audio cancels the boot path, so the current state is
            // read and reported instead.
            if (audioManager.isMusicActive() || scoConn) bootFlag = false;

            // All flags are cleared, so the delayed computeMode gives 3 or 6 depending only on
            // whether SCO is on at that time.
            if (bootFlag) {
                bootFlag = false;
                scoPending = false;
                scoConnected = false;
                a2dpPending = false;
                a2dpPlaying = false;
                scheduleMode(1200);
                return;
            }

            // The pending flags mirror the current state, so a later onReceiveEvent can detect
            // when that state ends.
            a2dpPlaying = a2dp != null && a2dp.isA2dpPlaying(a2dpDevice);
            a2dpPending = a2dpPlaying;
            scoConnected = scoConn;
            scoPending = scoConnected;

            int modeFlag = computeMode();
            log("onSpp: modeFlag=" + modeFlag);
            // A result of 6 is rechecked after 1200 ms rather than reported now, while 3 or 4 is
            // reported immediately.
            scheduleMode(modeFlag == 6 ? 1200 : 0);
            return;
        }

        if (state == BluetoothProfile.STATE_DISCONNECTED) {
            bootFlag = false;
            // computeMode never returns Integer.MIN_VALUE, so a disconnect is reported unless the
            // mode is already Integer.MIN_VALUE.
            updateMode(Integer.MIN_VALUE);
        }
    }

    @Override
    public void reset() {
        if (closed) return;
        closed = true;

        if (handler != null) handler.reset();
        context.unregisterReceiver(receiver);
        // A proxy not yet delivered is still null here. One delivered later is closed by the
        // closed check in onServiceConnected.
        adapter.closeProfileProxy(BluetoothProfile.A2DP, a2dp);
        adapter.closeProfileProxy(BluetoothProfile.HEADSET, headset);

        listener = null;
        audioManager = null;
        receiver = null;
        handler = null;
        adapter = null;
        context = null;
        a2dpDevice = null;
        headsetDevice = null;
        a2dp = null;
        headset = null;
    }

    public void onReceiveEvent(int state) {
        if (closed) return;
        // Only the value -100 is acted on. Any other state returns without work.
        if (state != -100) return;

        boolean music = audioManager.isMusicActive();
        boolean sco = audioManager.isBluetoothScoOn();
        log("onReceive: sco=" + sco);
        log("onReceive: music=" + music);

        // The Runnable is run directly on the caller's thread, not posted to the handler.
        new Runnable() {
            @Override
            public void run() {
                boolean next = false;
                // A pending flag with its state now false means playback or SCO ended after it was
                // seen. Each end is cleared once and leads to one recheck after 1200 ms. For
                // example, playback starts, the intent sets a2dpPlaying false, and the next -100
                // event schedules the recheck.
                if (a2dpPending && !a2dpPlaying) {
                    a2dpPending = false;
                    next = true;
                }
                if (scoPending && !scoConnected) {
                    scoPending = false;
                    next = true;
                }
                if (next) scheduleMode(1200);
            }
        }.run();
    }
}
