package com.meldelix.toybox.installtracking;

import android.app.Activity;
import android.content.Context;

import com.meldelix.core.util.Log;
import com.meldelix.toybox.Toybox;

/**
 * Tracks the first launch of the application as an install.
 */
public class DefaultInstallTracker implements InstallTracker {
    /**
     * Records the first launch once, guarded by a persisted flag in the config manager.
     */
    private static final String LOG_TAG = DefaultInstallTracker.class.getSimpleName();
    private static final String INSTALL_TRACKED = "InstallTracked";
    private static final DefaultInstallTracker sSingleton = new DefaultInstallTracker();

    private int mZTrackGameId;

    /**
     * Gets the shared instance of the InstallTracker class.
     *
     * @return      Shared instance of the InstallTracker.
     */
    public static DefaultInstallTracker getInstance() {
        return sSingleton;
    }

    private DefaultInstallTracker() {
        // Disallow this from happening externally so the singleton is upheld.
    }

    /**
     * Determines whether or not an install has already been tracked.  This is
     * stored in persistence on the device.
     *
     * @return    True if the install has been tracked.
     */
    private static boolean hasTrackedInstall() {
        boolean installTracked = Toybox.getConfigManager().getBoolean(INSTALL_TRACKED, false);
        return installTracked;
    }

    /**
     * Marks that the install has been tracked.
     *
     * @param    pContext            Context.
     */
    private static void markInstallTracked(Context pContext) {
        Toybox.getConfigManager().setBoolean(INSTALL_TRACKED, true);
    }

    /**
     * Attempts to track the app if not tracked before.
     */
    public void trackInstall(final Activity pActivity) {
        // The flag is stored only after appLaunch returns, so if that call throws, the next launch
        // tries again.
        if (hasTrackedInstall()) {
            Log.d(LOG_TAG, "App has already been tracked.");
        } else {
            com.meldelix.sdk.installtracker.InstallTracker installTracker =
                    com.meldelix.sdk.installtracker.InstallTracker.getInstance(pActivity.getApplicationContext());
            // The game id is whatever init stored; before init it is 0.
            installTracker.appLaunch(Integer.toString(mZTrackGameId));
            Log.d(LOG_TAG, "App install tracked.");
            markInstallTracked(pActivity.getApplicationContext());
        }
    }

    /**
     * Only stores the id; the context is unused.
     */
    @Override
    public void init(Context pContext, int pZTrackGameId) {
        mZTrackGameId = pZTrackGameId;
    }
}
