/*
 * Base activity that shares one static TransChannel, one properties bundle and one band converter
 * across all live subclasses, and binds each instance to the Bluetooth Service. The first onCreate
 * builds the static state. Every onCreate registers a weak self-reference and binds the service,
 * and the service's binder is handed to the channel through linkDevice. Channel events reach the
 * static observer, which first updates the shared properties and reports each change through
 * onPropertyUpdated, then forwards the event to each registered activity's onChannelEvent. onStart
 * and onStop request codes 19 and 20. onDestroy unlinks, and when the channel has no references
 * left it resets the channel and may call lookup(20) on the service.
 */
package com.beldero.hear.app.aid.channel;

import android.content.ComponentName;
import android.content.Intent;
import android.content.ServiceConnection;
import android.os.Bundle;
import android.os.IBinder;
import android.text.TextUtils;
import android.util.SparseArray;
import android.view.Gravity;
import android.view.Menu;
import android.view.MenuItem;
import android.widget.SeekBar;
import android.widget.Toast;

import com.beldero.hear.app.aid.AidConfig;
import com.beldero.hear.app.aid.base.BaseToolbarActivity;
import com.beldero.hear.app.aid.base.StateObserver;
import com.beldero.hear.app.odm.jabees.bhearing.R;
import com.beldero.hear.lib.bluetooth.BtSession;
import com.beldero.hear.lib.bluetooth.comb.Service;
import com.beldero.hear.lib.fitting.BandInterpolator;
import com.beldero.hear.lib.util.BaseUtil;
import com.beldero.hear.lib.util.Logger;
import com.beldero.hear.lib.view.level.VerticalSeekBar;

import java.lang.ref.WeakReference;
import java.util.ArrayList;
import java.util.concurrent.CopyOnWriteArrayList;

public abstract class BaseBluetoothActivity extends BaseToolbarActivity {
    /**
     * Created by the first onCreate and reset and nulled when the last activity unlinks; the next
     * onCreate then builds a new one.
     */
    private static TransChannel channel;
    /**
     * Created once and never cleared; on each event it reads the static instances list, so
     * activities registered later also receive events.
     */
    private static StateObserver observer;
    /**
     * Replaced by updateSampleRate whenever a prepared event reports a different sample rate.
     */
    private static BandInterpolator converter;
    /**
     * Weak references keep the static list from holding finished activities alive; entries are
     * removed in onDestroy. Copy-on-write, as channel events walk it on other threads while
     * activities are created and destroyed on the main thread.
     */
    private static CopyOnWriteArrayList<WeakReference<BaseBluetoothActivity>> instances;
    /**
     * Codes mapped to property keys; the same five codes go to the TransChannel constructor.
     */
    private static SparseArray<String> preparedKeys;
    /**
     * Starts with ear=1 and levelSync=false and survives a channel reset, since only onCreate
     * assigns it.
     */
    private static Bundle properties;
    /**
     * The same reference object is added and later removed; WeakReference does not override
     * equals, so removal matches by identity.
     */
    private WeakReference<BaseBluetoothActivity> selfRef;
    /**
     * The Service taken from the binder; it is null before binding completes and after a
     * disconnect.
     */
    private BtSession connection;
    private ServiceConnection serviceConnection;
    private boolean destroyed;

    /**
     * 3 when ready to use, 4 otherwise; it starts at 0, so the first refreshState always calls
     * onStateChanged.
     */
    protected int state;
    protected boolean active;
    /**
     * False until the first setActive; the start helpers clear it while another activity is
     * launched.
     */
    protected boolean closeAllowed;

    /**
     * Reads the shared properties bundle and returns defVal when the bundle is null, the key is
     * missing or the value is null.
     */
    protected static <T> T getProperty(String key, T defVal)
    {
        return getBundleValue(properties, key, defVal);
    }

    private void onServiceBound(IBinder binder)
    {
        logDebug("onBind: what=" + binder);

        // A null binder signals a disconnect: the current connection is unlinked from the channel
        // before the reference is dropped.
        if ( null == binder )
        {
            logDebug("onBind: num=" + channel.linkDevice(connection, false));
            connection = null;
        }
        else
        {
            // The cast assumes the binder comes from Service.LocalBinder, as bound in onCreate.
            connection = ((Service.LocalBinder)binder).getService();
            logDebug("onBind: num=" + channel.linkDevice(connection, true));
        }
    }

