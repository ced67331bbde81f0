/*
 * Adds one optional listener to CallbackRequest; subclasses report through notifyListener, which
 * does nothing while no listener is set.
 */
package com.beldero.hear.lib.request;

import android.os.Bundle;

import com.beldero.hear.lib.callback.BundleCallback;
import com.beldero.hear.lib.util.Logger;

/**
 * CallbackRequest on Bundle args whose subclasses hand their result Bundle to one BundleCallback.
 */
public class BundleRequest extends CallbackRequest<Bundle> {
    private BundleCallback listener;

    public void setListener(BundleCallback listener) {
        this.listener = listener;
    }

    protected void log(String msg) {
        Logger.log(getClass().getSimpleName(), msg);
    }

    protected void notifyListener(Bundle value) {
        // Read once so a reset on another thread between the check and the call cannot lead to a
        // call on null.
        final BundleCallback l = listener;
        if (l != null) {
            l.onValue(value);
        }
    }

    @Override
    public void reset() {
        listener = null;
        super.reset();
    }
}
