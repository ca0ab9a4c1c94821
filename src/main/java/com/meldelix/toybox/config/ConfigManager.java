package com.meldelix.toybox.config;

import android.content.Context;

/**
 * The config manager provides access to the application configuration.
 */
public interface ConfigManager {
	
	/**
	 * Initializes the config manager.
	 * 
	 * @param context The application context.
	 * @param filename The filename to use as the store medium.
	 * @param softwareName The name of the software.
	 */
	public void init(Context context, String filename, String softwareName);
	
	/**
	 * Returns the version name of the software set in the androidmanifest.xml.
	 * @return verionName
	 */
	public String getSoftwareVersion();
	
	/**
	 * Returns the version number of the software set in the androidmanifest.xml.
	 * @return versionCode
	 */
	public int getSoftwareCode();

	/**
	 * Returns the software name of the sofware
	 *
	 * @return softwareName
	 */
	public String getSoftwareName();

	/**
	 * Sets the software name
     *
	 * @param softwareName
	 */
	public void setSoftwareName(String softwareName);

	/**
	 * Gets an integer from the application configuration.
	 * @param key The key to the property.
	 * @param defaultValue The default value.
	 * @return Returns the property value.
	 */
	public int getInt(String key, int defaultValue);
	
	/**
	 * Gets a long from the application configuration.
	 * @param key The key to the property.
	 * @param defaultValue The default value.
	 * @return Returns the property value.
	 */
	public long getLong(String key, long defaultValue);

	/**
	 * Gets a string from the application configuration.
	 * @param key The key to the property.
	 * @param defaultValue The default value.
	 * @return Returns the property value.
	 */
	public String getString(String key, String defaultValue);

	/**
	 * Gets a boolean from the application configuration.
	 * @param key The key to the property.
	 * @param defaultValue The default value.
	 * @return Returns the property value.
	 */
	public boolean getBoolean(String key, boolean defaultValue);
	
	/**
	 * Gets a float from the application configuration.
	 * @param key The key to the property.
	 * @param defaultValue The default value.
	 * @return Returns the property value.
	 */
	public float getFloat(String key, float defaultValue);

	/**
	 * Sets an int value in the application configuration manager.
	 * @param key The key to the property.
	 * @param value The value of the property.
	 */
	public void setInt(String key, int value);
	
	/**
	 * Sets a long value in the application configuration manager.
	 * @param key The key to the property.
	 * @param value The value of the property.
	 */
	public void setLong(String key, long value);

	/**
	 * Sets a string value in the application configuration manager.
	 * @param key The key to the property.
	 * @param value The value of the property.
	 */
	public void setString(String key, String value);

	/**
	 * Sets a boolean value in the application configuration manager.
	 * @param key The key to the property.
	 * @param value The value of the property.
	 */
	public void setBoolean(String key, boolean value);
	
	/**
	 * Sets a float value in the application configuration manager.
	 * @param key The key to the property.
	 * @param value The value of the property.
	 */
	public void setFloat(String key, float value);

	/**
	 * Gets a string from a particular preferences source.
	 * 
	 * @param context The context.
	 * @param storeName The shared preference store name.
	 * @param propKey The property key.
	 * @param defaultValue The defaultValue.
	 * @return Returns property value.
	 */
	@Deprecated
	public String getString(Context context, String storeName, String propKey, String defaultValue);
	
	/**
	 * Sets a string value in a particular preferences source.
	 * 
	 * @param context The context.
	 * @param storeName The shared preference store name.
	 * @param propKey The property key.
	 * @param value The property value.
	 */
	@Deprecated
	public void setString(Context context, String storeName, String propKey, String value);
	
	/**
	 * DefaultConfigManager stores the Base64 text of the encrypted value under the same key that
	 * the plain setters use. A plain getString on that key returns the encoded text.
	 */
	void setEncryptedString(String key, String value);
	/**
	 * Numbers and booleans are turned into text with String.valueOf before encryption, so 42 is
	 * stored as the encryption of "42".
	 */
	void setEncryptedInt(String key, int value);
	void setEncryptedLong(String key, long value);
	void setEncryptedFloat(String key, float value);
	void setEncryptedBoolean(String key, boolean value);
	/**
	 * DefaultConfigManager returns defaultValue when the key is missing, cannot be decoded or
	 * decrypted, or the manager is not initialized.
	 */
	String getEncryptedString(String key, String defaultValue);
	/**
	 * defaultValue is passed down as text, so a missing entry parses back to that same value.
	 */
	int getEncryptedInt(String key, int defaultValue); 
	long getEncryptedLong(String key, long defaultValue);
	float getEncryptedFloat(String key, float defaultValue);
	/**
	 * Any stored text other than "true", ignoring case, reads as false.
	 */
	boolean getEncryptedBoolean(String key, boolean defaultValue);
	
	/**
	 * Registers a listener for changes to the application properties.
	 * @param listener
	 */
	public void register(ConfigManagerListener listener);

	/**
	 * De-registers a listener for changes to the application properties.
	 * @param listener
	 */
	public void deregister(ConfigManagerListener listener);
}
