package com.meldelix.toybox.utils;

import android.content.Context;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;

/**
 * Network availability.
 */
public final class Reachability {

    private Reachability() {
    }

    /**
     * True when the device has an active network that is connected or connecting.
     */
    public static boolean hasActiveNetwork(Context context) {
        ConnectivityManager connectivityManager = (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
        // The service may be missing, and that counts as no network.
        if (connectivityManager == null) {
            return false;
        }
        NetworkInfo info = connectivityManager.getActiveNetworkInfo();
        // Connecting counts too, so a request can still fail while the link comes up.
        return info != null && info.isConnectedOrConnecting();
    }
}
