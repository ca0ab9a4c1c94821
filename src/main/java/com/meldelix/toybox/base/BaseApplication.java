package com.meldelix.toybox.base;

import android.app.Application;

public class BaseApplication extends Application {

    /**
     * Declares whether debug logging is enabled. Subclasses may override this.
     */
    protected boolean getDebugLoggingEnabled() {
        // Off by default; subclasses return true to turn debug logging on.
        return false;
    }

    @Override
    public void onCreate() {
        super.onCreate();
    }
}
