// Stand-in for the phone's audio output under Robolectric: an AudioTrack shadow whose 16-bit writes
// take as long as the samples play and whose stereo volume is kept for the tests.
package com.beldero.hear.stubs;

import android.media.AudioTrack;

import java.util.concurrent.locks.LockSupport;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowAudioTrack;

@Implements(AudioTrack.class)
public class AudioOutput extends ShadowAudioTrack {
    /** The last stereo volume set on any track. */
    public static volatile float left = -1, right = -1;

    @Implementation
    protected int native_write_short(short[] data, int offset, int size, int format, boolean blocking) {
        LockSupport.parkNanos(size * 11338L);
        return size;
    }

    @Implementation
    protected void native_setVolume(float leftVolume, float rightVolume) {
        left = leftVolume;
        right = rightVolume;
    }
}
