/*
 * Stand-in for the licence key helper the project calls with its hidden strings. It returns its
 * input unchanged: the licence key and the event name stay hidden, nothing is decoded.
 */
package com.google.android.vending.licensing.util;

public class ROT13 {

    private ROT13() {
    }

    public static String rot13Encode(String input) {
        return input;
    }
}
