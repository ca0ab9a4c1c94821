/*
 * Runs economy work on one background thread with a message loop, which starts when the class
 * loads. Also turns a JSON string stored under a key into an object.
 */
package com.meldelix.sdk.economy.util;

import android.os.Handler;
import android.os.HandlerThread;

import org.json.JSONException;
import org.json.JSONObject;

public class EconomyHelper {
    // Variables
    private static final HandlerThread sTransactionThread;

    static {
        sTransactionThread = new HandlerThread("EconomyTransactionThread");
        // Started before the handler field below is set in textual order, because getLooper
        // returns null for a thread that has not started.
        sTransactionThread.start();
    }

    private static final Handler sTransactionThreadHandler = new Handler(sTransactionThread.getLooper());

    // Methods
    public static Handler getTransactionThreadHandler() {
        return sTransactionThreadHandler;
    }

    public static boolean isOnTransactionThread() {
        return Thread.currentThread() == sTransactionThread;
    }

    public static void runOnTransactionThread(Runnable runnable) {

        // -- If we're already on the transaction thread, fire immediately
        if (EconomyHelper.isOnTransactionThread()) {
            // Runs inline, so the work completes before this returns; when posted instead, it runs
            // later in queue order.
            runnable.run();
        }
        // -- Otherwise, post using our handler
        else {
            sTransactionThreadHandler.post(runnable);
        }
    }

    public static JSONObject parseJsonMetaData(JSONObject metaObj, String key) {
        JSONObject data = null;
        try {
            // A missing key or text that is not a JSON object throws JSONException, and an empty
            // object is returned instead; metaObj must be non-null.
            data = new JSONObject(metaObj.getString(key));
        } catch (JSONException e) {
        }
        if (data == null) {
            data = new JSONObject();
        }
        return data;
    }
}
