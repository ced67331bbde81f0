/*
 * Implements a packet protocol transport for a hearing device over a pair of byte streams. put
 * turns a command code and Bundle into a frame through buildCommand, buildPacket and
 * PacketBuilder.buildFrame, then writes it. decode and onFrames split incoming bytes into frames
 * and send acknowledgements to handleAck and other frames to handleEvent; both emit Bundles tagged
 * with "cmd" and "btVendor" through sendEvent. apiVersion and channelAware are learned from
 * replies and change the sequence numbers and channel bits of later commands, and two buffers join
 * replies that arrive in two parts. Once reset has run, no further events are emitted.
 */
package com.beldero.hear.lib.bluetooth.csr;

import android.os.Bundle;
import android.util.SparseArray;

import com.beldero.hear.lib.bluetooth.BlockStream;
import com.beldero.hear.lib.bluetooth.BtTransport;
import com.beldero.hear.lib.bluetooth.DeviceInfoParser;
import com.beldero.hear.lib.bluetooth.csr.exception.PacketException;
import com.beldero.hear.lib.hearingtest.ToneSettings;
import com.beldero.hear.lib.hearingtest.ToneSettingsImpl;
import com.beldero.hear.lib.util.BaseUtil;
import com.beldero.hear.lib.util.Logger;

import java.io.InputStream;
import java.io.OutputStream;
import java.util.ArrayList;
import java.util.Arrays;

/**
 * CSR 传输协议实现
 */
public class CsrTransport extends BtTransport {

    /**
     * Read from the "apiVer" field of the -6 device info reply. Passed to CommandVersion to pick
     * sequence numbers for versioned commands and to recognise their replies; apply(3) sets it
     * back to 0.
     */
    private int apiVersion;
    /**
     * Set only by the capability reply in handleAck (third word equal to 1). When false, commands
     * 9 and -13 ignore the caller's "channel" and use channel 0.
     */
    private boolean channelAware;
    /**
     * Becomes true once a capability reply has arrived. While it is false, a completed -6 reply
     * with apiVersion 3 or more calls release(-14).
     */
    private boolean featureSent;
    private boolean released;
    /**
     * Holds the first part of a -6 reply, without its leading status byte, until the second part
     * arrives in handleChunk.
     */
    private byte[] eqChunkBuffer = null;
    /**
     * The same as eqChunkBuffer, but for the two-part -18 reply.
     */
    private byte[] bandChunkBuffer = null;

    /**
     * btVendor = 1 is copied into every outgoing event Bundle by newCommandBundle and handleChunk.
     */
    public CsrTransport(InputStream input, OutputStream output) {
        super(input, output);
        this.btVendor = 1;
        this.tag = "Transport-CSR";
    }

    /**
     * Synchronous link probe used by apply(12). It uses its own BlockStream instead of the
     * listener path: it sends the 0x300 request, sleeps, reads, and returns 1 only when the first
     * parsed frame is an acknowledgement of type 10 and sequence 0x300. Missing streams, a build
     * failure, no bytes, no frames or any other first frame all give Integer.MIN_VALUE.
     */
    private int checkLinkStatus() {
        if (input == null || output == null) {
            return Integer.MIN_VALUE;
        }

        byte[] packet = null;

        try{
            packet = PacketBuilder.buildFrame(10, 0x300);
        }catch (PacketException ex){
            ex.printStackTrace();
        }

        if (packet == null) {
            return Integer.MIN_VALUE;
        }

        BlockStream blockStream = new BlockStream(input, output);
        blockStream.write(packet);
        blockStream.sleep(100);
        byte[] bytes = blockStream.read(300);
        // The stream is reset before the reply is checked, so it is reset on every path that
        // reaches the read.
        blockStream.reset();
        if (bytes == null) {
            return Integer.MIN_VALUE;
        }

        ArrayList<PacketReader> frames = parseFrames(bytes, bytes.length);
        if (frames == null || frames.isEmpty()) {
            return Integer.MIN_VALUE;
        }

        PacketReader packetReader = frames.get(0);
        if (!packetReader.isAcknowledgement()) {
            return Integer.MIN_VALUE;
        }

        if (packetReader.getType() != 10 || packetReader.getSequence() != 0x300) {
            return Integer.MIN_VALUE;
        }

        return 1;
    }

    /**
     * Converts a user value to the 16-bit device encoding, clamping first. Types 1 and 6 use dB ×
     * 60, so -6.0 gives -360, sent as 0xFE98. Type 4 uses × 4096, so 1.0 gives 0x1000. Type 7 uses
     * Hz × 3, so 1000 gives 3000. Type 5 always gives 13 whatever the value, and unknown types
     * give Integer.MIN_VALUE.
     */
    private static int toRawParam(int paramType, double value) {
        if (paramType == 5) {
            return 13;
        }
        if (paramType == 1) {
            // Clamping to -36..12 keeps the result within -2160..720, which fits in the two value
            // bytes as two's complement.
            double clamped = Math.max(-36.0, Math.min(12.0, value));
            return (int) (clamped * 60.0);
        }
        if (paramType == 4) {
            double clamped = Math.max(0.25, Math.min(8.0, value));
            return (int) (clamped * 4096.0);
        }
        if (paramType == 6) {
            double clamped = Math.max(-36.0, Math.min(12.0, value));
            return (int) (clamped * 60.0);
        }
        if (paramType == 7) {
            // The upper bound of 20000 × 3 = 60000 still fits in 16 unsigned bits.
            double clamped = Math.max(20.0, Math.min(20000.0, value));
            return (int) clamped * 3;
        }
        logDump("formatValue: fail");
        return Integer.MIN_VALUE;
    }

