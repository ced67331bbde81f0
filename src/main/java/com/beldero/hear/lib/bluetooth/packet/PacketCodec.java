/*
 * Converts between command bundles and the headset's binary frames. A frame is 0x05, a type byte
 * (0x5a for requests; 0x5b or 0x5d accepted in replies), a length word equal to payload size plus
 * 2, a command-id word, then the payload; both words are stored low byte first. build maps an
 * internal command number to a request frame. parseRange decodes one reply frame into a bundle
 * whose "cmd" holds an internal number. splitPackets walks a buffer of back-to-back frames and
 * calls parseRange on each one. The cmd 2 path runs filter values through the static Ab153xPeq
 * state in slot 0 to get the coefficients it sends.
 */
package com.beldero.hear.lib.bluetooth.packet;

import android.os.Bundle;
import android.os.Parcelable;
import android.util.Log;
import android.util.Pair;

import com.airoha.sdk.core.audio.config.a_2;
import com.airoha.lib153xPeq.Ab153xPeq;
import com.beldero.hear.lib.hearingtest.ToneSettings;
import com.beldero.hear.lib.util.BaseUtil;
import com.beldero.hear.lib.util.ByteUtil;

import java.util.ArrayList;
import java.util.List;

public final class PacketCodec {

    private static byte lowByte(int value) {
        return ByteUtil.lowByte(value);
    }

    /**
     * Takes the high byte first, so callers pass the later buffer index first to read a
     * low-byte-first word: length bytes 0x04 0x00 at offsets 2 and 3 are read as combine(0x00,
     * 0x04), giving 4.
     */
    private static int combine(byte high, byte low) {
        return ByteUtil.combineBytes(high, low);
    }

    /**
     * The reply bundles of the 0x15xx branches carry "how" (1 when the status byte is 0, otherwise
     * 2) and btVendor 4.
     */
    private static Bundle newResponse(int cmd, int how) {
        Bundle data = commandBundle(cmd);
        data.putInt("how", how);
        data.putInt("btVendor", 4);

        return data;
    }

    public static Bundle parse(byte[] command) {
        if (command == null) return null;

        return parseRange(command, 0, command.length);
    }

