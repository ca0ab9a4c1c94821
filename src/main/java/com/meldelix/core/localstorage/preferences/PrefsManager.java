/*
 * Keeps app settings in one SharedPreferences file behind a single enum instance, with typed
 * getters and setters plus an AES-encrypted variant of each. Callers must call init with a Context
 * and then setup to open the file. Until init succeeds, every getter returns its default and every
 * setter does nothing; between init and setup, mPrefs is still null. Each plain setter writes
 * through an editor and then calls every registered listener with the changed key. Encrypted
 * setters turn the value into text, encrypt it with the shared AES key and an IV built from the
 * preference key, and store it Base64-encoded through setString; encrypted getters reverse this
 * and parse the result.
 */
package com.meldelix.core.localstorage.preferences;

import android.annotation.TargetApi;
import android.content.Context;
import android.content.SharedPreferences;
import android.os.Build;
import android.util.Base64;

import com.meldelix.core.util.Log;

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

public enum PrefsManager implements Prefs
{
	/**
	 * The only instance, so every caller shares the Context, file and listener set below.
	 */
	INSTANCE;

	private static final String LOG_TAG = "PrefsManager";

	/* Instance members */
	private Context mContext;
	/**
	 * Listeners called after each set, plain or encrypted. Access is synchronized in register,
	 * deregister and notify, and setup empties the set.
	 */
	private final Set<PrefsListener> mListeners = new HashSet<PrefsListener>();
	/**
	 * Set only by init with a non-null Context and never reset; every getter and setter checks it.
	 */
	private boolean mInitialized = false;
	/**
	 * Stays null until setup runs after init.
	 */
	private SharedPreferences mPrefs = null;

	// this key must be exactly 32 bytes long
	private static final SecretKey AES_KEY = new SecretKeySpec(new byte[] { (byte)0x00, (byte)0x00, (byte)0x00, (byte)0x00, (byte)0x00, (byte)0x00, (byte)0x00, (byte)0x00, (byte)0x00, (byte)0x00, (byte)0x00, (byte)0x00, (byte)0x00, (byte)0x00, (byte)0x00, (byte)0x00, (byte)0x00, (byte)0x00, (byte)0x00, (byte)0x00, (byte)0x00, (byte)0x00, (byte)0x00, (byte)0x00, (byte)0x00, (byte)0x00, (byte)0x00, (byte)0x00, (byte)0x00, (byte)0x00, (byte)0x00, (byte)0x00 }, "AES");

	/**
	 * Initializes this Prefs Manager with a Context (non null)
	 * @param context The Context to initialize implementation
	 */
	@Override
	public void init(final Context context)
	{
		// A null Context is ignored, leaving the manager uninitialized.
		if(null != context)
		{
			// Holding the application Context means the singleton keeps no reference to the
			// caller's Activity or Service.
			mContext = context.getApplicationContext();
			mInitialized = true;
		}
	}

	/**
	 * Setup this Prefs Manager with the Shared Preferences. Initializes
	 * the Shared Preferences to an existing File.
	 * @param usePrivateMode the file is always opened with Context.MODE_PRIVATE
	 * @param sharedPrefsFileName The filename for the Shared Preferences File
	 */
	@Override
	public void setup(final boolean usePrivateMode, final String sharedPrefsFileName)
	{
		// Does nothing before init; a later call replaces the file opened by an earlier one.
		if(mInitialized)
		{
			int mode = 0;
			// A null name falls back to the default file name constant inherited through Prefs.
			final String filename = (null == sharedPrefsFileName) ? PrefsManager.DEFAULT_SHARED_PREFS_FILENAME
				: sharedPrefsFileName;
			// The mode ends as 0 on both branches, because Context.MODE_PRIVATE is 0.
			if(!usePrivateMode)
			{
				mode = Context.MODE_PRIVATE;
			}
			mPrefs = mContext.getSharedPreferences(filename, mode);
			// Every setup drops all earlier registrations, so listeners must be registered after
			// setup.
			mListeners.clear();
		}
	}

	@Override
	public void setup(final boolean usePrivateMode)
	{
		// Always opens the default file name.
		setup(usePrivateMode, PrefsManager.DEFAULT_SHARED_PREFS_FILENAME);
	}