    /**
     * Packs a parameter id as channel in bits 8 and up, band in bits 4 to 7, and a sub-type in
     * bits 0 to 3. For example, type 6, channel 1, band 2 gives 0x100 | 0x20 | 2 = 0x122. Types 1
     * and 2 return before the band is checked, so callers may pass any band for them. Channel must
     * be 1..7, band must be 1..5, and any failure gives Integer.MIN_VALUE.
     */
    private static int buildParamId(int paramType, int channel, int band) {
        if (paramType == 3) {
            return 0;
        }

        boolean channelValid = inRange(channel, false);

        if (paramType == 2) {
            return channelValid ? (channel << 8) : Integer.MIN_VALUE;
        }

        if (paramType == 1) {
            return channelValid ? (channel << 8) | 1 : Integer.MIN_VALUE;
        }

        if (!channelValid || !isValidBand(band)) {
            return Integer.MIN_VALUE;
        }

        if (paramType == 5) {
            return (channel << 8) | (band << 4);
        }
        if (paramType == 7) {
            return (channel << 8) | (band << 4) | 1;
        }
        if (paramType == 6) {
            return (channel << 8) | (band << 4) | 2;
        }
        if (paramType == 4) {
            return (channel << 8) | (band << 4) | 3;
        }
        return Integer.MIN_VALUE;
    }

    /**
     * Rewrites bits 12 and up with the channel: 0 clears them, 1 sets 0x1000 and 2 sets 0x2000.
     * For example, 0x122 on channel 2 becomes 0x2122. Other channel values leave the id unchanged,
     * and a failed id passes through as Integer.MIN_VALUE.
     */
    private static int applyChannelBits(int channel, int paramId) {
        if (paramId == Integer.MIN_VALUE) {
            return paramId;
        }
        if (channel == 0) {
            return paramId & 65535;
        }
        if (channel == 1) {
            return (paramId & 65535) | 0x1000;
        }
        if (channel == 2) {
            return (paramId & 65535) | 0x2000;
        }
        return paramId;
    }

    /**
     * The fixed channel 1 places 0x100 in every id built here. applyChannelBits then adds the
     * position bits above it.
     */
    private static int makeParamId(int paramType, int band) {
        return buildParamId(paramType, 1, band);
    }

    /**
     * Reads the ToneSettings field that matches the parameter type. Type 5 has no field, so it
     * passes Integer.MIN_VALUE to toRawParam, which returns 13 for that type anyway.
     */
    private static int rawValueOf(int paramType, ToneSettings tsp) {
        double raw = Integer.MIN_VALUE;
        if (paramType == 4) {
            raw = tsp.getVolume();
        } else if (paramType == 6) {
            raw = tsp.getGain();
        } else if (paramType == 7) {
            raw = tsp.getIndex();
        }
        return toRawParam(paramType, raw);
    }

    /**
     * Collapses the reply status to 1 for SUCCESS and 2 for any other status. This is the "how"
     * value placed in result Bundles.
     */
    private int statusCode(PacketBuilder.Status status) {
        return status == PacketBuilder.Status.SUCCESS ? 1 : 2;
    }

    /**
     * Joins a reply that arrives in two frames. With timeout true (the first part), it stores the
     * payload without its status byte and calls scheduleTimeout(cmd, true). With timeout false
     * (the second part), it appends that part's payload without its first byte and parses the
     * whole as device info. It returns a Bundle only when the second part completes and parses.
     */
    private Bundle handleChunk(int cmd, byte[] payload, boolean timeout) {
        boolean valid = false;
        if (timeout) {
            if (cmd == -6) {
                eqChunkBuffer = null;
                // A first part shorter than 2 bytes carries no data after the status byte, so the
                // stored buffer stays cleared and nothing is scheduled.
                if (payload == null || payload.length < 2) {
                    return null;
                }
                eqChunkBuffer = Arrays.copyOfRange(payload, 1, payload.length);
                valid = true;
            }
            if (cmd == -18) {
                bandChunkBuffer = null;
                if (payload == null || payload.length < 2) {
                    return null;
                }
                bandChunkBuffer = Arrays.copyOfRange(payload, 1, payload.length);
                valid = true;
            }
            if (valid) {
                scheduleTimeout(cmd, true);
            }
            return null;
        }
        byte[] buffer = null;
        if (cmd == -6) {
            // A short or missing second part drops the stored first part. buffer then becomes
            // null, so the method returns before payload.length is read.
            if (payload == null || payload.length < 2) {
                eqChunkBuffer = null;
            }
            buffer = eqChunkBuffer;
        }
        if (cmd == -18) {
            if (payload == null || payload.length < 2) {
                bandChunkBuffer = null;
            }
            buffer = bandChunkBuffer;
        }
        if (buffer == null) {
            return null;
        }

        // For example, a 10-byte stored part and an 8-byte second payload give 10 + 7 = 17 merged
        // bytes.
        byte[] merged = new byte[buffer.length + (payload.length - 1)];
        System.arraycopy(buffer, 0, merged, 0, buffer.length);
        System.arraycopy(payload, 1, merged, buffer.length, payload.length - 1);

        Bundle data = DeviceInfoParser.parseInfo(merged, 1);
        if (data == null) {
            return null;
        }

        scheduleTimeout(cmd, false);
        if (cmd == -6) {
            apiVersion = data.getInt("apiVer");
            // This runs only for the -6 device info reply, since apiVersion comes from it.
            // Versions of 3 or more trigger release(-14), unless a capability reply has already
            // been handled.
            if (!featureSent && apiVersion >= 3) {
                release(-14);
            }
        }
        data.putInt("cmd", cmd);
        data.putInt("btVendor", btVendor);
        return data;
    }

