// Stand-in for the RevenueCat SDK's SubscriptionOption, which a game gets from the real SDK.
package com.revenuecat.purchases.models;

import java.util.List;

public interface SubscriptionOption {
    List<PricingPhase> getPricingPhases();
}
