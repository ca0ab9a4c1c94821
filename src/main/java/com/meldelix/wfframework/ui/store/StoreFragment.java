/*
 * Drives the store screen. onCreate starts four requests (coin product packages, coin products,
 * coin packs, current user data); each callback sets its loaded flag and calls onLoad, which
 * clears the loading dialog once all four succeeded and shows a network error when all four
 * failed. Each product list fills its own StoreView inside a ViewFlipper that three buttons switch
 * between. Coin packs need a confirmation dialog whose positive button calls requestPurchase,
 * after which the purchase observer methods show and clear a progress dialog; coin products unlock
 * through the purchase center with their own progress and failure dialogs.
 */
package com.meldelix.wfframework.ui.store;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.AnimationUtils;
import android.widget.TextView;
import android.widget.ViewFlipper;

import com.meldelix.wfframework.R;
import com.meldelix.wfframework.WFApplication;
import com.meldelix.wfframework.WFFramework;
import com.meldelix.wfframework.WFFrameworkConstants;
import com.meldelix.wfframework.appmodel.WFAppModelErrorCode;
import com.meldelix.wfframework.appmodel.WFCallback;
import com.meldelix.wfframework.datamodel.WFBuyCoinProductResult;
import com.meldelix.wfframework.datamodel.WFInventoryItem;
import com.meldelix.wfframework.datamodel.WFUser;
import com.meldelix.wfframework.datamodel.WFUserData;
import com.meldelix.wfframework.payments.WFCoinPack;
import com.meldelix.wfframework.payments.WFCoinProduct;
import com.meldelix.wfframework.payments.WFCoinProductPackage;
import com.meldelix.wfframework.payments.WFPurchaseCenter;
import com.meldelix.wfframework.ui.base.WFBaseFragment;
import com.meldelix.wfframework.ui.base.WFPaymentFragment;
import com.meldelix.wfframework.ui.dialog.DialogIdDialogFragment;
import com.meldelix.wfframework.ui.dialog.WFNewAlertDialogFragment;

import java.util.HashSet;
import java.util.List;
import java.util.Set;

public class StoreFragment extends WFPaymentFragment implements StoreView.StoreViewListener, WFPaymentFragment.PaymentFragmentObserver
{
  //region Fields
  private StoreView mStoreView;
  private StoreView mCoinProductStoreView;
  private StoreView mCoinProductPackageStoreView;

  private TextView mBankCoinValueTextView;
  private ViewFlipper mStoreViewViewFlipper;
  /**
   * Set by onPurchaseRequested(WFCoinPack) and read when the confirmation dialog's positive button
   * is pressed, so it carries the chosen pack across the dialog.
   */
  private WFCoinPack mPurchasedCoinPack;
  private WFPurchaseCenter mPurchaseCenter;

  /**
   * One flag per startup request; each callback sets its flag true on success and false on error,
   * and isLoaded needs all four to be true.
   */
  private boolean mCoinProductsLoaded;
  private boolean mCoinPacksLoaded;
  private boolean mCoinProductPackagesLoaded;
  private boolean mUserDataLoaded;

  //endregion Fields

  //region Overridden Methods
  public interface StoreFragmentListener extends WFBaseFragment.WFBaseFragmentListener
  {
    /**
     * Called by finishFragment when the user leaves the store; the host decides what closing
     * means.
     */
    public void onClose(StoreFragment pStoreFragment);
  }

  @Override
  public void onCreate(Bundle savedInstanceState)
  {
    super.onCreate(savedInstanceState);


    // Each request reports through its own callback field, and every callback ends in onLoad,
    // which reads only the flags, so the order in which results arrive does not affect the dialog
    // logic.
    mPurchaseCenter = WFFramework.getPurchaseCenter();
    mPurchaseCenter.getCoinProductPackages(mCoinProductPurchaseCallback);
    mPurchaseCenter.getCoinProducts(mCoinProductCallback);
    mPurchaseCenter.getCoinPacks(mCoinPackCallback);
    WFFramework.getGameCenter().getCurrentUserData(mUserDataCallback);
    // Registers this fragment for the billing setup and purchase events handled below.
    setObserver(this);
  }

