/*
 * Runs an HTTP server on the loopback address for one test, mapping each registered path to a
 * handler that answers 200 with a fixed content type and body. Handlers run on a cached thread
 * pool, so the request log is a synchronized list that requests can read while requests still
 * arrive. url builds addresses from the bound port, so a caller can pass 0 and take whatever port
 * is free.
 */
package com.bradator.bharatanenenunewsongs;

import com.sun.net.httpserver.HttpServer;
import java.io.IOException;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;

/** An HTTP server on 127.0.0.1 for one test: each path answers with a fixed type and body. */
final class TestHttpServer implements AutoCloseable {
    private final HttpServer server;
    /**
     * Only serve's handlers add to this; serveSlowly's requests are not counted.
     */
    private final java.util.List<String> requested = java.util.Collections.synchronizedList(new java.util.ArrayList<>());

    TestHttpServer(int port) throws IOException {
        // Backlog 0 lets the system pick the queue size.
        server = HttpServer.create(new InetSocketAddress("127.0.0.1", port), 0);
        server.setExecutor(java.util.concurrent.Executors.newCachedThreadPool());
        server.start();
    }

    TestHttpServer serve(String path, String contentType, byte[] body) {
        server.createContext(path, exchange -> {
            requested.add(exchange.getRequestURI().getPath());
            exchange.getResponseHeaders().set("Content-Type", contentType);
            // The full length is sent up front as Content-Length before any byte of the body.
            exchange.sendResponseHeaders(200, body.length);
            try (OutputStream out = exchange.getResponseBody()) {
                out.write(body);
            }
        });
        return this;
    }

    /** Sends the body in 1 KB pieces, pausing between them, so a client can act meanwhile. */
    TestHttpServer serveSlowly(String path, String contentType, byte[] body, long pauseMillis) {
        server.createContext(path, exchange -> {
            exchange.getResponseHeaders().set("Content-Type", contentType);
            exchange.sendResponseHeaders(200, body.length);
            try (OutputStream out = exchange.getResponseBody()) {
                // A 2500-byte body goes out as 1024, 1024 and 452 bytes, with a pause after each
                // piece, the last included.
                for (int i = 0; i < body.length; i += 1024) {
                    out.write(body, i, Math.min(1024, body.length - i));
                    out.flush();
                    Broadcasts.sleep(pauseMillis);
                }
            } catch (IOException e) {
                // The client went away.
            }
        });
        return this;
    }

    TestHttpServer serve(String path, String contentType, String body) {
        return serve(path, contentType, body.getBytes(StandardCharsets.UTF_8));
    }

    /** How often the path was asked for. */
    int requests(String path) {
        // Counts exact full paths: a context also answers longer paths beneath it, and those are
        // logged under their own full path.
        return java.util.Collections.frequency(requested, path);
    }

    String url(String path) {
        return "http://127.0.0.1:" + server.getAddress().getPort() + path;
    }

    @Override
    public void close() {
        // Delay 0 does not wait for open exchanges, such as a slow body still being sent.
        server.stop(0);
    }
}
