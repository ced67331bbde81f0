// Base of the HTTP stand-ins (calibration, audiogram upload, face detection): a
// com.sun.net.httpserver server on port 80 of the loopback address that the hosts file given to the
// test JVM (stubs/test/resources/hosts, jdk.net.hosts.file) names for the server's host.
package com.beldero.hear.stubs;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpHandler;
import com.sun.net.httpserver.HttpServer;

import java.io.IOException;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;

abstract class LoopbackServer implements HttpHandler, AutoCloseable {
    private final HttpServer server;

    LoopbackServer(String host, String path) throws IOException {
        server = HttpServer.create(new InetSocketAddress(InetAddress.getByName(host), 80), 0);
        server.createContext(path, this);
        server.start();
    }

    /** Answers one POST body; a failure answers 400. */
    abstract String answer(HttpExchange exchange, byte[] body) throws Exception;

    @Override
    public final void handle(HttpExchange exchange) throws IOException {
        byte[] reply;
        int code = 200;
        try {
            if (!"POST".equals(exchange.getRequestMethod())) throw new IOException("not a POST");
            reply = answer(exchange, exchange.getRequestBody().readAllBytes()).getBytes(StandardCharsets.UTF_8);
        } catch (Exception e) {
            code = e instanceof NotFound ? 404 : 400;
            reply = String.valueOf(e.getMessage()).getBytes(StandardCharsets.UTF_8);
        }
        exchange.sendResponseHeaders(code, reply.length == 0 ? -1 : reply.length);
        try (OutputStream out = exchange.getResponseBody()) {
            out.write(reply);
        }
    }

    @Override
    public void close() {
        server.stop(0);
    }

    static final class NotFound extends Exception {
        NotFound() {
            super("");
        }
    }
}
