/*
 * Abstracts store billing: setup, restoring and checking earlier purchases, listing coin packs,
 * products and packages, buying coin products and packages, and the Att store and Amazon Appstore
 * purchase flows. Results of the list, buy and store calls arrive later through a WFCallback
 * rather than as return values; only the billing-support check, the previous-purchase check and
 * the unsupported-purchase dialog return directly.
 */
package com.meldelix.wfframework.payments;

import android.content.Context;

import com.meldelix.wfframework.appmodel.WFCallback;
import com.meldelix.wfframework.datamodel.WFBuyCoinProductPackageResult;
import com.meldelix.wfframework.datamodel.WFBuyCoinProductResult;
import com.meldelix.wfframework.ui.dialog.DialogIdDialogFragment;

import java.util.List;

public interface WFPurchaseCenter {

    public abstract void init(Context context);

    public abstract boolean supportsInAppBilling();

    public abstract void restorePurchases();

    public abstract boolean hasPreviouslyPurchased(String productId);

    public abstract void getCoinPacks(WFCallback<List<WFCoinPack>> callback);

    public abstract void getCoinProducts(WFCallback<List<WFCoinProduct>> callback);

    public abstract void getCoinProductPackages(WFCallback<List<WFCoinProductPackage>> callback);

    /**
     * Returns a dialog fragment for when a coin purchase cannot be made, built from the coin cost
     * passed in.
     */
    public abstract DialogIdDialogFragment getCoinPurchaseUnsupportedDialog(int coinCost);

    public abstract void purchaseCoinProduct( String productId, WFCallback<WFBuyCoinProductResult> callback);

    public abstract void purchaseCoinProductPackage(String productPackageId, WFCallback<WFBuyCoinProductPackageResult> callback);

    /**
     * Both store flows report only a Boolean outcome through their callback.
     */
    public abstract void initiateAttStorePurchase(Context context, String productId, String productName, WFCallback<Boolean> callback);

    public abstract void verifyAmazonAppstorePurchase(Context context,
                                                      String userId,
                                                      String sku,
                                                      String receiptId,
                                                      String token,
                                                      WFCallback<Boolean> callback);
}
