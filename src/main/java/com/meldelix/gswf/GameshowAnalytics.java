/*
 * Declares no methods or constants; implementing it adds no behaviour.
 */
package com.meldelix.gswf;

public interface GameshowAnalytics {

}
