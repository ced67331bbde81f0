/*
 * Translates between framed byte packets and Android Bundles for one device protocol, in both
 * directions. Incoming bytes go from decode through handleData to parseAndDispatch, which checks
 * the frame header, cuts out the command word and payload, parses the payload for that command
 * into named Bundle entries, tags the Bundle with a negative "cmd" code and hands it to
 * sendVendorCommand. Outgoing requests go from put through dispatch to sendCommandWithArgs, which
 * turns a request code plus Bundle into a payload and writes it to the transport, usually wrapped
 * by buildCommand and wrapFrame. Both directions share the 20-byte packed band format made by
 * BitPacker and the same checksum rule.
 */
package com.beldero.hear.lib.bluetooth.equalizer;

import android.os.Bundle;

import com.beldero.hear.lib.bluetooth.DeviceInfoParser;
import com.beldero.hear.lib.codec.PacketWriter;
import com.beldero.hear.lib.hearingtest.ToneSettings;
import com.beldero.hear.lib.hearingtest.ToneSettingsImpl;
import com.beldero.hear.lib.util.BaseUtil;
import com.beldero.hear.lib.util.GainUtil;
import com.beldero.hear.lib.util.Logger;

import java.util.ArrayList;

/**
 * Declares no fields of its own: every helper is static and receives the inherited transport as an
 * argument, so the only shared state is that transport, used both as the frame source context and
 * as the PacketWriter for replies.
 */
class ProtocolCodec extends TransportBase {
    ProtocolCodec(MchpTransport transport) {
        super(transport);
    }

    /**
     * The count argument is never read; the frame's extent comes from its own size field. The
     * result is always null, so whether the frame was recognised is not reported to the caller.
     */
    public Void handleData(byte[] value, int offset, int count) {
        parseAndDispatch(transport, value, offset);
        return null;
    }

    /**
     * Returns true only when the frame write (or both writes, for read requests) went through;
     * unknown codes and missing or invalid arguments give false without writing anything.
     */
    public boolean dispatch(int cmd, Bundle args) {
        return sendCommandWithArgs(transport, cmd, args);
    }

    @Override
    public Void decode(byte[] value, int offset, int count) {
        return handleData(value, offset, count);
    }

    @Override
    public boolean put(int cmd, Bundle args) {
        return dispatch(cmd, args);
    }

    /**
     * Rebuilds one side's band list from a packed block of exactly 20 bytes, the same size
     * encodeBands produces, and returns null for any other length or when unpacking fails. Each
     * unpacked value goes through GainUtil.toBalance with false, the counterpart of the true call
     * used when encoding, and each ToneSettings receives the side number (1 or 2) through
     * setFrequency.
     */
    private static ArrayList<ToneSettings> parseBands(int side, byte[] compressed) {
        if (compressed == null) return null;
        if (compressed.length != 20) return null;

        BitPacker unpacker = new BitPacker(38, 0, 5, 32);
        short[] dbs = unpacker.unpackShorts(compressed);
        if (dbs == null) {
            return null;
        }
        ArrayList<ToneSettings> settings = new ArrayList<>();
        for (int i = 0; i < dbs.length; i++) {
            int db = GainUtil.toBalance(dbs[i], false);
            ToneSettings ts = ToneSettingsImpl
                    .create()
                    .setFrequency(side)
                    .setGain(db);
            settings.add(ts);
        }
        return settings;
    }

    private static void logMessage(String msg) {
        Logger.log("", msg);
    }

