/*
 * Lists store products through a StoreAdapter and turns row taps into purchase or unlock flows.
 * setProducts must run before setPurchasedProductIds or refresh because it creates the adapter,
 * and a listener must be set before rows are tapped. Taps dispatch on the product's runtime type:
 * coin packs go straight to the listener, coin products open StoreUnlockCoinProductDialog, and
 * packages request purchase unless the inventory center already lists them.
 */
package com.meldelix.wfframework.ui.store;

import android.app.Dialog;
import android.content.Context;
import android.util.AttributeSet;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ListView;

import com.meldelix.wfframework.WFFramework;
import com.meldelix.wfframework.payments.WFCoinPack;
import com.meldelix.wfframework.payments.WFCoinProduct;
import com.meldelix.wfframework.payments.WFCoinProductPackage;
import com.meldelix.wfframework.payments.WFProduct;

import java.util.ArrayList;
import java.util.List;
import java.util.Set;

/**
 * This view shows a list of WFProduct objects using a StoreAdapter.
 */
public class StoreView extends ListView {

  private StoreViewListener mStoreViewListener;
  private List<WFProduct> mProducts;
  private StoreAdapter mAdapter;

  /**
   * Types are tested in the order WFCoinPack, WFCoinProduct, WFCoinProductPackage. A product of
   * any other type is ignored on tap.
   */
  private final OnItemClickListener mOnItemClickListener = new OnItemClickListener() {

    @Override
    public void onItemClick(AdapterView<?> pParent, View pView, int pPosition, long pId) {
      WFProduct product = mAdapter.getItem(pPosition);
      if (product instanceof WFCoinPack) {
        onCoinPackClicked((WFCoinPack)product);
      } else if (product instanceof WFCoinProduct) {
        onCoinProductClicked((WFCoinProduct)product);
      } else if (product instanceof WFCoinProductPackage) {
        onCoinProductPackageClicked((WFCoinProductPackage)product);
      }
    }
  };

  public StoreView(Context pContext) {
    super(pContext);
    init();
  }

  public StoreView(Context pContext, AttributeSet pAttrs) {
    super(pContext, pAttrs);
    init();
  }

  public StoreView(Context pContext, AttributeSet pAttrs, int pDefStyle) {
    super(pContext, pAttrs, pDefStyle);
    init();
  }

  private void init() {
    // The transparent selector removes the pressed-row highlight. Every constructor calls init, so
    // the selector and click listener are set however the view is created.
    setSelector(android.R.color.transparent);
    setOnItemClickListener(mOnItemClickListener);
  }

  public StoreViewListener getStoreViewListener() {
    return mStoreViewListener;
  }

  public void setStoreViewListener(StoreViewListener pStoreViewListener) {
    mStoreViewListener = pStoreViewListener;
  }

  public List<WFProduct> getProducts() {
    return mProducts;
  }

  public void setProducts(List<? extends WFProduct> pProducts, Set<String> pPurchasedProductIds) {
    // Copies the caller's list, so later changes to that list do not reach the adapter. Each call
    // builds a fresh adapter, replacing the previous one and its purchased IDs.
    mProducts = new ArrayList<WFProduct>(pProducts);
    mAdapter = new StoreAdapter(getContext(), mProducts, pPurchasedProductIds);
    setAdapter(mAdapter);
  }

  public void setPurchasedProductIds(Set<String> pPurchasedProductIds) {
    // mAdapter is assigned only in setProducts, so this method and refresh need that call first.
    mAdapter.setPurchasedProductIds(pPurchasedProductIds);
  }
  
  public void refresh() {
    mAdapter.notifyDataSetChanged();
  }

  /**
   * Check against inventory center to see whether a product is purchased or not
   */
  private static boolean isPurchased(WFProduct product) {
    // Ownership here comes from the inventory center, separately from the purchased ID set handed
    // to the adapter.
    return WFFramework.getInventoryCenter().isInventoryItemAvailable(product.getProductId());
  }

  public void onCoinPackClicked(WFCoinPack pCoinPack) {
    // Coin packs go to the listener with no ownership check.
    mStoreViewListener.onPurchaseRequested(pCoinPack);
  }

  /**
   * Handles a click on a coin product in the list
   */
  public void onCoinProductClicked(WFCoinProduct pCoinPoduct) {
    boolean isPurchased = isPurchased(pCoinPoduct);
    if (!isPurchased || pCoinPoduct.isSingleUse()) {
      // Only present the dialog if the user hasn't already purchased it or if it can be purchased multiple times
      long bankCoinValue = WFFramework.getUserCenter().getCurrentUser().getCoin();
      Dialog unlockDialog = new StoreUnlockCoinProductDialog(getContext(), pCoinPoduct, bankCoinValue, mStoreViewListener);
      unlockDialog.show();
    }
  }

  /**
   * Handles a click on a coin product package in the list
   */
  public void onCoinProductPackageClicked(WFCoinProductPackage pCoinProductPackage) {
    boolean isPurchased = isPurchased(pCoinProductPackage);
    if (!isPurchased) {
      // Only request the purchase if the user hasn't already purchased it
      mStoreViewListener.onPurchaseRequested(pCoinProductPackage);
    }
  }

  /**
   * The two onPurchaseRequested overloads are chosen at compile time from the argument's static
   * type, which the click handlers fix by casting.
   */
  public interface StoreViewListener {
    void onPurchaseRequested(WFCoinPack pCoinPack);
    void onUnlockRequested(WFCoinProduct pCoinProduct);
    void onPurchaseRequested(WFCoinProductPackage pCoinProductPackage);
    void onDisplayNotEnoughCoinsDialog();
  }
}
