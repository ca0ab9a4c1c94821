package com.meldelix.toybox.payments;

import android.app.Activity;
import android.app.PendingIntent;
import android.content.Intent;
import android.content.IntentSender;
import android.os.Handler;

import com.meldelix.sdk.economy.stores.google.payments.BillingConstants;
import com.meldelix.sdk.economy.stores.google.payments.BillingService;
import com.meldelix.toybox.Toybox;

import java.lang.reflect.Method;

/**
 * A base class for handling asynchronous responses to billing service
 * requests. Your application should subclass this class, create an instance,
 * and be ready to handle any purchase-related events here. This class includes
 * a reference to the {@link Activity} context in which you are operating.
 * 
 */
public abstract class PurchaseObserver {
  private static final String TAG = "PurchaseObserver";

  private Method mStartIntentSender;
  /**
   * Argument array reused on every call, so concurrent calls on one observer would overwrite each
   * other's arguments.
   */
  private Object[] mStartIntentSenderArgs = new Object[5];
  /**
   * Matches Activity.startIntentSender(IntentSender, Intent, int flagsMask, int flagsValues, int
   * extraFlags).
   */
  private static final Class[] START_INTENT_SENDER_SIG = new Class[] {
      IntentSender.class, Intent.class, int.class, int.class, int.class
  };

  private final Handler mHandler;
  private final Activity mActivity;

  public PurchaseObserver(Activity activity, Handler handler) {
    mActivity = activity;
    mHandler = handler;
    initCompatibilityLayer();
  }

  /**
   * Prefers launching through the activity's startIntentSender so the buy page joins its task;
   * otherwise sends the PendingIntent directly. Failures are logged and not rethrown.
   */
  void startBuyPageActivity(PendingIntent pendingIntent, Intent intent) {
    if (mStartIntentSender != null) {
      // startIntentSender is available: launch the buy page on this
      // activity's stack.
      try {
        // Reflective call to Activity.startIntentSender.
        mStartIntentSenderArgs[0] = pendingIntent.getIntentSender();
        mStartIntentSenderArgs[1] = intent;
        // Zero flag mask, values and extra flags leave the intent's flags unchanged.
        mStartIntentSenderArgs[2] = 0;
        mStartIntentSenderArgs[3] = 0;
        mStartIntentSenderArgs[4] = 0;
        mStartIntentSender.invoke(mActivity, mStartIntentSenderArgs);
      } catch (Exception e) {
        Toybox.getLogManager().add("Couldn't start:" + e.getLocalizedMessage());
        Toybox.getLogManager().logUsefulDeviceInfo();
      }
    } else {
      // Fall back to sending the pending intent directly.
      try {
        pendingIntent.send(mActivity, 0 /* code */, intent);
      } catch (PendingIntent.CanceledException e) {
        Toybox.getLogManager().add("Couldn't start:" + e.getLocalizedMessage());
        Toybox.getLogManager().logUsefulDeviceInfo();
      }
    }
  }

  /**
   * Looks the method up once; null means it is missing or not accessible and the fallback path is
   * used.
   */
  private void initCompatibilityLayer() {
    try {
      mStartIntentSender =
          mActivity.getClass().getMethod("startIntentSender", START_INTENT_SENDER_SIG);
    } catch (SecurityException e) {
      mStartIntentSender = null;
    } catch (NoSuchMethodException e) {
      // Ok, call using standard API
      mStartIntentSender = null;
    }
  }

  /**
   * Moves the callback onto the observer's handler thread, usually the UI thread; the arguments
   * are final so the Runnable can capture them.
   */
  void postPurchaseStateChange(final BillingConstants.PurchaseState purchaseState, final String itemId,
      final int quantity, final long purchaseTime, final String developerPayload,
      final Object verifierResponse) {
    mHandler.post(new Runnable() {
      @Override
      public void run() {
        onPurchaseStateChange(purchaseState, itemId, quantity, purchaseTime, developerPayload,
            verifierResponse);
      }
    });
  }

  /**
   * This is called when we receive a response code from Google Play for a
   * request that we made. This is used for reporting various errors and for
   * acknowledging that an order was sent to the server. This is NOT used for
   * any purchase state changes. All purchase state changes are received in the
   * {@link #onPurchaseStateChange(BillingConstants.PurchaseState, String, int, long, String, Object)}
   * method.
   * 
   * @param request the request that we're responding to
   * @param responseCode the response code for the request
   */
  public abstract void onRequestPurchaseResponse(BillingService.RequestPurchase request,
      BillingConstants.ResponseCode responseCode);

  /**
   * This is called when we receive an IAB service response code from Google
   * Play. This is used for reporting an error related to the service.
   * 
   * @param request the restore transactions request that we're responding to
   * @param responseCode the response code for the request
   */
  public abstract void onRestoreTransactionsResponse(BillingService.RestoreTransactions request,
      BillingConstants.ResponseCode responseCode);

  /**
   * This is called on the observer's handler. Given the state of an item, update
   * the UI to reflect the current state.
   * 
   * @param purchaseState whether the item was purchased, canceled, or
   *          refunded
   * @param itemId a string identifying a product for sale, e.g.
   *          "full_game_unlock"
   * @param quantity the quantity purchased
   * @param purchaseTime the time the product was purchased, in milliseconds
   *          since the epoch (Jan 1, 1970)
   * @param developerPayload the developer-specified payload
   * @param verifierResponse Object that will be passed onto the PaymentVerifier.
   */
  public abstract void onPurchaseStateChange(BillingConstants.PurchaseState purchaseState,
      String itemId, int quantity, long purchaseTime, String developerPayload, Object verifierResponse);

  /**
   * This is called when we receive a response from Google Play indicating
   * whether in-app billing is supported for the device. Developers should
   * disable in-app purchases in their applications if there is no support. For
   * example, those applications may not want to display shop UIs or dialogs.
   * This does not mean that in-app billing of consumables is available, just
   * that in-app billing is supported. Consumables may be available if in-app
   * billing is supported. Consumables may not be available if in-app billing
   * is not supported.
   * 
   * @param supported true indicates supported; false indicates unsupported
   */
  public abstract void onBillingSupported(boolean supported);
}
