// Stand-in for the RevenueCat SDK's GoogleSubscriptionOption, which a game gets from the real SDK: a
// base plan, or an offer on it, with its pricing phases in order.
package com.revenuecat.purchases.models;

import java.util.List;

public final class GoogleSubscriptionOption implements SubscriptionOption {

    private final String basePlanId;
    private final String offerId;
    private final List<PricingPhase> pricingPhases;

    public GoogleSubscriptionOption(String basePlanId, String offerId, List<PricingPhase> pricingPhases) {
        this.basePlanId = basePlanId;
        this.offerId = offerId;
        this.pricingPhases = pricingPhases;
    }

    public String getBasePlanId() {
        return basePlanId;
    }

    public String getOfferId() {
        return offerId;
    }

    @Override
    public List<PricingPhase> getPricingPhases() {
        return pricingPhases;
    }

    /** The discounted phase before the full price: one with a billing-cycle count and a price above zero. */
    public PricingPhase getIntroPhase() {
        for (PricingPhase phase : pricingPhases) {
            if (phase.getBillingCycleCount() != null && phase.getPrice().getAmountMicros() > 0) {
                return phase;
            }
        }
        return null;
    }
}
