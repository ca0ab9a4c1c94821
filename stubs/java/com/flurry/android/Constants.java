/*
 * Stand-in for the Flurry analytics SDK: the constants interface a project class implements; the
 * project uses none of its constants. Written from the project's callers only.
 */
package com.flurry.android;

public interface Constants {
}
