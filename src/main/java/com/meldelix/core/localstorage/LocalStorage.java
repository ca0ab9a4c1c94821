package com.meldelix.core.localstorage;

import com.meldelix.core.localstorage.fileaccess.FileAccess;

/**
 * Entry point to the core's local storage managers.
 */
public enum LocalStorage
{
	INSTANCE;

	public FileAccess getFileAccessManager()
	{
		// Both enums are singletons, so every caller shares one FileAccess.
		return FileAccess.INSTANCE;
	}
}
