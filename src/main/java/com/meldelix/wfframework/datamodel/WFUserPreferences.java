/*
 * Wraps one private SharedPreferences file with typed getters and setters for user-facing settings
 * and internal app flags. Each setter opens its own editor, writes a single key and passes the
 * editor to applyOrCommit, so every call is a separate write. Most getters return a fixed default
 * when their key is absent. The constructor runs a migration that turns an old integer index for
 * the background notification interval into the string-stored interval, so the upgraded value is
 * in place before any getter runs. Subclasses reach the same store through mSharedPreferences and
 * applyOrCommit.
 */
package com.meldelix.wfframework.datamodel;

import android.content.Context;
import android.content.SharedPreferences;
import android.content.SharedPreferences.Editor;
import android.provider.Settings;

import com.meldelix.core.localstorage.preferences.SharedPreferencesCompat;
import com.meldelix.wfframework.R;

public class WFUserPreferences {

    /**
     * Keys for settings the user can change. The string values are the names saved on disk, so
     * changing one leaves values saved under the old name unread.
     */
    public interface ConfigurablePreferenceKeys {
        // Sounds settings
        public static final String SOUND_EFFECTS_VOLUME = "SoundEffectsVolume";
        public static final String MUSIC_VOLUME = "MusicVolume";
        public static final String VIBRATION_ENABLED = "VibrationEnabled";
        public static final String SOUNDS_ENABLED = "SoundsEnabled";
        public static final String TUTORIAL_ENABLED = "TutorialEnabled";
        public static final String NOTIFICATIONS_ENABLED = "NotificationsEnabled";
        /**
         * Saved as a string holding a long rather than as a long, so read and write it only
         * through the interval getter and setter, which convert it.
         */
        public static final String BACKGROUND_NOTIFICATION_INTERVAL = "BackgroundNotificationInterval";
        public static final String NOTIFICATION_RINGTONE_URI = "NotificationRingtoneUri";
        public static final String NOTIFICATION_VIBRATION_ENABLED = "NotificationVibrationEnabled";

        public static final String SUGGESTED_FRIENDS_ENABLED = "SuggestedFriendsEnabled";
        public static final String PERFORMANCE_OPTIMIZATION_ENABLED = "PerformanceOptimizationEnabled";
    }
    
    /**
     * Keys for completion flags, registration state and other internal values that only this class
     * reads and writes.
     */
    private interface NonConfigurablePreferenceKeys {
        public static final String FIRST_TIME_USER_EXPERIENCE_COMPLETED = "FirstTimeUserExperienceCompleted";
        public static final String FRESH_INSTALL_COMPLETED = "FreshInstallCompleted";
        public static final String FIRST_TIME_SYNC_COMPLETED = "FirstTimeSyncCompleted";

        public static final String C2DM_REGISTRATION_ID = "C2dmRegistrationId";
        @Deprecated
        public static final String BACKGROUND_NOTIFICATION_INTERVAL_INDEX = "BackgroundNotificationIntervalIndex";
        public static final String C2DM_REGISTRATION_NEXT_ATTEMPT_TIME = "C2dmRegistrationNextAttemptTime";
        public static final String C2DM_REGISTRATION_FAILED_ATTEMPTS = "C2dmRegistrationFailedAttempts";

        public static final String USER_REPORTED_AS_PIRATE = "URAP";
        public static final String LAST_SHOWN_GWF_RENAME_NOTIFICATION_TIME = "LastShownGWFRenameNotificationTime";
    }

    /**
     * Uses the class literal rather than getClass(), so subclasses open the same file name.
     */
    public static final String USER_PREFERENCES_FILE = WFUserPreferences.class.getSimpleName();
    /**
     * Protected so subclasses can keep extra keys in the same file.
     */
    protected final SharedPreferences mSharedPreferences;

    public WFUserPreferences(Context context) {
        mSharedPreferences = context.getSharedPreferences(USER_PREFERENCES_FILE, Context.MODE_PRIVATE);

        // Runs on every construction but only changes data while the old index key exists, and it
        // removes that key, so the migration acts at most once per store.
        upgradeNotificationInterval(context);
    }

    /**
     * Removes every key in the file, including the completion flags and registration state, so
     * afterwards each getter falls back to its default.
     */
    public void clear() {
        Editor editor = mSharedPreferences.edit();
        editor.clear();
        applyOrCommit(editor);
    }

