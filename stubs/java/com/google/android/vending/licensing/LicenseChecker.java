/*
 * Stand-in for the Google Play Licensing library (LVL) and the licence server behind it.
 * There is no licence service here and no key is made for one: every check answers
 * dontAllow(NOT_LICENSED), never allow. Written from the project's callers only.
 */
package com.google.android.vending.licensing;

import android.content.Context;
import android.os.Handler;
import android.os.Looper;

public class LicenseChecker {

    /** Reason code of the refusal (the stand-in's own value). */
    public static final int NOT_LICENSED = 1;

    private final Context mContext;
    private final ServerManagedPolicy mPolicy;
    private final String mEncodedPublicKey;
    private boolean mDestroyed = false;

    public LicenseChecker(Context context, ServerManagedPolicy policy, String encodedPublicKey) {
        mContext = context;
        mPolicy = policy;
        // Kept undecoded; the library decodes the key here and throws on a bad one.
        mEncodedPublicKey = encodedPublicKey;
    }

    /**
     * Answers on the main thread after the call returns, as an answer from the service would.
     */
    public synchronized void checkAccess(final LicenseCheckerCallback callback) {
        new Handler(Looper.getMainLooper()).post(new Runnable() {
            @Override
            public void run() {
                if (!mDestroyed) {
                    callback.dontAllow(NOT_LICENSED);
                }
            }
        });
    }

    public synchronized void onDestroy() {
        mDestroyed = true;
    }
}
