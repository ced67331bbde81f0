/*
 * Generic settings contract whose setters return T so calls can be chained, plus copy to duplicate
 * them.
 */
package com.beldero.hear.lib.hearingtest;

import com.beldero.hear.lib.codec.Resettable;

interface BaseSettings<T> extends Resettable {
  int getFrequency();

  T setFrequency(int frequency);

  int getIndex();

  T setIndex(int index);

  double getGain();

  T setGain(double gain);

  T copy();
}
