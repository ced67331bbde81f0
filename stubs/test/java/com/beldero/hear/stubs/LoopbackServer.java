// Base of the HTTPS stand-ins (calibration, audiogram upload, face detection): a
// com.sun.net.httpserver server on port 443 of the loopback address that the hosts file given to the
// test JVM (stubs/test/resources/hosts, jdk.net.hosts.file) names for the server's host. Its
// certificate is in stubs/test/resources/tls.p12, which the test JVM also trusts (javax.net.ssl.trustStore).
package com.beldero.hear.stubs;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpHandler;
import com.sun.net.httpserver.HttpsConfigurator;
import com.sun.net.httpserver.HttpsServer;

import java.io.FileInputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.security.GeneralSecurityException;
import java.security.KeyStore;

import javax.net.ssl.KeyManagerFactory;
import javax.net.ssl.SSLContext;

abstract class LoopbackServer implements HttpHandler, AutoCloseable {
    private final HttpsServer server;

    LoopbackServer(String host, String path) throws IOException {
        server = create(host);
        server.createContext(path, this);
        server.start();
    }

    /** An HTTPS server on port 443 of host, with the stand-ins' certificate. */
    static HttpsServer create(String host) throws IOException {
        try (FileInputStream in = new FileInputStream("stubs/test/resources/tls.p12")) {
            KeyStore keys = KeyStore.getInstance("PKCS12");
            keys.load(in, "changeit".toCharArray());
            KeyManagerFactory factory = KeyManagerFactory.getInstance(KeyManagerFactory.getDefaultAlgorithm());
            factory.init(keys, "changeit".toCharArray());
            SSLContext tls = SSLContext.getInstance("TLS");
            tls.init(factory.getKeyManagers(), null, null);
            HttpsServer server = HttpsServer.create(new InetSocketAddress(InetAddress.getByName(host), 443), 0);
            server.setHttpsConfigurator(new HttpsConfigurator(tls));
            return server;
        } catch (GeneralSecurityException e) {
            throw new IOException(e);
        }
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
