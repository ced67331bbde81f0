/*
 * Tone parameters, adding volume, ear and position to frequency, index and gain, that can be
 * parcelled and changed through chained setters.
 */
package com.beldero.hear.lib.hearingtest;

import android.os.Parcelable;

public interface ToneSettings extends Parcelable, BaseSettings<ToneSettings> {
  double getVolume();

  int getEar();

  int getPosition();

  ToneSettings setVolume(double volume);

  ToneSettings setEar(int ear);

  ToneSettings setPosition(int position);
}
