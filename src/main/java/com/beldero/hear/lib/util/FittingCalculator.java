/*
 * Turns test results, stored as Bundles with "freq" and "gain" entries, into a fitting Bundle. The
 * fitting Bundle holds coarse per-frequency gains, interpolated fine gains, a zero-based level and
 * a leftover gain. In computeFitting, table version 1 derives stepped gains with computeGains.
 * Version 2 instead picks a category from the mean result, compares each result with that
 * category's targets from buildTargets, and scales the deviations. Both paths fill gaps through
 * applyMakeUp and pass the coarse tones to the supplied BandInterpolator. attenuation,
 * interpolateGains and sortBundles are separate helpers that use the same Bundle keys.
 */
package com.beldero.hear.lib.util;

import android.os.Build;
import android.os.Bundle;
import android.util.SparseArray;

import com.beldero.hear.lib.fitting.BandInterpolator;
import com.beldero.hear.lib.hearingtest.ToneSettingsImpl;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;

public final class FittingCalculator {

    /**
     * Clamps intensity into 0..maxGain and takes its distance below maxGain, minus gain. That
     * distance is converted from dB to a linear amplitude, which is clamped into 0..1. Example:
     * intensity 60, maxGain 80 and gain 0 give 10^(-20/20) = 0.1. Any intensity at or above
     * maxGain with gain 0 gives 1.
     */
    public static float attenuation(double intensity, double gain, double maxGain) {
        double stim = Math.max(0, Math.min(maxGain, intensity));
        double amplitude = Math.pow(10.0, ((stim - maxGain - gain) / 20.0));
        return Math.max(0f, Math.min(1f, (float) amplitude));
    }


    /**
     * Maps an average to category 1..9 using exclusive upper bounds. Product versions 4609 and
     * 4610 use their own thresholds, so an average of 32.8 is category 2 there but 1 in the
     * default table.
     */
    private static int category(double avg, int productVersion) {
        if (productVersion == 4609 || productVersion == 4610) {
            if (avg < 32.5) {
                return 1;
            }
            if (avg < 41.25) {
                return 2;
            }
            if (avg < 50) {
                return 3;
            }
            if (avg < 55) {
                return 4;
            }
            if (avg < 62.5) {
                return 5;
            }
            if (avg < 68.75) {
                return 6;
            }
            if (avg < 77.5) {
                return 7;
            }
            if (avg < 88.75) {
                return 8;
            }
            return 9;
        }
        if (avg < 33) {
            return 1;
        }
        if (avg < 41) {
            return 2;
        }
        if (avg < 49) {
            return 3;
        }
        if (avg < 56) {
            return 4;
        }
        if (avg < 64) {
            return 5;
        }
        if (avg < 72) {
            return 6;
        }
        if (avg < 79) {
            return 7;
        }
        if (avg < 87) {
            return 8;
        }
        return 9;
    }

