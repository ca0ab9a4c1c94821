package com.meldelix.wfframework.appmodel.incentivizedfacebook;

import android.content.Context;
import android.view.View;

/**
 * Interface used for displaying an incentivized Facebook reward view.
 */
public interface IncentivizedFacebookManager {

    /**
     * For incentivized, this will return some helpful call to action comment
     * @return The description text.
     */
    public String getCreateGameIncentivizedDescription(Context pContext);

    /**
     * Whether user is eligible for the Incentivized Facebook Connect Reward.
     *
     * @return Whether the user is eligible.
     */
    public boolean isUserEligibleForIncentivizedFacebookConnectReward();

    /**
     * Increment the internal counter used to determine that IFM eligibility.
     * @param pContext The application context.
     */
    boolean incrementGamesWonCounter(Context pContext);

    /**
     * Increment the internal counter used to determine that IFM eligibility.
     * @param pContext The application context.
     */
    boolean incrementOutOfEnergyCounter(Context pContext);

    /**
     * Returns the the eligible ZTracking value based on which counter has been hit.
     * @return The tracking trigger event.
     */
    String getZTrackingTriggerEvent();

    /**
     * Returns a view informing the user that there is a reward for a Facebook Connect,
     * or null if none should be shown.
     *
     * @return The reward view.
     */
    View getIncentivizedRewardView(Context pContext);

    /**
     * Returns a small view informing the user that there is a reward for a Facebook Connect,
     * or null if none should be shown.
     *
     * @return The small reward view.
     */
    View getIncentivizedSmallRewardView(Context pContext);

    /**
     * Grants the user the incentivized Facebook Connect reward.
     */
    void grantIncentivizedConnectRewards();

    /**
     * Returns whether a pending Facebook login action is necessary.
     *
     * @return The cached value.
     */
    boolean hasPendingFacebookLoginAction();

    /**
     * Store the state of whether a pending Facebook login action is necessary.
     *
     * @param pRequirePendingFacebookLogin Whether a pending Facebook login action is necessary.
     */
    void setPendingFacebookLoginAction(boolean pRequirePendingFacebookLogin);

    /**
     * For tracking IFM CTA clicks, the presenter should record the kingdom from which the IFM was clicked.
     *
     * @return The Kingdom from the most recent IFM CTA click.
     */
    String getPendingFacebookLoginZTrackingKingdom();

    /**
     * For tracking IFM CTA clicks, the presenter should record the kingdom from which the IFM was clicked.
     *
     * @param pZTrackingKingdom The Kingdom that presented the IFM and responded to call-to-action click.
     */
    void setPendingFacebookLoginZTrackingKingdom(String pZTrackingKingdom);

    /**
     * Returns whether or not the IncentivizedFacebook manager handler is enabled
     */
    abstract boolean isEnabled();
}