    /**
     * Returns false for anything it cannot use: a null transport or buffer, fewer than 8 bytes
     * from pos (magic, two size bytes, two header bytes, length byte and two command bytes), no
     * processor on the transport, a wrong first byte, a size that overruns the buffer, or a
     * payload too short for its command.
     */
    private static boolean parseAndDispatch(MchpTransport transport, byte[] data, int pos) {
        if (transport == null) return false;
        if (data == null || pos < 0 || data.length - pos < 8) {
            return false;
        }
        if (transport.getProcessor() == null) {
            return false;
        }
        // Masking turns the signed byte into 0..255, so the check matches 170, which is 0xAA, the
        // same first byte that wrapFrame and the raw frames write as -86.
        int magic = ByteUtils.maskByte(data[pos], 255);
        if (magic != 170) {
            return false;
        }
        int sizePos = pos + 1;
        int msg_size = ByteUtils.readWord(data, sizePos);
        int lengthPos = sizePos + 4;
        // A frame occupies msg_size + 4 bytes in total, the same relation wrapFrame uses when it
        // sizes its buffer as frame_size + 4; rejecting shorter buffers keeps every later read
        // inside the data.
        if (msg_size < 0 || data.length - pos < msg_size + 4) {
            return false;
        }
        logMessage("" + msg_size);
        // The length byte sits five bytes after the magic byte, and the command word follows it,
        // which is where wrapFrame writes them.
        int vendorLength = ByteUtils.maskByte(data[lengthPos], 255);
        if (vendorLength < 0) {
            return false;
        }
        logMessage("" + vendorLength);
        int cmdPos = lengthPos + 1;
        int cmd = ByteUtils.readWordBigEndian(data, cmdPos);
        logMessage("" + cmd);
        int payloadPos = cmdPos + 2;
        // The length byte counts the two command bytes too, as buildCommand prefixes them, so a
        // frame carrying a 20-byte payload has vendorLength 22 and payloadSize 20.
        int payloadSize = vendorLength - 2;
        if (payloadSize < 0 || payloadSize > data.length - payloadPos) {
            return false;
        }
        logMessage("doD2Hr: data length=" + payloadSize);
        // Copying the payload into its own array lets every branch below address fields from
        // offset 0.
        byte[] payload = new byte[payloadSize];
        System.arraycopy(data, payloadPos, payload, 0, payloadSize);
        // The payload carries, in order, a 20-byte packed band block for side 1, another for side
        // 2, the two pre-gain words at offsets 40 and 42 and the mode word at 44, 46 bytes in all,
        // the receive size payloadLength gives for this command.
        if (cmd == 14) {
            int entitySize = payloadLength(cmd, false);
            if (payloadSize < entitySize) {
                return false;
            }
            Bundle args = new Bundle();
            byte[] bandBuffer = new byte[20];
            // side steps from 1 to 2 and picks the key and the side number; the sides array only
            // fixes the loop to two passes.
            int side = 1;
            int[] sides = new int[]{1, 2};
            int offset = 0;
            for (int i = 0; i < sides.length; i++) {
                System.arraycopy(payload, offset, bandBuffer, 0, bandBuffer.length);
                ArrayList<ToneSettings> eq = parseBands(side, bandBuffer);
                if (eq == null || eq.isEmpty()) {
                    return false;
                }
                // A single side with no parsed bands rejects the whole frame, so the Bundle never
                // holds only one of the two lists.
                args.putParcelableArrayList(side == 1 ? "eqLeft" : "eqRight", eq);
                offset += bandBuffer.length;
                side++;
            }
            for (String key : new String[]{"userPreGainLeft", "userPreGainRight"}) {
                int s = ByteUtils.readWordBigEndian(payload, offset);
                args.putInt(key, GainUtil.toGainField((short) s, false));
                offset += 2;
            }
            int mode = ByteUtils.readWordBigEndian(payload, offset);
            // Only an all-ones word (65535) counts as true; any other value, including 1, gives
            // false.
            args.putBoolean("mode", mode == 65535);
            offset += 2;
            // Fields end at offset 46, so this also rejects a payload longer than 46 bytes even
            // though the earlier check only required a minimum.
            if (offset != payloadSize) {
                logMessage("doD2Hr: detect position error at GET_HA_USER_EQ_AND_PRE_GAIN");
                return false;
            }
            args.putInt("cmd", -30);
            sendVendorCommand(transport, args);
        }
        // Commands 1 and 3 each carry one 20-byte band block, for side 1 and side 2 respectively;
        // the side goes under the empty-string key, the same key sendCommandWithArgs reads for
        // requests -1 and 1.
        if (cmd == 1 || cmd == 3) {
            int entitySize = payloadLength(cmd, false);
            if (payloadSize < entitySize) {
                return false;
            }
            ArrayList<ToneSettings> eq = parseBands(cmd == 1 ? 1 : 2, payload);
            if (eq == null || eq.isEmpty()) {
                return false;
            }
            Bundle args = new Bundle();
            args.putInt("", cmd == 1 ? 1 : 2);
            args.putInt("cmd", -1);
            args.putParcelableArrayList("data", eq);
            sendVendorCommand(transport, args);
            return true;
        } else if (cmd == 240) {
            // Device information is parsed entirely by DeviceInfoParser, so no minimum payload
            // size is checked here; a null result drops the frame.
            Bundle deviceInfo = DeviceInfoParser.parseInfo(payload, 2);
            if (deviceInfo == null) {
                return false;
            }
            deviceInfo.putInt("cmd", -25);
            sendVendorCommand(transport, deviceInfo);
            return true;
        } else if (cmd == 5) {
            int entitySize = payloadLength(cmd, false);
            if (payloadSize < entitySize) {
                return false;
            }

            Bundle args = new Bundle();
            int offset = 0;

            boolean b = ByteUtils.readWordBigEndian(payload, offset) == 1;
            args.putBoolean("afc", b);
            offset += 2;

            b = ByteUtils.readWordBigEndian(payload, offset) == 1;
            args.putBoolean("mfaLeft", b);
            offset += 2;

            b = ByteUtils.readWordBigEndian(payload, offset) == 1;
            args.putBoolean("mfaRight", b);
            offset += 2;

            b = ByteUtils.readWordBigEndian(payload, offset) == 1;
            args.putBoolean("lowCutLeft", b);
            offset += 2;

            b = ByteUtils.readWordBigEndian(payload, offset) == 1;
            args.putBoolean("lowCutRight", b);
            offset += 2;

            int s = ByteUtils.readWordBigEndian(payload, offset);
            int slope = GainUtil.clampSlope(s, false);
            args.putInt("nrVadLevel", slope);
            offset += 2;

            // Payloads of 14 bytes or more carry an extra inr word at offset 12; shorter ones
            // leave the key absent.
            if (payloadSize >= 14) {
                b = ByteUtils.readWordBigEndian(payload, offset) == 1;
                args.putBoolean("inr", b);
                offset += 2;
            }

            args.putInt("cmd", -28);
            sendVendorCommand(transport, args);
            return true;
        } else if (cmd == 7) {
            int entitySize = payloadLength(cmd, false);
            if (payloadSize < entitySize) {
                return false;
            }

            int modeIndex = ByteUtils.readWordBigEndian(payload, 10);
            int modeCount = ByteUtils.readWordBigEndian(payload, 8);
            // The loop below reads modeCount + 1 words of two bytes each from offset 0, so this
            // bound keeps it within the payload; the long cast keeps the product from overflowing.
            if (modeCount < 0 || (long) (modeCount + 1) * 2 > payload.length) {
                return false;
            }

            ArrayList<Bundle> modes = new ArrayList<>();
            int offset = 0;
            for (int i = 0; i <= modeCount; i++) {
                int code = ByteUtils.readWordBigEndian(payload, offset);
                offset += 2;

                // Only the low seven bits are used: bits 0 to 3 are the four booleans and bits 4
                // to 6 the noise level. For a code of 53 (binary 0110101), mfaLeft and lowCutLeft
                // are true, mfaRight and lowCutRight false, and (53 & 112) >> 4 gives 3 before
                // clampSlope.
                int flags = code & 127;
                Bundle mode = new Bundle();
                mode.putBoolean("mfaLeft", (flags & 1) == 1);
                mode.putBoolean("mfaRight", (2 & flags) == 2);
                mode.putBoolean("lowCutLeft", (4 & flags) == 4);
                mode.putBoolean("lowCutRight", (8 & flags) == 8);
                mode.putInt("nrVadLevel", GainUtil.clampSlope((flags & 112) >> 4, false));
                modes.add(mode);
            }
            Bundle args = new Bundle();

            args.putInt("modeIndex", modeIndex);
            args.putInt("modeCount", modeCount);
            args.putParcelableArrayList("mode", modes);

            // level fields follow at fixed offsets
            offset = 12;
            // Words at offsets 12, 14, 16, 18 and 20 hold the level offset, level count, left
            // level, right level and afc flag.
            int levelOffset = ByteUtils.readWordBigEndian(payload, offset);
            args.putInt("levelOffset", levelOffset);
            offset += 2;

            int levelCount = ByteUtils.readWordBigEndian(payload, offset);
            args.putInt("levelCount", levelCount);
            offset += 2;

            // Each side's level is limited to the range 0 to levelCount; with levelCount 5 a raw 9
            // becomes 5.
            int levelLeft = Math.min(levelCount, ByteUtils.readWordBigEndian(payload, offset));
            levelLeft = Math.max(0, levelLeft);
            args.putInt("levelLeft", levelLeft);
            offset += 2;

            int levelRight = Math.min(levelCount, ByteUtils.readWordBigEndian(payload, offset));
            levelRight = Math.max(0, levelRight);
            args.putInt("levelRight", levelRight);
            offset += 2;

            boolean b = ByteUtils.readWordBigEndian(payload, offset) == 1;
            args.putBoolean("afc", b);
            offset += 2;

            // Optional tails depend on payload size: an inr word at 22 when there are at least 24
            // bytes, two gain values at 24 and 26 from 28 bytes, and two nonzero-means-true flags
            // at 28 and 30 from 32 bytes.
            if (payloadSize >= 24) {
                b = ByteUtils.readWordBigEndian(payload, offset) == 1;
                args.putBoolean("inr", b);
                offset += 2;
            }

            if (payloadSize >= 28) {
                // GainUtil.readGainDb decodes each value, and the offset still advances two bytes
                // per value.
                double gainLeft = GainUtil.readGainDb(payload, offset);
                args.putDouble("afcExtraLeft", gainLeft);
                offset += 2;
                double gainRight = GainUtil.readGainDb(payload, offset);
                args.putDouble("afcExtraRight", gainRight);
                offset += 2;
            }

            if (payloadSize >= 32) {
                b = ByteUtils.readWordBigEndian(payload, offset) != 0;
                args.putBoolean("", b);
                offset += 2;
                b = ByteUtils.readWordBigEndian(payload, offset) != 0;
                args.putBoolean("", b);
                offset += 2;
            }

            args.putInt("cmd", -29);
            sendVendorCommand(transport, args);
            return true;
        } else if (cmd == 21) {
            int entitySize = payloadLength(cmd, false);
            if (payloadSize < entitySize) {
                return false;
            }
            int[] left = new int[]{ByteUtils.readWordBigEndian(payload, 0), ByteUtils.readWordBigEndian(payload, 2)};
            int[] right = new int[]{ByteUtils.readWordBigEndian(payload, 4), ByteUtils.readWordBigEndian(payload, 6)};

            for (int i3 = 0; i3 < 2; i3++) {
                left[i3] = GainUtil.clampMode(left[i3], false);
                right[i3] = GainUtil.clampMode(right[i3], false);
            }
            Bundle args = new Bundle();
            args.putIntArray("lowCutOffLevel", right);
            args.putIntArray("lowCutOnLevel", left);
            args.putInt("cmd", -26);
            sendVendorCommand(transport, args);
            return true;
        } else if (cmd == 10) {
            int entitySize = payloadLength(cmd, false);
            if (payloadSize < entitySize) {
                return false;
            }
            Bundle args = new Bundle();

            int offset = 0;
            for (String key : new String[]{"userPreGainLeft", "userPreGainRight"}) {
                int s = ByteUtils.readWordBigEndian(payload, offset);
                offset += 2;
                args.putInt(key, GainUtil.toGainField((short) s, false));
            }
            args.putInt("cmd", -27);
            sendVendorCommand(transport, args);
            return true;
        } else if (cmd == 12) {
            int entitySize = payloadLength(cmd, false);
            if (payloadSize < entitySize) {
                return false;
            }
            int s = ByteUtils.readWordBigEndian(payload, 0);
            int current = GainUtil.clampFilterMode(s, false);
            Bundle args = new Bundle();
            args.putInt("", current);
            args.putInt("cmd", -24);
            sendVendorCommand(transport, args);
            return true;
        } else if (cmd == 37) {
            int entitySize = payloadLength(cmd, false);

            if (payloadSize < entitySize) {
                return false;
            }
            Bundle args = new Bundle();
            args.putInt("cmd", -31);

            boolean b = ByteUtils.readWordBigEndian(payload, 0) == 1;
            args.putBoolean("state", b);
            sendVendorCommand(transport, args);
            return true;
        } else if (cmd == 164) {
            int entitySize = payloadLength(cmd, false);

            if (payloadSize < entitySize) {
                return false;
            }
            Bundle args = new Bundle();
            args.putInt("cmd", -32);

            double d = GainUtil.readGainDb(payload, 0);
            args.putDouble("data", d);
            sendVendorCommand(transport, args);
            return true;
        } else if (cmd == 38) {
            int entitySize = payloadLength(cmd, false);

            if (payloadSize < entitySize) {
                return false;
            }
            boolean b = ByteUtils.readWordBigEndian(payload, 0) == 1;
            int sense = ByteUtils.readWordBigEndian(payload, 2);
            int level = ByteUtils.readWordBigEndian(payload, 4);
            int freq = ByteUtils.readWordBigEndian(payload, 6);

            freq = GainUtil.clampByType(freq, 1);
            sense = GainUtil.clampByType(sense, 3);
            level = GainUtil.clampByType(level, 2);

            Bundle args = new Bundle();
            args.putBoolean("inr", b);
            args.putInt("inrFreq", freq);
            args.putInt("inrSense", sense);
            args.putInt("inrLevel", level);

            args.putInt("cmd", -33);
            sendVendorCommand(transport, args);
            return true;
        }
        // Unlisted commands are dropped.
        return false;
    }


