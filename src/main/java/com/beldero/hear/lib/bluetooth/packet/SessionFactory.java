package com.beldero.hear.lib.bluetooth.packet;

import android.content.Context;

import com.beldero.hear.lib.bluetooth.BtLink;

import java.io.InputStream;
import java.io.OutputStream;

/**
 * generate {@link com.beldero.hear.lib.bluetooth.BtLink} instance according to the provided socket streams
 */
public class SessionFactory {

    /**
     * Always returns a new RawChannel; the streams are passed on unchecked.
     */
    public BtLink create(Context context, InputStream input, OutputStream output) {
        return new RawChannel(context, input, output);
    }
}