    /**
     * Single point through which every write in this class is finished. It is protected and static
     * so subclasses finish their own edits the same way.
     */
    protected static void applyOrCommit(Editor editor) {
        SharedPreferencesCompat.apply(editor);
    }

    // Sound effects volume
    public int getSoundEffectsVolume() {
        // Defaults to 100 when unset. The setter stores the given int as is, and music volume
        // behaves the same.
        return mSharedPreferences.getInt(ConfigurablePreferenceKeys.SOUND_EFFECTS_VOLUME, 100);
    }

    public void setSoundEffectsVolume(int soundEffectsVolume) {
        Editor editor = mSharedPreferences.edit();
        editor.putInt(ConfigurablePreferenceKeys.SOUND_EFFECTS_VOLUME, soundEffectsVolume);
        applyOrCommit(editor);
    }

    // Music volume
    public int getMusicVolume() {
        return mSharedPreferences.getInt(ConfigurablePreferenceKeys.MUSIC_VOLUME, 100);
    }
    public void setMusicVolume(int musicVolume) {
        Editor editor = mSharedPreferences.edit();
        editor.putInt(ConfigurablePreferenceKeys.MUSIC_VOLUME, musicVolume);
        applyOrCommit(editor);
    }

    public boolean isVibrationEnabled() {
        return mSharedPreferences.getBoolean(ConfigurablePreferenceKeys.VIBRATION_ENABLED, true);
    }
    public void setVibrationEnabled(boolean vibrationEnabled) {
        Editor editor = mSharedPreferences.edit();
        editor.putBoolean(ConfigurablePreferenceKeys.VIBRATION_ENABLED, vibrationEnabled);
        applyOrCommit(editor);
    }

    public boolean isSoundsEnabled() {
        return mSharedPreferences.getBoolean(ConfigurablePreferenceKeys.SOUNDS_ENABLED, true);
    }
    public void setSoundsEnabled(boolean soundsEnabled) {
        Editor editor = mSharedPreferences.edit();
        editor.putBoolean(ConfigurablePreferenceKeys.SOUNDS_ENABLED, soundsEnabled);
        applyOrCommit(editor);
    }

    public boolean isTutorialEnabled() {
        return mSharedPreferences.getBoolean(ConfigurablePreferenceKeys.TUTORIAL_ENABLED, true);
    }

    public void setTutorialEnabled(boolean tutorialEnabled) {
        Editor editor = mSharedPreferences.edit();
        editor.putBoolean(ConfigurablePreferenceKeys.TUTORIAL_ENABLED, tutorialEnabled);
        applyOrCommit(editor);
    }

    public boolean areNotificationsEnabled() {
        return mSharedPreferences.getBoolean(ConfigurablePreferenceKeys.NOTIFICATIONS_ENABLED, true);
    }
    public void setNotificationsEnabled(boolean notificationsEnabled) {
        Editor editor = mSharedPreferences.edit();
        editor.putBoolean(ConfigurablePreferenceKeys.NOTIFICATIONS_ENABLED, notificationsEnabled);
        applyOrCommit(editor);
    }

    public long getBackgroundNotificationInterval() {
        // Falls back to the string "300000" when unset. A stored value that is not a decimal long
        // makes Long.parseLong throw NumberFormatException.
        String intervalString = mSharedPreferences.getString(ConfigurablePreferenceKeys.BACKGROUND_NOTIFICATION_INTERVAL, "300000");
        return Long.parseLong(intervalString);
    }

