/*
 * Base type for store products, holding an id, image URL, display name, description, store
 * priority and hot, sale and hidden flags, all set through the protected constructor. Subclasses
 * add their own text to toString through toStringExtension. STORE_PRIORITY_COMPARATOR orders
 * products by that priority.
 */
package com.meldelix.wfframework.payments;

import java.util.Comparator;

public abstract class WFProduct {

    /**
     * Sorts by ascending store priority and places nulls after every non-null product; two nulls
     * compare equal. For priorities 3 and 1, compare returns 1, so the priority-1 product sorts
     * first.
     */
    public static final Comparator<WFProduct> STORE_PRIORITY_COMPARATOR = new Comparator<WFProduct>() {
        @Override
        public int compare(WFProduct lhs, WFProduct rhs) {
            int result;

            if (lhs == null && rhs == null) {
                result = 0;
            } else if (lhs == null) {
                result = 1;
            } else if (rhs == null) {
                result = -1;
            } else if (lhs.getStorePriority() > rhs.getStorePriority()) {
                result = 1;
            } else if (lhs.getStorePriority() == rhs.getStorePriority()) {
                result = 0;
            } else {
                result = -1;
            }

            return result;
        }
    };

    private final String mProductId;

    private boolean mSale;

    private boolean mHidden;

    private boolean mHot;

    private String mStoreImageUrl;

    private final String mName;

    private final String mDescription;

    private int mStorePriority;

    protected WFProduct(String productId, String storeImageUrl, String name, String description, int storePriority, boolean hot, boolean sale, boolean hidden) {
        mProductId = productId;
        mStoreImageUrl = storeImageUrl;
        mName = name;
        mDescription = description;
        mStorePriority = storePriority;
        mHot = hot;
        mSale = sale;
        mHidden = hidden;
    }

    public String getProductId() {
        return mProductId;
    }

    public boolean isHot() {
        return mHot;
    }

    public boolean isSale() {
        return mSale;
    }

    public boolean isHidden() {
        return mHidden;
    }

    public String getStoreImageUrl() {
        return mStoreImageUrl;
    }

    public String getName() {
        return mName;
    }

    public String getDescription() {
        return mDescription;
    }

    public int getStorePriority() {
        return mStorePriority;
    }

    @Override
    public String toString() {
        // The extension is added after ", " only when it is non-null and not blank; otherwise the
        // last format slot gets an empty string, so the output ends with the hidden flag.
        String stringExtension = toStringExtension();
        return String.format(
                "<%s: (id:%s, imageUrl:%s, priority:%s, hot:%s, sale:%s, hidden:%s%s)>",
                this.getClass().getName(),
                this.mProductId,
                this.mStoreImageUrl,
                Integer.toString(this.mStorePriority),
                Boolean.toString(this.mHot),
                Boolean.toString(this.mSale),
                Boolean.toString(this.mHidden),
                stringExtension != null && stringExtension.trim().length() > 0 ? String.format(", %s", stringExtension) : "");
    }

    /**
     * Return null or blank text to add nothing to toString.
     */
    protected abstract String toStringExtension();
}
