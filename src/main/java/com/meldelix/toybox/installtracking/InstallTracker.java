/*
 * Install-tracking contract: init takes a context and a numeric game id, and trackInstall takes an
 * activity.
 */
package com.meldelix.toybox.installtracking;

import android.app.Activity;
import android.content.Context;

/**
 * InstallTracking interface.
 */
public interface InstallTracker {
    public void init(Context pContext, int pZTrackGameId);
    public void trackInstall(Activity pActivity);
}