    /**
     * Migrates only when the new key is missing and the old index key exists, so a store that
     * already holds the new interval keeps it.
     */
    private void upgradeNotificationInterval(Context context) {
        // Upgrade code to change the preference from an index to a long
        if (!mSharedPreferences.contains(ConfigurablePreferenceKeys.BACKGROUND_NOTIFICATION_INTERVAL)
                && mSharedPreferences.contains(NonConfigurablePreferenceKeys.BACKGROUND_NOTIFICATION_INTERVAL_INDEX)) {
            // Get the old index
            int oldIndex = mSharedPreferences.getInt(NonConfigurablePreferenceKeys.BACKGROUND_NOTIFICATION_INTERVAL_INDEX, 0);

            // Maps the old index through the resource array. With a four-entry array, index 2
            // stores entry 2 as the interval, index 4 turns notifications off, and -1 or 5 change
            // nothing.
            int[] notificationIntervals = context.getResources().getIntArray(R.array.notification_option_values);
            int arrayLength = notificationIntervals.length;

            if (oldIndex >= 0 && oldIndex < arrayLength) {
                // The int entry widens to long for the setter, which saves it as a string.
                setBackgroundNotificationInterval(notificationIntervals[oldIndex]);
            }
            // 'None' option we added had an index off the end of the array
            else if (oldIndex == arrayLength) {
                setNotificationsEnabled(false);
            }

            // Removes the old key whatever the index was, including out-of-range values, so the
            // migration does not repeat.
            Editor editor = mSharedPreferences.edit();
            editor.remove(NonConfigurablePreferenceKeys.BACKGROUND_NOTIFICATION_INTERVAL_INDEX);
            applyOrCommit(editor);
        }
    }

    /**
     * Saves the number as its decimal string so the getter can parse it back.
     */
    public void setBackgroundNotificationInterval(long backgroundNotificationInterval) {
        Editor editor = mSharedPreferences.edit();
        editor.putString(ConfigurablePreferenceKeys.BACKGROUND_NOTIFICATION_INTERVAL, String.valueOf(backgroundNotificationInterval));
        applyOrCommit(editor);
    }

    /**
     * When no URI is saved, stores and returns the system default notification URI. The first read
     * therefore writes to the store, and later reads return that saved string.
     */
    public String getNotificationRingetoneUri() {
        String ringtoneUri = mSharedPreferences.getString(ConfigurablePreferenceKeys.NOTIFICATION_RINGTONE_URI, null);
        if (ringtoneUri == null) {
            ringtoneUri = Settings.System.DEFAULT_NOTIFICATION_URI.toString();
            setNotificationRingtoneUri(ringtoneUri);
        }
        return ringtoneUri;
    }
    public void setNotificationRingtoneUri(String notificationRingtoneUri) {
        Editor editor = mSharedPreferences.edit();
        editor.putString(ConfigurablePreferenceKeys.NOTIFICATION_RINGTONE_URI, notificationRingtoneUri);
        applyOrCommit(editor);
    }

    /**
     * Defaults to true when unset, like the other user-facing switches.
     */
    public boolean isNotificationVibrationEnabled() {
        return mSharedPreferences.getBoolean(ConfigurablePreferenceKeys.NOTIFICATION_VIBRATION_ENABLED, true);
    }
    public void setNotificationVibrationEnabled(boolean notificationVibrationEnabled) {
        Editor editor = mSharedPreferences.edit();
        editor.putBoolean(ConfigurablePreferenceKeys.NOTIFICATION_VIBRATION_ENABLED, notificationVibrationEnabled);
        applyOrCommit(editor);
    }


    public void setSuggestedFriendsEnabled(boolean suggestedFriendsEnabled) {
        Editor editor = mSharedPreferences.edit();
        editor.putBoolean(ConfigurablePreferenceKeys.SUGGESTED_FRIENDS_ENABLED, suggestedFriendsEnabled);
        applyOrCommit(editor);
    }

    public boolean isSuggestedFriendsEnabled() {
        return mSharedPreferences.getBoolean(ConfigurablePreferenceKeys.SUGGESTED_FRIENDS_ENABLED, true);
    }

    /**
     * Completion flags default to false, so a new or cleared store reports each step as not yet
     * done.
     */
    public void setFirstTimeUserExperienceCompleted(boolean firstTimeUserExperienceCompleted) {
        Editor editor = mSharedPreferences.edit();
        editor.putBoolean(NonConfigurablePreferenceKeys.FIRST_TIME_USER_EXPERIENCE_COMPLETED, firstTimeUserExperienceCompleted);
        applyOrCommit(editor);
    }

    public boolean isFirstTimeUserExperienceCompleted() {
        return mSharedPreferences.getBoolean(NonConfigurablePreferenceKeys.FIRST_TIME_USER_EXPERIENCE_COMPLETED, false);
    }

	public void setFreshInstallCompleted(boolean freshInstallCompleted) {
		Editor editor = mSharedPreferences.edit();
		editor.putBoolean(NonConfigurablePreferenceKeys.FRESH_INSTALL_COMPLETED, freshInstallCompleted);
		applyOrCommit(editor);

	}

