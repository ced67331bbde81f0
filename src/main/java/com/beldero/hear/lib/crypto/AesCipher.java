/*
 * Encrypts and decrypts strings with AES/CBC/PKCS5Padding, by default as Base64 text. Each
 * encryption stores the IV it used in a field. A later decrypt on the same instance uses the IV
 * from the most recent encrypt or setIv. Any failure returns null.
 */
package com.beldero.hear.lib.crypto;

import com.beldero.hear.lib.codec.Resettable;

import javax.crypto.Cipher;
import javax.crypto.spec.IvParameterSpec;
import javax.crypto.spec.SecretKeySpec;

/**
 * aes 加密/解密
 */
public final class AesCipher implements Resettable {
    private byte[] iv = null; // 加密随机向量
    private boolean ivGiven = false; // iv came from setIv and serves the next encryption only
    private boolean useBase64 = true; //结果转化为Base64编码
    private String charset = "UTF-8";

    private String encryptWithIv(String text, byte[] password, byte[] iv) {
        try {
            SecretKeySpec key = new SecretKeySpec(password, "AES");
            Cipher cipher = Cipher.getInstance("AES/CBC/PKCS5Padding");
            if (iv == null) {
                cipher.init(Cipher.ENCRYPT_MODE, key);   //使用系统生成的 iv-pair
            } else {
                cipher.init(Cipher.ENCRYPT_MODE, key, new IvParameterSpec(iv));   //使用指定的 iv-pair
            }
            this.iv = cipher.getIV();   //记录加密随机向量，用于解密
            byte[] result = cipher.doFinal(text.getBytes(charset));
            return useBase64 ? Base64Util.encodeBase64(result) : new String(result, charset);
        } catch (Exception e) {
            // Every failure, such as a key that is not 16, 24 or 32 bytes, reaches the caller only
            // as null.
            return null;
        }
    }

    public AesCipher setIv(byte[] iv) {
        this.iv = iv;
        ivGiven = true;
        return this;
    }

    /**
     * Uses the IV given by setIv once; without one, each encryption gets a new IV.
     */
    public String encrypt(String text, byte[] password) {
        // The flag is cleared before encrypting, so only the next call uses the given IV; this.iv
        // keeps that IV until encryptWithIv replaces it with the IV actually used.
        byte[] given = ivGiven ? iv : null;
        ivGiven = false;
        return encryptWithIv(text, password, given);
    }

    public byte[] getIv() {
        return iv;
    }

    public String decrypt(String text, byte[] password) {
        try {
            byte[] encrypted = useBase64 ? Base64Util.decodeBase64(text) : text.getBytes(charset);
            Cipher cipher = Cipher.getInstance("AES/CBC/PKCS5Padding");
            // Uses whatever IV the field holds; after reset, or before any encrypt or setIv, it is
            // null, the spec cannot be built and null is returned.
            cipher.init(Cipher.DECRYPT_MODE, new SecretKeySpec(password, "AES"), new IvParameterSpec(iv));
            byte[] result = cipher.doFinal(encrypted);
            return new String(result, charset);
        } catch (Exception e) {
            return null;
        }
    }


    @Override
    public void reset() {
        charset = "UTF-8";
        iv = null;
    }
}