    private static void dispatchProperties(int code, Bundle bundle, CopyOnWriteArrayList<WeakReference<BaseBluetoothActivity>> refs)
    {
        // Events other than -30, -32 and -36 do nothing here but still reach onChannelEvent
        // through the observer.
        if ( null == properties ) return;


        // Removes every prepared key and reports operation 3 once per key per live activity; with
        // five keys and two activities that is ten calls.
        if ( -30 == code )
        {
            Logger.log("Static", "setProperties: clear");

            for ( int i = 0, size = preparedKeys.size(); i < size; ++i)
            {
                String key = preparedKeys.valueAt(i);
                properties.remove(key);

                if ( null == refs || refs.isEmpty() ) continue;

                for ( WeakReference<BaseBluetoothActivity> ref : refs )
                {
                    if ( null == ref ) continue;

                    BaseBluetoothActivity activity = ref.get();

                    if ( null == activity || activity.destroyed ) continue;

                    activity.onPropertyUpdated(key, 3);
                }
            }
        }

        if ( -32 == code )
        {
            Logger.log("Static", "setProperties: prepared");

            // The sample rate is read from the session bundle for -25 before the per-key loop, so
            // the converter is current when activities hear about the new properties.
            Bundle sessionBundle = channel.getSessionBundle(2, -25);
            if ( null != sessionBundle ) updateSampleRate(sessionBundle);

            boolean empty = (null == refs || refs.isEmpty());

            for ( int i = 0, size = preparedKeys.size(); i < size; ++i )
            {
                int cmd = preparedKeys.keyAt(i);
                String key = preparedKeys.get(cmd);

                sessionBundle = BaseUtil.deepCopyBundle(cmd, channel.getSessionBundle(2, cmd));

                // A key with no session bundle is skipped and keeps whatever value the properties
                // already held.
                if ( null == sessionBundle ) continue;

                properties.putBundle(key, sessionBundle);

                if ( empty ) continue;

                for ( WeakReference<BaseBluetoothActivity> ref : refs )
                {
                    if ( null == ref ) continue;

                    BaseBluetoothActivity activity = ref.get();

                    if ( null == activity || activity.destroyed ) continue;

                    // Operation 1 marks a value filled in by the prepared event.
                    activity.onPropertyUpdated(key, 1);
                }
            }
        }


        if ( -36 == code )
        {
            if ( null == bundle ) return;

            // A missing cmd reads as Integer.MIN_VALUE, which getPropertyKey maps to null, so the
            // update is ignored.
            final int cmd = bundle.getInt("cmd", Integer.MIN_VALUE);

            String key = getPropertyKey(cmd);
            if ( TextUtils.isEmpty(key) ) return;

            Bundle copy = BaseUtil.deepCopyBundle(cmd, bundle);
            if ( null == copy ) return;

            Logger.log("Static", "setProperties: update");
            properties.putBundle(key, copy);

            if ( null == refs || refs.isEmpty() ) return;

            for ( WeakReference<BaseBluetoothActivity> ref : refs )
            {
                if ( null == ref ) continue;

                BaseBluetoothActivity activity = ref.get();

                if ( null == activity || activity.destroyed ) continue;

                // Operation 4 marks a single-key update.
                activity.onPropertyUpdated(key, 4);
            }
        }
    }

    private static void updateSampleRate(Bundle bundle)
    {
        // The rate falls back to 32000 when the bundle is null or has no sampleRate entry.
        int sampleRate = 32000;

        if ( null != bundle ) sampleRate = bundle.getInt("sampleRate", 32000);

        // The converter is rebuilt only when the rate changes. For example, at 32000 a reported
        // 16000 builds a new converter with the same frequency set.
        if ( converter.getSampleRate() == sampleRate ) return;

        BandInterpolator old = converter;

        Bundle arguments = new Bundle();
        arguments.putInt("sampleRate", sampleRate);
        arguments.putIntArray("freq", AidConfig.getFrequencies(3));

        converter = new BandInterpolator(arguments);

        // The new converter is assigned before the old one is reset, so getConverter after the
        // swap returns the new one, while callers holding the old one keep a reset instance.
        old.reset();
    }

