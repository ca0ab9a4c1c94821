/*
 * Stand-in for the Burstly ad SDK: the overlay host type a decorator may be given.
 * Written from the project's callers only.
 */
package com.burstly.lib.component.networkcomponent.burstly;

public interface IOverlayContainer {
}
