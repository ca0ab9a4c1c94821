/*
 * Contract for a vibration provider: set it up with a Context, then trigger.
 */
package com.meldelix.toybox.vibration;

import android.content.Context;

public interface Vibration {
	public void init(Context context);
	public void vibrate();
}
