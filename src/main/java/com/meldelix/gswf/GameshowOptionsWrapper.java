/*
 * Extends the framework options screen by giving the sound-effects and music volume sliders their
 * own row backgrounds once the base preferences are set up.
 */
package com.meldelix.gswf;

import android.content.Context;

import com.meldelix.wfframework.ui.common.SeekBarPreference;
import com.meldelix.wfframework.ui.settings.OptionsWrapper;

public class GameshowOptionsWrapper extends OptionsWrapper
{
    //-------------------------------------------------------------------------
    public GameshowOptionsWrapper(Context pContext, OptionsInterface pOptionsInterface)
    {
        super(pContext, pOptionsInterface);
    }

    //-------------------------------------------------------------------------
    @Override
    protected void initializePreferences()
    {
        // Base setup runs first, so the backgrounds below are applied after it.
        super.initializePreferences();

        SeekBarPreference soundVolumePreference = (SeekBarPreference)
                mOptionsInterface.findPreference("SoundEffectsVolume");
        // A missing preference is skipped rather than failing, but the cast still requires any
        // preference that is found to be a SeekBarPreference.
        if (soundVolumePreference != null) {
            soundVolumePreference.setBackgroundResource(R.drawable.menupanel_row_first_tab_left);
        }

        SeekBarPreference musicVolumePreference = (SeekBarPreference)
                mOptionsInterface.findPreference("MusicVolume");
        if (musicVolumePreference != null) {
            musicVolumePreference.setBackgroundResource(R.drawable.menupanel_row_middle);
        }
    }
}
