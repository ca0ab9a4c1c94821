/*
 * Selects which thread a remote call runs on and where its callback arrives.
 */
package com.meldelix.wfframework.remoteservice;

public enum ThreadMode {
    CurrentThread,
    BackgroundThread,
    BackgroundThreadCallbackToUI,
}
