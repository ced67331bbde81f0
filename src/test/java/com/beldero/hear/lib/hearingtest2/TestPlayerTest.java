/*
 * Checks TestPlayer with the AudioOutput shadow in place of real audio output. A tone goes in with
 * apply, lookup(3) follows, and the test waits through DeviceLink.await on a flag set by the
 * player's listener. The first test checks that the last volume the shadow records is the one
 * applied while the tone was built. The second checks which ending event a silence-type tone
 * without a count reports.
 */
package com.beldero.hear.lib.hearingtest2;

import static org.junit.Assert.assertEquals;

import android.os.Bundle;

import com.beldero.hear.lib.bluetooth.DeviceLink;
import com.beldero.hear.stubs.AudioOutput;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;

/**
 * The tone player's rule that the bar test rests on: the last volume reaches the track.
 */
@RunWith(RobolectricTestRunner.class)
@Config(shadows = AudioOutput.class)
public class TestPlayerTest {
    /**
     * volatile, so a value written from another thread is seen by the condition that await keeps
     * checking.
     */
    private volatile boolean written;
    private volatile int result;

    @Test
    public void aVolumeThatComesWhileTheToneIsBuiltStaysOnTheTrack() {
        // No parameters, unlike the second test, which passes a type.
        TestPlayer player = new TestPlayer(RuntimeEnvironment.getApplication(), null);
        Bundle moved = new Bundle();
        moved.putFloat("left", 0.5f);
        player.setListener((publisher, what, args, raw) -> {
            // The volume comes in from inside the listener, between event 5 and the write.
            if (what == 5) player.apply(8, moved); // tone built; its skip has not applied a volume yet
            if (what == 7) written = true; // the skip is done and the tone is written
        });
        Bundle tone = new Bundle();
        tone.putInt("ear", 1);
        tone.putInt("freq", 1000);
        tone.putDouble("gain", 50);
        player.apply(6, tone);
        player.lookup(3);
        DeviceLink.await(() -> written);
        // The shadow holds the last volumes set. Left is the 0.5 applied mid-build; moved has no
        // right value, and right reads 0.
        assertEquals(0.5f, AudioOutput.left, 0);
        assertEquals(0f, AudioOutput.right, 0);
        // Releases the player so it does not run past the test.
        player.reset();
    }

    @Test
    public void aSilenceTypeToneWithoutACountPlaysOnce() {
        Bundle params = new Bundle();
        params.putInt("type", 1);
        // Type 1 with no count in the parameters.
        TestPlayer player = new TestPlayer(RuntimeEnvironment.getApplication(), params);
        player.setListener((publisher, what, args, raw) -> {
            if (what == 10 || what == 11) result = what; // write error or done
        });
        Bundle tone = new Bundle();
        tone.putInt("freq", 1000);
        tone.putDouble("gain", 50);
        player.apply(-1, tone);
        player.lookup(3);
        // Waits for either ending event; the assertion then requires done, 11.
        DeviceLink.await(() -> result != 0);
        assertEquals(11, result);
        player.reset();
    }
}
