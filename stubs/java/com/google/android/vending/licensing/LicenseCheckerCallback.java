/*
 * Stand-in for the Google Play Licensing library (LVL): the callback a licence check answers.
 * Written from the project's callers only.
 */
package com.google.android.vending.licensing;

public interface LicenseCheckerCallback {

    void allow(int reason);

    void dontAllow(int reason);

    void applicationError(int errorCode);
}
