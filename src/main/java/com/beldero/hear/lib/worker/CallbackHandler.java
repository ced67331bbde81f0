/*
 * Delivers messages on the main thread to one replaceable MessageCallback until reset. After
 * reset, pending messages are removed and nothing more is delivered, even if setCallback is called
 * again.
 */
package com.beldero.hear.lib.worker;

import android.os.Handler;
import android.os.Looper;
import android.os.Message;

import com.beldero.hear.lib.callback.MessageCallback;
import com.beldero.hear.lib.codec.Resettable;

public class CallbackHandler extends Handler implements Resettable {

    private boolean released;
    private MessageCallback callback = null;

    public CallbackHandler() {
        super(Looper.getMainLooper());
    }

    public void setCallback(MessageCallback callback) {
        this.callback = callback;
    }

    @Override
    public void reset() {
        if (released) return;
        released = true;
        this.removeCallbacksAndMessages(null);
        this.callback = null;
    }

    @Override
    public void handleMessage(Message msg) {
        super.handleMessage(msg);
        if (released) return;
        // The field is copied into a local so that a reset between the null check and the call
        // cannot cause a NullPointerException.
        MessageCallback callback = this.callback;
        if (callback != null) {
            callback.onMessage(msg);
        }
    }
}