    /**
     * Every outgoing event goes through this method with code -36. After reset sets released,
     * nothing more reaches the listener.
     */
    private void sendEvent(Bundle bundle) {
        if (released) {
            return;
        }
        notifyListener(-36, bundle);
    }

    /**
     * Handles frames that are not acknowledgements. Only sequence 0x4003 with a known event type
     * is processed. The event is acknowledged first, with status SUCCESS and the event ordinal,
     * before its value is parsed. A malformed value therefore still gets an acknowledgement but
     * produces no event.
     */
    private void handleEvent(PacketReader reader) {
        if (reader == null) {
            return;
        }
        int sequence = reader.getSequence();
        if (sequence != 0x4003) {
            return;
        }
        PacketBuilder.EventType eventType = reader.getEventType();
        if (eventType == null) {
            return;
        }

        byte[] ack = new byte[2];
        ack[0] = (byte) PacketBuilder.Status.SUCCESS.ordinal();
        ack[1] = (byte) eventType.ordinal();
        write(buildPacket(sequence, ack));

        if (eventType == PacketBuilder.EventType.RSSI_LOW_THRESHOLD || eventType == PacketBuilder.EventType.RSSI_HIGH_THRESHOLD) {
            int data = parseValue(reader.getPayload());
            if (data == Integer.MIN_VALUE) {
                return;
            }
            // RSSI threshold events are reported as -9. Battery threshold events below share code
            // -10 with the reply to the 0x0302 battery query.
            Bundle info = newCommandBundle(-9);
            info.putInt("data", data);
            sendEvent(info);
        }

        if (eventType == PacketBuilder.EventType.BATTERY_LOW_THRESHOLD || eventType == PacketBuilder.EventType.BATTERY_HIGH_THRESHOLD) {
            int data = parseValue(reader.getPayload());
            if (data == Integer.MIN_VALUE) {
                return;
            }
            Bundle info = newCommandBundle(-10);
            info.putInt("data", data);
            sendEvent(info);
        }
    }

    /**
     * Writes 0x220 with payload 1 or 0; this is the same frame that buildCommand makes for command
     * 4. apply(4) calls it with true.
     */
    private void sendEnable(boolean enabled) {
        byte[] payload = new byte[1];
        payload[0] = (byte) (enabled ? 1 : 0);
        write(buildPacket(0x220, payload));
    }

    /**
     * Lays out a 5-byte set-parameter record: id high and low, value high and low, then the apply
     * flag. For example, id 0x101 and value -360 give 01 01 FE 98 01 with apply true. It fails
     * without writing anything if either input is Integer.MIN_VALUE or the array is not exactly 5
     * bytes.
     */
    private static boolean fillParam(int paramId, int value, byte[] output, boolean apply) {
        if (paramId == Integer.MIN_VALUE) {
            return false;
        }
        if (value == Integer.MIN_VALUE) {
            return false;
        }
        if (output == null) {
            return false;
        }
        if (output.length != 5) {
            return false;
        }
        output[0] = (byte) (paramId >> 8);
        output[1] = (byte) (paramId & 255);
        output[2] = (byte) (value >> 8);
        output[3] = (byte) (value & 255);
        output[4] = (byte) (apply ? 1 : 0);
        return true;
    }

    /**
     * Every outgoing frame has type 10. A null or empty payload builds a header-only frame. If
     * PacketBuilder throws, the exception is printed and null is returned.
     */
    private static byte[] buildPacket(int seq, byte[] payload) {
        byte[] frame = null;
        try {
            if (payload == null || payload.length == 0) {
                frame = PacketBuilder.buildFrame(10, seq);
            } else {
                frame = PacketBuilder.buildFrame(10, seq, payload, payload.length);
            }

            logDump("→ " + PacketBuilder.toHexShort(10) + " " + PacketBuilder.toHexShort(seq));
            if (payload != null) {
                String payloadHex = "";
                for (byte b : payload) {
                    payloadHex += BaseUtil.byteToHex(b) + " ";
                }
                logDump("→ payload=" + payloadHex);
            }
        }catch (PacketException e){
            e.printStackTrace();
        }

        return frame;
    }

    /**
     * Reads bytes 1 and 2 as an unsigned big-endian value after the leading status byte. For
     * example, {0, 0x01, 0x2C} gives 300. Fewer than 3 bytes give Integer.MIN_VALUE.
     */
    private static int parseValue(byte[] payload) {
        if (payload == null || payload.length < 3) {
            return Integer.MIN_VALUE;
        }
        return ((payload[1] & 255) << 8) | (payload[2] & 255);
    }

