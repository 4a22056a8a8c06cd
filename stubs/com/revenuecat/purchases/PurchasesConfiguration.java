// Stand-in for the RevenueCat SDK's PurchasesConfiguration, which a game gets from the real SDK.
package com.revenuecat.purchases;

import android.content.Context;

public class PurchasesConfiguration {

    final String apiKey;

    PurchasesConfiguration(String apiKey) {
        this.apiKey = apiKey;
    }

    public static class Builder {

        private final String apiKey;

        public Builder(Context context, String apiKey) {
            this.apiKey = apiKey;
        }

        public PurchasesConfiguration build() {
            return new PurchasesConfiguration(apiKey);
        }
    }
}
