/*
 * Every message goes out at debug level; BundleRequest passes its subclass's simple name as the
 * tag.
 */
package com.beldero.hear.lib.util;

import android.util.Log;

/**
 * Debug log to android.util.Log; a null tag or message is logged as "null".
 */
public final class Logger {
    public static void log(String tag, String msg) {
        Log.d(String.valueOf(tag), String.valueOf(msg));
    }
}
