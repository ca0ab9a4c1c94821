/*
 * Stores application settings in Android shared preferences through one eagerly created instance
 * that every caller reaches with getInstance. init must run before any plain getter or setter,
 * which otherwise throw IllegalStateException from initializationCheck. Each plain setter writes
 * one key through an editor and then synchronously tells every registered listener the key's name.
 * The encrypted variants turn values into strings, encrypt them with AES in CBC mode under the
 * shared AES_KEY and an IV derived from the key name, store the Base64 text through setString, and
 * reverse those steps on reads, returning the default on any failure.
 */
package com.meldelix.toybox.config;

import android.content.Context;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;

import com.meldelix.core.localstorage.preferences.SharedPreferencesCompat;
import com.meldelix.core.util.Log;
import com.meldelix.toybox.utils.Base64;

import java.io.IOException;
import java.security.InvalidAlgorithmParameterException;
import java.security.InvalidKeyException;
import java.security.NoSuchAlgorithmException;
import java.security.spec.AlgorithmParameterSpec;
import java.util.HashSet;
import java.util.Set;

import javax.crypto.BadPaddingException;
import javax.crypto.Cipher;
import javax.crypto.IllegalBlockSizeException;
import javax.crypto.NoSuchPaddingException;
import javax.crypto.SecretKey;
import javax.crypto.spec.IvParameterSpec;
import javax.crypto.spec.SecretKeySpec;

/**
 * The default config manager uses Android shared preferences to store data.
 *
 * Thread Safe: <code>UNKNOWN</code>
 */
public class DefaultConfigManager implements ConfigManager {
	/**
	 * Store name used when init receives a null file name.
	 */
	private static final String DEFAULT_SHARED_PREFS_FILENAME = "ZMConfigs";

	private static final String LOG_TAG = DefaultConfigManager.class.getSimpleName();

	// 256-bit AES key
	private static final SecretKey AES_KEY = new SecretKeySpec(new byte[32], "AES");
	/**
	 * Created when the class loads, so every caller shares the same preferences handle, listener
	 * set and version fields.
	 */
	private static DefaultConfigManager sSingleton = new DefaultConfigManager();

	private int
	mSoftwareCode;

	private String mSoftwareVersion;

	/**
	 * Set only by init and never cleared; it gates all plain getters and setters and, through
	 * them, the encrypted ones.
	 */
	private boolean mInitialized = false;

	private SharedPreferences mPreferences = null;

	/**
	 * A HashSet, so registering the same listener twice keeps one entry and it is notified once
	 * per change.
	 */
	private Set<ConfigManagerListener> mListeners;

	private String mSoftwareName;

	public static DefaultConfigManager getInstance() {
		return DefaultConfigManager.sSingleton;
	}

	private DefaultConfigManager() {
		mInitialized = false;
		mListeners = new HashSet<ConfigManagerListener>();
		// Placeholder kept until init succeeds in reading package info, or until setSoftwareName
		// is called.
		mSoftwareName = "Not Set";
	}

	/**
	 * Initializes the config manager.
	 *
	 * @param context
	 *         The application context.
	 * @param sharedPreferencesFileName
	 *         The filename to use as the store medium or null to use the default file name.
	 * @param softwareName
	 *         The name of the software.
	 */
	@Override
	public void init(Context context, String sharedPreferencesFileName, String softwareName) {
		// Opened before the package lookup so preferences work even if that lookup fails.
		mPreferences = context.getSharedPreferences(sharedPreferencesFileName != null ? sharedPreferencesFileName : DEFAULT_SHARED_PREFS_FILENAME, Context.MODE_PRIVATE);
		try {
			mSoftwareCode = context.getPackageManager().getPackageInfo(context.getPackageName(), 0).versionCode;
			mSoftwareVersion = context.getPackageManager().getPackageInfo(context.getPackageName(), 0).versionName;
			// Assigned after both lookups, so a NameNotFoundException leaves the name as "Not
			// Set", the code 0 and the version null.
			mSoftwareName = softwareName;
		} catch (PackageManager.NameNotFoundException e) {
			Log.e(LOG_TAG, "Could not determine software code/version", e);
		}

		// Marked initialized even when the package lookup failed, because only the version fields
		// depend on it.
		mInitialized = true;
	}

