/*
 * Listener that is called with a single int value.
 */
package com.beldero.hear.lib.callback;

public interface IntCallback {
    void onChanged(int value);
}
