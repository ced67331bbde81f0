/*
 * Clamps equalizer inputs to fixed ranges and maps NaN to 0 for Q and decibels.
 */
package com.beldero.hear.lib.bluetooth.equalizer;

final class ValueClamp {
    static double clampQ(double value) {
        if (Double.isNaN(value)) {
            return 0.0d;
        }
        return Math.max(0.1d, Math.min(1000.0d, value));
    }

    static int clampFrequency(double value, boolean phone) {
        // Phone mode caps at 3900 for its 8000 Hz rate, otherwise 22050, half of 44100; the cast
        // truncates 1000.7 to 1000.
        double high = phone ? 3900.0d : 22050.0d;
        return (int) Math.max(1.0d, Math.min(high, value));
    }

    static int sampleRateFor(boolean phone) {
        return phone ? 8000 : 44100;
    }

    static double clampDecibels(double value) {
        return Double.isNaN(value) ? 0.0d : Math.max(-100.0d, Math.min(20.0d, value));
    }
}