	/**
	 * Returns the version name of the software set in the androidmanifest.xml.
	 * @return verionName
	 */
	@Override
	public String getSoftwareVersion(){
		return mSoftwareVersion;
	}

	/* (non-Javadoc)
	 * @see com.meldelix.toybox.config.ConfigManager#getSoftwareCode()
	 */
	@Override
	public int getSoftwareCode() {
		return mSoftwareCode;
	}

	/**
	 * Returns the software name of the sofware
	 *
	 * @return softwareName
	 */
	@Override
	public String getSoftwareName() {
		return mSoftwareName;
	}

	/**
	 * Sets the software name
	 *
	 * @param softwareName
	 */
	@Override
	public void setSoftwareName(String softwareName) {
		mSoftwareName = softwareName;
	}

	/* (non-Javadoc)
	 * @see com.meldelix.toybox.config.ConfigManager#getInt(java.lang.String, int)
	 */
	@Override
	public int getInt(String key, int defaultValue) {
		initializationCheck();
		// The default is returned only when the key is absent; the value itself comes from the
		// platform preferences store.
		return mPreferences.getInt(key, defaultValue);
	}

	/* (non-Javadoc)
	 * @see com.meldelix.toybox.config.ConfigManager#getLong(java.lang.String, long)
	 */
	@Override
	public long getLong(String key, long defaultValue) {
		initializationCheck();
		return mPreferences.getLong(key, defaultValue);
	}

	/* (non-Javadoc)
	 * @see com.meldelix.toybox.config.ConfigManager#getString(java.lang.String, java.lang.String)
	 */
	@Override
	public String getString(String key, String defaultValue) {
		initializationCheck();
		return mPreferences.getString(key, defaultValue);
	}

	/* (non-Javadoc)
	 * @see com.meldelix.toybox.config.ConfigManager#getBoolean(java.lang.String, boolean)
	 */
	@Override
	public boolean getBoolean(String key, boolean defaultValue) {
		initializationCheck();
		return mPreferences.getBoolean(key, defaultValue);
	}

	/* (non-Javadoc)
	 * @see com.meldelix.toybox.config.ConfigManager#getFloat(java.lang.String, float)
	 */
	@Override
	public float getFloat(String key, float defaultValue) {
		initializationCheck();
		return mPreferences.getFloat(key, defaultValue);
	}

	/* (non-Javadoc)
	 * @see com.meldelix.toybox.config.ConfigManager#setInt(java.lang.String, int)
	 */
	@Override
	public void setInt(String key, int value) {
		initializationCheck();
		SharedPreferences.Editor editor = mPreferences.edit();

		editor.putInt(key, value);

		SharedPreferencesCompat.apply(editor);

		// Listeners run on the caller's thread after the edit is handed to
		// SharedPreferencesCompat.apply, and the same key is reported even when the value is
		// unchanged.
		notifyListeners(key);
	}

	/* (non-Javadoc)
	 * @see com.meldelix.toybox.config.ConfigManager#setLong(java.lang.String, long)
	 */
	@Override
	public void setLong(String key, long value) {
		initializationCheck();
		SharedPreferences.Editor editor = mPreferences.edit();

		editor.putLong(key, value);

		SharedPreferencesCompat.apply(editor);

		notifyListeners(key);
	}

	/* (non-Javadoc)
	 * @see com.meldelix.toybox.config.ConfigManager#setString(java.lang.String, java.lang.String)
	 */
	@Override
	public void setString(String key, String value) {
		initializationCheck();
		SharedPreferences.Editor editor = mPreferences.edit();

		editor.putString(key, value);

		SharedPreferencesCompat.apply(editor);

		notifyListeners(key);
	}

	/* (non-Javadoc)
	 * @see com.meldelix.toybox.config.ConfigManager#setBoolean(java.lang.String, boolean)
	 */
	@Override
	public void setBoolean(String key, boolean value) {
		initializationCheck();
		SharedPreferences.Editor editor = mPreferences.edit();

		editor.putBoolean(key, value);

		SharedPreferencesCompat.apply(editor);

		notifyListeners(key);
	}

