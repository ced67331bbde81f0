/*
 * Holds one second-order filter section: three numerator and three denominator coefficients, an
 * overall gain and an order, each read or written directly or through plain accessors.
 */
package com.beldero.hear.lib.bluetooth.equalizer;

final class BiquadSection {
    double gain;
    int order;
    double[] denominator;
    double[] numerator;

    public BiquadSection() {
        this.numerator = new double[3];
        this.denominator = new double[3];
        this.order = 0;
        this.gain = 0.0d;
        this.numerator[0] = 0.0d;
        this.numerator[1] = 0.0d;
        this.numerator[2] = 0.0d;
        this.denominator[0] = 0.0d;
        this.denominator[1] = 0.0d;
        this.denominator[1] = 0.0d;
    }

    public double getGain() {
        return this.gain;
    }

    /**
     * Index 0 holds the leading coefficient; any index outside 0 to 2 throws
     * ArrayIndexOutOfBoundsException.
     */
    public double getNumerator(int index) {
        return this.numerator[index];
    }

    public void setGain(double gain) {
        this.gain = gain;
    }

    public void setNumerator(int index, double value) {
        this.numerator[index] = value;
    }

    public double getDenominator(int index) {
        return this.denominator[index];
    }

    public void setDenominator(int index, double value) {
        this.denominator[index] = value;
    }

    public void setOrder(int order) {
        this.order = order;
    }
}
