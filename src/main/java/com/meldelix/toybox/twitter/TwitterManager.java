package com.meldelix.toybox.twitter;

/**
 * Twitter features of the toolkit; the app uses none yet.
 */
public interface TwitterManager {
}
