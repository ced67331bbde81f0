/*
 * Single reset hook, which CallbackHandler and PollingThread implement to release their handler,
 * callback and thread state for good.
 */
package com.beldero.hear.lib.codec;

public interface Resettable {
    void reset();
}
