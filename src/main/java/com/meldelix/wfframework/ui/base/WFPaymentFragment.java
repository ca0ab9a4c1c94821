/*
 * Runs real-money purchases through one of three stores, picked from the app's installation
 * source: Amazon Appstore, Google Play or AT&T preload. Each onResume calls createPurchaseObserver
 * to build that store's listener and then createPurchaseManager to register it and start setup.
 * Subclasses then call requestPurchase, and the outcome comes back through the store callbacks to
 * the PaymentFragmentObserver. Per-store data sits in three private state holders. setObserver
 * must be called before onResume, because the setup paths call the observer without a null check.
 */
package com.meldelix.wfframework.ui.base;

import android.content.IntentFilter;
import android.os.Handler;
import android.util.Log;
import android.widget.Toast;

import com.amazon.inapp.purchasing.BasePurchasingObserver;
import com.amazon.inapp.purchasing.GetUserIdResponse;
import com.amazon.inapp.purchasing.PurchaseResponse;
import com.amazon.inapp.purchasing.PurchasingManager;
import com.meldelix.sdk.economy.model.RealMoneyPurchase;
import com.meldelix.sdk.economy.stores.google.payments.BillingConstants;
import com.meldelix.sdk.economy.stores.google.payments.BillingService;
import com.meldelix.sdk.economy.stores.google.payments.PurchaseObserver;
import com.meldelix.sdk.economy.stores.google.payments.ResponseHandler;
import com.meldelix.toybox.utils.CurrentDevice;
import com.meldelix.wfframework.R;
import com.meldelix.wfframework.WFApplication;
import com.meldelix.wfframework.WFFramework;
import com.meldelix.wfframework.WFFrameworkConstants.DialogId;
import com.meldelix.wfframework.appmodel.WFAppModelErrorCode;
import com.meldelix.wfframework.appmodel.WFCallback;
import com.meldelix.wfframework.appmodel.WFDefaultRemoteServiceCallback;
import com.meldelix.wfframework.payments.WFPurchasable;
import com.meldelix.wfframework.payments.WFSmsReceiver;
import com.meldelix.wfframework.remoteservice.ThreadMode;
import com.meldelix.wfframework.remoteservice.WFRemoteServiceCallback;
import com.meldelix.wfframework.remoteservice.WFRemoteServiceErrorCode;
import com.meldelix.wfframework.ui.dialog.WFNewAlertDialogFragment;

public abstract class WFPaymentFragment extends WFBaseFragment {

  private static final String LOG_TAG = WFPaymentFragment.class.getSimpleName();
  // 30 seconds, used for the market purchase timeout
  protected static final int DEFAULT_MARKET_PURCHASE_TIMEOUT = 30000;
  /**
   * Computed once when the fragment is constructed; it decides which branch every store switch in
   * this class takes for the fragment's whole life.
   */
  protected final WFApplication.InstallationSource mInstallationSource = WFApplication.getAppSku(getContext())
      .getInstallationSource();
  //State objects used for installation source persistance.
  private AmazonAppstoreState mAmazonAppstoreState = new AmazonAppstoreState();
  private ATTStoreState mATTStoreState = new ATTStoreState();
  private GooglePlayStoreState mGooglePlayStoreState = new GooglePlayStoreState();
  /**
   * Receives every setup and purchase event from all three stores; the AT&T setup calls
   * onSetupComplete synchronously inside onResume, so this must already be set.
   */
  protected PaymentFragmentObserver mPaymentFragmentObserver;

