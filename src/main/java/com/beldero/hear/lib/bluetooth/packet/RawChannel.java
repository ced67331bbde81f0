/*
 * Runs the transport protocol over a pair of byte streams. Inbound bytes pass through receive,
 * which splits them into packet Bundles, stores each as the reply for its cmd and notifies
 * listeners. Outbound commands are encoded and written, except that a CMD_EQ_SEND is queued when
 * isA2dpPlaying is false and written later by consume. findReply answers the identify command by
 * sending a probe and counting parsed packets in the reply. reset closes the channel once, after
 * which the receive, encode, put and consume paths do nothing.
 */
package com.beldero.hear.lib.bluetooth.packet;

import android.content.Context;
import android.os.Bundle;

import com.beldero.hear.lib.bluetooth.BlockStream;
import com.beldero.hear.lib.bluetooth.transport.AbstractAirohaTransport;
import com.beldero.hear.lib.util.BaseUtil;

import java.io.InputStream;
import java.io.OutputStream;
import java.util.ArrayList;

class RawChannel extends AbstractAirohaTransport
{
    private InputStream input;
    private OutputStream output;

    /**
     * Set only by reset and never cleared, so a channel cannot be reopened.
     */
    private boolean closed;

    RawChannel(Context context, InputStream input, OutputStream output)
    {
        super(context);
        this.input = input;
        this.output = output;

        // Assigned after super(context) returns, so the base constructor still sees its own
        // defaults.
        super.logTag = "RawImpl-153x";
        super.btVendor = ConstDef.BT_VENDOR_153X;
    }

    @Override
    public Bundle apply(int what, Bundle obj)
    {
        return findReply(what, obj);
    }

    @Override
    public Void receive(byte[] buffer, int offset, int len)
    {
        // The base class sees every chunk, even after close or with a null buffer.
        super.receive(buffer, offset, len);

        // stopped ?
        if (closed)
        {
            return null;
        }

        // byte[] null ?
        if (buffer == null)
        {
            return null;
        }

        // bundles null ?
        ArrayList<Bundle> bundles = PacketCodec.splitPackets(buffer, offset, len);
        if (bundles == null || bundles.isEmpty())
        {
            return null;
        }

        // reply-store and callback
        int cmd;
        for (Bundle bundle : bundles)
        {
            // Bundle null ?
            if (bundle == null) continue;

            // A packet without a cmd key is stored and reported under Integer.MIN_VALUE.
            cmd = bundle.getInt(ConstDef.KEY_CMD, Integer.MIN_VALUE);

            storeReply(cmd, bundle);
            notifyCallback(ConstDef.EVENT_PKT_RAW, bundle);
        }

        return null;
    }

    @Override
    protected void consume(Bundle bundle)
    {
        // Only bundles carrying KEY_CMD are written; put adds that key when it queues a
        // CMD_EQ_SEND.
        super.consume(bundle);

        // stopped ?
        if (closed)
        {
            return;
        }

        // Bundle null ?
        if (bundle == null)
        {
            return;
        }

        int cmd = bundle.getInt(ConstDef.KEY_CMD, Integer.MIN_VALUE);

        // cmd missing ?
        if (cmd == Integer.MIN_VALUE)
        {
            return;
        }

        write(encode(cmd, bundle));
    }

    @Override
    public boolean writeAt(byte[] buffer, int len)
    {
        // Always writes from offset 0. The notification carries the whole buffer, so listeners
        // must use KEY_COUNT for the written length.
        boolean success = writeFully(this.output, buffer, 0, len);

        if (success)
        {
            Bundle bundle = new Bundle();

            bundle.putInt(ConstDef.KEY_COUNT, len);
            bundle.putByteArray(ConstDef.KEY_DATA, buffer);

            notifyCallback(ConstDef.EVENT_LOG_RAW, bundle);
        }

        return success;
    }

    /**
     * Inbound bytes go through receive(), so they reach the reply store.
     */
    @Override
    public Void decode(byte[] buffer, int offset, int len)
    {
        return receive(buffer, offset, len);
    }

    @Override
    protected byte[] encode(int cmd, Bundle arg)
    {
        // The base result is discarded; the returned frame comes from PacketCodec.build, or is
        // null once closed.
        super.encode(cmd, arg);

        // stopped ?
        if (closed)
        {
            return null;
        }

        return PacketCodec.build(cmd, arg);
    }

