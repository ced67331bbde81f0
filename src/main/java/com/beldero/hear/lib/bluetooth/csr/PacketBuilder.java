/*
 * Builds outgoing frames and decodes status and event codes by position. Every frame starts with
 * an 8-byte header: 0xFF, 0x01, the flags byte, the payload length, then cmd and seq each as two
 * big-endian bytes. The payload follows, plus one XOR checksum byte when flags bit 0 is set. All
 * buildFrame overloads end in the five-argument form.
 */
package com.beldero.hear.lib.bluetooth.csr;

import com.beldero.hear.lib.bluetooth.csr.exception.PacketException;

class PacketBuilder
{
    /**
     * Masking to 0xff makes negative bytes print as two digits, so -1 gives FF.
     */
    public static String toHexByte(byte b)
    {
        return String.format("%02X", b & 0xff);
    }

    public static String toHexShort(int b)
    {
        return String.format("%04X", b & 0xffff);
    }

    /**
     * Codes map by declaration order through fromIndex, so reordering or inserting constants
     * changes what each wire value means. Out-of-range values give null.
     */
    public enum Status
    {
        SUCCESS,
        NOT_SUPPORTED,
        NOT_AUTHENTICATED,
        INSUFFICIENT_RESOURCES, AUTHENTICATING,
        INVALID_PARAMETER,
        INCORRECT_STATE,
        IN_PROGRESS;

        private static final Status[] CONSTANTS = Status.values();

        public static Status fromIndex(int i)
        {
            return i >= 0 && i < CONSTANTS.length ? CONSTANTS[i] : null;
        }
    }

    public static byte[] buildFrame(int cmd, int seq) throws PacketException
    {
        return buildFrame(cmd, seq, null);
    }

    public static byte[] buildFrame(int cmd, int seq, byte[] payload) throws PacketException
    {
        return buildFrame(cmd, seq, payload, (byte) 0x0);
    }

    public static byte[] buildFrame(int cmd, int seq, byte[] payload, byte flags) throws PacketException
    {
        return buildFrame(cmd, seq, payload, payload == null ? 0 : payload.length, flags);
    }

    public static byte[] buildFrame(int cmd, int seq, byte[] payload, int length) throws PacketException
    {
        return buildFrame(cmd, seq, payload, length, (byte) 0x0);
    }

    public static byte[] buildFrame(int cmd, int seq, byte[] payload, int length, byte flags) throws PacketException
    {
        // Length is capped at 254, and payload must hold at least length bytes or the copy loop
        // throws.
        if (length > 254)
        {
            throw new PacketException(PacketException.Reason.ILLEGAL_ARGUMENTS_PAYLOAD_LENGTH_TOO_LONG);
        }

        int headerLength = 8;
        // Example: cmd 0x0102, seq 5, two payload bytes and flags 1 give 11 bytes, the last being
        // the XOR of the first ten.
        int checksumLength = flags & 1;
        byte[] bytes = new byte[length + headerLength + checksumLength]; //set length of byte array
        byte checksum = 0;
        int offsetPayload = 8;

        bytes[0] = -1;
        bytes[1] = 1;
        bytes[2] = flags;
        bytes[3] = (byte) length;
        bytes[4] = (byte) (cmd >> 8);
        bytes[5] = (byte) cmd;
        bytes[6] = (byte) (seq >> 8);
        bytes[7] = (byte) seq;

        for (int i = 0; i < length; ++i)
        {
            bytes[i + offsetPayload] = payload[i];
        }

        if (checksumLength != 0)
        {
            // Stops before the last slot, which still holds zero, so the checksum covers header
            // and payload only.
            for (int i = 0; i < bytes.length - 1; ++i)
            {
                checksum ^= bytes[i];
            }

            bytes[bytes.length - 1] = checksum;
        }

        return bytes;
    }

    /**
     * Ordinal order is the wire code, as with Status.
     */
    public enum EventType
    {
        START,
        RSSI_LOW_THRESHOLD,
        RSSI_HIGH_THRESHOLD,
        BATTERY_LOW_THRESHOLD,
        BATTERY_HIGH_THRESHOLD,
        DEVICE_STATE_CHANGED,
        PIO_CHANGED,
        DEBUG_MESSAGE,
        BATTERY_CHARGED, CHARGER_CONNECTION, CAPSENSE_UPDATE, USER_ACTION, SPEECH_RECOGNITION, AV_COMMAND, REMOTE_BATTERY_LEVEL, KEY, DFU_STATE, UART_RECEIVED_DATA, VMU_PACKET;
        private static final EventType[] CONSTANTS = EventType.values();


        public static EventType fromIndex(int i)
        {
            return i >= 0 && i < CONSTANTS.length ? CONSTANTS[i] : null;
        }
    }
}