    /**
     * Read requests carry no payload and use the checked path, so a successful frame is followed
     * by a write of the empty array.
     */
    private static boolean sendCommand(PacketWriter dest, int cmd) {
        return sendFrameChecked(dest, cmd, null, true);
    }

    /**
     * Negative codes ask the device for data: each one sends a payload-free frame whose command is
     * the one parseAndDispatch tags back with that same negative code, for example -28 sends 5 and
     * a frame with command 5 comes back as cmd -28. Non-negative codes build payloads from args
     * and send write commands; a few send hand-built or empty frames. Integer.MIN_VALUE serves
     * throughout as the "missing" marker for ints, which is why it is rejected as a code.
     */
    private static boolean sendCommandWithArgs(PacketWriter dest, int cmd, Bundle args) {
        boolean success = false;
        if (dest == null) {
            return false;
        }
        if (cmd == Integer.MIN_VALUE) {
            return false;
        }

        // Writes only the empty array, with no frame.
        if (cmd == -20) {
            return dest.write(EMPTY_BYTES);
        }

        if (cmd == -22) {
            return sendCommand(dest, 240);
        }
        // The side under the empty-string key picks the band request: 1 sends command 1 and 2
        // sends command 3; any other value, or no key, gives false.
        if (cmd == -1) {
            success = false;
            if (args != null && args.containsKey("")) {
                int type = args.getInt("", Integer.MIN_VALUE);
                if (type == 1) {
                    success = sendCommand(dest, 1);
                } else if (type == 2) {
                    if (sendCommand(dest, 3)) {
                        success = true;
                    }
                }
            }
            return success;
        }
        if (cmd == -23) {
            return sendCommand(dest, 242);
        }
        if (cmd == -25) {
            return sendCommand(dest, 240);
        }
        if (cmd == -28) {
            return sendCommand(dest, 5);
        }
        if (cmd == -29) {
            return sendCommand(dest, 7);
        }
        if (cmd == -26) {
            return sendCommand(dest, 21);
        }
        if (cmd == -27) {
            return sendCommand(dest, 10);
        }
        if (cmd == -24) {
            return sendCommand(dest, 12);
        }
        if (cmd == -30) {
            return sendCommand(dest, 14);
        }
        if (cmd == -31) {
            return sendCommand(dest, 37);
        }
        if (cmd == -32) {
            return sendCommand(dest, 164);
        }
        if (cmd == -33) {
            return sendCommand(dest, 38);
        }

        // All five keys must be present. The payload is built in the layout parseAndDispatch reads
        // for command 14: left bands, right bands, the two pre-gain words and the mode word, then
        // sent as command 15.
        if (cmd == 43) {
            if (args == null || args.isEmpty()) {
                return false;
            }
            for (String key : new String[]{"eqLeft", "eqRight", "userPreGainLeft", "userPreGainRight", "mode"}) {
                if (!args.containsKey(key)) {
                    return false;
                }
            }
            int offset = 0;
            // payloadLength gives 46 bytes: two 20-byte band blocks plus three two-byte words.
            byte[] payload = new byte[payloadLength(cmd, true)];
            String[] arrStr3 = {"eqLeft", "eqRight"};
            for (String key : arrStr3) {
                // encodeBands either returns exactly 20 bytes or null, so each block lands at a
                // fixed offset, 0 and 20.
                byte[] arr2 = encodeBands(args.getParcelableArrayList(key));
                if (arr2 == null) {
                    return false;
                }
                System.arraycopy(arr2, 0, payload, offset, arr2.length);
                offset += arr2.length;
            }
            for (String key : new String[]{"userPreGainLeft", "userPreGainRight"}) {
                int s = args.getInt(key);
                int s2 = GainUtil.toGainField(s, true);
                ByteUtils.writeShort(payload, offset, s2);
                offset += 2;
            }
            ByteUtils.writeShort(payload, offset, args.getBoolean("mode") ? 65535 : 0);
            offset += 2;
            // A mismatch is only logged; the frame is still sent.
            if (offset != payload.length) {
                logMessage("doD2Hr: detect position error at SET_HA_USER_EQ_AND_PRE_GAIN");
            }
            return sendFrame(dest, 15, payload);
        }

        if (cmd == 42) {
            return sendFrame(dest, 241, null);
        }
        // The caller supplies the finished payload under "data"; it must be exactly 250 bytes and
        // is sent unchanged as command 243.
        if (cmd == 37) {
            byte[] payload = args != null ? args.getByteArray("data") : null;
            if (payload == null || payload.length != payloadLength(cmd, true)) {
                return false;
            }
            success = false;
            if (sendFrame(dest, 243, payload)) {
                success = true;
            }
            return success;
        }
        byte[] payload2;

        // Writes one side's bands: a side of 1 sends command 2 and a side of 2 sends command 4,
        // with the list from "data" packed by encodeBands; a failed encode gives false without
        // writing.
        if (cmd == 1) {
            success = false;
            if (args == null || args.isEmpty()) {
                return false;
            }
            ArrayList<ToneSettings> data = args.getParcelableArrayList("data");
            if (data == null || data.isEmpty()) {
                return false;
            }
            int type2 = args.getInt("", Integer.MIN_VALUE);
            int real_cmd = Integer.MIN_VALUE;
            if (type2 == 1) {
                real_cmd = 2;
            } else if (type2 == 2) {
                real_cmd = 4;
            }
            if (real_cmd == Integer.MIN_VALUE) {
                return false;
            }
            byte[] data2 = encodeBands(data);
            if (data2 != null && sendFrame(dest, real_cmd, data2)) {
                success = true;
            }
            return success;
        }

        // Only levels 0 to 3 are accepted; the level is sent as a single two-byte word in command
        // 8.
        if (cmd == 35) {
            if (args == null || args.isEmpty()) {
                return false;
            }
            int level = args.getInt("data", Integer.MIN_VALUE);
            if (level == Integer.MIN_VALUE) {
                return false;
            }

            if (level < 0 || level >= 4) {
                return false;
            }
            byte[] data3 = new byte[payloadLength(cmd, true)];
            ByteUtils.writeShort(data3, 0, level);
            return sendFrame(dest, 8, data3);
        }

        // Both levels are required but their range is not checked here; they go out as two words
        // in command 9, left first.
        if (cmd == 36) {
            if (args == null || args.isEmpty()) {
                return false;
            }
            int level_left = args.getInt("levelLeft", Integer.MIN_VALUE);
            if (level_left == Integer.MIN_VALUE) {
                return false;
            }
            int level_right = args.getInt("levelRight", Integer.MIN_VALUE);
            if (level_right == Integer.MIN_VALUE) {
                return false;
            }

            payload2 = new byte[payloadLength(cmd, true)];
            ByteUtils.writeShort(payload2, 0, level_left);
            ByteUtils.writeShort(payload2, 2, level_right);
            return sendFrame(dest, 9, payload2);
        }

        // Writes the same fields command 5 reports, in the same order, as command 6. Booleans that
        // are absent read as false and a missing nrVadLevel as 0.
        if (cmd == 41) {
            if (args == null || args.isEmpty()) {
                return false;
            }
            String[] arrStr = {"afc", "mfaLeft", "mfaRight", "lowCutLeft", "lowCutRight"};
            boolean hasKnee = args.containsKey("inr");
            // Five flags plus the level word, plus one more word when inr is present: 14 bytes
            // with inr, 12 without.
            int size4 = (arrStr.length + (hasKnee ? 2 : 1)) * 2;
            byte[] payload = new byte[size4];
            // Starting at -1 and incrementing before each store writes every value as a zero high
            // byte followed by its low byte, matching the big-endian words the receive side reads;
            // the level is cast to a byte, so only its low eight bits are kept.
            int offset = -1;
            for (String key : arrStr) {
                offset++;
                payload[offset] = 0;
                offset++;
                payload[offset] = (byte) (args.getBoolean(key) ? 1 : 0);
            }
            int slope = args.getInt("nrVadLevel", 0);
            slope = GainUtil.clampSlope(slope, true);
            offset++;
            payload[offset] = 0;
            offset++;
            payload[offset] = (byte) slope;
            if (hasKnee) {
                offset++;
                payload[offset] = 0;
                offset++;
                payload[offset] = (byte) (args.getBoolean("inr") ? 1 : 0);
            }
            return sendFrame(dest, 6, payload);
        }

        // Each key must hold exactly two values. The lowCutOnLevel pair is written first and the
        // lowCutOffLevel pair second, eight bytes in all, sent as command 22.
        if (cmd == 39) {
            if (args == null || args.isEmpty()) {
                return false;
            }
            int[] left = args.getIntArray("lowCutOnLevel");
            if (left == null || left.length != 2) {
                return false;
            }
            int[] right = args.getIntArray("lowCutOffLevel");
            if (right == null || right.length != 2) {
                return false;
            }
            for (int i3 = 0; i3 < 2; i3++) {
                left[i3] = GainUtil.clampMode(left[i3], true);
                right[i3] = GainUtil.clampMode(right[i3], true);
            }
            int size5 = (left.length + right.length) * 2;
            byte[] payload = new byte[size5];
            int offset = 0;
            for (int left_item : left) {
                ByteUtils.writeShort(payload, offset, left_item);
                offset += 2;
            }
            for (int right_item : right) {
                ByteUtils.writeShort(payload, offset, right_item);
                offset += 2;
            }
            return sendFrame(dest, 22, payload);
        }

        // Both pre-gain values are required; each is converted by toGainField and written as a
        // word, left at 0 and right at 2, in command 11.
        if (cmd == 40) {
            if (args == null || args.isEmpty()) {
                return false;
            }
            int gain_left = args.getInt("userPreGainLeft", Integer.MIN_VALUE);
            if (gain_left == Integer.MIN_VALUE) {
                return false;
            }
            int gain_right = args.getInt("userPreGainRight", Integer.MIN_VALUE);
            if (gain_right == Integer.MIN_VALUE) {
                return false;
            }
            byte[] payload = new byte[payloadLength(cmd, true)];

            gain_left = GainUtil.toGainField(gain_left, true);
            ByteUtils.writeShort(payload, 0, gain_left);
            gain_right = GainUtil.toGainField(gain_right, true);
            ByteUtils.writeShort(payload, 2, gain_right);
            return sendFrame(dest, 11, payload);
        }

        // The mode comes from the empty-string key, is clamped by clampFilterMode and sent as a
        // single word in command 13.
        if (cmd == 38) {
            if (args == null || args.isEmpty()) {
                return false;
            }

            int mode = args.getInt("", Integer.MIN_VALUE);
            if (mode == Integer.MIN_VALUE) {
                return false;
            }
            mode = GainUtil.clampFilterMode(mode, true);

            byte[] payload = new byte[payloadLength(cmd, true)];
            ByteUtils.writeShort(payload, 0, mode);
            return sendFrame(dest, 13, payload);
        }
        // Absent keys read as false or 0 and are then clamped. The eight-byte payload holds flag,
        // sense, level and frequency in that order, sent as command 39.
        if (cmd == 45) {
            if (args == null || args.isEmpty()) {
                return false;
            }
            int s = args.getBoolean("inr") ? 1 : 0;
            int sense = args.getInt("inrSense");
            sense = GainUtil.clampByType(sense, 3);
            int level = args.getInt("inrLevel");
            level = GainUtil.clampByType(level, 2);
            int knee = args.getInt("inrFreq");
            knee = GainUtil.clampByType(knee, 1);
            byte[] payload = new byte[payloadLength(cmd, true)];
            ByteUtils.writeShort(payload, 0, s);
            ByteUtils.writeShort(payload, 2, sense);
            ByteUtils.writeShort(payload, 4, level);
            ByteUtils.writeShort(payload, 6, knee);
            return sendFrame(dest, 39, payload);
        }

        // Level and duration each go through toFrequencyCode with their own type selector and are
        // sent as two words in command 36.
        if (cmd == 44) {
            if (args == null || args.isEmpty()) {
                return false;
            }

            int level = args.getInt("level");
            level = GainUtil.toFrequencyCode(level, 1);
            int duration = args.getInt("durationInSeconds");
            duration = GainUtil.toFrequencyCode(duration, 2);
            byte[] payload = new byte[payloadLength(cmd, true)];

            ByteUtils.writeShort(payload, 0, level);
            ByteUtils.writeShort(payload, 2, duration);

            return sendFrame(dest, 36, payload);
        }

        // Both "left" and "right" nested Bundles must be present and non-empty.
        if (cmd == 46) {
            if (args == null || args.isEmpty()) {
                return false;
            }
            Bundle args_left = args.getBundle("left");
            if (args_left == null || args_left.isEmpty()) {
                return false;
            }
            Bundle args_right = args.getBundle("right");
            if (args_right == null || args_right.isEmpty()) {
                return false;
            }
            int left_freq = args_left.getInt("freq");
            int right_freq = args_right.getInt("freq");
            // A zero frequency on either side zeroes both, so one side is never sent with a
            // frequency while the other has none.
            if (left_freq == 0 || right_freq == 0) {
                left_freq = 0;
                right_freq = 0;
            }
            int left_gain = GainUtil.toGainCode(args_left.getDouble("gain"));
            int right_gain = GainUtil.toGainCode(args_right.getDouble("gain"));

            byte[] payload = new byte[payloadLength(cmd, true)];

            // Sixteen bytes as eight words: a zero, left frequency, left gain, two zeros, right
            // frequency, right gain and a final zero; sent as command 161.
            ByteUtils.writeShort(payload, 0, 0);
            ByteUtils.writeShort(payload, 2, left_freq);
            ByteUtils.writeShort(payload, 4, left_gain);
            ByteUtils.writeShort(payload, 6, 0);
            ByteUtils.writeShort(payload, 8, 0);

            ByteUtils.writeShort(payload, 10, right_freq);
            ByteUtils.writeShort(payload, 12, right_gain);
            ByteUtils.writeShort(payload, 14, 0);

            return sendFrame(dest, 161, payload);
        }

        if (cmd == 47) {
            // A true "data" flag sends command 162 and anything else, including null args, sends
            // 163, both without payload.
            return sendFrame(dest, args != null && args.getBoolean("data") ? 162 : 163, null);
        }

        // Builds a seven-byte frame by hand instead of using wrapFrame: the 0xAA marker, four
        // fixed bytes, the selected code in byte 5 and a checksum. A missing code in args counts
        // as 0; values outside 0 to 2 give false.
        if (cmd == 7) {
            int rc = args != null ? args.getInt("", 0) : 0;

            int req_code = Integer.MIN_VALUE;
            if (rc == 0) {
                req_code = 48;
            } else if (rc == 1) {
                req_code = 125;
            } else if (rc == 2) {
                req_code = 127;
            }

            if (req_code == Integer.MIN_VALUE) {
                return false;
            }

            byte[] raw_data = new byte[7];
            raw_data[0] = -86;  // 0xaa
            raw_data[1] = 0;
            raw_data[2] = 3;
            raw_data[3] = 2;
            raw_data[4] = 0;
            raw_data[5] = (byte) req_code;
            int sum = 0;

            for (int i = 0; i < raw_data.length - 1; i++) {
                sum += raw_data[i];
            }
            // The checksum uses the same rule as wrapFrame over the signed bytes. For code 48 the
            // sum is -86 + 0 + 3 + 2 + 0 + 48 = -33, so 426 + 33 = 459, and 459 & 0xFF = 203,
            // stored as the byte -53.
            raw_data[6] = (byte) (426 - sum & 0xFF);
            return dest.write(raw_data);
        }

        // Same frame and checksum as request 7, with a different set of three codes for the values
        // 0 to 2.
        if (cmd == 8) {

            int rc = args != null ? args.getInt("", 0) : 0;

            int req_code = Integer.MIN_VALUE;
            if (rc == 0) {
                req_code = 49;
            } else if (rc == 1) {
                req_code = 126;
            } else if (rc == 2) {
                req_code = 128;
            }

            if (req_code == Integer.MIN_VALUE) {
                return false;
            }

            byte[] raw_data = new byte[7];
            raw_data[0] = -86;
            raw_data[1] = 0;
            raw_data[2] = 3;
            raw_data[3] = 2;
            raw_data[4] = 0;
            raw_data[5] = (byte) req_code;

            int sum = 0;
            for (int i = 0; i < raw_data.length - 1; i++) {
                sum += raw_data[i];
            }

            raw_data[6] = (byte) (426 - sum & 0xFF);
            return dest.write(raw_data);
        }

        // Same seven-byte frame again, but the code is chosen by the "mode" key, 1 to 3, and there
        // is no default, so a missing key gives false.
        if (cmd == 27) {
            int mode2 = args != null ? args.getInt("mode", Integer.MIN_VALUE) : Integer.MIN_VALUE;

            int real_cmd2 = Integer.MIN_VALUE;
            if (mode2 == 1) {
                real_cmd2 = 110;
            } else if (mode2 == 2) {
                real_cmd2 = 111;
            } else if (mode2 == 3) {
                real_cmd2 = 113;
            }
            if (real_cmd2 == Integer.MIN_VALUE) {
                return false;
            }

            byte[] payload = new byte[7];
            payload[0] = -86;
            payload[1] = 0;
            payload[2] = 3;
            payload[3] = 2;
            payload[4] = 0;
            payload[5] = (byte) real_cmd2;

            int sum = 0;
            for (int i = 0; i < payload.length - 1; i++) {
                sum += payload[i];
            }

            payload[6] = (byte) (426 - sum & 0xFF);
            return dest.write(payload);
        }

        // These codes, 19 to 26 in all, write a fresh empty array with no frame.
        if (cmd == 21) {
            return dest.write(new byte[]{});
        }

        if (cmd == 22) {
            return dest.write(new byte[]{});
        }

        if (cmd == 23) {
            return dest.write(new byte[]{});
        }

        if (cmd == 24) {
            return dest.write(new byte[]{});
        }

        if (cmd == 25) {
            return dest.write(new byte[]{});
        }

        if (cmd == 26) {
            return dest.write(new byte[]{});
        }

        if (cmd == 19) {
            return dest.write(new byte[]{});
        }

        if (cmd == 20) {
            return dest.write(new byte[]{});
        }

        // Codes not handled above give false without writing.
        return false;
    }

