package com.meldelix.toybox.facebook.listeners;

import com.facebook.android.AsyncFacebookRunner;
import com.facebook.android.FacebookError;

import java.io.FileNotFoundException;
import java.io.IOException;
import java.net.MalformedURLException;

/**
 * The class used for baseline communication from Facebook to clients of the
 * Facebook API
 */
public class BaseFacebookRequestListener implements AsyncFacebookRunner.RequestListener {
    /**
     * Base request listener: onComplete, displayError and respondToError are no-ops, so unhandled
     * failures are silent.
     */
    private static final String LOG_TAG = BaseFacebookRequestListener.class
            .getSimpleName();

    /**
     * The method that is called when any API request has been completed
     */
    @Override
    public void onComplete(String response, Object state) {
        // Do nothing, override in child class!
    }

    /**
     * The method that is called when there is an error with the API query
     */
    @Override
    public void onIOException(IOException e, Object state) {
        this.handleError("onIOException");
    }

    /**
     * The method that is called when there is an error with the API query
     */
    @Override
    public void onFileNotFoundException(FileNotFoundException e, Object state) {
        this.handleError("onFileNotFoundException");
    }

    /**
     * The method that is called when there is an error with the API query
     */
    @Override
    public void onMalformedURLException(MalformedURLException e, Object state) {
        this.handleError("onMalformedURLException");
    }

    /**
     * The method that is called when there is an error with the API query
     */
    @Override
    public void onFacebookError(FacebookError e, Object state) {
        this.handleError("onFacebookError");
    }

    /**
     * Every failure callback lands here with a fixed message; the exception and state objects are
     * not passed on.
     */
    protected void handleError(String errorMsg) {
        this.displayError(errorMsg);
        this.respondToError();
    }

    /**
     * The message names only the callback that fired, such as "onIOException", not the exception
     * text.
     */
    public void displayError(String errorMsg) {
        // Do nothing, override in child class!
    }

    public void respondToError() {
        // Do nothing, override in child class!
    }

}
