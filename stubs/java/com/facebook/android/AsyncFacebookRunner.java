/*
 * Stand-in for the Facebook Android SDK (com.facebook.android): runs Graph and REST requests on a
 * background thread, answered from the stand-in account's own small data (StandInAccount); a request
 * without the signed-in token answers an OAuth error. Written from the project's callers only.
 */
package com.facebook.android;

import android.content.Context;
import android.os.Bundle;

import org.json.JSONException;
import org.json.JSONObject;

import java.io.FileNotFoundException;
import java.io.IOException;
import java.net.MalformedURLException;

/**
 * Each call starts its own thread, and the listener hears the answer on that thread, with the
 * caller's state object handed back unchanged.
 */
public class AsyncFacebookRunner {

    private final Facebook mFacebook;

    public interface RequestListener {
        void onComplete(String response, Object state);

        void onIOException(IOException e, Object state);

        void onFileNotFoundException(FileNotFoundException e, Object state);

        void onMalformedURLException(MalformedURLException e, Object state);

        void onFacebookError(FacebookError e, Object state);
    }

    public AsyncFacebookRunner(Facebook facebook) {
        mFacebook = facebook;
    }

    public void logout(final Context context, final RequestListener listener) {
        new Thread() {
            @Override
            public void run() {
                mFacebook.clearSession();
                listener.onComplete("true", null);
            }
        }.start();
    }

    public void request(Bundle parameters, RequestListener listener) {
        run(null, parameters, "GET", listener, null);
    }

    public void request(String graphPath, Bundle parameters, RequestListener listener) {
        run(graphPath, parameters, "GET", listener, null);
    }

    public void request(String graphPath, Bundle parameters, String httpMethod, RequestListener listener, Object state) {
        run(graphPath, parameters, httpMethod, listener, state);
    }

    private void run(final String graphPath, final Bundle parameters, final String httpMethod,
            final RequestListener listener, final Object state) {
        final String token = mFacebook.getAccessToken();
        new Thread() {
            @Override
            public void run() {
                // No network is used, so the IO, file-not-found and malformed-URL callbacks never
                // fire, unlike in the SDK.
                try {
                    String response;
                    if (!mFacebook.isSessionValid() || !Facebook.isStandInToken(token)) {
                        JSONObject error = new JSONObject().put("type", "OAuthException")
                                .put("message", "The stand-in account is not signed in");
                        response = new JSONObject().put("error", error).toString();
                    } else if (graphPath == null) {
                        response = StandInAccount.rest(parameters);
                    } else {
                        response = StandInAccount.graph(graphPath, parameters, httpMethod);
                    }
                    listener.onComplete(response, state);
                } catch (JSONException e) {
                    listener.onFacebookError(new FacebookError(e.getMessage()), state);
                }
            }
        }.start();
    }
}
