/*
 * Adds identifying headers to an outgoing analytics HTTP request. An Authorization header is set
 * only when a current user with encoded authentication exists, and an X-Access-Token header only
 * while the Facebook session is valid. A User-Agent header is always set.
 */
package com.meldelix.wfframework.appmodel;

import com.meldelix.toybox.Toybox;
import com.meldelix.toybox.analytics.AnalyticsDetailer;
import com.meldelix.wfframework.WFApplication;
import com.meldelix.wfframework.WFFramework;
import com.meldelix.wfframework.datamodel.WFUser;

import org.apache.http.HttpRequest;

public class WFAnalyticsDetailer implements AnalyticsDetailer {
  public void addCustomHeaders(HttpRequest request) {
    WFUser user = WFFramework.getUserCenter().getCurrentUser();
    if (user != null && user.getEncodedAuthentication() != null) {
      request.setHeader("Authorization", user.getEncodedAuthentication());
    }

    if (Toybox.getFacebookManager().isSessionValid()) {
      request.setHeader("X-Access-Token", Toybox.getFacebookManager().getAccessToken());
    }

    // The User-Agent is name, then SKU qualifier, then a slash and the version; for example "App",
    // "Lite" and "3.0" give "AppLite/3.0".
    request.setHeader("User-Agent", Toybox.getConfigManager().getSoftwareName() + WFApplication.getAppSku(WFApplication.getApplication()).getAppSkuQualifierString() + "/" + Toybox.getConfigManager().getSoftwareVersion());
  }
}
