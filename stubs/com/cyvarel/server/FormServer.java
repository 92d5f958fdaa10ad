/*
 * Part of the stand-ins for the account and pay servers: a small HTTP server on 127.0.0.1 with an
 * ephemeral port that reads form and query parameters and hands them to the subclass's answer.
 */
package com.cyvarel.server;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.util.HashMap;
import java.util.Map;
import java.util.UUID;

public abstract class FormServer {

    private final HttpServer mServer;

    protected FormServer() throws IOException {
        mServer = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), 0), 0);
        mServer.createContext("/", this::handle);
        mServer.start();
    }

    /** The server's root address, http://127.0.0.1:port. */
    public String url() {
        return "http://127.0.0.1:" + mServer.getAddress().getPort();
    }

    public void stop() {
        mServer.stop(0);
    }

    /** Answers one request; params hold both the query string and the form body. */
    protected abstract Reply answer(String path, Map<String, String> params);

    protected static String newId(String prefix) {
        return prefix + UUID.randomUUID().toString().replace("-", "");
    }

    private void handle(HttpExchange exchange) throws IOException {
        Map<String, String> params = new HashMap<>();
        parse(exchange.getRequestURI().getRawQuery(), params);
        try (InputStream in = exchange.getRequestBody()) {
            parse(new String(in.readAllBytes(), StandardCharsets.UTF_8), params);
        }
        Reply reply;
        synchronized (this) {
            reply = answer(exchange.getRequestURI().getPath(), params);
        }
        if (reply.location != null) {
            exchange.getResponseHeaders().set("Location", reply.location);
        }
        byte[] body = reply.body.getBytes(StandardCharsets.UTF_8);
        exchange.getResponseHeaders().set("Content-Type", "application/json; charset=utf-8");
        exchange.sendResponseHeaders(reply.status, body.length == 0 ? -1 : body.length);
        try (OutputStream out = exchange.getResponseBody()) {
            out.write(body);
        }
    }

    private static void parse(String encoded, Map<String, String> params) {
        if (encoded == null || encoded.isEmpty()) {
            return;
        }
        for (String pair : encoded.split("&")) {
            int eq = pair.indexOf('=');
            String key = eq < 0 ? pair : pair.substring(0, eq);
            String value = eq < 0 ? "" : pair.substring(eq + 1);
            params.put(URLDecoder.decode(key, StandardCharsets.UTF_8), URLDecoder.decode(value, StandardCharsets.UTF_8));
        }
    }

    /** An HTTP answer: status, body and, for a redirect, its location. */
    protected static class Reply {
        final int status;
        final String body;
        final String location;

        Reply(int status, String body, String location) {
            this.status = status;
            this.body = body;
            this.location = location;
        }

        static Reply ok(String body) {
            return new Reply(200, body, null);
        }
    }
}
