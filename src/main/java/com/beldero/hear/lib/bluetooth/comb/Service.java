/*
 * Hosts one BluetoothController inside an Android bound service and exposes it to bound clients as
 * a BtSession. onCreate builds the binder, the listener list and a single fan-out callback. Each
 * onBind then resets any earlier controller, creates a new one wired to that callback and sends it
 * an init command, copying settings from the intent when its action extra asks for init. The
 * BtSession calls delegate to the current controller and return null or false while none exists.
 * Controller events flow through the fan-out callback to every registered listener until onDestroy
 * marks the service destroyed and drops all state.
 */
package com.beldero.hear.lib.bluetooth.comb;

import android.content.Intent;
import android.os.Binder;
import android.os.Bundle;
import android.os.IBinder;

import com.beldero.hear.lib.bluetooth.BtSession;
import com.beldero.hear.lib.callback.ObjectEventCallback;
import com.beldero.hear.lib.util.Logger;

import java.util.ArrayList;
import java.util.List;

public class Service extends android.app.Service implements BtSession
{
    /**
     * Created in onCreate and returned from every onBind; null after onDestroy.
     */
    private IBinder binder = null;
    private BluetoothController core = null;
    /**
     * The one callback handed to each new controller. It relays events to the listeners list, so
     * clients never register with the controller directly.
     */
    protected ObjectEventCallback listener = null;
    private List<ObjectEventCallback> listeners = null;

    /**
     * Once true, event relay, listener changes and further onDestroy calls all return early.
     */
    private boolean destroyed = false;

    public final class LocalBinder extends Binder
    {
        /**
         * Returns the service object itself, so the caller works with it through direct method
         * calls.
         */
        public BtSession getService()
        {
            return Service.this;
        }
    }

    @Override
    public IBinder onBind(Intent intent)
    {
        Logger.log(ConstDef.LOG_TAG, "onBind");

        // init
        int action = Integer.MIN_VALUE;
        // Stays null unless the action extra equals ACTION_INIT_BT, in which case the controller
        // is still initialized but with a null argument bundle.
        Bundle args = null;

        // action
        if (intent != null)
        {
            action = intent.getIntExtra(ConstDef.KEY_ACTION, Integer.MIN_VALUE);
        }

        // parcelable
        if (action == ConstDef.ACTION_INIT_BT)
        {
            args = new Bundle();
            {
                // Missing extras fall back to auth enabled and vendor wake disabled, and a missing
                // vendor list is stored as null.
                boolean isEnableAuth = intent.getBooleanExtra(ConstDef.KEY_IS_ENABLE_AUTH, true);
                args.putBoolean(ConstDef.KEY_IS_ENABLE_AUTH, isEnableAuth);

                ArrayList<Integer> supportBtVendor = intent.getIntegerArrayListExtra(ConstDef.KEY_SUPPORT_BT_VENDOR);
                args.putIntegerArrayList(ConstDef.KEY_SUPPORT_BT_VENDOR, supportBtVendor);

                boolean isEnableBtVendorWakeWithAuth = intent.getBooleanExtra(ConstDef.KEY_IS_ENABLE_BT_VENDOR_WAKE_WITH_AUTH, false);
                args.putBoolean(ConstDef.KEY_IS_ENABLE_BT_VENDOR_WAKE_WITH_AUTH, isEnableBtVendorWakeWithAuth);
            }
        }

        // The earlier controller is reset before being replaced, so at most one controller is live
        // at a time.
        if (this.core != null)
        {
            this.core.reset();
        }
        this.core = new BluetoothController(getApplicationContext());
        // Attached before the init command, so any events raised while that command is handled can
        // reach clients.
        this.core.setListener(this.listener);
        this.core.apply(ConstDef.CMD_INIT_BT, args);

        return binder;
    }

