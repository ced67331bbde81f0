/*
 * Writes whole byte packets, optionally into a numbered slot, places typed values at offsets and
 * releases slots, and each call reports success as a boolean.
 */
package com.beldero.hear.lib.codec;

public interface PacketWriter<T> {
    boolean write(byte[] packet);
    boolean writeAt(byte[] packet, int slotIndex);
    boolean put(int offset, T value);
    boolean release(int slotIndex);
}
