/*
 * Derives authorization from hex-encoded card data and integer bitmasks. The hex string has a
 * 12-character prefix followed by 4-character fields. parseHexField reads one of those fields as a
 * 16-bit value, and extractPrefix cuts the string just after a given field. computeAuthMask
 * combines the license field with integer flags taken from a Bundle, and isAuthorized checks
 * feature bits against a license mask.
 */
package com.beldero.hear.lib.util;

import android.os.Bundle;
import android.text.TextUtils;

public final class AuthUtil {

    /**
     * Combines the license, the firmware function bits and, for idCode 1, the fk1 bits
     * into an authorization mask over the lower 16 bits.
     */
    public static int computeAuthMask(int idCode, Bundle cardInfo) {
        // Integer.MIN_VALUE serves as the missing-value marker here: the Bundle defaults below and
        // every parseHexField failure produce it.
        if (idCode == Integer.MIN_VALUE) return 0;

        if (cardInfo == null) return 0;
        int authFunc = cardInfo.getInt("authFunc", Integer.MIN_VALUE);
        // A missing authFunc comes back as Integer.MIN_VALUE, so this check rejects it together
        // with zero and negative values.
        if (authFunc < 1) return 0;

        int license = parseHexField(cardInfo.getString("license"), 0);
        // A license field that is short or not valid hex parses to Integer.MIN_VALUE, so this
        // check rejects it as well.
        if (license < 1) return 0;

        int fk1 = cardInfo.getInt("fk1", Integer.MIN_VALUE);

        cardInfo.getInt("fk2", Integer.MIN_VALUE);

        // Only idCode 1 requires fk1 and folds it into the mask.
        if (idCode == 1) {
            if (fk1 < 1) return 0;
        }

        int mask = 0;
        // Only bits 0..15 are combined, so the mask is the AND of the inputs' lower 16 bits. For
        // example, license 0x0007 and authFunc 0x0005 give 0x0005, and with idCode 1 and fk1
        // 0x0004 the result is 0x0004.
        for (int i = 0; i < 16; i++) {
            int movedBit = 1 << i;

            int tmp = license & movedBit;
            tmp = tmp & (authFunc & movedBit);
            if (idCode == 1) {
                tmp = tmp & (movedBit & fk1);
            }
            mask |= tmp;
        }
        return mask;
    }

    /**
     * Parses the two-byte hex field of the given type that follows the 6-byte prefix.
     */
    public static int parseHexField(String hexStr, int idType) {
        if (TextUtils.isEmpty(hexStr)) return Integer.MIN_VALUE;
        final int strLen = hexStr.length();

        // Offsets count hex characters at two per byte, so the 6-byte prefix spans 12 characters.
        int offset = BaseUtil.twice(6);
        if (strLen <= offset) return Integer.MIN_VALUE;

        int position = -1;

        // idType 0, 1 and 2 start at characters 12, 16 and 20. Any other type leaves position at
        // -1 and returns the marker.
        if (idType == 0) {
            position = offset;
        }
        if (idType == 1) {
            position = offset + BaseUtil.twice(2);
        }
        if (idType == 2) {
            position = offset + BaseUtil.twice(4);
        }

        if (position > strLen) return Integer.MIN_VALUE;
        if (position < 0) return Integer.MIN_VALUE;

        // Each field is 2 bytes, so 4 hex characters are parsed. For example, a 16-character
        // string with idType 0 parses characters 12..15, and "00FF" there gives 255.
        int endPos = position + BaseUtil.twice(2);

        if (endPos > strLen) return Integer.MIN_VALUE;

        int value = Integer.MIN_VALUE;
        // Non-hex text makes parseInt throw NumberFormatException, which is caught, so the method
        // still returns Integer.MIN_VALUE.
        try {
            value = Integer.parseInt(hexStr.substring(position, endPos), 16);
        } catch (RuntimeException e) {
            e.printStackTrace();
        }

        return value;
    }

    /**
     * Returns true only when licenseCode is positive and contains every bit of featureCode. For
     * example, 0x0F against 0x05 gives true and against 0x10 gives false, while a featureCode of 0
     * passes for any positive license.
     */
    public static boolean isAuthorized(int licenseCode, int featureCode) {
        final int result = licenseCode & featureCode;
        Logger.log("AuthUtil", "isAuth: result=" + result);
        if (licenseCode <= 0) return false;
        return result == featureCode;
    }

    /**
     * Keeps the 12 prefix characters plus the fields up to and including the one for idType 0, 1
     * or 2, which is 16, 20 or 24 characters. Any other type keeps just 12, and a shorter string
     * yields null.
     */
    public static String extractPrefix(String hexStr, int idType) {
        if (TextUtils.isEmpty(hexStr)) return null;

        int offset = BaseUtil.twice(6);
        if (idType == 0) {
            offset += BaseUtil.twice(2);
        }
        if (idType == 1) {
            offset += BaseUtil.twice(4);
        }
        if (idType == 2) {
            offset += BaseUtil.twice(6);
        }

        return hexStr.length() >= offset ? hexStr.substring(0, offset) : null;
    }
}
