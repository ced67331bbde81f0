/*
 * Turns up to five band settings into second-order filter sections and packs their coefficients as
 * fixed-point values into 42 shorts. initialize() must run first: it creates the five sections and
 * binds the shared DecibelConverter, whose bandCount, gains and gainLevel packCoefficients reads.
 * designBiquad fills one section at a time; packCoefficients orders the sections by band gain,
 * writes eight shorts per band into slots 0 to 39 and the combined gain into slots 40 and 41. A
 * single instance is shared through getInstance.
 */
package com.beldero.hear.lib.bluetooth.equalizer;

import android.util.Log;

final class FilterCoeffWrapper {
    private static boolean clipEnabled = true;
    private static FilterCoeffWrapper instance = null;
    public DecibelConverter converter;
    private boolean debugEnabled;
    short[] packedCoeffs;

    protected BiquadSection[] sections;

    private FilterCoeffWrapper() {
        this.debugEnabled = false;
        this.packedCoeffs = new short[42];
        this.sections = null;
        this.converter = null;
    }

    public static FilterCoeffWrapper getInstance() {
        if (null == instance)
            instance = new FilterCoeffWrapper();
        return instance;
    }

    /**
     * Rounds halves upward: 2.5 becomes 3, and -2.5 becomes -2 since its floor is -3 with a
     * remainder of 0.5.
     */
    public double roundNearest(double value) {
        double floor = Math.floor(value);
        return (value - floor) * 2.0d < 1.0d ? floor : floor + 1.0d;
    }

    public int designBiquad(int index, double gain, double frequency, double q, double sampleRate) {
        // A frequency above half the sample rate returns 0 and leaves the section as it was.
        double tgtFreq = sampleRate / 2.0d - frequency;
        if (tgtFreq < 0.0d) {
            return 0;
        }
        this.sections[index].order = 2;
        // A linear gain of exactly 1.0 (0 dB) gives a pass-through section with unity gain, leading
        // coefficients of 1 and order 0.
        if (gain == 1.0d) {
            this.sections[index].setOrder(0);
            this.sections[index].setGain(1.0d);
            this.sections[index].setDenominator(0, 1.0d);
            this.sections[index].setNumerator(0, 1.0d);
            this.sections[index].setDenominator(1, 0.0d);
            this.sections[index].setNumerator(1, 0.0d);
            this.sections[index].setDenominator(2, 0.0d);
            this.sections[index].setNumerator(2, 0.0d);
            return 1;
        }
        // The angle is pi times frequency over sample rate; for 1000 Hz at 44100 its tangent t is
        // about 0.0714.
        double curFreq = 6.2831853071796d * frequency / sampleRate / 2.0d;
        double tanVal = Math.tan(curFreq);
        // Numerator and denominator differ only in the t/q term, which the numerator scales by
        // gain.
        this.sections[index].setNumerator(0, (((gain * tanVal) / q) + 1.0d) + (tanVal * tanVal));
        this.sections[index].setNumerator(1, ((tanVal * tanVal) - 1.0d) * 2.0d);
        this.sections[index].setNumerator(2, ((1.0d - ((gain * tanVal) / q)) + (tanVal * tanVal)));
        this.sections[index].setDenominator(0, (((tanVal / q) + 1.0d) + (tanVal * tanVal)));
        this.sections[index].setDenominator(1, ((tanVal * tanVal) - 1.0d) * 2.0d);
        this.sections[index].setDenominator(2, ((1.0d - (tanVal / q)) + (tanVal * tanVal)));
        // Both leading terms are saved before the loop because it overwrites index 0 with 1; their
        // ratio becomes the section gain, so with gain 2, q 1 and t 0.0714 that is 1.1478 /
        // 1.0765, about 1.066.
        double numeratorValue = this.sections[index].getNumerator(0);
        double denominatorValue = this.sections[index].getDenominator(0);
        for (int i = 0; i < 3; i++) {
            this.sections[index].setNumerator(i, this.sections[index].getNumerator(i) / numeratorValue);
            this.sections[index].setDenominator(i, this.sections[index].getDenominator(i) / denominatorValue);
        }
        this.sections[index].setGain(numeratorValue / denominatorValue);
        return 1;
    }

