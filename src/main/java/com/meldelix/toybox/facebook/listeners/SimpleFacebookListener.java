/*
 * Minimal callback pair reporting that a Facebook operation succeeded or failed.
 */
package com.meldelix.toybox.facebook.listeners;

public interface SimpleFacebookListener {

    public void onSuccess();

    public void onError();

}
