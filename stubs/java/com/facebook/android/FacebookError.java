/*
 * Stand-in for the Facebook Android SDK (com.facebook.android): the error a Graph answer carries.
 * Written from the project's callers only.
 */
package com.facebook.android;

public class FacebookError extends RuntimeException {

    private static final long serialVersionUID = 1L;

    public FacebookError(String message) {
        super(message);
    }
}
