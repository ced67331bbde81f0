// Stand-in for the calibration server: POST /api/calibration {"mac"} answers the entry of that MAC
// in its data file (stubs/test/resources/calibration.json: {"volumeLevel", "volumeLevelSuggest",
// "adjustHearTestArgs": [{"freq", "adjustGainMax", "adjustGainDac"}]}); an unknown MAC gets 404.
package com.beldero.hear.stubs;

import com.sun.net.httpserver.HttpExchange;

import org.json.JSONObject;

import java.io.File;
import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

public final class CalibrationServer extends LoopbackServer {
    /** The MACs asked for, in order. */
    public final List<String> asked = Collections.synchronizedList(new ArrayList<String>());

    private final File data;

    public CalibrationServer(File data) throws IOException {
        super("calibration.example", "/api/calibration");
        this.data = data;
    }

    @Override
    String answer(HttpExchange exchange, byte[] body) throws Exception {
        String mac = new JSONObject(new String(body, StandardCharsets.UTF_8)).optString("mac", null);
        asked.add(mac);
        JSONObject entry = new JSONObject(new String(Files.readAllBytes(data.toPath()), StandardCharsets.UTF_8))
                .optJSONObject(String.valueOf(mac).toUpperCase());
        if (entry == null) throw new NotFound();
        return entry.toString();
    }
}
