/*
 * Implements the purchase center by forwarding each store query and purchase to the framework's
 * remote service. Each call wraps the caller's callback in a WFDefaultRemoteServiceCallback: its
 * onPostExecute hook post-processes the result, and its onComplete passes the result on to the
 * caller. init must run first, because most calls use the stored Context for the remote service,
 * error strings and dialogs. Purchases change the local inventory and the current user's coin
 * balance only when the result names the current user. The class also decides from the app SKU and
 * Android API level whether in-app billing is offered.
 */
package com.meldelix.wfframework.payments;

import android.content.Context;
import android.os.Build;

import com.meldelix.toybox.Toybox;
import com.meldelix.wfframework.R;
import com.meldelix.wfframework.WFApplication;
import com.meldelix.wfframework.WFFramework;
import com.meldelix.wfframework.appmodel.WFAppModelErrorCode;
import com.meldelix.wfframework.appmodel.WFCallback;
import com.meldelix.wfframework.appmodel.WFDefaultRemoteServiceCallback;
import com.meldelix.wfframework.datamodel.WFBuyCoinProductPackageResult;
import com.meldelix.wfframework.datamodel.WFBuyCoinProductResult;
import com.meldelix.wfframework.datamodel.WFInventoryItem;
import com.meldelix.wfframework.remoteservice.ThreadMode;
import com.meldelix.wfframework.remoteservice.WFRemoteServiceCallback;
import com.meldelix.wfframework.remoteservice.WFRemoteServiceErrorCode;
import com.meldelix.wfframework.ui.dialog.DialogIdDialogFragment;
import com.meldelix.wfframework.ui.dialog.WFNewAlertDialogFragment;

import java.util.Collections;
import java.util.List;

public class WFDefaultPurchaseCenter implements WFPurchaseCenter {
	
	/**
	 * Null until init runs; the callbacks, error messages and dialog builder read it.
	 */
	private Context mContext = null;

	@Override
	public void init(Context context) {
		mContext = context;
	}

	public void restorePurchases() {
	}

	@Override
	public void getCoinPacks(final WFCallback<List<WFCoinPack>> innerCallback) {
		// Leaves the list in the order the remote service returned it; only getCoinProducts sorts.
		WFRemoteServiceCallback<List<WFCoinPack>> outerCallback = new WFDefaultRemoteServiceCallback<List<WFCoinPack>, List<WFCoinPack>>(mContext, innerCallback) {
			@Override
			public void onPostExecute(int transactionId, List<WFCoinPack> result) {
			}

			public void onComplete(int transactionId, List<WFCoinPack> result) {
				mCallback.onComplete(result);
			}
		};
		WFFramework.getRemoteService().getCoinPacks(mContext, outerCallback, ThreadMode.BackgroundThreadCallbackToUI);
	}

	@Override
	public void getCoinProducts(final WFCallback<List<WFCoinProduct>> innerCallback) {
		WFRemoteServiceCallback<List<WFCoinProduct>> outerCallback = new WFDefaultRemoteServiceCallback<List<WFCoinProduct>, List<WFCoinProduct>>(mContext, innerCallback) {
			@Override
			public void onPostExecute(int transactionId, List<WFCoinProduct> result) {
				// Handle sorting here so all classes using this will get sorted list
				Collections.sort(result, WFProduct.STORE_PRIORITY_COMPARATOR);
			}

			public void onComplete(int transactionId, List<WFCoinProduct> result) {
				mCallback.onComplete(result);
			}
		};
		WFFramework.getRemoteService().getCoinProducts(mContext, outerCallback, ThreadMode.BackgroundThreadCallbackToUI);
	}

	@Override
	public void getCoinProductPackages(final WFCallback<List<WFCoinProductPackage>> innerCallback) {
		final WFRemoteServiceCallback<List<WFCoinProductPackage>> outerCallback = new WFDefaultRemoteServiceCallback<List<WFCoinProductPackage>, List<WFCoinProductPackage>>(mContext, innerCallback) {
			@Override
			public void onPostExecute(int transactionId, List<WFCoinProductPackage> result) {
			}

			public void onComplete(int transactionId, List<WFCoinProductPackage> result) {
				mCallback.onComplete(result);
			}
		};
		WFFramework.getRemoteService().getCoinProductPackages(mContext, outerCallback, ThreadMode.BackgroundThreadCallbackToUI);
	}