	public boolean isFreshInstallCompleted() {
		return mSharedPreferences.getBoolean(NonConfigurablePreferenceKeys.FRESH_INSTALL_COMPLETED, false);
	}

	public void setLastShownGWFRenameNotificationTime(long timeMillis) {
		Editor editor = mSharedPreferences.edit();
		editor.putLong(NonConfigurablePreferenceKeys.LAST_SHOWN_GWF_RENAME_NOTIFICATION_TIME, timeMillis);
		applyOrCommit(editor);

	}

	/**
	 * Returns 0 when no time has been saved.
	 */
	public long getLastShownGWFRenameNotificationTime() {
		return mSharedPreferences.getLong(NonConfigurablePreferenceKeys.LAST_SHOWN_GWF_RENAME_NOTIFICATION_TIME, 0);
	}

    public void setFirstTimeSyncCompleted(boolean firstTimeSyncCompleted) {
        Editor editor = mSharedPreferences.edit();
        editor.putBoolean(NonConfigurablePreferenceKeys.FIRST_TIME_SYNC_COMPLETED, firstTimeSyncCompleted);
        applyOrCommit(editor);
    }

    public boolean isFirstTimeSyncCompleted() {
        return mSharedPreferences.getBoolean(NonConfigurablePreferenceKeys.FIRST_TIME_SYNC_COMPLETED, false);
    }

	public boolean isPerformanceOptimizationEnabled() {
		return mSharedPreferences.getBoolean(ConfigurablePreferenceKeys.PERFORMANCE_OPTIMIZATION_ENABLED, true);
	}

	public void setPerformanceOptimizationEnabled(boolean performanceOptimizationEnabled) {
		Editor editor = mSharedPreferences.edit();
		editor.putBoolean(ConfigurablePreferenceKeys.PERFORMANCE_OPTIMIZATION_ENABLED, performanceOptimizationEnabled);
		applyOrCommit(editor);
	}

    /**
     * Defaults to false until set.
     */
    public boolean wasUserReportedAsPirate() {
        return mSharedPreferences.getBoolean(NonConfigurablePreferenceKeys.USER_REPORTED_AS_PIRATE, false);
    }

    public void setUserReportedAsPirate(boolean userReportedAsPirate) {
        Editor editor = mSharedPreferences.edit();
        editor.putBoolean(NonConfigurablePreferenceKeys.USER_REPORTED_AS_PIRATE, userReportedAsPirate);
        applyOrCommit(editor);

    }

	/**
	 * Returns null when no registration id is saved.
	 */
	public String getC2dmRegistrationId() {
		return mSharedPreferences.getString(NonConfigurablePreferenceKeys.C2DM_REGISTRATION_ID, null);
	}

	public void setC2dmRegistrationId(String c2dmRegistrationId) {
		Editor editor = mSharedPreferences.edit();
		editor.putString(NonConfigurablePreferenceKeys.C2DM_REGISTRATION_ID, c2dmRegistrationId);
		applyOrCommit(editor);

	}

	/**
	 * Next-attempt time and failed-attempt count both default to 0 when unset. They are separate
	 * keys and each setter writes one, so a caller that changes both makes two writes.
	 */
	public long getC2dmRegistrationNextAttemptTime() {
		return mSharedPreferences.getLong(NonConfigurablePreferenceKeys.C2DM_REGISTRATION_NEXT_ATTEMPT_TIME, 0);
	}

	public void setC2dmRegistrationNextAttemptTime(long c2dmRegistrationNextAttemptTime) {
		Editor editor = mSharedPreferences.edit();
		editor.putLong(NonConfigurablePreferenceKeys.C2DM_REGISTRATION_NEXT_ATTEMPT_TIME, c2dmRegistrationNextAttemptTime);
		applyOrCommit(editor);

	}

	public int getC2dmRegistrationFailedAttempts() {
		return mSharedPreferences.getInt(NonConfigurablePreferenceKeys.C2DM_REGISTRATION_FAILED_ATTEMPTS, 0);
	}

	public void setC2dmRegistrationFailedAttempts(int c2dmRegistrationFailedAttempts) {
		Editor editor = mSharedPreferences.edit();
		editor.putInt(NonConfigurablePreferenceKeys.C2DM_REGISTRATION_FAILED_ATTEMPTS, c2dmRegistrationFailedAttempts);
		applyOrCommit(editor);

	}
}
