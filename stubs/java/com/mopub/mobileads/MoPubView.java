/*
 * Stand-in for the MoPub ad SDK (the early MoPubView API): a plain frame. loadAd reports "will load",
 * then a loaded (blank) ad when an ad unit id is set, or a failure when none is; answers come on the
 * main thread. A custom event's view and outcome pass through as the callers expect. No ad server is
 * reached. Written from the project's callers only.
 */
package com.mopub.mobileads;

import android.content.Context;
import android.os.Handler;
import android.os.Looper;
import android.view.View;
import android.widget.FrameLayout;

public class MoPubView extends FrameLayout {

    public interface OnAdWillLoadListener {
        void OnAdWillLoad(MoPubView m, String url);
    }

    public interface OnAdLoadedListener {
        void OnAdLoaded(MoPubView m);
    }

    public interface OnAdFailedListener {
        void OnAdFailed(MoPubView m);
    }

    private final Handler mHandler = new Handler(Looper.getMainLooper());
    private String mAdUnitId;
    private String mKeywords;
    private boolean mAutorefreshEnabled = true;
    private boolean mDestroyed = false;
    private OnAdWillLoadListener mOnAdWillLoadListener;
    private OnAdLoadedListener mOnAdLoadedListener;
    private OnAdFailedListener mOnAdFailedListener;
    private CustomEventListener mCustomEventListener;

    public MoPubView(Context context) {
        super(context);
    }

    public void setAdUnitId(String adUnitId) {
        mAdUnitId = adUnitId;
    }

    public void setKeywords(String keywords) {
        // Stored but never sent; MoPub adds the keywords to its ad request.
        mKeywords = keywords;
    }

    public void setOnAdWillLoadListener(OnAdWillLoadListener listener) {
        mOnAdWillLoadListener = listener;
    }

    public void setOnAdLoadedListener(OnAdLoadedListener listener) {
        mOnAdLoadedListener = listener;
    }

    public void setOnAdFailedListener(OnAdFailedListener listener) {
        mOnAdFailedListener = listener;
    }

    public void setCustomEventListener(CustomEventListener listener) {
        mCustomEventListener = listener;
    }

    public void setAutorefreshEnabled(boolean enabled) {
        // No timed reload happens here, whether on or off.
        mAutorefreshEnabled = enabled;
    }

    public void loadAd() {
        mHandler.post(new Runnable() {
            @Override
            public void run() {
                if (mDestroyed) {
                    return;
                }
                if (mOnAdWillLoadListener != null) {
                    // The url is always null here; MoPub passes its ad request url.
                    mOnAdWillLoadListener.OnAdWillLoad(MoPubView.this, null);
                }
                if (mAdUnitId != null && mAdUnitId.length() > 0) {
                    customEventDidLoadAd();
                } else {
                    customEventDidFailToLoadAd();
                }
            }
        });
    }

    public void destroy() {
        mDestroyed = true;
        mHandler.removeCallbacksAndMessages(null);
        removeAllViews();
    }

    public void setAdContentView(View view) {
        removeAllViews();
        if (view != null) {
            addView(view);
        }
    }

    public void customEventActionWillBegin() {
    }

    public void customEventDidLoadAd() {
        if (mOnAdLoadedListener != null) {
            mOnAdLoadedListener.OnAdLoaded(this);
        }
    }

    public void customEventDidFailToLoadAd() {
        if (mOnAdFailedListener != null) {
            mOnAdFailedListener.OnAdFailed(this);
        }
    }
}
