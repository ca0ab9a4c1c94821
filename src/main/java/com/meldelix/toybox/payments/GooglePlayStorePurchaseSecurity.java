package com.meldelix.toybox.payments;

import android.content.Context;

import org.json.JSONArray;

import java.util.HashMap;
import java.util.Map;

/**
 * Holds the one verifier the app registers for Google Play purchases, so the billing code can ask it
 * whether signed purchase data is genuine and which orders it vouches for.
 */
public class GooglePlayStorePurchaseSecurity {

    /**
     * Null until setVerifier; read and written only under the class lock.
     */
    private static GooglePlayStorePurchaseVerifier sVerifier = null;

    public interface GooglePlayStorePurchaseVerifier {
        VerifierResult verifyPurchase(Context context, String signedData, String signature, JSONArray transactions);
    }

    /**
     * What a verifier found: whether the signature holds, and per order id its developer payload
     * and whether the order is verified.
     */
    public static class VerifierResult {
        private boolean mSignatureVerified = false;
        private final Map<String, String> mPayloads = new HashMap<String, String>();
        private final Map<String, Boolean> mVerified = new HashMap<String, Boolean>();

        /**
         * One-way: nothing clears the flag once it is set.
         */
        public void signatureVerified() {
            mSignatureVerified = true;
        }

        public boolean isSignatureVerified() {
            return mSignatureVerified;
        }

        public void addTransactionResponse(String orderId, String developerPayload, boolean verified) {
            // A repeated order id replaces the earlier payload and verdict.
            mPayloads.put(orderId, developerPayload);
            mVerified.put(orderId, verified);
        }

        /**
         * True only for an order the verifier vouched for, under a verified signature.
         */
        public boolean isTransactionVerified(String orderId) {
            // An unknown order id gives null, which counts as false; a per-order verdict counts
            // only once the signature is marked verified.
            return mSignatureVerified && Boolean.TRUE.equals(mVerified.get(orderId));
        }
    }

    public static synchronized void setVerifier(GooglePlayStorePurchaseVerifier verifier) {
        sVerifier = verifier;
    }

    /**
     * The registered verifier, or null when none is.
     */
    public static synchronized GooglePlayStorePurchaseVerifier getVerifier() {
        return sVerifier;
    }
}
