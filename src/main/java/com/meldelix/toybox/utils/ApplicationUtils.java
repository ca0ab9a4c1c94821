package com.meldelix.toybox.utils;

import android.content.Context;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;

import java.text.DateFormat;
import java.util.Date;

/**
 * Facts about the installed application, read from the package manager (no init needed).
 */
public final class ApplicationUtils {

    private ApplicationUtils() {
    }

    /**
     * Null when the package manager does not know the app's own package.
     */
    private static PackageInfo getPackageInfo(Context context) {
        try {
            return context.getPackageManager().getPackageInfo(context.getPackageName(), 0);
        } catch (PackageManager.NameNotFoundException e) {
            return null;
        }
    }

    /**
     * The version name, or "" when the package cannot be read.
     */
    public static String getVersionName(Context context) {
        PackageInfo info = getPackageInfo(context);
        return (info != null && info.versionName != null) ? info.versionName : "";
    }

    /**
     * The version code, or 0 when the package cannot be read.
     */
    public static int getVersionCode(Context context) {
        PackageInfo info = getPackageInfo(context);
        return info != null ? info.versionCode : 0;
    }

    /**
     * When the installed build was last put on the device, as a date and time for people to read;
     * "" when unknown.
     */
    public static String getBuildDate(Context context) {
        PackageInfo info = getPackageInfo(context);
        // lastUpdateTime is also set on first install, so an app that was never updated reports
        // its install time.
        if (info == null || info.lastUpdateTime <= 0) {
            return "";
        }
        // Formatted in the device's locale and time zone, for display only, not for parsing.
        return DateFormat.getDateTimeInstance().format(new Date(info.lastUpdateTime));
    }

    /**
     * The raw type of the active connection: "WWAN", "Wifi", the platform's type name for other
     * types, or "None" without a network (the benchmark's ConnectivityMetric reports it too).
     */
    public static String getConnectionType(Context context) {
        // getActiveNetworkInfo needs the ACCESS_NETWORK_STATE permission in the manifest.
        ConnectivityManager connMgr = (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
        // This is null when there is no active network, which is reported as "None".
        NetworkInfo networkInfo = connMgr.getActiveNetworkInfo();

        String desc;
        if (networkInfo != null) {
            switch (networkInfo.getType()) {
                // Mobile data is reported as "WWAN" rather than the platform's own type name.
                case ConnectivityManager.TYPE_MOBILE:
                    desc = "WWAN";
                    break;
                case ConnectivityManager.TYPE_WIFI:
                    desc = "Wifi";
                    break;
                default:
                    // Other network types use the platform's own type name.
                    desc = networkInfo.getTypeName();
            }
        } else {
            desc = "None";
        }
        return desc;
    }

    public static String getPackageName(Context context) {
        // Read straight from the context, so this needs no init.
        return context.getPackageName();
    }
}