    /**
     * Rounds coefficients 1 up to order onto a grid of 2^-shift and leaves index 0 alone; with
     * shift 2, 0.3 becomes 0.25, and order 0 changes nothing.
     */
    void shiftCoefficients(int index, int shift) {
        for (int i = 1; i <= this.sections[index].order; i++) {
            double round1 = roundNearest(this.sections[index].denominator[i] * Math.pow(2.0d, shift));
            this.sections[index].denominator[i] = round1 / Math.pow(2.0d, shift);
            double round2 = roundNearest(this.sections[index].numerator[i] * Math.pow(2.0d, shift));
            this.sections[index].numerator[i] = round2 / Math.pow(2.0d, shift);
        }
    }

    /**
     * Bubble sort that swaps sections in step with their keys, ascending, except that any key
     * equal to 1.0 is moved behind all others; keys 1.0, 0.5, 2.0 become 0.5, 2.0, 1.0 after the
     * first pass, and a count below 2 changes nothing.
     */
    public void sortSections(double[] filters, BiquadSection[] sections, long count) {
        long inner = count - 1;
        for (int outer = 0; outer < inner; outer++) {
            for (int j = 0; j < inner; j++) {
                if (((filters[j] > filters[j + 1]) || filters[j] == 1.0d) && filters[j + 1] != 1.0d) {
                    double temp = filters[j];
                    filters[j] = filters[j + 1];
                    filters[j + 1] = temp;
                    BiquadSection section = sections[j];
                    sections[j] = sections[j + 1];
                    sections[j + 1] = section;
                }
            }
        }
    }

    /**
     * sections is null until initialize() has run, so this cannot be called before it.
     */
    public void reset() {
        for (int i = 0; i < 5; i++) {
            this.sections[i].setOrder(0);
            this.sections[i].setGain(0.0d);
            this.sections[i].setDenominator(0, 0.0d);
            this.sections[i].setDenominator(1, 0.0d);
            this.sections[i].setDenominator(2, 0.0d);
            this.sections[i].setNumerator(0, 0.0d);
            this.sections[i].setNumerator(1, 0.0d);
            this.sections[i].setNumerator(2, 0.0d);
        }
    }

    public void initialize() {
        this.sections = new BiquadSection[5];
        for (int i = 0; i < 5; i++) {
            this.sections[i] = new BiquadSection();
        }
        reset();
        this.converter = DecibelConverter.getInstance();
    }

