/*
 * Captures the "referrer" extra from a broadcast Intent and persists it in the private
 * "InstallReferrer" SharedPreferences file. Each broadcast first records that a referral arrived,
 * then stores the referrer only if it is non-empty; getReferralString reads the stored value back.
 */
package com.meldelix.sdk.installtracker;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.text.TextUtils;
import android.util.Log;

public class ReferralReceiver extends BroadcastReceiver {

    private static final String TAG = "InstallTrackerReferralReceiver";

    private static final String KEY_REFERRER = "install_referrer";
    private static final String KEY_REFERRER_RECEIVED = "referrer_received";
    private static final String KEY_REFERRER_PREFS = "InstallReferrer";

    @Override
    public void onReceive(Context context, Intent intent) {
        // The flag is set before the extra is checked, so it becomes true after any broadcast, not
        // only ones that carry a referrer.
        setReferralReceived(context, true);

        String referrer = intent.getStringExtra("referrer");
        // A missing or empty referrer leaves any previously stored string untouched.
        if (null != referrer && ! TextUtils.isEmpty(referrer)) {
            Log.d(TAG, " Received " + referrer);
            storeReferralString(context, referrer);
        } else {
            Log.d(TAG, " No referer passed");
        }

    }

    private static void storeReferralString(final Context context, final String referralString) {
        SharedPreferences prefs = context.getSharedPreferences(KEY_REFERRER_PREFS, Context.MODE_PRIVATE);
        SharedPreferences.Editor editor = prefs.edit();
        if (editor != null) { // Just in case..
            editor.putString(KEY_REFERRER, referralString);
            // commit writes synchronously, so the value is saved before onReceive returns.
            editor.commit();
        }
    }
    private static void setReferralReceived(final Context context, final boolean received) {
        SharedPreferences prefs = context.getSharedPreferences(KEY_REFERRER_PREFS, Context.MODE_PRIVATE);
        SharedPreferences.Editor editor = prefs.edit();
        if (editor != null) { // Just in case..
            editor.putBoolean(KEY_REFERRER_RECEIVED, received);
            editor.commit();
        }
    }

    public static String getReferralString(final Context context) {
        SharedPreferences prefs = context.getSharedPreferences(KEY_REFERRER_PREFS, Context.MODE_PRIVATE);
        // Returns "" when no referrer was stored; that alone does not show whether a broadcast
        // arrived, since the received flag is kept under a separate key.
        return prefs.getString(KEY_REFERRER, "");
    }
}