    /**
     * Scans for a 0xFF start byte, then gathers bytes into one reused buffer until the expected
     * length is reached. The expected length is the byte at position 3, plus 8, plus 1 when bit 0
     * of the byte at position 2 is set. For example, a length byte of 3 with that bit clear
     * expects 11 bytes, counting the start byte. Frames whose event type is START are only logged.
     * Bytes of an unfinished frame at the end of the input are dropped, because the state is local
     * to each call.
     */
    private static ArrayList<PacketReader> parseFrames(byte[] input, int length) {
        ArrayList<PacketReader> readers = new ArrayList<>();
        int read = 0;
        int bodyLen = 0;
        // 254 is only a placeholder until the length byte at position 3 is read; it is restored
        // after each completed frame.
        int total = 254;
        byte[] buffer = new byte[270];

        for (int i = 0; i < length; ) {
            // Once read has reached 270, further bytes are not stored. The scan then falls through
            // to the start-byte check, so an in-progress frame that has outgrown the buffer is
            // abandoned only if a later 0xFF byte arrives.
            if (read > 0 && read < 270) {
                buffer[read] = input[i];

                if (read == 2) {
                    bodyLen = input[i];
                } else if (read == 3) {
                    total = (input[i] & 0xFF) + 8 + ((bodyLen & 1) != 0 ? 1 : 0);
                    logDump("expect " + total);
                }

                read++;
                if (read == total) {
                    logDump("got " + total);
                    PacketReader reader = new PacketReader(buffer, read);
                    logPacket(reader);
                    if (reader.getEventType() == PacketBuilder.EventType.START) {
                        logDump("Connection starts");
                    } else {
                        logDump("received command 0x" + PacketBuilder.toHexShort(reader.getSequence()));
                        readers.add(reader);
                    }
                    read = 0;
                    total = 254;
                }
            } else if (input[i] == -1) {
                // The start byte itself is not stored: position 0 of buffer is skipped and
                // gathering begins at position 1.
                read = 1;
            }

            i++;
        }

        return readers;
    }

