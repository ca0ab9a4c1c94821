/*
 * Describes one change to a user's account: granting or removing a good, or granting or reducing a
 * currency, named by a code. The Type carries both the target kind and the direction. mAmount is
 * stored as given, and getAmountPlusOrMinus negates it for types that are not grants;
 * combineWithAdjustment and getInverse build on that split. Records serialize to and from JSON
 * with the type stored by its enum name, and equals and isExactMatch compare all four fields.
 */
package com.meldelix.sdk.economy.model;

import com.meldelix.sdk.economy.model.json.JsonSerializable;
import com.meldelix.sdk.economy.model.json.JsonSerializingConstants;
import com.meldelix.sdk.economy.util.EqualsUtils;

import org.json.JSONException;
import org.json.JSONObject;

public class AccountAdjustmentRecord implements JsonSerializable, JsonSerializingConstants 
{
	public enum Type
	{
		GRANT_GOOD("Grant Good"),
		REMOVE_GOOD("Remove Good"),
		GRANT_CURRENCY("Grant Currency"), 
		REDUCE_CURRENCY("Reduce Currency");
		
		private String mDisplayString;
		
		Type(String displayString)
		{
			mDisplayString = displayString;
		}
		
		public String getDisplayableString()
		{
			return mDisplayString;
		}
	}
	
	/**
	 * mType and mAmount are not final because combineWithAdjustment rewrites both in place.
	 */
	private Type mType;
	private final String mCode; // immutable
	private long mAmount;
	private long mDuration;
		
	/**
	 * Creates an adjustment with a duration of 0.
	 */
	public AccountAdjustmentRecord(Type type, String code, long amount)
	{
		mType = type;
		mCode = code;
		mAmount = amount;
		mDuration = 0;
	}
	
	public AccountAdjustmentRecord(Type type, String code, long amount, long duration)
	{
		mType = type;
		mCode = code;
		mAmount = amount;
		mDuration = duration;
	}
	
	@Override
	public JSONObject toJsonObject() throws JSONException
	{
		JSONObject o = new JSONObject();
		// fromJsonObject does not read the class key.
		o.put("class",    this.getClass().getName());
		o.put("type",     mType.name());
		o.put("code",     mCode);
		o.put("amount",   mAmount);
		o.put("duration", mDuration);
		
		return o;
	}

	@Override
	public String toJsonString() throws JSONException 
	{
		return this.toJsonObject().toString();
	}
	
	public static AccountAdjustmentRecord fromJsonObject(JSONObject o) throws JSONException
	{
		// The type is parsed by the enum name that toJsonObject wrote; an unknown name makes
		// valueOf throw IllegalArgumentException.
		Type type	   = Type.valueOf(o.getString("type"));
		String code    = o.getString("code");
		long amount    = o.getLong("amount");
		long duration  = o.optLong("duration"); // default 0
		
		return new AccountAdjustmentRecord(type, code, amount, duration);
	}
	
	public static AccountAdjustmentRecord fromJsonString(String s) throws JSONException
	{
		JSONObject jsonObj = new JSONObject(s);
		return fromJsonObject(jsonObj);		
	}
	
	public Type getType()
	{
		return mType;
	}

	public String getCode()
	{
		return mCode;
	}
	
	public long getAmount()
	{
		return mAmount;
	}
	
	public long getDuration()
	{
		return mDuration;
	}
	
	public long getAmountPlusOrMinus()
	{
		// e.g. REDUCE_CURRENCY with amount 5 yields -5, and GRANT_GOOD with 5 yields 5.
		return isGrant() ? mAmount : -mAmount;
	}

	/**
	 * Compares the same four fields as equals but without the class check, and a null argument
	 * throws NullPointerException.
	 */
	public boolean isExactMatch(AccountAdjustmentRecord o)
	{
		return EqualsUtils.areEqual(this.mType, o.mType) &&
			   EqualsUtils.areEqual(this.mCode, o.mCode) &&
			   EqualsUtils.areEqual(this.mAmount, o.mAmount) &&
			   EqualsUtils.areEqual(this.mDuration, o.mDuration);
	}
	
