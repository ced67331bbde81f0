/*
 * Converts between Bundles and the payload bytes of a handful of commands. parseBundles reads a
 * count byte followed by four-byte records into type, index and value Bundles. encode picks a byte
 * layout by command number and returns null for commands without a payload, for missing input and
 * for unknown commands. List-based commands take their entries from a parcelable Bundle list under
 * the data key, which extractDataList filters first. Byte conversions go through the ByteUtil
 * wrappers at the bottom.
 */
package com.beldero.hear.lib.bluetooth.csr;

import android.os.Bundle;
import android.util.Log;

import com.beldero.hear.lib.util.ByteUtil;

import java.util.ArrayList;

class PacketCodec
{
    /**
     * Byte 0 is not read, byte 1 is the record count, and records of type, index and a two-byte
     * value start at offset 2, so with count 2 they sit at 2 to 5 and 6 to 9. Count is a signed
     * byte, so values from 0x80 up are negative and, like zero, return null.
     */
    static ArrayList<Bundle> parseBundles(byte[] bytes)
    {
        // null object
        if ((bytes == null) || (bytes.length < 6)) return null;

        // count
        byte count = bytes[1];

        // safe
        if (count < 1) return null;

        int type;
        int index;
        int value;

        // loop
        ArrayList<Bundle> bundles = new ArrayList<>();
        // Stops after count records even if more bytes follow. Type and index are sign-extended
        // from bytes.
        for (int mpos = 2; mpos < bytes.length; mpos += 4)
        {
            // safe
            if (bundles.size() >= count) break;

            // value
            type = bytes[mpos + 0];
            index = bytes[mpos + 1];
            value = joinBytes(bytes[mpos + 2], bytes[mpos + 3]);

            Bundle bundle = new Bundle();
            {
                bundle.putInt(ConstDef.KEY_TYPE, type);
                bundle.putInt(ConstDef.KEY_INDEX, index);
                bundle.putInt(ConstDef.KEY_VALUE, value);
            }
            bundles.add(bundle);
        }

        return bundles;
    }

