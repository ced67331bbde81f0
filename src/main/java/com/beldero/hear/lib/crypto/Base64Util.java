/*
 * Wraps Android's Base64 with DEFAULT flags, so encoded text carries line breaks and decoding
 * accepts them.
 */
package com.beldero.hear.lib.crypto;

import android.util.Base64;

/**
 * base64编码工具类
 */
public final class Base64Util {

    /**
     * 对字节数组进行Base64编码
     */
    public static String encodeBase64(byte[] data) {
        return Base64.encodeToString(data, Base64.DEFAULT);
    }

    /**
     * 对字符串进行Base64解码
     */
    public static byte[] decodeBase64(String data) {
        return Base64.decode(data, Base64.DEFAULT);
    }

}
