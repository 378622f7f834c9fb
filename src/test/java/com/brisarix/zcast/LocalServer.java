/*
 * Runs the JDK HttpServer on a free loopback port. One handler on "/" looks up each request path
 * in the public files and statuses maps, which tests may change at any time. url builds links on
 * the chosen port, and close stops the server without delay.
 */
package com.brisarix.zcast;

import com.sun.net.httpserver.HttpServer;

import java.io.IOException;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

/**
 * A small HTTP server on 127.0.0.1 for tests: serves bodies by path (honouring "Range: bytes=N-"),
 * answers 404 for unknown paths and a path's set status (e.g. 500) when one is given.
 */
public class LocalServer implements AutoCloseable {

    public final Map<String, byte[]> files = new ConcurrentHashMap<>();
    public final Map<String, Integer> statuses = new ConcurrentHashMap<>();
    private final HttpServer mServer;

    public LocalServer() throws IOException {
        // Port 0 lets the operating system pick a free port, which url() reads back.
        mServer = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        mServer.createContext("/", exchange -> {
            String path = exchange.getRequestURI().getPath();
            byte[] body = files.get(path);
            Integer status = statuses.get(path);
            // A set status wins even when a body exists, so a test can make a known file fail.
            if (status != null || body == null) {
                // -1 tells HttpServer that the response has no body.
                exchange.sendResponseHeaders(status != null ? status : 404, -1);
                exchange.close();
                return;
            }
            String range = exchange.getRequestHeaders().getFirst("Range");
            // Takes the first number before the dash, so "bytes=100-" gives 100. Without the
            // header, the whole body is sent.
            int from = range != null ? Integer.parseInt(range.replaceAll("\\D*(\\d+)-.*", "$1")) : 0;
            if (from > 0) {
                exchange.getResponseHeaders().add("Content-Range",
                        "bytes " + from + "-" + (body.length - 1) + "/" + body.length);
            }
            // For example, a 1000-byte body from 100 answers 206 with 900 bytes and the header
            // Content-Range: bytes 100-999/1000.
            exchange.sendResponseHeaders(from > 0 ? 206 : 200, body.length - from);
            try (OutputStream out = exchange.getResponseBody()) {
                out.write(body, from, body.length - from);
            }
        });
        mServer.start();
    }

    public String url(String path) {
        return "http://127.0.0.1:" + mServer.getAddress().getPort() + path;
    }

    public String put(String path, String text) {
        // Stores the text as UTF-8 and returns the full URL to request it.
        files.put(path, text.getBytes(StandardCharsets.UTF_8));
        return url(path);
    }

    @Override
    public void close() {
        mServer.stop(0);
    }
}
