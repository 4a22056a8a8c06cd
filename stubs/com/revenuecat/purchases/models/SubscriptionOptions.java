// Stand-in for the RevenueCat SDK's SubscriptionOptions, which a game gets from the real SDK: a
// product's options.
package com.revenuecat.purchases.models;

import java.util.ArrayList;
import java.util.List;

public final class SubscriptionOptions extends ArrayList<SubscriptionOption> {

    public SubscriptionOptions(List<? extends SubscriptionOption> options) {
        super(options);
    }

    /** The option without an offer id, or null. */
    public SubscriptionOption getBasePlan() {
        for (SubscriptionOption option : this) {
            if (((GoogleSubscriptionOption) option).getOfferId() == null) {
                return option;
            }
        }
        return null;
    }
}
