/*
 * Represents a bundle of coin products sold as one store item. It carries coin and sale costs,
 * purchase flags, store tab placement, availability dates, a USD cost and the list of
 * ProductSummary entries it contains. The base WFProduct is keyed by the first summary's product
 * id, so the product list must not be empty when constructing. The package's own id is kept
 * separately in mPackageId. The products list is stored as given rather than copied, so the caller
 * and the package hold the same list.
 */
package com.meldelix.wfframework.payments;

import java.util.Date;
import java.util.List;

public class WFCoinProductPackage extends WFProduct implements WFPurchasable {

	private final String mPackageId;
	private final int mCoinCost;
	private final List<ProductSummary> mProducts;
	private int mOnSaleCost;
	private Date mOnSaleUntil;
	private boolean mPurchased;
	private boolean mOneBuy;
	private boolean mIsNew;
	private String mDescriptionImage;
	private String mStoreTab;
	private String mStoreSubtab;
	private final Date mAvailableDate;
	private final Date mAvailableEndDate;
	private String mMtxIdentifier;
	private double mUsdCost;

	public WFCoinProductPackage(String packageId,
			String name, String description, int priority,
			int coinCost, int onSaleCost, boolean onSale,
			Date onSaleUntil, boolean purchased,
			boolean oneBuy, boolean isNew, String descriptionImage,
			String thumbnailImage, String storeTab, String storeSubtab,
			Date availableDate, Date availableEndDate, String mtxIdentifier,
			double usdCost, List<ProductSummary> products) {
		// products.get(0) throws if the list is empty. Hot and hidden are always false, and the
		// sale flag comes from onSale.
		super(products.get(0).getProductId(), thumbnailImage, name, description, priority, false, onSale, false);
		mPackageId = packageId;
		mCoinCost = coinCost;
		mOnSaleCost = onSaleCost;
		mOnSaleUntil = onSaleUntil;
		mPurchased = purchased;
		mOneBuy = oneBuy;
		mIsNew = isNew;
		mDescriptionImage = descriptionImage;
		mStoreTab = storeTab;
		mStoreSubtab = storeSubtab;
		mAvailableDate = availableDate;
		mAvailableEndDate = availableEndDate;
		mMtxIdentifier = mtxIdentifier;
		mUsdCost = usdCost;
		mProducts = products;
	}

	public String getPackageId() {
		return mPackageId;
	}

	public int getCoinCost() {
		return mCoinCost;
	}

	public int getOnSaleCost() {
		return mOnSaleCost;
	}

	public Date getOnSaleUntil() {
		return mOnSaleUntil;
	}

	public boolean isPurchased() {
		return mPurchased;
	}

	public boolean isOneBuy() {
		return mOneBuy;
	}

	public boolean isNew() {
		return mIsNew;
	}

	public String getDescriptionImage() {
		return mDescriptionImage;
	}

	public String getStoreTab() {
		return mStoreTab;
	}

	public String getStoreSubtab() {
		return mStoreSubtab;
	}

	public Date getAvailableDate() {
		return mAvailableDate;
	}

	public Date getAvailableEndDate() {
		return mAvailableEndDate;
	}

	public String getMtxIdentifier() {
		return mMtxIdentifier;
	}

	/**
	 * Returns the USD cost under the same accessor name that WFCoinPack uses for its store price.
	 */
	public double getStorePrice() {
		return mUsdCost;
	}

	public List<ProductSummary> getProducts() {
		return mProducts;
	}
	
	/**
	 * Builds the whole string here, showing the package id rather than the first product's id that
	 * was passed to the base class.
	 */
	@Override
	public String toString() {
		return String.format("<%s: id:%s, name:%s, description:%s, coinCost:%d, products:[%s]>", this.getClass().getName(), this.getPackageId(), this.getName(), this.getDescription(), this.getCoinCost(), this.getProducts().toString());
	}

	@Override
	protected String toStringExtension() {
		return null;
	}
	
	/**
	 * Reads the update date from the first product summary, returning null instead of throwing
	 * when the list is empty.
	 */
	public Date getUpdatedDate()
	{
		Date updateDate = null;
		try {
			updateDate = mProducts.get(0).getUpdatedDate();			
		} catch (IndexOutOfBoundsException ioobe) { }
		
		return updateDate;
	}

	/**
	 * Immutable record of one product inside a package: its id, name, quantity and last update
	 * date. Package purchase results reuse it to report the quantities granted.
	 */
	public static class ProductSummary {

		private final String mProductId;
		private final String mProductName;
		private final int mQuantity;
		private final Date mUpdatedDate;

		//
		// Constructor(s)
		//

		public ProductSummary(String productId, String productName, int quantity, Date updatedDate) {
			mProductId = productId;
			mProductName = productName;
			mQuantity = quantity;
			mUpdatedDate = updatedDate;
		}

		//
		// Public method(s)
		//

		public String getProductId() {
			return mProductId;
		}

		public String getProductName() {
			return mProductName;
		}

		public int getQuantity() {
			return mQuantity;
		}

		public Date getUpdatedDate(){return mUpdatedDate;}
	}
}