    /**
     * Dispatches an acknowledgement by its sequence number, or in three cases by its full header.
     * Most branches emit nothing unless the status is SUCCESS. The 0x0240, 0x02c1, 0x0241, 0x0242
     * branches and those from 0x0237 down emit for any status and pass it on as "how". The checks
     * are tested in order and each matching branch returns, so the versioned check with
     * CommandVersion.isExtendedCommand claims its sequences before the later checks run.
     */
    private void handleAck(PacketReader reader) {
        if (reader == null) {
            return;
        }
        if (!reader.isAcknowledgement()) {
            return;
        }

        int sequence = reader.getSequence();
        PacketBuilder.Status status = reader.getStatus();
        byte[] payload = reader.getPayload();
        log("onAcknowledge: status=" + status);
        int how = statusCode(status);

        if (sequence == 0x0300) {
            if (how != 1) {
                return;
            }
            if (payload == null || payload.length < 4) {
                return;
            }
            Bundle info = newCommandBundle(-8);
            // Reports the version as bytes 1 to 3 of the payload joined by dots; this is why at
            // least 4 bytes are required.
            info.putString("data", reader.byteAt(1) + "." + reader.byteAt(2) + "." + reader.byteAt(3));
            sendEvent(info);
            return;
        }

        // The first part of the -6 device info reply is only buffered. The second part, recognised
        // by header 0x82c6, completes it and emits the event.
        if (sequence == 0x02c5) {
            if (how == 1) {
                handleChunk(-6, payload, true);
            }
            return;
        }

        if (reader.getHeader() == 0x82c6) {
            if (how != 1) {
                return;
            }
            Bundle info = handleChunk(-6, payload, false);
            if (info == null) {
                return;
            }
            sendEvent(info);
            return;
        }

        if (sequence == 0x02c4) {
            if (how != 1) {
                return;
            }
            if (payload == null || payload.length < 2) {
                return;
            }
            scheduleTimeout(-7, false);
            Bundle info = newCommandBundle(-7);
            // Sends the payload after its status byte as a hex string.
            info.putString("data", BaseUtil.toHexRange(payload, 1, payload.length - 1));
            sendEvent(info);
            return;
        }

        if (sequence == 0x0302) {
            if (how != 1) {
                return;
            }
            int data = parseValue(payload);
            if (data == Integer.MIN_VALUE) {
                return;
            }
            Bundle info = newCommandBundle(-10);
            info.putInt("data", data);
            sendEvent(info);
            return;
        }

        if (sequence == 0x0296) {
            if (how != 1) {
                return;
            }
            Bundle info = newCommandBundle(-11);
            info.putBoolean("data", reader.hasFlagOne());
            sendEvent(info);
            return;
        }

        if (sequence == 0x0295) {
            if (how != 1) {
                return;
            }
            Bundle info = newCommandBundle(-12);
            info.putBoolean("data", reader.hasFlagOne());
            sendEvent(info);
            return;
        }

        if (CommandVersion.isExtendedCommand(sequence, apiVersion)) {
            if (how != 1) {
                return;
            }

            // A 7-byte reply whose first two words are 1 and 0x2000 answers the -14 request built
            // in buildCommand, which sends count 1 and id 0x2000. Its third word sets
            // channelAware. Any other reply to this sequence is parsed as band settings and
            // reported as -2.
            boolean capability = false;
            if (payload != null && payload.length == 7) {
                int t1 = ((payload[1] & 255) << 8) | (payload[2] & 255);
                int t2 = ((payload[3] & 255) << 8) | (payload[4] & 255);
                int t3 = ((payload[5] & 255) << 8) | (payload[6] & 255);

                if (t1 == 1 && t2 == 8192) {
                    capability = true;
                    channelAware = t3 == 1;
                }
            }

            if (capability) {
                featureSent = true;
                Bundle info = newCommandBundle(-14);
                info.putBoolean("data", channelAware);
                sendEvent(info);
                return;
            }

            ArrayList<ToneSettings> list = parseBands(payload);
            if (list == null) {
                return;
            }

            Bundle info = newCommandBundle(-2);
            info.putParcelableArrayList("data", list);
            sendEvent(info);
            return;
        }

        if (reader.getHeader() == 0x800a) {
            if (how != 1) {
                return;
            }
            Bundle info = newCommandBundle(-15);
            sendEvent(info);
            return;
        }

        if (sequence == 0x02c0) {
            if (how != 1) {
                return;
            }
            if (payload == null || payload.length != 1) {
                return;
            }
            Bundle info = newCommandBundle(-16);
            // Byte 0 of a 1-byte reply is taken as the on/off state.
            info.putBoolean("data", payload[0] == 1);
            sendEvent(info);
            return;
        }

        if (sequence == 0x0240) {
            if (payload == null || payload.length != 1) {
                return;
            }
            Bundle info = newCommandBundle(16);
            info.putInt("how", how);
            sendEvent(info);
            return;
        }

        if (sequence == 0x02c1) {
            if (payload == null || payload.length != 2) {
                return;
            }
            // Byte 1 is read as unsigned 0..255 and rescaled with CommandVersion.scaleValue(…,
            // false) for the caller.
            int level = payload[1] & 255;
            Bundle info = newCommandBundle(-17);
            info.putInt("data", CommandVersion.scaleValue(level, false));
            info.putInt("how", how);
            sendEvent(info);
            return;
        }

        if (sequence == 0x0241) {
            Bundle info = newCommandBundle(17);
            info.putInt("how", how);
            sendEvent(info);
            return;
        }

        if (sequence == 0x0242) {
            Bundle info = newCommandBundle(18);
            info.putInt("how", how);
            sendEvent(info);
            return;
        }

        if (sequence == 0x02b5) {
            if (how == 1) {
                handleChunk(-18, payload, true);
            }
            return;
        }

        if (reader.getHeader() == 0x82b6) {
            if (how != 1) {
                return;
            }
            Bundle info = handleChunk(-18, payload, false);
            if (info == null) {
                return;
            }
            sendEvent(info);
            return;
        }

        if (sequence == 0x0237) {
            if (payload == null || payload.length < 1) {
                return;
            }
            Bundle info = newCommandBundle(31);
            info.putInt("how", how);
            if (payload.length > 1) {
                // payload[1] is a signed Java byte, so values above 127 arrive as negative
                // numbers.
                info.putInt("data", payload[1]);
            }
            sendEvent(info);
            return;
        }

        if (sequence == 0x0234) {
            if (payload == null || payload.length < 1) {
                return;
            }
            Bundle info = newCommandBundle(32);
            info.putInt("how", how);
            sendEvent(info);
            return;
        }

        if (sequence == 0x0236) {
            if (payload == null || payload.length < 1) {
                return;
            }
            Bundle info = newCommandBundle(33);
            info.putInt("how", how);
            sendEvent(info);
            return;
        }

        if (sequence == 0x0235) {
            if (payload == null || payload.length < 1) {
                return;
            }
            Bundle info = newCommandBundle(34);
            info.putInt("how", how);
            sendEvent(info);
            return;
        }

        if (sequence == 0x0230) {
            if (payload == null || payload.length < 1) {
                return;
            }
            Bundle info = newCommandBundle(29);
            info.putInt("how", how);
            sendEvent(info);
            return;
        }

        if (sequence == 0x0233) {
            if (payload == null || payload.length < 1) {
                return;
            }
            Bundle info = newCommandBundle(28);
            info.putInt("how", how);
            sendEvent(info);
            return;
        }

        // Commands 30 and -19 share sequence 0x02b3. A bare 1-byte reply is reported as 30, and a
        // longer one as -19 with the parsed Bundles. "data" is omitted if PacketCodec returns
        // null.
        if (sequence == 0x02b3) {
            if (payload == null || payload.length < 1) {
                return;
            }
            if (payload.length == 1) {
                Bundle info = newCommandBundle(30);
                info.putInt("how", how);
                sendEvent(info);
                return;
            }

            ArrayList<Bundle> list = PacketCodec.parseBundles(payload);
            Bundle info = newCommandBundle(-19);
            if (list != null) {
                info.putParcelableArrayList("data", list);
            }
            info.putInt("how", how);
            sendEvent(info);
        }
    }

    /**
     * Builds a read request listing the ids of parameters 7, 6 and 4 for each requested band, each
     * with a zero value. The Bundle's "data" holds 0-based bands, which are shifted to 1..5.
     * Out-of-range and repeated bands are dropped. A null Bundle asks for all five bands on
     * channel 0, giving count 15 and a 2 + 15 × 4 = 62 byte payload. If no band is valid, the
     * payload is just a zero count.
     */
    private static byte[] buildSetParams(Bundle bundle) {
        int[] bands;
        int channel;
        if (bundle == null) {
            bands = new int[]{0, 1, 2, 3, 4};
            channel = 0;
        } else {
            bands = bundle.getIntArray("data");
            channel = bundle.getInt("channel", 0);
        }

        if (bands == null) {
            return null;
        }
        if (bands.length < 1) {
            return null;
        }

        ArrayList<Integer> valid = new ArrayList<>();
        for (int item : bands) {
            int candidate = item + 1;
            if (isValidBand(candidate) && !valid.contains(candidate)) {
                valid.add(candidate);
            }
        }

        int[] params = new int[]{7, 6, 4};
        byte[] payload = new byte[2 + (valid.size() * params.length * 4)];
        int count = valid.size() * params.length;

        payload[0] = (byte) (count >> 8);
        payload[1] = (byte) (count & 255);

        // Starting at 1 with pre-increment makes the first id byte land at position 2, just after
        // the two count bytes.
        int offset = 1;
        for (int band : valid) {
            for (int param : params) {
                int paramId = applyChannelBits(channel, makeParamId(param, band));
                payload[++offset] = (byte) (paramId >> 8);
                payload[++offset] = (byte) (paramId & 255);
                payload[++offset] = 0;
                payload[++offset] = 0;
            }
        }

        return payload;
    }

