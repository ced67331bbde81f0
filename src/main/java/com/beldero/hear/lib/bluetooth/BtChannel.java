/*
 * Combines indexed Bundle access and Bundle packet writing with a test for a numeric mode.
 */
package com.beldero.hear.lib.bluetooth;

import android.os.Bundle;

import com.beldero.hear.lib.codec.IndexedAccessor;
import com.beldero.hear.lib.codec.PacketWriter;

public interface BtChannel extends IndexedAccessor<Bundle, Bundle>, PacketWriter<Bundle> {
    boolean isMode(int mode);
}
