package com.beldero.hear.lib.util;

import java.io.IOException;
import java.io.InputStream;
import java.util.List;

import okhttp3.Call;
import okhttp3.Dispatcher;
import okhttp3.OkHttpClient;
import okhttp3.Request;
import okhttp3.Response;
import okhttp3.ResponseBody;

/**
 * Transaction-related utilities
 */
public final class TransUtil {
    /**
     * Get response code from a Response object
     * @param response Response object
     * @return response code
     */
    public static int getResponseCode(final Response response) {
        if (response == null) {
            // Integer.MIN_VALUE is never a real HTTP status, so callers comparing against 200
            // treat a null response as a failure.
            return Integer.MIN_VALUE;
        }

        return response.code();
    }

    /**
     * Cancel all requests of the given OkHttpClient object
     * @param client OkHttpClient object
     */
    @SuppressWarnings("unused")
    public static void cancelAll(final OkHttpClient client) {
        // A null tag makes cancelByTag cancel every queued and running call.
        cancelByTag(client, null);
    }

    /**
     * Cancel requests by tag
     * @param client OkHttpClient object
     * @param tag tag
     */
    @SuppressWarnings("WeakerAccess")
    public static void cancelByTag(final OkHttpClient client, final Object tag) {
        if (client == null) {
            return;
        }

        final Dispatcher dispatcher = client.dispatcher();

        if (dispatcher == null) {
            return;
        }

        // Only a null tag takes this path. Any other tag is matched call by call below.
        if (tag == null) {
            dispatcher.cancelAll();
            return;
        }

        //check both call lists of the dispatcher
        for (int i = 0; i < 2; i++) {
            final List<Call> requests;

            // Both lists from the dispatcher are scanned: queued calls on the first pass and
            // running calls on the second. A null list is skipped.
            if (i == 0) {
                requests = dispatcher.queuedCalls();
            } else {
                requests = dispatcher.runningCalls();
            }

            if (requests == null) {
                continue;
            }

            for (final Call request : requests) {
                if (request == null) {
                    continue;
                }

                final Request target = request.request();

                if (target == null) {
                    continue;
                }

                // The tag is compared with equals() against the request's own tag. Every matching
                // call in each list is cancelled.
                if (tag.equals(target.tag())) {
                    request.cancel();
                }
            }
        }
    }

    /**
     * Get string from a Response object
     * @param response Response object
     * @return response content string or null
     */
    @SuppressWarnings("unused")
    public static String getBodyString(final Response response) {
        if (response == null) {
            return null;
        }

        // Only exactly 200 yields a body. Other 2xx codes such as 204 return null, like a missing
        // response.
        if (getResponseCode(response) != 200) {
            return null;
        }

        final ResponseBody body = response.body();
        if (body == null) {
            Logger.log("TransUtil","getString: Null body");
            return null;
        }

        try {
            // OkHttp reads the whole body into memory here and closes it, so the body cannot be
            // read a second time.
            return body.string();
        } catch (final IOException e) {
            e.printStackTrace();
        }

        return null;
    }

    /**
     * Get InputStream from a Response object
     * @param response Response object
     * @return response content stream or null
     */
    public static InputStream getBodyStream(final Response response) {
        if (response == null) {
            return null;
        }

        if (getResponseCode(response) != 200) {
            return null;
        }

        final ResponseBody body = response.body();
        if (body == null) {
            return null;
        }

        // The stream stays open. The caller owns it and must close it.
        return body.byteStream();
    }
}
