package com.meldelix.api;

import com.sun.net.httpserver.HttpServer;

import java.io.IOException;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.util.HashMap;
import java.util.Map;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.TimeUnit;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * Test helper: a DAPI server on 127.0.0.1 for the tests of this package. It reads the form
 * v=1.2&p={"c":[{"m":..,"al":..}],"t":..}, answers every call of a batch from a small world of
 * users it keeps (registered devices, accounts, issued tokens, each user's app; each user has one
 * friend, "1" + zid, and every push permission on),
 * turns an encoded network session into a token of its own ("token" in the reply), and refuses a
 * token it never issued with a top-level error.
 */
public class DapiStandIn {

    /** The payload of each HTTP request received, in order. */
    public final BlockingQueue<JSONObject> mPayloads = new LinkedBlockingQueue<JSONObject>();

    private final HttpServer mServer;
    private final Map<String, String> mUsers = new HashMap<String, String>();
    private final Map<String, String> mTokens = new HashMap<String, String>();
    private final Map<String, String> mApps = new HashMap<String, String>();
    private int mNext = 100;

    public DapiStandIn() throws IOException {
        mServer = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        mServer.createContext("/", exchange -> {
            String body = new String(exchange.getRequestBody().readAllBytes(), StandardCharsets.ISO_8859_1);
            byte[] out;
            try {
                out = answer(body).getBytes(StandardCharsets.UTF_8);
            } catch (Exception e) {
                out = ("{\"error\":{\"message\":\"" + e + "\"}}").getBytes(StandardCharsets.UTF_8);
            }
            exchange.sendResponseHeaders(200, out.length);
            exchange.getResponseBody().write(out);
            exchange.close();
        });
        mServer.start();
    }

    public String url() {
        return "http://127.0.0.1:" + mServer.getAddress().getPort() + "/";
    }

    public void stop() {
        mServer.stop(0);
    }

    public JSONObject nextPayload() throws InterruptedException {
        return mPayloads.poll(10, TimeUnit.SECONDS);
    }

    /** Issues a token for a user, as auth.issueToken would; the user's earlier token stops working. */
    public synchronized String issue(String zid) {
        mTokens.values().remove(zid);
        String token = "tok-" + zid + "-" + (mNext++);
        mTokens.put(token, zid);
        return token;
    }

    private synchronized String answer(String body) throws Exception {
        if (!body.startsWith("v=1.2&p=")) {
            throw new IllegalArgumentException("not a DAPI form");
        }
        JSONObject payload = new JSONObject(URLDecoder.decode(body.substring(8), "ISO-8859-1"));
        mPayloads.add(payload);
        JSONObject reply = new JSONObject();
        String caller = null;
        Object token = payload.opt("t");
        if (token instanceof String) {
            caller = mTokens.get(token);
            if (caller == null) {
                return reply.put("error", new JSONObject().put("message", "invalid session token")).toString();
            }
        } else if (token instanceof JSONObject && ((JSONObject) token).has("s")) {
            caller = ((JSONObject) token).getString("u");
            reply.put("token", issue(caller));
        }
        JSONArray calls = new JSONArray();
        JSONArray c = payload.getJSONArray("c");
        for (int i = 0; i < c.length(); i++) {
            JSONObject call = c.getJSONObject(i);
            JSONObject al = call.optJSONObject("al") != null ? call.optJSONObject("al") : new JSONObject();
            try {
                calls.put(new JSONObject().put("data", data(call.getString("m"), al, caller)));
            } catch (IllegalArgumentException e) {
                calls.put(new JSONObject().put("error", new JSONObject().put("message", e.getMessage())));
            }
        }
        return reply.put("calls", calls).toString();
    }

