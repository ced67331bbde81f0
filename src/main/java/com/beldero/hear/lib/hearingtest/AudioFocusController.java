/*
 * Wraps an AudioManager focus listener so audio focus on the music stream can be requested, for
 * good or only for a while, and given up through BaseUtil. The system calls the anonymous
 * listener, which passes the four gain and loss codes on to an optional IntCallback. After reset
 * the object stays inert: focus events are dropped and further resets do nothing.
 */
package com.beldero.hear.lib.hearingtest;

import android.media.AudioManager;

import com.beldero.hear.lib.callback.IntCallback;
import com.beldero.hear.lib.codec.Resettable;
import com.beldero.hear.lib.util.BaseUtil;
import com.beldero.hear.lib.util.Logger;

public class AudioFocusController implements Resettable {
  private AudioManager audioManager;
  private AudioManager.OnAudioFocusChangeListener focusListener;
  private IntCallback listener = null;
  /**
   * Set once by reset; from then on focus events are ignored and reset returns early.
   */
  private boolean released;

  private void notifyListener(int what) {
    if (listener != null) {
      listener.onChanged(what);
    }
  }

  private void log(String log) {
    Logger.log(getClass().getSimpleName(), log);
  }

  private void handleFocusChange(int what) {
    if (released) {
      return;
    }
    log("onAudioFocusChange: what=" + what);

    // Codes other than these four are only logged.
    if (what == AudioManager.AUDIOFOCUS_GAIN) {
      notifyListener(what);
    }
    // On a permanent loss the callback hears first, then focus is abandoned here without the
    // caller asking.
    if (what == AudioManager.AUDIOFOCUS_LOSS) {
      notifyListener(what);
      BaseUtil.abandonFocus(audioManager, focusListener);
    }
    if (what == AudioManager.AUDIOFOCUS_LOSS_TRANSIENT) {
      notifyListener(what);
    }
    if (what == AudioManager.AUDIOFOCUS_LOSS_TRANSIENT_CAN_DUCK) {
      notifyListener(what);
    }
  }

  public boolean abandonFocus() {
    return BaseUtil.abandonFocus(audioManager, focusListener);
  }

  public boolean requestFocus() {
    return BaseUtil.requestFocus(audioManager, focusListener, AudioManager.STREAM_MUSIC, AudioManager.AUDIOFOCUS_GAIN);
  }

  public boolean requestTransientFocus() {
    return BaseUtil.requestFocus(audioManager, focusListener, AudioManager.STREAM_MUSIC, AudioManager.AUDIOFOCUS_GAIN_TRANSIENT);
  }

  @Override
  public void reset() {
    if (released) {
      return;
    }
    released = true;

    BaseUtil.abandonFocus(audioManager, focusListener);

    // References are cleared only after focus is abandoned, because abandoning needs the same
    // listener that was registered.
    listener = null;
    focusListener = null;
    audioManager = null;
  }

  public AudioFocusController(AudioManager audioManager) {
    this.audioManager = audioManager;
    this.focusListener = new AudioManager.OnAudioFocusChangeListener() {
      @Override
      public void onAudioFocusChange(int what) {
        handleFocusChange(what);
      }
    };
  }
}