    /**
     * Computes fitting data bundle and target category
     *
     * @param dataBundle input bundle with test frequencies and results
     * @param interp     {@link BandInterpolator} to interpolate the coarse gains into fine gains
     * @return fitting data bundle
     */
    public static Bundle computeFitting(Bundle dataBundle, BandInterpolator interp) {
        // Level 0 and preGain 0 are what every early exit returns, and also what table versions
        // other than 1 or 2 return.
        Bundle fitting = new Bundle();
        fitting.putInt("level", 0);
        fitting.putDouble("preGain", 0.0);
        if (dataBundle == null) {
            return fitting;
        }
        int[] testFreqArr = dataBundle.getIntArray("freq");
        if (testFreqArr == null || testFreqArr.length < 1) {
            return fitting;
        }
        ArrayList<Bundle> rawResults = dataBundle.getParcelableArrayList("data");
        if (rawResults == null || rawResults.isEmpty()) {
            return fitting;
        }

        int tableVersion = dataBundle.getInt("ver", 1);
        int targetFormula = dataBundle.getInt("factor", 30);
        int productVersion = dataBundle.getInt("prodVer", 1);
        int levelCount = dataBundle.getInt("levelCount", 0);

        ArrayList<Integer> targetFreq = new ArrayList<>();
        // Doubling from 500 while below 4001 yields 500, 1000, 2000 and 4000. Only results at
        // these four frequencies enter the average.
        for (int freq = 500; freq < 4001; freq *= 2) {
            targetFreq.add(freq);
        }

        double totalGain = 0.0;
        int count = 0;
        for (Bundle b : rawResults) {
            // Null results are skipped. A result at a frequency such as 250 or 8000 adds to
            // neither the total nor the count.
            if (b == null || !targetFreq.contains(b.getInt("freq"))) {
                continue;
            }
            totalGain += b.getDouble("gain");
            count += 1;
        }
        if (tableVersion == 1) {
            // Version 1 computes stepped gains per result frequency, fills gaps from the makeUp
            // triples, and rounds the gains into coarse tones. A tested frequency still without a
            // gain gets 0.
            SparseArray<Double> gains = computeGains(rawResults, testFreqArr);
            int[] makeUpFreq = dataBundle.getIntArray("makeUp");
            applyMakeUp(gains, makeUpFreq);
            ArrayList coarse = new ArrayList<>();
            for (int freq : testFreqArr) {
                coarse.add(ToneSettingsImpl.create().setIndex(freq)
                        .setGain(BaseUtil.roundToInt(gains.get(freq, 0.0))));
            }
            fitting.putParcelableArrayList("coarse", coarse);
            ArrayList tones = interp.interpolate(coarse);
            fitting.putParcelableArrayList("fine", tones);
            // coarse and fine are already stored at this point, so they are returned even when no
            // level can be derived.
            if (count == 0) {
                // no results at 500-4000 Hz
                return fitting;
            }
            if (levelCount < 0) {
                return fitting;
            }
            int maxLevel = levelCount + 1;
            // This only triggers when levelCount is Integer.MAX_VALUE and levelCount + 1 overflows.
            if (maxLevel <= 0) {
                maxLevel = 1;
            }
            // average total gain
            double avgTotal = totalGain / count;
            // targetFormula is subtracted before a level is chosen; for example, an average of 70
            // with the default 30 gives avgGain 40.
            double avgGain = avgTotal - targetFormula;
            if (productVersion == 257) {
                // Levels start at 20 and step every 2, clamped to 1..maxLevel, and the integer
                // division truncates toward zero. Example: avgGain 40 gives (40 - 20) / 2 + 1 =
                // 11. With maxLevel at least 11, the leftover is 40 - 40 = 0 and level 10 is
                // stored.
                int level = Math.max(1, Math.min(maxLevel, ((int) avgGain - 20) / 2 + 1));
                double gainAfterAdjusting = avgGain - (20 + 2 * (level - 1));
                gainAfterAdjusting = Math.max(-16, Math.min(15, gainAfterAdjusting));
                // At the top level the leftover gain is held at 10 or below.
                if (level == maxLevel) {
                    gainAfterAdjusting = Math.min(10.0, gainAfterAdjusting);
                }
                // This branch stores the leftover under "gain" and leaves "preGain" at its default
                // 0.
                fitting.putDouble("gain", gainAfterAdjusting);
                fitting.putInt("level", level - 1);
                fitting.putInt("modeIndex", 1);
            } else {
                // 5 dB per level
                int level = Math.max(1, Math.min(maxLevel, (int) avgGain / 5));
                double gainAfterAdjusting = avgGain - 5 * level;
                gainAfterAdjusting = Math.max(-16, Math.min(15, gainAfterAdjusting));
                // When maxLevel is 1 the level-1 branch is taken, so only the -5 floor applies.
                if (level == 1) {
                    gainAfterAdjusting = Math.max(-5.0, gainAfterAdjusting);
                } else if (level == maxLevel) {
                    gainAfterAdjusting = Math.min(2.0, gainAfterAdjusting);
                }
                fitting.putInt("level", level - 1);
                fitting.putDouble("preGain", gainAfterAdjusting);
            }
        } else if (tableVersion == 2) {
            // Version 2 checks count before building anything, so an early exit here returns no
            // coarse or fine tones.
            if (count == 0) {
                // no results at 500-4000 Hz
                return fitting;
            }
            if (levelCount < 0) {
                return fitting;
            }
            int level = levelCount + 1;
            if (level <= 0) {
                level = 1;
            }
            // Unlike version 1, the average is not reduced by targetFormula before the category is
            // chosen.
            double avgGain = totalGain / count;
            int targetCat = category(avgGain, productVersion);
            // The level count caps the category: an average of 60 gives category 5 in the default
            // table, but only 3 when levelCount is 2.
            targetCat = Math.min(level, targetCat);
            SparseArray<Double> relGains = new SparseArray<>();
            SparseArray<Double> targetGains = buildTargets(targetCat, productVersion);
            // A deviation from the category target is kept only for frequencies the target table
            // contains. A later result at the same frequency overwrites an earlier one.
            for (Bundle b : rawResults) {
                if (b == null) {
                    continue;
                }
                int freq = b.getInt("freq");
                double gain = b.getDouble("gain");
                double target = targetGains.get(freq, Double.NaN);
                if (Double.isNaN(target)) {
                    continue;
                }
                relGains.put(freq, gain - target);
            }
            // Starting at -1 means an empty relGains leaves both loops with nothing to do, so no
            // coarse gains are produced.
            double gainMax = -1;
            for (int i = 0; i < relGains.size(); i++) {
                Double gain = relGains.valueAt(i);
                double absGain = Math.abs(gain);
                if (absGain > gainMax) {
                    gainMax = absGain;
                }
            }
            // limit the largest deviation to 10
            double ratio;
            // When every deviation is zero, dividing by gainMax would divide by zero, so the ratio
            // stays 1. Otherwise the largest absolute deviation is scaled to 10 and the others in
            // proportion. For example, deviations -20 and 6 give ratio 0.5, and hence -10 and 3.
            if (gainMax == 0) {
                ratio = 1.0;
            } else {
                ratio = Math.min(gainMax, 10) / gainMax;
            }
            SparseArray<Double> coarseGains = new SparseArray<>();
            for (int i = 0; i < relGains.size(); i++) {
                int freq = relGains.keyAt(i);
                double gain = relGains.get(freq, 0.0);
                double realGain = BaseUtil.roundToInt(gain * ratio);
                coarseGains.put(freq, realGain);
            }
            int[] makeUpFreq = dataBundle.getIntArray("makeUp");
            applyMakeUp(coarseGains, makeUpFreq);
            ArrayList coarseTones = new ArrayList<>();
            for (int freq : testFreqArr) {
                // A tested frequency with neither a deviation nor a make-up value gets gain 0.
                double gain = coarseGains.get(freq, 0.0);
                coarseTones.add(ToneSettingsImpl.create().setIndex(freq).setGain(gain));
            }
            fitting.putParcelableArrayList("coarse", coarseTones);
            ArrayList tones = interp.interpolate(coarseTones);
            fitting.putParcelableArrayList("fine", tones);
            // The capped category, made zero-based, becomes the stored level.
            fitting.putInt("level", targetCat - 1);
        }
        return fitting;
    }

