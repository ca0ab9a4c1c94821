/*
 * Backs a list of store products with StoreProductView rows. The constructor copies the product
 * list, dropping hidden products the user has not bought, and keeps the purchased-id set that
 * getView uses to mark rows; setPurchasedProductIds swaps that set and redraws. getView fills a
 * row by product type: coin packs get a bundled drawable chosen from the number after the last dot
 * of their id, while coin products and packages get an asset bitmap from a small soft-reference
 * cache.
 */
package com.meldelix.wfframework.ui.store;

import android.content.Context;
import android.graphics.Bitmap;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;

import com.meldelix.toybox.Toybox;
import com.meldelix.wfframework.R;
import com.meldelix.wfframework.payments.WFCoinPack;
import com.meldelix.wfframework.payments.WFCoinProduct;
import com.meldelix.wfframework.payments.WFCoinProductPackage;
import com.meldelix.wfframework.payments.WFProduct;

import java.lang.ref.SoftReference;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Set;

public class StoreAdapter extends BaseAdapter
{
  /**
   * Cap on cache entries; once a put makes the map larger than this, the oldest inserted entry is
   * dropped.
   */
  private static final int BITMAP_CACHE_SIZE = 15;

  private final Context mContext;
  /**
   * Keyed by product id; soft references let the runtime reclaim bitmaps under memory pressure, so
   * a key that is present can still yield null.
   */
  private final LinkedHashMap<String, SoftReference<Bitmap>> mBitmapCache;
  private final List<WFProduct> mProducts;
  private Set<String> mPurchasedProductIds;

  public StoreAdapter(Context pContext, List<WFProduct> pProducts, Set<String> pPurchasedProductIds)
  {
    mContext = pContext.getApplicationContext();
    mBitmapCache = new LinkedHashMap<String, SoftReference<Bitmap>>();
    if (pProducts == null)
    {
      mProducts = new ArrayList<WFProduct>(0);
    }
    else
    {
      mProducts = new ArrayList<WFProduct>(pProducts);
      // Loops over the caller's list while removing from the copy, so removal does not disturb the
      // loop; remove(Object) drops the first equal element.
      for (WFProduct product : pProducts)
      {
        if (product.isHidden() && !pPurchasedProductIds.contains(product.getProductId()))
        {
          // We don't want hidden products that haven't been purchased to show in the store listing
          mProducts.remove(product);
        }
      }
    }
    mPurchasedProductIds = pPurchasedProductIds;
  }

  public List<WFProduct> getProducts()
  {
    return mProducts;
  }

  public void addProducts(List<WFProduct> products)
  {
    // Appends the products as given; unlike the constructor, it applies no hidden-product filter
    // and does not call notifyDataSetChanged.
    mProducts.addAll(products);
  }

  public void setPurchasedProductIds(Set<String> pPurchasedProductIds)
  {
    mPurchasedProductIds = pPurchasedProductIds;
    notifyDataSetChanged();
  }

  @Override
  public boolean hasStableIds()
  {
    return true;
  }

  @Override
  public int getCount()
  {
    return mProducts.size();
  }

  @Override
  public WFProduct getItem(int pPosition)
  {
    return mProducts.get(pPosition);
  }

  @Override
  public long getItemId(int pPosition)
  {
    // Derives the id from the product id, so a product keeps its id when the list changes, as
    // hasStableIds promises.
    return getItemId(getItem(pPosition));
  }

  @Override
  public View getView(int pPosition, View pConvertView, ViewGroup pParent)
  {
    StoreProductView view;
    if (pConvertView == null)
    {
      view = new StoreProductView(mContext);
    }
    else
    {
      view = (StoreProductView) pConvertView;
    }
    WFProduct product = getItem(pPosition);
    if (product instanceof WFCoinPack)
    {
      WFCoinPack coinPack = (WFCoinPack) product;
      int coinPackResourceId = getCoinPackResourceId(coinPack);
      view.setCoinPack(coinPack, coinPackResourceId);
    }
    else if (product instanceof WFCoinProduct || product instanceof WFCoinProductPackage)
    {
      Bitmap productImage = null;
      // Both checks are needed because the key can remain after its bitmap was reclaimed; in that
      // case the asset is loaded again.
      if (mBitmapCache.containsKey(product.getProductId()) && mBitmapCache.get(product.getProductId()).get() != null)
      {
        //noinspection ConstantConditions,RedundantCast
        productImage = mBitmapCache.get(product.getProductId()).get();
      }
      else
      {
        productImage = Toybox.getAssetManager().getBitmapAsset(product.getStoreImageUrl());
        if (productImage != null)
        {
          // Putting a key that already exists keeps its original insertion position, so a reloaded
          // bitmap is not counted as the newest entry when evicting.
          mBitmapCache.put(product.getProductId(), new SoftReference<Bitmap>(productImage));
          if (mBitmapCache.size() > StoreAdapter.BITMAP_CACHE_SIZE)
          {
            // The key set iterates in insertion order, so its first key is the oldest entry; for
            // example, the 16th distinct put evicts the first.
            mBitmapCache.remove(mBitmapCache.keySet().iterator().next());
          }
        }
      }

      boolean purchased = mPurchasedProductIds.contains(product.getProductId());
      if (product instanceof WFCoinProduct)
      {
        view.setCoinProduct((WFCoinProduct) product, productImage, purchased);
      }
      else if (product instanceof WFCoinProductPackage)
      {
        view.setCoinProductPackage((WFCoinProductPackage) product, productImage, purchased);
      }
    }
    return view;
  }

  private static int getCoinPackResourceId(WFCoinPack pCoinPack)
  {
    String productId = pCoinPack.getProductId();
    // Example: an id ending in ".3" gives substring "3", coinPackId 3 and store_coinpack_3; an id
    // with no dot throws here, and a non-numeric suffix makes Integer.valueOf throw
    // NumberFormatException.
    int lastIndexOfDot = productId.lastIndexOf(".");
    if (lastIndexOfDot == -1)
    {
      throw new IllegalArgumentException("Could not find a dot in the " + WFCoinPack.class.getSimpleName() + " productId: '" + productId + "'.");
    }

    int coinPackId = Integer.valueOf(productId.substring(lastIndexOfDot + 1));
    int coinPackResourceId;
    switch (coinPackId)
    {
      case 7:
        coinPackResourceId = R.drawable.store_coinpack_7;
        break;
      case 6:
        coinPackResourceId = R.drawable.store_coinpack_6;
        break;
      case 5:
        coinPackResourceId = R.drawable.store_coinpack_5;
        break;
      case 1:
        coinPackResourceId = R.drawable.store_coinpack_1;
        break;
      case 2:
        coinPackResourceId = R.drawable.store_coinpack_2;
        break;
      case 3:
        coinPackResourceId = R.drawable.store_coinpack_3;
        break;
      case 4:
        coinPackResourceId = R.drawable.store_coinpack_4;
        break;
      // Numbers outside 1 to 7 have no drawable.
      default:
        throw new IllegalArgumentException();
    }
    return coinPackResourceId;
  }

  public static long getItemId(WFProduct pProduct)
  {
    return pProduct.getProductId().hashCode();
  }
}