    /**
     * Decodes a band reply: a status byte, a 2-byte count, then 4-byte entries of id and value. It
     * groups the entries into one ToneSettings per band nibble of the id. It reverses toRawParam:
     * sub-type 1 is value/3, 3 is value/4096, and 2 is the value as a signed short/60, so 0xFE98
     * becomes -360/60 = -6.0. The id's top bits give the position. It returns null unless there is
     * a SUCCESS status and at least one full entry.
     */
    private static ArrayList<ToneSettings> parseBands(byte[] payload) {
        if (payload == null) {
            return null;
        }

        if (payload.length < 7) {
            return null;
        }

        if (payload[0] != PacketBuilder.Status.SUCCESS.ordinal()) {
            return null;
        }

        logDump("getBand: param count=" + (((payload[1] & 255) << 8) | (payload[2] & 255)));
        SparseArray<ToneSettings> map = new SparseArray<>();
        int index = 2;

        // index points at the last byte used, so the loop runs only while a full 4-byte entry
        // remains. A trailing partial entry is ignored.
        while (index + 4 < payload.length) {
            int paramId = ((payload[++index] & 255) << 8) | (payload[++index] & 255);
            int paramValue = ((payload[++index] & 255) << 8) | (payload[++index] & 255);
            int ear = (paramId & 255) >> 4;
            ToneSettings setting = map.get(ear - 1);
            if (setting == null) {
                setting = ToneSettingsImpl.create();
                map.put(ear - 1, setting);
            }
            setting.setEar(ear - 1);
            // Position comes from the channel bits that applyChannelBits set (0, 0x1000 or
            // 0x2000). Any other value leaves the position unchanged.
            int position = (paramId & 65535) >> 12;

            if (position == 0) {
                setting.setPosition(0);
            }
            if (position == 1) {
                setting.setPosition(1);
            }
            if (position == 2) {
                setting.setPosition(2);
            }

            int type = paramId & 15;
            if (type == 1) {
                setting.setIndex(Math.min(20000, Math.max(20, paramValue / 3)));
            }
            if (type == 3) {
                double raw = paramValue;
                setting.setVolume(Math.min(8.0d, Math.max(0.25d, raw / 4096.0d)));
            }
            if (type == 2) {
                double raw = (short) paramValue;
                setting.setGain(Math.min(12.0d, Math.max(-36.0d, raw / 60.0d)));
            }
        }

        // SparseArray keeps its keys sorted, so the list comes out ordered by band.
        ArrayList<ToneSettings> result = new ArrayList<>();
        for (int i = 0; i < map.size(); i++) {
            result.add(map.valueAt(i));
        }

        return result;
    }

    /**
     * With degenerate true the accepted range is 0..6, otherwise 1..7.
     */
    private static boolean inRange(int value, boolean degenerate) {
        if (degenerate) {
            return value > -1 && value < 7;
        }
        return value > 0 && value < 8;
    }

    /**
     * Bands are 1-based on the wire. Callers add 1 to the 0-based ear/band values they receive.
     */
    private static boolean isValidBand(int band) {
        return band > 0 && band < 6;
    }

    // ===================== 包日志 =====================
    private static void logPacket(PacketReader reader) {
        if (reader == null) {
            return;
        }

        StringBuilder sb = new StringBuilder();
        sb.append("← ")
                .append(PacketBuilder.toHexShort(reader.getType()))
                .append(" ")
                .append(PacketBuilder.toHexShort(reader.getHeader()));

        if (reader.getPayload() != null) {
            for (int i = 0; i < reader.getPayload().length; i++) {
                sb.append(" ").append(PacketBuilder.toHexByte(reader.getPayload()[i]));
            }
        }

        logDump(sb.toString());
    }

    private static void logDump(String message) {
        Logger.log("Dump-CSR", message);
    }

