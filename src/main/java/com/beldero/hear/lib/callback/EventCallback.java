/*
 * Generic listener that receives a publisher, an integer event type, a Bundle payload and a raw
 * event of type T.
 */
package com.beldero.hear.lib.callback;

import android.os.Bundle;

interface EventCallback<T> {
    void onEvent(Object publisher, int eventType, Bundle payload, T rawEvent);
}
