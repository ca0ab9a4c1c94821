/*
 * Stand-in for the Burstly ad SDK: the size type of a size change. Written from the project's callers only.
 */
package com.burstly.lib.ui;

public class AdSize {
}