    /**
     * Maps a command code to a complete frame, or to null when the code is unknown or its Bundle
     * lacks required data. Most codes map to a fixed sequence. -14, -2 and 2 go through
     * CommandVersion.mapCommandForVersion, so they depend on the apiVersion learned from the -6
     * reply.
     */
    private byte[] buildCommand(int command, Bundle param) {
        int seq;
        byte[] payload;

        if (command == Integer.MIN_VALUE) {
            return null;
        }
        if (command == -8) {
            return buildPacket(0x0300, null);
        }
        if (command == 15) {
            // With no Bundle, speaker defaults to true. A Bundle without "data" reads as false.
            // The payload is a zero-filled array whose length depends only on that flag.
            boolean speaker = param == null || param.getBoolean("data");
            return buildPacket(0x021f, new byte[speaker ? 68 : 70]);
        }
        if (command == -14) {
            // Gives id 0x2000 (channel 2, no band or type). The payload is count 1, that id, and a
            // zero value.
            int channel = applyChannelBits(2, 0);
            byte[] payload0 = new byte[]{0, 1, (byte) (channel >> 8), (byte) (channel & 255), 0, 0};
            return buildPacket(CommandVersion.mapCommandForVersion(command, apiVersion), payload0);
        }
        if (command == -6) {
            return buildPacket(0x02c5, null);
        }
        if (command == -7) {
            return buildPacket(0x02c4, null);
        }
        if (command == -10) {
            return buildPacket(0x0302, null);
        }
        if (command == -11) {
            return buildPacket(0x0296, null);
        }
        if (command == 10) {
            if (param == null || !param.containsKey("data")) {
                return null;
            }
            byte[] out = new byte[]{0};
            if (param.getBoolean("data", false)) {
                out[0] = 1;
            }
            return buildPacket(0x0216, out);
        }
        if (command == 12) {
            return buildPacket(0x0219, null);
        }
        if (command == -12) {
            return buildPacket(0x0295, null);
        }
        if (command == 11) {
            if (param == null || !param.containsKey("data")) {
                return null;
            }
            byte[] out = new byte[]{0};
            if (param.getBoolean("data", false)) {
                out[0] = 1;
            }
            return buildPacket(0x0215, out);
        }
        if (command == 13) {
            return buildPacket(0x0218, null);
        }
        if (command == -13) {
            int channel = 0;
            if (channelAware && param != null) {
                channel = param.getInt("channel", 0);
            }
            // Type 1 ignores the band, so Integer.MIN_VALUE is accepted here and the id is 0x101
            // before the channel bits are applied.
            int paramId = applyChannelBits(channel, makeParamId(1, Integer.MIN_VALUE));
            return buildPacket(0x029a, new byte[]{(byte) (paramId >> 8), (byte) (paramId & 255)});
        }
        if (command == 9) {
            if (param == null || !param.containsKey("data")) {
                return null;
            }
            double value = param.getDouble("data", Double.NaN);
            if (Double.isNaN(value)) {
                return null;
            }
            boolean apply = param.getBoolean("update", true);
            int channel = 0;
            if (channelAware) {
                channel = param.getInt("channel", 0);
            }
            // The value is clamped to -36..12 and multiplied by 60. For example, 3.0 becomes 180,
            // giving the record 01 01 00 B4 01 on channel 0 with "update" defaulting to true.
            int factor = toRawParam(1, value);
            int paramId = applyChannelBits(channel, makeParamId(1, Integer.MIN_VALUE));
            byte[] out = new byte[5];
            return fillParam(paramId, factor, out, apply) ? buildPacket(0x021a, out) : null;
        }
        if (command == -2) {
            seq = CommandVersion.mapCommandForVersion(command, apiVersion);
            payload = buildSetParams(param);
            if (payload == null) {
                return null;
            }
            return buildPacket(seq, payload);
        }
        if (command == 2) {
            if (param == null || param.isEmpty()) {
                return null;
            }
            ArrayList<ToneSettings> in = param.getParcelableArrayList("data");
            if (in == null || in.isEmpty()) {
                return null;
            }
            ArrayList<ToneSettings> filtered = new ArrayList<>();
            for (ToneSettings item : in) {
                if (item != null && isValidBand(item.getEar() + 1)) {
                    filtered.add(item);
                }
            }
            if (filtered.isEmpty()) {
                return null;
            }
            boolean apply = param.getBoolean("update", true);
            // Each band writes four records: type 5 (a constant 13), then index, gain and volume.
            // For example, one band gives 4 records, and the payload is 2 + 16 + 3 = 21 bytes.
            int[] params = new int[]{5, 7, 6, 4};
            int triples = filtered.size() * params.length;
            payload = new byte[5 + (triples * 4)];
            int off = 0;
            payload[off] = (byte) (triples >> 8);
            payload[off + 1] = (byte) (triples & 255);
            // The last three bytes are a fixed 0, 0 and then the apply flag. The entries fill
            // exactly the space before them.
            payload[payload.length - 3] = 0;
            payload[payload.length - 2] = 0;
            payload[payload.length - 1] = (byte) (apply ? 1 : 0);
            off = off + 1;
            // off points at the byte before each entry. Each pass writes off+1 to off+4, leaving off
            // advanced by 4.
            for (int i = 0; i < filtered.size(); i++) {
                ToneSettings item = filtered.get(i);
                int band = item.getEar();
                int pos = item.getPosition();
                // Only positions 1 and 2 map to their own channel bits. Any other position is sent
                // as channel 0.
                int channel = pos == 1 ? 1 : pos == 2 ? 2 : 0;
                for (int paramType : params) {
                    int paramId = makeParamId(paramType, band + 1);
                    int factor = rawValueOf(paramType, item);
                    paramId = applyChannelBits(channel, paramId);
                    log("transmit: eq paramId=" + PacketBuilder.toHexShort(paramId) + " paramValue=" + PacketBuilder.toHexShort(factor));
                    payload[off + 1] = (byte) (paramId >> 8);
                    payload[off + 2] = (byte) (paramId & 255);
                    payload[off + 3] = (byte) (factor >> 8);
                    off = off + 4;
                    payload[off] = (byte) (factor & 255);
                }
            }
            seq = CommandVersion.mapCommandForVersion(2, apiVersion);
            return buildPacket(seq, payload);
        }
        if (command == 4) {
            if (param == null || !param.containsKey("data")) {
                return null;
            }
            byte[] out = new byte[]{1};
            if (!param.getBoolean("data", true)) {
                out[0] = 0;
            }
            return buildPacket(0x220, out);
        }
        if (command == 7) {
            return buildPacket(0x0201, new byte[]{0});
        }
        if (command == 8) {
            return buildPacket(0x0201, new byte[]{1});
        }
        if (command == -16) {
            return buildPacket(0x02C0, null);
        }
        if (command == 16) {
            byte[] out = new byte[]{0};
            if (param != null) {
                out[0] = (byte) (param.getBoolean("data", false) ? 1 : 0);
            }
            return buildPacket(0x0240, out);
        }
        if (command == -17) {
            return buildPacket(0x02c1, null);
        }
        if (command == 17) {
            if (param == null || !param.containsKey("data")) {
                return null;
            }
            // The result must fit one unsigned byte, so after scaling it is clamped to 0..255.
            int percent = CommandVersion.scaleValue(param.getInt("data", 0), true);
            percent = Math.min(255, percent);
            percent = Math.max(0, percent);
            return buildPacket(0x0241, new byte[]{(byte) percent});
        }
        if (command == 18) {
            return buildPacket(0x0242, null);
        }
        if (command == -18) {
            return buildPacket(0x02b5, null);
        }
        if (command == 31) {
            byte[] out = PacketCodec.encode(command, param);
            if (out == null) {
                return null;
            }
            return buildPacket(0x0237, out);
        }
        if (command == 32) {
            byte[] out = PacketCodec.encode(command, param);
            if (out == null) {
                return null;
            }
            return buildPacket(0x0234, out);
        }
        if (command == 33) {
            return buildPacket(0x0236, null);
        }
        if (command == 34) {
            return buildPacket(0x0235, null);
        }
        if (command == -19) {
            byte[] out = PacketCodec.encode(command, param);
            if (out == null) {
                return null;
            }
            return buildPacket(0x02b3, out);
        }
        if (command == 28) {
            byte[] out = PacketCodec.encode(command, param);
            if (out == null) {
                return null;
            }
            return buildPacket(0x0233, out);
        }
        if (command == 29) {
            byte[] out = PacketCodec.encode(command, param);
            if (out == null) {
                return null;
            }
            return buildPacket(0x0230, out);
        }
        if (command == 30) {
            byte[] out = PacketCodec.encode(command, param);
            if (out == null) {
                return null;
            }
            return buildPacket(0x02b3, out);
        }
        return null;
    }

