package com.meldelix.core.localstorage.fileaccess;

import java.io.Serializable;

/**
 * An object FileAccess stores with Java serialization; it is told before it is written and after
 * it is read back.
 */
public abstract class SerializableObject implements Serializable
{
	/**
	 * Changing this id makes objects that are already stored fail to deserialize.
	 */
	private static final long serialVersionUID = 1L;

	public abstract void preSerialize();

	public abstract void postInflation();
}
