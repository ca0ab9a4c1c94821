/*
 * Stand-in for the Facebook Android SDK (com.facebook.android): a plain local sign-in. authorize
 * completes at once with a token for the local stand-in account (StandInAccount), dialogs complete,
 * tokens extend; nothing talks to Facebook. Written from the project's callers only.
 */
package com.facebook.android;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;

public class Facebook {

    /** Lifetime of a token handed out by authorize or an extension. */
    private static final long TOKEN_LIFETIME_MILLIS = 60L * 24 * 60 * 60 * 1000;

    private final String mAppId;
    private String mAccessToken = null;
    private long mAccessExpires = 0;

    public interface DialogListener {
        void onComplete(Bundle values);

        void onFacebookError(FacebookError e);

        void onError(DialogError e);

        void onCancel();
    }

    public interface ServiceListener {
        void onComplete(Bundle values);

        void onFacebookError(FacebookError e);

        void onError(Error e);
    }

    public Facebook(String appId) {
        if (appId == null) {
            throw new IllegalArgumentException("No app id given to the stand-in");
        }
        mAppId = appId;
    }

    /**
     * Signs the stand-in account in and reports the new token to the listener.
     */
    public void authorize(Activity activity, String[] permissions, int activityCode, DialogListener listener) {
        // The SDK shows a sign-in; here the listener runs at once on the caller's thread, before
        // authorize returns.
        listener.onComplete(issueToken());
    }

    public void authorizeCallback(int requestCode, int resultCode, Intent data) {
        // authorize never starts an activity, so there is no result to take
    }

    public void dialog(Context context, String action, DialogListener listener) {
        dialog(context, action, new Bundle(), listener);
    }

    /**
     * Completes the dialog as if the user confirmed it: a feed dialog answers a post id, a request
     * dialog the request id and its recipient.
     */
    public void dialog(Context context, String action, Bundle parameters, DialogListener listener) {
        Bundle values = new Bundle();
        if ("apprequests".equals(action)) {
            values.putString("request", StandInAccount.nextId());
            if (parameters.getString("to") != null) {
                values.putString("to[0]", parameters.getString("to"));
            }
        } else {
            values.putString("post_id", StandInAccount.USER_ID + "_" + StandInAccount.nextId());
        }
        listener.onComplete(values);
    }

    public boolean isSessionValid() {
        return mAccessToken != null && (mAccessExpires == 0 || System.currentTimeMillis() < mAccessExpires);
    }

    public String getAccessToken() {
        return mAccessToken;
    }

    public long getAccessExpires() {
        return mAccessExpires;
    }

    public void setAccessToken(String token) {
        mAccessToken = token;
    }

    public void setAccessExpires(long time) {
        mAccessExpires = time;
    }

    public boolean extendAccessToken(Context context, ServiceListener serviceListener) {
        // The SDK asks the Facebook app's service and answers later; this answers at once, for any
        // token, even an expired one.
        if (mAccessToken == null) {
            return false;
        }
        serviceListener.onComplete(issueToken());
        return true;
    }

    /**
     * Extends only a token that is valid and past half of its lifetime.
     */
    public boolean extendAccessTokenIfNeeded(Context context, ServiceListener serviceListener) {
        if (isSessionValid() && mAccessExpires - System.currentTimeMillis() < TOKEN_LIFETIME_MILLIS / 2) {
            return extendAccessToken(context, serviceListener);
        }
        return true;
    }

    /** True for a token this stand-in handed out (also after it was saved and restored). */
    static boolean isStandInToken(String token) {
        return token != null && token.startsWith(StandInAccount.TOKEN_PREFIX);
    }

    void clearSession() {
        mAccessToken = null;
        mAccessExpires = 0;
    }

    private Bundle issueToken() {
        mAccessToken = StandInAccount.tokenFor(mAppId);
        mAccessExpires = System.currentTimeMillis() + TOKEN_LIFETIME_MILLIS;
        Bundle values = new Bundle();
        values.putString("access_token", mAccessToken);
        values.putString("expires_in", String.valueOf(TOKEN_LIFETIME_MILLIS / 1000));
        return values;
    }
}
