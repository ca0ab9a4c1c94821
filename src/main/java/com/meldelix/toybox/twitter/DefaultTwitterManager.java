/*
 * Single instance of the empty TwitterManager, created with the class and reached through
 * getInstance.
 */
package com.meldelix.toybox.twitter;

public class DefaultTwitterManager implements TwitterManager {

    private static final DefaultTwitterManager sSingleton = new DefaultTwitterManager();

    public static DefaultTwitterManager getInstance() {
        return sSingleton;
    }

    private DefaultTwitterManager() {
    }
}
