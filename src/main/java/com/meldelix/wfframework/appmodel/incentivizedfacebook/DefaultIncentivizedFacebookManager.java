/*
 * Counts game wins and out-of-energy events in a shared preferences file, and reports when a count
 * reaches one of its trigger values. Both counters share one last-triggered date, so once either
 * triggers, neither triggers again that day. incrementCounter does the counting and writes the
 * date stamp. The two public increment methods then require
 * isUserEligibleForIncentivizedFacebookConnectReward, and on success store a tracking event string
 * that getZTrackingTriggerEvent returns. The pending-login flag and the tracking kingdom are plain
 * in-memory fields; the description is empty and both reward views are null.
 */
package com.meldelix.wfframework.appmodel.incentivizedfacebook;

import android.content.Context;
import android.content.SharedPreferences;
import android.text.TextUtils;
import android.view.View;

import com.meldelix.core.localstorage.preferences.SharedPreferencesCompat;

import java.text.SimpleDateFormat;
import java.util.Date;

/**
 * Default and do nothing IFB Manager.
 */
public class DefaultIncentivizedFacebookManager implements IncentivizedFacebookManager {

    private static final String INCENTIVIZED_FB_PREFS = "IncentivizedFacebookPrefs";
    private static final String IFB_GAMES_WON_COUNT = "GamesWonCount";
    private static final String IFB_OUT_OF_ENERGY_COUNT = "OutOfEnergyCount";
    private static final String IFB_LAST_TRIGGERED = "LastTriggered";

    /**
     * Triggers are compared with the count after incrementing. With {1, 10, 20}, the first win
     * (stored 0, becomes 1) triggers, and counts above 20 never trigger again.
     */
    private static final int[] GAMES_WON_COUNT_TRIGGERS = {1, 10, 20};
    private static final int[] OUT_OF_ENERGY_COUNT_TRIGGERS = {3, 10, 20};

    /**
     * Only day, month and year are kept, so two timestamps from the same day format to equal
     * strings and comparing the text compares calendar days.
     */
    private static final String LAST_TRIGGERED_DATE_FORMAT = "dd-MMM-yy";

    private boolean mHasPendingFacebookLogin = false;
    private String mZTrackingKingdom = null;

    private String mZtrackingTriggerEvent = null;

    public DefaultIncentivizedFacebookManager(){}

    protected SharedPreferences getSharedPreferences(Context pContext) {
        return pContext.getSharedPreferences(INCENTIVIZED_FB_PREFS, 0);
    }

    /**
     * Returns false when no date has ever been stored; otherwise formats today with the same
     * pattern and compares it case-insensitively with the stored text.
     */
    protected boolean hasBeenTriggeredToday(SharedPreferences pSharedPreferences) {
        String lastTriggeredString = pSharedPreferences.getString(IFB_LAST_TRIGGERED, null);
        if(lastTriggeredString == null) {
            return false;
        }

        SimpleDateFormat sdf = new SimpleDateFormat(LAST_TRIGGERED_DATE_FORMAT);
        String nowString = sdf.format(new Date());
        return nowString.equalsIgnoreCase(lastTriggeredString);
    }

    protected void setLastTriggeredDate(SharedPreferences.Editor pSharedPreferencesEditor) {
        SimpleDateFormat sdf = new SimpleDateFormat(LAST_TRIGGERED_DATE_FORMAT);
        String nowString = sdf.format(new Date());
        pSharedPreferencesEditor.putString(IFB_LAST_TRIGGERED, nowString);
    }

    /**
     * The incremented count is always stored, even on a day that already triggered, so a trigger
     * value reached on such a day is skipped for good. For example, the tenth win on a day the
     * energy counter already fired stores 10 and returns false, and the next chance is the
     * twentieth win.
     */
    protected boolean incrementCounter(Context pContext, String pCounterKey, int[] pTriggers) {
        SharedPreferences sharedPreferences = getSharedPreferences(pContext);
        int currentCount = sharedPreferences.getInt(pCounterKey, 0);
        int incrementCount = currentCount + 1;
        boolean triggerEactWin = false;

        if( !hasBeenTriggeredToday(sharedPreferences) ) {
            for(int i = 0; i < pTriggers.length; i++) {
                int triggerCount = pTriggers[i];
                if(incrementCount == triggerCount) {
                    triggerEactWin = true;
                    break;
                }
            }
        }

        SharedPreferences.Editor e = sharedPreferences.edit();
        e.putInt(pCounterKey, incrementCount);
        if(triggerEactWin) {
            setLastTriggeredDate(e);
        }
        SharedPreferencesCompat.apply(e);

        return triggerEactWin;
    }

    @Override
    public boolean isEnabled(){
        return false;
    }

    @Override
    public boolean incrementGamesWonCounter(Context pContext) {
        boolean result = incrementCounter(pContext, IFB_GAMES_WON_COUNT, GAMES_WON_COUNT_TRIGGERS);
        // The count and the date stamp are already written before eligibility is checked, so they
        // advance even when this method returns false.
        if(result && isUserEligibleForIncentivizedFacebookConnectReward()) {
            result = true;
        } else {
            result = false;
        }

        if(result) {
            SharedPreferences sharedPreferences = getSharedPreferences(pContext);
            // Reads back the count that was just stored, so the tenth win yields "10_win".
            int counter = sharedPreferences.getInt(IFB_GAMES_WON_COUNT, 0);
            mZtrackingTriggerEvent = counter + "_win";
        }

        return result;
    }

    @Override
    public boolean incrementOutOfEnergyCounter(Context pContext) {
        boolean result = incrementCounter(pContext, IFB_OUT_OF_ENERGY_COUNT, OUT_OF_ENERGY_COUNT_TRIGGERS);
        if(result && isUserEligibleForIncentivizedFacebookConnectReward()) {
            result = true;
        } else {
            result = false;
        }

        if(result) {
            SharedPreferences sharedPreferences = getSharedPreferences(pContext);
            int counter = sharedPreferences.getInt(IFB_OUT_OF_ENERGY_COUNT, 0);
            mZtrackingTriggerEvent = counter + "_out_of_energy";
        }

        return result;
    }

    @Override
    public String getZTrackingTriggerEvent()
    {
        // Returns "unknown" while no increment has succeeded on this instance.
        return TextUtils.isEmpty(mZtrackingTriggerEvent) ? "unknown" : mZtrackingTriggerEvent;
    }

    @Override
    public String getCreateGameIncentivizedDescription(Context pContext) {
        return "";
    }

    @Override
    public boolean isUserEligibleForIncentivizedFacebookConnectReward() {
        // Eligibility simply follows isEnabled, so a subclass that overrides isEnabled to return
        // true turns on the results of both increment methods.
        return isEnabled();
    }

    @Override
    public View getIncentivizedRewardView(Context pContext) {
        return null;
    }

    @Override
    public View getIncentivizedSmallRewardView(Context pContext) {
        return null;
    }

    @Override
    public void grantIncentivizedConnectRewards() {
    }

    @Override
    public boolean hasPendingFacebookLoginAction() {
        return mHasPendingFacebookLogin;
    }

    @Override
    public void setPendingFacebookLoginAction(boolean pRequirePendingFacebookLogin) {
        mHasPendingFacebookLogin = pRequirePendingFacebookLogin;
    }

    @Override
    public String getPendingFacebookLoginZTrackingKingdom() {
        return mZTrackingKingdom;
    }

    @Override
    public void setPendingFacebookLoginZTrackingKingdom(String pZTrackingKingdom) {
        mZTrackingKingdom = pZTrackingKingdom;
    }
}
