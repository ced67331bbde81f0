/*
 * Runs a tone threshold test over a list of frequencies, in dual-ear modes one ear after the
 * other. start plays the first tone; each onReply scores the answer and either asks again at a new
 * gain or, once the gain settles, calls advance, which stores the result and plays the next tone
 * or finishes. The gain follows either fixed tables (adjustStaircase, adjustFixedStep) or a
 * halving search (adjustAdaptive). The shared params Bundle carries ear, freq, gain, count and the
 * yes/no fallback gains between calls, and the listener receives begin, progress, question and
 * finish events.
 */
package com.beldero.hear.lib.hearingtest;

import android.os.Bundle;
import android.text.TextUtils;
import android.util.Log;

import com.beldero.hear.lib.callback.ObjectEventCallback;
import com.beldero.hear.lib.codec.Resettable;
import com.beldero.hear.lib.util.BaseUtil;

import java.util.ArrayList;

public class ThresholdTest implements Resettable {
  /**
   * Event codes passed to the listener as the second onEvent argument.
   */
  private static final int ACTION_ASK = 3;
  private static final int ACTION_BEGIN = 1;
  private static final int ACTION_FINISH = 4;
  private static final int ACTION_PROGRESS = 2;
  private static final int EAR_BOTH = 0;

  /**
   * Phase 1 tests the first ear and phase 2 the second; in single-ear mode the phase stays
   * EAR_BOTH.
   */
  private static final int PHASE_SECOND = 2;
  private static final int PHASE_FIRST = 1;

  private ArrayList<Integer> freqs;
  private int freqIndex;
  private boolean running;
  private boolean dualEar;
  /**
   * Settled params per tone: the first ear fills slots 0 to size-1, the second ear slots size to
   * 2*size-1.
   */
  private ArrayList<Bundle> results;
  private Bundle params;
  /**
   * Bounds of the adaptive search, set back to 0 and 90 at each new frequency.
   */
  private int adaptiveLow;
  private int adaptiveHigh;
  private boolean randomCount;
  private boolean descending;
  private boolean adaptive;
  private ObjectEventCallback listener;
  private int phase;

  /**
   * Tones of 64 Hz and below start at gain 70, others at 50; staircase modes also preload yes 30
   * and no 70.
   */
  private void playTone(int ear, int freqIndex) {
    int frequency = freqs.get(freqIndex);
    log("exec: ear=" + ear + ", freq=" + frequency);

    int baseGain = frequency <= 64 ? 70 : 50;
    params.putInt("ear", ear);
    params.putInt("freq", frequency);
    params.putDouble("gain", baseGain);

    if (adaptive) {
      adaptiveLow = 0;
      adaptiveHigh = 90;
    } else {
      params.putDouble("no", 70);
      params.putDouble("yes", 30);
    }
    // running must be true before the question goes out, or onReply drops the answer.
    running = true;
    notifyProgress(freqIndex);
    askQuestion();
  }

  private void log(String log) {
    if (!TextUtils.isEmpty(log)) {
      Log.d("Tester", log);
    }
  }

  /**
   * Bisects toward the threshold: the next gain is the midpoint of the current gain and the low
   * bound after a hit, or the high bound after a miss, rounded down to a multiple of 5. Hits from
   * 50 go 20, 10, 5, then (5+0)/2=2 rounds to 0, equal to the low bound, so 5 is kept and settles.
   * Misses from 50 go 70, 80, 85, then (85+90)/2=87 rounds to 85, equal to the gain, so 90 is
   * stored and settles.
   */
  private boolean adjustAdaptive(boolean success) {
    int gain = (int) params.getDouble("gain");
    int sum = gain + (success ? adaptiveLow : adaptiveHigh);
    int next = sum / 2;
    int rounded = next - next % 5; // round down to a multiple of 5

    // The next step would reach the floor, so the current gain is the result.
    if (success && rounded == adaptiveLow) {
      return true;
    }

    // A miss that cannot move the gain any higher ends at the upper bound.
    if (!success && rounded == gain) {
      params.putDouble("gain", adaptiveHigh);
      return true;
    }

    // A hit lowers the ceiling to the heard gain; a miss raises the floor.
    if (success) {
      adaptiveHigh = gain;
    } else {
      adaptiveLow = gain;
    }

    params.putDouble("gain", rounded);
    return false;
  }

