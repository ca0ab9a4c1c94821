/*
 * Stand-in for the Google Play Licensing library (LVL): the obfuscator type a policy takes.
 * Written from the project's callers only.
 */
package com.google.android.vending.licensing;

public interface Obfuscator {
}
