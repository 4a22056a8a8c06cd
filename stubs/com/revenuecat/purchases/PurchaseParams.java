// Stand-in for the RevenueCat SDK's PurchaseParams, which a game gets from the real SDK: what to buy.
package com.revenuecat.purchases;

import android.app.Activity;

import com.revenuecat.purchases.models.SubscriptionOption;

public final class PurchaseParams {

    final SubscriptionOption option;

    PurchaseParams(SubscriptionOption option) {
        this.option = option;
    }

    public static class Builder {

        private final SubscriptionOption option;

        public Builder(Activity activity, SubscriptionOption option) {
            this.option = option;
        }

        public PurchaseParams build() {
            return new PurchaseParams(option);
        }
    }
}
