/*
 * Uploads an image file as raw bytes and reports the HTTP code and reply text to the BundleRequest
 * listener. The target comes from "faceApiUrl", the key AidConfig.addFaceApiParams fills, and the
 * file path from "data".
 */
package com.beldero.hear.lib.request;

import android.os.Bundle;
import android.text.TextUtils;

import com.beldero.hear.lib.util.TransUtil;

import java.io.File;

import okhttp3.MediaType;
import okhttp3.Request;
import okhttp3.RequestBody;
import okhttp3.Response;

/**
 * POSTs the JPEG at "data" to "faceApiUrl" and answers with
 * action -7, httpCode and data = the reply text.
 */
public final class FaceDetectRequest extends BundleRequest {
    public FaceDetectRequest() {
        super();
        this.callback = new RequestCallback<Bundle>() {
            @Override
            public void onResponse(Bundle args, Response response) {
                final Bundle data = new Bundle();
                data.putInt("action", -7);
                data.putInt("httpCode", TransUtil.getResponseCode(response));
                data.putString("data", TransUtil.getBodyString(response));
                // Only the code is logged, not the reply body.
                log("onResponse: httpCode=" + data.getInt("httpCode"));
                notifyListener(data);
            }

            @Override
            public boolean isSync(Bundle args) {
                return args != null && args.getBoolean("sync");
            }

            @Override
            public Request buildRequest(Bundle args) {
                if (args == null) {
                    return null;
                }
                final String path = args.getString("data");
                final String url = args.getString("faceApiUrl");
                // Both keys must be non-empty, or no request is made and the listener hears
                // nothing.
                if (TextUtils.isEmpty(path) || TextUtils.isEmpty(url)) {
                    return null;
                }
                // The file is read only when the call is sent; a missing file makes the call fail,
                // and onResponse then gets a null response.
                return new Request.Builder()
                        .post(RequestBody.create(MediaType.parse("application/octet-stream"), new File(path)))
                        .url(url)
                        .build();
            }
        };
    }
}