	/**
	 * Retrieves an int from the preferences file with a specified default return
	 * @param key Key of the Preference
	 * @param defaultValue Default value if Preference not set
	 * @return Returns Int specified by key or defaultValue if not set
	 */
	@Override
	public int getInt(final String key, final int defaultValue)
	{
		// Checks only init, not setup, so setup must have run first because mPrefs is null until
		// then. A key that was never written gives defaultValue.
		if (mInitialized)
		{
			return mPrefs.getInt(key, defaultValue);
		}
		return defaultValue;
	}

	/**
	 * Retrieves a long from the preferences file with a specified default return
	 * @param key Key of the Preference
	 * @param defaultValue Default value if Preference not set
	 * @return Returns long specified by key or defaultValue if not set
	 */
	@Override
	public long getLong(final String key, final long defaultValue)
	{
		if (mInitialized)
		{
			return mPrefs.getLong(key, defaultValue);
		}
		return defaultValue;
	}

	/**
	 * Retrieves a float from the preferences file with a specified default return
	 * @param key Key of the Preference
	 * @param defaultValue Default value if Preference not set
	 * @return Returns float specified by key or defaultValue if not set
	 */
	@Override
	public float getFloat(final String key, final float defaultValue)
	{
		if (mInitialized)
		{
			return mPrefs.getFloat(key, defaultValue);
		}
		return defaultValue;
	}

	/**
	 * Retrieves a string from the preferences file with a specified default return
	 * @param key Key of the Preference
	 * @param defaultValue Default value if Preference not set
	 * @return Returns string specified by key or defaultValue if not set
	 */
	@Override
	public String getString(final String key, final String defaultValue)
	{
		if (mInitialized)
		{
			return mPrefs.getString(key, defaultValue);
		}
		return defaultValue;
	}

	/**
	 * Retrieves a boolean from the preferences file with a specified default return
	 * @param key Key of the Preference
	 * @param defaultValue Default value if Preference not set
	 * @return Returns boolean specified by key or defaultValue if not set
	 */
	@Override
	public boolean getBoolean(final String key, final boolean defaultValue)
	{
		if (mInitialized)
		{
			return mPrefs.getBoolean(key, defaultValue);
		}
		return defaultValue;
	}

	/**
	 * Sets an int type preference
	 * @param key The Preference Key
	 * @param value The Int Value
	 */
	@Override
	public void setInt(final String key, final int value)
	{
		if (mInitialized)
		{
			// Editor changes are not visible to readers until they are handed to
			// SharedPreferencesCompat.apply on the next line.
			final SharedPreferences.Editor editor = mPrefs.edit();
			editor.putInt(key, value);
			SharedPreferencesCompat.apply(editor);
			// Listeners run on the calling thread and are called even when the new value equals
			// the old one, since nothing compares them.
			notifyListeners(key);
		}
	}

	/**
	 * Sets a long type preference
	 * @param key The Preference Key
	 * @param value The Long Value
	 */
	@Override
	public void setLong(final String key, final long value)
	{
		if (mInitialized)
		{
			final SharedPreferences.Editor editor = mPrefs.edit();
			editor.putLong(key, value);
			SharedPreferencesCompat.apply(editor);
			notifyListeners(key);
		}
	}

	/**
	 * Sets a float type preference
	 * @param key The Preference Key
	 * @param value The Float Value
	 */
	@Override
	public void setFloat(final String key, final float value)
	{
		if (mInitialized)
		{
			final SharedPreferences.Editor editor = mPrefs.edit();
			editor.putFloat(key, value);
			SharedPreferencesCompat.apply(editor);
			notifyListeners(key);
		}
	}

	/**
	 * Sets a string type preference
	 * @param key The Preference Key
	 * @param value The String Value
	 */
	@Override
	public void setString(final String key, final String value)
	{
		if (mInitialized)
		{
			final SharedPreferences.Editor editor = mPrefs.edit();
			editor.putString(key, value);
			SharedPreferencesCompat.apply(editor);
			notifyListeners(key);
		}
	}

	/**
	 * Sets a boolean type preference
	 * @param key The Preference Key
	 * @param value The Boolean Value
	 */
	@Override
	public void setBoolean(final String key, final boolean value)
	{
		if (mInitialized)
		{
			final SharedPreferences.Editor editor = mPrefs.edit();
			editor.putBoolean(key, value);
			SharedPreferencesCompat.apply(editor);
			notifyListeners(key);
		}
	}

	/**
	 * Registers a Prefs Listener to be called back on when a pref is set
	 * @param listener The Prefs Listener
	 */
	@Override
	public synchronized void registerListener(final PrefsListener listener)
	{
		// A HashSet keeps one entry per equal listener, so registering twice still gives one
		// callback per change.
		mListeners.add(listener);
	}