    @Override
	public void purchaseCoinProduct(String productId, final WFCallback<WFBuyCoinProductResult> innerCallback) {
		WFRemoteServiceCallback<WFBuyCoinProductResult> outerCallback = new WFDefaultRemoteServiceCallback<WFBuyCoinProductResult, WFBuyCoinProductResult>(mContext, innerCallback) {
			@Override
			public void onPostExecute(int transactionId, WFBuyCoinProductResult result) {
				// Applies the purchase locally only when the server's user id matches the current
				// user. Otherwise the caller gets CouldntIdentifyPurchaseUser, and no inventory or
				// coins change.
				if (result.getUserId() == WFFramework.getUserCenter().getCurrentUser().getServerId()) {
					// Merges into any existing stack with the same key: owning 3 and buying 2
					// removes the old item and adds one item with count 5.
					int count = result.getInventoryQuantity();
					List<WFInventoryItem> allItems = WFFramework.getLocalStorage().getInventoryItems();
					for (WFInventoryItem item : allItems) {
						if (item.getKey().equals(result.getProductKey())) {
							count += item.getCount();
							// Removing during the for-each works only because the break ends
							// iteration before the iterator is used again.
							allItems.remove(item);
							break;
						}
					}
					allItems.add(new WFInventoryItem(result.getProductKey(), count));
					// Writes the whole merged list back as the stored inventory, then sets the
					// coins to the server's balance instead of adjusting the local figure.
					WFFramework.getLocalStorage().replaceCurrentUserInventory(allItems);
					WFFramework.getUserCenter().setCurrentUserCoins(result.getCoinBalance());
				} else {
					mCallback.onError(WFAppModelErrorCode.CouldntIdentifyPurchaseUser, mContext.getString(R.string.error_code_couldnt_identify_purchase_user));
				}
			}

			public void onComplete(int transactionId, WFBuyCoinProductResult result) {
				mCallback.onComplete(result);
			}
		};
		WFFramework.getRemoteService().buyCoinProduct(mContext, productId, outerCallback, ThreadMode.BackgroundThreadCallbackToUI);
	}

	@Override
	public void purchaseCoinProductPackage(String productPackageId, final WFCallback<WFBuyCoinProductPackageResult> innerCallback) {
		WFRemoteServiceCallback<WFBuyCoinProductPackageResult> outerCallback = new WFDefaultRemoteServiceCallback<WFBuyCoinProductPackageResult, WFBuyCoinProductPackageResult>(mContext, innerCallback) {
			@Override
			public void onPostExecute(int transactionId, WFBuyCoinProductPackageResult result ) {
				// Uses the same user check as single-product purchases, with the branches in the
				// opposite order.
				if (result.getUserId() != WFFramework.getUserCenter().getCurrentUser().getServerId()) {
					mCallback.onError(WFAppModelErrorCode.CouldntIdentifyPurchaseUser, mContext.getString(R.string.error_code_couldnt_identify_purchase_user));
				}
				else {
					List<WFCoinProductPackage.ProductSummary> purchasedProducts = result.getPurchasedProducts();
					// A null or empty purchased list skips the inventory write but still updates
					// the coin balance.
					if (purchasedProducts != null && purchasedProducts.size() > 0) {
						List<WFInventoryItem> allItems = WFFramework.getLocalStorage().getInventoryItems();
						for (WFCoinProductPackage.ProductSummary purchasedProduct : purchasedProducts) {
							int count = purchasedProduct.getQuantity();
							// Summaries with zero or negative quantity are ignored. Positive ones
							// merge by product id: an existing 4 plus a granted 1 becomes one item
							// with count 5.
							if (count > 0) {
								for (WFInventoryItem item : allItems) {
									if ( item.getKey().equals(purchasedProduct.getProductId()) ) {
										count += item.getCount();
										allItems.remove(item);
										break;
									}
								}
								allItems.add(new WFInventoryItem(purchasedProduct.getProductId(), count));
							}
						}
						WFFramework.getLocalStorage().replaceCurrentUserInventory(allItems);
					}
					WFFramework.getUserCenter().setCurrentUserCoins(result.getCoinBalance());
				}
			}
			public void onComplete(int transactionId, WFBuyCoinProductPackageResult result) {
				mCallback.onComplete(result);
			}
		};
		WFFramework.getRemoteService().buyCoinProductPackage(mContext, productPackageId, outerCallback, ThreadMode.BackgroundThreadCallbackToUI);
	}

