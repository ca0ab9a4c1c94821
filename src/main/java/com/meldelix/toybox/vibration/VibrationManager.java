/*
 * Keeps one shared instance that holds the system Vibrator service. init must run before vibrate.
 * vibrate buzzes for a fixed time only when the config lookup of enable_vibration, with true as
 * its default, comes back true.
 */
package com.meldelix.toybox.vibration;

import android.content.Context;
import android.os.Vibrator;

import com.meldelix.toybox.Toybox;

public class VibrationManager implements Vibration
{
	private static final VibrationManager sSingleton = new VibrationManager();
	
	private static final int VIBRATE_DURATION = 500;
	
	private Vibrator mVibrator = null;
	
	public static VibrationManager getInstance()
	{
		return sSingleton;
	}
	
	private VibrationManager()
	{
		
	}
	
	@Override
	public void init(Context context)
	{
		mVibrator = (Vibrator)context.getSystemService(Context.VIBRATOR_SERVICE);
	}
	
	@Override
	public void vibrate()
	{
	    if (Toybox.getConfigManager().getBoolean("enable_vibration", true)) {
	        mVibrator.vibrate(VIBRATE_DURATION);
	    }
	}
}
