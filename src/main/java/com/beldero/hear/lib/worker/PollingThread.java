/*
 * Runs a background thread that repeatedly reports a list of request Bundles to one
 * ObjectEventCallback. Each Bundle needs an int "cmd" and may carry "delay" in milliseconds,
 * defaulting to 1000. It is delivered after that delay and then re-posted with the same delay, so
 * every request runs its own cycle. Call setMessages and setCallback, then startPolling, which
 * starts the thread on first use. onLooperPrepared builds the handler and schedules the requests
 * if polling is still on, stopPolling cancels pending messages, and reset ends the thread for
 * good.
 */
package com.beldero.hear.lib.worker;

import android.os.Bundle;
import android.os.Handler;
import android.os.HandlerThread;
import android.os.Looper;
import android.os.Message;

import com.beldero.hear.lib.callback.ObjectEventCallback;
import com.beldero.hear.lib.codec.Resettable;
import com.beldero.hear.lib.util.Logger;

import java.util.ArrayList;

public class PollingThread extends HandlerThread implements Resettable {

    /**
     * going is set once start() has been called. A second startPolling while the looper is still
     * preparing therefore does not call start() again, which Thread forbids.
     */
    private boolean going;
    private boolean polling;
    private boolean recycled;
    private Handler pollHandler = null;
    private ObjectEventCallback callback = null;
    private ArrayList<Bundle> messages = null;
    private int defaultDelay = 1000;

    public PollingThread() {
        super("Polling-Worker");
    }

    private void log(String str) {
        Logger.log("Poll", str);
    }

    private void clearPending() {
        Handler handler = pollHandler;
        if (handler != null) {
            handler.removeCallbacksAndMessages(null);
        }
    }

    private void scheduleMessages() {
        // Clearing first means that scheduling twice does not double the cycles.
        clearPending();
        if (messages == null || messages.isEmpty()) return;
        for (Bundle data : messages) {
            if (data == null) {
                continue;
            }
            // Bundles without cmd are never scheduled, so they are never re-posted either.
            int cmd = data.getInt("cmd", Integer.MIN_VALUE);
            if (cmd == Integer.MIN_VALUE) {
                continue;
            }
            Message msg = Message.obtain();
            msg.setData(data);
            int delay = data.containsKey("delay") ? data.getInt("delay") : defaultDelay;
            // pollHandler is non-null here because startPolling checks it and onLooperPrepared
            // sets it before calling this method.
            pollHandler.sendMessageDelayed(msg, delay);
        }
    }

    /**
     * Clearing the flag also stops a message that was already dequeued, because the handler checks
     * polling before reporting.
     */
    public void stopPolling() {
        polling = false;
        clearPending();
    }

    public void setCallback(ObjectEventCallback callback) {
        this.callback = callback;
    }

    /**
     * Replacing the list stops polling, so startPolling must be called again to run the new
     * requests.
     */
    public void setMessages(ArrayList<Bundle> messages) {
        stopPolling();
        this.messages = messages;
    }

    public void startPolling() {
        stopPolling();
        if (messages == null || messages.isEmpty()) return;
        polling = true;
        // If the thread is alive but its handler does not exist yet, nothing is scheduled here.
        // onLooperPrepared does the scheduling once it sees polling set.
        if (isAlive() && pollHandler != null) {
            scheduleMessages();
        } else if (!isAlive()) {
            // Once start() has been called, going stays true until reset, so the thread is not
            // started a second time.
            if (going) return;
            going = true;
            log("startPolling: going=true");
            start();
        }
    }

    @Override
    public void reset() {
        // reset is one-way: the recycled flag turns later calls into no-ops and stops
        // onLooperPrepared and the handler from doing any further work.
        if (recycled) return;
        recycled = true;
        stopPolling();
        callback = null;
        messages = null;
        pollHandler = null;
        log("recycle: Poll.isAlive()=" + isAlive());
        // quit() ends the looper and discards queued messages. join then waits up to 500 ms for
        // the thread to finish, and going records whether it is still alive afterwards.
        log("recycle: Poll.quit()=" + quit());

        try {
            log("recycle: join(500) BEGIN");
            join(500);
        } catch (InterruptedException e) {
            log("recycle: EXCEPTION");
            e.printStackTrace();
        } finally {
            log("recycle: Poll join(500) END, Poll.isAlive()=" + isAlive());
        }

        going = isAlive();
        log("recycle: going=" + going);
    }

    @Override
    protected void onLooperPrepared() {
        super.onLooperPrepared();
        if (recycled) return;
        if (pollHandler != null) {
            pollHandler.removeCallbacksAndMessages(null);
        }
        pollHandler = null;
        Looper looper = getLooper();
        if (looper == null) return;
        // The handler is bound to this thread's looper, so the callback runs on the worker thread,
        // not the main thread.
        pollHandler = new Handler(looper) {
            @Override
            public void handleMessage(Message msg) {
                super.handleMessage(msg);
                if (recycled) return;
                if (!polling) return;
                if (callback == null) return;
                if (msg == null) return;
                Bundle data = msg.peekData();
                if (data == null) {
                    return;
                }
                // msg.what is never set on these messages, so eventType is 0 and the command must
                // be read from the payload. The handler itself is passed as the publisher.
                callback.onEvent(this, msg.what, data, null);
                // Re-post the same request so it keeps polling
                Message nextMsg = Message.obtain();
                nextMsg.setData(data);
                int delay = data.containsKey("delay") ? data.getInt("delay") : defaultDelay;
                // A later stopPolling removes this re-posted message along with the others.
                sendMessageDelayed(nextMsg, delay);
            }
        };
        // This covers a startPolling call that ran before the handler existed.
        if (polling) {
            scheduleMessages();
        }
    }
}
