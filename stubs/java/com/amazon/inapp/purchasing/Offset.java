/*
 * Stand-in for the Amazon In-App Purchasing v1 library (com.amazon.inapp.purchasing), which is not
 * served by any package registry. Billing stand-in: it knows one local user and answers every
 * purchase request as failed, so nothing is ever paid. Written from the callers in this project
 * (AmazonStoreFront, WFPaymentFragment); only the members they call exist.
 */
package com.amazon.inapp.purchasing;

/**
 * Position in the user's purchase history, kept by the app between restores as a string.
 */
public class Offset {
    public static final Offset BEGINNING = new Offset("BEGINNING");

    private final String mValue;

    private Offset(String value) {
        mValue = value;
    }

    public static Offset fromString(String value) {
        return BEGINNING.mValue.equals(value) ? BEGINNING : new Offset(value);
    }

    @Override
    public String toString() {
        return mValue;
    }
}
