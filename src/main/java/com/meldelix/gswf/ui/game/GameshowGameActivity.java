package com.meldelix.gswf.ui.game;

import android.app.ActivityManager;
import android.content.Context;
import android.content.pm.ConfigurationInfo;
import android.os.Bundle;

import com.meldelix.core.util.Log;
import com.meldelix.wfframework.ui.game.WFGameActivity;

/**
 * Activity that manages the showing of an OpenGL scene
 */
public class GameshowGameActivity extends WFGameActivity 
        implements GameshowGameFragment.GameshowGameFragmentListener 
{
    private static final String LOG_TAG = GameshowGameActivity.class.getSimpleName();

    //
    // GameshowGameFragmentListener
    //

    /**
     * Closes the activity when the game fragment closes.
     */
    @Override
    public void onClose(GameshowGameFragment pFragment) 
    {
        finish();
    }

    //
    // Activity Lifecycle
    //

    @Override
    protected void onCreate(Bundle pSavedInstanceState) {
        super.onCreate(pSavedInstanceState);
        
        // finish() only schedules the close, so the rest of onCreate and any subclass code after
        // super still run on a device without OpenGL ES 2.0.
        if (!detectOpenGLES20())
        {
            // The game needs OpenGL ES 2.0, so log and close
            Log.d(LOG_TAG, "This device doesn't support OpgnGL ES 2.0.");
            finish();
        }
    }

    //
    // Private Interface
    //

    /**
     * Convenience method for detecting openGL ES 2.0 
     */
    private boolean detectOpenGLES20()
    {
        ActivityManager am = (ActivityManager) getSystemService(Context.ACTIVITY_SERVICE);
        ConfigurationInfo info = am.getDeviceConfigurationInfo();
    
        // reqGlEsVersion packs the major version in the upper 16 bits and the minor in the lower
        // 16, so 0x20000 is 2.0 and 0x30000 (3.0) also passes.
        return info.reqGlEsVersion >= 0x20000;
    }
}
