package com.meldelix.core.dapi;

import com.meldelix.core.net.request.ResponseListener;
import com.sun.net.httpserver.HttpServer;

import java.io.IOException;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.TimeUnit;

import org.apache.http.Header;
import org.json.JSONObject;

/**
 * Test helper: an HTTP server on 127.0.0.1 that keeps each request body and answers every request
 * with one fixed status and reply, plus a listener that writes down what it is told.
 */
public class DapiServer {

    public final BlockingQueue<String> mBodies = new LinkedBlockingQueue<String>();
    private final HttpServer mServer;

    public DapiServer(final int status, final String reply) throws IOException {
        // Port 0 lets the system pick a free port, so url() must read the bound port back. Backlog
        // 0 leaves the queue length to the system default.
        mServer = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        mServer.createContext("/", exchange -> {
            // The body is stored before the reply is sent, so once a client has its answer the
            // body can already be polled. ISO-8859-1 maps each byte to one char.
            mBodies.add(new String(exchange.getRequestBody().readAllBytes(), StandardCharsets.ISO_8859_1));
            byte[] out = reply.getBytes(StandardCharsets.UTF_8);
            // The length is the UTF-8 byte count, not reply.length(): "é" is 1 char but 2 bytes.
            exchange.sendResponseHeaders(status, out.length);
            exchange.getResponseBody().write(out);
            // Without close the client keeps waiting for the end of the exchange.
            exchange.close();
        });
        mServer.start();
        // The clients under test are given this server's URL themselves, not the app's setting.
        DAPIRequest.setServerUrl(null);
    }

    public String url() {
        return "http://127.0.0.1:" + mServer.getAddress().getPort() + "/";
    }

    /** The payload of the next form body, which must start with the version field "v=1.2". */
    public JSONObject nextPayload() throws Exception {
        // Gives null after 10 s, which is reported as a failed assertion instead of hanging.
        String body = mBodies.poll(10, TimeUnit.SECONDS);
        if (body == null || !body.startsWith("v=1.2&p=")) {
            throw new AssertionError("not a DAPI form body: " + body);
        }
        // "v=1.2&p=" is 8 chars, so everything after them is decoded as the JSON payload.
        return new JSONObject(URLDecoder.decode(body.substring(8), "ISO-8859-1"));
    }

    public void stop() {
        // Stops at once, without waiting for open exchanges.
        mServer.stop(0);
    }

    /** Writes "ok <data>" or "error <code> <top-level error message>" per call it is told of. */
    public static class Recorder implements ResponseListener<DAPIResponse> {
        private final BlockingQueue<String> mEvents = new LinkedBlockingQueue<String>();

        @Override
        public void onSuccess(int statusCode, Header[] headers, DAPIResponse response) {
            mEvents.add("ok " + response.getData());
        }

        @Override
        public void onError(int errorCode, String errorMessage, DAPIResponse response) {
            // A null response is written as "-".
            mEvents.add("error " + errorCode + " " + (response == null ? "-" : response.getMsg()));
        }

        public String next() throws InterruptedException {
            // Null after 10 s with no event.
            return mEvents.poll(10, TimeUnit.SECONDS);
        }
    }
}