  /**
   * Precondition: mATTStoreState.mPurchasable must already be set by requestPurchase. Started is
   * reported at once, and the callback later reports complete or failed.
   */
  private void beginAttPurchase() {
    mPaymentFragmentObserver.onPurchaseStarted(mATTStoreState.mPurchasable.getProductId());

    WFCallback<Boolean> callback = new WFCallback<Boolean>() {
      @Override
      public void onError(WFAppModelErrorCode errorCode, String errorString) {
        // An SMS validation request is not a failure; the purchase waits for the SMS that the
        // receiver registered in createPurchaseObserver handles, so only a toast is shown and no
        // observer event fires.
        if (errorCode == WFAppModelErrorCode.AttSmsValidationRequestSent) {
          Toast.makeText(getContext(), getSafeString(R.string.txt_att_store_verification_message), Toast.LENGTH_SHORT).show();
        } else {
          mPaymentFragmentObserver.onPurchaseFailed(mATTStoreState.mPurchasable.getProductId());
        }
      }

      @Override
      public void onComplete(Boolean result) {
        // On success the observer hears onPurchaseComplete now, and again if the user presses OK
        // on this dialog (see onPositiveButtonClicked).
        if (result) {
          showDialog(WFNewAlertDialogFragment.createGeneralOkayDialog(getContext(),
              DialogId.WFPaymentFragment_ATTPurchaseCompleted.ordinal(),
              getSafeString(R.string.txt_att_store_complete_title),
              getSafeString(R.string.txt_att_store_complete_message)));
          mPaymentFragmentObserver.onPurchaseComplete(mATTStoreState.mPurchasable.getProductId());
        } else {
          mPaymentFragmentObserver.onPurchaseFailed(mATTStoreState.mPurchasable.getProductId());
        }
      }
    };

    // Uses the phone number captured during setup, which is never null here because setup fails
    // without one.
    WFFramework.getPurchaseCenter().initiateAttStorePurchase(
        getContext(),
        mATTStoreState.mPurchasable.getProductId(),
        mATTStoreState.mPhoneNumber,
        callback);
  }

  /**
   * Amazon reports started right away. Google reports started only later, when
   * onRequestPurchaseResponse gets RESULT_OK, and a false return from requestPurchase shows the
   * connect dialog with no observer event. AT&T either asks for confirmation or buys straight
   * away.
   */
  protected void requestPurchase(WFPurchasable purchasable) {
    switch (mInstallationSource) {
      case AmazonAppstore:
        mAmazonAppstoreState.mItemSku = purchasable.getProductId();
        // The returned request id is kept so onPurchaseResponse can ignore responses that belong
        // to other requests.
        mAmazonAppstoreState.mRequestId = PurchasingManager.initiatePurchaseRequest(purchasable.getProductId());
        mPaymentFragmentObserver.onPurchaseStarted(purchasable.getProductId());
        break;

      case GooglePlayStore:
        if (!mGooglePlayStoreState.mBillingService.requestPurchase(purchasable.getProductId(), null)) {
          showBillingCannotConnectDialog();
        }
        break;

      case ATTPreload:
        mATTStoreState.mPurchasable = purchasable;
        // Set true only by the SMS verification callback and never reset, so after one
        // verification every later AT&T purchase in this fragment skips the confirm dialog.
        if (mATTStoreState.mSkipConfirmPostVerify) {
          //We were verify and calling purchase, we don't need to ask for confirmation.
          beginAttPurchase();
        } else {
          WFNewAlertDialogFragment.Builder builder = new WFNewAlertDialogFragment.Builder(getContext(),
              DialogId.WFPaymentFragment_ATTPurchaseConfirmation.ordinal());
          builder.setTitle(R.string.txt_att_store_confirm_title);
          // The price goes through Double.toString: 0.99 becomes "$0.99" and 1.0 becomes "$1.0",
          // and the result fills the message's format slot.
          builder.setMessage(String.format(getSafeString(R.string.txt_att_store_confirm_message), "$" + Double.toString(mATTStoreState.mPurchasable.getStorePrice())));
          builder.setPositiveButton(R.string.btn_ok);
          builder.setNegativeButton(R.string.btn_cancel);
          showDialog(builder.create());
        }
        break;

    }
  }

  @Override
  public void onPositiveButtonClicked(int dialogId, String value) {
    // OK on the completion dialog reports the same product as complete a second time, after
    // beginAttPurchase already did.
    if (dialogId == DialogId.WFPaymentFragment_ATTPurchaseCompleted.ordinal()) {
      mPaymentFragmentObserver.onPurchaseComplete(mATTStoreState.mPurchasable.getProductId());
    } else if (dialogId == DialogId.WFPaymentFragment_ATTPurchaseConfirmation.ordinal()) {
      beginAttPurchase();
    } else {
      super.onPositiveButtonClicked(dialogId, value);
    }
  }

  /**
   * Shown when Google billing can't connect, either on a purchase request or during the posted
   * support check.
   */
  protected void showBillingCannotConnectDialog() {
    showDialog(WFNewAlertDialogFragment.createGeneralOkayDialog(getContext(),
        DialogId.WFPaymentFragment_BillingCannotConnect.dialogOrdinal(),
        getSafeString(R.string.txt_billing_cannot_connect_title), getSafeString(R.string.txt_billing_cannot_connect_message)));
  }

