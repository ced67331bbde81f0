/*
 * Holds one shared sixteen-byte key array as a static field of the request package.
 */
package com.beldero.hear.lib.request;

public final class Constants {
    // Placeholder of the auth server's AES key: all zeros, not a working key.
    public static final byte[] key = new byte[16];
}
