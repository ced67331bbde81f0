/*
 * Returns age-based reference values: a heart-rate range string, a blood-pressure string that also
 * depends on the male flag, per-frequency gain Bundles, and a two-decimal estimate. All four
 * return null for a NaN age. The first two round the age to a whole number, while gainBundles and
 * estimateTarget use it as given.
 */
package com.beldero.hear.lib.util;

import android.os.Bundle;
import android.util.SparseIntArray;

import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.Locale;

public final class VitalsCalculator {

  /**
   * Calculates the normal range of heart rate based on age
   */
  public static String heartRateRange(double age) {
    if (Double.isNaN(age)) {
      return null;
    }
    // Going through the decimal string of age with HALF_DOWN rounding sends exact halves down. So
    // 25.5 becomes 25 ("70-73"), while 25.6 becomes 26 ("71-74").
    BigDecimal ageDecimal = new BigDecimal("" + age);
    ageDecimal = ageDecimal.setScale(0, BigDecimal.ROUND_HALF_DOWN);
    int ageInt = ageDecimal.intValue();
    // Ages above 65 keep this default, the same value as the band up to 25.
    String bps = "70-73";
    if (ageInt <= 25) {
      bps = "70-73";
    } else if (ageInt <= 35) {
      bps = "71-74";
    } else if (ageInt <= 45) {
      bps = "71-75";
    } else if (ageInt <= 55) {
      bps = "72-76";
    } else if (ageInt <= 65) {
      bps = "72-75";
    }
    return bps;
  }

  /**
   * Calculates the normal range of blood pressure based on age
   *
   * @param age age
   */
  public static String bloodPressure(double age, boolean male) {
    if (Double.isNaN(age)) {
      return null;
    }
    BigDecimal ageDecimal = new BigDecimal("" + age);
    // The same HALF_DOWN rounding applies, so 20.5 falls in the band up to 20.
    ageDecimal = ageDecimal.setScale(0, BigDecimal.ROUND_HALF_DOWN);
    int ageInt = ageDecimal.intValue();
    // This default is returned for non-male ages up to 20; every other band sets a value for both
    // cases.
    String bps = "110/70";
    if (ageInt <= 20) {
      if (male) {
        bps = "115/73";
      }
    } else if (ageInt <= 25) {
      if (male) {
        bps = "115/73";
      } else {
        bps = "110/71";
      }
    } else if (ageInt <= 30) {
      if (male) {
        bps = "115/75";
      } else {
        bps = "112/73";
      }
    } else if (ageInt <= 35) {
      if (male) {
        bps = "117/76";
      } else {
        bps = "114/74";
      }
    } else if (ageInt <= 40) {
      if (male) {
        bps = "120/80";
      } else {
        bps = "116/77";
      }
    } else if (ageInt <= 45) {
      if (male) {
        bps = "124/81";
      } else {
        bps = "122/78";
      }
    } else if (ageInt <= 50) {
      if (male) {
        bps = "128/82";
      } else {
        bps = "128/79";
      }
    } else if (ageInt <= 55) {
      if (male) {
        bps = "134/84";
      } else {
        bps = "134/80";
      }
    } else if (ageInt <= 60) {
      if (male) {
        bps = "137/84";
      } else {
        bps = "139/82";
      }
    } else {
      if (male) {
        bps = "148/86";
      } else {
        bps = "145/83";
      }
    }
    return bps;
  }

