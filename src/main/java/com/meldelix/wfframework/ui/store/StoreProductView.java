/*
 * Fills one store row from a coin pack, a coin product or a coin product package, each through its
 * own setter that writes into the image, description, price and badge views looked up once in the
 * constructor. Coin packs show their pack size on the price line, coin products show a coin cost
 * with an optional struck-through old price, and packages show a store price. The two setters that
 * take a purchased flag hide the price and every badge when the item counts as owned.
 */
package com.meldelix.wfframework.ui.store;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Paint;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.meldelix.wfframework.R;
import com.meldelix.wfframework.payments.WFCoinPack;
import com.meldelix.wfframework.payments.WFCoinProduct;
import com.meldelix.wfframework.payments.WFCoinProductPackage;

/**
 * This view is used to display a single store product: a WFCoinPack, a WFCoinProduct
 * or a WFCoinProductPackage.
 */
public class StoreProductView extends RelativeLayout {
  
  /**
   * Product artwork. Coin packs set it from a resource id; the other two types set it from a
   * bitmap supplied by the caller.
   */
  private final ImageView mImageView;
  private final TextView mDescriptionTextView;
  private final TextView mPriceTextView;
  /**
   * Pre-discount price. Only coin products that are on sale show it.
   */
  private final TextView mOldPriceTextView;
  /**
   * Coin icon beside the price. It is hidden for coin packs, whose price line carries the pack
   * size rather than a coin cost.
   */
  private final ImageView mCoinImageView;
  private final ImageView mSaleImageView;
  private final ImageView mNewImageView;
  private final ImageView mHotImageView;
  
  public StoreProductView(Context pContext) {
    super(pContext);
    
    // Inflates the layout into this RelativeLayout itself, so the findViewById calls below search
    // its new children and must come after this call.
    LayoutInflater.from(getContext()).inflate(R.layout.store_product_view, this);
    
    mImageView = (ImageView) findViewById(R.id.store_product_view_product_imageview);
    mDescriptionTextView = (TextView) findViewById(R.id.store_product_view_product_description_textview);
    mPriceTextView = (TextView) findViewById(R.id.store_product_view_product_price_textview);
    mOldPriceTextView = (TextView) findViewById(R.id.store_product_view_product_price_old_textview);
    // OR-ing the flag keeps the existing paint flags. Because it is set once here, any old price
    // shown later is drawn crossed out.
    mOldPriceTextView.setPaintFlags(mOldPriceTextView.getPaintFlags() | Paint.STRIKE_THRU_TEXT_FLAG);
    mCoinImageView = (ImageView) findViewById(R.id.store_product_view_product_price_coin_imageview);
    mSaleImageView = (ImageView) findViewById(R.id.store_product_view_product_sale_imageview);
    mNewImageView = (ImageView) findViewById(R.id.store_product_view_product_new_imageview);
    mHotImageView = (ImageView) findViewById(R.id.store_product_view_product_hot_imageview);
  }
  
  /**
   * Shows a coin pack. The pack size is formatted through the coinpack price string, the coin
   * icon, old price and New badge are hidden, and the Hot and Sale badges follow the pack's flags.
   */
  public void setCoinPack(WFCoinPack pCoinPack, int pProductResourceId) {
    mImageView.setImageResource(pProductResourceId);
    mDescriptionTextView.setText(pCoinPack.getDescription());
    int size = pCoinPack.getPackSize();
    mNewImageView.setVisibility(View.GONE);
    mHotImageView.setVisibility(pCoinPack.isHot() ? View.VISIBLE : View.GONE);
    mCoinImageView.setVisibility(View.GONE);
    mPriceTextView.setText(getContext().getString(R.string.txt_store_product_view_coinpack_price, size));
    mPriceTextView.setTextColor(getContext().getResources().getColor(R.color.store_product_view_product_price_textview));
    mOldPriceTextView.setVisibility(View.GONE);
    mSaleImageView.setVisibility(pCoinPack.isSale() ? View.VISIBLE : View.GONE);
  }
  
