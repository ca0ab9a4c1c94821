/*
 * Stand-in for the Burstly ad SDK: log level holder. Written from the project's callers only.
 */
package com.burstly.lib.util;

public final class LoggerExt {

    private static int sLogLevel;

    private LoggerExt() {
    }

    public static void setLogLevel(int level) {
        sLogLevel = level;
    }
}
