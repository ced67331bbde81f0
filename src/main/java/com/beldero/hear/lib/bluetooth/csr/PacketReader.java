/*
 * Parses one received frame into its header words and payload, using the 8-byte header layout that
 * PacketBuilder writes. The constructor reads everything once. The accessors then classify the
 * frame as a command packet, an acknowledgement carrying a Status, or a specific command carrying
 * an EventType.
 */
package com.beldero.hear.lib.bluetooth.csr;

class PacketReader
{
    private int type;
    private int sequence;
    private byte[] payload;

    PacketReader(byte[] bytes, int length)
    {
        // Placeholder values, overwritten by parseFields.
        this.type = 32766;
        this.sequence = 0;
        this.payload = null;
        this.parseFields(bytes, length);
    }

    private int readUInt16(byte[] bytes, int offset)
    {
        int i = 0;

        try
        {
            // Big-endian; reading past the end yields 0 instead of throwing.
            i = ((bytes[offset] & 0xff) << 8) | (bytes[offset + 1] & 0xff);
        }
        catch (ArrayIndexOutOfBoundsException ignored)
        {
        }

        return i;
    }

    /**
     * Needs bytes to hold at least three and at least length bytes. Example: length 12 with flags
     * bit 0 set gives a 3-byte payload from offsets 8 to 10, leaving the checksum out.
     */
    private void parseFields(byte[] bytes, int length)
    {
        int delta = (bytes[2] & 1) != 0 ? 1 : 0;
        int payloadLength = length - 8;

        if (delta != 0)
        {
            --payloadLength;
        }

        this.type = this.readUInt16(bytes, 4);
        this.sequence = this.readUInt16(bytes, 6);

        this.payload = null;
        if (payloadLength > 0)
        {
            this.payload = new byte[payloadLength];
            for (int i = 0; i < this.payload.length; ++i)
            {
                this.payload[i] = bytes[i + 8];
            }
        }
    }

    public boolean isAcknowledgement()
    {
        // Bit 15 of the second header word is the acknowledgement flag; getSequence() masks it off.
        return (this.sequence & 0x8000) != 0;
    }

    public boolean isCommandId(int id)
    {
        // Compares the raw second header word, acknowledgement bit included.
        return this.isCommandPacket() && this.sequence == id;
    }

    public int byteAt(int index)
    {
        int value = 0;
        if (this.payload == null)
        {
            return value;
        }
        try
        {
            // Bytes are sign-extended, so 0x80 to 0xFF return negative. A frame without payload or
            // an out-of-range index gives 0.
            value = this.payload[index];
        }
        catch (ArrayIndexOutOfBoundsException ignored)
        {
        }
        return value;
    }

    public boolean isCommandPacket()
    {
        return this.type == 10;
    }

    /**
     * Only frames whose raw second word is exactly 16387 qualify, so the acknowledgement bit must
     * be clear. payload[0] selects the constant by position.
     */
    public PacketBuilder.EventType getEventType()
    {
        if (this.payload == null || this.payload.length == 0)
        {
            return null;
        }
        else if (!this.isCommandId(16387))
        {
            return null;
        }
        else
        {
            return PacketBuilder.EventType.fromIndex(this.payload[0]);
        }
    }

    public boolean isNonZeroByte(int index)
    {
        return this.byteAt(index) != 0;
    }

    public PacketBuilder.Status getStatus()
    {
        if (this.payload == null || this.payload.length == 0)
        {
            return null;
        }
        else if (!this.isAcknowledgement())
        {
            // Status comes only from acknowledgements, and a first payload byte of 0x80 or above
            // is negative and maps to null.
            return null;
        }
        else
        {
            return PacketBuilder.Status.fromIndex(this.payload[0]);
        }
    }

    public byte[] getPayload()
    {
        return payload;
    }

    /**
     * True when payload byte 1 is non-zero, including when it is negative.
     */
    public boolean hasFlagOne()
    {
        return this.isNonZeroByte(1);
    }

    public int getType()
    {
        return type;
    }

    public int getSequence()
    {
        return this.sequence & 32767;
    }

    public int getHeader()
    {
        return sequence;
    }
}
