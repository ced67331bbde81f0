/*
 * Wraps an input stream, and optionally an output stream, for whole-packet exchange. write sends a
 * packet and flushes it. read polls until bytes are available or a timeout passes, then returns
 * what is there as one array. Errors in both are printed and swallowed. reset marks the object
 * closed and drops both stream references without closing the streams.
 */
package com.beldero.hear.lib.bluetooth;

import android.os.SystemClock;

import com.beldero.hear.lib.codec.Resettable;
import com.beldero.hear.lib.util.Logger;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;

public class BlockStream implements Resettable {

    private InputStream input;
    private OutputStream output;
    /**
     * Set only by reset. write checks it and returns silently, but read does not check it.
     */
    private boolean closed;

    public BlockStream(InputStream input) {
        this.input = input;
    }

    public BlockStream(InputStream input, OutputStream output) {
        this.input = input;
        this.output = output;
    }

    private void log(String m) {
        Logger.log("Block", m);
    }

    /**
     * Non-positive durations return at once. An interrupt is printed and the thread's interrupt
     * flag is restored, so callers can still see it.
     */
    public void sleep(int n) {
        if (n < 1) return;
        try {
            Thread.sleep(n);
        }
        catch (InterruptedException e) {
            e.printStackTrace();
            Thread.currentThread().interrupt();
        }
    }

    /**
     * Drops the packet without notice when closed, when there is no output stream, or for null or
     * empty input. I/O errors are printed, not thrown, so callers cannot tell whether the packet
     * was sent.
     */
    public void write(byte[] packet) {
        if (closed) return;
        if (output == null) return;
        if (packet == null) return;
        if (packet.length == 0) return;
        try {
            output.write(packet);
            output.flush();
        }
        catch (IOException e) {
            e.printStackTrace();
        }
    }

    /**
     * Spins on available() until bytes arrive or cutoff_ms passes. Returns null on timeout or
     * error. The clock is the uptime clock.
     */
    public byte[] read(int cutoff_ms) {
        byte[] packet = null;
        try {
            long now = SystemClock.uptimeMillis();
            int len = -1;
            String m;
            for (;;) {
                len = input.available();
                if (len > 0) {
                    m = "read: available=" + len;
                    break;
                }
                // The loop does not pause between checks. The comparison is strict, so with
                // cutoff_ms 100 it stops only once more than 100 ms have passed. After reset,
                // input is null, the first available() call throws inside the try, and null is
                // returned.
                if (SystemClock.uptimeMillis() - now > cutoff_ms) {
                    m = "read: timeout";
                    break;
                }
            }
            log(m);
            if (len > 0) {
                // The array is sized from available(), and read may fill fewer bytes. The array
                // keeps its full length either way, and only the logged len shows the count
                // actually read.
                packet = new byte[len];
                len = input.read(packet, 0, packet.length);
                m = "read: len=" + len;
                log(m);
            }
        }
        catch (Exception e) {
            e.printStackTrace();
        }
        return packet;
    }

    @Override
    public void reset() {
        if (closed) return;
        closed = true;
        input = null;
        output = null;
    }

}
