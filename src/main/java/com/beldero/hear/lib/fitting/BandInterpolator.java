/*
 * Converts gains between a short list of test frequencies and the device's fixed band grid, in
 * both directions. The constructor reads sampleRate and freq from a Bundle; interpolate and
 * convert both place the coarse points with anchors, turn bands into Hz with bandHz and read gains
 * with gainAt; reset clears freq, the only mutable state.
 */
package com.beldero.hear.lib.fitting;

import android.os.Bundle;

import com.beldero.hear.lib.codec.Resettable;
import com.beldero.hear.lib.hearingtest.ToneSettings;
import com.beldero.hear.lib.hearingtest.ToneSettingsImpl;
import com.beldero.hear.lib.util.BaseUtil;

import java.util.ArrayList;

/**
 * Maps the coarse gains at "freq" (by position) to the device's 32 bands, band i at
 * i * sampleRate / 128 Hz, and back. Each coarse point sits on the band nearest its frequency (at
 * least one band above the previous point), so convert gives back what interpolate wrote. Gain is
 * linear over log-frequency between points and held flat beyond the ends. Results hold Hz in
 * index; after reset both return null.
 */
public class BandInterpolator implements Resettable {
    /**
     * Example: at sampleRate 16000 bands are 125 Hz apart, so band 31, the last, sits at 3875 Hz.
     */
    private static final int BAND_COUNT = 32;
    private final int sampleRate;
    private int[] freq;

    public BandInterpolator(Bundle args) {
        sampleRate = args.getInt("sampleRate");
        // getIntArray gives null for a missing key, which makes both conversions return null just
        // as after reset.
        freq = args.getIntArray("freq");
    }

    public int getSampleRate() {
        return sampleRate;
    }

    @Override
    public void reset() {
        freq = null;
    }

    public ArrayList<ToneSettings> interpolate(ArrayList<ToneSettings> coarse) {
        final int[] hz = freq;
        if (coarse == null || hz == null || hz.length < 1 || coarse.size() != hz.length) {
            return null;
        }
        final double[] x = new double[hz.length];
        final double[] gains = new double[hz.length];
        // Example at sampleRate 16000 with freq {250, 500, 1000, 2000, 4000}: anchors are bands 2,
        // 4, 8, 16 and 32, so x holds those bands' Hz and the 4000 Hz point lies past band 31,
        // holding the top bands flat.
        final int[] at = anchors(hz);
        for (int i = 0; i < hz.length; i++) {
            if (coarse.get(i) == null) {
                return null;
            }
            x[i] = bandHz(at[i]);
            gains[i] = coarse.get(i).getGain();
        }
        final ArrayList<ToneSettings> fine = new ArrayList<>();
        for (int i = 0; i < BAND_COUNT; i++) {
            // The index truncates the band's Hz: at sampleRate 44100, band 1 is 344.53 Hz and gets
            // index 344.
            final double f = bandHz(i);
            // the device holds whole dB and rounds the same way when it encodes
            fine.add(ToneSettingsImpl.create().setIndex((int) f)
                    .setGain(BaseUtil.roundToInt(gainAt(x, gains, f))));
        }
        return fine;
    }

    public ArrayList<ToneSettings> convert(ArrayList<ToneSettings> fine) {
        final int[] hz = freq;
        if (fine == null || fine.isEmpty() || hz == null) {
            return null;
        }
        final double[] x = new double[fine.size()];
        final double[] gains = new double[fine.size()];
        // x comes from the list position, not from each entry's index, so fine must start at band
        // 0 and run in band order.
        for (int i = 0; i < fine.size(); i++) {
            if (fine.get(i) == null) {
                return null;
            }
            x[i] = bandHz(i);
            gains[i] = fine.get(i).getGain();
        }
        final ArrayList<ToneSettings> coarse = new ArrayList<>();
        final int[] at = anchors(hz);
        for (int i = 0; i < hz.length; i++) {
            coarse.add(ToneSettingsImpl.create().setIndex(hz[i]).setGain(gainAt(x, gains, bandHz(at[i]))));
        }
        return coarse;
    }

    private int[] anchors(int[] hz) {
        final int[] at = new int[hz.length];
        for (int i = 0; i < hz.length; i++) {
            // Each anchor is the nearest band, pushed one above the previous anchor when they
            // would coincide: at 16000, freq {1000, 1010} both round to band 8, so the second
            // moves to 9, keeping x strictly ascending for gainAt.
            at[i] = Math.max(i == 0 ? 0 : at[i - 1] + 1, (int) Math.round(hz[i] * 128.0 / sampleRate));
        }
        return at;
    }

    private double bandHz(int band) {
        return band * (double) sampleRate / 128;
    }

    // x ascending; a point at 0 Hz lies at minus infinity on the log axis, so the next point holds
    public static double gainAt(double[] x, double[] gains, double f) {
        final int last = x.length - 1;
        if (f <= x[0]) {
            return gains[0];
        }
        if (f >= x[last]) {
            return gains[last];
        }
        int i = 1;
        // The loop ends because f is below x[last] here, leaving x[i - 1] < f <= x[i].
        while (x[i] < f) {
            i++;
        }
        if (x[i - 1] <= 0) {
            return gains[i];
        }
        // Example: x 250 and 1000 with gains 10 and 20 at f 500 gives t = log 2 / log 4 = 0.5 and
        // gain 15.
        final double t = Math.log(f / x[i - 1]) / Math.log(x[i] / x[i - 1]);
        return gains[i - 1] + t * (gains[i] - gains[i - 1]);
    }
}
