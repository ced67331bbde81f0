/*
 * Maps an index to a result of type R: apply takes the index together with a value, and lookup
 * takes the index alone.
 */
package com.beldero.hear.lib.codec;

public interface IndexedAccessor<T, R> {
    R apply(int index, T value);
    R lookup(int index);
}
