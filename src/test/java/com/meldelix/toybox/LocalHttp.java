/*
 * Gives tests a throwaway HTTP server on a free loopback port and a bounded wait for asynchronous
 * results. serve installs one handler for every path: it records each request body under its path
 * in the caller's map, then answers from the bodies map. base turns the bound port into a URL
 * prefix, and await pumps the Robolectric main looper so that callbacks posted there can run.
 */
package com.meldelix.toybox;

import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;

import com.sun.net.httpserver.HttpServer;

import java.io.IOException;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.util.Map;
import java.util.concurrent.Callable;

/** Test fixture: a loopback HTTP server answering fixed bodies by path (404 otherwise), and a main-looper wait. */
final class LocalHttp {
    static HttpServer serve(final Map<String, byte[]> bodies, final Map<String, String> received) throws IOException {
        // Port 0 lets the system pick a free port, and base reads it back afterwards, so tests
        // never collide on a fixed port.
        HttpServer server = HttpServer.create(new InetSocketAddress("localhost", 0), 0);
        server.createContext("/", exchange -> {
            byte[] in = exchange.getRequestBody().readAllBytes();
            // This runs on the server's own thread, not on the test thread. A second request to
            // the same path overwrites the earlier body.
            received.put(exchange.getRequestURI().getPath(), new String(in, "UTF-8"));
            byte[] body = bodies.get(exchange.getRequestURI().getPath());
            // A length of -1 sends no body, so a 404 carries headers only.
            exchange.sendResponseHeaders(body != null ? 200 : 404, body != null ? body.length : -1);
            try (OutputStream out = exchange.getResponseBody()) {
                if (body != null) {
                    out.write(body);
                }
            }
        });
        server.start();
        return server;
    }

    static String base(HttpServer server) {
        return "http://localhost:" + server.getAddress().getPort();
    }

    /** Runs the main looper until the condition holds or 10 s pass. */
    static void await(Callable<Boolean> condition) throws Exception {
        long end = System.currentTimeMillis() + 10000;
        // The condition is checked before each idle. On timeout the loop just returns, so the
        // caller's assertions report the failure.
        while (!condition.call() && System.currentTimeMillis() < end) {
            shadowOf(Looper.getMainLooper()).idle();
            Thread.sleep(20);
        }
    }
}