    /**
     * Returns target values for the six frequencies from 250 to 8000 in doublings. Product
     * versions 4609 and 4610 get a separate value per frequency; other versions get one flat value
     * for all six. Any category outside 1..8 uses the last row.
     */
    private static SparseArray<Double> buildTargets(int targetCat, int productVersion) {
        SparseArray<Double> targets = new SparseArray<>();
        if (productVersion == 4609 || productVersion == 4610) {
            double g250;
            double g500;
            double g1k;
            double g2k;
            double g4k;
            double g8k;
            if (targetCat == 1) {
                g250 = 15;
                g500 = 15;
                g1k = 20;
                g2k = 25;
                g4k = 40;
                g8k = 55;
            } else if (targetCat == 2) {
                g250 = 20;
                g500 = 20;
                g1k = 20;
                g2k = 35;
                g4k = 55;
                g8k = 60;
            } else if (targetCat == 3) {
                g250 = 25;
                g500 = 30;
                g1k = 30;
                g2k = 45;
                g4k = 60;
                g8k = 75;
            } else if (targetCat == 4) {
                g250 = 30;
                g500 = 35;
                g1k = 40;
                g2k = 55;
                g4k = 70;
                g8k = 75;
            } else if (targetCat == 5) {
                g250 = 40;
                g500 = 40;
                g1k = 45;
                g2k = 60;
                g4k = 75;
                g8k = 80;
            } else if (targetCat == 6) {
                g250 = 45;
                g500 = 45;
                g1k = 55;
                g2k = 70;
                g4k = 80;
                g8k = 80;
            } else if (targetCat == 7) {
                g250 = 50;
                g500 = 55;
                g1k = 65;
                g2k = 75;
                g4k = 80;
                g8k = 80;
            } else if (targetCat == 8) {
                g250 = 60;
                g500 = 65;
                g1k = 75;
                g2k = 85;
                g4k = 85;
                g8k = 85;
            } else {
                g250 = 75;
                g500 = 85;
                g1k = 90;
                g2k = 90;
                g4k = 90;
                g8k = 90;
            }
            targets.put(250, g250);
            targets.put(500, g500);
            targets.put(1000, g1k);
            targets.put(2000, g2k);
            targets.put(4000, g4k);
            targets.put(8000, g8k);
            return targets;
        }
        double gain;
        if (targetCat == 1) {
            gain = 25;
        } else if (targetCat == 2) {
            gain = 33;
        } else if (targetCat == 3) {
            gain = 41;
        } else if (targetCat == 4) {
            gain = 49;
        } else if (targetCat == 5) {
            gain = 56;
        } else if (targetCat == 6) {
            gain = 64;
        } else if (targetCat == 7) {
            gain = 72;
        } else if (targetCat == 8) {
            gain = 79;
        } else {
            gain = 87;
        }
        ArrayList<Integer> freq = new ArrayList<>();
        // Doubling from 250 while below 8001 gives the same six frequencies as the per-frequency
        // table.
        for (int i = 250; i < 8001; i *= 2) {
            freq.add(i);
        }
        for (int f : freq) {
            targets.put(f, gain);
        }
        return targets;
    }