	/* (non-Javadoc)
	 * @see com.meldelix.toybox.config.ConfigManager#setFloat(java.lang.String, float)
	 */
	@Override
	public void setFloat(String key, float value) {
		initializationCheck();
		SharedPreferences.Editor editor = mPreferences.edit();

		editor.putFloat(key, value);

		SharedPreferencesCompat.apply(editor);

		notifyListeners(key);
	}

	/* (non-Javadoc)
	 * @see com.meldelix.toybox.config.ConfigManager#getString(android.content.Context, java.lang.String, java.lang.String, java.lang.String)
	 */
	@Override
	@Deprecated
	public String getString(Context context, String storeName, String propKey, String defaultValue) {
		initializationCheck();
		// Reads a named store of the caller's choosing instead of mPreferences, yet still requires
		// init to have run.
		SharedPreferences preferences = context.getSharedPreferences(storeName, Context.MODE_PRIVATE);

		return preferences.getString(propKey, defaultValue);
	}

	/* (non-Javadoc)
	 * @see com.meldelix.toybox.config.ConfigManager#setString(android.content.Context, java.lang.String, java.lang.String, java.lang.String)
	 */
	@Override
	@Deprecated
	public void setString(Context context, String storeName, String propKey, String value) {
		initializationCheck();
		SharedPreferences.Editor editor = context.getSharedPreferences(storeName, Context.MODE_PRIVATE).edit();

		editor.putString(propKey, value);

		SharedPreferencesCompat.apply(editor);

		// Listeners receive only propKey, with no store name, so they cannot tell this change from
		// one to the same key in the main store.
		notifyListeners(propKey);
	}

	/* (non-Javadoc)
	 * @see com.meldelix.toybox.config.ConfigManager#register(com.meldelix.toybox.config.ConfigManagerListener)
	 */
	@Override
	public synchronized void register(ConfigManagerListener listener) {
		mListeners.add(listener);
	}

	/* (non-Javadoc)
	 * @see com.meldelix.toybox.config.ConfigManager#deregister(com.meldelix.toybox.config.ConfigManagerListener)
	 */
	@Override
	public synchronized void deregister(ConfigManagerListener listener) {
		mListeners.remove(listener);
	}

	/**
	 * Holds the same lock as register and deregister, so other threads cannot change the set
	 * mid-loop; a listener must not register or deregister from inside onConfigChanged, because
	 * the HashSet iterator then fails fast.
	 */
	private synchronized void notifyListeners(String key) {
		for (ConfigManagerListener listener : mListeners) {
			listener.onConfigChanged(key);
		}
	}

	private void initializationCheck() {
		if (!mInitialized) {
			throw new IllegalStateException("Configuration Manager not yet initialized");
		}
	}

	/**
	 * Repeats the key text until it has at least 16 characters, then keeps the first 16 bytes, so
	 * each key name always maps to the same IV. Example: key "abc" grows to "abcabcabcabcabcabc"
	 * (18 characters) and yields the bytes of "abcabcabcabcabca".
	 */
	private static byte[] getInitializationVector(String key) {
		StringBuilder ivBuilder = new StringBuilder(key);
		while (ivBuilder.length() < 16) {
			ivBuilder.append(key);
		}

		byte[] ivBuilderBytes = ivBuilder.toString().getBytes();
		byte[] iv = new byte[16];
		for (int i = 0; i < 16; i++) {
			iv[i] = ivBuilderBytes[i];
		}

		return iv;
	}

