/*
 * Stand-in for the Facebook Android SDK (com.facebook.android): the error a dialog reports.
 * Written from the project's callers only.
 */
package com.facebook.android;

public class DialogError extends Throwable {

    private static final long serialVersionUID = 1L;

    public DialogError(String message) {
        super(message);
    }
}
