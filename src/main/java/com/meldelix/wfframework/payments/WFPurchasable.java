package com.meldelix.wfframework.payments;

/**
 * Product contract for purchase flows: id, name, description and a price as a double.
 */
public interface WFPurchasable {
    String getProductId();
    String getName();
    String getDescription();
    double getStorePrice();
}