    static byte[] encode(int cmd, Bundle arg)
    {
        // data does not exist
        if (cmd == ConstDef.CMD_init)
        {
            // Both single-byte commands send KEY_DATA as one byte and return null, not a zero
            // byte, when the key is absent.
            return (arg == null) || !arg.containsKey(ConstDef.KEY_DATA) ? null : new byte[]{
                    byteOf(arg.getInt(ConstDef.KEY_DATA, 0)),
            };
        }

        // data does not exist
        if (cmd == ConstDef.CMD_SINGLE_BYTE)
        {
            return (arg == null) || !arg.containsKey(ConstDef.KEY_DATA) ? null : new byte[]{
                    byteOf(arg.getInt(ConstDef.KEY_DATA, 0)),
            };
        }

        // no payload
        if (cmd == ConstDef.CMD_NR)
        {
            return null;
        }

        // no payload
        if (cmd == ConstDef.CMD_BS)
        {
            return null;
        }

        // data list null
        if (cmd == ConstDef.CMD_INDEX_LIST)
        {
            ArrayList<Bundle> pckts = extractDataList(arg);
            if ((pckts == null) || pckts.isEmpty()) return null;

            int count = pckts.size();

            // Example: two entries give 7 bytes: count 2, two type/index pairs, then num and
            // delay, which default to 0.
            byte[] bytes = new byte[((count * 2) + 3)]; // count, type/index pairs, num, delay
            int mpos = 0;

            // size
            bytes[mpos++] = byteOf(count);

            // fill data
            int type;
            int index;
            for (Bundle pckt : pckts)
            {
                type = pckt.getInt(ConstDef.KEY_TYPE);
                index = pckt.getInt(ConstDef.KEY_INDEX);

                bytes[mpos++] = byteOf(type);
                bytes[mpos++] = byteOf(index);
            }
            // num, delay
            bytes[mpos++] = byteOf(arg.getInt(ConstDef.KEY_NUM, 0));
            bytes[mpos++] = byteOf(arg.getInt(ConstDef.KEY_DELAY, 0));

            return bytes;
        }

        // data list null
        if (cmd == ConstDef.CMD_VALUE_LIST)
        {
            ArrayList<Bundle> pckts = extractDataList(arg);
            if ((pckts == null) || pckts.isEmpty()) return null;

            int count = pckts.size();

            // type, index, value0, value1
            byte[] bytes = new byte[((4 * count) + 2)];
            // Each entry takes four bytes after the count byte: type, index, then value through
            // lowByte and highByte. One trailing byte of 1 closes the payload, so two entries give
            // 10 bytes.
            int mpos = 0;

            // size
            bytes[mpos++] = byteOf(count);

            int type;
            int index;
            int value;
            for (Bundle pckt : pckts)
            {
                type = pckt.getInt(ConstDef.KEY_TYPE);
                index = pckt.getInt(ConstDef.KEY_INDEX);
                value = pckt.getInt(ConstDef.KEY_VALUE);

                // <- type, index
                bytes[mpos++] = byteOf(type);
                bytes[mpos++] = byteOf(index);

                // <- value
                bytes[mpos++] = lowByte(value);
                bytes[mpos++] = highByte(value);

                // Logging only. Index 0 and 1 are labelled upper and lower, and any other index is
                // printed as index plus 78, so index 2 reads 80dB time.
                if (type == ConstDef.TYPE_DB_TIME)
                {
                    String msg;

                    switch (index)
                    {
                        case 0:
                            msg = "dB time upper=" + value;
                            break;

                        case 1:
                            msg = "dB time lower=" + value;
                            break;

                        default:
                            msg = (index + 78) + "dB time=" + value;
                            break;

                    }
                    Log.d("UH_PACKET_SAFE", msg);
                }
            }

            // trailing flag
            bytes[mpos++] = 1;

            return bytes;
        }

        // bool null ?
        if (cmd == ConstDef.CMD_FLAGS)
        {
            // Always returns two bytes built from value 0 when arg is null or the array is missing
            // or empty.
            boolean[] bools = (arg == null) ? null : arg.getBooleanArray(ConstDef.KEY_DATA);

            // one bit per flag
            boolean b;
            int value = 0;
            if ((bools != null) && (bools.length > 0))
            {
                // Entry i sets bit i, so {true, false, true} gives value 5. Java masks int shift
                // counts to five bits, so entry 32 sets bit 0 again.
                for (int i = 0; i < bools.length; ++i)
                {
                    b = bools[i];
                    if (!b) continue;

                    // update
                    value |= (1 << i);
                }
            }

            return new byte[]{lowByte(value), highByte(value),};
        }

        // fixed payload
        if (cmd == ConstDef.CMD_EMPTY_INDEX_LIST)
        {
            // A fixed single zero byte, whatever arg holds.
            return new byte[]{
                    0,
            };
        }

        return null;
    }

    private static byte highByte(int b)
    {
        return ByteUtil.highByte(b);
    }

    private static byte lowByte(int b)
    {
        return ByteUtil.lowByte(b);
    }

    private static byte byteOf(int b)
    {
        return ByteUtil.intToByte(b);
    }

    private static int joinBytes(byte b1, byte b2)
    {
        return ByteUtil.combineBytes(b1, b2);
    }

    /**
     * Returns a new list without null entries, or null when arg is null or empty or its data list
     * is missing or empty. The result can still be empty if every entry was null, which callers
     * check.
     */
    private static ArrayList<Bundle> extractDataList(Bundle arg)
    {
        // cmd, data null
        if ((arg == null) || arg.isEmpty()) return null;

        // data list null
        ArrayList<Bundle> bundleList = arg.getParcelableArrayList(ConstDef.KEY_DATA);
        if ((bundleList == null) || bundleList.isEmpty()) return null;

        ArrayList<Bundle> arrayList = new ArrayList<>();

        // loop
        for (Bundle bundle : bundleList)
        {
            // pckt null
            if (bundle == null) continue;

            arrayList.add(bundle);
        }

        return arrayList;
    }

    private static class ConstDef
    {
        static final int CMD_init = 0x1F;
        static final int CMD_SINGLE_BYTE = 0x20;

        static final int CMD_NR = 0x21;
        static final int CMD_BS = 0x22;

        static final int CMD_FLAGS = 0x1D;

        static final int CMD_EMPTY_INDEX_LIST = 0x1E;
        static final int CMD_INDEX_LIST = -19;
        static final int CMD_VALUE_LIST = 0x1C;

        /**
         * Entry type that turns on dB time logging in the value-list encoder.
         */
        static final int TYPE_DB_TIME = 3;

        static final String KEY_DATA = "data";

        static final String KEY_TYPE = "type";
        static final String KEY_INDEX = "index";
        static final String KEY_VALUE = "value";
        static final String KEY_NUM = "num";
        static final String KEY_DELAY = "delay";
    }
}
