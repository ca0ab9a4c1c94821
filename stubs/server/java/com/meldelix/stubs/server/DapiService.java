/*
 * Part of the plain stand-in for the game's servers (see StandInServer): the DAPI endpoint. It reads
 * the form v=1.2&p={"c":[{"m":..,"al":..}],"t":..} and answers every call of a batch, in order, from
 * a small world it keeps: registered devices and e-mail accounts, the app each user signed in to and
 * the tokens it issued (a new token replaces the user's older one); each user has one friend,
 * "1" + zid, and every push permission on. A network session sent as the token ({"u":..,"s":..}) is
 * taken as that user and answered with a token of its own ("token" in the reply); a token it never
 * issued gets a top-level error. Answers come in the shapes the api clients read.
 */
package com.meldelix.stubs.server;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

final class DapiService {

    private static long sNext = 1000;
    /** zid by device user id or e-mail address */
    private static final Map<String, String> sUsers = new LinkedHashMap<String, String>();
    /** zid by the token issued to it */
    private static final Map<String, String> sTokens = new LinkedHashMap<String, String>();
    /** app id by zid */
    private static final Map<String, String> sApps = new LinkedHashMap<String, String>();

    private DapiService() {
    }

    static synchronized void reset() {
        sUsers.clear();
        sTokens.clear();
        sApps.clear();
    }

    @SuppressWarnings("unchecked")
    static synchronized StandInServer.Reply answer(StandInServer.Request request) {
        Map<String, String> form = request.form();
        Map<String, Object> payload = Json.parseObject(form.get("p"));
        if (!"1.2".equals(form.get("v")) || !(payload.get("c") instanceof List)) {
            return StandInServer.Reply.json(Json.obj("error", Json.obj("message", "not a DAPI 1.2 call")));
        }
        Map<String, Object> reply = new LinkedHashMap<String, Object>();
        String caller = null;
        Object token = payload.get("t");
        if (token instanceof String) {
            caller = sTokens.get(token);
            if (caller == null) {
                return StandInServer.Reply.json(Json.obj("error", Json.obj("message", "invalid session token")));
            }
        } else if (token instanceof Map && ((Map<String, Object>) token).containsKey("s")) {
            caller = String.valueOf(((Map<String, Object>) token).get("u"));
            reply.put("token", issue(caller));
        }
        List<Object> answers = new ArrayList<Object>();
        List<String> methods = new ArrayList<String>();
        for (Object callValue : (List<Object>) payload.get("c")) {
            Map<String, Object> call = callValue instanceof Map ? (Map<String, Object>) callValue : Json.obj();
            String method = String.valueOf(call.get("m"));
            Object args = call.get("al");
            if (args instanceof String) {
                args = Json.parse((String) args);
            }
            Map<String, Object> al = args instanceof Map ? (Map<String, Object>) args : Json.obj();
            StandInServer.count("dapi:" + method);
            methods.add(method);
            try {
                answers.add(Json.obj("data", data(method, al, caller)));
            } catch (IllegalArgumentException e) {
                answers.add(Json.obj("error", Json.obj("message", e.getMessage())));
            }
        }
        StandInServer.count("dapi request:" + String.join(",", methods));
        reply.put("calls", answers);
        return StandInServer.Reply.json(reply);
    }

    private static String issue(String zid) {
        sTokens.values().remove(zid);
        String token = "standin-token-" + zid + "-" + (sNext++);
        sTokens.put(token, zid);
        return token;
    }

    /** The DAPI token the game server hands a signed-in user: the user's current one, or a new one. */
    static synchronized String tokenFor(String zid) {
        for (Map.Entry<String, String> entry : sTokens.entrySet()) {
            if (entry.getValue().equals(zid)) {
                return entry.getKey();
            }
        }
        return issue(zid);
    }

    private static String str(Map<String, Object> al, String key) {
        Object value = al.get(key);
        return value == null ? null : String.valueOf(value);
    }

