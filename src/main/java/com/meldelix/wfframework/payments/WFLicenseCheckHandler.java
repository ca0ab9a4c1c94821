/*
 * Records when license verification first fails and decides, from that record and a configured
 * time-to-live, whether the grace period for an unlicensed copy has run out. The result callbacks
 * inherited from LicenseCheckHandler share one encrypted long in the config. A successful check
 * resets it to zero. A denial or an application error stores the current time unless a plausible
 * earlier failure time is already there. hasPassedPiratedThreshold later compares that value with
 * the limit and, once the limit is exceeded, calls reportPirate, which sends a one-time analytics
 * association and refetches config.
 */
package com.meldelix.wfframework.payments;

import com.google.android.vending.licensing.util.ROT13;
import com.meldelix.toybox.Toybox;
import com.meldelix.toybox.config.ConfigManager;
import com.meldelix.toybox.lvl.LicenseCheckHandler;
import com.meldelix.toybox.utils.CurrentDevice;
import com.meldelix.wfframework.WFApplication;
import com.meldelix.wfframework.WFFramework;
import com.meldelix.wfframework.datamodel.WFAppConfig;
import com.meldelix.wfframework.datamodel.WFUserPreferences;

public class WFLicenseCheckHandler extends LicenseCheckHandler {

    /**
     * Config key passed to setEncryptedLong and getEncryptedLong for the first failure time; the
     * value is looked up by this exact key, so changing it loses any time already stored.
     */
    private static final String FIRST_UNLICENSED_RESPONSE_TIMESTAMP = "iQQHBDAMwCbfWiHN";

    /**
     * Zero means no failure has been recorded; onAllow writes it as a reset, and it is the default
     * when reading.
     */
    private static final long NO_UNLICENSED_RESPONSE_TIMESTAMP = 0;

    /**
     * Run through ROT13.rot13Encode before being passed as a tag to the analytics association in
     * reportPirate.
     */
    private static final String UNAUTHORIZED_COPY = "hanhgubevmrq_pbcl";

    @Override
    protected void onAllow(int reason) {
        // reset if was in a bad state at all and now here
        Toybox.getConfigManager().setEncryptedLong(FIRST_UNLICENSED_RESPONSE_TIMESTAMP, NO_UNLICENSED_RESPONSE_TIMESTAMP);
    }

    @Override
    protected void onDontAllow(int reason) {
        handleFailure();
    }

    @Override
    protected void onApplicationError(int errorCode) {
        handleFailure();
    }

    /**
     * Keeps the earliest failure time. A stored value that is zero, negative or later than now,
     * for example after the device clock moved back, is replaced with the current time. Any other
     * stored value is left alone, so repeated failures do not restart the grace period.
     */
    protected void handleFailure() {
        ConfigManager config = Toybox.getConfigManager();

        long failTimestamp = config.getEncryptedLong(FIRST_UNLICENSED_RESPONSE_TIMESTAMP, NO_UNLICENSED_RESPONSE_TIMESTAMP);

        long currentTimestamp = System.currentTimeMillis();

        if (failTimestamp < NO_UNLICENSED_RESPONSE_TIMESTAMP
                || failTimestamp == NO_UNLICENSED_RESPONSE_TIMESTAMP
                || failTimestamp > currentTimestamp) {
            config.setEncryptedLong(FIRST_UNLICENSED_RESPONSE_TIMESTAMP, currentTimestamp);
        }
    }

    public static void reportPirate() {
        WFUserPreferences preferences = WFFramework.getUserCenter().getUserPreferences();
        // The stored preference flag makes the analytics call and the config fetch happen once per
        // user preferences, even though hasPassedPiratedThreshold calls this every time it returns
        // true.
        if (!preferences.wasUserReportedAsPirate()) {
            Toybox.getAnalyticsManager().ztAssociateWithUid(String.valueOf(WFFramework.getUserCenter().getCurrentUser() != null
                            ? WFFramework.getUserCenter().getCurrentUser().getFacebookId()
                            : Toybox.getAnalyticsManager().sessionRandomNegative()),
                    ROT13.rot13Encode(UNAUTHORIZED_COPY), "", "", "",
                    CurrentDevice.getDeviceId(WFApplication.getApplication()), true);
            preferences.setUserReportedAsPirate(true);

            WFFramework.getUtilityCenter().fetchConfig();
        }
    }

    /**
     * Example: a failure stored at 1,000,000 ms with a time-to-live of 600,000 ms gives true only
     * once the clock is past 1,600,000; at exactly 1,600,000 the result is still false.
     */
    public static boolean hasPassedPiratedThreshold() {
        ConfigManager config = Toybox.getConfigManager();
        long failTimestamp = config.getEncryptedLong(FIRST_UNLICENSED_RESPONSE_TIMESTAMP, NO_UNLICENSED_RESPONSE_TIMESTAMP);
        long timeLimitMilliSeconds = WFAppConfig.getPiratedTimeToLive();

        boolean hasPassedPiratedThreshold;
        if (timeLimitMilliSeconds < 0) {
            // treat any negative time limit as unlimited time to wait
            hasPassedPiratedThreshold = false;
        } else if (failTimestamp == NO_UNLICENSED_RESPONSE_TIMESTAMP) {
            // no failed license check has been recorded
            hasPassedPiratedThreshold = false;
        } else if (System.currentTimeMillis() > failTimestamp + timeLimitMilliSeconds) {
            hasPassedPiratedThreshold = true;
        } else {
            hasPassedPiratedThreshold = false;
        }

        if (hasPassedPiratedThreshold) {
            reportPirate();
        }

        return hasPassedPiratedThreshold;
    }
}
