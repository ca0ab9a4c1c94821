/*
 * Verifies a Google Play purchase by calling the remote service on the current thread and
 * collecting its answer through a callback into a map keyed by transaction id. A true answer marks
 * the signature as verified. The answer is then recorded as a transaction response under the first
 * order id parsed from the signed JSON.
 */
package com.meldelix.wfframework.payments;

import android.content.Context;
import android.util.SparseArray;

import com.meldelix.toybox.payments.GooglePlayStorePurchaseSecurity;
import com.meldelix.wfframework.WFFramework;
import com.meldelix.wfframework.appmodel.WFDefaultRemoteServiceCallback;
import com.meldelix.wfframework.remoteservice.ThreadMode;
import com.meldelix.wfframework.remoteservice.WFRemoteServiceCallback;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class WFGooglePlayStorePurchaseVerifier implements GooglePlayStorePurchaseSecurity.GooglePlayStorePurchaseVerifier {

	/**
	 * Passes results from onPostExecute to verifyPurchase; each entry is removed as soon as it is
	 * read.
	 */
	private SparseArray<Boolean> mResults = new SparseArray<Boolean>();

	@Override
	public GooglePlayStorePurchaseSecurity.VerifierResult verifyPurchase(Context context, String signedData, String signature, JSONArray jTransactionsArray) {
		GooglePlayStorePurchaseSecurity.VerifierResult verifierResult = new GooglePlayStorePurchaseSecurity.VerifierResult();

		if (signedData != null) {
			WFRemoteServiceCallback<Boolean> outerCallback = new WFDefaultRemoteServiceCallback<Boolean, Boolean>(context, null) {
				@Override
				public void onPostExecute(int transactionId, Boolean result) {
					mResults.put(transactionId, result);
				}

				public void onComplete(int transactionId, Boolean result) {
				}
			};
			// CurrentThread mode lets the result be read as soon as this call returns, because
			// onPostExecute has already stored it under the returned id.
			int transactionId = WFFramework.getRemoteService().verifyGooglePlayStorePurchase(context, signedData, signature, outerCallback, ThreadMode.CurrentThread);
			Boolean result = mResults.get(transactionId);
			mResults.remove(transactionId);
			
			// A null result means no answer was stored, so nothing is recorded. Malformed JSON or
			// a missing orderId leaves only the signature flag set.
			if (result != null) {
				if (result) {
					verifierResult.signatureVerified();
				}
				try {
					// Create a JSON object from the signed data.
					JSONObject signedDataObject = new JSONObject(signedData);
					// There should be an array of orders.
					JSONArray orders = signedDataObject.getJSONArray("orders");
					if (orders.length() > 0) {
						// Pick the first order item if there are more than one.
						JSONObject order = orders.getJSONObject(0);
						// Get the Google Play Store order ID.
						String orderId = order.getString("orderId");
						// The developer payload is not used.
						verifierResult.addTransactionResponse(orderId, null, result);
					}
				} catch (JSONException e) {
					// Do Nothing
				}
			}
		}
		return verifierResult;
	}
}
