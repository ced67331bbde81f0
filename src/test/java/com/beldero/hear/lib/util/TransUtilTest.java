/*
 * Opens a loopback server socket that accepts connections but never answers, so a call to it stays
 * running. With one request per host allowed, the first of three tagged calls runs and the other
 * two wait in the dispatcher's queue. TransUtil.cancelByTag must then mark all three as cancelled.
 */
package com.beldero.hear.lib.util;

import static org.junit.Assert.assertTrue;

import org.junit.Test;

import java.io.IOException;
import java.net.InetAddress;
import java.net.ServerSocket;

import okhttp3.Call;
import okhttp3.Callback;
import okhttp3.OkHttpClient;
import okhttp3.Request;
import okhttp3.Response;

/**
 * Cancelling by tag reaches every queued and running call with that tag.
 */
public class TransUtilTest {
    @Test
    public void cancelByTagCancelsEveryCallWithTheTag() throws IOException {
        // Port 0 picks a free port. The try-with-resources closes the socket even when an
        // assertion fails.
        try (ServerSocket silent = new ServerSocket(0, 5, InetAddress.getLoopbackAddress())) {
            OkHttpClient client = new OkHttpClient();
            client.dispatcher().setMaxRequestsPerHost(1); // one call runs, the others queue
            // One immutable Request, tagged "t", is reused for all three calls.
            Request request = new Request.Builder().tag("t")
                    .url("http://127.0.0.1:" + silent.getLocalPort() + "/").build();
            Call[] calls = new Call[3];
            for (int i = 0; i < calls.length; i++) {
                calls[i] = client.newCall(request);
                calls[i].enqueue(new Callback() {
                    // Cancellation reports an IOException here, so both callbacks do nothing.
                    @Override public void onFailure(Call call, IOException e) {}
                    @Override public void onResponse(Call call, Response response) {}
                });
            }
            TransUtil.cancelByTag(client, "t");
            // The check runs right after cancelByTag without waiting, since the cancel flag is set
            // when cancel is called.
            for (Call call : calls) assertTrue(call.isCanceled());
        }
    }
}