    /**
     * Counts results at or below 10 and at or above 90, and finds the lowest result. When either
     * count equals the number of frequencies, every frequency gets a flat 9 or 1. Otherwise each
     * result gets min / 10 plus one step per full 10 above the minimum, up to 5 steps. Only
     * frequencies present in data get entries.
     */
    public static SparseArray<Double> computeGains(ArrayList<Bundle> data, int[] frequencies) {
        SparseArray<Double> gains = new SparseArray<>();
        if (data == null || data.isEmpty() || frequencies == null) {
            return gains;
        }
        int lowCount = 0;
        int highCount = 0;
        double min = Double.MAX_VALUE;
        int minFreq = 0;
        for (Bundle b : data) {
            // Null results are skipped, as computeFitting skips them.
            if (b == null) {
                continue;
            }
            double gain = b.getDouble("gain");
            if (gain <= 10) {
                lowCount += 1;
            }
            if (gain >= 90) {
                highCount += 1;
            }
            // The strict comparison keeps the first frequency when several results tie for the
            // minimum.
            if (gain < min) {
                min = gain;
                minFreq = b.getInt("freq");
            }
        }
        // The counts are of results rather than distinct frequencies, so each result at a repeated
        // frequency counts separately.
        if (highCount == frequencies.length) {
            for (int f : frequencies) {
                gains.put(f, 9.0);
            }
            return gains;
        }
        if (lowCount == frequencies.length) {
            for (int f : frequencies) {
                gains.put(f, 1.0);
            }
            return gains;
        }
        for (Bundle b : data) {
            if (b == null) {
                continue;
            }
            double gain = min / 10;
            int freq = b.getInt("freq");
            double val = b.getDouble("gain");
            if (freq != minFreq) {
                // The cast truncates the difference before the integer division. Example: a
                // minimum of 30 at 1000 gives base 3.0. A 55 at 500 adds (int) 25 / 10 = 2, giving
                // 5.0. A 95 at 4000 would add 6, capped to 5, giving 8.0.
                int step = (int) (val - min) / 10;
                step = step > 5 ? 5 : step;
                gain += step;
            }
            gains.put(freq, gain);
        }
        return gains;
    }

