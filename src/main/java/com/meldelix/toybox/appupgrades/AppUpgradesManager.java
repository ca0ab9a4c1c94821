package com.meldelix.toybox.appupgrades;

import android.content.Context;

/**
 * Implementations decide whether the running app must be upgraded before use.
 */
public interface AppUpgradesManager {
    
    /**
     * checks if upgrade is required and if yes, asks the user to quit the app and upgrade it.
     * @param activity
     * @param dialogTitleTextId
     * @param googlePlayUrl
     * @param packageName
     * @param upgradeMessage
     * @return true if upgrade is required, else false.
     */
    boolean checkAppUpgradeRequired(Context activity,
                                         int dialogTitleTextId,
                                         String googlePlayUrl,
                                         String packageName,
                                         String upgradeMessage);

}
