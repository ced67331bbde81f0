/*
 * Base for the packet handlers of MchpTransport: keeps a reference to the transport, forwards
 * writes to it and reports vendor events to its listener, while its query methods return null
 * unless a subclass overrides fetchBundle.
 */
package com.beldero.hear.lib.bluetooth.equalizer;

import android.os.Bundle;

import com.beldero.hear.lib.bluetooth.BtLink;
import com.beldero.hear.lib.callback.ObjectEventCallback;

abstract class TransportBase implements BtLink {
    MchpTransport transport;

    TransportBase(MchpTransport transport) {
        this.transport = transport;
    }

    /**
     * Delivers the bundle as event -36 tagged with btVendor 2, the same event
     * MchpTransport.sendBundle uses but without its recycled check; a null handler or listener
     * drops it.
     */
    static void sendVendorCommand(MchpTransport handler, Bundle bundle) {
        ObjectEventCallback callback;
        if (handler != null && (callback = handler.getProcessor()) != null) {
            if (null != bundle) {
                bundle.putInt("btVendor", 2);
            }

            callback.onEvent(handler, -36, bundle, null);
        }
    }

    public Bundle queryBundle(int cmd) {
        return fetchBundle(cmd, null);
    }

    @Override
    public Bundle apply(int cmd, Bundle param) {
        return fetchBundle(cmd, param);
    }

    void refresh() {
    }

    @Override
    public void setListener(int event, ObjectEventCallback callback) {
    }

    @Override
    public boolean write(byte[] data) {
        return null != transport && transport.write(data);
    }

    @Override
    public boolean writeAt(byte[] data, int len) {
        return null != transport && transport.writeAt(data, len);
    }

    public Bundle fetchBundle(int cmd, Bundle param) {
        return null;
    }

    @Override
    public Bundle lookup(int cmd) {
        return queryBundle(cmd);
    }

    @Override
    public void reset() {
        // Once the transport is cleared, write and writeAt return false.
        this.transport = null;
    }

    @Override
    public boolean release(int cmd) {
        // Runs the command without parameters; the result tells whether it was accepted
        return put(cmd, null);
    }
}
