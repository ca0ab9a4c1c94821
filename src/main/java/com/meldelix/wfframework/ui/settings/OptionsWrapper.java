/*
 * Shares the options-screen setup between the activity and fragment hosts through
 * OptionsInterface. Hosts first call initializeModel, which points the preference manager at the
 * user preferences file and sets a flag. They then use getLayoutResId for their content, and
 * finally call initializeUi, which loads the preference XML and wires change listeners. Those
 * listeners push the sound volume and the sound and vibration switches into Toybox managers. They
 * also keep the notification interval and ringtone summaries in step with their values, both at
 * setup and on each change.
 */
package com.meldelix.wfframework.ui.settings;

import android.content.Context;
import android.media.Ringtone;
import android.media.RingtoneManager;
import android.net.Uri;
import android.preference.Preference;
import android.preference.PreferenceManager;
import android.text.TextUtils;
import android.text.format.DateUtils;

import com.meldelix.toybox.Toybox;
import com.meldelix.toybox.ToyboxConstants;
import com.meldelix.wfframework.R;
import com.meldelix.wfframework.WFFramework;
import com.meldelix.wfframework.c2dm.C2dmAvailability;
import com.meldelix.wfframework.datamodel.WFUserPreferences;
import com.meldelix.wfframework.ui.common.SeekBarPreference;

public class OptionsWrapper
{
    /**
     * Lists exactly the preference methods the wrapper uses, which PreferenceActivity and
     * PreferenceFragment already provide, so both hosts implement it without writing bodies.
     */
    public interface OptionsInterface
    {
        public void addPreferencesFromResource (int preferencesResId);
        public Preference findPreference (CharSequence key);
        public PreferenceManager getPreferenceManager();
    }

    protected final Context mContext;
    protected final OptionsInterface mOptionsInterface;

    private boolean mModelInitialized = false;

    public OptionsWrapper(Context context, OptionsInterface optionsInterface)
    {
        // Keeps the application context instead of the host passed in. It is used only for
        // resources, the C2DM check and ringtone lookups.
        mContext = context.getApplicationContext();
        mOptionsInterface = optionsInterface;
    }

    public void initializeModel()
    {
        // Must run before any preference is loaded, since the shared-preferences name decides
        // which file the loaded rows read and write.
        mOptionsInterface.getPreferenceManager().setSharedPreferencesName(WFUserPreferences.USER_PREFERENCES_FILE);
        mModelInitialized = true;
    }

    public int getLayoutResId()
    {
        return R.layout.options_view;
    }

    public void initializeUi()
    {
        // Enforces the order initializeModel then initializeUi; otherwise the rows would bind to
        // the default preferences file.
        if (!mModelInitialized) {
            throw new IllegalStateException("You must initialize the model before the UI.");
        }
        mOptionsInterface.addPreferencesFromResource(R.xml.options_preferences);
        initializePreferences();
    }

