package com.mopub.mobileads;

/**
 * Interface implemented by Ad/WebView to get notification about when the custom event (javascript)
 * finished loading and ad was received
 */
public interface CustomEventListener {
	/**
	 * Called once the custom event has loaded, with the view that loaded it; count is passed
	 * through as a String.
	 */
	public void onCustomEventReceived(MoPubView thisView, String count);
}
