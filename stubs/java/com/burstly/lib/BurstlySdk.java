/*
 * Stand-in for the Burstly ad SDK: remembers that init ran; no ad network is reached.
 * Written from the project's callers only.
 */
package com.burstly.lib;

import android.content.Context;

public final class BurstlySdk {

    private static boolean sInit = false;

    private BurstlySdk() {
    }

    public static synchronized boolean wasInit() {
        return sInit;
    }

    public static synchronized void init(Context context) {
        sInit = true;
    }
}
