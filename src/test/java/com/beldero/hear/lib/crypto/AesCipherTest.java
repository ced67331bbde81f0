/*
 * Checks AesCipher round trips. An instance keeps the IV of its last encryption, and that IV,
 * passed to another instance, lets it decrypt. Failures (a bad key length, or no IV when
 * decrypting) come back as null rather than as an exception.
 */
package com.beldero.hear.lib.crypto;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertNull;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.nio.charset.StandardCharsets;

/**
 * AES/CBC with Base64 text: what one instance encrypts, it (or one given the IV) decrypts.
 */
@RunWith(RobolectricTestRunner.class)
public class AesCipherTest {
    /**
     * 16 ASCII bytes, the AES-128 key length.
     */
    private static final byte[] KEY = "0123456789abcdef".getBytes(StandardCharsets.US_ASCII);
    /**
     * The non-ASCII characters check that the text survives conversion to bytes and back, not just
     * ASCII.
     */
    private static final String TEXT = "mac=00:11:22:33:44:55 \u00e9\u4e2d";

    @Test
    public void roundTripWithTheIvOfTheLastEncryption() {
        AesCipher a = new AesCipher();
        String sealed = a.encrypt(TEXT, KEY);
        assertNotEquals(TEXT, sealed);
        assertEquals(TEXT, a.decrypt(sealed, KEY));
        // The IV from getIv is all a fresh instance needs besides the key.
        assertEquals(TEXT, new AesCipher().setIv(a.getIv()).decrypt(sealed, KEY));
        // a fresh instance picks a new IV, so the same text seals differently
        assertNotEquals(sealed, new AesCipher().encrypt(TEXT, KEY));
        // so does the next encryption on the same instance, and after a reset it still works
        String again = a.encrypt(TEXT, KEY);
        assertNotEquals(sealed, again);
        assertEquals(TEXT, a.decrypt(again, KEY));
        // After reset, an encryption and a decryption on the same instance still pair up.
        a.reset();
        assertEquals(TEXT, a.decrypt(a.encrypt(TEXT, KEY), KEY));
    }

    @Test
    public void aGivenIvSealsTheSameWayAndAWrongKeyOrBadKeyGivesNull() {
        // A fixed IV makes encryption repeatable, which the next assertion relies on.
        byte[] iv = new byte[16];
        iv[0] = 7;
        String sealed = new AesCipher().setIv(iv).encrypt(TEXT, KEY);
        assertEquals(sealed, new AesCipher().setIv(iv).encrypt(TEXT, KEY));
        // a wrong key fails the padding check (or, rarely, gives other text)
        String wrong = new AesCipher().setIv(iv).decrypt(sealed, "fedcba9876543210".getBytes());
        assertNotEquals(TEXT, wrong);
        // A 5-byte key is not a valid AES key length, so encrypt returns null.
        assertNull(new AesCipher().encrypt(TEXT, new byte[5]));
        assertNull(new AesCipher().decrypt(sealed, KEY)); // no IV
    }
}