	/**
	 * DeRegisters a Prefs Listener that has been previously registered
	 * @param listener The Prefs Listener
	 */
	@Override
	public synchronized void deregisterListener(final PrefsListener listener)
	{
		mListeners.remove(listener);
	}

	/**
	 * Notifies all the registered listeners that a pref has been changed
	 * @param key The key of the Pref that has changed
	 */
	private synchronized void notifyListeners(final String key)
	{
		// Runs under the enum's lock, so register or deregister calls from other threads wait
		// until every callback returns. A listener must not register or deregister from inside
		// onConfigChanged, because that changes the set during this iteration.
		for (final PrefsListener listener : mListeners)
		{
			listener.onConfigChanged(key);
		}
	}

	/**
	 * Repeats the preference key until it has at least 16 chars, then takes the first 16 bytes as
	 * the AES block-sized IV. For example, "pin" grows to "pinpinpinpinpinpin" (18 chars), and the
	 * IV is the bytes of "pinpinpinpinpinp". The same key always yields the same IV, which is how
	 * getDecryptedString recreates the IV used when storing.
	 */
	private static byte[] getInitializationVector(final String key)
	{
		final StringBuilder ivBuilder = new StringBuilder(key);

		while (ivBuilder.length() < 16)
		{
			ivBuilder.append(key);
		}
		// Each char encodes to at least one byte, so a builder of 16 or more chars gives at least
		// 16 bytes and the copy below stays in range.
		final byte[] ivBuilderBytes = ivBuilder.toString().getBytes();
		final byte[] iv = new byte[16];
		for (int i = 0; i < 16; i++)
		{
			iv[i] = ivBuilderBytes[i];
		}

		return iv;
	}

	/**
	 * Crypto failures are logged and the method returns without storing anything or notifying
	 * listeners. A null value is not handled and throws from value.getBytes.
	 */
	@TargetApi(Build.VERSION_CODES.FROYO)
	@Override
	public void setEncryptedString(final String key, final String value)
	{
		try
		{
			// Create IV from the key.
			final byte[] iv = getInitializationVector(key);
			final AlgorithmParameterSpec algorithmParamSpec = new IvParameterSpec(iv);

			// Encrypt the value with the AES key.
			final Cipher cipher = Cipher.getInstance("AES/CBC/PKCS7Padding");
			cipher.init(Cipher.ENCRYPT_MODE, AES_KEY, algorithmParamSpec);
			final byte[] cipherText = cipher.doFinal(value.getBytes());
			cipherText.toString();
			// Base64-encode and set the encrypted value.
			if (Build.VERSION_CODES.FROYO < Build.VERSION.SDK_INT)
			{
				final String cipherTextBase64 = new String(Base64.encode(cipherText, Base64.DEFAULT));
				// Going through setString applies the same init check and listener notification,
				// and the encrypted text replaces any plain value under this key.
				setString(key,cipherTextBase64);
			}
		}
		catch (final NoSuchPaddingException e)
		{
			Log.e(LOG_TAG, e.toString() + ": " + e.getMessage());
		}
		catch (final NoSuchAlgorithmException e)
		{
			Log.e(LOG_TAG, e.toString() + ": " + e.getMessage());
		}
		catch (final InvalidKeyException e)
		{
			Log.e(LOG_TAG, e.toString() + ": " + e.getMessage());
		}
		catch (final IllegalBlockSizeException e)
		{
			Log.e(LOG_TAG, e.toString() + ": " + e.getMessage());
		}
		catch (final BadPaddingException e)
		{
			Log.e(LOG_TAG, e.toString() + ": " + e.getMessage());
		}
		catch (final InvalidAlgorithmParameterException e)
		{
			Log.e(LOG_TAG, e.toString() + ": " + e.getMessage());
		}
	}

	@Override
	public void setEncryptedInt(final String key, final int value)
	{
		// Stored as decimal text, so 42 is encrypted as "42"; getDecryptedInt parses it back.
		setEncryptedString(key, String.valueOf(value));
	}

	@Override
	public void setEncryptedLong(final String key, final long value)
	{
		setEncryptedString(key, String.valueOf(value));
	}

	@Override
	public void setEncryptedFloat(final String key, final float value)
	{
		setEncryptedString(key, String.valueOf(value));
	}

