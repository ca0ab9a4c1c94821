package com.meldelix.core.localstorage.fileaccess;

import android.content.Context;

import com.meldelix.core.util.Log;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;

/**
 * Stores SerializableObjects in files, at paths relative to the app's storage of the given type.
 */
public enum FileAccess
{
	INSTANCE;

	private static final String LOG_TAG = "FileAccess";

	public enum FileType
	{
		INTERNAL
	}

	private Context mContext;

	/**
	 * Initializes this File Access with a Context (non null)
	 * @param context The Context to initialize implementation
	 */
	public void init(final Context context)
	{
		// A null context is ignored and the earlier one is kept. Until a non-null context arrives,
		// getFile fails with a NullPointerException.
		if(null != context)
		{
			// The application context outlives any activity the caller passes in.
			mContext = context.getApplicationContext();
		}
	}

	private File getFile(final String path, final FileType type)
	{
		// The type is not consulted; every path resolves under the internal files directory.
		return new File(mContext.getFilesDir(), path);
	}

	public void writeObject(final String path, final SerializableObject object, final FileType type)
	{
		final File file = getFile(path, type);
		file.getParentFile().mkdirs();
		// This hook runs before the file is opened, so it runs even when the write then fails.
		object.preSerialize();
		try
		{
			final ObjectOutputStream out = new ObjectOutputStream(new FileOutputStream(file));
			try
			{
				out.writeObject(object);
			}
			finally
			{
				out.close();
			}
		}
		catch(final Exception e)
		{
			// Failures are only logged. The caller cannot tell that the write failed, and a partly
			// written file may remain.
			Log.e(LOG_TAG, "Could not write " + path + ": " + e);
		}
	}

	/**
	 * @return the object stored at path, or null when there is no file
	 */
	public Object readObject(final String path, final FileType type) throws Exception
	{
		final File file = getFile(path, type);
		if(!file.exists())
		{
			// Only a missing file gives null; read and class errors propagate to the caller.
			return null;
		}
		final ObjectInputStream in = new ObjectInputStream(new FileInputStream(file));
		try
		{
			final Object object = in.readObject();
			if(object instanceof SerializableObject)
			{
				((SerializableObject)object).postInflation();
			}
			return object;
		}
		finally
		{
			in.close();
		}
	}

	/**
	 * Moves the file at fromPath to toPath, replacing a file there only when overwrite is set.
	 */
	public void moveFile(final String toPath, final String fromPath, final boolean overwrite, final FileType type)
	{
		final File to = getFile(toPath, type);
		final File from = getFile(fromPath, type);
		// In three cases nothing happens: both paths are the same, the source is absent, or the
		// target exists and overwrite is off.
		if(to.equals(from) || !from.exists() || (to.exists() && !overwrite))
		{
			return;
		}
		to.getParentFile().mkdirs();
		// The old target is removed first, because renameTo onto an existing file behaves
		// differently across platforms.
		to.delete();
		if(!from.renameTo(to))
		{
			Log.e(LOG_TAG, "Could not move " + fromPath + " to " + toPath);
		}
	}
}
