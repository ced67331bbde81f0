// Stand-in for the store-check server: POST /api/hs/PostJudgeStoreAppVer {AppId, Version} answers the
// entries of stubs/test/resources/store/store.json for AppId whose ServierVer is newer than Version;
// /logo/<name> serves the PNGs beside it. Listens for HTTPS on 127.0.0.1:443 (LoopbackServer.create);
// the hosts file given to the test JVM (jdk.net.hosts.file) points store-check.example there.
package com.beldero.hear.stubs;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import org.json.JSONArray;
import org.json.JSONObject;

import java.io.File;
import java.io.IOException;
import java.io.OutputStream;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;

public final class StoreServer {
    private static final File DIR = new File("stubs/test/resources/store");
    private static HttpServer server;

    public static synchronized void start() throws IOException {
        if (server != null) return;
        server = LoopbackServer.create("127.0.0.1");
        server.createContext("/api/hs/PostJudgeStoreAppVer", StoreServer::judge);
        server.createContext("/logo/", StoreServer::logo);
        server.start();
    }

    public static synchronized void stop() {
        if (server != null) server.stop(0);
        server = null;
    }

    private static void judge(HttpExchange exchange) throws IOException {
        try {
            JSONObject ask = new JSONObject(new String(exchange.getRequestBody().readAllBytes(), StandardCharsets.UTF_8));
            JSONObject data = new JSONObject(new String(Files.readAllBytes(new File(DIR, "store.json").toPath()), StandardCharsets.UTF_8));
            JSONArray entries = data.optJSONArray(ask.getString("AppId")), newer = new JSONArray();
            for (int i = 0; entries != null && i < entries.length(); i++) {
                if (compare(entries.getJSONObject(i).getString("ServierVer"), ask.getString("Version")) > 0) newer.put(entries.get(i));
            }
            send(exchange, 200, newer.toString().getBytes(StandardCharsets.UTF_8));
        } catch (Exception e) {
            send(exchange, 400, new byte[0]);
        }
    }

    private static void logo(HttpExchange exchange) throws IOException {
        File file = new File(DIR, new File(exchange.getRequestURI().getPath()).getName());
        boolean found = file.isFile() && file.getName().endsWith(".png");
        send(exchange, found ? 200 : 404, found ? Files.readAllBytes(file.toPath()) : new byte[0]);
    }

    /** Compares dotted versions part by part as numbers; a missing part counts as 0. */
    private static int compare(String a, String b) {
        String[] x = a.split("\\."), y = b.split("\\.");
        for (int i = 0; i < Math.max(x.length, y.length); i++) {
            int d = Long.compare(i < x.length ? Long.parseLong(x[i]) : 0, i < y.length ? Long.parseLong(y[i]) : 0);
            if (d != 0) return d;
        }
        return 0;
    }

    private static void send(HttpExchange exchange, int code, byte[] body) throws IOException {
        exchange.sendResponseHeaders(code, body.length == 0 ? -1 : body.length);
        try (OutputStream out = exchange.getResponseBody()) {
            out.write(body);
        }
    }
}
