/*
 * Sends one Google Play purchase to the server for recording. The signed purchase data is unpacked
 * into an mtx_transaction JSON object and POSTed to the configured server's mtx_transactions
 * endpoint, tagged with the game type. The base command drives the request through getParameters,
 * and any response that parses as JSON is reported as success.
 */
package com.meldelix.wfframework.remoteservice.tasks;

import android.content.Context;

import com.meldelix.core.util.Log;
import com.meldelix.toybox.Toybox;
import com.meldelix.toybox.utils.DateUtils;
import com.meldelix.toybox.utils.RemoteServiceCommand;
import com.meldelix.wfframework.remoteservice.WFRemoteServiceCallback;

import java.io.IOException;
import java.util.Date;
import java.util.HashMap;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class WFVerifyGooglePlayStorePurchaseCommand extends
		WFRemoteServiceCommand<Boolean> {

	private final String LOG_TAG = WFVerifyGooglePlayStorePurchaseCommand.class
			.getName();

	private final String ANDROID_RESERVED_ORDER_ID_PURCHASED = "transactionId.android.test.purchased";
	/**
	 * Raw purchase JSON. It is parsed here only to read the first order, and is also sent
	 * unchanged in the body as inapp_signed_data.
	 */
	private final String mSignedData;
	private final String mSignature;

	public WFVerifyGooglePlayStorePurchaseCommand(Context context,
			String signedData, String signature,
			WFRemoteServiceCallback<Boolean> callback) {
		super(context, callback);

		mSignedData = signedData;
		mSignature = signature;
	}

	@Override
	protected RemoteServiceCommand<Boolean>.TaskParameters getParameters() {
		return new TaskParameters() {

			@Override
			public String getHttpMethod() {
				return "POST";
			}

			@Override
			public String getUrl() {
				Map<String, String> params = new HashMap<String, String>();

				params.put("game_type", WFVerifyGooglePlayStorePurchaseCommand.this.getGameType());

				return buildServerUrl(Toybox.getConfigManager().getString(
						"ServerUrl", "http://localhost"), "mtx_transactions",
						params);
			}

			@Override
			public BodyType getRequestBodyType() {
				return BodyType.JSON;
			}

			@Override
			public String getRequestBody() {

				// Returns null when the orders array is empty. It also returns null when a
				// required field is missing or has the wrong type; in that case only a warning is
				// logged and no exception reaches the caller.
				try {

					JSONObject jsonObj = new JSONObject(mSignedData);
					JSONArray orders = jsonObj.getJSONArray("orders");

					if (orders.length() > 0) {
						// Only the first order is sent; any further orders in the array are
						// ignored.
						JSONObject obj = orders.getJSONObject(0);

						String orderId = obj.getString("orderId");
						String productId = obj.getString("productId");
						long purchaseTime = obj.getLong("purchaseTime");

						Date tranDate = DateUtils.dateFromLong(purchaseTime);

						// Test purchases all share one order id, so make it
						// unique with the purchase time.
						if (ANDROID_RESERVED_ORDER_ID_PURCHASED
								.equals(orderId)) {
							// For example, a purchaseTime of 1000 turns the shared id into
							// transactionId.android.test.purchased1000.
							orderId += Long.toString(purchaseTime);
						}

						JSONObject mtxTransObj = new JSONObject();
						mtxTransObj.put("product_identifier", productId);
						// Quantity is fixed at 1, and the order id fills both the transaction
						// identifier and the receipt.
						mtxTransObj.put("quantity", 1);
						mtxTransObj.put("transaction_identifier", orderId);
						mtxTransObj.put("transaction_receipt", orderId);
						mtxTransObj.put("transaction_date",
								DateUtils.dateToISO8601(tranDate));
						mtxTransObj
								.put("inapp_signed_data", mSignedData);
						mtxTransObj.put("inapp_signature", mSignature);

						JSONObject rootObj = new JSONObject();
						rootObj.put("mtx_transaction", mtxTransObj);

						return rootObj.toString();
					}
				} catch (JSONException je) {
					Log.w(LOG_TAG, je.getLocalizedMessage());
				}

				return null;
			}

			@Override
			public BodyType getResponseBodyType() {
				return BodyType.JSON;
			}
		};
	}

	@Override
	protected Boolean parseJson(JSONObject json) throws JSONException {
		// Success is reported whenever the response parses as JSON; its content is not inspected.
		return true;
	}

	@Override
	protected Boolean parseXml(String body) throws IOException {

		assert false : "XML not supported by service";
		return true;
	}
}
