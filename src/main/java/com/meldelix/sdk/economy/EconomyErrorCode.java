package com.meldelix.sdk.economy;

/**
 * Standard error codes which may be returned from a failed transaction.
 */
public enum EconomyErrorCode {
	/**
	 * Codes are grouped by tens: 1x purchase, 2x local storage, 3x server and parsing, 4x item and
	 * billing, 50 unknown.
	 */
	PurchaseRejected		(10),
	InsufficientCurrency    (11),
	InsufficientGoods		(12),
	LocalStorageStartupError(20),
	LocalStorageAccessError (21),
	ParseError				(30),
	ServerCommunicationError(31),
	ServerRejectedRequest	(32),
	InvalidItemSKU			(40),
	FailedToRestore			(41),
	BillingNotSupported		(42),
	DeveloperError			(43),
	PrepareIncentiveError	(44),
	ApplyIncentiveError		(45),
	UnknownError			(50);

	private int mErrorCode;

	private EconomyErrorCode(int errorCode) {
		mErrorCode = errorCode;
	}

	/**
	 * @return An integer value, which can be sent to the server and translated into the appropriate error
	 * handling on the server end.
	 */
	public int getErrorCode() {
		// This integer, not the ordinal, is the value to send; reordering constants does not
		// change it.
		return mErrorCode;
	}

}
