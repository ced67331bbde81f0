/*
 * Base class for a byte-stream link that writes packets to an output stream, reports each
 * successful write to a single listener, and turns per-command timeouts into listener events.
 * scheduleTimeout arms or cancels a 5-second delayed message keyed by the command number on a
 * CallbackHandler. When that message fires, the handler callback calls notifyTimeout, which builds
 * a Bundle holding the command, a timeout flag and btVendor. reset marks the object closed, resets
 * the handler, and drops the streams, listener and tag. After that, writes return false and
 * notifications stop.
 */
package com.beldero.hear.lib.bluetooth;

import android.os.Bundle;
import android.os.Message;

import com.beldero.hear.lib.callback.MessageCallback;
import com.beldero.hear.lib.callback.ObjectEventCallback;
import com.beldero.hear.lib.util.Logger;
import com.beldero.hear.lib.worker.CallbackHandler;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;

/**
 * Base link. Here apply returns null and put returns false, so query, lookup and release give
 * null or false unless a subclass overrides them.
 */
public abstract class BtTransport implements BtLink {
    /**
     * Starts at Integer.MIN_VALUE until a subclass assigns its own value. The value is copied into
     * every timeout event.
     */
    protected int btVendor = Integer.MIN_VALUE;
    protected String tag = "BT-Transport";

    protected InputStream input;
    protected OutputStream output;
    protected ObjectEventCallback listener;
    private boolean closed;
    private CallbackHandler handler;

    protected BtTransport(InputStream input, OutputStream output) {
        this.input = input;
        this.output = output;
        handler = new CallbackHandler();
        handler.setCallback(new MessageCallback() {
            @Override
            public void onMessage(Message msg) {
                notifyTimeout(msg.what);
            }
        });
    }

    public Bundle query(int cmd) {
        return apply(cmd, null);
    }

    @Override
    public Bundle apply(int op, Bundle packet) {
        return null;
    }

    @Override
    public void setListener(int kind, ObjectEventCallback consumer) {
        // kind is ignored here, and each call replaces the previous listener.
        listener = consumer;
    }

    /**
     * Removing first keeps at most one pending timeout per command, and schedule false only
     * cancels it. Integer.MIN_VALUE can still be scheduled, but notifyTimeout drops it when it
     * fires.
     */
    protected void scheduleTimeout(int cmd, boolean schedule) {
        if (handler == null) return;
        handler.removeMessages(cmd);
        if (schedule) {
            handler.sendEmptyMessageDelayed(cmd, 5000L);
        }
    }

    protected void log(String m) {
        Logger.log(tag, m);
    }

    @Override
    public boolean write(byte[] packet) {
        // A null packet returns false. Otherwise the whole array is written.
        return packet != null && writeAt(packet, packet.length);
    }

    @Override
    public boolean writeAt(byte[] packet, int count) {
        boolean ok = false;
        if (closed) return ok;
        if (output == null) return ok;
        if (packet == null) return ok;

        // count must lie in 0..packet.length. A count of 0 writes nothing, yet still returns true
        // and fires the write event.
        if (count < 0) return ok;
        if (count > packet.length) return ok;

        try {
            output.write(packet, 0, count);
            output.flush();
            ok = true;
        }
        catch (IOException e) {
            e.printStackTrace();
        }

        if (listener == null) return ok;

        if (ok) {
            // The event carries the whole array plus count, so a listener must use count, not the
            // array length, to know how many bytes went out. The event is sent only on success,
            // and only while a listener is set.
            Bundle data = new Bundle();
            data.putInt("count", count);
            data.putByteArray("data", packet);
            listener.onEvent(this, -37, data, null);
        }

        return ok;
    }

    @Override
    public Bundle lookup(int cmd) {
        return query(cmd);
    }

    @Override
    public boolean put(int key, Bundle packet) {
        return false;
    }

    @Override
    public void reset() {
        if (closed) return;
        closed = true;

        if (handler != null) {
            // The handler is reset before it is dropped, so timeouts already scheduled can be
            // cleared by its reset.
            handler.reset();
        }

        input = null;
        output = null;
        listener = null;
        tag = null;
        handler = null;
    }

    protected void notifyListener(int what, Bundle data) {
        if (closed) return;
        if (listener != null) {
            listener.onEvent(this, what, data, null);
        }
    }

    @Override
    public boolean release(int key) {
        return put(key, null);
    }

    /**
     * Returns without an event after reset, with no listener, or for the Integer.MIN_VALUE
     * command.
     */
    protected void notifyTimeout(int cmd) {
        if (closed) return;
        if (listener == null) return;
        if (cmd == Integer.MIN_VALUE) return;
        Bundle data = new Bundle();
        data.putInt("cmd", cmd);
        data.putBoolean("timeout", true);
        data.putInt("btVendor", btVendor);
        listener.onEvent(this, -36, data, null);
    }
}
