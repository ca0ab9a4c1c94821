/*
 * Login callbacks: the success and error pair, plus initial-connect and cancel events.
 */
package com.meldelix.toybox.facebook.listeners;

public interface FacebookLoginListener extends SimpleFacebookListener {

    public void onInitialConnect();

    public void onCancel();

}
