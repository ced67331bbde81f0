/*
 * Connects a headset reached through raw input and output streams to the transport base class.
 * Outgoing commands are encoded with PacketCodec and written to the output stream. Incoming bytes
 * are parsed into bundles, stored as replies and announced through callback -36. A reply lookup
 * for cmd 12 runs a blocking identify exchange over the same streams. Command 2 is held in a queue
 * while audio isn't playing, and consume follows its write with three background buildSetEq
 * writes. reset closes the session for good, after which receive, consume and encode stop working.
 */
package com.beldero.hear.lib.bluetooth.factory;

import android.content.Context;
import android.os.Bundle;

import com.beldero.hear.lib.bluetooth.BlockStream;
import com.beldero.hear.lib.bluetooth.transport.AbstractAirohaTransport;
import com.beldero.hear.lib.util.BaseUtil;
import com.beldero.hear.lib.worker.ThreadPool;

import java.io.InputStream;
import java.io.OutputStream;
import java.util.ArrayList;

/**
 * raw implementation which talks to the headset through the given socket streams
 */
class RawSession extends AbstractAirohaTransport {

    /**
     * Set once by reset() and never cleared; once set, identify, receive, consume and encode do
     * nothing.
     */
    private boolean closed;

    private InputStream input;

    private OutputStream output;

    /**
     * The streams are kept only until reset; btVendor 3 is also the value identify returns when
     * the headset answers.
     */
    RawSession(Context context, InputStream input, OutputStream output) {
        super(context);

        this.input = input;
        this.output = output;

        logTag = "RawImpl-152x";

        //determine which headset(impl.) is handled here
        btVendor = 3;
    }

    /**
     * Returns 3 when the reply parses into at least one packet, and Integer.MIN_VALUE when the
     * session is closed, a stream is missing, no query is built, nothing is read or the reply
     * can't be parsed.
     */
    private int identify() {
        String tag = "identify";
        if (closed) return Integer.MIN_VALUE;

        if (input == null || output == null) return Integer.MIN_VALUE;

        byte[] command = PacketCodec.buildQuery(-8);
        if (command == null) return Integer.MIN_VALUE;

        //send the query command and read the returned packet
        final BlockStream stream = new BlockStream(input, output);
        stream.write(command);
        stream.sleep(200);
        byte[] result = stream.read(300);
        // This runs before the result is checked, so the BlockStream is reset whether or not the
        // read returned data.
        stream.reset();

        if (result == null) return Integer.MIN_VALUE;

        log(tag + ": hex=" + BaseUtil.toHexWithSeparator(result, " "));

        //parse the return format data
        final ArrayList<Bundle> pks = PacketCodec.parseBundles(result, 0, result.length);
        if (pks == null) return Integer.MIN_VALUE;

        log(tag + ": pks=" + pks.size());

        //any parsed packet means the headset answered
        return !pks.isEmpty() ? 3 : Integer.MIN_VALUE;
    }

    @Override
    public Bundle apply(int cmd, Bundle data) {
        return findReply(cmd, data);
    }

    @Override
    public Void receive(byte[] buffer, int offset, int count) {
        // The base class sees the bytes first, even after the session is closed.
        super.receive(buffer, offset, count);
        if (closed) return null;

        if (buffer == null) return null;

        final ArrayList<Bundle> list = PacketCodec.parseBundles(buffer, offset, count);
        if (list == null || list.isEmpty()) return null;
        for (final Bundle data : list) {
            if (data == null) continue;

            // A bundle without "cmd" is stored under Integer.MIN_VALUE.
            final int cmd = data.getInt("cmd", Integer.MIN_VALUE);
            storeReply(cmd, data);
            notifyCallback(-36, data);
        }

        return null;
    }

    @Override
    protected void consume(Bundle data) {
        super.consume(data);
        if (closed) return;

        if (data == null) return;

        final int cmd = data.getInt("cmd", Integer.MIN_VALUE);
        if (cmd == Integer.MIN_VALUE) return;

        // Every command, including 2, is written at once; the storage writes for 2 come after it.
        write(encode(cmd, data));

        if (cmd != 2) return;

        //write the storage commands in the background
        ThreadPool.executor.execute(new Runnable() {
            @Override
            public void run() {
                log("consume: " + "async storage peq+lpf+ui start");
                write(PacketCodec.buildSetEq(3, data));
                write(PacketCodec.buildSetEq(2, data));
                write(PacketCodec.buildSetEq(1, data));
                log("consume: " + "async storage peq+lpf+ui stop");
            }
        });
    }

    @Override
    public boolean writeAt(byte[] buffer, int count) {
        // Callback -37 fires, with the count and the whole buffer, only after writeFully succeeds.
        if (writeFully(output, buffer, 0, count)) {
            final Bundle data = new Bundle();
            data.putInt("count", count);
            data.putByteArray("data", buffer);
            notifyCallback(-37, data);
            return true;
        }

        return false;
    }

    @Override
    public Void decode(byte[] buffer, int offset, int count) {
        return receive(buffer, offset, count);
    }

    @Override
    protected byte[] encode(int cmd, Bundle data) {
        // The base encode is still called when closed; only the frame is dropped, because null is
        // returned.
        super.encode(cmd, data);

        return closed ? null : PacketCodec.buildCommand(cmd, data);
    }

    @Override
    public Bundle findReply(int cmd, Bundle condition) {
        // Cmd 12 is answered here by running identify on the calling thread, with its result under
        // "data".
        if (cmd == 12) {
            Bundle data = new Bundle();
            data.putInt("data", identify());
            return data;
        }

        return super.findReply(cmd, condition);
    }

    @Override
    public void reset() {
        // Repeated calls return early, so the base reset runs only once.
        if (closed) return;

        closed = true;
        input = null;
        output = null;
        super.reset();
    }

    @Override
    public boolean put(int cmd, final Bundle data) {
        if (cmd != 2) {
            // Commands other than 2 are encoded and written at once; the result is the write's
            // success.
            return write(encode(cmd, data));
        }

        if (data == null) return false;

        final ArrayList<Bundle> list = data.getParcelableArrayList("data");
        if (list == null || list.isEmpty()) return false;

        //just write command when headset is playing audio
        if (isA2dpPlaying()) {
            // While A2DP is playing, command 2 goes out directly instead of being queued.
            return write(encode(cmd, data));
        }

        //make the command a new copy
        Bundle copy = new Bundle(data);

        //keep the command id in the copy
        copy.putInt("cmd", cmd);

        //add the command to the pending queue
        enqueue(copy);

        keepAlive();
        // Returns true once the command is queued, before anything is written.
        return true;
    }
}
