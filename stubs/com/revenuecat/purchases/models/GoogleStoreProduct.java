// Stand-in for the RevenueCat SDK's GoogleStoreProduct, which a game gets from the real SDK: a
// Google Play subscription product.
package com.revenuecat.purchases.models;

public final class GoogleStoreProduct implements StoreProduct {

    private final String title;
    private final String description;
    private final Price price;
    private final SubscriptionOptions subscriptionOptions;

    public GoogleStoreProduct(String title, String description, Price price, SubscriptionOptions subscriptionOptions) {
        this.title = title;
        this.description = description;
        this.price = price;
        this.subscriptionOptions = subscriptionOptions;
    }

    @Override
    public String getTitle() {
        return title;
    }

    @Override
    public String getDescription() {
        return description;
    }

    @Override
    public Price getPrice() {
        return price;
    }

    @Override
    public SubscriptionOptions getSubscriptionOptions() {
        return subscriptionOptions;
    }
}