    public int packCoefficients() {
        // Local copies of the section references let sorting reorder the bands without reordering
        // this.sections.
        double[] filters = new double[5];
        BiquadSection[] cpOfSection = new BiquadSection[5];
        double mul = this.converter.fromDecibels(this.converter.gainLevel);

        for (int i = 0; i < this.converter.bandCount; i++) {
            cpOfSection[i] = this.sections[i];
            // Sort keys are the band gains passed through fromDecibels, which also
            // overwrites converter.gainLinear.
            filters[i] = this.converter.fromDecibels(this.converter.gains[i]);
        }
        sortSections(filters, cpOfSection, this.converter.bandCount);
        short count = 0;
        for (int i = 0; i < this.converter.bandCount; i++) {
            // For each sorted band, numerator coefficients 2 then 1 are written, then denominator
            // 2 then 1, each as two shorts; the index 0 coefficients are not sent.
            for (int j = 2; j > 0; j--) {
                double number = Math.pow(2.0d, 14.0d) * cpOfSection[i].getNumerator(j);
                // The value is scaled by 2^14; the first short is its floor and the second the
                // leftover fraction times 2^16. For -1.9 that is -31129.6, floor -31130, plus
                // 65536 gives 34406, stored as short -31130, and 0.4 × 65536 gives fraction 26214.
                long number_int = (long) Math.floor(number);
                long number_frac = (long) (Math.pow(2.0d, 16.0d) * (number - number_int));
                if (number_int < 0) {
                    number_int += (long) Math.pow(2.0d, 16.0d);
                }
                if (this.debugEnabled) {
                    Log.d("FilterCoeffWrap", "count:" + count);
                }
                this.packedCoeffs[count] = (short) number_int;
                count = (short) (count + 1);
                this.packedCoeffs[count] = (short) number_frac;
                count = (short) (count + 1);
                if (this.debugEnabled) {
                    Log.d("FilterCoeffWrap", String.format("%d", number_int));
                }
                if (this.debugEnabled) {
                    Log.d("FilterCoeffWrap", String.format("%d", number_frac));
                }
            }
            for (int j2 = 2; j2 > 0; j2--) {
                double value = Math.pow(2.0d, 14.0d) * cpOfSection[i].getDenominator(j2);
                long int_value = (long) Math.floor(value);
                long frac_value = (long) ((value - int_value) * Math.pow(2.0d, 16.0d));
                if (int_value < 0) {
                    int_value = (long) (int_value + Math.pow(2.0d, 16.0d));
                }
                if (this.debugEnabled) {
                    Log.d("FilterCoeffWrap", "count:" + count);
                }
                this.packedCoeffs[count] = (short) int_value;
                count = (short) (count + 1);
                this.packedCoeffs[count] = (short) frac_value;
                count = (short) (count + 1);
                if (this.debugEnabled) {
                    Log.d("FilterCoeffWrap", String.format("%d", int_value));
                }
                if (this.debugEnabled) {
                    Log.d("FilterCoeffWrap", String.format("%d", frac_value));
                }
            }
            // Multiplies in the unsorted section gains, which is fine because a product of the
            // same bandCount gains does not depend on their order.
            mul *= this.sections[i].getGain();
        }
        // Bands beyond bandCount get eight zero shorts each, so count reaches 40 here.
        for (int i2 = this.converter.bandCount; i2 < 5; i2++) {
            this.packedCoeffs[count++] = 0;
            this.packedCoeffs[count++] = 0;
            this.packedCoeffs[count++] = 0;
            this.packedCoeffs[count++] = 0;
            this.packedCoeffs[count++] = 0;
            this.packedCoeffs[count++] = 0;
            this.packedCoeffs[count++] = 0;
            this.packedCoeffs[count++] = 0;
        }
        // The combined gain is rounded to a multiple of 2^-30 and then split the same way as the
        // coefficients.
        double roundedMul = roundNearest(Math.pow(2.0d, 30.0d) * mul) / Math.pow(2.0d, 30.0d);
        double value2 = Math.pow(2.0d, 14.0d) * roundedMul;
        long int_value2 = (long) Math.floor(value2);
        long frac_value2 = (long) ((value2 - int_value2) * Math.pow(2.0d, 16.0d));
        if (int_value2 < 0) {
            int_value2 = (long) (int_value2 + Math.pow(2.0d, 16.0d));
        }
        if (this.debugEnabled) {
            Log.d("FilterCoeffWrap", "count:" + count);
        }
        // At the 2^14 scale a gain of 4 or more would need an integer part of 65536 or more, which
        // 16 bits cannot hold, so both words are set to -1 instead.
        if (clipEnabled && roundedMul >= 4.0d) {
            this.packedCoeffs[count] = -1;
            this.packedCoeffs[count + 1] = -1;
        } else {
            this.packedCoeffs[count] = (short) int_value2;
            this.packedCoeffs[count + 1] = (short) frac_value2;
        }
        if (this.debugEnabled) {
            Log.d("FilterCoeffWrap", String.format("%d", int_value2));
        }
        if (this.debugEnabled) {
            Log.d("FilterCoeffWrap", String.format("%d", frac_value2));
        }
        return 1;
    }
}