    /**
     * Decodes one frame from command[offset, offset+length); the length must be at least 6 and the
     * first byte must be 0x05, otherwise null.
     */
    public static Bundle parseRange(byte[] command, int offset, int length) {
        if (command == null) return null;

        //the command should be length >= 6
        if (command.length < 6) return null;
        if ((offset + length) > command.length) return null;
        if (length < 6) return null;

        //the command should start with 0x05
        if (command[offset] != 0x05) return null;

        log("parse: " + BaseUtil.toHexString(command, offset, length, " "));

        if (command.length - offset < 6) return null;

        //the payload starts after the 6-byte header
        int pos = 6 + offset;

        //the second byte is either 0x5b or 0x5d
        byte type = command[1 + offset];
        if (type != 0x5b && type != 0x5d) return null;

        //b2&b3 are the payload length, low byte first
        final int payloadLength = combine(command[3 + offset], command[2 + offset]);
        // The declared length includes the two command-id bytes, so a value under 2 can't describe
        // a frame.
        if (payloadLength < 2) return null;

        //b4&b5 are the command id, low byte first
        final int cmd = combine(command[5 + offset], command[4 + offset]);

        // At least the status byte must follow the header.
        if (offset + length < pos + 1) return null;

        byte status = command[pos];
        log("parse: status=" + status);

        // pos now points to the first byte after the status byte.
        pos += 1;

        // Version reply: status must be 0. The next byte is logged, the byte after gives the
        // version length, and the text follows. Example: verLen 3 needs three bytes from pos+3.
        if (cmd == 0x1c07) {
            if (command.length < pos + 3) return null;
            if (status != 0) return null;

            log("parse: agentOrClient=" + command[pos + 1]);

            final byte verLen = command[pos + 2];
            log("parse: verLen=" + verLen);
            if (verLen < 1) return null;
            if (command.length - (pos + 3) < verLen) return null;

            final String version = BaseUtil.bytesToString(command, pos + 3, verLen);
            log("parse: ver=" + version);

            final Bundle data = commandBundle(-8);
            data.putString("data", version);

            return data;

        } else if (cmd == 0x0c02) {
            if (command.length < pos + 1) return null;

            log("parse: battery level=" + (command[pos] & 0xffff));
            int batteryLevel = ByteUtil.toUnsigned(command[pos]);
            final Bundle data = commandBundle(-10);
            data.putInt("data", Math.max(0, Math.min(100, batteryLevel)));

            return data;

        } else if (cmd == 0x0cd6) {
            if (command.length < pos + 2) return null;

            log("parse: test battery lv=" + (command[pos] & 0xffff));
            log("parse: test battery lv=" + ByteUtil.toUnsigned(command[pos]));
            int val = combine(command[pos + 1], command[pos]);
            log("parse: test battery level=" + val);

            byte aServerOrClientRequest = command[pos];
            byte aBatteryLevel = command[pos + 1];
            log("parse: agentOrClient=" + aServerOrClientRequest + ", battery=" + aBatteryLevel);

            final Bundle data = commandBundle(-10);
            data.putInt("data", Math.max(0, Math.min(100, aBatteryLevel)));

            return data;

        } else if (cmd == 0x0cd3) {
            if (command.length < pos + 1) return null;

            final Bundle data = commandBundle(-14);
            data.putBoolean("data", command[pos] == 1);

            return data;
        }

        //the response type follows the status byte
        final int how = status == 0 ? 1 : 2;

        // Reads five low-byte-first words from pos, ten bytes in all; for example, 0x02 0x01 gives
        // 0x0102, which is 258, for apiVer.
        if (cmd == 0x1507) {
            if (pos + 10 > command.length) return null;

            final Bundle data = newResponse(-18, how);
            final String[] keys = {
                    "apiVer",
                    "prodVer",
                    "fwMajor",
                    "fwMinor",
                    "storageVer"};
            for (final String key : keys) {
                int temp = combine(command[pos + 1], command[pos]);
                pos += 2;
                log("parse: " + key + "=" + temp);
                data.putInt(key, temp);
            }

            return data;
        } else if (cmd == 0x1506) {
            if (pos + 1 > command.length) return null;

            final Bundle data = newResponse(31, how);
            // The byte is stored signed, so 0xFF is stored as -1.
            data.putInt("data", command[pos]);

            return data;
        } else if (cmd == 0x1503) {
            if (pos > command.length) return null;
            return newResponse(32, how);
        } else if (cmd == 0x1502) {
            if (pos + 1 > command.length) return null;

            final int count = command[pos];

            //each entry has type, index and a two-byte value
            final int end = pos + 1 + count * 4;
            if (command.length < end) return null;

            final Bundle data = newResponse(-19, how);
            // A count of 0, or a byte that reads as negative, gives a bundle with no "data" list.
            if (count < 1) return data;

            final ArrayList<Bundle> list = new ArrayList<>();
            int ind = pos;
            while (ind < end && list.size() < count) {
                final Bundle filter = new Bundle();
                filter.putInt("type", command[++ind]);
                filter.putInt("index", command[++ind]);
                final byte low = command[++ind];
                filter.putInt("value", combine(command[++ind], low));
                list.add(filter);
            }

            data.putParcelableArrayList("data", list);
            return data;
        } else if (cmd == 0x1501) {
            if (pos > command.length) return null;
            return newResponse(28, how);
        } else if (cmd == 0x1500) {
            if (pos > command.length) return null;
            return newResponse(29, how);
        } else if (cmd == 0x1504) {
            if (pos > command.length) return null;
            return newResponse(33, how);
        } else if (cmd == 0x1505) {
            if (pos > command.length) return null;
            return newResponse(34, how);
        }

        return null;
    }

