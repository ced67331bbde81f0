/*
 * Connects the request subclasses to OkHttp: handle asks the callback for a Request, tags it with
 * this instance's tag, runs it and routes the outcome through deliver.
 */
package com.beldero.hear.lib.request;

import com.beldero.hear.lib.codec.Resettable;
import com.beldero.hear.lib.util.BaseUtil;
import com.beldero.hear.lib.util.TransUtil;

import java.io.IOException;

import okhttp3.Call;
import okhttp3.Callback;
import okhttp3.OkHttpClient;
import okhttp3.Request;
import okhttp3.Response;

/**
 * Runs the request of its RequestCallback on a shared client, on the calling thread when isSync,
 * and closes the response after onResponse. reset cancels this instance's calls and drops the
 * callback.
 */
public class CallbackRequest<T> implements Resettable {
    /**
     * One client for all instances, so they share its connection pool and dispatcher.
     */
    private static final OkHttpClient client = new OkHttpClient();
    /**
     * A distinct object per instance, so cancelling by it reaches only this instance's calls.
     */
    private final Object tag = new Object();
    protected RequestCallback<T> callback;

    public void setCallback(RequestCallback<T> callback) {
        this.callback = callback;
    }

    // what 4 sends the request built from args
    public void handle(int what, final T args) {
        final RequestCallback<T> cb = callback;
        // Any other what is ignored.
        if (what != 4 || cb == null) {
            return;
        }
        final Request request = cb.buildRequest(args);
        if (request == null) {
            return;
        }
        // The request is rebuilt only to attach the tag.
        final Call call = client.newCall(request.newBuilder().tag(tag).build());
        if (cb.isSync(args)) {
            Response response = null;
            try {
                // An IOException leaves response null, so onResponse still runs once, with null.
                response = call.execute();
            } catch (IOException e) {
                e.printStackTrace();
            }
            deliver(args, response);
            return;
        }
        call.enqueue(new Callback() {
            @Override
            public void onFailure(Call call, IOException e) {
                deliver(args, null);
            }

            @Override
            public void onResponse(Call call, Response response) {
                deliver(args, response);
            }
        });
    }

    private void deliver(T args, Response response) {
        // Read again at delivery: after reset the callback is null, so a late response is only
        // closed.
        final RequestCallback<T> cb = callback;
        try {
            if (cb != null) {
                cb.onResponse(args, response);
            }
        } finally {
            // Runs even when onResponse throws, so every response is closed here and callbacks
            // must read the body inside onResponse.
            BaseUtil.closeQuietly(response);
        }
    }

    @Override
    public void reset() {
        callback = null;
        TransUtil.cancelByTag(client, tag);
    }
}
