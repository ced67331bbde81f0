/*
 * Sends a message through CallbackHandler and checks it reaches the callback on the main looper.
 * Next it queues a message and a 10 ms delayed runnable, calls reset, sets the callback again and
 * delivers a third message directly. After enough idle time for all of these to run, only the
 * first message is recorded. So reset both clears the queue and stops later handling, even with a
 * new callback set.
 */
package com.beldero.hear.lib.worker;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;
import android.os.Message;

import com.beldero.hear.lib.callback.MessageCallback;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.time.Duration;

/**
 * Messages and posted work run on the main thread until reset drops them for good.
 */
@RunWith(RobolectricTestRunner.class)
public class CallbackHandlerTest {
    @Test
    public void resetDropsQueuedAndLaterMessages() {
        final StringBuilder got = new StringBuilder();
        MessageCallback cb = new MessageCallback() {
            @Override
            public void onMessage(Message m) {
                // The "m" mark proves delivery happened on the main looper.
                got.append(m.what).append(Looper.myLooper() == Looper.getMainLooper() ? "m " : "? ");
            }
        };
        CallbackHandler h = new CallbackHandler();
        h.setCallback(cb);
        h.sendEmptyMessage(1);
        // Robolectric's main looper runs queued messages only when it is idled.
        shadowOf(Looper.getMainLooper()).idle();
        h.sendEmptyMessage(2);
        h.postDelayed(new Runnable() {
            @Override
            public void run() {
                got.append("r ");
            }
        }, 10);
        h.reset();
        h.setCallback(cb);
        // The call bypasses the queue, so only reset's own effect can keep message 3 out.
        h.handleMessage(Message.obtain(h, 3));
        // 20 ms passes the 10 ms delay, so the runnable would have run had reset not removed it.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(20));
        assertEquals("1m ", got.toString());
    }
}
