package com.meldelix.wfframework.c2dm;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

import com.meldelix.toybox.Toybox;
import com.meldelix.wfframework.WFFramework;
import com.meldelix.wfframework.appmodel.sync.WFSyncService;
import com.meldelix.wfframework.appmodel.sync.WFSyncServiceManager;
import com.meldelix.wfframework.datamodel.WFUserPreferences;

/** Receives push notification related intents. */
public class C2dmReceiver extends BroadcastReceiver {

    private static final String LOG_TAG = C2dmReceiver.class.getSimpleName();
    private static final String ACTION_C2DM_RECEIVE = "com.google.android.c2dm.intent.RECEIVE";
    private static final String ACTION_C2DM_REGISTRATION = "com.google.android.c2dm.intent.REGISTRATION";

    /** Possible errors related to registration with Google's push notification service */
    private enum RegistrationError {
        /** The registration request failed because Google's service is not available. */
        SERVICE_NOT_AVAILABLE("SERVICE_NOT_AVAILABLE", true, 1 * 60 * 1000), //retry with exponential back-off, 1 minute base

        /** The registration request failed because there is no account associated with the device.
         * A device requires a Google account to register for push notifications. */
        ACCOUNT_MISSING("ACCOUNT_MISSING", false, 7 * 24 * 60 * 60 * 1000), // retry after 7 days

        /** The registration request failed because the account associated with the device is invalid.
         * This can happen if the account has been deleted or disabled. */
        AUTHENTICATION_FAILED("AUTHENTICATION_FAILED", false, 7 * 24 * 60 * 60 * 1000), // retry after 7 days

        /** The registration request failed because the user on the device has too many applications
         * registered for push notifications. */
        TOO_MANY_REGISTRATIONS("TOO_MANY_REGISTRATIONS", false, 7 * 24 * 60 * 60 * 1000), // retry after 7 days

        /** The registration request failed because of an invalid sender using the C2DM_SENDER address. */
        INVALID_SENDER("INVALID_SENDER", false, 7 * 24 * 60 * 60 * 1000), // retry after 7 days

        /** A generic error when the registration is not able to succeed using the current phone. */
        PHONE_REGISTRATION_ERROR("PHONE_REGISTRATION_ERROR", false, 7 * 24 * 60 * 60 * 1000); // retry after 7 days

        private final String mErrorCode;
        private final boolean mUseExponentialBackoff;
        private final long mRetryAfter; // in ms

        RegistrationError(String errorCode, boolean useExponentialBackoff, long retryAfter) {
            mErrorCode = errorCode;
            mUseExponentialBackoff = useExponentialBackoff;
            mRetryAfter = retryAfter;
        }

        public String getErrorCode() {
            return mErrorCode;
        }

        public boolean shouldUseExponentialBackoff() {
            return mUseExponentialBackoff;
        }

        public long getRetryAfterTime() {
            return mRetryAfter;
        }

        /**
         * Returns the registration error associated with the given error code.
         *
         * @return the registration error, or <code>null</code> if no registration error with that error code is found.
         */
        public static RegistrationError getRegistrationError(String errorCode) {
            // Matching uses equals on the enum's code, so a null errorCode returns null rather
            // than throwing.
            for (RegistrationError registrationError : RegistrationError.values()) {
                if (registrationError.getErrorCode().equals(errorCode)) {
                    return registrationError;
                }
            }
            return null;
        }
    }

    /**
     * Handles push notification related intents.
     *
     * @param context The Context in which the receiver is running.
     * @param intent  Describes the custom intent that was received.
     */
    @Override
    public void onReceive(Context context, Intent intent) {

        // Receives push notification registration ID or error
        if (ACTION_C2DM_REGISTRATION.equals(intent.getAction())) {

            // The error extra is checked before unregistered and registration_id, so an intent
            // carrying an error is treated as a failure even if it also carries an ID.
            handleRegistration(intent);

            // Receives push notification message
        } else if (ACTION_C2DM_RECEIVE.equals(intent.getAction())) {

            handleMessage(context);
        }
    }

