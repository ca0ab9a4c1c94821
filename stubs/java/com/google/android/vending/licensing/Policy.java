/*
 * Stand-in for the Google Play Licensing library (LVL): the policy type LicenseChecker takes.
 * Written from the project's callers only; no licence server is reached.
 */
package com.google.android.vending.licensing;

public interface Policy {

    /** Reason code passed to dontAllow when the licence service refuses the app. */
    int NOT_LICENSED = 0x0231;
}