    /**
     * Gains at the given frequencies, linear over log-frequency between the results and held flat
     * beyond the first and last. No results give an empty array.
     */
    public static SparseArray<Double> interpolateGains(ArrayList<Bundle> data, int[] frequencies) {
        SparseArray<Double> gains = new SparseArray<>();
        ArrayList<Bundle> sorted = sortBundles(data);
        if (sorted == null || sorted.isEmpty() || frequencies == null) {
            return gains;
        }
        // x and g are parallel arrays in sortBundles order: results whose ear is not 2, then those
        // whose ear is 2, each by ascending frequency.
        double[] x = new double[sorted.size()];
        double[] g = new double[sorted.size()];
        for (int i = 0; i < x.length; i++) {
            x[i] = sorted.get(i).getInt("freq");
            g[i] = sorted.get(i).getDouble("gain");
        }
        for (int f : frequencies) {
            gains.put(f, BandInterpolator.gainAt(x, g, f));
        }
        return gains;
    }

    public static ArrayList<Bundle> sortBundles(ArrayList<Bundle> data) {
        // Null or empty input returns null rather than an empty list, and null entries are
        // dropped.
        if (data == null || data.isEmpty()) {
            return null;
        }
        ArrayList<Bundle> left = new ArrayList<>();
        ArrayList<Bundle> right = new ArrayList<>();
        for (Bundle bundle : data) {
            if (bundle == null) {
                continue;
            }
            // Ear value 2 goes to the second group. Every other value, including a missing key
            // that reads as 0, goes to the first.
            if (bundle.getInt("ear") == 2) {
                right.add(bundle);
            } else {
                left.add(bundle);
            }
        }
        Comparator<Bundle> comparator = new Comparator<Bundle>() {
            @Override
            public int compare(Bundle lhs, Bundle rhs) {
                if (lhs == null || rhs == null) {
                    return 0;
                }
                int lhsEar = lhs.getInt("ear");
                int rhsEar = rhs.getInt("ear");
                // Because each list is already split by ear, these checks never decide the order;
                // frequency does.
                if (lhsEar == 2 && rhsEar != 2) {
                    return 1;
                }
                if (rhsEar == 2 && lhsEar != 2) {
                    return -1;
                }
                int lhsFreq = lhs.getInt("freq");
                int rhsFreq = rhs.getInt("freq");
                // Integer.compare is available only from API level 19, so older devices compare by
                // hand with the same result.
                if (Build.VERSION.SDK_INT < 19) {
                    if (lhsFreq == rhsFreq) {
                        return 0;
                    }
                    return lhsFreq > rhsFreq ? 1 : -1;
                } else {
                    return Integer.compare(lhsFreq, rhsFreq);
                }
            }
        };


        // Collections.sort is stable, so results with equal frequencies keep their input order.
        Collections.sort(left, comparator);
        Collections.sort(right, comparator);
        ArrayList<Bundle> output = new ArrayList<>(left);
        output.addAll(right);
        return output;
    }

    // makeUpFreq holds triples (lower, target, upper); a missing target gets the mean of its neighbours
    private static void applyMakeUp(SparseArray<Double> gains, int[] makeUpFreq) {
        if (gains == null) {
            return;
        }
        if (makeUpFreq == null) {
            return;
        }
        // An array whose length is not a multiple of 3 is ignored entirely.
        if (makeUpFreq.length % 3 != 0) {
            return;
        }
        ArrayList<Double> neighbours = new ArrayList<>();
        // Targets sit at indices 1, 4, 7 and so on, and a frequency that already has a gain is
        // never overwritten. Example: triple {250, 500, 1000}, with gain 2 at 250 and 4 at 1000,
        // gives 500 a gain of 3.
        for (int i = 1; i < makeUpFreq.length; i += 3) {
            int target = makeUpFreq[i];
            if (gains.indexOfKey(target) >= 0) {
                continue;
            }
            neighbours.clear();
            int lower = makeUpFreq[i - 1];
            int upper = makeUpFreq[i + 1];
            if (gains.indexOfKey(lower) >= 0) {
                neighbours.add(gains.get(lower));
            }
            if (gains.indexOfKey(upper) >= 0) {
                neighbours.add(gains.get(upper));
            }
            // With neither neighbour present, the target is left without a gain.
            if (neighbours.isEmpty()) {
                continue;
            }
            double val = 0;
            for (double v : neighbours) {
                val += v;
            }
            // With one neighbour present, the target copies that neighbour.
            val /= neighbours.size();
            // A gain filled here is visible to later triples, so a target filled earlier can serve
            // as a neighbour.
            gains.put(target, val);
        }
    }
}
