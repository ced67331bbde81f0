/*
 * Builds a sine tone as 16-bit PCM samples, mono or interleaved stereo, with linear fade-in and
 * fade-out ramps added before and after the main duration. Callers chain the setters and then call
 * generate, which takes the mono path when channels is 0 and the stereo path otherwise. The
 * constructor sets channels to 1, 44100 Hz and 100 ms fades, so stereo is the default. Durations
 * are in milliseconds.
 */
package com.beldero.hear.lib.hearingtest;

import com.beldero.hear.lib.codec.Resettable;
import com.beldero.hear.lib.util.GainConverter;

public final class ToneGenerator implements Resettable {
  private double amplitude;
  private int channels;
  private int duration;
  private int ear;
  private int fadeIn;
  private int fadeOut;
  private int frequency;
  private int sampleRate;
  private boolean stopped;

  private static double sine(double phase) {
    return Math.sin(phase);
  }

  /**
   * Milliseconds to seconds, e.g. 100 becomes 0.1.
   */
  private static double toSeconds(int duration) {
    return duration / 1e3;
  }

  private short[] generateMono() {
    if (stopped) {
      return null;
    }
    int fadeOutLength = (int) (sampleRate * toSeconds(fadeOut));
    int beginIdx = (int) (sampleRate * toSeconds(fadeIn));
    // Fades lengthen the buffer instead of eating into the duration: at 44100 Hz, 1000 ms plus two
    // 100 ms fades gives 44100 + 4410 + 4410 = 52920 samples.
    short[] result = new short[(int) (sampleRate * toSeconds(duration)) + beginIdx + fadeOutLength];

    int endIdx = result.length - fadeOutLength;

    double fadeOutSpan = fadeOutLength;
    double fadeInSpan = beginIdx;

    // Samples per cycle, e.g. 44.1 at 1000 Hz; the angle comes from the position inside the
    // current cycle. With frequency 0 the period is infinite, every angle is 0 and the tone is
    // silent.
    double period = sampleRate / (double) frequency;

    for (int i = 0; i < result.length && !stopped; i++) {
      double angle = 2 * Math.PI * (i % period / period);
      double sample = amplitude * sine(angle);

      // A zero-length fade never enters its branch, so a span of 0 is never divided by.
      if (i < beginIdx) {
        sample *= i / fadeInSpan;
      }

      if (i > endIdx) {
        sample *= (result.length - i) / fadeOutSpan;
      }

      // Clamped to the short range before the cast, so a loud amplitude saturates instead of
      // wrapping.
      result[i] = (short) Math.max(Short.MIN_VALUE, Math.min(Short.MAX_VALUE, sample));
    }

    return result;
  }

  private short[] generateStereo(int ear) {
    if (stopped) {
      return null;
    }
    // Lengths are doubled because each frame holds two samples.
    int fadeOutLength = (int) (sampleRate * toSeconds(fadeOut)) * 2;
    int beginIdx = (int) (sampleRate * toSeconds(fadeIn)) * 2;
    short[] result = new short[(int) (sampleRate * toSeconds(duration)) * 2 + beginIdx + fadeOutLength];

    int endIdx = result.length - fadeOutLength;

    double fadeOutSpan = fadeOutLength;
    double fadeInSpan = beginIdx;

    double period = sampleRate / (double) frequency;

    // interleaved samples: ii is the first channel, i the second
    for (int i = 1, ii = 0; i < result.length && !stopped; i += 2, ii += 2) {
      // ii / 2 is the frame number, so both channels share one phase.
      double angle = 2 * Math.PI * (ii / 2 % period / period);
      double generated = amplitude * sine(angle);

      if (ii < beginIdx) {
        generated *= ii / fadeInSpan;
      }

      if (i > endIdx) {
        generated *= (result.length - ii) / fadeOutSpan;
      }

      double sample = Math.max(Short.MIN_VALUE, Math.min(Short.MAX_VALUE, generated));
      // Ear 1 fills only the first slot, 2 only the second, 0 both. Other values leave silence.
      switch (ear) {
        case 0x1:
          result[ii] = (short) sample;
          break;
        case 0x2:
          result[i] = (short) sample;
          break;
        case 0x0:
          result[ii] = result[i] = (short) sample;
          break;
        default:
          break;
      }
    }

    return result;
  }

  public ToneGenerator setAmplitude(double gain, double soundEffectBaseline, double maxOutputVolume) {
    // The linear sample scale comes from GainConverter, worked out from the three given values.
    this.amplitude = GainConverter.dbToGain(gain, soundEffectBaseline, maxOutputVolume);
    return this;
  }

  public ToneGenerator setFrequency(int frequency) {
    this.frequency = frequency;
    return this;
  }

  public short[] generate() {
    this.stopped = false;
    short[] result = channels == 0 ? generateMono() : generateStereo(ear);
    return stopped ? null : result;
  }

  public ToneGenerator setEar(int ear) {
    this.ear = ear;
    return this;
  }

  public ToneGenerator setDuration(int duration) {
    this.duration = duration;
    return this;
  }


  @Override
  public void reset() {
  }

  public ToneGenerator setFadeOut(int fadeOut) {
    // Negative fades are clamped to 0, which disables the ramp.
    this.fadeOut = fadeOut < 0 ? 0 : fadeOut;
    return this;
  }

  public ToneGenerator setFadeIn(int fadeIn) {
    this.fadeIn = fadeIn < 0 ? 0 : fadeIn;
    return this;
  }

  public ToneGenerator() {
    stopped = false;
    fadeIn = 100;
    fadeOut = 100;
    channels = 1;
    sampleRate = 44100;
    ear = 0;
  }
}
