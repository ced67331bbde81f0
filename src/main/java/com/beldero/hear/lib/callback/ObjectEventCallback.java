/*
 * Public event listener that fixes the raw event type to Object. PollingThread reports through it
 * and always passes null as the raw event.
 */
package com.beldero.hear.lib.callback;

public interface ObjectEventCallback extends EventCallback<Object> {
}
