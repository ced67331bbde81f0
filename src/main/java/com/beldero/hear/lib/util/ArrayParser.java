/*
 * Converts strings to doubles and ints, and comma-separated strings to arrays of them. Each empty
 * or unparsable value is replaced by the caller's default. The array methods split the input and
 * pass every piece to the single-value parser of the same type.
 */
package com.beldero.hear.lib.util;

import android.text.TextUtils;

public final class ArrayParser {

  public static double parseDoubleOr(String value, double defVal) {
    if (TextUtils.isEmpty(value)) return defVal;
    try {
      return Double.parseDouble(value);
    } catch (NumberFormatException e) {
      e.printStackTrace();
      return defVal;
    }
  }

  public static int parseIntOr(String value, int defVal) {
    if (TextUtils.isEmpty(value)) return defVal;
    try {
      return Integer.parseInt(value);
    } catch (NumberFormatException e) {
      e.printStackTrace();
      return defVal;
    }
  }

  public static double[] parseDoubleArray(String values, double defVal) {
    if (values == null) return null;
    // Only the whole string is trimmed. split drops trailing empty pieces, so "1,,3" gives {1,
    // defVal, 3} and "1,2," gives two elements.
    String[] sArr = values.trim().split(",");
    double[] output = new double[sArr.length];
    for (int i = 0; i < output.length; i++) {
      output[i] = parseDoubleOr(sArr[i], defVal);
    }
    return output;
  }

  public static int[] parseIntArray(String values, int defVal) {
    if (values == null) return null;
    String[] sArr = values.trim().split(",");
    int[] output = new int[sArr.length];
    for (int i = 0; i < output.length; i++) {
      output[i] = parseIntOr(sArr[i], defVal);
    }
    return output;
  }
}
