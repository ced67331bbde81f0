/*
 * Drives ThresholdTest through its listener. start emits a progress event and the first ask. Each
 * onReply answers the last ask, and the engine either asks another level or settles that tone,
 * moving through each frequency of one ear before the next ear. When every tone has settled, one
 * event delivers all results, and stepBack reopens an earlier tone.
 */
package com.beldero.hear.lib.hearingtest;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.os.Bundle;

import com.beldero.hear.lib.callback.ObjectEventCallback;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.util.ArrayList;

/**
 * The adaptive search the tone test runs (modes 4 and 5: two ears, bisection between 0 and 90).
 */
@RunWith(RobolectricTestRunner.class)
public class ThresholdTestTest {
    /**
     * A text log of progress and ask events; replies clears it.
     */
    private final ArrayList<String> events = new ArrayList<>();
    private Bundle lastAsk;
    /**
     * Set only by the type 4 event, so it keeps the last delivered results across later runs.
     */
    private ArrayList<Bundle> finished;

    /**
     * Two frequencies give two tones per ear, four in all. The listener turns type 2 into
     * progress, type 3 into ask (keeping its bundle) and type 4 into the results list.
     */
    private ThresholdTest engine(int mode) {
        Bundle config = new Bundle();
        config.putInt("mode", mode);
        ArrayList<Integer> freqs = new ArrayList<>();
        freqs.add(250);
        freqs.add(1000);
        config.putIntegerArrayList("freq", freqs);
        ThresholdTest t = new ThresholdTest(config);
        t.setListener(new ObjectEventCallback() {
            @Override
            public void onEvent(Object sender, int type, Bundle d, Object obj) {
                if (type == 2) events.add("progress " + d.getInt("ear") + " " + d.getInt("position"));
                if (type == 3) {
                    lastAsk = d;
                    events.add("ask " + d.getInt("ear") + " " + d.getInt("freq") + " " + (int) d.getDouble("gain"));
                }
                if (type == 4) finished = d.getParcelableArrayList("data");
            }
        });
        return t;
    }

    /**
     * The log is cleared first, so the result shows only events caused by these answers.
     */
    private String replies(ThresholdTest t, int... answers) {
        events.clear();
        for (int a : answers) t.onReply(a);
        return events.toString();
    }

    @Test
    public void bisectsEachFrequencyEarByEarAndReportsAllResults() {
        ThresholdTest t = engine(5);
        t.start();
        // Every tone opens at 50 dB.
        assertEquals("[progress 1 0, ask 1 250 50]", events.toString());
        // heard 50 -> 25 -> 10, missed 10 -> 15; heard 15 would step to the floor 10: 15 stands
        assertEquals("[ask 1 250 25, ask 1 250 10, ask 1 250 15, progress 1 1, ask 1 1000 50]",
                replies(t, 1, 1, 0, 1));
        // missed 50 -> 70 -> 80 -> 85; missed 85 rounds back to 85: the ceiling 90 stands
        assertEquals("[ask 1 1000 70, ask 1 1000 80, ask 1 1000 85, progress 2 2, ask 2 250 50]",
                replies(t, 0, 0, 0, 0));
        assertEquals("[ask 2 250 25, ask 2 250 10, ask 2 250 5, progress 2 3, ask 2 1000 50]",
                replies(t, 1, 1, 1, 1));
        // Heard 50 gives 25, missed 25 gives 35, and heard 35 gives 30. The asked levels fit
        // midpoints rounded down to a multiple of 5: (25 + 50) / 2 = 37.5 asks 35. A final heard
        // at 30 settles it without another ask.
        assertEquals("[ask 2 1000 25, ask 2 1000 35, ask 2 1000 30]", replies(t, 1, 0, 1, 1));
        StringBuilder got = new StringBuilder();
        for (Bundle b : finished) {
            got.append(b.getInt("ear")).append('/').append(b.getInt("freq")).append('/')
                    .append((int) b.getDouble("gain")).append(' ');
        }
        assertEquals("1/250/15 1/1000/90 2/250/5 2/1000/30 ", got.toString());
        // After the results are delivered, further replies emit nothing.
        assertEquals("[]", replies(t, 1));
    }

    @Test
    public void withCountsOnlyTheAskedCountIsHeard() {
        ThresholdTest t = engine(4);
        t.start();
        // The count a listener must report lies between 1 and 3.
        int count = lastAsk.getInt("count");
        assertTrue(count >= 1 && count <= 3);
        // count % 3 + 1 maps 1 to 2, 2 to 3 and 3 to 1, so the answer is always wrong and counts
        // as missed: 50 steps up to 70.
        t.onReply(count % 3 + 1);
        assertEquals(70, (int) lastAsk.getDouble("gain"));
        t.onReply(lastAsk.getInt("count"));
        assertEquals(60, (int) lastAsk.getDouble("gain")); // heard 70 with floor 50: 60
    }

    @Test
    public void stepBackReplaysTheToneAndItsNewResultReplacesTheOld() {
        ThresholdTest t = engine(5);
        t.start();
        replies(t, 1, 1, 0, 1); // 250 Hz left settled at 15
        // stepBack returns 0 here, 1 below and -1 when no tone lies before.
        assertEquals(0, t.stepBack());
        assertEquals("ask 1 250 50", events.get(events.size() - 1));
        replies(t, 0, 0, 0, 0); // now 90
        replies(t, 0, 0, 0, 0); // 1000 Hz left: 90, second ear starts
        assertEquals(1, t.stepBack()); // from the second ear's first tone to the first ear's last
        assertEquals("ask 1 1000 50", events.get(events.size() - 1));
        // Each of the three tones still open needs four heard answers (50, 25, 10, 5), making 12.
        replies(t, 1, 1, 1, 1, 1, 1, 1, 1, 1, 1, 1, 1); // 5 dB from here on
        // The replayed 250 Hz tone's 90 has replaced its earlier 15.
        assertEquals("90 5 5 5 ", gains(finished));
        t.start();
        assertEquals("90 5 5 5 ", gains(finished)); // a new run keeps the results delivered
        assertEquals(-1, t.stepBack()); // back before the first tone: progress cleared
        assertEquals("[]", replies(t, 1, 1, 1, 1)); // and replies wait for the next start
    }

    private static String gains(ArrayList<Bundle> results) {
        StringBuilder got = new StringBuilder();
        for (Bundle b : results) got.append((int) b.getDouble("gain")).append(' ');
        return got.toString();
    }
}