	@Override
	public void setEncryptedBoolean(final String key, final boolean value)
	{
		setEncryptedString(key, String.valueOf(value));
	}

	/**
	 * Returns defaultValue when the entry is absent, the API level is 8 or lower, or any crypto
	 * step fails; otherwise it returns the decrypted text.
	 */
	@TargetApi(Build.VERSION_CODES.FROYO)
	@Override
	public String getDecryptedString(final String key, final String defaultValue)
	{
		// Any failure or skipped step below leaves this default as the result.
		String returnValue = defaultValue;

		try
		{
			// Create IV from the key.
			final byte[] iv = getInitializationVector(key);
			final AlgorithmParameterSpec algorithmParamSpec = new IvParameterSpec(iv);

			// Decrypt the value with the AES key.
			final Cipher cipher = Cipher.getInstance("AES/CBC/PKCS7Padding");
			cipher.init(Cipher.DECRYPT_MODE, AES_KEY, algorithmParamSpec);
			// Base64-decode and get the decrypted value.
			final String cipherTextBase64 = getString(key, defaultValue);
			if ((null != cipherTextBase64) && (!cipherTextBase64.equalsIgnoreCase(defaultValue))
					&& (Build.VERSION_CODES.FROYO < Build.VERSION.SDK_INT))
			{
				final byte [] cipherText = Base64.decode(cipherTextBase64.getBytes(), Base64.DEFAULT);
				// Text encrypted under another key or IV, or altered after storing, normally fails
				// here with BadPaddingException. The exception is logged and defaultValue is
				// returned.
				final byte[] plainText = cipher.doFinal(cipherText);
				returnValue = new String(plainText);
			}
		}
		catch (final NoSuchPaddingException e)
		{
			Log.e(LOG_TAG, e.toString() + ": " + e.getMessage());
		}
		catch (final NoSuchAlgorithmException e)
		{
			Log.e(LOG_TAG, e.toString() + ": " + e.getMessage());
		}
		catch (final InvalidKeyException e)
		{
			Log.e(LOG_TAG, e.toString() + ": " + e.getMessage());
		}
		catch (final IllegalBlockSizeException e)
		{
			Log.e(LOG_TAG, e.toString() + ": " + e.getMessage());
		}
		catch (final BadPaddingException e)
		{
			Log.e(LOG_TAG, e.toString() + ": " + e.getMessage());
		}
		catch (final InvalidAlgorithmParameterException e)
		{
			Log.e(LOG_TAG, e.toString() + ": " + e.getMessage());
		}

		return returnValue;
	}

	@Override
	public int getDecryptedInt(final String key, final int defaultValue)
	{
		int returnValue = defaultValue;

		try
		{
			// The default is passed down as text, so with default 7 a missing entry comes back as
			// "7" and parses to 7. Decrypted text that is not a whole number is logged, and 7 is
			// returned.
			returnValue = Integer.parseInt(getDecryptedString(key, String.valueOf(defaultValue)));
		}
		catch (final NumberFormatException e)
		{
			Log.e(LOG_TAG, e.toString() + ": " + e.getMessage());
		}

		return returnValue;
	}

	@Override
	public long getDecryptedLong(final String key, final long defaultValue)
	{
		long returnValue = defaultValue;

		try
		{
			// Same path as getDecryptedInt; text outside the long range also throws
			// NumberFormatException and yields defaultValue.
			returnValue = Long.parseLong(getDecryptedString(key, String.valueOf(defaultValue)));
		}
		catch (final NumberFormatException e)
		{
			Log.e(LOG_TAG, e.toString() + ": " + e.getMessage());
		}

		return returnValue;
	}

	@Override
	public float getDecryptedFloat(final String key, final float defaultValue)
	{
		float returnValue = defaultValue;

		try
		{
			// String.valueOf(1.5f) gives "1.5", which parseFloat reads back to the same value when
			// the entry is missing.
			returnValue = Float.parseFloat(getDecryptedString(key, String.valueOf(defaultValue)));
		}
		catch (final NumberFormatException e)
		{
			Log.e(LOG_TAG, e.toString() + ": " + e.getMessage());
		}

		return returnValue;
	}

	@Override
	public boolean getDecryptedBoolean(final String key, final boolean defaultValue)
	{
		// parseBoolean gives true only for "true" in any letter case, so decrypted text that is
		// neither word yields false, not defaultValue.
		return Boolean.parseBoolean(getDecryptedString(key, String.valueOf(defaultValue)));
	}
}