    /**
     * Sizes for the send side and the receive side are kept in separate tables because the same
     * number means different commands in each direction, for example 37 is a 250-byte outgoing
     * block but a 2-byte incoming state. On the receive side, each size is a minimum the payload
     * must reach. Unlisted codes give Integer.MIN_VALUE.
     */
    private static int payloadLength(int cmd, boolean sending) {
        if (sending) {
            if (cmd == 1) {
                return 20;
            }
            if (cmd == 43) {
                return 46;
            }
            if (cmd == 37) {
                return 250;
            }
            if (cmd == 35) {
                return 2;
            }
            if (cmd == 36) {
                return 4;
            }
            if (cmd == 40) {
                return 4;
            }
            if (cmd == 38) {
                return 2;
            }
            if (cmd == 44) {
                return 4;
            }
            // Of the remaining codes only 46 maps to 16 and 45 to 8; any other reaches the
            // Integer.MIN_VALUE return.
            if (cmd != 45) {
                if (cmd != 46) {
                    return Integer.MIN_VALUE;
                }
                return 16;
            }
            return 8;
        } else if (cmd == 1 || cmd == 3) {
            return 20;
        } else {
            if (cmd == 14) {
                return 46;
            }
            if (cmd == 5) {
                return 12;
            }
            if (cmd == 7) {
                return 22;
            }
            if (cmd == 21) {
                return 8;
            }
            if (cmd == 10) {
                return 4;
            }
            if (cmd == 12) {
                return 2;
            }
            if (cmd == 38) {
                return 8;
            }
            if (cmd == 164) {
                return 2;
            }
            if (cmd == 37) {
                return 2;
            }
            return Integer.MIN_VALUE;
        }
    }