    /**
     * Returns a copy of the "data" list with null entries dropped, or null when the list is absent
     * or empty.
     */
    private static ArrayList<Bundle> getDataList(Bundle bundle) {
        if (bundle == null) return null;

        final ArrayList<Bundle> src = bundle
                .getParcelableArrayList("data");

        if (src == null || src.isEmpty()) return null;

        ArrayList<Bundle> result = new ArrayList<>();
        for (final Bundle data : src) {
            if (data == null) continue;

            result.add(data);
        }

        return result;
    }

    private static void log(String text) {
        if (text == null) return;

        Log.d("Packet-153x", text);
    }

    /**
     * build a frame: 0x05, the type byte, the payload length (+2) and the
     * command id, both low byte first; the payload follows.
     */
    private static byte[] buildFrame(int cmd, byte type, int length) {
        byte[] result = new byte[6 + length];

        final int total = length + 2;

        //fill the common information
        result[0] = 5;

        //fill the length word
        result[2] = ByteUtil.lowByte(total);
        result[3] = ByteUtil.highByte(total);

        //fill the frame type
        result[1] = type;

        result[4] = ByteUtil.lowByte(cmd);
        result[5] = ByteUtil.highByte(cmd);

        return result;
    }

    public static byte[] build(int cmd, Bundle data) {
        // Cmd 6, cmd -2 and any number not handled below give null.
        if (cmd == 6) return null;

        if (cmd == -8) {
            // The "unitTest" value chooses the 0x1c07 frame variant; any other value, including a
            // missing bundle or key, gives null.
            int code = data != null ? data.getInt("unitTest", 0) : 0;
            switch (code) {
                case 1:
                    return buildRequest(0x1c07, 0);

                case 2:
                    byte[] result = buildRequest(0x1c07, 1);
                    result[6] = 0x00;
                    return result;

                case 3:
                    result = buildRequest(0x1c07, 1);
                    result[6] = 0x01;
                    return result;

                case 4:
                    result = buildRequest(0x1c07, 1);
                    result[6] = 0x00;
                    return result;

                case 5:
                    // Cases 5 and 6 use frame type 0x5d instead of 0x5a, with all payload bytes
                    // zero.
                    result = buildFrame(0x1c07, (byte) 0x5d, 3);
                    result[6] = 0x00;
                    result[7] = 0x00;
                    result[8] = 0x00;
                    return result;

                case 6:
                    result = buildFrame(0x1c07, (byte) 0x5d, 1);
                    result[6] = 0x00;
                    return result;
            }
            return null;

        } else if (cmd == 2) {
            if (data == null) return null;

            if (!data.containsKey("data")) return null;

            final ArrayList<Parcelable> list = data.getParcelableArrayList("data");
            if (list == null || list.isEmpty()) return null;

            final List<ToneSettings> filters = new ArrayList<>();
            // Only the first seven list entries are used; each one is cast to ToneSettings, so any
            // other Parcelable type throws ClassCastException.
            for (int i = 0; i < list.size() && i < 7; i++) {
                final ToneSettings filter = (ToneSettings) list.get(i);
                if (filter == null) continue;
                filters.add(filter);
            }

            if (filters.isEmpty()) return null;

            List<Pair<a_2, Double>> parametersList = new ArrayList<>();
            // Only one sample-rate entry is built, so the count word written below is 1.
            parametersList.add(new Pair<>(a_2.R441, 44.1));

            //construct the payload bytes
            List<Byte> res = new ArrayList<>();
            res.add(ByteUtil.intToByte(0));

            //sample rate count
            res.add(lowByte(parametersList.size()));
            res.add(highByte(parametersList.size()));

            //reserved
            int reserved = 0;
            res.add(lowByte(reserved));
            res.add(highByte(reserved));

            for (Pair<a_2, Double> parameters : parametersList) {
                final short value = parameters.first.a();
                // The library keeps its filter state under slot 0: the filter count is set here,
                // and then one point is set per filter.
                Ab153xPeq.setParam(0, parameters.second, filters.size(), 0, 0);

                //add the tone settings, frequency in kHz
                for (int i = 0; i < filters.size(); i++) {
                    final ToneSettings info = filters.get(i);
                    double gain = info.getGain();
                    // The index is divided by 1000 to give kHz, and q is half of that; for
                    // example, index 1000 gives freq 1.0 and q 0.5.
                    double freq = info.getIndex() / 1000.0;
                    double q = freq * 0.5;
                    Ab153xPeq.setPeqPoint(0, i, freq, gain, q);
                }

                log("build: generateCofe=" + Ab153xPeq.generateCofe(0));
                log("build: changeRescaleCofe=" + Ab153xPeq.changeRescaleCofe(0, 1.0));
                final int code = Ab153xPeq.getCofeCount(0);
                log("build: getCofeCount=" + code);
                final short[] cofes = Ab153xPeq.getCofeParam(0);
                if (cofes == null) {
                    log("build: getCofeParam null");
                    // When no coefficients come back, this sample rate adds no bytes, but the
                    // count word written earlier is unchanged.
                    continue;
                }

                //sample rate
                res.add(lowByte(value));
                res.add(highByte(value));

                //coefficient count
                res.add(lowByte(code));
                res.add(highByte(code));

                for (short cofe : cofes) {
                    res.add(lowByte(cofe));
                    res.add(highByte(cofe));
                }
            }

            //fill the header in front of the payload
            final int length = res.size() + 2;
            res.add(0, (byte) 0x05);
            res.add(1, (byte) 0x5a);
            res.add(2, lowByte(length));
            res.add(3, highByte(length));

            res.add(4, lowByte(0xe03));
            res.add(5, highByte(0xe03));

            byte[] buffer = new byte[res.size()];
            for (int i = 0; i < res.size(); i++) {
                buffer[i] = res.get(i);
            }
            return buffer;

        } else if (cmd == -2) {
            return null;

        } else if (cmd == -10) {
            // Without a "unitTest" value, or with an unknown one, the default queries 0x0cd6 with
            // a single zero payload byte.
            int code = data != null ? data.getInt("unitTest", 0) : 0;
            byte[] result;
            switch (code) {
                case 1:
                    result = buildRequest(0x0c02, 0);
                    break;

                case 2:
                    result = buildRequest(0x0cd6, 0);
                    break;

                case 3:
                    result = buildRequest(0x0cd6, 1);
                    result[6] = 0x00;
                    break;

                case 4:
                    result = buildRequest(0x0cd6, 1);
                    result[6] = 0x01;
                    break;

                default:
                    result = buildRequest(0x0cd6, 1);
                    result[6] = 0x00;
                    break;
            }
            return result;

        } else if (cmd == -14) {
            return buildRequest(0x0cd3, 0);

        } else if (cmd == -18) {
            return buildRequest(0x1507, 0);

        } else if (cmd == 31) {
            if (data == null || !data.containsKey("data")) {
                return null;
            }

            byte[] result = buildRequest(0x1506, 1);
            // intToByte keeps only one byte of the int, so only values from 0 to 255 or from -128
            // to 127 survive unchanged.
            result[6] = ByteUtil.intToByte(data.getInt("data"));

            return result;

        } else if (cmd == 32) {
            if (data == null || !data.containsKey("data")) {
                return null;
            }

            byte[] result = buildRequest(0x1503, 1);
            result[6] = ByteUtil.intToByte(data.getInt("data"));

            return result;

        } else if (cmd == 33) {
            return buildRequest(0x1504, 0);

        } else if (cmd == 34) {
            return buildRequest(0x1505, 0);

        } else if (cmd == -19) {
            // Payload is the entry count, then a type and index byte per entry, then num and
            // delay; for example, two entries give seven bytes: 02 t0 i0 t1 i1 num delay.
            final ArrayList<Bundle> list = getDataList(data);
            if (list == null || list.isEmpty()) return null;

            int total = list.size() * 2;
            final byte[] array = buildRequest(0x1502, total + 3);

            //the last two bytes carry num and delay
            array[array.length - 2] = ByteUtil.intToByte(data.getInt("num"));
            // getInt returns 0 for a missing "num" or "delay".
            array[array.length - 1] = ByteUtil.intToByte(data.getInt("delay"));

            //total index
            int index = 6;

            //entry count
            array[index] = ByteUtil.intToByte(list.size());
            for (final Bundle info : list) {
                array[++index] = ByteUtil.intToByte(info.getInt("type"));
                array[++index] = ByteUtil.intToByte(info.getInt("index"));
            }

            return array;

        } else if (cmd == 28) {
            final ArrayList<Bundle> list = getDataList(data);
            if (list == null || list.isEmpty()) return null;

            int total = list.size() * 4;
            final byte[] array = buildRequest(0x1501, 1 + total);

            //total index
            int index = 6;

            array[index] = ByteUtil.intToByte(list.size());
            for (final Bundle info : list) {
                array[++index] = ByteUtil.intToByte(info.getInt("type"));
                array[++index] = ByteUtil.intToByte(info.getInt("index"));

                final int temp = info.getInt("value");
                array[++index] = ByteUtil.lowByte(temp);
                array[++index] = ByteUtil.highByte(temp);
            }

            return array;

        } else if (cmd == 29) {
            if (data == null || !data.containsKey("data")) {
                return null;
            }

            final boolean[] array = data.getBooleanArray("data");
            if (array == null) return null;

            //the bitwise target
            int value = 0x0000;

            for (int i = 0; i < array.length; i++) {
                boolean on = array[i];
                if (!on) continue;

                //from low bit to high bit
                value |= 0x01 << i;
            }
            byte[] result = buildRequest(0x1500, 2);

            result[6] = ByteUtil.lowByte(value);
            result[7] = ByteUtil.highByte(value);

            return result;

        } else if (cmd == 30) {
            // This request uses id 0x1502 like cmd -19, but with a single zero payload byte.
            byte[] result = buildRequest(0x1502, 1);
            result[6] = 0x00;

            return result;
        }

        return null;
    }

