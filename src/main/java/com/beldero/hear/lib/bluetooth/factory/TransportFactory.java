/*
 * Builds a BtLink for a pair of streams by handing the context and both streams to a new
 * RawSession on each call.
 */
package com.beldero.hear.lib.bluetooth.factory;

import android.content.Context;

import com.beldero.hear.lib.bluetooth.BtLink;

import java.io.InputStream;
import java.io.OutputStream;

public class TransportFactory {
    public BtLink create(Context context, InputStream inputStream, OutputStream outputStream) {
        return new RawSession(context, inputStream, outputStream);
    }
}