    private static boolean sendFrame(PacketWriter dest, int cmd, byte[] payload) {
        return sendFrameChecked(dest, cmd, payload, false);
    }

    /**
     * Builds and writes one frame; with verifyAfter set, a successful write is followed by a write
     * of the empty array, and the second write's result becomes the result. A failed first write
     * skips the second.
     */
    private static boolean sendFrameChecked(PacketWriter dest, int cmd, byte[] payload, boolean verifyAfter) {
        if (dest == null) {
            return false;
        }
        boolean success = dest.write(buildCommand(cmd, payload));
        if (success && verifyAfter) {
            return dest.write(EMPTY_BYTES);
        }
        return success;
    }

    /**
     * A single shared empty array, used wherever a bare empty write follows or replaces a frame.
     */
    private static final byte[] EMPTY_BYTES = newEmptyBytes();

    /**
     * Packs a band list into the 20-byte format parseBands reads. Lists that are null, empty or
     * longer than 32 give null. Shorter lists are padded, so the packer always receives 32 values.
     */
    private static byte[] encodeBands(ArrayList<ToneSettings> bands) {
        if (bands == null) {
            return null;
        }
        if (bands.isEmpty()) {
            return null;
        }
        int bands_size = bands.size();
        if (bands_size > 32) {
            return null;
        }

        // Every slot starts at the converted value of a zero gain, so missing trailing bands and
        // null entries are sent as zero.
        short[] dbs = new short[32];
        for (int i = 0; i < dbs.length; i++) {
            int db = GainUtil.toBalance(0, true);
            dbs[i] = (short) db;
        }
        for (int i = 0; i < bands_size; i++) {
            ToneSettings ts = bands.get(i);
            if (ts != null) {
                // Gains are rounded to whole numbers before conversion, so fractional values are
                // not carried into the packed form.
                int db2 = BaseUtil.roundToInt(ts.getGain());
                db2 = GainUtil.toBalance(db2, true);
                dbs[i] = (short) db2;
            }
        }

        BitPacker packer = new BitPacker(38, 0, 5, dbs.length);
        byte[] compressed = packer.packShorts(dbs);
        if (compressed == null) {
            return null;
        }
        // Any packed size other than 20 bytes is refused, which keeps band blocks at fixed offsets
        // wherever they are copied.
        if (compressed.length != payloadLength(1, true)) {
            return null;
        }
        return compressed;
    }