    private void setActive(boolean flag)
    {
        active = flag;

        // Trace: the first onStart requests 19 and sets closeAllowed true; a successful
        // startActivitySafe clears it, so the onStop that follows skips 20 and then sets the flag
        // back to true.
        if ( active )
        {
            requestCommand(19);
        }
        else if ( canClose(false) )
        {
            requestCommand(20);
        }

        closeAllowed = true;
    }

    protected static <T> T findProperty(String key)
    {
        return getProperty(key, null);
    }

    /**
     * Repeats the preparedKeys mapping; the five codes must stay in step here, in preparedKeys and
     * in the TransChannel constructor call.
     */
    private static String getPropertyKey(final int code)
    {
        if ( -25 == code )
        {
            return "haInformation";
        }

        if ( -26 == code )
        {
            return "haLowCutGain";
        }

        if ( -33 == code )
        {
            return "haInrParameters";
        }

        if ( -29 == code )
        {
            return "haModeLevelStatus";
        }

        if ( -30 == code )
        {
            return "haUserEqAndPreGain";
        }

        return null;
    }

    private void refreshState()
    {
        // Ready means feature 6 is supported and the channel reports ready; onStateChanged fires
        // only when the value actually changes.
        int newState = (isReadyToUse() ? 3 : 4);

        if ( newState == state ) return;

        state = newState;
        onStateChanged(state);
    }



    protected static BandInterpolator getConverter()
    {
        return converter;
    }

    /**
     * Returns the live shared bundle, so a change made by a caller is seen by every activity.
     */
    protected static Bundle getProperties()
    {
        return properties;
    }

    /**
     * onPropertiesReceived runs on the calling thread. The rest is posted to the UI thread and
     * checks destroyed again, since the activity may be destroyed before the post runs.
     */
    protected void onChannelEvent(final int code, final Bundle bundle)
    {
        if ( destroyed ) return;
        if ( -2 == code )
        {
            onPropertiesReceived(bundle);
        }

        runOnUiThread(new Runnable() {
            @Override
            public void run() {
                if ( destroyed ) return;

                // -29 changes only the readiness state, while -34 also rebuilds the menu so the
                // Bluetooth icon follows isFeatureSupported(2).
                if ( -29 == code )
                {
                    refreshState();
                }

                if ( -32 == code )
                {
                    onPrepared();
                    refreshState();
                }

                if ( -34 == code )
                {
                    refreshState();
                    invalidateOptionsMenu();
                }
            }
        });
    }

    protected void prepareSeekBar(SeekBar bar)
    {
        if ( null == bar ) return;

        // Only a VerticalSeekBar gets a refresh; other bars are left unchanged.
        if ( bar instanceof VerticalSeekBar )
        {
            ((VerticalSeekBar)bar).refresh();
        }
    }

    /**
     * operation is 1 for a prepared fill, 3 for a clear and 4 for a single-key update, as sent by
     * dispatchProperties.
     */
    protected void onPropertyUpdated(String key, int operation)
    {
        //Intentionally empty
    }

    void setCloseAllowed(boolean closeAllowed)
    {
        this.closeAllowed = closeAllowed;
    }

    @Override
    protected boolean startActivityForResultSafe(Intent intent, int code) {
        // The flag is saved and cleared before the launch and restored only if the launch fails;
        // on success it stays false until the next setActive.
        boolean closeAllowed;

        closeAllowed = isCloseAllowed();
        setCloseAllowed(false);

        if ( super.startActivityForResultSafe(intent, code) ) return true;

        setCloseAllowed(closeAllowed);
        return false;
    }

    protected int sendCommand(int code)
    {
        return sendCommandWithData(code, null);
    }

    protected int sendCommandWithData(int code, Bundle bundle)
    {
        // Returns 2 after onDestroy or when there is no channel; otherwise it passes on the
        // channel's result.
        if ( destroyed || null == channel ) return 2;

        return channel.sendCommand(code, bundle);
    }