    @Override
    public Bundle findReply(int cmd, Bundle query)
    {
        switch (cmd)
        {
            case ConstDef.CMD_IDENTIFY:
                // identification result
                Bundle bundle = new Bundle();
                {
                    // identify blocks the calling thread while it writes, waits and reads.
                    bundle.putInt(ConstDef.KEY_DATA, identify());
                }

                return bundle;

            default:
                return super.findReply(cmd, query);
        }
    }

    @Override
    public void reset()
    {
        // stopped ?
        if (this.closed)
        {
            return;
        }

        // Marked closed first, so a repeated reset returns at once and the base reset runs only
        // once.
        this.closed = true;

        // streams null
        this.input = null;
        this.output = null;

        super.reset();
    }

    @Override
    public boolean put(int cmd, Bundle arg)
    {
        // stopped ?
        if (closed)
        {
            return false;
        }

        switch (cmd)
        {
            case ConstDef.CMD_EQ_SEND:
                if (arg == null)
                {
                    return false;
                }

                // A CMD_EQ_SEND needs a non-empty data list; otherwise it fails without writing.
                ArrayList<Bundle> list = arg.getParcelableArrayList(ConstDef.KEY_DATA);
                if (list == null || list.isEmpty())
                {
                    return false;
                }

                // send directly
                if (isA2dpPlaying())
                {
                    return write(encode(cmd, arg));
                }

                // queue for later sending
                Bundle bundle = new Bundle(arg);
                {
                    // The copy carries KEY_CMD so consume can encode it later, and the caller's
                    // Bundle is left unchanged.
                    bundle.putInt(ConstDef.KEY_CMD, cmd);
                }
                enqueue(bundle);
                keepAlive();

                // True here means queued, not sent.
                return true;

            // Default
            default:
                return write(encode(cmd, arg));
        }
    }

    // identify
    private int identify()
    {
        // stopped
        if (closed)
        {
            return ConstDef.BT_VENDOR_INVALID;
        }

        // streams null
        if (input == null || output == null)
        {
            return ConstDef.BT_VENDOR_INVALID;
        }

        // packet encode
        byte[] packet = encode(ConstDef.CMD_RETRIEVE, null);
        if (packet == null)
        {
            return ConstDef.BT_VENDOR_INVALID;
        }

        // open BlockStream
        BlockStream bs = new BlockStream(input, output);
        // The probe is CMD_RETRIEVE with no arguments, sent through a temporary BlockStream that
        // is reset before parsing.
        bs.write(packet);
        bs.sleep(100);

        // read
        log("identify: read BEGIN");
        byte[] bytes = bs.read(300);
        log("identify: read END");

        // close BlockStream
        bs.reset();

        // byte[] null ?
        if (bytes == null)
        {
            log("identify: bytes Null !");
            return ConstDef.BT_VENDOR_INVALID;
        }

        // hex
        String hex = BaseUtil.toHexWithSeparator(bytes, " ");
        log("identify: hex=" + hex);

        // parse packets
        ArrayList<Bundle> bundles = PacketCodec.splitPackets(bytes, 0, bytes.length);
        if (bundles == null)
        {
            log("identify: pks Null !");
            return ConstDef.BT_VENDOR_INVALID;
        }

        int pks = bundles.size();
        log("identify: pks=" + pks);

        // Any reply that parses to one or more packets counts as a match; their contents are not
        // checked.
        return pks <= 0 ? ConstDef.BT_VENDOR_INVALID : ConstDef.BT_VENDOR_153X;
    }

    private static class ConstDef
    {
        static final String KEY_CMD = "cmd";
        static final String KEY_COUNT = "count";
        static final String KEY_DATA = "data";

        static final int CMD_EQ_SEND = 2;
        static final int CMD_IDENTIFY = 12;
        static final int CMD_RETRIEVE = -18;

        static final int EVENT_PKT_RAW = -36;
        static final int EVENT_LOG_RAW = -37;

        /**
         * Identify result for no match. The other value is also the vendor set on this transport.
         */
        static final int BT_VENDOR_INVALID = Integer.MIN_VALUE;
        static final int BT_VENDOR_153X = 4;
    }
}
