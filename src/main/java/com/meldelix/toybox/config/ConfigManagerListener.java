package com.meldelix.toybox.config;

/**
 * The callback for an update event to the {@link ConfigManager}.
 */
public interface ConfigManagerListener {

	/**
	 * This method notifies the listener the configuration with the key has changed.
	 */
	public void onConfigChanged(String key);
}
