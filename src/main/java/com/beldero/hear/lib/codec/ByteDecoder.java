/*
 * Turns a slice of a byte array, given by offset and length, into a value of type T.
 */
package com.beldero.hear.lib.codec;

public interface ByteDecoder<T> {
    T decode(byte[] data, int offset, int length);
}
