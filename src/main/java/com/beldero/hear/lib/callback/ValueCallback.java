/*
 * Package-private single-method listener that hands over one value of type T. BundleCallback fixes
 * T to Bundle.
 */
package com.beldero.hear.lib.callback;

interface ValueCallback<T> {
    void onValue(T value);
}