  /**
   * The position counts across both ears: with 8 frequencies, index 2 in the second phase gives
   * position 10. The "ear" entry carries the phase number.
   */
  private void notifyProgress(int idx) {
    int pos = idx;
    if (dualEar && phase == PHASE_SECOND) {
      pos += freqs.size();
    }
    log("onProgress: idx=" + idx);
    log("onProgress: pos=" + pos);

    if (listener == null) {
      return;
    }

    Bundle data = new Bundle();
    data.putInt("ear", phase);
    data.putInt("index", idx);
    data.putInt("position", pos);
    listener.onEvent(this, ACTION_PROGRESS, data, null);
  }

  /**
   * Returns true once the gain for this frequency is settled. A fixed table of 10-step rungs
   * starts at 50: hits step down, misses step up, and yes and no hold the gain to store at the
   * next rung. Trace: 50 heard goes to 30 (yes 20, no 40), heard goes to 20 (yes 10, no 30),
   * missed takes no=30 and settles. Gains outside the table settle at once, unchanged.
   */
  private boolean adjustStaircase(boolean success) {
    int frequency = params.getInt("freq");
    int gain = (int) params.getDouble("gain", 0);
    if (frequency <= 64) {
      return adjustFixedStep(success);
    }

    // numeric threshold map
    switch (gain) {
      case 10:
        // At an end rung the answer picks the stored yes or no gain and the frequency is done.
        params.putDouble("gain", params.getDouble(success ? "yes" : "no"));
        return true;
      case 20:
        if (!success) {
          params.putDouble("gain", params.getDouble("no"));
          // After settling, yes and no hold Integer.MIN_VALUE until the next tone reloads them.
          params.putDouble("yes", Integer.MIN_VALUE);
          params.putDouble("no", Integer.MIN_VALUE);
          return true;
        } else {
          params.putDouble("gain", 10);
          params.putDouble("yes", params.getDouble("gain"));
          params.putDouble("no", 20);
          return false;
        }
      case 30:
        if (success) {
          params.putDouble("gain", 20);
          params.putDouble("yes", 10);
          params.putDouble("no", 30);
        } else {
          params.putDouble("gain", 40);
          params.putDouble("yes", params.getDouble("gain"));
          params.putDouble("no", 50);
        }
        return false;
      case 40:
        params.putDouble("gain", params.getDouble(success ? "yes" : "no"));
        return true;
      case 50:
        if (!success) {
          params.putDouble("gain", 70);
          params.putDouble("yes", 60);
          params.putDouble("no", 80);
        } else {
          params.putDouble("gain", 30);
          params.putDouble("yes", 20);
          params.putDouble("no", 40);
        }
        return false;
      case 60:
        params.putDouble("gain", params.getDouble(success ? "yes" : "no"));
        return true;
      case 70:
        if (success) {
          params.putDouble("gain", 60);
          params.putDouble("yes", params.getDouble("gain"));
          params.putDouble("no", 70);
        } else {
          params.putDouble("gain", 80);
          params.putDouble("yes", params.getDouble("gain"));
          params.putDouble("no", 90);
        }
        return false;
      case 80:
        params.putDouble("gain", params.getDouble(success ? "yes" : "no"));
        return true;
      default:
        return true;
    }
  }

