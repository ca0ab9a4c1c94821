/*
 * Describes a purchasable coin pack: a store product that adds the number of coins in the pack and
 * its store price, with a comparator that orders packs by store priority.
 */
package com.meldelix.wfframework.payments;

import java.util.Comparator;

public class WFCoinPack extends WFProduct implements WFPurchasable {

	private final int mPackSize;
	private final double mStorePrice;
	
	public WFCoinPack(String productId, String imageKey, String name,
			String description,  int priority, int packSize, double storePrice, boolean hot,
			boolean sale, boolean hidden) {
		super(productId, imageKey, name, description, priority, hot, sale, hidden);
		mPackSize = packSize;
		mStorePrice = storePrice;
	}

	public int getPackSize() {
		return mPackSize;
	}
	
	public double getStorePrice() {
		return mStorePrice;
	}

	@Override
	protected String toStringExtension() {
		return String.format("packSize=%s", Integer.toString(mPackSize));
	}

    /** The comparator used to sort WFCoinPack according to their store priorities. */
    public static final Comparator<WFCoinPack> STORE_PRIORITY_COMPARATOR = new Comparator<WFCoinPack>() {
        @Override
        public int compare(WFCoinPack product1, WFCoinPack product2) {
            if ((product1 == null) || (product2 == null)) {
                return 0;
            }
            // Lower priority values sort first: priorities 2 and 5 give -3, so the priority-2 pack
            // comes first. A null on either side counts as equal.
            return (product1.getStorePriority() - product2.getStorePriority());
        }
    };
}
