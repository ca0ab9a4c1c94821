/*
 * Stand-in for the Google Play Licensing library (LVL): a policy that keeps no cached licence
 * answer, so every check asks the (refusing) stand-in checker again. Written from the project's callers only.
 */
package com.google.android.vending.licensing;

import android.content.Context;

public class ServerManagedPolicy {

    private final Context mContext;
    private final AESObfuscator mObfuscator;

    public ServerManagedPolicy(Context context, AESObfuscator obfuscator) {
        mContext = context;
        mObfuscator = obfuscator;
    }
}
