/*
 * Wraps a Burstly fullscreen interstitial view in the library's own layout, which adds a continue
 * button that closes the hosting activity. decorate stores a weak reference to the host, and
 * onClick uses it to finish that activity once.
 */
package com.meldelix.toybox.ads.burstly;

import android.app.Activity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;

import com.burstly.lib.component.networkcomponent.burstly.BurstlyFullscreenActivity;
import com.burstly.lib.component.networkcomponent.burstly.IOverlayContainer;
import com.meldelix.toybox.R;

import java.lang.ref.WeakReference;

public class BurstlyDecorator implements BurstlyFullscreenActivity.IDecorator, View.OnClickListener {

    /**
     * Held weakly so the decorator does not keep a finished activity from being collected. It is
     * cleared after the first finish.
     */
    private WeakReference<Activity> mInterstitialActivity;

    @Override
    public View decorate(View v, Activity host) {
        mInterstitialActivity = new WeakReference<Activity>(host);
        LayoutInflater inflater = LayoutInflater.from(host);

        View  wrapper = inflater.inflate(R.layout.tbox_ad_interstitial, null);
        ViewGroup box = (ViewGroup) wrapper.findViewById(R.id.interstitial_ad_container);

        // If the layout lacks the container, the ad view is returned unwrapped and no button is
        // wired up.
        if(box != null){
            box.addView(v);

            Button b = (Button)wrapper.findViewById(R.id.btn_continue);
            if(b != null){
                b.setOnClickListener(this);
            }

            // Returns the wrapper, which now holds the ad view, in place of the bare ad view.
            v = wrapper;
        }

        return v;
    }

    @Override
    public View decorate(View v, IOverlayContainer host) {
        // Overlay hosts get no decoration here, and this returns null instead of the view.
        return null;
    }

    /**
     * Synchronized, and the reference is cleared after finishing, so repeated clicks finish the
     * activity at most once for each decorate call.
     */
    @Override
    public synchronized void onClick(View v) {
        if(mInterstitialActivity != null){
            Activity act = mInterstitialActivity.get();
            if(act != null){
                act.finish();
                mInterstitialActivity = null;
            }

        }

    }
}
