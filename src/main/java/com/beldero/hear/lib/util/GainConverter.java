package com.beldero.hear.lib.util;

public final class GainConverter {

  /**
   * Divides {@code x} by the linear factor of {@code ref} dB
   *
   * @param x   linear value
   * @param ref reference in dB
   * @return scaled value
   */
  private static double scaleGain(double x, double ref) {
    // Equals x / 10^(ref / 20); for example, x = 100 and ref = 20 give 10.
    return Math.pow(10, Math.log10(x) - ref / 20);
  }

  public static double dbToGain(double val, double gainMax, double dBHL) {
    return Math.pow(10, val / 20 + Math.log10(scaleGain(gainMax, dBHL)));
  }

  public static double gainToDb(double val, double gainMax, double dBHL) {
    // This is the inverse of dbToGain for the same gainMax and dBHL.
    return 20 * Math.log10(val / scaleGain(gainMax, dBHL));
  }
}