    protected void initializePreferences()
    {
        // Sound volume
        final SeekBarPreference soundEffectsVolumePreference = (SeekBarPreference)mOptionsInterface.findPreference("SoundEffectsVolume");
        // Every lookup is null-checked, so the preferences XML may leave out any row and its
        // wiring is simply skipped.
        if (soundEffectsVolumePreference != null)
        {
            soundEffectsVolumePreference.setBackgroundResource(R.drawable.menupanel_row_first_tab_left);
            soundEffectsVolumePreference.setOnPreferenceChangeListener(new Preference.OnPreferenceChangeListener()
            {
                public boolean onPreferenceChange(Preference pref, Object prefValue) {
                    // The string form of the new value must be an integer, or parseInt throws. The
                    // same ratio sets both sound and music volume, and returning true lets the
                    // preference store the value.
                    int ratio = Integer.parseInt(prefValue.toString());
                    Toybox.getSoundManager().setSoundVolume(ratio);
                    Toybox.getSoundManager().setMusicVolume(ratio);
                    return true;
                }
            });
        }

        // Sounds and vibration: each choice goes to the config key its manager reads.
        final String[][] choiceConfigKeys = {
                {"SoundsEnabled", ToyboxConstants.CONFIG_KEY_ENABLE_SOUNDS},
                {"VibrationEnabled", ToyboxConstants.CONFIG_KEY_ENABLE_VIBRATION}};
        // Each pair holds the preference key, then the config key. The loop variable is final, so
        // each listener captures its own pair; for example, VibrationEnabled writes only the
        // vibration config key.
        for (final String[] choiceConfigKey : choiceConfigKeys)
        {
            final Preference choicePreference = mOptionsInterface.findPreference(choiceConfigKey[0]);
            if (choicePreference != null)
            {
                choicePreference.setOnPreferenceChangeListener(new Preference.OnPreferenceChangeListener()
                {
                    public boolean onPreferenceChange(Preference pref, Object prefValue) {
                        // The new value is cast to Boolean, so these rows must be two-state
                        // preferences.
                        Toybox.getConfigManager().setBoolean(choiceConfigKey[1], (Boolean) prefValue);
                        return true;
                    }
                });
            }
        }

        // Notifications
        final Preference notificationIntervalPreference = mOptionsInterface.findPreference("BackgroundNotificationInterval");
        if (notificationIntervalPreference != null)
        {
            notificationIntervalPreference.setOnPreferenceChangeListener(new Preference.OnPreferenceChangeListener()
            {
                public boolean onPreferenceChange(Preference pref, Object prefValue) {
                    // Uses the incoming value, because the stored value has not changed yet when a
                    // change listener runs.
                    updateNotificationIntervalPreference(notificationIntervalPreference, (String) prefValue);
                    return true;
                }
            });

            // Sets the first summary from the stored interval, turned into a string to match what
            // the change path receives.
            updateNotificationIntervalPreference(
                    notificationIntervalPreference,
                    Long.toString(
                            WFFramework.getLocalStorage().getUserPreferences().getBackgroundNotificationInterval()));
        }

        final Preference notificationRingtoneUriPreference = mOptionsInterface.findPreference("NotificationRingtoneUri");
        if (notificationRingtoneUriPreference != null)
        {
            notificationRingtoneUriPreference.setOnPreferenceChangeListener(
                    new Preference.OnPreferenceChangeListener() {
                        public boolean onPreferenceChange(Preference preference, Object prefValue) {
                            updateRingtonePreference(notificationRingtoneUriPreference, (String) prefValue);
                            return true;
                        }

                    }
            );

            // Shows the stored ringtone's name right away rather than only after a change.
            updateRingtonePreference(
                    notificationRingtoneUriPreference,
                    WFFramework.getLocalStorage().getUserPreferences().getNotificationRingetoneUri());
        }
    }

    private void updateNotificationIntervalPreference(Preference pref, String interval)
    {
        // Throws NumberFormatException if the value is not a whole number.
        long intervalLong = Long.parseLong(interval);
        // With C2DM supported, the row is disabled and shows the instant-notification text instead
        // of a duration.
        if (C2dmAvailability.isC2dmSupported(mContext))
        {
            pref.setEnabled(false);
            pref.setSummary(R.string.notification_interval_instantly);
        }
        else
        {
            pref.setEnabled(true);
            int value;
            String units;

            // Uses whole hours from one hour up, otherwise whole minutes, both truncated. For
            // example, 5400000 ms gives 1 hour, 900000 ms gives 15 minutes, and under 60000 ms
            // gives 0 minutes. The count also picks the unit's plural form.
            if (intervalLong >= DateUtils.HOUR_IN_MILLIS)
            {
                value = (int)(intervalLong / DateUtils.HOUR_IN_MILLIS);
                units = mContext.getResources().getQuantityString(R.plurals.hours, value);
            }
            else
            {
                value = (int)(intervalLong / DateUtils.MINUTE_IN_MILLIS);
                units = mContext.getResources().getQuantityString(R.plurals.minutes, value);
            }
            pref.setSummary(mContext.getString(R.string.notification_interval_string, value, units));
        }
    }

    private void updateRingtonePreference(Preference ringtonePreference, String ringtoneUri)
    {
        String ringtoneName;
        // A null or empty URI means silent, and a URI the ringtone manager cannot resolve shows
        // the unknown text.
        if (TextUtils.isEmpty(ringtoneUri))
        {
            ringtoneName = mContext.getString(R.string.notification_ringtone_silent);
        }
        else
        {
            Uri ringtone = Uri.parse(ringtoneUri);
            Ringtone ringtoneRingtone = RingtoneManager.getRingtone(mContext, ringtone);
            if (ringtoneRingtone == null)
            {
                // no ringtone could be found for the uri
                ringtoneName = mContext.getString(R.string.notification_ringtone_unknown);
            }
            else
            {
                ringtoneName = ringtoneRingtone.getTitle(mContext);
            }
        }
        ringtonePreference.setSummary(ringtoneName);
    }
}
