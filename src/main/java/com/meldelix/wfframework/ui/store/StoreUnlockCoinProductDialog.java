/*
 * Asks the user to confirm spending coins on a coin product, showing its cost, image, description
 * and the bank balance passed in by the caller. The whole layout is built and wired in the
 * constructor, and onCreate then stretches the window to fill the screen. Only the OK button
 * reaches the StoreView listener. It either reports that there are too few coins or requests the
 * unlock and closes the dialog.
 */
package com.meldelix.wfframework.ui.store;

import android.app.Dialog;
import android.content.Context;
import android.graphics.Bitmap;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.View;
import android.view.WindowManager;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.TextView;

import com.meldelix.toybox.Toybox;
import com.meldelix.wfframework.R;
import com.meldelix.wfframework.payments.WFCoinProduct;

public class StoreUnlockCoinProductDialog extends Dialog {

  /**
   * Balance captured when the dialog is built. The OK check compares against this snapshot and
   * never re-reads the user's coins.
   */
  private final long mBankCoinValue;
  private final StoreView.StoreViewListener mStoreViewListener;
  private final WFCoinProduct mCoinProduct;

  /**
   * Constructor
   * @param pBankCoinValue Available user bank coin value
   */
  public StoreUnlockCoinProductDialog(Context pContext, WFCoinProduct pCoinProduct, long pBankCoinValue,
      StoreView.StoreViewListener pStoreViewListener) {
    super(pContext, R.style.Theme_Dialog_Floating);

    mBankCoinValue = pBankCoinValue;
    mStoreViewListener = pStoreViewListener;
    mCoinProduct = pCoinProduct;

    // Inflated with no parent because the root is handed to setContentView at the end of the
    // constructor.
    View lRoot = getLayoutInflater().inflate(R.layout.store_unlock_coinproduct_dialog, null);

    TextView coinCostTextView = (TextView) lRoot.findViewById(R.id.store_unlock_coinproduct_dialog_unlock_coin_cost_value_textview);
    coinCostTextView.setText(String.valueOf(mCoinProduct.getCoinCost()));

    TextView bankCoinValueTextView = (TextView) lRoot.findViewById(R.id.store_unlock_coinproduct_dialog_unlock_bank_coin_value_text);
    bankCoinValueTextView.setText(String.valueOf(mBankCoinValue));

    ImageView productImageView = (ImageView) lRoot.findViewById(R.id.store_unlock_coinproduct_dialog_product_icon_imageview);

    // The bitmap is looked up through the Toybox asset manager by the product's store image URL.
    // When the lookup returns null, the icon view is removed rather than left blank.
    Bitmap productImage = Toybox.getAssetManager().getBitmapAsset(mCoinProduct.getStoreImageUrl());
    if (productImage != null) {
      productImageView.setImageBitmap(productImage);
    } else {
      productImageView.setVisibility(View.GONE);
    }

    TextView descriptionTextView = (TextView) lRoot.findViewById(R.id.store_unlock_coinproduct_dialog_product_description_textview);
    // TextUtils.isEmpty treats null and "" alike, so both fall back to the generic description
    // string.
    if (TextUtils.isEmpty(mCoinProduct.getDescription())) {
      descriptionTextView.setText(getContext().getString(R.string.txt_store_unlock_coinproduct_dialog_description));
    } else {
      descriptionTextView.setText(mCoinProduct.getDescription());
    }

    ImageView cancelButton = (ImageView)lRoot.findViewById(R.id.store_unlock_coinproduct_dialog_cancel_imageview);
    cancelButton.setOnClickListener(new View.OnClickListener() {

      @Override
      public void onClick(View pView) {
        dismiss();
      }
    });

    Button okButton = (Button)lRoot.findViewById(R.id.store_unlock_coinproduct_dialog_ok_button);
    okButton.setOnClickListener(new View.OnClickListener() {

      @Override
      public void onClick(View pView) {

        // Equal values pass. A cost of 30 against a balance of 30 requests the unlock and
        // dismisses. A cost of 50 against 30 calls onDisplayNotEnoughCoinsDialog and leaves this
        // dialog open.
        if (StoreUnlockCoinProductDialog.this.mCoinProduct.getCoinCost() > StoreUnlockCoinProductDialog.this.mBankCoinValue) {
          StoreUnlockCoinProductDialog.this.mStoreViewListener.onDisplayNotEnoughCoinsDialog();
        } else {
          StoreUnlockCoinProductDialog.this.mStoreViewListener.onUnlockRequested(mCoinProduct);
          dismiss();
        }
      }
    });

    // This button only dismisses, the same as cancel; it notifies no listener.
    Button getCoinsButton = (Button)lRoot.findViewById(R.id.store_unlock_coinproduct_dialog_get_coins_button);
    getCoinsButton.setOnClickListener(new View.OnClickListener() {

      @Override
      public void onClick(View pView) {
        dismiss();
      }
    });

    setContentView(lRoot);
  }

  @Override
  protected void onCreate(Bundle pSavedInstanceState) {
    super.onCreate(pSavedInstanceState);

    // Copying the current attributes first keeps the theme's window settings and overrides only
    // width and height, so the floating dialog covers the whole screen.
    WindowManager.LayoutParams lWindowParams = new WindowManager.LayoutParams();
    lWindowParams.copyFrom(getWindow().getAttributes());
    lWindowParams.width = WindowManager.LayoutParams.FILL_PARENT;
    lWindowParams.height = WindowManager.LayoutParams.FILL_PARENT;

    getWindow().setAttributes(lWindowParams);
  }
}