  /**
   * Handles gain steps for frequencies of 64 Hz and below.
   */
  private boolean adjustFixedStep(boolean success) {
    int gain = (int) params.getDouble("gain", 0);
    // Trace from the start gain 70: heard goes to 50, heard to 30, missed to 40 (yes 40, no 50),
    // heard keeps 40 and settles.
    switch (gain) {
      case 10:
        params.putDouble("gain", success ? 10 : 20);
        return true;
      case 20:
        if (!success) {
          params.putDouble("gain", 30);
          return true;
        }
        params.putDouble("gain", 10);
        params.putDouble("yes", 10);
        params.putDouble("no", 20);
        return false;
      case 30:
        if (success) {
          params.putDouble("gain", 20);
          params.putDouble("yes", 10);
          params.putDouble("no", 30);
        } else {
          params.putDouble("gain", 40);
          params.putDouble("yes", 40);
          params.putDouble("no", 50);
        }
        return false;
      case 40:
        params.putDouble("gain", success ? 40 : 50);
        return true;
      case 50:
        if (success) {
          params.putDouble("gain", 30);
          params.putDouble("yes", 20);
          params.putDouble("no", 40);
        } else {
          params.putDouble("gain", 60);
          params.putDouble("yes", 60);
          params.putDouble("no", 70);
        }
        return false;
      case 60:
        params.putDouble("gain", success ? 60 : 70);
        return true;
      case 70:
        if (success) {
          params.putDouble("gain", 50);
          params.putDouble("yes", 30);
          params.putDouble("no", 60);
        } else {
          params.putDouble("gain", 80);
          params.putDouble("yes", 80);
          params.putDouble("no", 90);
        }
        return false;
      case 80:
        params.putDouble("gain", params.getDouble(success ? "yes" : "no"));
        return true;
      default:
        return true;
    }
  }


  private boolean isFinished() {
    int idx = freqIndex;
    int size = freqs.size();
    // In the second phase freqIndex is offset by size, so that case reduces to freqIndex > size-1,
    // as in single-ear mode; the first-ear check only trips past 2*size-1.
    return dualEar ? (phase == PHASE_SECOND ? (idx + size) > size * 2 - 1 : idx > size * 2 - 1) : idx > size - 1;
  }

  private void advance() {
    if (isFinished()) {
      notifyFinished();
      return;
    }

    int idx = freqIndex;
    int size = freqs.size();

    if (dualEar && phase == PHASE_SECOND) {
      idx += size;
    }
    log("handleFreq: _freqIndex=" + freqIndex + ", idx=" + idx);

    // Any older result in this slot, e.g. after stepBack, is replaced so each tone keeps one
    // entry. add at idx needs idx to be no larger than results.size().
    if (idx > -1 && idx < results.size()) {
      results.remove(idx);
    }
    results.add(idx, new Bundle(params));

    freqIndex++;

    // Once the first ear has run through every frequency, the index wraps to 0 and the second
    // phase starts on the same list.
    if (dualEar && freqIndex >= size && phase == PHASE_FIRST) {
      freqIndex = 0;
      phase = PHASE_SECOND; // switch to the second ear
      params.putInt("ear", PHASE_SECOND);
    }

    if (freqIndex < size) {
      playTone(phase, freqIndex);
    } else {
      notifyFinished();
    }
  }

  private void notifyBegin() {
    log("onBegin");

    if (listener == null) {
      return;
    }

    listener.onEvent(this, ACTION_BEGIN, null, null);
  }

  private void askQuestion() {
    // 3*Math.random() lies in [0,3), so the cast gives 0 to 2 and the count is 1 to 3.
    int count = randomCount ? 1 + (int) (3 * Math.random()) : 1;

    if (params != null) {
      params.putInt("count", count);
      log("onQuestion: " + params.toString());
    }

    if (listener == null) {
      return;
    }

    // The listener gets a copy, so its changes do not reach params.
    listener.onEvent(this, ACTION_ASK, new Bundle(params), null);
  }

  private void notifyFinished() {
    // Makes the finish event fire at most once per run, though advance can reach it by two paths.
    if (!running) {
      return;
    }
    running = false;
    log("onFinished");

    if (listener == null) {
      return;
    }

    Bundle data = new Bundle();
    ArrayList<Bundle> copies = new ArrayList<>();
    for (Bundle item : results) {
      copies.add(new Bundle(item));
    }
    data.putParcelableArrayList("data", copies);
    listener.onEvent(this, ACTION_FINISH, data, null);
  }

