/*
 * Stand-in for the Burstly ad SDK: a plain, empty view. A request loads the stand-in's blank ad when a
 * publisher and zone id are set and fails otherwise; the outcome reaches the listener on the main
 * thread, as the network's answer would. A loaded interstitial is presented full screen in
 * BurstlyFullscreenActivity. No ad network is reached. Written from the project's callers only.
 */
package com.burstly.lib.ui;

import android.content.Context;
import android.content.Intent;
import android.os.Handler;
import android.os.Looper;
import android.widget.FrameLayout;

import com.burstly.lib.component.networkcomponent.burstly.BurstlyFullscreenActivity;

public class BurstlyView extends FrameLayout {

    /** Provider name the stand-in reports. */
    public static final String STAND_IN_PROVIDER = "standin";

    private final Handler mHandler = new Handler(Looper.getMainLooper());
    private IBurstlyAdListener mListener;
    private String mPublisherId;
    private String mZoneId;
    private String mViewId;
    private String mPubTargetingParams;
    private String mCrParams;
    private int mDefaultSessionLife;
    private boolean mCached = false;
    private boolean mDestroyed = false;

    public BurstlyView(Context context) {
        super(context);
    }

    public void setPublisherId(String publisherId) {
        mPublisherId = publisherId;
    }

    public void setZoneId(String zoneId) {
        mZoneId = zoneId;
    }

    public void setBurstlyViewId(String viewId) {
        mViewId = viewId;
    }

    public void setBurstlyAdListener(IBurstlyAdListener listener) {
        mListener = listener;
    }

    public void setDefaultSessionLife(int seconds) {
        mDefaultSessionLife = seconds;
    }

    public void setPubTargetingParams(String params) {
        mPubTargetingParams = params;
    }

    public void setCrParms(String params) {
        mCrParams = params;
    }

    public void sendRequestForAd() {
        sendRequestForAd(0);
    }

    public void sendRequestForAd(int timeoutMillis) {
        post(false);
    }

    public void precacheAd() {
        post(true);
    }

    public boolean isCachedAdExpired() {
        return !mCached;
    }

    public void onHideActivity() {
    }

    public void onShowActivity() {
    }

    public void destroy() {
        mDestroyed = true;
        mHandler.removeCallbacksAndMessages(null);
    }

    private boolean isConfigured() {
        return mPublisherId != null && mPublisherId.length() > 0 && mZoneId != null && mZoneId.length() > 0;
    }

    private void post(final boolean precache) {
        mHandler.post(new Runnable() {
            @Override
            public void run() {
                if (mDestroyed || mListener == null) {
                    return;
                }
                mListener.startRequestToServer();
                mListener.finishRequestToServer();
                if (!isConfigured()) {
                    mListener.failedToDisplayAds();
                } else if (precache) {
                    mCached = true;
                    mListener.didPrecacheAd(STAND_IN_PROVIDER);
                } else {
                    mCached = false;
                    mListener.attemptingToLoad(STAND_IN_PROVIDER);
                    boolean interstitial = "activityinterstitial".equals(mViewId);
                    mListener.didLoad(STAND_IN_PROVIDER, interstitial);
                    if (interstitial) {
                        getContext().startActivity(new Intent(getContext(), BurstlyFullscreenActivity.class));
                    }
                    mListener.onShow();
                }
            }
        });
    }
}
