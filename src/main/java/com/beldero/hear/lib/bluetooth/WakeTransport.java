/*
 * Link for vendor 5 that forwards every decoded byte range to the listener as a hex string. When
 * end is 9 and the byte at start is 0x0A, it also takes the hex from start + 1 to end - 1 and
 * passes a field parsed from it to AuthUtil.isAuthorized with argument 2. If that succeeds, the
 * hex is reported as a license. Both reports use event code -36 through
 * BtTransport.notifyListener.
 */
package com.beldero.hear.lib.bluetooth;

import android.os.Bundle;

import com.beldero.hear.lib.util.AuthUtil;
import com.beldero.hear.lib.util.BaseUtil;

import java.io.InputStream;
import java.io.OutputStream;

public class WakeTransport extends BtTransport {
    /**
     * Separate from the base class's private closed flag. It guards the notify helpers and lets
     * reset reach the base reset only once.
     */
    private boolean closed3;

    public WakeTransport(InputStream input, OutputStream output) {
        super(input, output);
        tag = "Transport-Wake";
        btVendor = 5;
    }

    private void notifyData(String hex) {
        if (closed3) return;
        if (hex == null) return;
        Bundle data = new Bundle();
        data.putString("data", hex);
        data.putInt("btVendor", btVendor);
        data.putInt("cmd", -2147483647);
        notifyListener(-36, data);
    }

    private void notifyLicense(String hex) {
        if (closed3) return;
        Bundle data = new Bundle();
        data.putInt("btVendor", btVendor);
        data.putString("license", hex);
        data.putInt("cmd", -15);
        notifyListener(-36, data);
    }

    public Void processBytes(byte[] packet, int start, int end) {
        if (packet == null) return null;
        // A null packet, or an end outside 0..packet.length, produces no event at all.
        if (end < 0 || end > packet.length) return null;
        String hex = BaseUtil.toHexRange(packet, start, end);
        notifyData(hex);

        // The test uses end itself, not end - start, so only with start 0 is the range 9 bytes
        // long.
        if (end != 9 || packet[start] != 0x0A) {
            return null;
        }

        hex = BaseUtil.toHexRange(packet, start + 1, end - 1);
        int code = AuthUtil.parseHexField(hex, 0);
        if (AuthUtil.isAuthorized(code, 2)) {
            notifyLicense(hex);
        }

        return null;
    }

    @Override
    public Void decode(byte[] packet, int start, int end) {
        return processBytes(packet, start, end);
    }

    @Override
    public void reset() {
        if (closed3) return;
        closed3 = true;
        super.reset();
    }
}
