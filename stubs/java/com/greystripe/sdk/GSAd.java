/*
 * Stand-in for the Greystripe ad SDK: the ad type listeners receive. Written from the project's callers only.
 */
package com.greystripe.sdk;

public interface GSAd {
}