	public AccountAdjustmentRecord getInverse()
	{
		AccountAdjustmentRecord returnObj;
		// Each type maps to its opposite direction on the same code and amount, so applying a
		// record and then its inverse leaves the balance unchanged.
		switch (mType) {
			case GRANT_CURRENCY:
				returnObj = new AccountAdjustmentRecord(Type.REDUCE_CURRENCY, mCode, mAmount);
				break;
			case GRANT_GOOD:
				returnObj = new AccountAdjustmentRecord(Type.REMOVE_GOOD, mCode, mAmount, mDuration);
				break;
			case REDUCE_CURRENCY:
				returnObj = new AccountAdjustmentRecord(Type.GRANT_CURRENCY, mCode, mAmount);
				break;
			case REMOVE_GOOD:
				returnObj = new AccountAdjustmentRecord(Type.GRANT_GOOD, mCode, mAmount);
				break;
			default:
				returnObj = null;	
				break;
		}
		return returnObj;
	}	
	
	public boolean isGrant()
	{
		return mType.equals(Type.GRANT_CURRENCY) || mType.equals(Type.GRANT_GOOD);
	}
	
	public boolean isCurrencyAdjustment()
	{
		return mType.equals(Type.GRANT_CURRENCY) || mType.equals(Type.REDUCE_CURRENCY);
	}
	
	public boolean isGoodAdjustment()
	{
		return mType.equals(Type.GRANT_GOOD) || mType.equals(Type.REMOVE_GOOD);
	}
	
	/**
	 * If the given adjustment has the same code, and is of the same general adjustment type 
	 * (good vs currency), then combine them, taking sign into account. 
	 */
	public void combineWithAdjustment(AccountAdjustmentRecord other)
	{
		// Both records must target the same kind and code; otherwise nothing changes and no error
		// is signalled.
		if (other.isCurrencyAdjustment() == this.isCurrencyAdjustment() && other.isGoodAdjustment() == this.isGoodAdjustment() && other.getCode().equals(getCode()))
		{
			long amountPlusOrMinus1 = this.getAmountPlusOrMinus();
			long amountPlusOrMinus2 = other.getAmountPlusOrMinus();
			long newAmountPlusOrMinus = amountPlusOrMinus1 + amountPlusOrMinus2;
			// e.g. this GRANT_CURRENCY 10 and other REDUCE_CURRENCY 25 on the same code sum to
			// -15, which gives REDUCE_CURRENCY with amount 15; a sum of exactly 0 becomes a grant
			// of 0.
			if (newAmountPlusOrMinus < 0) // negative balance
			{
				mType = isCurrencyAdjustment() ? Type.REDUCE_CURRENCY : Type.REMOVE_GOOD;
			}
			else // positive balance
			{
				mType = isCurrencyAdjustment() ? Type.GRANT_CURRENCY : Type.GRANT_GOOD;
			}
			mAmount = Math.abs(newAmountPlusOrMinus);			
		}
	}
	
	@Override
	public String toString()
	{
		final StringBuilder sb = new StringBuilder();		
		// Prints the signed amount before the code, e.g. -5 gold for a reduction of five.
		sb.append(isGrant() ? mAmount : -mAmount);
		sb.append(" ").append(mCode);
		return sb.toString();
	}
	
	@Override
	public int hashCode()
	{
		final int prime = 31;
		int result = 1;
		// mDuration is left out of the hash; records that are equal still hash alike because
		// equals also checks every hashed field.
		result = prime * result + (int) (mAmount ^ (mAmount >>> 32));
		result = prime * result + ((mCode == null) ? 0 : mCode.hashCode());
		result = prime * result + ((mType != null) ? mType.hashCode() : 0);
		return result;
	}

	@Override
	public boolean equals(Object obj)
	{
		if (this == obj)
			return true;
		if (obj == null)
			return false;
		if (getClass() != obj.getClass())
			return false;
		AccountAdjustmentRecord other = (AccountAdjustmentRecord) obj;
		if (mAmount != other.mAmount)
			return false;
		if (mDuration != other.mDuration)
			return false;
		if (mCode == null) {
			if (other.mCode != null)
				return false;
		} else if (!mCode.equals(other.mCode))
			return false;
		if (mType != other.mType)
			return false;		
		return true;
	}
	
	
}