  /**
   * Calculates the hearing gain bundles based on age and hearing threshold
   */
  public static ArrayList<Bundle> gainBundles(double age, boolean male, int[] limitFreq) {
    if (Double.isNaN(age)) {
      return null;
    }
    // limitFreq, when given, filters which frequencies are returned; null keeps all nine and an
    // empty array keeps none.
    ArrayList<Integer> limitList = null;
    if (limitFreq != null) {
      limitList = new ArrayList<>();
      for (int freq : limitFreq) {
        limitList.add(freq);
      }
    }
    SparseIntArray gains = new SparseIntArray();
    // Bands compare the raw age with inclusive lower bounds, so 69.9 falls in the 60 band without
    // rounding.
    if (age >= 70) {
      gains.put(250, male ? 20 : 20);
      gains.put(500, male ? 21 : 21);
      gains.put(1000, male ? 22 : 22);
      gains.put(2000, male ? 30 : 30);
      gains.put(4000, male ? 50 : 40);
      gains.put(8000, male ? 59 : 52);
      gains.put(12500, male ? 92 : 92);
    } else if (age >= 60) {
      gains.put(250, male ? 16 : 15);
      gains.put(500, male ? 17 : 15);
      gains.put(1000, male ? 17 : 17);
      gains.put(2000, male ? 21 : 20);
      gains.put(4000, male ? 33 : 25);
      gains.put(8000, male ? 49 : 30);
      gains.put(12500, male ? 83 : 73);
    } else if (age >= 50) {
      gains.put(250, male ? 13 : 14);
      gains.put(500, male ? 11 : 12);
      gains.put(1000, male ? 12 : 11);
      gains.put(2000, male ? 14 : 13);
      gains.put(4000, male ? 27 : 22);
      gains.put(8000, male ? 33 : 21);
      gains.put(12500, male ? 50 : 63);
    } else if (age >= 40) {
      gains.put(250, male ? 12 : 12);
      gains.put(500, male ? 10 : 10);
      gains.put(1000, male ? 10 : 10);
      gains.put(2000, male ? 10 : 11);
      gains.put(4000, male ? 19 : 14);
      gains.put(8000, male ? 21 : 18);
      gains.put(12500, male ? 42 : 39);
    } else if (age >= 30) {
      gains.put(250, male ? 9 : 11);
      gains.put(500, male ? 8 : 8);
      gains.put(1000, male ? 8 : 7);
      gains.put(2000, male ? 7 : 7);
      gains.put(4000, male ? 11 : 7);
      gains.put(8000, male ? 13 : 8);
      gains.put(12500, male ? 32 : 22);
    } else if (age >= 20) {
      gains.put(250, male ? 9 : 9);
      gains.put(500, male ? 8 : 7);
      gains.put(1000, male ? 8 : 6);
      gains.put(2000, male ? 5 : 5);
      gains.put(4000, male ? 8 : 6);
      gains.put(8000, male ? 8 : 7);
      gains.put(12500, male ? 19 : 10);
    } else {
      gains.put(250, male ? 9 : 11);
      gains.put(500, male ? 9 : 10);
      gains.put(1000, male ? 8 : 8);
      gains.put(2000, male ? 6 : 8);
      gains.put(4000, male ? 7 : 8);
      gains.put(8000, male ? 7 : 9);
      gains.put(12500, male ? 27 : 20);
    }
    // 64 copies the 250 value and 12000 copies the 12500 value, giving nine frequencies in all.
    gains.put(64, gains.get(250));
    gains.put(12000, gains.get(12500));
    ArrayList<Bundle> gainBundles = new ArrayList<>();
    // SparseIntArray keeps its keys ascending, so bundles come out ordered 64, 250, ..., 12000,
    // 12500. Each bundle uses the "freq" and "gain" keys that FittingCalculator reads.
    for (int i = 0; i < gains.size(); i++) {
      int freq = gains.keyAt(i);
      if (limitList == null || limitList.contains(freq)) {
        Bundle bundle = new Bundle();
        bundle.putInt("freq", freq);
        bundle.putDouble("gain", gains.get(freq));
        gainBundles.add(bundle);
      }
    }
    return gainBundles;
  }

  /**
   * Subtracts 0.7 per year from 209 when male or from 207 otherwise, and Locale.UK fixes a dot as
   * the decimal separator. Example: male at age 40 gives 209 - 28 = "181.00".
   */
  public static String estimateTarget(double age, boolean male) {
    return Double.isNaN(age) ? null : String.format(Locale.UK, "%.2f",
        (male ? 209 : 207) - 0.7 * age);
  }
}