  @Override
  public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState)
  {
    View rootView = inflater.inflate(getLayoutId(), container, false);

    mBankCoinValueTextView = (TextView) rootView.findViewById(R.id.store_fragment_bank_coin_value_textview);
    // Reads the balance from the user center's current user rather than from the pending user-data
    // request, so a value shows before loading finishes.
    updateBankTextView();

    mStoreViewViewFlipper = (ViewFlipper) rootView.findViewById(R.id.store_fragment_storeview_viewflipper);
    // Every switch between store views uses the same slide-in-left and slide-out-right animations.
    mStoreViewViewFlipper.setInAnimation(AnimationUtils.loadAnimation(getContext(), android.R.anim.slide_in_left));
    mStoreViewViewFlipper.setOutAnimation(AnimationUtils.loadAnimation(getContext(), android.R.anim.slide_out_right));

    mStoreView = (StoreView) rootView.findViewById(R.id.store_fragment_coinpacks_storeview);
    // All three views report purchase and unlock requests to this fragment.
    mStoreView.setStoreViewListener(this);

    mCoinProductStoreView = (StoreView) rootView.findViewById(R.id.store_fragment_coinproducts_storeview);
    mCoinProductStoreView.setStoreViewListener(this);

    mCoinProductPackageStoreView = (StoreView) rootView.findViewById(R.id.store_fragment_coinproductpackages_storeview);
    mCoinProductPackageStoreView.setStoreViewListener(this);

    rootView.findViewById(R.id.store_fragment_coinpacks_button).setOnClickListener(new View.OnClickListener()
    {
      @Override
      public void onClick(View pView)
      {
        // Indexes 0, 1 and 2 address the flipper's children in layout order, so the three buttons
        // depend on that order.
        mStoreViewViewFlipper.setDisplayedChild(0);
      }
    });

    rootView.findViewById(R.id.store_fragment_coinproducts_button).setOnClickListener(new View.OnClickListener()
    {
      @Override
      public void onClick(View pView)
      {
        mStoreViewViewFlipper.setDisplayedChild(1);
      }
    });

    rootView.findViewById(R.id.store_fragment_coinproductpackages_button).setOnClickListener(new View.OnClickListener()
    {
      @Override
      public void onClick(View pView)
      {
        mStoreViewViewFlipper.setDisplayedChild(2);
      }
    });

    View customizeOkayButton = rootView.findViewById(R.id.store_fragment_ok_button);
    customizeOkayButton.setOnClickListener(new View.OnClickListener()
    {
      @Override
      public void onClick(View view)
      {
        // Same exit path as a back press: it asks the listener to close.
        finishFragment();
      }
    });

    return rootView;
  }

  @Override
  public void onResume()
  {
    super.onResume();

    // Shows the loading dialog on every resume while any of the four flags is false, including
    // after a request has already failed.
    if (!isLoaded())
    {
      DialogIdDialogFragment dialogFragment = WFNewAlertDialogFragment.createGeneralProgressDialog(getContext(),
          WFFrameworkConstants.DialogId.StoreFragment_Loading.dialogOrdinal(), getString(R.string.txt_store_userdata_loading_progress_message));
      showDialog(dialogFragment);
    }
  }

  public int getLayoutId()
  {
    return R.layout.store_fragment;
  }

  @Override
  public boolean onBackPressed()
  {
    finishFragment();
    // Returning true consumes the back press and leaves closing to finishFragment.
    return true;
  }

  @Override
  public void onPositiveButtonClicked(int dialogId, String input)
  {
    if (dialogId == WFFrameworkConstants.DialogId.StoreFragment_PurchaseRequested.dialogOrdinal())
    {
      // Uses the pack saved when the confirmation dialog was built.
      requestPurchase(mPurchasedCoinPack);
    }
    else if (dialogId == WFFrameworkConstants.DialogId.StoreFragment_NetworkError.dialogOrdinal())
    {
      // The network-error dialog's only button leaves the store.
      finishFragment();
    }
    else
    {
      // Other dialog ids are left to the base class.
      super.onPositiveButtonClicked(dialogId, input);
    }

  }

  @Override
  public void onNegativeButtonClicked(int dialogId, String input)
  {
    super.onNegativeButtonClicked(dialogId, input);
  }

  @Override
  protected StoreFragmentListener getFragmentListener()
  {
    // The cast expects the host listener to implement StoreFragmentListener, as StoreActivity
    // does.
    return (StoreFragmentListener) super.getFragmentListener();
  }

  @Override
  public void onPurchaseRequested(WFCoinProductPackage pCoinProductPackage)
  {
    requestPurchase(pCoinProductPackage);
  }

  @Override
  public void onPurchaseRequested(WFCoinPack pCoinPack)
  {
    mPurchasedCoinPack = pCoinPack;

    String packDescription = mPurchasedCoinPack.getDescription();
    String priceString = String.valueOf(mPurchasedCoinPack.getStorePrice());

    String description;
    // Example: with no description, the generic message is filled with the pack size and the
    // price; with a description, the custom message uses the description in place of the pack
    // size.
    if (packDescription == null || packDescription.equals(""))
    {
      description = String.format(getActivity().getString(R.string.txt_store_purchase_coinpack_message),
          String.valueOf(mPurchasedCoinPack.getPackSize()), priceString);
    }
    else
    {
      String formatString = getActivity().getString(R.string.txt_store_purchase_coinpack_message_custom);
      description = String.format(formatString, packDescription, priceString);
    }

    WFNewAlertDialogFragment.Builder builder = new WFNewAlertDialogFragment.Builder(getContext(),
        WFFrameworkConstants.DialogId.StoreFragment_PurchaseRequested.dialogOrdinal());
    builder.setTitle(R.string.txt_store_purchase_coinpack_title);
    builder.setMessage(description);
    builder.setNegativeButton(R.string.btn_cancel);
    builder.setPositiveButton(R.string.btn_buy);

    showDialog(builder.create());
  }

  @Override
  public void onUnlockRequested(WFCoinProduct pCoinProduct)
  {
    // This dialog id is used again to remove the dialog in both callback outcomes.
    DialogIdDialogFragment dialogFragment = WFNewAlertDialogFragment.createGeneralProgressDialog(getContext(),
        WFFrameworkConstants.DialogId.StoreFragment_UnlockInProgress.dialogOrdinal(), getString(R.string.txt_store_unlock_coinproduct_progress_message));
    showDialog(dialogFragment);
    // Both callbacks refresh mStoreView with purchased ids rebuilt from the inventory center, so
    // the unlock result is read back from inventory, not from the returned result.
    WFFramework.getPurchaseCenter().purchaseCoinProduct(pCoinProduct.getProductId(), new WFCallback<WFBuyCoinProductResult>()
    {
      @Override
      public void onError(WFAppModelErrorCode pAppModelErrorCode, String pErrorMessage)
      {
        removeDialog(WFFrameworkConstants.DialogId.StoreFragment_UnlockInProgress.dialogOrdinal());

        // Pop up an error message
        DialogIdDialogFragment unlockFailedDialogFragment = WFNewAlertDialogFragment.createGeneralOkayDialog(getContext(),
            WFFrameworkConstants.DialogId.StoreFragment_UnlockFailed.dialogOrdinal(),
            getString(R.string.txt_store_unlock_coinproduct_fail_title),
            getString(R.string.txt_store_unlock_coinproduct_fail_message));
        showDialog(unlockFailedDialogFragment);

        // Refresh the store view and bank balance anyway
        mStoreView.setPurchasedProductIds(StoreFragment.getPurchasedProductIds());
        mStoreView.refresh();
        updateBankTextView();
      }

      @Override
      public void onComplete(WFBuyCoinProductResult pBuyCoinProductResult)
      {
        removeDialog(WFFrameworkConstants.DialogId.StoreFragment_UnlockInProgress.dialogOrdinal());

        // Update the store view to show the different "purchased" state
        mStoreView.setPurchasedProductIds(StoreFragment.getPurchasedProductIds());
        mStoreView.refresh();
        updateBankTextView();
      }
    });
  }
  //endregion Overridden Methods

  //region Private Functions
  private final WFCallback<List<WFCoinPack>> mCoinPackCallback = new WFCallback<List<WFCoinPack>>()
  {
    @Override
    public void onComplete(List<WFCoinPack> pCoinPacks)
    {
      // On success the coin-pack view gets the current inventory ids before onLoad checks the
      // flags.
      mCoinPacksLoaded = true;
      mStoreView.setProducts(pCoinPacks, StoreFragment.getPurchasedProductIds());
      onLoad();
    }

    @Override
    public void onError(WFAppModelErrorCode pAppModelErrorCode, String pErrorMessage)
    {
      mCoinPacksLoaded = false;
      onLoad();
    }
  };

  private final WFCallback<List<WFCoinProduct>> mCoinProductCallback = new WFCallback<List<WFCoinProduct>>()
  {
    @Override
    public void onComplete(List<WFCoinProduct> pCoinProducts)
    {
      mCoinProductsLoaded = true;
      mCoinProductStoreView.setProducts(pCoinProducts, StoreFragment.getPurchasedProductIds());
      onLoad();
    }

    @Override
    public void onError(WFAppModelErrorCode pAppModelErrorCode, String pErrorMessage)
    {
      // Only this error path removes the loading dialog itself; otherwise onLoad leaves the dialog
      // up when some requests succeeded, since it removes it only once all four loaded.
      removeDialog(WFFrameworkConstants.DialogId.StoreFragment_Loading.dialogOrdinal());
      mCoinProductsLoaded = false;
      onLoad();
    }
  };

  /**
   * Reused by onPurchaseComplete, so a later refresh also sets this flag and runs onLoad again.
   */
  private final WFCallback<List<WFCoinProductPackage>> mCoinProductPurchaseCallback = new WFCallback<List<WFCoinProductPackage>>()
  {
    @Override
    public void onComplete(List<WFCoinProductPackage> pCoinProductPackages)
    {
      mCoinProductPackagesLoaded = true;
      mCoinProductPackageStoreView.setProducts(pCoinProductPackages, StoreFragment.getPurchasedProductIds());
      onLoad();
    }

    @Override
    public void onError(WFAppModelErrorCode pAppModelErrorCode, String pErrorMessage)
    {
      mCoinProductPackagesLoaded = false;
      onLoad();
    }
  };

  private final WFCallback<WFUserData> mUserDataCallback = new WFCallback<WFUserData>()
  {
    @Override
    public void onError(WFAppModelErrorCode pAppModelErrorCode, String pErrorMessage)
    {
      mUserDataLoaded = false;
      onLoad();
    }

    @Override
    public void onComplete(WFUserData result)
    {
      mUserDataLoaded = true;
      // The delivered WFUserData is not read; the balance comes from the user center, and this
      // callback only waits for the request to finish.
      updateBankTextView();
      onLoad();
    }
  };

  /**
   * Shared ending of the completed, failed and cancelled coin-pack purchases: it drops the
   * purchasing progress dialog and rereads the balance.
   */
  private void onFinishPurchase()
  {
    removeDialog(WFFrameworkConstants.DialogId.StoreFragment_PurchasingCoins.dialogOrdinal());
    updateBankTextView();
  }

  @Override
  public void onSetupFailed(SetupError error)
  {
    // The loading dialog is removed for every setup error, but only BILLING_NOT_SUPPORTED gets a
    // message.
    removeDialog(WFFrameworkConstants.DialogId.StoreFragment_Loading.dialogOrdinal());
    if (error == SetupError.BILLING_NOT_SUPPORTED)
    {
      WFNewAlertDialogFragment.Builder builder = new WFNewAlertDialogFragment.Builder(getContext(),
          WFFrameworkConstants.DialogId.WFPaymentFragment_BillingNotSupported.dialogOrdinal());
      builder.setTitle(getSafeString(R.string.txt_billing_cannot_connect_title));
      builder.setMessage(getSafeString(R.string.txt_billing_cannot_connect_message));
      builder.setPositiveButton(R.string.btn_ok);
      showDialog(builder.create());
    }
  }

  @Override
  public void onSetupComplete()
  {
  }

  @Override
  public void onPurchaseStarted(String itemId)
  {
    // Its id matches the one that onFinishPurchase removes.
    DialogIdDialogFragment dialogFragment = WFNewAlertDialogFragment.createGeneralProgressDialog(getContext(),
        WFFrameworkConstants.DialogId.StoreFragment_PurchasingCoins.dialogOrdinal(), getString(R.string.txt_store_purchase_coinpack_progress_message));
    showDialog(dialogFragment);
  }

  @Override
  public void onPurchaseComplete(String itemId)
  {
    // Refresh the current list of coin product packages now that the user has a different set of product packages bought and available
    mPurchaseCenter.getCoinProductPackages(mCoinProductPurchaseCallback);

    // Both outcomes call onFinishPurchase, so the progress dialog is removed whether or not the
    // user-data reload succeeds.
    WFFramework.getGameCenter().getCurrentUserData(new WFCallback<WFUserData>()
    {
      @Override
      public void onError(WFAppModelErrorCode pAppModelErrorCode, String pErrorMessage)
      {
        onFinishPurchase();
      }

      @Override
      public void onComplete(WFUserData result)
      {
        onFinishPurchase();
      }
    });
  }

  @Override
  public void onPurchaseFailed(String itemId)
  {
    // The failure path ends like the other outcomes before adding its own error dialog.
    onFinishPurchase();
    DialogIdDialogFragment dialogFragment = WFNewAlertDialogFragment.createGeneralOkayDialog(getContext(),
        WFFrameworkConstants.DialogId.StoreFragment_CoinPackPurchaseError.dialogOrdinal(),
        getString(R.string.txt_oops),
        getString(R.string.txt_billing_purchase_error_message));
    showDialog(dialogFragment);
  }

  @Override
  public void onPurchaseCancelled(String itemId)
  {
    onFinishPurchase();
  }

  @Override
  public void onDisplayNotEnoughCoinsDialog()
  {
    DialogIdDialogFragment dialogFragment = WFNewAlertDialogFragment.createGeneralOkayDialog(getContext(),
        WFFrameworkConstants.DialogId.StoreFragment_NotEnoughCoins.dialogOrdinal(),
        getString(R.string.txt_store_unlock_coinproduct_not_enough_coins_title),
        getString(R.string.txt_store_unlock_coinproduct_not_enough_coins_message));
    showDialog(dialogFragment);
  }

  private boolean isLoaded()
  {
    return mCoinProductsLoaded && mCoinPacksLoaded && mCoinProductPackagesLoaded && mUserDataLoaded;
  }

  /**
   * Synchronized on this fragment, so flag checks and dialog changes from different callbacks do
   * not interleave.
   */
  private synchronized void onLoad()
  {
    if (isLoaded())
    {
      removeDialog(WFFrameworkConstants.DialogId.StoreFragment_Loading.dialogOrdinal());
    }

    // Only a total failure shows the network-error dialog. Example: three loads succeed and user
    // data fails, so neither branch runs and the loading dialog stays unless an error callback
    // removed it.
    if (!mCoinProductsLoaded && !mCoinPacksLoaded && !mCoinProductPackagesLoaded && !mUserDataLoaded)
    {
      DialogIdDialogFragment dialogFragment = WFNewAlertDialogFragment.createGeneralOkayDialog(getContext(),
          WFFrameworkConstants.DialogId.StoreFragment_NetworkError.dialogOrdinal(),
          getString(R.string.txt_network_required_title),
          getString(R.string.txt_network_required_message, WFApplication.getApplicationFullName(getContext())));
      showDialog(dialogFragment);
    }
  }

  private void updateBankTextView()
  {
    WFUser user = WFFramework.getUserCenter().getCurrentUser();
    long coin = user.getCoin();
    mBankCoinValueTextView.setText(String.valueOf(coin));
  }

  private void finishFragment()
  {
    // Without a listener the close request is dropped; StoreActivity's listener finishes the
    // activity.
    if (getFragmentListener() != null)
    {
      getFragmentListener().onClose(this);
    }
  }

  private static Set<String> getPurchasedProductIds()
  {
    // Built fresh on each call from inventory item keys, so it reflects the inventory at that
    // moment; duplicate keys collapse into one entry.
    Set<String> purchasedProductIds = new HashSet<String>();
    List<WFInventoryItem> items = WFFramework.getInventoryCenter().getInventoryItems();
    for (WFInventoryItem item : items)
    {
      purchasedProductIds.add(item.getKey());
    }
    return purchasedProductIds;
  }
  //endregion Private Functions
}
