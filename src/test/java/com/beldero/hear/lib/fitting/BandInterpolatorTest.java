/*
 * Checks BandInterpolator, built from a bundle holding a sample rate and a five-frequency grid.
 * interpolate spreads five coarse gains over 32 device bands, and convert reads five back. Each
 * grid frequency maps to the band nearest it. Wrong-sized input, a null entry, or a call after
 * reset makes either method return null.
 */
package com.beldero.hear.lib.fitting;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;

import android.os.Bundle;

import com.beldero.hear.lib.hearingtest.ToneSettings;
import com.beldero.hear.lib.hearingtest.ToneSettingsImpl;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.util.ArrayList;

/**
 * Coarse grid-3 gains to the device's 32 bands (band i at i * rate / 128 Hz) and back.
 */
@RunWith(RobolectricTestRunner.class)
public class BandInterpolatorTest {
    private static final int[] GRID3 = {250, 500, 1000, 2000, 4000};

    /**
     * Every instance uses the same five grid frequencies; only the rate changes.
     */
    private static BandInterpolator at(int rate) {
        Bundle b = new Bundle();
        b.putInt("sampleRate", rate);
        b.putIntArray("freq", GRID3);
        return new BandInterpolator(b);
    }

    private static ArrayList<ToneSettings> tones(double... gains) {
        ArrayList<ToneSettings> list = new ArrayList<>();
        for (double g : gains) list.add(ToneSettingsImpl.create().setGain(g));
        return list;
    }

    @Test
    public void at32kHzTheGridFallsOnBandsAndConvertGivesTheCoarseGainsBack() {
        BandInterpolator bi = at(32000);
        // At 32000, band i is i * 250 Hz, so the grid lands on bands 1, 2, 4, 8 and 16. Band 0
        // takes the first gain, 3, and bands above 16 keep the last gain, 10.
        ArrayList<ToneSettings> fine = bi.interpolate(tones(3, -2, 0, 6, 10));
        assertEquals(32, fine.size());
        int[] bands = {0, 1, 2, 4, 8, 16, 31};
        double[] want = {3, 3, -2, 0, 6, 10, 10};
        for (int i = 0; i < bands.length; i++) {
            assertEquals(bands[i] * 250, fine.get(bands[i]).getIndex());
            assertEquals(want[i], fine.get(bands[i]).getGain(), 0);
        }
        ArrayList<ToneSettings> coarse = bi.convert(fine);
        assertEquals(5, coarse.size());
        double[] back = {3, -2, 0, 6, 10};
        for (int i = 0; i < 5; i++) {
            assertEquals(GRID3[i], coarse.get(i).getIndex());
            assertEquals(back[i], coarse.get(i).getGain(), 1e-9);
        }
        // convert left the fine list unchanged in size and values.
        assertEquals(32, fine.size());
        assertEquals(6, fine.get(8).getGain(), 0);
    }

    @Test
    public void at44100BandsInterpolateOverLogFrequencyInWholeDb() {
        ArrayList<ToneSettings> fine = at(44100).interpolate(tones(0, 0, 0, 40, 40));
        // the grid sits on bands 1, 2, 3, 6 and 12 (nearest, one apart): 1000 Hz on band 3
        assertEquals(1033, fine.get(3).getIndex());
        assertEquals(0, fine.get(3).getGain(), 0);
        // Between band 3 at 0 dB and band 6 at 40 dB, log2(6 / 3) = 1, so the fraction at band b
        // is log2(b / 3), rounded to whole dB.
        assertEquals(17, fine.get(4).getGain(), 0); // 40 * log2(4 / 3) = 16.6
        assertEquals(29, fine.get(5).getGain(), 0); // 40 * log2(5 / 3) = 29.48
        assertEquals(40, fine.get(6).getGain(), 0);
    }

    @Test
    public void convertReadsTheBandUnderEachGridFrequency() {
        double[] ramp = new double[32];
        for (int i = 0; i < 32; i++) ramp[i] = i;
        // Each band's gain equals its index, so the gain read back names the band used.
        ArrayList<ToneSettings> coarse = at(44100).convert(tones(ramp));
        double[] bands = {1, 2, 3, 6, 12}; // 500 Hz is nearest band 1, taken by 250 Hz: one above
        for (int i = 0; i < 5; i++) assertEquals(bands[i], coarse.get(i).getGain(), 0);
    }

    @Test
    public void mismatchedOrMissingInputAndResetGiveNull() {
        BandInterpolator bi = at(32000);
        // Four gains for a five-point grid give null.
        assertNull(bi.interpolate(tones(1, 2, 3, 4)));
        ArrayList<ToneSettings> withNull = tones(1, 2, 3, 4);
        withNull.add(null);
        assertNull(bi.interpolate(withNull));
        assertNull(bi.convert(new ArrayList<ToneSettings>()));
        // After reset, even five gains give null, so the configuration is gone.
        bi.reset();
        assertNull(bi.interpolate(tones(1, 2, 3, 4, 5)));
        assertNull(bi.convert(tones(1, 2, 3)));
    }
}