    @Override
    public void onCreate()
    {
        super.onCreate();
        Logger.log(ConstDef.LOG_TAG, "onCreate");

        this.binder = new LocalBinder();
        this.listeners = new ArrayList<>();

        this.listener = new ObjectEventCallback()
        {
            @Override
            public void onEvent(Object source, int event, Bundle bundle, Object object)
            {
                // stopped
                if (destroyed) return;

                // null object
                if (listeners == null) return;

                // Iterates the live list, so a listener must not call setListener or
                // removeListener from inside onEvent, or the for-each loop can throw
                // ConcurrentModificationException.
                for (ObjectEventCallback l : listeners)
                {
                    // null object
                    if (l == null) continue;

                    l.onEvent(source, event, bundle, object);
                }
            }
        };
    }

    @Override
    public void onDestroy()
    {
        Logger.log(ConstDef.LOG_TAG, "onDestroy");

        // stopped
        if (destroyed) return;

        // Set first so that relayed events arriving during teardown are dropped.
        this.destroyed = true;

        // clear listener
        if (this.listeners != null)
        {
            this.listeners.clear();
        }

        // protocol reset
        if (this.core != null)
        {
            // Reset before the reference is dropped. Afterwards every delegating method sees a
            // null core and returns null or false.
            this.core.reset();
        }

        // clean up
        this.listener = null;
        this.binder = null;
        this.listeners = null;
        this.core = null;

        super.onDestroy();
    }

    @Override
    public void onRebind(Intent intent)
    {
        super.onRebind(intent);
        Logger.log(ConstDef.LOG_TAG, "onRebind");
    }

    @Override
    public boolean onUnbind(Intent intent)
    {
        Logger.log(ConstDef.LOG_TAG, "onUnbind");
        return super.onUnbind(intent);
    }

    @Override
    public Bundle apply(int cmd, Bundle bundle)
    {
        return (this.core == null) ? null : this.core.apply(cmd, bundle);
    }

    @Override
    public void setListener(ObjectEventCallback listener)
    {
        // stopped
        if (destroyed) return;

        // null object
        if (listener == null) return;
        if (this.listeners == null) return;

        // Duplicates are ignored, so a listener added twice still gets each event once, and one
        // removeListener call detaches it.
        if (!this.listeners.contains(listener))
        {
            this.listeners.add(listener);
        }
    }

    @Override
    public boolean isMode(int mode)
    {
        return (this.core != null) && this.core.isMode(mode);
    }

    @Override
    public boolean write(byte[] bytes)
    {
        return (this.core != null) && this.core.write(bytes);
    }

    @Override
    public boolean writeAt(byte[] bytes, int len)
    {
        return (this.core != null) && this.core.writeAt(bytes, len);
    }

    @Override
    public Bundle lookup(int cmd)
    {
        // Same result as fetchBundle.
        return fetchBundle(cmd);
    }

    @Override
    public void removeListener(ObjectEventCallback listener)
    {
        // stopped
        if (destroyed) return;

        // null object
        if (listener == null) return;
        if (this.listeners == null) return;

        // Removing an absent listener leaves the list unchanged.
        if (!this.listeners.isEmpty())
        {
            this.listeners.remove(listener);
        }
    }

    @Override
    public boolean put(int command, Bundle bundle)
    {
        return (this.core != null) && this.core.put(command, bundle);
    }

    @Override
    public boolean release(int cmd)
    {
        return (this.core != null) && this.core.release(cmd);
    }

    public Bundle fetchBundle(int key)
    {
        return (this.core == null) ? null : this.core.fetchBundle(key);
    }

    private static class ConstDef
    {
        static final String LOG_TAG = "BT-Service";

        static final String KEY_ACTION = "action";
        static final String KEY_IS_ENABLE_AUTH = "isEnableAuth";
        static final String KEY_SUPPORT_BT_VENDOR = "supportBtVendor";
        static final String KEY_IS_ENABLE_BT_VENDOR_WAKE_WITH_AUTH = "isEnableBtVendorWakeWithAuth";

        /**
         * ACTION_INIT_BT is matched against the intent extra, while CMD_INIT_BT is the command
         * number sent to the controller; the two values are independent.
         */
        static final int ACTION_INIT_BT = 23;
        static final int CMD_INIT_BT = 4;
    }
}