  /**
   * Shows a coin-priced product. A purchased product that is not single-use hides its price and
   * every badge. Otherwise the coin cost is shown. A purchased single-use product keeps its price,
   * since it can be unlocked again.
   */
  public void setCoinProduct(WFCoinProduct pCoinProduct, Bitmap pProductImage, boolean pPurchased) {
    mImageView.setImageBitmap(pProductImage);
    mDescriptionTextView.setText(pCoinProduct.getDescription());
    if (pPurchased && !pCoinProduct.isSingleUse()) {
      mCoinImageView.setVisibility(View.GONE);
      mPriceTextView.setVisibility(View.GONE);
      mOldPriceTextView.setVisibility(View.GONE);
      mSaleImageView.setVisibility(View.GONE);
      mNewImageView.setVisibility(View.GONE);
      mHotImageView.setVisibility(View.GONE);
    } else {
      // For example, a cost of 80 and an MSRP of 100 on sale show 100 crossed out beside 80 in the
      // sale color. When the product is not on sale, the MSRP is read but not displayed.
      int price = pCoinProduct.getCoinCost();
      int oldPrice = pCoinProduct.getCoinMsrp();
      mCoinImageView.setVisibility(View.VISIBLE);
      mPriceTextView.setVisibility(View.VISIBLE);
      mPriceTextView.setText(getContext().getString(R.string.txt_store_product_view_coinpack_price, price));
      mHotImageView.setVisibility(pCoinProduct.isHot() ? View.VISIBLE : View.GONE);
      mNewImageView.setVisibility(View.GONE);
      if (pCoinProduct.isSale()) {
        mOldPriceTextView.setVisibility(View.VISIBLE);
        mOldPriceTextView.setText(String.valueOf(oldPrice));
        mPriceTextView.setTextColor(getContext().getResources().getColor(R.color.store_product_view_product_price_textview_sale));
        mSaleImageView.setVisibility(View.VISIBLE);
      } else {
        mOldPriceTextView.setVisibility(View.GONE);
        mPriceTextView.setTextColor(getContext().getResources().getColor(R.color.store_product_view_product_price_textview));
        mSaleImageView.setVisibility(View.GONE);
      }
    }
  }
  
  /**
   * Shows a package priced by getStorePrice, a double, rather than in coins. Any purchase hides
   * the price and badges, with no single-use exception. Hot and New are always hidden, and Sale
   * shows without an old price or sale color.
   */
  public void setCoinProductPackage(WFCoinProductPackage pCoinProductPackage, Bitmap pProductImage, boolean pPurchased) {
    mImageView.setImageBitmap(pProductImage);
    mDescriptionTextView.setText(pCoinProductPackage.getDescription());
    if (pPurchased) {
      mCoinImageView.setVisibility(View.GONE);
      mPriceTextView.setVisibility(View.GONE);
      mOldPriceTextView.setVisibility(View.GONE);
      mSaleImageView.setVisibility(View.GONE);
      mNewImageView.setVisibility(View.GONE);
      mHotImageView.setVisibility(View.GONE);
    } else {
      double price = pCoinProductPackage.getStorePrice();
      mCoinImageView.setVisibility(View.VISIBLE);
      mPriceTextView.setVisibility(View.VISIBLE);
      mPriceTextView.setText(getContext().getString(R.string.txt_store_product_view_coinpack_price, price));
      mPriceTextView.setTextColor(getContext().getResources().getColor(R.color.store_product_view_product_price_textview));
      mNewImageView.setVisibility(View.GONE);
      mHotImageView.setVisibility(View.GONE);
      if (pCoinProductPackage.isSale()) {
        mSaleImageView.setVisibility(View.VISIBLE);
      } else {
        mSaleImageView.setVisibility(View.GONE);
      }
    }
  }
  
}
