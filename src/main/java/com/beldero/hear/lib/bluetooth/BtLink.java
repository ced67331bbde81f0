/*
 * A link that answers Bundle requests by index, decodes byte ranges without a result value, writes
 * packets, can be reset, and takes an event listener tagged by kind.
 */
package com.beldero.hear.lib.bluetooth;

import android.os.Bundle;

import com.beldero.hear.lib.callback.ObjectEventCallback;
import com.beldero.hear.lib.codec.ByteDecoder;
import com.beldero.hear.lib.codec.IndexedAccessor;
import com.beldero.hear.lib.codec.PacketWriter;
import com.beldero.hear.lib.codec.Resettable;

public interface BtLink extends IndexedAccessor<Bundle, Bundle>, ByteDecoder<Void>, Resettable, PacketWriter<Bundle> {
    void setListener(int kind, ObjectEventCallback listener);
}
