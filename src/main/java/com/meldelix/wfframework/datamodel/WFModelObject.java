/*
 * Base for model objects that hold an int primary key, where 0 means unset, plus a server id that
 * each subclass supplies.
 */
package com.meldelix.wfframework.datamodel;

public abstract class WFModelObject {
	private int mPrimaryKey;
	
	public WFModelObject() {
		// Empty constructor
	}
	
	public WFModelObject(int primaryKey) {
		this.mPrimaryKey = primaryKey;
	}

	/**
	 * @param primaryKey the primaryKey to set
	 */
	public void setPrimaryKey(int primaryKey) {
		// Once the key is non-zero it may only be re-set to the same value, so setting 5 and then
		// 7 throws.
		if (mPrimaryKey != 0 && mPrimaryKey != primaryKey) {
			throw new IllegalArgumentException(String.format("Primary Key (%d) is already set on this object.  It cannot be changed to %d.", mPrimaryKey, primaryKey)); 
		}
		
		this.mPrimaryKey = primaryKey;
	}

	/**
	 * @return the primaryKey
	 */
	public int getPrimaryKey() {
		return mPrimaryKey;
	}
	
	public abstract long getServerId();
}
