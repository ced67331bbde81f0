/*
 * Checks VitalsCalculator's typical hearing thresholds and vitals for an age and gender. The
 * curve() helper formats the threshold Bundles as "freq:gain" pairs. The tests show that the age
 * band picks the curve, that a frequency grid limits its points and that a NaN age gives null.
 */
package com.beldero.hear.lib.util;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;

import android.os.Bundle;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.util.ArrayList;

/**
 * The photo test's report: typical thresholds and vitals for an age and gender.
 */
@RunWith(RobolectricTestRunner.class)
public class VitalsCalculatorTest {
    private static String curve(double age, boolean male, int[] limit) {
        StringBuilder s = new StringBuilder();
        ArrayList<Bundle> list = VitalsCalculator.gainBundles(age, male, limit);
        // The cast cuts each gain to a whole number, so the expected strings hold whole dB only.
        for (Bundle b : list) s.append(b.getInt("freq")).append(':').append((int) b.getDouble("gain")).append(' ');
        return s.toString().trim();
    }

    @Test
    public void thresholdsFollowTheDecadeBandLimitedToTheTestGrid() {
        int[] grid4 = {250, 500, 1000, 2000, 4000, 8000, 12000};
        assertEquals("250:12 500:10 1000:10 2000:10 4000:19 8000:21 12000:42", curve(45, true, grid4));
        assertEquals("250:15 500:15 1000:17 2000:20 4000:25 8000:30 12000:73", curve(69.9, false, grid4));
        // A null grid returns the full table, including 64 and 12500 Hz, which GRID4 leaves out.
        assertEquals("64:20 250:20 500:21 1000:22 2000:30 4000:50 8000:59 12000:92 12500:92",
                curve(70, true, null));
        // An empty grid gives an empty list, not null.
        assertEquals("", curve(30, true, new int[0]));
        assertNull(VitalsCalculator.gainBundles(Double.NaN, true, null));
    }

    @Test
    public void vitalsRoundTheAgeHalfDownAndPickTheirBand() {
        // 20.5 rounds down to 20 and 20.6 up to 21, and that one year changes the diastolic value
        // by 1.
        assertEquals("110/70", VitalsCalculator.bloodPressure(20.5, false));
        assertEquals("110/71", VitalsCalculator.bloodPressure(20.6, false));
        assertEquals("120/80", VitalsCalculator.bloodPressure(40, true));
        assertEquals("145/83", VitalsCalculator.bloodPressure(90, false));
        // The same half-down rounding applies: 25.5 uses age 25 and 25.6 uses age 26.
        assertEquals("70-73", VitalsCalculator.heartRateRange(25.5));
        assertEquals("71-74", VitalsCalculator.heartRateRange(25.6));
        assertEquals("72-75", VitalsCalculator.heartRateRange(65));
        // The target is formatted with two decimals.
        assertEquals("181.00", VitalsCalculator.estimateTarget(40, true));
        assertEquals("193.00", VitalsCalculator.estimateTarget(20, false));
        assertNull(VitalsCalculator.bloodPressure(Double.NaN, true));
    }
}
