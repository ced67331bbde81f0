/*
 * Builds hearing-test result Bundles by hand and feeds them to FittingCalculator. The result()
 * helper makes one measured point. The fit() helper pairs up to seven left-ear gains with GRID4,
 * adds fixed request arguments and runs computeFitting against a fresh 32 kHz BandInterpolator.
 * The gains() helper reads chosen ToneSettings gains back out. The tests pin the attenuation
 * formula, the sort order of results, interpolation over log frequency, and how computeFitting
 * turns deviations from a category target into coarse and fine EQ gains, including caps and
 * product-specific tables.
 */
package com.beldero.hear.lib.util;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;

import android.os.Bundle;
import android.util.SparseArray;

import com.beldero.hear.lib.fitting.BandInterpolator;
import com.beldero.hear.lib.hearingtest.ToneSettings;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.util.ArrayList;
import java.util.Arrays;

/**
 * The fitting the hearing test saves: result order, EQ grids, target curve and tone level.
 */
@RunWith(RobolectricTestRunner.class)
public class FittingCalculatorTest {
    /**
     * The fit() helper pairs gains[i] with GRID4[i], so it takes at most seven gains.
     */
    private static final int[] GRID4 = {250, 500, 1000, 2000, 4000, 8000, 12000};

    private static Bundle result(int ear, int freq, double gain) {
        Bundle b = new Bundle();
        if (ear > 0) b.putInt("ear", ear);
        b.putInt("freq", freq);
        b.putDouble("gain", gain);
        return b;
    }

    // as the test screen asks for one ear: grid 3 coarse, make-up 6 kHz, table version 2
    private static Bundle fit(int prodVer, int levelCount, double... gains) {
        ArrayList<Bundle> data = new ArrayList<>();
        for (int i = 0; i < gains.length; i++) data.add(result(1, GRID4[i], gains[i]));
        Bundle args = new Bundle();
        // There are five requested coarse frequencies, so the coarse list has five entries, with
        // index 4 at 4000 Hz.
        args.putIntArray("freq", new int[] {250, 500, 1000, 2000, 4000});
        args.putInt("prodVer", prodVer);
        args.putInt("ver", 2);
        args.putInt("levelCount", levelCount);
        args.putIntArray("makeUp", new int[] {4000, 6000, 8000});
        args.putParcelableArrayList("data", data);
        return FittingCalculator.computeFitting(args, interp());
    }

    private static BandInterpolator interp() {
        Bundle in = new Bundle();
        in.putInt("sampleRate", 32000);
        in.putIntArray("freq", new int[] {250, 500, 1000, 2000, 4000});
        // At 32000 Hz each fine band is 32000/128 = 250 Hz wide (see roundScaled in
        // GainRulesTest), so fine entry 3 is labelled 750 Hz.
        return new BandInterpolator(in);
    }

    private static double[] gains(ArrayList<ToneSettings> list, int... at) {
        double[] out = new double[at.length];
        for (int i = 0; i < at.length; i++) out[i] = list.get(at[i]).getGain();
        return out;
    }

    @Test
    public void attenuationIsStimulusBelowMaxInDbClampedTo0To1() {
        // The level is the stimulus minus the second argument. It is converted as 10^((level -
        // max)/20), so 60 against 80 is 20 dB down and gives 0.1.
        assertEquals(0.1f, FittingCalculator.attenuation(60, 0, 80), 1e-7f);
        assertEquals(0.1f, FittingCalculator.attenuation(80, 20, 80), 1e-7f);
        // 20 dB above max would give 10, and this is held at 1.
        assertEquals(1f, FittingCalculator.attenuation(100, 0, 80), 0);
        // An unclamped -90 dB would be about 3.2e-5, so the expected 1e-4 (80 dB below max) shows
        // the low end is held at a level of 0.
        assertEquals(1e-4f, FittingCalculator.attenuation(-10, 0, 80), 1e-9f);
        assertEquals(1f, FittingCalculator.attenuation(80, -20, 80), 0);
    }

    @Test
    public void resultsSortLeftBeforeRightThenByFrequencyKeepingTies() {
        Bundle tie1 = result(1, 500, 1), tie2 = result(1, 500, 2);
        ArrayList<Bundle> in = new ArrayList<>(Arrays.asList(result(2, 500, 0), result(1, 1000, 0),
                tie1, null, result(0, 250, 0), tie2, result(2, 250, 0)));
        // Seven inputs come back as six, so the null entry is dropped. The sort is by ear, then by
        // frequency.
        ArrayList<Bundle> out = FittingCalculator.sortBundles(in);
        int[] ears = new int[out.size()], freqs = new int[out.size()];
        for (int i = 0; i < out.size(); i++) {
            ears[i] = out.get(i).getInt("ear");
            freqs[i] = out.get(i).getInt("freq");
        }
        assertEquals("[0, 1, 1, 1, 2, 2]", Arrays.toString(ears));
        assertEquals("[250, 500, 500, 1000, 250, 500]", Arrays.toString(freqs));
        // Bundle does not override equals, so these checks compare identity. The two 500 Hz ties
        // must keep their input order, tie1 before tie2.
        assertEquals(tie1, out.get(1));
        assertEquals(tie2, out.get(2));
        // An empty list gives null, not an empty list.
        assertNull(FittingCalculator.sortBundles(new ArrayList<Bundle>()));
    }

