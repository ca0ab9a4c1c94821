/*
 * Stand-in for the Greystripe ad SDK: the shared part of the two stand-in ad views (not an SDK class).
 * refresh reports a fetched blank ad when an app id is set and a failure otherwise, on the main thread.
 */
package com.greystripe.sdk;

import android.content.Context;
import android.os.Handler;
import android.os.Looper;
import android.widget.FrameLayout;

import java.util.ArrayList;
import java.util.List;

abstract class GSAdView extends FrameLayout implements GSAd {

    private final Handler mHandler = new Handler(Looper.getMainLooper());
    private final List<GSAdListener> mListeners = new ArrayList<GSAdListener>();
    private final String mAppId;

    GSAdView(Context context, String appId) {
        super(context);
        mAppId = appId;
    }

    public void addListener(GSAdListener listener) {
        mListeners.add(listener);
    }

    public void refresh() {
        mHandler.post(new Runnable() {
            @Override
            public void run() {
                for (GSAdListener listener : new ArrayList<GSAdListener>(mListeners)) {
                    if (mAppId != null && mAppId.length() > 0) {
                        listener.onFetchedAd(GSAdView.this);
                    } else {
                        listener.onFailedToFetchAd(GSAdView.this, GSAdErrorCode.INVALID_APP_ID);
                    }
                }
            }
        });
    }
}