    private Object data(String method, JSONObject al, String caller) throws Exception {
        String m = method.toLowerCase();
        if (m.equals("auth.registerdevice")) {
            String zid = String.valueOf(mNext++);
            mUsers.put("device" + zid, zid);
            return new JSONObject().put("zid", zid).put("userId", "device" + zid);
        }
        if (m.equals("account.createandlogin")) {
            mUsers.put(al.getString("email"), String.valueOf(mNext++));
        }
        if (m.equals("auth.issuetoken") || m.equals("account.createandlogin") || m.equals("auth.gettokeninfo")) {
            String zid = m.equals("auth.gettokeninfo") ? mTokens.get(al.getString("token"))
                    : mUsers.get(al.optString("userId", al.optString("email")));
            if (zid == null) {
                throw new IllegalArgumentException("unknown user or token");
            }
            String issued = m.equals("auth.gettokeninfo") ? al.getString("token") : issue(zid);
            mApps.put(zid, al.optString("appId"));
            return new JSONObject().put("valid", true).put("expires", 3600).put("zid", zid).put("token", issued)
                    .put("userId", al.optString("userId")).put("appId", al.optString("appId"));
        }
        if (m.matches("[a-z]+\\.(is|are|exists|verify).*")) {
            return true;
        }
        if (m.equals("email.getcontact")) {
            for (Map.Entry<String, String> user : mUsers.entrySet()) {
                if (user.getValue().equals(al.getString("zid"))) {
                    return new JSONObject().put("userEmail", user.getKey()).put("status", true);
                }
            }
            throw new IllegalArgumentException("no contact");
        }
        String friend = "1" + caller;
        if (m.equals("friends.getlist") || m.equals("externalsn.getfriendlist")) {
            return new JSONObject().put("list", new JSONArray().put(person(friend)));
        }
        if (m.equals("neighbors.get")) {
            return al.optBoolean("withTimestamp") ? new JSONObject().put(friend, "1700000000") : new JSONArray().put(friend);
        }
        if (m.equals("msc.getfriends")) {
            return new JSONObject().put(friend, person(friend));
        }
        if (m.equals("profile.get") || m.equals("userdata.getuserattributes") || m.equals("identities.appassociate")
                || m.equals("zids.map")) {
            JSONArray ids = al.has("zids") ? al.getJSONArray("zids") : al.getJSONArray("uids");
            JSONObject byId = new JSONObject();
            for (int i = 0; i < ids.length(); i++) {
                String id = ids.getString(i);
                byId.put(id, m.startsWith("identities") ? "24" : m.startsWith("zids")
                        ? new JSONObject().put("18", "9" + id).put(al.getString("fromNetwork"), id) : person(id));
            }
            return m.startsWith("identities") ? new JSONObject().put("mappings", byId) : byId;
        }
        if (m.equals("leaderboard.setscore")) {
            return new JSONArray().put(new JSONObject().put("zid", caller).put("value", al.getInt("value")));
        }
        if (m.equals("pushnotification.getpermissionlist")) {
            JSONObject on = new JSONObject().put("master", "on").put("channel", new JSONObject().put("android", "on"));
            JSONObject events = new JSONObject().put("event", new JSONObject().put("1", on));
            return new JSONObject().put("permission", new JSONObject().put("promo", on.put("game", new JSONObject()))
                    .put("game", new JSONObject(on.toString()).put("game", new JSONObject().put(mApps.get(caller), events))));
        }
        if (m.equals("track.logcount") && al.optString("counter").isEmpty()) {
            throw new IllegalArgumentException("no counter");
        }
        if (m.startsWith("track.") || m.startsWith("match.")) {
            return "ok " + method;
        }
        throw new IllegalArgumentException("unknown method " + method);
    }

    private static JSONObject person(String zid) throws Exception {
        return new JSONObject().put("zid", zid).put("snUid", "sn" + zid).put("firstName", "First" + zid)
                .put("lastName", "Last" + zid).put("name", "First" + zid + " Last" + zid);
    }

    /** The method names of a payload's calls, e.g. "[track.logCount, track.logLevel]". */
    public static String methods(JSONObject payload) throws Exception {
        StringBuilder names = new StringBuilder();
        JSONArray c = payload.getJSONArray("c");
        for (int i = 0; i < c.length(); i++) {
            names.append(i > 0 ? ", " : "").append(c.getJSONObject(i).getString("m"));
        }
        return "[" + names + "]";
    }
}