    protected void onPropertiesReceived(Bundle bundle)
    {
        //Intentionally empty
    }

    protected boolean canClose(boolean isDestroying)
    {
        // isDestroying is only logged; the answer is always the current closeAllowed flag.
        logDebug("onClosing: free=" + isDestroying + ", _sppCloseFlag=" + closeAllowed);
        return closeAllowed;
    }

    protected void onDeviceStateChanged(int code, Bundle bundle)
    {
        // Acts only on code -30 with a bundle whose state is false or missing.
        if ( -30 != code ) return;
        if ( null == bundle ) return;
        if ( bundle.getBoolean("state") ) return;

        runOnUiThread(new Runnable() {
            @Override
            public void run() {
                if ( destroyed ) return;

                cancelToast();

                // This toast uses the application context and is not kept in the toast field, so
                // cancelToast cannot cancel it.
                Toast toast = Toast.makeText(getApplicationContext(), R.string.prompt_device_disconnected, Toast.LENGTH_LONG);
                toast.setGravity(Gravity.CENTER, 0, 0);
                toast.show();

                logDebug("handleDevice: bt disconnected call finish");
                finish();
            }
        });
    }

    @Override
    protected boolean startActivitySafe(Intent intent) {
        boolean closeAllowed;

        closeAllowed = isCloseAllowed();
        setCloseAllowed(false);

        if ( super.startActivitySafe(intent) ) return true;

        setCloseAllowed(closeAllowed);
        return false;
    }

    protected Bundle requestCommandWithData(int code, Bundle bundle)
    {
        // Returns null after onDestroy or when there is no channel.
        if ( destroyed || null == channel ) return null;

        return channel.requestDevice(code, bundle);
    }

    protected void onStateChanged(int status)
    {
        logDebug("onState");
    }

    protected boolean isFeatureSupported(int code)
    {
        // Reports false when no channel exists.
        return (null != channel && channel.isSupported(code));
    }

    protected Bundle requestCommand(int code)
    {
        return requestCommandWithData(code, null);
    }

    @Override
    protected void onCreate(Bundle savedInstanceState)
    {
        super.onCreate(savedInstanceState);

        // The list is created once and never nulled, so it survives channel resets.
        if ( null == instances )
        {
            logDebug("onCreate: create refs");
            instances = new CopyOnWriteArrayList<WeakReference<BaseBluetoothActivity>>();
        }

        selfRef = new WeakReference<BaseBluetoothActivity>(this);
        instances.add(selfRef);

        if ( null == observer )
        {
            logDebug("onCreate: create observer");

            observer = new StateObserver() {
                @Override
                public void onEvent(int code, Bundle bundle) {
                    // Properties are updated before activities see the event, so onChannelEvent
                    // handlers read the new values.
                    dispatchProperties(code, bundle, instances);

                    for ( WeakReference<BaseBluetoothActivity> ref : instances )
                    {
                        if ( null == ref ) continue;

                        BaseBluetoothActivity activity = ref.get();

                        // Destroyed activities are not filtered here; onChannelEvent checks its
                        // own destroyed flag.
                        if ( null == activity ) continue;

                        activity.onChannelEvent(code, bundle);
                    }
                }
            };
        }



        if ( null == preparedKeys )
        {
            logDebug("onCreate: create prepares");

            preparedKeys = new SparseArray<String>();

            preparedKeys.put(-25, "haInformation");
            preparedKeys.put(-26, "haLowCutGain");
            preparedKeys.put(-33, "haInrParameters");
            preparedKeys.put(-29, "haModeLevelStatus");
            preparedKeys.put(-30, "haUserEqAndPreGain");
        }

        if ( null == converter )
        {
            logDebug("onCreate: create converter");

            Bundle arguments = new Bundle();
            arguments.putInt("sampleRate", 32000);
            arguments.putIntArray("freq", AidConfig.getFrequencies(3));

            converter = new BandInterpolator(arguments);
        }

        if ( null == properties )
        {
            logDebug("onCreate: create properties");

            properties = new Bundle();
            // Defaults written once, when the shared properties bundle is first created.
            properties.putInt("ear", 1);
            properties.putBoolean("levelSync", false);
        }

        if ( null == channel )
        {
            logDebug("onCreate: create trans-channel");

            // These five codes match the preparedKeys entries.
            channel = new TransChannel(
                new int[]{1, 2},

                -25,
                -26,
                -33,
                -29,
                -30
            );

            // The channel reports events through the shared observer.
            channel.setListener(observer);
        }


        serviceConnection = new ServiceConnection() {
            @Override
            public void onServiceConnected(ComponentName name, IBinder service) {
                onServiceBound(service);
            }

            @Override
            public void onServiceDisconnected(ComponentName name) {
                // A disconnect unlinks this activity's connection from the channel.
                onServiceBound(null);
            }
        };

        ArrayList<Integer> list = new ArrayList<Integer>();
        list.add(2);

        // The intent carries action 23, auth disabled and a vendor list of [2]; BIND_AUTO_CREATE
        // starts the service if it is not running.
        bindService(
            new Intent()
                .putExtra("action", 23)
                .putExtra("isEnableAuth", false)
                .putIntegerArrayListExtra("supportBtVendor", list)
                .setComponent(new ComponentName(getApplicationContext(), Service.class)),

            serviceConnection,

            BIND_AUTO_CREATE
        );
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu)
    {
        MenuItem item;

        item = menu.add(0, R.id.action_bluetooth, 0, R.string.label_bluetooth);
        item.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);

