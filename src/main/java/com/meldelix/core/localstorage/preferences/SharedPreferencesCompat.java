package com.meldelix.core.localstorage.preferences;

import android.content.SharedPreferences;

import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;

/**
 * Applies Editor changes via apply() when available, otherwise via commit().
 *
 */
public class SharedPreferencesCompat
{
	/**
	 * Looked up once when the class loads. A null result means the Editor has no apply() and every
	 * write uses commit().
	 */
	private static final Method sApplyMethod = findApplyMethod();

	private static Method findApplyMethod()
	{

		Method method = null;

		try
		{
			method = SharedPreferences.Editor.class.getMethod("apply");
		}
		catch (final NoSuchMethodException e)
		{
			//unusual, we automatically fail over to commit.
		}

		return method;
	}

    /**
     * Helper method that conditionally applies Editor, falling back to commit if apply does not exist.
     * @param editor
     */
    public static void apply(final SharedPreferences.Editor editor)
    {
    	// apply() updates memory at once and writes to disk asynchronously. commit() writes
    	// synchronously on the calling thread.
    	if (sApplyMethod != null)
    	{
    	    try
    	    {
    	        sApplyMethod.invoke(editor);
    	        return;
    	    }
    	    catch (final InvocationTargetException unused)
    	    {
    	        // fail silently and fall back to commit on failure.
    	    }
    	    catch (final IllegalAccessException unused)
    	    {
    	        // fail silently and fall back to commit on failure.
    	    }
	    }
    	// Also reached when the reflective apply() throws, so the write is retried as a blocking
    	// commit. Its boolean result is ignored.
    	editor.commit();
	}
}
