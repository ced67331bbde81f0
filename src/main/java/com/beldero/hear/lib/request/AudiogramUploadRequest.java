/*
 * Sends a JSON text from the args Bundle as a POST and reports the HTTP code and reply text to the
 * BundleRequest listener; buildAudiogramJson turns a Bundle tree into such text. The callback is
 * installed in the constructor, and CallbackRequest.handle calls its buildRequest, isSync and
 * onResponse in that order.
 */
package com.beldero.hear.lib.request;

import android.os.Bundle;
import android.text.TextUtils;

import com.beldero.hear.lib.util.TransUtil;

import java.util.List;

import okhttp3.MediaType;
import okhttp3.Request;
import okhttp3.RequestBody;
import okhttp3.Response;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * POSTs the JSON at "data" and answers with action -7, httpCode and data = the reply text.
 */
public final class AudiogramUploadRequest extends BundleRequest {
    public AudiogramUploadRequest() {
        super();
        this.callback = new RequestCallback<Bundle>() {
            @Override
            public void onResponse(Bundle args, Response response) {
                final Bundle data = new Bundle();
                data.putInt("action", -7);
                data.putInt("httpCode", TransUtil.getResponseCode(response));
                data.putString("data", TransUtil.getBodyString(response));
                notifyListener(data);
            }

            @Override
            public boolean isSync(Bundle args) {
                // The flag defaults to false, so without "sync" the call is enqueued and the
                // listener runs on an OkHttp dispatcher thread.
                return args != null && args.getBoolean("sync");
            }

            @Override
            public Request buildRequest(Bundle args) {
                if (args == null) {
                    return null;
                }
                final String json = args.getString("data");
                // A missing or empty "data" gives no request, so nothing is sent and the listener
                // hears nothing.
                if (TextUtils.isEmpty(json)) {
                    return null;
                }
                // OkHttp encodes the string with the charset named in the content type; "url" in
                // args replaces the default endpoint.
                return new Request.Builder()
                        .post(RequestBody.create(MediaType.parse("application/json; charset=utf-8"), json))
                        .url(args.getString("url", "https://audiogram.example/api/audiogram"))
                        .build();
            }
        };
    }

    /**
     * One JSON object per Bundle, one array per list; NaN and infinite numbers are left out, since
     * JSON cannot hold them.
     */
    public static String buildAudiogramJson(Bundle args) {
        try {
            // A JSONException is printed and null returned, never a partial text.
            return toJson(args).toString();
        } catch (JSONException e) {
            e.printStackTrace();
        }
        return null;
    }

    private static JSONObject toJson(Bundle bundle) throws JSONException {
        final JSONObject json = new JSONObject();
        for (String key : bundle.keySet()) {
            Object value = bundle.get(key);
            if (value instanceof Number) {
                final double d = ((Number) value).doubleValue();
                // Only Float and Double can be NaN or infinite here; example: {gain NaN, hz 500}
                // yields {"hz":500}.
                if (Double.isNaN(d) || Double.isInfinite(d)) {
                    continue;
                }
            }
            if (value instanceof Bundle) {
                value = toJson((Bundle) value);
            } else if (value instanceof List) {
                final JSONArray array = new JSONArray();
                for (Object item : (List<?>) value) {
                    // Only Bundle items recurse; other list items go through JSONObject.wrap as
                    // they are.
                    array.put(item instanceof Bundle ? toJson((Bundle) item) : JSONObject.wrap(item));
                }
                value = array;
            }
            // wrap returns null for objects it cannot convert, and put with a null value removes
            // the key, so such values are dropped without error.
            json.put(key, JSONObject.wrap(value));
        }
        return json;
    }
}