        return super.onCreateOptionsMenu(menu);
    }

    @Override
    protected void onDestroy()
    {
        if ( destroyed ) return;

        destroyed = true;

        if ( null != instances )
        {
            // Removing selfRef first stops events from being forwarded to this activity during
            // teardown.
            instances.remove(selfRef);
            logDebug("onDestroy: _refs count=" + instances.size());
        }


        int refCount = 0;

        if ( null != channel )
        {
            int code;

            code = channel.linkDevice(connection, false);

            // A negative unlink result is only logged and does not stop the rest of the cleanup.
            if ( code < 0 )
            {
                logDebug("onDestroy: _channel unlink fail code=" + code);
            }

            refCount = channel.getRefCount();
            logDebug("onDestroy: _channel life=" + refCount);

            // The last user resets the channel, and the next onCreate builds a fresh one;
            // properties, converter and observer remain.
            if ( 0 == refCount )
            {
                channel.reset();
                channel = null;
            }
        }

        // refCount also stays 0 when the channel was already null, so lookup(20) runs whenever
        // canClose allows and a connection is bound.
        if ( 0 == refCount && canClose(true) )
        {
            if ( null != connection )
            {
                logDebug("onDestroy: close spp");
                connection.lookup(20);
            }
        }

        if ( null != selfRef )
        {
            selfRef.clear();
        }

        if ( null != serviceConnection )
        {
            // Unbinding after the unlink keeps onServiceDisconnected from unlinking a second time
            // through onServiceBound.
            unbindService(serviceConnection);
        }

        serviceConnection = null;
        connection = null;
        selfRef = null;


        super.onDestroy();
    }

    @Override
    public boolean onPrepareOptionsMenu(Menu menu)
    {
        MenuItem item;
        boolean state;

        item = menu.findItem(R.id.action_bluetooth);

        // Feature 2 selects between the on and off Bluetooth icons.
        state = isFeatureSupported(2);

        if ( null != item )
        {
            item.setIcon(state ? R.drawable.ic_bt : R.drawable.ic_bt_off);
        }

        return super.onPrepareOptionsMenu(menu);
    }

    @Override
    protected void onStart()
    {
        super.onStart();
        // setActive runs before refreshState, so request 19 is issued before readiness is checked.
        setActive(true);
        refreshState();
    }

    @Override
    protected void onStop()
    {
        super.onStop();
        setActive(false);
    }

    protected void onPrepared()
    {
        //Intentionally empty
    }

    boolean isCloseAllowed()
    {
        return closeAllowed;
    }

    protected boolean isReadyToUse()
    {
        // Feature 6 support and channel readiness must both hold.
        return isFeatureSupported(6) && isChannelReady();
    }

    protected boolean isChannelReady()
    {
        return (null != channel && channel.isReady());
    }

    protected boolean isActive()
    {
        return active;
    }
}