    @SuppressWarnings("unchecked")
    private static Object data(String method, Map<String, Object> al, String caller) {
        String m = method.toLowerCase();
        if (m.equals("auth.registerdevice")) {
            String zid = String.valueOf(sNext++);
            sUsers.put("device" + zid, zid);
            return Json.obj("zid", zid, "userId", "device" + zid);
        }
        if (method.matches("\\w+\\.((is|are|verify)[A-Z]\\w*|exists)")) {
            return Boolean.TRUE;
        }
        if (m.equals("account.createandlogin") && !sUsers.containsKey(str(al, "email"))) {
            sUsers.put(str(al, "email"), String.valueOf(sNext++));
        }
        if (m.startsWith("auth.") || m.equals("account.createandlogin")) {
            String zid = m.equals("auth.gettokeninfo") ? sTokens.get(str(al, "token"))
                    : m.equals("auth.exchangetoken") ? caller
                    : m.equals("auth.issueimpersonationtoken") ? str(al, "zid")
                    : sUsers.get(al.containsKey("userId") ? str(al, "userId") : str(al, "email"));
            if (zid == null) {
                throw new IllegalArgumentException("unknown user or token");
            }
            if (al.containsKey("appId")) {
                sApps.put(zid, str(al, "appId"));
            }
            return Json.obj("valid", Boolean.TRUE, "expires", String.valueOf(System.currentTimeMillis() / 1000 + 86400),
                    "zid", zid, "userId", al.get("userId"), "appId", al.get("appId"), "network", al.get("network"),
                    "token", m.equals("auth.gettokeninfo") ? str(al, "token") : issue(zid));
        }
        if (m.equals("email.getcontact")) {
            for (Map.Entry<String, String> user : sUsers.entrySet()) {
                if (user.getValue().equals(str(al, "zid"))) {
                    return Json.obj("userEmail", user.getKey(), "status", Boolean.TRUE);
                }
            }
            throw new IllegalArgumentException("no contact for " + str(al, "zid"));
        }
        String friend = "1" + caller;
        if (m.equals("friends.getlist") || m.startsWith("externalsn.")) {
            return Json.obj("list", list(person(friend)));
        }
        if (m.equals("neighbors.get")) {
            return Boolean.TRUE.equals(al.get("withTimestamp")) ? Json.obj(friend, "1700000000") : list(friend);
        }
        if (m.equals("msc.getfriends")) {
            return Json.obj(friend, person(friend));
        }
        if (m.equals("profile.get") || m.equals("userdata.getuserattributes") || m.startsWith("identities.")
                || m.equals("zids.map")) {
            Object ids = al.containsKey("zids") ? al.get("zids") : al.get("uids");
            Map<String, Object> byId = new LinkedHashMap<String, Object>();
            for (Object id : ids instanceof List ? (List<Object>) ids : list(caller)) {
                String key = String.valueOf(id);
                byId.put(key, m.startsWith("identities.") ? "24" : m.equals("zids.map")
                        ? Json.obj("18", "9" + key, str(al, "fromNetwork"), key) : person(key));
            }
            return m.startsWith("identities.") ? Json.obj("mappings", byId) : byId;
        }
        if (m.equals("leaderboard.setscore")) {
            return list(Json.obj("zid", caller, "value", al.get("value")));
        }
        if (m.equals("pushnotification.getpermissionlist")) {
            Map<String, Object> event = Json.obj("1", Json.obj("channel", Json.obj("android", "on")));
            return Json.obj("permission", Json.obj(
                    "game", channel(Json.obj(sApps.get(caller), Json.obj("event", event))), "promo", channel(Json.obj())));
        }
        if (m.equals("track.logcount") && (str(al, "counter") == null || str(al, "counter").isEmpty())) {
            throw new IllegalArgumentException("no counter");
        }
        if (m.startsWith("track.") || m.startsWith("email.") || m.startsWith("pushnotification.")) {
            return Json.obj("status", "ok");
        }
        return Json.obj();
    }

    private static Map<String, Object> channel(Map<String, Object> games) {
        return Json.obj("master", "on", "channel", Json.obj("android", "on"), "game", games);
    }

    private static Map<String, Object> person(String zid) {
        return Json.obj("zid", zid, "snUid", "sn" + zid, "firstName", "First" + zid, "lastName", "Last" + zid,
                "name", "First" + zid + " Last" + zid);
    }

    private static List<Object> list(Object item) {
        List<Object> list = new ArrayList<Object>();
        list.add(item);
        return list;
    }
}
