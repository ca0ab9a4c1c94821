package com.meldelix.sdk.economy.util;

import com.meldelix.core.util.Log;

/**
 * Logger of the economy SDK. Writes through the core Log while logging is enabled
 * (EconomyManager.enableLogging); errors are always written.
 */
public class EconomyLog {
    /**
     * Volatile, so a change made on one thread is seen by loggers on other threads.
     */
    private static volatile boolean mEnabled = false;

    public static void setEnabled(boolean enabled) {
        mEnabled = enabled;
    }

    public static void d(String tag, String msg) {
        if (mEnabled) {
            Log.d(tag, msg);
        }
    }

    public static void i(String tag, String msg) {
        if (mEnabled) {
            Log.i(tag, msg);
        }
    }

    public static void w(String tag, String msg) {
        if (mEnabled) {
            Log.w(tag, msg);
        }
    }

    /**
     * Errors ignore the enabled flag and are always written.
     */
    public static void e(String tag, String msg) {
        Log.e(tag, msg);
    }

    public static void e(String tag, String msg, Throwable tr) {
        Log.e(tag, msg, tr);
    }
}
