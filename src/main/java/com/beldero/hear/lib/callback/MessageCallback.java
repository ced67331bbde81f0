/*
 * Receives an android.os.Message. CallbackHandler forwards each message it handles on the main
 * thread to this callback.
 */
package com.beldero.hear.lib.callback;

import android.os.Message;

public interface MessageCallback {
    void onMessage(Message message);
}
