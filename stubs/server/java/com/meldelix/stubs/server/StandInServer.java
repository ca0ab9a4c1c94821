/*
 * Stand-in for the game's servers: a plain program on this machine's loopback address that answers
 * the app's server calls from in-memory state. It is not the real service and rebuilds none of it;
 * the answers are computed from the requests in the shapes the app's own parsers read.
 *
 *   game server   <base>/...                  every WF remote command (GameServer)
 *   economy API   <base>/economy/<function>   catalog, currencies_and_goods, startup, account, ...
 *   DAPI          <base>/dapi/ (and POST /)   form v=1.2&p={"c":[{"m":..,"al":..}],"t":..} (DapiService)
 *   crash reports <base>/crash_v200.php       form xmlstring=<crashes>..</crashes>, answers <result>
 *   install track <base>/install_tracking     any form or JSON, answers {"result":"success"}
 *   analytics     <base>/stats/batch, <base>/logs (game server, counted)
 *   config        <base>/config               JSON object of server config values (strings)
 *   patches       <base>/patch/asset/toc.json and <base>/patch/asset/<path>: files a test put, their TOC
 *   news          <base>/news/feed, <base>/news/ticker, help and other pages <base>/pages/<name>
 *
 * Start: java -cp target/test-classes com.meldelix.stubs.server.StandInServer [port]  (default 8421)
 * In tests: StandInServer.start(port) / StandInServer.stop(); start(0) takes a free port, getBaseUrl() tells it.
 */
package com.meldelix.stubs.server;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.concurrent.Executors;
import java.util.zip.GZIPInputStream;

public final class StandInServer {

    public static final int DEFAULT_PORT = 8421;

    private static HttpServer sServer;
    private static HttpServer sServer6;     // the same on ::1, where "localhost" may resolve first
    private static GameServer sGame;
    private static final Map<String, Integer> sCounts = new LinkedHashMap<String, Integer>();

    private StandInServer() {
    }

    public static void main(String[] args) {
        int port = args.length > 0 ? Integer.parseInt(args[0]) : DEFAULT_PORT;
        System.out.println("Stand-in servers listening on " + start(port));
    }