  protected void showStoreLoadFailedDialog() {
    showDialog(WFNewAlertDialogFragment.createGeneralOkayDialog(
        getContext(),
        DialogId.WFPaymentFragment_StoreLoadFailed.dialogOrdinal(),
        getSafeString(R.string.txt_store_load_failed_title),
        getSafeString(R.string.txt_store_load_failed_message)));
  }

  /**
   * Reuses the cannot-connect strings under its own dialog id, so button handling can tell the two
   * apart.
   */
  protected void showBillingNotSupportedDialog() {
    showDialog(WFNewAlertDialogFragment.createGeneralOkayDialog(getContext(),
        DialogId.WFPaymentFragment_BillingNotSupported.dialogOrdinal(),
        getSafeString(R.string.txt_billing_cannot_connect_title), getSafeString(R.string.txt_billing_cannot_connect_message)));
  }

  /**
   * Only the Google branch releases anything: it stops ResponseHandler from delivering to this
   * observer, then unbinds the billing service.
   */
  private void removeObserver() {
    switch (mInstallationSource) {
      case AmazonAppstore:
        //Nothing yet
        break;

      case GooglePlayStore:
        ResponseHandler.unregister(mGooglePlayStoreState.mPurchaseObserver);
        mGooglePlayStoreState.mBillingService.unbind();
        break;

      case ATTPreload:
        //TODO: See if we need to unregister the receiver.
        break;
    }
  }

  @Override
  public void onDestroy() {
    removeObserver();
    super.onDestroy();
  }

  protected void setObserver(PaymentFragmentObserver observer) {
    mPaymentFragmentObserver = observer;
  }

