package com.beldero.hear.app.aid.base;

import android.os.Bundle;

/**
 * One callback for every channel event; the code decides how the bundle is read.
 */
public interface StateObserver {
    /**
     * Receives an event code and its data from the transport channel.
     */
    void onEvent(int code, Bundle bundle);
}
