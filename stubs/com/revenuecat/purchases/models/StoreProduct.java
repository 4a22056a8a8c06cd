// Stand-in for the RevenueCat SDK's StoreProduct, which a game gets from the real SDK.
package com.revenuecat.purchases.models;

public interface StoreProduct {
    String getTitle();

    String getDescription();

    Price getPrice();

    SubscriptionOptions getSubscriptionOptions();
}
