/*
 * Stand-in for the Greystripe ad SDK: why a fetch failed. Written from the project's callers only.
 */
package com.greystripe.sdk;

public enum GSAdErrorCode {
    INVALID_APP_ID,
    NO_AD
}
