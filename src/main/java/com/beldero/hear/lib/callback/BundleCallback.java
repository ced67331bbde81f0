/*
 * Specializes the value callback so that implementers receive a single Bundle through onValue.
 */
package com.beldero.hear.lib.callback;

import android.os.Bundle;

public interface BundleCallback extends ValueCallback<Bundle> {
}
