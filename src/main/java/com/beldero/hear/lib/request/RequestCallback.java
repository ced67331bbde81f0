/*
 * CallbackRequest calls buildRequest first, then isSync to pick the thread, then onResponse with
 * the same args.
 */
package com.beldero.hear.lib.request;

import okhttp3.Request;
import okhttp3.Response;

/**
 * Builds, runs and answers one request of a CallbackRequest. A null request cancels the run;
 * a failed call answers with a null response.
 */
public interface RequestCallback<T> {
    void onResponse(T args, Response response);

    boolean isSync(T args);

    Request buildRequest(T args);
}