    @Test
    public void gridGainsAreLinearOverLogFrequencyAndHeldBeyondTheEnds() {
        // The input is deliberately out of frequency order, so the interpolation must order the
        // points itself.
        ArrayList<Bundle> eq = new ArrayList<>(Arrays.asList(result(0, 2000, 40),
                result(0, 500, 20), result(0, 4000, 10)));
        SparseArray<Double> g = FittingCalculator.interpolateGains(eq,
                new int[] {300, 500, 1000, 2000, 2828, 8000});
        // 300 Hz lies below the lowest point and takes its gain, 20.
        assertEquals(20, g.get(300), 1e-9);
        assertEquals(20, g.get(500), 1e-9);
        assertEquals(30, g.get(1000), 1e-9); // half way from 500 to 2000 in octaves
        assertEquals(40, g.get(2000), 1e-9);
        // 2828 is about 2000·√2, halfway in octaves from 2000 to 4000, so the gain is 40 + 0.5·(10
        // - 40) = 25.
        assertEquals(25, g.get(2828), 0.01); // half an octave above 2000
        assertEquals(10, g.get(8000), 1e-9);
        // Null input yields an empty map rather than null.
        assertEquals(0, FittingCalculator.interpolateGains(null, new int[] {500}).size());
    }

    @Test
    public void tableTwoScalesDeviationsFromTheCategoryTargetToAtMost10() {
        // 500-4000 Hz average 55 -> category 4 (target 49 dB); deviations -19..31 scaled by 10/31
        Bundle f = fit(1, 8, 30, 40, 50, 60, 70, 80, 90);
        assertEquals(3, f.getInt("level"));
        ArrayList<ToneSettings> coarse = f.getParcelableArrayList("coarse");
        // The scaled deviations are rounded to whole dB. For example -19·10/31 = -6.13 gives -6,
        // and 11·10/31 = 3.55 gives 4.
        assertEquals("[-6.0, -3.0, 0.0, 4.0, 7.0]", Arrays.toString(gains(coarse, 0, 1, 2, 3, 4)));
        assertEquals(4000, coarse.get(4).getIndex());
        // 32 bands at 250 Hz steps: 750 Hz lies 0.585 octave from 500 to 1000, 1500 Hz from 1000 to 2000
        ArrayList<ToneSettings> fine = f.getParcelableArrayList("fine");
        assertEquals(32, fine.size());
        // Entries 0 and 1 (0 and 250 Hz) hold the 250 Hz gain. Entry 3 is -3 + 0.585·3 = -1.2,
        // which rounds to -1. Entry 12 (3000 Hz) is 4 + 0.585·3 = 5.8, which rounds to 6. Entry 31
        // holds the 4000 Hz gain, 7.
        assertEquals("[-6.0, -6.0, -3.0, -1.0, 0.0, 2.0, 4.0, 6.0, 7.0, 7.0]",
                Arrays.toString(gains(fine, 0, 1, 2, 3, 4, 6, 8, 12, 16, 31)));
        assertEquals(750, fine.get(3).getIndex());
    }

    @Test
    public void levelCountCapsTheCategory() {
        // category 4 capped to 3 (target 41): deviations -11..39 scaled by 10/39
        Bundle f = fit(1, 2, 30, 40, 50, 60, 70, 80, 90);
        assertEquals(2, f.getInt("level"));
        assertEquals("[-3.0, 0.0, 2.0, 5.0, 7.0]", Arrays.toString(
                gains(f.<ToneSettings>getParcelableArrayList("coarse"), 0, 1, 2, 3, 4)));
    }

    @Test
    public void products4609And4610UseTheirOwnBoundsAndTargetCurve() {
        // average 55 lies on the 55 bound -> category 5: targets 40 40 45 60 75 80
        Bundle f = fit(4609, 8, 30, 40, 50, 60, 70, 80, 90);
        assertEquals(4, f.getInt("level"));
        // Each gain is the result minus its target, for example 30 - 40 = -10 and 70 - 75 = -5.
        // The largest deviation is 10, so the limit of 10 leaves the values unscaled.
        assertEquals("[-10.0, 0.0, 5.0, 0.0, -5.0]", Arrays.toString(
                gains(f.<ToneSettings>getParcelableArrayList("coarse"), 0, 1, 2, 3, 4)));
    }

    @Test
    public void aMissingResultIsSkippedAndAMakeUpWithoutNeighboursStays0() {
        Bundle args = new Bundle();
        args.putIntArray("freq", new int[] {500, 1000, 2000});
        args.putIntArray("makeUp", new int[] {250, 2000, 4000}); // no result at 250 or 4000
        // The null entry in data must be skipped without failing.
        args.putParcelableArrayList("data", new ArrayList<>(Arrays.asList(result(1, 500, 25), null,
                result(1, 1000, 62))));
        Bundle f = FittingCalculator.computeFitting(args, interp()); // table version 1
        // Coarse index 2 is 2000 Hz. It has a result below it at 1000 Hz but none above, and its
        // expected gain is 0.
        assertEquals("[3.0, 6.0, 0.0]", Arrays.toString(
                gains(f.<ToneSettings>getParcelableArrayList("coarse"), 0, 1, 2)));
        // The same args Bundle is reused, so the second run differs from the first only in the
        // table version.
        args.putInt("ver", 2);
        f = FittingCalculator.computeFitting(args, interp());
        assertEquals(0, f.<ToneSettings>getParcelableArrayList("coarse").get(2).getGain(), 0);
    }

    @Test
    public void noResultBetween500And4000GivesTheDefaults() {
        Bundle f = fit(1, 8, 30);
        // Only 250 Hz was measured. The 500–4000 Hz average is then undefined, and the result
        // keeps level 0 and has no coarse key.
        assertEquals(0, f.getInt("level"));
        assertFalse(f.containsKey("coarse"));
    }
}
