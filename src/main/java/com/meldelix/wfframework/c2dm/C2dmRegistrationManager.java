package com.meldelix.wfframework.c2dm;

import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.text.TextUtils;

import com.meldelix.wfframework.WFFramework;
import com.meldelix.wfframework.datamodel.WFUserPreferences;

/**
 * This class attempts to register the device for C2DM. If the device is already registered,
 * it will not re-register.
 * It will only attempt to register after RegistrationNextAttemptTime
 */
public class C2dmRegistrationManager {

    private final static String LOG_TAG = C2dmRegistrationManager.class.getSimpleName();

    private static final String C2DM_SENDER = "push-sender@mail.example";

    private static final String INTENT_ACTION_C2DM_REGISTER = "com.google.android.c2dm.intent.REGISTER";

    // The services framework package that answers C2DM registration; service intents must name it.
    private static final String C2DM_SERVICE_PACKAGE = "com.google.android.gsf";

    /**
     * Attempts to perform push notification registration if device is already not registered one already.
     *
     * @param context Provides the application's context.
     * @param overrideNextAttemptTime When <code>true</code>, the attempt to register will happen even if the next attempt time has <i>not</i> passed.
     */
    public void registerC2dm(final Context context, final boolean overrideNextAttemptTime) {
        if (C2dmAvailability.isC2dmSupported(context)) {
            WFUserPreferences userPreferences = WFFramework.getLocalStorage().getUserPreferences();
            final boolean noRegistrationIdPresent = TextUtils.isEmpty(userPreferences.getC2dmRegistrationId());
            // A stored time of 0 or any past time counts as due, so a device that never failed is
            // allowed to register.
            final boolean isWithinRegistrationAttemptTime = (userPreferences.getC2dmRegistrationNextAttemptTime() <= System.currentTimeMillis());
            // overrideNextAttemptTime bypasses both the backoff and the already-registered check,
            // so it re-registers even when an ID is stored.
            if ((noRegistrationIdPresent && isWithinRegistrationAttemptTime) || overrideNextAttemptTime) {

                // Empty pending intent passed as the "app" extra of the register intent
                Intent dummyPayloadIntent = new Intent();
                // The C2DM service reads the app extra to identify the calling package; the
                // wrapped intent itself carries nothing.
                PendingIntent c2dmPendingIntent = PendingIntent.getBroadcast(context, 0, dummyPayloadIntent, 0);

                Intent registrationIntent = new Intent(INTENT_ACTION_C2DM_REGISTER);
                registrationIntent.setPackage(C2DM_SERVICE_PACKAGE);
                registrationIntent.putExtra("app", c2dmPendingIntent);
                registrationIntent.putExtra("sender", C2DM_SENDER);

                // Make the request to C2DM to get the push id for this device
                context.startService(registrationIntent);
            }
        }
    }

    /**
     * Attempts to perform push notification registration if device is already not registered one already.
     *
     * @param context Provides the application's context.
     */
    public void registerC2dm(final Context context) {
        registerC2dm(context, false);
    }
}