    /**
     * Any inventory entry whose key equals the product id counts as a past purchase. It reads
     * through the inventory center and returns false for a null id.
     */
    public boolean hasPreviouslyPurchased(String productId) {
        if (productId != null) {
            for (WFInventoryItem inventoryItem : WFFramework.getInventoryCenter().getInventoryItems()) {
                if (productId.equals(inventoryItem.getKey())) {
                    return true;
                }
            }
        }
        return false;
    }

	@Override
	public boolean supportsInAppBilling() {
		// AmazonAppstoreFree and ATTPreloadFree keep the default true. The Google Play SKUs need
		// API level 8 or higher. Any other SKU returns false.
		boolean supportsInAppBilling = true;
		switch (WFApplication.getAppSku(mContext)) {
			case AmazonAppstoreFree:
			case ATTPreloadFree: {
				break;
			}
			case GooglePlayStoreFree: 
			case GooglePlayStorePaid: {
				int localApiLevel = Build.VERSION.SDK_INT;
				if (localApiLevel < 8) {
					// API 7 stays true only when the coin-store-2-1-enabled feature is active. API
					// 7 without the feature, or any level below 7, becomes false.
					if (localApiLevel != 7 || !Toybox.getFeatureManager().isActive("coin-store-2-1-enabled")) {
						supportsInAppBilling = false;
					}
				}
				break;
			}
			default: {
				supportsInAppBilling = false;
				break;
			}
		}
		return supportsInAppBilling;
	}

	@Override
	public DialogIdDialogFragment getCoinPurchaseUnsupportedDialog(int dialogId) {
		// Builds a cancelable alert with one OK button under the given dialog id, for when billing
		// is unsupported.
		WFNewAlertDialogFragment.Builder builder = new WFNewAlertDialogFragment.Builder(mContext, dialogId);
		builder.setTitle(R.string.txt_coin_purchase_unavailable_title);
		builder.setMessage(R.string.txt_coin_purchase_unavailable_message);
		builder.setPositiveButton(R.string.btn_ok);
		builder.setCancelable(true);
		return builder.create();
	}

	@Override
	public void verifyAmazonAppstorePurchase(Context context, String itemSku, String purchaseRequestId, String userId, String purchaseToken, final WFCallback<Boolean> innerCallback) {
		// Uses the context passed in rather than the one from init, and passes the verification
		// result to the caller unchanged.
		WFRemoteServiceCallback<Boolean> outerCallback = new WFDefaultRemoteServiceCallback<Boolean, Boolean>(context, innerCallback) {
			@Override
			public void onPostExecute(int transactionId, Boolean result) {
			}

			public void onComplete(int transactionId, Boolean result) {
				mCallback.onComplete(result);
			}
		};
		// The SKU, request id, user id and token go to the server as given; no local check is made
		// here.
		WFFramework.getRemoteService().verifyAmazonAppstorePurchase(context, itemSku, purchaseRequestId, userId, purchaseToken, outerCallback, ThreadMode.BackgroundThreadCallbackToUI);
	}

	@Override
	public void initiateAttStorePurchase(Context context, String itemSku, String phoneNumber, final WFCallback<Boolean> innerCallback) {
		WFRemoteServiceCallback<Boolean> outerCallback = new WFDefaultRemoteServiceCallback<Boolean, Boolean>(context, innerCallback) {
			@Override
			public void onPostExecute(int transactionId, Boolean result) {
			}

			@Override
			public void onComplete(int transactionId, Boolean result) {
				mCallback.onComplete(result);
			}
			
			public void onError(int requestId, WFRemoteServiceErrorCode errorCode, String errorMessage) {
				// A sent SMS validation request is reported to the callback as its own error code.
				if (!notifyCallbackOnError(errorCode, WFRemoteServiceErrorCode.AttSmsValidationRequestSent, WFAppModelErrorCode.AttSmsValidationRequestSent, WFAppModelErrorCode.AttSmsValidationRequestSent.name())) {
					// Nothing was called, do standard error handling
					super.onError(requestId, errorCode, errorMessage);
					return;
				}
			}
		};
		WFFramework.getRemoteService().initiateAttStorePurchase(context, itemSku, phoneNumber, outerCallback, ThreadMode.BackgroundThreadCallbackToUI);
	}

}
