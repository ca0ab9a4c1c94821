/*
 * Lets a game add its own headers to outgoing analytics HTTP requests.
 */
package com.meldelix.toybox.analytics;

import org.apache.http.HttpRequest;

public interface AnalyticsDetailer {

    void addCustomHeaders(final HttpRequest request);

}
