/*
 * Stand-in for the Flurry analytics SDK: plain. Sessions are counted and events kept in memory for the
 * running process; nothing is sent anywhere. Written from the project's callers only.
 */
package com.flurry.android;

import android.content.Context;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public final class FlurryAgent {

    private static final int MAX_EVENTS = 100;
    private static final List<String> sEvents = new ArrayList<String>();
    private static long sContinueSessionMillis = 10000;
    private static int sOpenSessions = 0;

    private FlurryAgent() {
    }

    public static synchronized void setContinueSessionMillis(long millis) {
        sContinueSessionMillis = millis;
    }

    public static synchronized void onStartSession(Context context, String apiKey) {
        // The api key is ignored; Flurry uses it to tell which app the session belongs to.
        sOpenSessions++;
    }

    public static synchronized void onEndSession(Context context) {
        if (sOpenSessions > 0) {
            sOpenSessions--;
        }
    }

    /** Sessions started and not yet ended. */
    public static synchronized int getOpenSessions() {
        return sOpenSessions;
    }

    public static void onEvent(String eventId) {
        onEvent(eventId, null);
    }

    public static synchronized void onEvent(String eventId, Map<String, String> parameters) {
        if (sEvents.size() == MAX_EVENTS) {
            sEvents.remove(0);
        }
        sEvents.add(parameters == null ? eventId : eventId + new HashMap<String, String>(parameters));
    }
}
