/*
 * Models a campaign: a code, optional JSON metadata, a name and description, release and expiry
 * times held as ISO-8601 strings, and a list of items. Two JSON layouts are handled. The
 * package-private constructor reads a snake_case representation with keys such as campaign_code
 * and x_data, while toJsonObject and fromJsonObject round-trip a camelCase layout that also
 * carries the items. equals, hashCode and compareTo rest on the code alone, whereas isExactMatch
 * compares every field and the items in order.
 */
package com.meldelix.sdk.economy.model;

import com.meldelix.sdk.economy.model.json.JsonSerializable;
import com.meldelix.sdk.economy.model.json.JsonSerializingConstants;
import com.meldelix.sdk.economy.model.json.JsonSerializingHelper;
import com.meldelix.sdk.economy.util.DateUtils;
import com.meldelix.sdk.economy.util.EconomyHelper;
import com.meldelix.sdk.economy.util.EconomyLog;
import com.meldelix.sdk.economy.util.EqualsUtils;
import com.meldelix.sdk.economy.util.HashCodeUtils;

import java.util.ArrayList;
import java.util.Date;
import java.util.List;

import org.json.JSONException;
import org.json.JSONObject;

public class Campaign implements Comparable<Campaign>, JsonSerializable, JsonSerializingConstants
{
	private static final String LOG_TAG = Campaign.class.getSimpleName();
	
	protected String mCode;
	protected JSONObject mXData;
	protected String mName;
	protected String mDescription;
	protected String mReleasesAt;
	protected String mExpiresAt;
	/**
	 * Starts empty; the JSON constructor never fills it, so items arrive through addItem or
	 * fromJsonObject.
	 */
	protected List<Item> mItems = new ArrayList<Item>();

	public Campaign(String code, JSONObject xData, String name, String description, String releasesAt, String expiresAt)
	{
		mCode = code;
		mXData = xData;
		mName = name;
		mDescription = description;
		mReleasesAt = releasesAt;
		mExpiresAt = expiresAt;
	}
	
	Campaign(JSONObject rep)
	{
		// Any parse failure is logged and swallowed, leaving the fields set before the failing key
		// and the rest null; e.g. a missing name leaves mCode and mXData set, but mName,
		// mDescription and both dates null.
		try
		{
			mCode = rep.getString("campaign_code");
			mXData = EconomyHelper.parseJsonMetaData(rep, "x_data");
			mName = rep.getString("name");
			mDescription = rep.optString("description", "");
			// optString returns an empty string when the key is missing, so absent dates become
			// empty rather than null.
			mReleasesAt = rep.optString("releases_at");
			mExpiresAt = rep.optString("expires_at");
		}
		catch (Exception e)
		{
			EconomyLog.e(LOG_TAG, "Could not parse Campaign from json: " + rep, e);
		}
	}

	@Override
	public JSONObject toJsonObject() throws JSONException
	{
		JSONObject o = new JSONObject();
		o.put("class", this.getClass().getName());
		o.put("code", mCode);
		o.put("xData", mXData);
		o.put("name", mName);
		o.put("description", mDescription);		
		o.put("items", JsonSerializingHelper.jsonArrayFromObjects(mItems));
		o.put("expiresAt", mExpiresAt);
		o.put("releasesAt", mReleasesAt);
		return o;
	}

	@Override
	public String toJsonString() throws JSONException
	{
		return this.toJsonObject().toString();
	}
	
	public static Campaign fromJsonObject(JSONObject o) throws JSONException
	{
		String code = o.getString("code");
		// xData is read with optJSONObject, so a campaign whose xData was null, and was therefore
		// omitted by JSONObject.put, comes back with null.
		JSONObject xData = o.optJSONObject("xData");
		String name = o.getString("name");
		String description = o.getString("description");
		@SuppressWarnings("unchecked")
		final List<Item> items = (List<Item>) JsonSerializingHelper.objectsFromJsonArray(o.getJSONArray("items"));
		String releasesAt = o.getString("releasesAt");
		String expiresAt = o.getString("expiresAt");
		
		Campaign campaign = new Campaign(code, xData, name, description, releasesAt, expiresAt);
		campaign.mItems.addAll(items);
		return campaign;
	}
	
	public static Campaign fromJsonString(String s) throws JSONException
	{
		return fromJsonObject(new JSONObject(s));
	}	

	public void addItem(Item item)
	{
		mItems.add(item);
	}
	
	public List<Item> getItems()
	{
		// Returns the live list, so callers that modify it change this campaign.
		return mItems;
	}
	
	public String getCode()
	{
		return mCode;
	}
	
	public JSONObject getXData()
	{
		return mXData;
	}
	
	public String getName()
	{
		return mName;
	}
	
	public String getDescription()
	{
		return mDescription;
	}
	
	public String getReleasesAtAsString()
	{
		return mReleasesAt;
	}
	
	public Date getReleasesAt()
	{
		// Parsed anew from the stored string on each call rather than cached.
		return DateUtils.dateFromISO8601(mReleasesAt);
	}
	
	public String getExpiresAtAsString()
	{
		return mExpiresAt;
	}
	
	public Date getExpiresAt()
	{
		return DateUtils.dateFromISO8601(mExpiresAt);
	}
	
	/**
	 * Orders Campaigns by their code. Comparison with a null object returns 1.
	 */
	@Override
	public int compareTo(Campaign otherCampaign)
	{
		// Equal codes return 0 before String.compareTo is reached, and a null code on this
		// campaign sorts it first.
		if (otherCampaign == null) return 1;
		else if (this.equals(otherCampaign)) return 0;
		else return getCode() == null ? -1 : this.getCode().compareTo(otherCampaign.getCode());		
	}

	public boolean isExactMatch(Campaign o)
	{
		// Compares the string forms of both xData objects; a null xData is compared as "null".
		if (EqualsUtils.areEqual(mCode, o.mCode) &&
			EqualsUtils.areEqual(String.valueOf(mXData), String.valueOf(o.mXData)) &&
			EqualsUtils.areEqual(mName, o.mName) &&
			EqualsUtils.areEqual(mDescription, o.mDescription) &&
			EqualsUtils.areEqual(mReleasesAt, o.mReleasesAt) &&
			EqualsUtils.areEqual(mExpiresAt, o.mExpiresAt))
		{
			// Campaigns with different item counts do not match; otherwise items are compared in order.
			if (mItems.size() != o.mItems.size())
			{
				return false;
			}
			for (int i = 0; i < mItems.size(); i++)
			{
				// Items are compared position by position, so the same items in another order do
				// not match.
				if (!o.mItems.get(i).isExactMatch(mItems.get(i)))
				{
					return false;
				}
			}
			return true;
		}
		else
		{
			return false;
		}
	}
	
	/**
	 * Only uses the code to do hashCode and equals.
	 */
	@Override
	public int hashCode()
	{
		return HashCodeUtils.hash(23, getCode());
	}

	@Override
	public boolean equals(Object other)
	{
		if (this == other)
		{
			return true;
		}
		if (other == null)
		{
			return false;
		}
		if (getClass() != other.getClass())
		{
			return false;
		}
		// Two campaigns that both have null codes are equal.
		Campaign campaign = (Campaign) other;
		if (mCode == null)
		{
			if (campaign.mCode != null)
			{
				return false;
			}
		}
		else if (!mCode.equals(campaign.mCode))
		{
			return false;
		}
		return true;
	}
}