    /**
     * Only channels 0..6 are sent; anything else is dropped without writing.
     */
    private void sendChannel(int channel) {
        if (!inRange(channel, true)) {
            return;
        }
        write(buildPacket(0x214, new byte[]{(byte) channel}));
    }

    private Bundle newCommandBundle(int command) {
        Bundle out = new Bundle();
        out.putInt("cmd", command);
        out.putInt("btVendor", btVendor);
        return out;
    }

    /**
     * Commands 3, 4 and 12 are handled here without going to super.apply. 3 clears the values
     * learned from replies so that a new connection starts from version 0. 4 calls release(-6),
     * enables, selects channel 1 and calls release(-14), in that order. 12 runs the blocking link
     * probe and returns its result in "data".
     */
    @Override
    public Bundle apply(int command, Bundle in) {
        if (command == 3) {
            apiVersion = 0;
            channelAware = false;
            featureSent = false;
            return null;
        }
        if (command == 4) {
            release(-6);
            sendEnable(true);
            sendChannel(1);
            release(-14);
            return null;
        }
        if (command == 12) {
            Bundle result = new Bundle();
            result.putInt("data", checkLinkStatus());
            return result;
        }
        return super.apply(command, in);
    }

    /**
     * Splits the first length bytes of buffer into frames and handles each in arrival order. A
     * null buffer or a length outside 0..buffer.length is ignored. The method always returns null.
     */
    public Void onFrames(byte[] buffer, int offset, int length) {
        if (buffer == null) {
            return null;
        }

        if (length < 0 || length > buffer.length) {
            return null;
        }

        ArrayList<PacketReader> packetReaders = parseFrames(buffer, length);
        if (packetReaders == null || packetReaders.isEmpty()) {
            return null;
        }

        for (PacketReader reader : packetReaders) {
            if (reader == null) {
                continue;
            }
            if (reader.isAcknowledgement()) {
                handleAck(reader);
            } else {
                handleEvent(reader);
            }
        }

        return null;
    }

    @Override
    public Void decode(byte[] buffer, int offset, int length) {
        return onFrames(buffer, offset, length);
    }

    /**
     * super.put runs before the frame is written. Only the three query commands whose replies this
     * class waits on (-7, -6 and -18) call scheduleTimeout, and only after a successful write. The
     * -7 call is matched by scheduleTimeout(-7, false) in handleAck, and the other two by the
     * calls in handleChunk.
     */
    @Override
    public boolean put(int command, Bundle param) {
        super.put(command, param);
        boolean requireTimeout = command == -7 || command == -6 || command == -18;
        boolean ok = write(buildCommand(command, param));
        if (ok && requireTimeout) {
            scheduleTimeout(command, true);
        }
        return ok;
    }

    /**
     * Runs only once: released is never cleared in this class, so after reset sendEvent drops every
     * event. Partial chunk buffers are discarded.
     */
    @Override
    public void reset() {
        if (released) {
            return;
        }
        // The flag is set before super.reset runs, so events raised during the base reset are
        // already suppressed.
        released = true;
        eqChunkBuffer = null;
        bandChunkBuffer = null;
        super.reset();
    }
}