    private static byte[] newEmptyBytes() {
        return new byte[]{};
    }

    /**
     * Prefixes the payload with the two-byte command, giving a block of payload length plus 2, or
     * just 2 for a null payload, and wraps it into a full frame.
     */
    private static byte[] buildCommand(int event_cmd, byte[] event_data) {
        byte[] vendorPayload = new byte[event_data != null ? event_data.length + 2 : 2];
        ByteUtils.writeShort(vendorPayload, 0, event_cmd);
        if (event_data != null) {
            System.arraycopy(event_data, 0, vendorPayload, 2, event_data.length);
        }
        return wrapFrame(vendorPayload);
    }

    /**
     * Produces marker 0xAA, the frame size, the header bytes 54 and 0, the block length, the block
     * itself and a final checksum byte. For a two-byte block, frame_size is 5 and the array is 9
     * bytes long.
     */
    private static byte[] wrapFrame(byte[] vendorPayload) {
        int vendorLength = vendorPayload != null ? vendorPayload.length : 0;
        int frame_size = vendorLength + 3;

        byte[] packed = new byte[frame_size + 4];
        packed[0] = -86;
        // The size field counts the block plus three bytes and excludes the marker, size and
        // checksum bytes, which is why the total is frame_size + 4; parseAndDispatch relies on
        // that relation.
        ByteUtils.writeShort(packed, 1, frame_size);
        packed[3] = 54; // 0x36
        packed[4] = (byte) 0;
        packed[5] = (byte) vendorLength;
        int sum = 0;
        // The checksum runs over the signed values of every byte before it, the six header bytes
        // first and then each copied block byte.
        for (int i = 0; i < 6; i++) {
            sum += packed[i];
        }
        if (vendorPayload != null) {
            // The command word is read back only for logging and does not affect the frame.
            int action_code = ByteUtils.readWordBigEndian(vendorPayload, 0);
            logMessage("ActionCode=" + action_code);
            for (int i = 0; i < vendorPayload.length; i++) {
                sum += vendorPayload[i];
                packed[i + 6] = vendorPayload[i];
            }
        }
        // Java evaluates the subtraction before the mask, so the byte is (426 - sum) & 0xFF, the
        // same rule the hand-built seven-byte frames use.
        packed[packed.length - 1] = (byte) (426 - sum & 0xFF);
        return packed;
    }
}