	/**
	 * The set of caught exceptions includes IllegalStateException, so calling this before init
	 * stores nothing and returns without an error; a null value throws NullPointerException, which
	 * is not caught.
	 */
	public void setEncryptedString(String key, String value) {
		try {
			byte[] iv = getInitializationVector(key);
			AlgorithmParameterSpec algorithmParamSpec = new IvParameterSpec(iv);
			Cipher cipher = Cipher.getInstance("AES/CBC/PKCS7Padding");

			// Initialize and encrypt
			cipher.init(Cipher.ENCRYPT_MODE, AES_KEY, algorithmParamSpec);
			// Uses the platform default charset, which must match the decoding in
			// getEncryptedString.
			byte[] cipherText = cipher.doFinal(value.getBytes());
			// Base64 turns the binary cipher text into text that setString can store.
			String cipherTextBase64 = Base64.encodeBytes(cipherText);

			// Store the encoded data using setString.
			setString(key, cipherTextBase64);
		} catch (NoSuchPaddingException e) {
		} catch (NoSuchAlgorithmException e) {
		} catch (InvalidKeyException e) {
		} catch (IllegalBlockSizeException e) {
		} catch (BadPaddingException e) {
		} catch (IllegalStateException e) {
		} catch (InvalidAlgorithmParameterException e) {
		}
	}

	/**
	 * These four store String.valueOf of the value, so the matching getters must parse that same
	 * text form back.
	 */
	public void setEncryptedInt(String key, int value) { setEncryptedString(key, String.valueOf(value));}
	public void setEncryptedLong(String key, long value) { setEncryptedString(key, String.valueOf(value)); }
	public void setEncryptedFloat(String key, float value) { setEncryptedString(key, String.valueOf(value)); }
	public void setEncryptedBoolean(String key, boolean value) { setEncryptedString(key, String.valueOf(value)); }

	public String getEncryptedString(String key, String defaultValue) {
		try {
			byte[] iv = getInitializationVector(key);
			AlgorithmParameterSpec algorithmParamSpec = new IvParameterSpec(iv);
			Cipher cipher = Cipher.getInstance("AES/CBC/PKCS7Padding");

			// Initialize and decrypt stored data.
			cipher.init(Cipher.DECRYPT_MODE, AES_KEY, algorithmParamSpec);
			// Read after the cipher is set up; before init, getString throws
			// IllegalStateException, which the outer catch turns into the default.
			String cipherTextBase64 = getString(key, null);
			if(cipherTextBase64 != null) {
				try {
					// A stored value that is not valid Base64, or cipher text that fails padding
					// checks in doFinal, falls through to the default.
					byte[] cipherText = Base64.decode(cipherTextBase64);
					byte[] plainText = cipher.doFinal(cipherText);

					// Decoded with the same default charset used when encrypting.
					return new String(plainText);
				} catch (IllegalArgumentException e) {
				} catch (IOException e) {
				}
			}
		} catch (NoSuchPaddingException e) {
		} catch (NoSuchAlgorithmException e) {
		} catch (InvalidKeyException e) {
		} catch (IllegalBlockSizeException e) {
		} catch (BadPaddingException e) {
		} catch (IllegalStateException e) {
		} catch (InvalidAlgorithmParameterException e) {
		}

		return defaultValue;
	}

	public int getEncryptedInt(String key, int defaultValue) {
		int out = 0;
		try {
			// The default is passed down as text, so a missing key parses back to defaultValue,
			// while stored text that does not parse as an int yields 0 rather than defaultValue.
			out = Integer.valueOf(getEncryptedString(key, Integer.valueOf(defaultValue).toString()));
		} catch (NumberFormatException e) {
		}

		return out;
	}

	public long getEncryptedLong(String key, long defaultValue) {
		long out = 0;
		try {
			out = Long.valueOf(getEncryptedString(key, Long.valueOf(defaultValue).toString()));
		} catch (NumberFormatException e) {
		}

		return out;
	}

	public float getEncryptedFloat(String key, float defaultValue) {
		float out = 0;
		try {
			// Same pattern as getEncryptedInt: a missing key yields defaultValue, and text that
			// does not parse as a float leaves out at 0.
			out = Float.parseFloat(getEncryptedString(key, new Float(defaultValue).toString()));
		} catch (NumberFormatException e) {
		}

		return out;
	}

	public boolean getEncryptedBoolean(String key, boolean defaultValue) {
		// parseBoolean is true only for "true" ignoring case, so any other stored text, including
		// a failed decryption of a true default, reads as false; with no stored value it returns
		// defaultValue.
		return Boolean.parseBoolean(getEncryptedString(key, Boolean.valueOf(defaultValue).toString()));
	}
}
