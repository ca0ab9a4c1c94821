/*
 * Defines the contract for a preference store that is given a Context through init, configured
 * through one of two setup overloads, and then reads and writes typed values by key, either plain
 * or through encrypting setters and decrypting getters. Listeners registered here receive change
 * notifications carrying the affected key.
 */
package com.meldelix.core.localstorage.preferences;

import android.content.Context;

/**
 * A Simple interface for a Preference Manager
 * It exposes simple setters/getters as well as notification capabilities via a listener
 *
 */
public interface Prefs
{
	public static final String DEFAULT_SHARED_PREFS_FILENAME = "Prefs";

	/**
	 * Callback for implementers to invoke with the key whose value changed.
	 */
	public interface PrefsListener
	{
		public void onConfigChanged(String key);
	}

	public void init(Context context);
	public void setup(boolean privateMode, String sharedPrefsFilename);
	public void setup(boolean privateMode);

	public int getInt(String key, int defaultValue);
	public long getLong(String key, long defaultValue);
	public float getFloat(String key, float defaultValue);
	public String getString(String key, String defaultValue);
	public boolean getBoolean(String key, boolean defaultValue);

	public void setInt(String key, int value);
	public void setLong(String key, long value);
	public void setFloat(String key, float value);
	public void setString(String key, String value);
	public void setBoolean(String key, boolean value);

	/**
	 * Encrypted setters form a separate family from the plain setters, read back through the
	 * getDecrypted methods below rather than the plain getters.
	 */
	public void setEncryptedString(String key, String value);
	public void setEncryptedInt(String key, int value);
	public void setEncryptedLong(String key, long value);
	public void setEncryptedFloat(String key, float value);
	public void setEncryptedBoolean(String key, boolean value);

	public String getDecryptedString(String key, String defaultValue);
	public int getDecryptedInt(String key, int defaultValue);
	public long getDecryptedLong(String key, long defaultValue);
	public float getDecryptedFloat(String key, float defaultValue);
	public boolean getDecryptedBoolean(String key, boolean defaultValue);

	public void registerListener(PrefsListener listener);
	public void deregisterListener(PrefsListener listener);
}
