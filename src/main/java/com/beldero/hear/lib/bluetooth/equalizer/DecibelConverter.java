/*
 * Lazily created shared object holding per-band arrays for up to five bands, a band count and
 * overall gain level, and converting between linear ratios and decibels while caching each result
 * in gainDb or gainLinear.
 */
package com.beldero.hear.lib.bluetooth.equalizer;

final class DecibelConverter {
    public double[] frequencies;
    protected int bandCount;
    public double[] gains;
    public double gainDb;
    public double gainLevel;
    public double gainLinear;
    private static DecibelConverter instance = null;
    public double[] qValues;
    public double sampleRate;
    public int order;

    private DecibelConverter() {
        this.frequencies = new double[5];
        this.gains = new double[5];
        this.qValues = new double[5];
    }

    public static DecibelConverter getInstance() {
        if (null == instance)
            instance = new DecibelConverter();
        return instance;
    }

    public double toDecibels(double gainLinear) {
        // A ratio of 10 gives 20 dB; a ratio of 0 gives negative infinity.
        this.gainDb = 20.0d * Math.log10(gainLinear);
        return this.gainDb;
    }

    public double fromDecibels(double gainDb) {
        this.gainLinear = Math.pow(10.0d, gainDb / 20.0d);
        return this.gainLinear;
    }
}