  //Defines our Observer used for interactions between in app purchase sdk and app model.
  protected void createPurchaseObserver() {
    // The Amazon and Google branches only build a listener and leave it to createPurchaseManager
    // to register it. The AT&T branch does its whole setup here and reports the result at once.
    switch (mInstallationSource) {
      case AmazonAppstore:

        mAmazonAppstoreState.mPurchasingObserver = new BasePurchasingObserver(getContext()) {

          @Override
          public void onPurchaseResponse(PurchaseResponse purchaseResponse) {
            // mRequestId stays null until requestPurchase runs, so responses that arrive before
            // any purchase from this fragment are dropped.
            if (mAmazonAppstoreState.mRequestId != null && mAmazonAppstoreState.mRequestId.equals(purchaseResponse.getRequestId())) {
              switch (purchaseResponse.getPurchaseRequestStatus()) {
                case SUCCESSFUL:
                // ALREADY_ENTITLED is handled like a success. The receipt's token, user and SKU
                // are sent for server verification, and the observer hears complete or failed only
                // after the server answers.
                case ALREADY_ENTITLED:

                  //Call RemoteService
                  mAmazonAppstoreState.mPurchaseToken = purchaseResponse.getReceipt().getPurchaseToken();
                  mAmazonAppstoreState.mUserId = purchaseResponse.getUserId();
                  mAmazonAppstoreState.mItemSku = purchaseResponse.getReceipt().getSku();

                  // Nothing is done in onPostExecute; the outcome is reported through onComplete
                  // and onError.
                  WFRemoteServiceCallback<Boolean> serviceCallback = new WFDefaultRemoteServiceCallback<Boolean, Boolean>(WFPaymentFragment.this.getContext(), null) {

                    @Override
                    public void onPostExecute(int requestId, Boolean result) {

                    }

                    @Override
                    public void onComplete(int requestId, Boolean result) {
                      mPaymentFragmentObserver.onPurchaseComplete(mAmazonAppstoreState.mItemSku);
                    }

                    @Override
                    public void onError(int requestId, WFRemoteServiceErrorCode errorCode, String message) {
                      mPaymentFragmentObserver.onPurchaseFailed(mAmazonAppstoreState.mItemSku);
                    }
                  };
                  WFFramework.getRemoteService().verifyAmazonAppstorePurchase(WFPaymentFragment.this.getContext(),
                      mAmazonAppstoreState.mItemSku,
                      mAmazonAppstoreState.mRequestId,
                      mAmazonAppstoreState.mUserId,
                      mAmazonAppstoreState.mPurchaseToken, serviceCallback, ThreadMode.BackgroundThreadCallbackToUI);
                  break;

                case FAILED:
                // FAILED and INVALID_SKU are reported as cancelled, not failed; any other status
                // produces no event.
                case INVALID_SKU:

                  mPaymentFragmentObserver.onPurchaseCancelled(mAmazonAppstoreState.mItemSku);
                  break;

              }
            }
          }

          @Override
          public void onGetUserIdResponse(GetUserIdResponse getUserIdResponse) {
            // A null response or any status other than SUCCESSFUL counts as billing not supported.
            // On success the user id is kept and setup completes.
            if (getUserIdResponse == null || getUserIdResponse.getUserIdRequestStatus() != GetUserIdResponse.GetUserIdRequestStatus.SUCCESSFUL) {
              mPaymentFragmentObserver.onSetupFailed(PaymentFragmentObserver.SetupError.BILLING_NOT_SUPPORTED);
            } else {
              mAmazonAppstoreState.mUserId = getUserIdResponse.getUserId();
              mPaymentFragmentObserver.onSetupComplete();
            }
          }
        };
        break;

      case ATTPreload:
        mATTStoreState.mPhoneNumber = CurrentDevice.getMyPhoneNumber(getContext());

        // Without a readable phone number the AT&T store can't be used, so setup fails and no
        // receiver is registered.
        if (mATTStoreState.mPhoneNumber == null) {
          mPaymentFragmentObserver.onSetupFailed(PaymentFragmentObserver.SetupError.BILLING_NOT_SUPPORTED);
        } else {
          synchronized (mATTStoreState) {
            // mSmsReceiverRunning is static, so it is shared by every instance. Once any fragment
            // has registered a receiver, later ones skip registration but still report setup
            // complete.
            if (!mATTStoreState.mSmsReceiverRunning) {
              mATTStoreState.mSmsReceiverRunning = true;
              WFRemoteServiceCallback<Boolean> verificationCallback = new WFDefaultRemoteServiceCallback<Boolean, Boolean>(getContext(), null) {
                @Override
                public void onPostExecute(int requestId, Boolean smsVerifiedAndPurchaseComplete) {
                }

                @Override
                public void onComplete(int requestId, Boolean smsVerifiedAndPurchaseComplete) {

                  // A true result means verification passed. The flag is set and requestPurchase
                  // runs again; with the flag set, it calls beginAttPurchase directly instead of
                  // showing confirmation.
                  if (smsVerifiedAndPurchaseComplete) {
                    mATTStoreState.mSkipConfirmPostVerify = true;
                    requestPurchase(mATTStoreState.mPurchasable);
                  } else {
                    // Relies on mPurchasable having been set by an earlier requestPurchase.
                    mPaymentFragmentObserver.onPurchaseFailed(mATTStoreState.mPurchasable.getProductId());
                  }
                }

                @Override
                public void onError(int requestId, WFRemoteServiceErrorCode errorCode, String message) {
                  mPaymentFragmentObserver.onPurchaseFailed(mATTStoreState.mPurchasable.getProductId());
                }
              };
              WFSmsReceiver smsReceiver = new WFSmsReceiver(verificationCallback);
              // Listens for incoming-SMS broadcasts, which the receiver turns into the
              // verification callback above.
              IntentFilter intentFilter = new IntentFilter("android.provider.Telephony.SMS_RECEIVED");
              getContext().registerReceiver(smsReceiver, intentFilter);
            }
          }
          mPaymentFragmentObserver.onSetupComplete();
        }
        break;

      case GooglePlayStore:
        // new Handler() binds to the looper of the calling thread, here the thread running
        // onResume.
        mGooglePlayStoreState.mPurchaseObserver = new PurchaseObserver(getActivity(), new Handler()) {

          @Override
          public void onBillingSupported(boolean supported) {
            if (supported) {
              mPaymentFragmentObserver.onSetupComplete();
            } else {
              mPaymentFragmentObserver.onSetupFailed(PaymentFragmentObserver.SetupError.BILLING_NOT_SUPPORTED);
            }
          }

          @Override
          public void onPurchaseStateChange(BillingConstants.PurchaseState purchaseState, RealMoneyPurchase purchase) {
            // PURCHASED reports complete, while CANCELED and REFUNDED report cancelled; any other
            // state is ignored.
            switch (purchaseState) {
              case PURCHASED:
                Log.d("TEST", "purchased got hereeee");
                mPaymentFragmentObserver.onPurchaseComplete(purchase.getItemSku());
                break;
              case CANCELED:
              case REFUNDED:
                mPaymentFragmentObserver.onPurchaseCancelled(purchase.getItemSku());
                break;
            }
          }

          @Override
          public void onRestoreTransactionsResponse(BillingService.RestoreTransactions request, BillingConstants.ResponseCode responseCode) {

          }

          @Override
          public void onRequestPurchaseResponse(final BillingService.RequestPurchase request, final BillingConstants.ResponseCode responseCode) {

            //post the response back onto the UI thread
            getView().post(new Runnable() {
              @Override
              public void run() {
                switch (responseCode) {
                  // RESULT_OK is the only point where a Google purchase is reported as started;
                  // response codes not listed here produce no event.
                  case RESULT_OK:
                    mPaymentFragmentObserver.onPurchaseStarted(request.mSku);
                    break;

                  case RESULT_BILLING_UNAVAILABLE:
                  case RESULT_SERVICE_UNAVAILABLE:
                  case RESULT_DEVELOPER_ERROR:
                  case RESULT_ERROR:
                    mPaymentFragmentObserver.onPurchaseFailed(request.mSku);
                    break;
                }
              }
            });
          }
        };
        break;
    }
  }

