/*
 * Mutable Parcelable holder for one tone's settings. Setters change the instance in place and
 * return it for chaining; copy and the copy constructor duplicate all six fields, and CREATOR
 * rebuilds instances from a Parcel. New instances start with volume 0.7 and every other field 0.
 */
package com.beldero.hear.lib.hearingtest;

import android.os.Parcel;

public class ToneSettingsImpl implements ToneSettings {
  /**
   * Used by Android to rebuild single instances and arrays from a Parcel.
   */
  public static final Creator<ToneSettingsImpl> CREATOR = new Creator<ToneSettingsImpl>() {
    @Override
    public ToneSettingsImpl createFromParcel(Parcel parcel) {
      return new ToneSettingsImpl(parcel);
    }

    @Override
    public ToneSettingsImpl[] newArray(int size) {
      return new ToneSettingsImpl[size];
    }
  };

  @Override
  public int describeContents() {
    return 0;
  }

  @Override
  public int getEar() {
    return ear;
  }

  @Override
  public int getFrequency() {
    return frequency;
  }

  @Override
  public int getIndex() {
    return index;
  }

  @Override
  public double getGain() {
    return gain;
  }

  @Override
  public int getPosition() {
    return position;
  }

  @Override
  public double getVolume() {
    return volume;
  }

  @Override
  public void writeToParcel(Parcel parcel, int flags) {
    // The write order must match the read order in the Parcel constructor field by field; a new
    // field has to be added to both in the same place.
    parcel.writeInt(frequency);
    parcel.writeInt(ear);
    parcel.writeInt(index);
    parcel.writeInt(position);
    parcel.writeDouble(gain);
    parcel.writeDouble(volume);
  }

  private double gain = 0;
  private double volume = 0.7;
  private int ear = 0;
  private int frequency = 0;
  private int index = 0;
  private int position = 0;

  /**
   * Factory for a default instance, since the no-argument constructor is protected.
   */
  public static ToneSettingsImpl create() {
    return new ToneSettingsImpl();
  }

  @Override
  public ToneSettings setFrequency(int frequency) {
    this.frequency = frequency;
    return this;
  }

  @Override
  public ToneSettings setIndex(int index) {
    this.index = index;
    return this;
  }

  @Override
  public ToneSettings setEar(int ear) {
    this.ear = ear;
    return this;
  }

  @Override
  public ToneSettings setVolume(double volume) {
    this.volume = volume;
    return this;
  }

  @Override
  public ToneSettings setGain(double gain) {
    this.gain = gain;
    return this;
  }

  @Override
  public ToneSettings setPosition(int position) {
    this.position = position;
    return this;
  }

  @Override
  public void reset() {
  }

  protected ToneSettingsImpl() {
  }

  protected ToneSettingsImpl(Parcel parcel) {
    frequency = parcel.readInt();
    ear = parcel.readInt();
    index = parcel.readInt();
    position = parcel.readInt();
    gain = parcel.readDouble();
    volume = parcel.readDouble();
  }

  @Override
  public ToneSettingsImpl copy() {
    return new ToneSettingsImpl(this);
  }

  /**
   * All six fields are primitives, so later changes to the copy leave the source unchanged.
   */
  protected ToneSettingsImpl(ToneSettingsImpl settings) {
    frequency = settings.frequency;
    ear = settings.ear;
    index = settings.index;
    gain = settings.gain;
    volume = settings.volume;
    position = settings.position;
  }
}
