/*
 * Pins GainConverter's conversion between dB and linear values, and GainUtil's encoders for device
 * fields. These cover the two-byte gain code (integer byte, then fraction·256) clamped to 0..124,
 * band labels, per-type field clamps, frequency codes, the signed gain field and the balance
 * offset.
 */
package com.beldero.hear.lib.util;

import static org.junit.Assert.assertEquals;

import org.junit.Test;

/**
 * dB/linear conversions and the gain codes of the device protocol.
 */
public class GainRulesTest {
    @Test
    public void dbAndLinearAreInversesOnTheMetersScale() {
        // the meter maps full scale (Short.MAX_VALUE) to 100 dB: 20 dB per factor 10
        assertEquals(100, GainConverter.gainToDb(32767, 32767, 100), 1e-9);
        // 327.67 is full scale divided by 100, which is -40 dB, so 100 - 40 = 60.
        assertEquals(60, GainConverter.gainToDb(327.67, 32767, 100), 1e-9);
        // 80 dB is 20 dB below the 100 dB reference, a factor of 10, so 1000 becomes 100.
        assertEquals(100, GainConverter.dbToGain(80, 1000, 100), 1e-9);
        assertEquals(3276.7, GainConverter.dbToGain(80, 32767, 100), 1e-9);
    }

    @Test
    public void gainBytesReadIntegerAndFractionClampedTo0To124() {
        // The fraction byte 0x40 is 64/256 = 0.25.
        assertEquals(10.25, GainUtil.readGainDb(new byte[] {0x0A, 0x40}, 0), 0);
        assertEquals(10.5, GainUtil.readGainDb(new byte[] {0x0A, (byte) 0x80}, 0), 0); // toGainCode(10.5)
        // The offset 2 makes the method read bytes 2 and 3, here 5 and 0.
        assertEquals(5, GainUtil.readGainDb(new byte[] {1, 1, 5, 0}, 2), 0);
        // 0x7F is 127, which is held at 124.
        assertEquals(124, GainUtil.readGainDb(new byte[] {0x7F, 0}, 0), 0);
        // 0xF6 is -10 as a signed byte. The result is 0, so the integer byte is read signed and
        // clamped at 0.
        assertEquals(0, GainUtil.readGainDb(new byte[] {(byte) 0xF6, 0}, 0), 0);
        // A single byte leaves no fraction byte after the offset, and the expected result is 0
        // rather than an exception.
        assertEquals(0, GainUtil.readGainDb(new byte[] {9}, 0), 0);
    }

    @Test
    public void gainCodePacksIntegerHighAndFractionTimes256Low() {
        // 10 << 8 | 0.5·256 gives 0x0A00 | 0x80 = 0x0A80.
        assertEquals(0x0A80, GainUtil.toGainCode(10.5));
        assertEquals(3 * 256 + 76, GainUtil.toGainCode(3.3)); // 0.3 * 256 = 76.8, cut
        assertEquals(256, GainUtil.toGainCode(1.0039)); // 1.003 (three decimals, cut): 0.768 -> 0
        assertEquals(124 * 256, GainUtil.toGainCode(200));
        assertEquals(0, GainUtil.toGainCode(-1));
    }

    @Test
    public void bandLabelIsBandTimesRateOver128RoundedHalfUp() {
        // 1·32000/128 = 250.
        assertEquals(250, GainUtil.roundScaled(1, 32000));
        assertEquals(1034, GainUtil.roundScaled(3, 44100)); // 1033.59
        assertEquals(5513, GainUtil.roundScaled(16, 44100)); // 5512.5
        assertEquals(8, GainUtil.roundScaled(10, 100)); // 7.8125
        // All five cases match (n·rate + 64)/128 in Java integer division. That division cuts
        // toward zero, so -936/128 = -7.3 gives -7, not -8.
        assertEquals(-7, GainUtil.roundScaled(-10, 100)); // -7.8125
    }

    @Test
    public void fieldCodesClampToTheirRanges() {
        // Types 1 and 3 hold at 7, and type 2 at 0..3. Type 5 turns even 2 into 0.
        assertEquals(7, GainUtil.clampByType(9, 1));
        assertEquals(7, GainUtil.clampByType(9, 3));
        assertEquals(3, GainUtil.clampByType(9, 2));
        assertEquals(0, GainUtil.clampByType(-1, 2));
        assertEquals(0, GainUtil.clampByType(2, 5));
        assertEquals(0, GainUtil.clampMode(-1, false));
        assertEquals(4, GainUtil.clampFilterMode(4, true));
        assertEquals(7, GainUtil.clampSlope(9, false));
        // Type 2 codes are in units of 0.002, so 100 gives 50000. 132 would be 66000 and is held
        // at 65535.
        assertEquals(50000, GainUtil.toFrequencyCode(100, 2)); // value / 0.002
        assertEquals(65535, GainUtil.toFrequencyCode(132, 2));
        // Type 1 passes the value through, held within 0..65535.
        assertEquals(65535, GainUtil.toFrequencyCode(70000, 1));
        assertEquals(300, GainUtil.toFrequencyCode(300, 1));
        assertEquals(0, GainUtil.toFrequencyCode(-5, 1));
    }

    @Test
    public void gainFieldAndBalanceEncodeAndDecode() {
        // Encoding shifts left by 8 within the range -16..15, so 20 becomes 15 << 8 and -20
        // becomes -16 << 8 = -4096.
        assertEquals(768, GainUtil.toGainField(3, true));
        assertEquals(15 << 8, GainUtil.toGainField(20, true));
        assertEquals(-4096, GainUtil.toGainField(-20, true));
        assertEquals(3, GainUtil.toGainField(768, false));
        assertEquals(-7, GainUtil.toGainField(-7 << 8, false));
        // Decoding 5000 gives 19 before it is held at 15.
        assertEquals(15, GainUtil.toGainField(5000, false));
        assertEquals(16, GainUtil.toBalance(0, true));
        assertEquals(0, GainUtil.toBalance(-20, true));
        assertEquals(31, GainUtil.toBalance(15, true));
        assertEquals(-16, GainUtil.toBalance(0, false));
        assertEquals(15, GainUtil.toBalance(31, false));
        assertEquals(15, GainUtil.toBalance(40, false));
    }
}
