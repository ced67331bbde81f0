/*
 * A channel that also lets an event listener be attached and detached.
 */
package com.beldero.hear.lib.bluetooth;

import com.beldero.hear.lib.callback.ObjectEventCallback;

public interface BtSession extends BtChannel {
    void setListener(ObjectEventCallback listener);
    void removeListener(ObjectEventCallback listener);
}