  /**
   * Only descending modes move back one frequency and replay it; in dual-ear mode, stepping back
   * from the first frequency of the second ear lands on the last frequency of the first. Going
   * below index 0, or any ascending mode, clears progress, and -1 is returned.
   */
  public int stepBack() {
    if (descending) {
      if (dualEar) {
        freqIndex--;

        if (phase == PHASE_SECOND && freqIndex < 0) {
          phase = PHASE_FIRST;
          freqIndex = freqs.size() - 1;
        }

        if (freqIndex < 0) { // back before the first frequency: clear progress
          resetProgress();
        } else {
          playTone(phase, freqIndex);
        }
      } else {
        freqIndex--;

        if (freqIndex < 0) {
          resetProgress();
        } else {
          playTone(phase, freqIndex);
        }
      }
    } else { // ascending modes cannot step back, progress is cleared
      resetProgress();
    }
    return freqIndex;
  }

  public void onReply(int number) {
    if (!running) {
      log("reply: _going=false");
      return;
    }

    // With random counts the answer must equal the count asked; otherwise 1 means heard. Replies
    // while no tone is running are ignored.
    int count = params.getInt("count");
    boolean result = randomCount ? number == count : number == 1;
    log("reply: result=" + result);

    // A settled gain stores the result and moves on; otherwise the same frequency is asked again
    // at the new gain.
    boolean settled = adaptive ? adjustAdaptive(result) : adjustStaircase(result);
    log("reply: nextFreq=" + settled);
    if (settled) {
      advance();
    } else {
      askQuestion();
    }
  }

  public void setListener(ObjectEventCallback listener) {
    this.listener = listener;
  }

  public void start() {
    resetProgress();
    notifyBegin();
    freqIndex = 0;
    // The phase doubles as the ear value given to playTone: 1 for the first ear in dual modes, 0
    // otherwise.
    phase = dualEar ? PHASE_FIRST : EAR_BOTH;
    playTone(phase, freqIndex);
  }

  @Override
  public void reset() {
    // After this the lists and params are null, so start, resetProgress and a reply during a run
    // must not follow on this instance.
    if (freqs != null) {
      freqs.clear();
    }
    if (results != null) {
      results.clear();
    }

    listener = null;
    freqs = null;
    results = null;
    params = null;
  }

  public void resetProgress() {
    // The finish event gets copies of these Bundles, so clearing them leaves data already given
    // to a listener intact.
    for (Bundle item : results) {
      item.clear();
    }
    results.clear();
    // -1 means no tone yet, the value stepBack returns after clearing.
    freqIndex = -1;
    running = false;
    if (dualEar) {
      phase = PHASE_FIRST;
    }
  }


  public ThresholdTest(Bundle config) {
    phase = EAR_BOTH;
    adaptive = false;
    freqIndex = -1;
    params = new Bundle();
    freqs = new ArrayList<>();
    results = new ArrayList<>();

    // A missing "freq" list falls back to BaseUtil.bandFrequencies; either way the values go into
    // this instance's own list.
    ArrayList<Integer> freqs = config.getIntegerArrayList("freq");
    if (freqs == null) {
      freqs = new ArrayList<>();
      for (int item : BaseUtil.bandFrequencies) {
        freqs.add(item);
      }
    }
    this.freqs.addAll(freqs);

    // 阈值测试配置
    switch (config.getInt("mode", 0)) {
      default:
      case 0: // 上升
        descending = false;
        randomCount = false;
        dualEar = true;
        break;
      case 1: // 上升 3选1
        descending = false;
        randomCount = true;
        dualEar = true;
        break;
      case 2: // 下降 3选1
        descending = true;
        randomCount = true;
        dualEar = false;
        break;
      case 3: // 下降 3选1
        descending = true;
        randomCount = true;
        dualEar = true;
        break;
      case 4: // 自适应 下降 3选1
        adaptive = true;
        descending = true;
        randomCount = true;
        dualEar = true;
        break;
      case 5: // 自适应 下降 单独问是否听到
        adaptive = true;
        descending = true;
        randomCount = false;
        dualEar = true;
        break;
    }
  }
}
