/*
 * Part of the stand-in for the Facebook Android SDK: the one local account the stand-in signs in,
 * with a few friends, and the Graph answers built from it. Not a class of the SDK.
 */
package com.facebook.android;

import android.os.Bundle;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import java.util.concurrent.atomic.AtomicLong;

final class StandInAccount {

    static final String TOKEN_PREFIX = "standin-";
    static final long USER_ID = 100001;
    static final String FIRST_NAME = "Local";
    static final String LAST_NAME = "Player";
    static final String EMAIL = "local.player@localhost";
    /** Friends of the account: id and name; the first two also use the app. */
    static final Object[][] FRIENDS = {
            { 100002L, "Ann Local" },
            { 100003L, "Ben Local" },
            { 100004L, "Cat Local" },
    };
    static final int APP_USER_FRIENDS = 2;

    private static final AtomicLong sNextId = new AtomicLong(500000);

    private StandInAccount() {
    }

    static String tokenFor(String appId) {
        return TOKEN_PREFIX + appId + "-" + nextId();
    }

    static String nextId() {
        return String.valueOf(sNextId.incrementAndGet());
    }

    /**
     * Answers a Graph path with the account's own data; an unknown path answers a Graph error.
     */
    static String graph(String path, Bundle parameters, String httpMethod) throws JSONException {
        // Any DELETE or POST succeeds whatever the path, where Graph would refuse an unknown one.
        if ("DELETE".equals(httpMethod)) {
            return "true";
        }
        if ("POST".equals(httpMethod)) {
            return new JSONObject().put("id", USER_ID + "_" + nextId()).toString();
        }
        if ("me".equals(path)) {
            JSONObject me = new JSONObject();
            me.put("id", String.valueOf(USER_ID));
            me.put("first_name", FIRST_NAME);
            me.put("last_name", LAST_NAME);
            me.put("name", FIRST_NAME + " " + LAST_NAME);
            me.put("email", EMAIL);
            String fields = parameters != null ? parameters.getString("fields") : null;
            // Other named fields do not narrow the answer here, unlike Graph, which returns only
            // the fields asked for.
            if (fields != null && fields.contains("friends")) {
                JSONArray data = new JSONArray();
                for (Object[] friend : FRIENDS) {
                    data.put(new JSONObject().put("id", String.valueOf(friend[0])).put("name", friend[1]));
                }
                me.put("friends", new JSONObject().put("data", data));
            }
            return me.toString();
        }
        if ("me/apprequests".equals(path)) {
            return new JSONObject().put("data", new JSONArray()).toString();
        }
        JSONObject error = new JSONObject().put("type", "StandInError").put("message", "The stand-in has no data for " + path);
        return new JSONObject().put("error", error).toString();
    }

    /**
     * Answers an old REST call; only friends.getAppUsers is known.
     */
    static String rest(Bundle parameters) throws JSONException {
        if ("friends.getAppUsers".equals(parameters.getString("method"))) {
            JSONArray ids = new JSONArray();
            for (int i = 0; i < APP_USER_FRIENDS; i++) {
                ids.put(FRIENDS[i][0]);
            }
            return ids.toString();
        }
        JSONObject error = new JSONObject().put("type", "StandInError").put("message", "The stand-in does not know this call");
        return new JSONObject().put("error", error).toString();
    }
}