    private static byte highByte(int value) {
        return ByteUtil.highByte(value);
    }

    /**
     * Returns null for bad arguments or fewer than 7 bytes; otherwise returns a list, which is
     * empty when the first frame is malformed.
     */
    public static ArrayList<Bundle> splitPackets(byte[] buffer, int offset, int count) {
        if (buffer == null) return null;

        if (offset < 0) return null;
        if (count < 1) return null;
        if (offset + count > buffer.length) return null;

        //each command should be at least 7 bytes
        if (count < 7) return null;
        if (buffer.length - offset < 7) return null;
        if (buffer.length < 7) return null;

        final ArrayList<Bundle> list = new ArrayList<>();
        final int end = offset + count;
        // Fewer bytes than the four header bytes left after a frame end the loop.
        while (offset + 4 <= end) {
            if (buffer[offset] != 0x05) break;

            //the second byte is either 0x5b or 0x5d
            byte type = buffer[offset + 1];
            if (type != 0x5b && type != 0x5d) break;

            //payload length word, low byte first
            final int length = ByteUtil.combineBytes(buffer[offset + 3], buffer[offset + 2]);
            // A malformed header stops the scan, because the next frame's start can't be located
            // without it.
            if (length < 2) break;

            //the frame is the payload plus the first four header bytes
            final int total = 4 + length;

            //the total command length is not fit
            if (offset + total > end) break;

            //format into a new packet
            final Bundle data = parseRange(buffer, offset, total);

            // Advancing before the null check skips a frame that parseRange rejects without ending
            // the loop.
            offset += total;

            //ignore invalid command
            if (data == null) continue;

            //add the command to the return list
            list.add(data);
        }

        return list;
    }

    /**
     * build a standard request frame (type 0x5a) with the given payload length
     */
    private static byte[] buildRequest(int cmd, int length) {
        return buildFrame(cmd, (byte) 0x5a, length);
    }

    /**
     * new bundle holding the command id under "cmd"
     */
    private static Bundle commandBundle(int cmd) {
        final Bundle bundle = new Bundle();
        bundle.putInt("cmd", cmd);
        return bundle;
    }
}
