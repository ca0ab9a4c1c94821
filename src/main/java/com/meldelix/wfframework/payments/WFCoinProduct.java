/*
 * Holds one coin-priced store item with its inventory, cost, availability dates and type. It also
 * derives a display name, bonus tokens, bonus percent and non-sale price from key:value pairs
 * packed into the description. The constructor sets every final field and then runs
 * parseDescriptionData, so the parsed values exist once the object is built. Equality and hashing
 * both use only the product id, so instances with the same id act as one key in sets and maps.
 */
package com.meldelix.wfframework.payments;

import java.util.Date;

public class WFCoinProduct extends WFProduct {

	private final int mInventoryQuantity;
	private final int mCoinCost;
	private final Date mAvailableDate;
	private final Date mAvailableEndDate;
	private final Date mExpiryDate;
	private final Date mUpdatedDate;
	private final String mProductType;
	private final boolean mSingleUse;
	/**
	 * Stays empty unless the description holds a Name entry with a non-empty value.
	 */
	private String mProductName = "";  // name as supplied in description
	private int mBonusTokens;
	private int mBonusPercent;
	private double mNonSalePrice;
	private final int mCoinMsrp;

	public WFCoinProduct(String productId, String name,
						 String description, String imageKey, int priority, int inventoryQuantity,
						 int coinCost, Date availableDate, Date availableEndDate, Date expiryDate,
						 Date updatedDate, String productType, boolean singleUse,
						 boolean hot, boolean sale, boolean hidden, int coinMsrp) {
		super(productId, imageKey, name, description, priority, hot, sale, hidden);
		mInventoryQuantity = inventoryQuantity;
		mCoinCost = coinCost;
		mAvailableDate = availableDate;
		mAvailableEndDate = availableEndDate;
		mExpiryDate = expiryDate;
		mUpdatedDate = updatedDate;
		mProductType = productType;
		mSingleUse = singleUse;
		mCoinMsrp = coinMsrp;

		// Must come after super(), because the parser reads the description through
		// getDescription.
		parseDescriptionData();
	}
	
	public int getInventoryQuantity() {
		return mInventoryQuantity;
	}

	public int getCoinCost() {
		return mCoinCost;
	}
	
	public int getCoinMsrp() {
		return mCoinMsrp;
	}

	public Date getAvailableDate() {
		return mAvailableDate;
	}

	public Date getAvailableEndDate() {
		return mAvailableEndDate;
	}

	public Date getExpiryDate() {
		return mExpiryDate;
	}
	
	public String getProductType() {
		return mProductType;
	}

	public String getProductName() {
		return mProductName;
	}

	public int getBonusTokens() {
		return mBonusTokens;
	}

	public int getBonusPercent() {
		return mBonusPercent;
	}

	public double getNonSalePrice() {
		return mNonSalePrice;
	}

	public boolean isSingleUse() {
		return mSingleUse;
	}

    @Override
	public boolean equals(Object obj) {
		// given equality means comparing products by id so no need
		// to compare all members
        return this==obj || (obj!=null
                && obj.getClass() == this.getClass()
                && ((WFCoinProduct) obj).getProductId().equals(this.getProductId()));
	}

    @Override
    public int hashCode() {
        return this.getProductId().hashCode();
    }

	@Override
	protected String toStringExtension() {
		return String.format("name:%s, qty:%s, cost:%s, type:%s, singleUse:%s", 
				this.getName(), Integer.toString(mInventoryQuantity), Integer.toString(mCoinCost), mProductType, Boolean.toString(mSingleUse));
	}

	/**
	 * Splits the description on ';' into pairs and each pair on ':' into key and value. Empty
	 * pairs and pairs without a value are skipped. The loop walks from the last pair to the first,
	 * so when a key repeats the earliest one wins: "Name:A;Bonus:5;Name:B" leaves name A and 5
	 * bonus tokens. A value containing ':' keeps only the part before the next colon. Non-numeric
	 * Bonus, BonusPct or NonSalePrice values make parseInt or parseDouble throw
	 * NumberFormatException, which propagates out of the constructor.
	 */
	private void parseDescriptionData() {
		String descriptionData = this.getDescription();

		if (descriptionData == null || descriptionData.length() == 0) {
			return;
		}

		String nameKey = "Name";
		String bonusKey = "Bonus";
		String bonusPctKey = "BonusPct";
		String nonSalePriceKey = "NonSalePrice";

		String[] s = descriptionData.split(";");

		for (int i=s.length-1; i>=0; --i) {
			String pair = s[i];
			if (pair.length() == 0) {
				continue;
			}

			String[] v = pair.split(":");
			if (v.length < 2 || v[1].length() == 0) {
				continue;
			}

			if (nameKey.equals(v[0]) && v.length > 1 && v[1].length() > 0) {
				mProductName = v[1];
			}
			else if (bonusKey.equals(v[0])) {
				mBonusTokens = Integer.parseInt(v[1]);
			}
			else if (bonusPctKey.equals(v[0])) {
				mBonusPercent = Integer.parseInt(v[1]);
			}
			else if (nonSalePriceKey.equals(v[0])) {
				mNonSalePrice = Double.parseDouble(v[1]);
			}
		}
	}

	public Date getUpdatedDate() {
		return mUpdatedDate;
	}
}