    /**
     * Deal with the registration response from C2DM which may return valid push notification registration ID,
     * or an error.
     *
     * @param intent Contains the intent's extras and a successful push notification registration ID or an error.
     */
    protected void handleRegistration(Intent intent) {
        String registration = intent.getStringExtra("registration_id");
        String errorCode = intent.getStringExtra("error");

        // Received a registration error
        if (errorCode != null) {

            // Errors can be sticky or transient
            RegistrationError registrationError = RegistrationError.getRegistrationError(errorCode);

            // An error code not listed in RegistrationError leaves the failure count and next
            // attempt time unchanged, so the next registerC2dm call may retry immediately.
            boolean hasKnownError = registrationError != null;

            // Ignore unknown errors
            if (hasKnownError) {
                WFUserPreferences userPreferences = WFFramework.getLocalStorage().getUserPreferences();
                int numberOfFailedAttempts = userPreferences.getC2dmRegistrationFailedAttempts();
                // A negative stored count is clamped to 0, so the first recorded failure is always
                // attempt 1 and the shift in the backoff never goes negative.
                numberOfFailedAttempts = Math.max(numberOfFailedAttempts, 0);
                numberOfFailedAttempts += 1;
                setC2dmRegistrationFailedAttempts(numberOfFailedAttempts);

                // Only SERVICE_NOT_AVAILABLE doubles the wait per failure: attempts 1, 2, 3 give
                // 1, 2, 4 minutes. The shift is on an int, so from about 31 consecutive failures
                // it overflows and the delay turns negative or zero, retrying at once.
                long exponent = registrationError.shouldUseExponentialBackoff() ? (1 << (numberOfFailedAttempts - 1)) : 1;
                final long delay = exponent * registrationError.getRetryAfterTime();
                final long registrationNextAttemptTime = System.currentTimeMillis() + delay;
                setC2dmRegistrationNextAttemptTime(registrationNextAttemptTime);
            }

            // Received an unregistration request status
        } else if (intent.getStringExtra("unregistered") != null) {

            // Clear the device's push notification registration ID so we can try to register again
            setC2dmRegistrationId(null);
            // Resetting the failure count means a later registration error starts backoff again
            // from the base delay.
            setC2dmRegistrationFailedAttempts(0);

            // Received an valid push notification registration ID
        } else if (registration != null) {

            // Save the push notification registration ID
            setC2dmRegistrationId(registration);
            // A successful registration also clears the failure count so future errors restart
            // backoff at the base delay. The next attempt time is left as stored, but registerC2dm
            // skips registering while an ID is present.
            setC2dmRegistrationFailedAttempts(0);
        }
    }

    /**
     * When receiving a push notification, kick off the sync service.
     *
     * @param context Provides the application's context.
     */
    protected void handleMessage(final Context context) {
        Intent syncIntent = new Intent(context, WFSyncService.class);
        syncIntent.putExtra(WFSyncService.SyncServiceIntentKeys.POLL_TYPE, WFSyncService.SyncServicePollType.C2dm.toString());
        // The sync service is started for an immediate poll and then a regular sync is scheduled,
        // so a push both refreshes now and keeps the periodic schedule going.
        context.startService(syncIntent);

        Toybox.getAnalyticsManager().ztCount("notification_android", "c2dm", "received", null, null, null, null);

        WFSyncServiceManager.getInstance().scheduleSync(context);
    }

    private static void setC2dmRegistrationId(String registrationId) {
        WFUserPreferences userPreferences = WFFramework.getLocalStorage().getUserPreferences();
        userPreferences.setC2dmRegistrationId(registrationId);
    }

    private static void setC2dmRegistrationFailedAttempts(final int numberOfFailedAttemps) {
        WFUserPreferences userPreferences = WFFramework.getLocalStorage().getUserPreferences();
        userPreferences.setC2dmRegistrationFailedAttempts(numberOfFailedAttemps);
    }

    private static void setC2dmRegistrationNextAttemptTime(final long registrationNextAttemptTime) {
        WFUserPreferences userPreferences = WFFramework.getLocalStorage().getUserPreferences();
        userPreferences.setC2dmRegistrationNextAttemptTime(registrationNextAttemptTime);
    }
}