    /** Starts the stand-in on 127.0.0.1:port with empty state and returns its base URL. */
    public static synchronized String start(int port) {
        if (sServer != null) {
            stop();
        }
        try {
            sServer = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), port), 0);
        } catch (IOException e) {
            throw new IllegalStateException("Could not listen on port " + port, e);
        }
        sGame = new GameServer();
        synchronized (sCounts) {
            sCounts.clear();
        }
        DapiService.reset();
        sServer.createContext("/", StandInServer::handle);
        sServer.setExecutor(Executors.newCachedThreadPool(StandInServer::daemon));
        sServer.start();
        try {
            sServer6 = HttpServer.create(new InetSocketAddress(InetAddress.getByName("::1"), sServer.getAddress().getPort()), 0);
            sServer6.createContext("/", StandInServer::handle);
            sServer6.setExecutor(Executors.newCachedThreadPool(StandInServer::daemon));
            sServer6.start();
        } catch (IOException e) {
            sServer6 = null;    // no IPv6 loopback here: 127.0.0.1 alone
        }
        return getBaseUrl();
    }

    /** Worker threads that keep no JVM alive once the server is stopped. */
    private static Thread daemon(Runnable runnable) {
        Thread thread = new Thread(runnable, "stand-in-server");
        thread.setDaemon(true);
        return thread;
    }

    public static synchronized void stop() {
        if (sServer != null) {
            sServer.stop(0);
            sServer = null;
        }
        if (sServer6 != null) {
            sServer6.stop(0);
            sServer6 = null;
        }
    }

    public static String getBaseUrl() {
        return "http://127.0.0.1:" + sServer.getAddress().getPort();
    }

    /**
     * Adds an element to a user's document as the server sends it (e.g. "features", "variants",
     * "custom_dialog_json", "game_types"): the server side of what a user is offered.
     */
    public static void setUserElement(String email, String name, String text) {
        sGame.setUserElement(email, name, text);
    }

    /** Moves the games and moves made so far back in time by the given days, as if they had been played then. */
    public static void backdate(int days) {
        sGame.backdate(days * 24L * 60 * 60 * 1000);
    }

    /**
     * How many calls reached a counted endpoint ("crash", "stats/batch", "logs", "install_tracking",
     * "install_tracking/<event>", "config", "patch", "dapi:<method>", "dapi request:<method>,<method>.."
     * per DAPI request, "device_token <token>" per call that carried that push token, "stats:<type>",
     * "stats:<type>:<counter>" and "stats:<type>:<counter>:<kingdom>" per ZTrack event of a batch).
     */
    public static int getCount(String what) {
        synchronized (sCounts) {
            Integer count = sCounts.get(what);
            return count == null ? 0 : count;
        }
    }

    /** Sets one server config value (as the server sends it: a string) until the next start. */
    public static void putConfig(String key, String value) {
        synchronized (sGame) {
            sGame.mConfig.put(key, value);
        }
    }

    /** Puts a file on the patch server (with its entry in the table of contents) until the next start. */
    public static void putPatchFile(String path, String text) {
        synchronized (sGame) {
            sGame.mPatchFiles.put(path, text);
        }
    }

    static void count(String what) {
        synchronized (sCounts) {
            Integer count = sCounts.get(what);
            sCounts.put(what, count == null ? 1 : count + 1);
        }
    }

    /** One request as the handlers see it. */
    static final class Request {
        String mMethod;
        String mPath;
        Map<String, String> mQuery;
        String mBody;
        HttpExchange mExchange;

        String header(String name) {
            return mExchange.getRequestHeaders().getFirst(name);
        }

        String param(String name) {
            return mQuery.get(name);
        }

        Map<String, String> form() {
            return decodeForm(mBody);
        }
    }

    /** One answer; game-server answers carry the Client-Version header on 2xx bodies. */
    static final class Reply {
        int mStatus;
        String mType;
        String mBody;
        boolean mGameServer;

        Reply(int status, String type, String body) {
            mStatus = status;
            mType = type;
            mBody = body;
        }

        static Reply xml(String xml) {
            return new Reply(200, "application/xml", "<?xml version=\"1.0\" encoding=\"UTF-8\"?>" + xml);
        }

        static Reply json(Object value) {
            return new Reply(200, "application/json", Json.write(value));
        }

        static Reply text(int status, String text) {
            return new Reply(status, "text/plain", text);
        }

        static Reply errors(int status, String... messages) {
            StringBuilder sb = new StringBuilder("<errors>");
            for (String message : messages) {
                sb.append("<error>").append(esc(message)).append("</error>");
            }
            return new Reply(status, "application/xml", sb.append("</errors>").toString());
        }
    }

    private static void handle(HttpExchange exchange) throws IOException {
        Reply reply;
        try {
            Request request = new Request();
            request.mExchange = exchange;
            request.mMethod = exchange.getRequestMethod();
            request.mPath = exchange.getRequestURI().getPath();
            request.mQuery = decodeForm(exchange.getRequestURI().getRawQuery());
            request.mBody = readBody(exchange);
            if (request.mQuery.get("device_token") != null) {
                count("device_token " + request.mQuery.get("device_token"));
            }
            reply = route(request);
        } catch (RuntimeException e) {
            e.printStackTrace();
            reply = Reply.text(500, "stand-in error: " + e);
        }
        byte[] bytes = reply.mBody == null ? new byte[0] : reply.mBody.getBytes(StandardCharsets.UTF_8);
        exchange.getResponseHeaders().set("Content-Type", reply.mType + "; charset=utf-8");
        if (reply.mGameServer && reply.mStatus / 100 == 2) {
            // minimum client version, required DB version, DB reset, game DB reset: nothing forced
            exchange.getResponseHeaders().set("Client-Version", "0, 0, 0, 0");
        }
        exchange.sendResponseHeaders(reply.mStatus, bytes.length == 0 ? -1 : bytes.length);
        if (bytes.length > 0) {
            OutputStream out = exchange.getResponseBody();
            out.write(bytes);
        }
        exchange.close();
    }

    private static Reply route(Request request) {
        String path = request.mPath;
        if (path.startsWith("/economy/")) {
            return sGame.economy(request, path.substring("/economy/".length()));
        }
        if (path.startsWith("/dapi") || (path.equals("/") && "POST".equals(request.mMethod))) {
            return DapiService.answer(request);
        }
        if (path.startsWith("/crash_v200.php")) {
            count("crash");
            String xml = request.form().get("xmlstring");
            int crashes = xml == null ? 0 : xml.split("<crash>", -1).length - 1;
            return new Reply(200, "text/xml", "<?xml version=\"1.0\" encoding=\"UTF-8\"?><result>" + crashes + "</result>");
        }
        if (path.startsWith("/install_tracking")) {
            count("install_tracking");
            count(path.substring(1));
            return Reply.json(Json.obj("result", "success", "data", Boolean.TRUE, "msg", "tracked"));
        }
        if (path.startsWith("/patch/asset/")) {
            count("patch");
            return sGame.patch(path.substring("/patch/asset/".length()));
        }
        if (path.startsWith("/config")) {
            count("config");
            return Reply.json(sGame.config());
        }
        if (path.equals("/news/feed")) {
            return new Reply(200, "text/html", "<html><body>\n<p>No news today.</p>\n<script>\nNewsView_NewsID = 1;\n"
                    + "NewsView_ShouldAutoShow = no;\n</script>\n</body></html>\n");
        }
        if (path.equals("/news/ticker")) {
            return Reply.text(200, "link=" + getBaseUrl() + "/pages/ticker\ntext=Welcome back!\n");
        }
        if (path.startsWith("/pages/")) {
            String name = esc(path.substring("/pages/".length()));
            return new Reply(200, "text/html", "<html><head><title>" + name + "</title></head><body><h1>" + name
                    + "</h1><p>Stand-in page.</p></body></html>");
        }
        Reply reply = sGame.handle(request);
        reply.mGameServer = true;
        return reply;
    }

    // ---- helpers ----

    static Map<String, String> decodeForm(String text) {
        Map<String, String> map = new LinkedHashMap<String, String>();
        if (text == null || text.isEmpty() || text.trim().startsWith("<") || text.trim().startsWith("{")) {
            return map;
        }
        for (String pair : text.split("&")) {
            if (pair.isEmpty()) {
                continue;
            }
            int eq = pair.indexOf('=');
            String key = eq < 0 ? pair : pair.substring(0, eq);
            String value = eq < 0 ? "" : pair.substring(eq + 1);
            map.put(URLDecoder.decode(key, StandardCharsets.UTF_8), URLDecoder.decode(value, StandardCharsets.UTF_8));
        }
        return map;
    }

    private static String readBody(HttpExchange exchange) throws IOException {
        InputStream in = exchange.getRequestBody();
        if ("gzip".equalsIgnoreCase(exchange.getRequestHeaders().getFirst("Content-Encoding"))) {
            in = new GZIPInputStream(in);
        }
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        byte[] buffer = new byte[8192];
        int n;
        while ((n = in.read(buffer)) > 0) {
            out.write(buffer, 0, n);
        }
        return out.toString(StandardCharsets.UTF_8);
    }

    static String esc(String s) {
        if (s == null) {
            return "";
        }
        return s.replace("&", "&amp;").replace("<", "&lt;").replace(">", "&gt;").replace("\"", "&quot;");
    }
}
