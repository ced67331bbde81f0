// Stand-in for the audiogram upload server: POST /api/audiogram checks the upload (Age, Gender 0/1,
// AudiogramVer 3, VendorCode, SpendTime, IsAddRecord, Noise, LeftEar/RightEar lists of {ear, freq,
// gain}), stores it and answers {"Id": n}; a bad upload is not stored and gets 400 with the reason.
package com.beldero.hear.stubs;

import com.sun.net.httpserver.HttpExchange;

import org.json.JSONArray;
import org.json.JSONObject;

import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

public final class AudiogramServer extends LoopbackServer {
    public final List<JSONObject> uploads = Collections.synchronizedList(new ArrayList<JSONObject>());

    public AudiogramServer() throws IOException {
        super("audiogram.example", "/api/audiogram");
    }

    @Override
    String answer(HttpExchange exchange, byte[] body) throws Exception {
        JSONObject upload = new JSONObject(new String(body, StandardCharsets.UTF_8));
        int age = upload.getInt("Age"), gender = upload.getInt("Gender");
        check(age > 0 && age < 130, "Age");
        check(gender == 0 || gender == 1, "Gender");
        check(upload.getInt("AudiogramVer") == 3, "AudiogramVer");
        check(!upload.getString("VendorCode").isEmpty(), "VendorCode");
        check(upload.getInt("SpendTime") >= 0, "SpendTime");
        upload.getBoolean("IsAddRecord");
        upload.getDouble("Noise");
        for (String ear : new String[]{"LeftEar", "RightEar"}) {
            JSONArray list = upload.getJSONArray(ear);
            check(list.length() > 0, ear);
            for (int i = 0; i < list.length(); i++) {
                JSONObject item = list.getJSONObject(i);
                check(item.getInt("freq") > 0 && item.has("ear"), ear);
                item.getDouble("gain");
            }
        }
        uploads.add(upload);
        return new JSONObject().put("Id", uploads.size()).toString();
    }

    private static void check(boolean ok, String key) {
        if (!ok) throw new IllegalArgumentException("bad " + key);
    }
}
