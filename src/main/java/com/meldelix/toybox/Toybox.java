package com.meldelix.toybox;

import com.meldelix.toybox.ads.AdManager;
import com.meldelix.toybox.ads.DefaultAdManager;
import com.meldelix.toybox.analytics.AnalyticsManager;
import com.meldelix.toybox.analytics.CIPROManager;
import com.meldelix.toybox.analytics.DefaultAnalyticsManager;
import com.meldelix.toybox.assets.AssetManager;
import com.meldelix.toybox.assets.DefaultAssetManager;
import com.meldelix.toybox.config.ConfigManager;
import com.meldelix.toybox.config.DefaultConfigManager;
import com.meldelix.toybox.contacts.ContactManager;
import com.meldelix.toybox.contacts.DefaultContactManager;
import com.meldelix.toybox.facebook.DefaultFacebookManager;
import com.meldelix.toybox.facebook.FacebookManager;
import com.meldelix.toybox.features.DefaultFeatureManager;
import com.meldelix.toybox.features.FeatureManager;
import com.meldelix.toybox.installtracking.DefaultInstallTracker;
import com.meldelix.toybox.installtracking.InstallTracker;
import com.meldelix.toybox.logging.DefaultLogManager;
import com.meldelix.toybox.logging.LogManager;
import com.meldelix.toybox.metrics.DefaultPerformanceMetricManager;
import com.meldelix.toybox.metrics.PerformanceMetricManager;
import com.meldelix.toybox.notifications.DefaultNotificationManager;
import com.meldelix.toybox.notifications.NotificationManager;
import com.meldelix.toybox.profiler.DefaultProfiler;
import com.meldelix.toybox.profiler.Profiler;
import com.meldelix.toybox.sound.SoundManager;
import com.meldelix.toybox.twitter.DefaultTwitterManager;
import com.meldelix.toybox.twitter.TwitterManager;
import com.meldelix.toybox.vibration.Vibration;
import com.meldelix.toybox.vibration.VibrationManager;

/**
 * This is the main class to access functionality for all systems configured
 * with the Toybox architecture.  You can get a single instance of any one of
 * the managers: assetmanager, notificationmanager, contactmanager, etc. 
 */
public class Toybox {
    /**
     * Get the singleton ad manager instance.
     *
     * @return The singleton ad manager.
     */
    public static AdManager getAdManager() {
        // Each accessor below forwards to a static getInstance, so callers never construct
        // managers and every call for the same manager type yields whatever that class keeps as
        // its single instance.
        return DefaultAdManager.getInstance();
    }

    /**
     * Get the singleton analytics manager instance.
     *
     * @return The singleton analytics manager.
     */
    public static AnalyticsManager getAnalyticsManager() {
        return DefaultAnalyticsManager.getInstance();
    }
    
    /**
     * Unlike most accessors here, this returns the manager class itself rather than a Default
     * implementation behind an interface.
     */
    public static CIPROManager getCIPROManager() {
        return CIPROManager.getInstance();
    }

    /**
     * Get the singleton asset manager instance
     *
     * @return The singleton asset manager.
     */
    public static AssetManager getAssetManager() {
        return DefaultAssetManager.getInstance();
    }

    /**
     * Get the singleton configuration manager instance.
     *
     * @return The singleton configuration manager.
     */
    public static ConfigManager getConfigManager() {
        return DefaultConfigManager.getInstance();
    }

    /**
     * Get the singleton contact manager instance.
     *
     * @return The singleton contact manager.
     */
    public static ContactManager getContactManager() {
        return DefaultContactManager.getInstance();
    }

    /**
     * Get the singleton facebook manager instance.
     *
     * @return The singleton facebook manager.
     */
    public static FacebookManager getFacebookManager() {
        return DefaultFacebookManager.getInstance();
    }

    /**
     * Get the singleton feature manager instance.
     *
     * @return The singleton feature manager.
     */
    public static FeatureManager getFeatureManager() {
        return DefaultFeatureManager.getInstance();
    }

    
    /**
     * Returns the install tracker through its interface, hiding the default implementation from
     * callers.
     */
    public static InstallTracker getInstallTracker() {
        return DefaultInstallTracker.getInstance();
    }

    /**
     * Get the singleton logging manager instance.
     *
     * @return The singleton logging manager.
     */
    public static LogManager getLogManager() {
        return DefaultLogManager.getInstance();
    }

    /**
     * Get the singleton notification manager instance.
     *
     * @return The singleton notification manager.
     */
    public static NotificationManager getNotificationManager() {
        return DefaultNotificationManager.getInstance();
    }

    /**
     * Get the singleton sound manager instance.
     *
     * @return The singleton sound manager.
     */
    public static SoundManager getSoundManager() {
        // Sound is served by the concrete SoundManager class directly, so there is no interface to
        // swap implementations behind.
        return SoundManager.getInstance();
    }

    /**
     * Get the singleton twitter manager instance.
     *
     * @return The singleton twitter manager.
     */
    public static TwitterManager getTwitterManager() {
        return DefaultTwitterManager.getInstance();
    }

    /**
     * Get the singleton profiler instance.
     *
     * @return The singleton profiler.
     */
    public static Profiler getProfiler() {
        return DefaultProfiler.getInstance();
    }

    /**
     * Get the singleton performance metric manager instance.
     *
     * @return The singleton performance metric manager.
     */
    public static PerformanceMetricManager getPerformanceMetricManager() {
        return DefaultPerformanceMetricManager.getInstance();
    }

    /**
     * Get the singleton vibration manager instance.
     *
     * @return The singleton vibration manager.
     */
    public static Vibration getVibrationManager() {
        // The return type is Vibration while the instance comes from VibrationManager; callers see
        // only the Vibration type.
        return VibrationManager.getInstance();
    }


}