  /**
   * Returns false in this base class and is protected so subclasses can override it.
   */
  protected boolean debugBillingEnabled() {
    return false;
  }

  /**
   * Must run after createPurchaseObserver, since it registers the listener built there; onResume
   * keeps that order.
   */
  protected void createPurchaseManager() {
    switch (mInstallationSource) {
      case AmazonAppstore:

        PurchasingManager.registerObserver(mAmazonAppstoreState.mPurchasingObserver);
        // The answer arrives in onGetUserIdResponse, which reports setup complete or failed.
        PurchasingManager.initiateGetUserIdRequest();
        break;

      case ATTPreload:
        break;

      case GooglePlayStore:

        ResponseHandler.register(mGooglePlayStoreState.mPurchaseObserver);

        //post the billing support check onto the view's thread; it runs after the billing service below is set up.
        getView().post(new Runnable() {
          @Override
          public void run() {
            if (!mGooglePlayStoreState.mBillingService.checkBillingSupported()) {
              showBillingCannotConnectDialog();
            }
          }
        });
        mGooglePlayStoreState.mBillingService = new BillingService();
        mGooglePlayStoreState.mBillingService.setContext(getContext());
        break;
    }
  }

  @Override
  public void onResume() {
    super.onResume();
    // The listener is rebuilt and registered again on every resume, not just the first.
    createPurchaseObserver();
    createPurchaseManager();
  }

  /**
   * AT&T needs the full purchasable because requestPurchase reads its store price for the
   * confirmation message. Amazon and Google use only the product id.
   */
  protected boolean requiresFullWFPurchasble() {

    switch (mInstallationSource) {
      case AmazonAppstore:
      case GooglePlayStore:
        return false;

      case ATTPreload:
        return true;
    }
    // Reached only for an installation source the switch does not list.
    return false;
  }

  /**
   * Every callback except onSetupComplete and onSetupFailed carries a store product id or SKU.
   */
  public interface PaymentFragmentObserver {

    void onSetupComplete();

    void onSetupFailed(SetupError setupError);

    void onPurchaseStarted(String productId);

    void onPurchaseCancelled(String productId);

    void onPurchaseFailed(String productId);

    void onPurchaseComplete(String productId);

    enum SetupError {
      BILLING_NOT_SUPPORTED
    }
  }

  /**
   * Holds the listener and billing service that are set in onResume and released in
   * removeObserver.
   */
  private static class GooglePlayStoreState {

    private PurchaseObserver mPurchaseObserver;
    private BillingService mBillingService;
  }

  private static class ATTStoreState {

    private String mPhoneNumber;
    private WFPurchasable mPurchasable;
    /**
     * Static, unlike the other fields, so one flag covers all AT&T state instances in the process.
     */
    private static boolean mSmsReceiverRunning = false;
    private boolean mSkipConfirmPostVerify = false;
  }

  /**
   * Holds the id of the pending request plus the receipt fields that are forwarded to server
   * verification.
   */
  private static class AmazonAppstoreState {

    private BasePurchasingObserver mPurchasingObserver;
    private String mRequestId;
    private String mPurchaseToken;
    private String mUserId;
    private String mItemSku;
  }

}
