/*
 * Asks the calibration service for a device's settings by its "mac" and turns the JSON reply into
 * a result Bundle. buildRequest writes the body, CallbackRequest runs the call, and onResponse
 * parses the reply field by field before posting the Bundle to the main thread, where the
 * BundleRequest listener receives it.
 */
package com.beldero.hear.lib.request;

import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.text.TextUtils;
import android.util.SparseArray;

import com.beldero.hear.lib.util.TransUtil;

import okhttp3.MediaType;
import okhttp3.Request;
import okhttp3.RequestBody;
import okhttp3.Response;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * POSTs {"mac"} and answers on the main thread with action -7, httpCode and, when the reply has
 * them, volumeLevel, volumeLevelSuggest and adjustHearTestArgs (per Hz: adjustGainMax,
 * adjustGainDac). Reply: {"volumeLevel":n,"volumeLevelSuggest":n,"adjustHearTestArgs":
 * [{"freq":hz,"adjustGainMax":d,"adjustGainDac":d}]}.
 */
public final class CalibrationRequest extends BundleRequest {
    public CalibrationRequest() {
        super();
        this.callback = new RequestCallback<Bundle>() {
            @Override
            public void onResponse(Bundle args, Response response) {
                final Bundle data = new Bundle();
                data.putInt("action", -7);
                data.putInt("httpCode", TransUtil.getResponseCode(response));
                // A JSONException anywhere stops parsing but keeps keys already put: a reply whose
                // volumeLevelSuggest is not numeric still delivers volumeLevel.
                try {
                    final String body = TransUtil.getBodyString(response);
                    // An empty or missing body skips parsing, so the Bundle carries only action
                    // and httpCode.
                    if (!TextUtils.isEmpty(body)) {
                        final JSONObject json = new JSONObject(body);
                        for (String key : new String[]{"volumeLevel", "volumeLevelSuggest"}) {
                            if (json.has(key)) {
                                data.putInt(key, json.getInt(key));
                            }
                        }
                        final JSONArray list = json.optJSONArray("adjustHearTestArgs");
                        // The sparse array is put only after the loop ends, so one bad item drops
                        // the whole adjustHearTestArgs list.
                        if (list != null) {
                            final SparseArray<Bundle> adjust = new SparseArray<>();
                            for (int i = 0; i < list.length(); i++) {
                                final JSONObject item = list.getJSONObject(i);
                                final Bundle b = new Bundle();
                                b.putDouble("adjustGainMax", item.getDouble("adjustGainMax"));
                                b.putDouble("adjustGainDac", item.getDouble("adjustGainDac"));
                                // Keyed by freq, so a repeated freq keeps only its last item;
                                // items at 500 and 1000 Hz give keys 500 and 1000, each holding
                                // both doubles.
                                adjust.put(item.getInt("freq"), b);
                            }
                            data.putSparseParcelableArray("adjustHearTestArgs", adjust);
                        }
                    }
                } catch (JSONException e) {
                    e.printStackTrace();
                }
                log("onResponse: " + data);
                // the test activity stores the result without posting it itself
                new Handler(Looper.getMainLooper()).post(new Runnable() {
                    @Override
                    public void run() {
                        notifyListener(data);
                    }
                });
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
                // "url" in args replaces the default endpoint.
                final String url = args.getString("url", "https://calibration.example/api/calibration");
                final String body;
                try {
                    // putOpt skips a null value, so a missing "mac" sends the body {}.
                    body = new JSONObject().putOpt("mac", args.getString("mac")).toString();
                } catch (JSONException e) {
                    e.printStackTrace();
                    return null;
                }
                return new Request.Builder()
                        .post(RequestBody.create(MediaType.parse("application/json; charset=utf-8"), body))
                        .url(url)
                        .build();
            }
        };
    }
}
