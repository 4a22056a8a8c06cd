// Stand-in for the RevenueCat SDK's PricingPhase, which a game gets from the real SDK: a price for an
// ISO-8601 billing period (P1W, P1M), for a number of cycles, or for good when that is null.
package com.revenuecat.purchases.models;

public final class PricingPhase {

    private final String billingPeriod;
    private final Integer billingCycleCount;
    private final Price price;

    public PricingPhase(String billingPeriod, Integer billingCycleCount, Price price) {
        this.billingPeriod = billingPeriod;
        this.billingCycleCount = billingCycleCount;
        this.price = price;
    }

    public String getBillingPeriod() {
        return billingPeriod;
    }

    public Integer getBillingCycleCount() {
        return billingCycleCount;
    }

    public Price getPrice() {
        return price;
    }

    @Override
    public String toString() {
        return "PricingPhase(billingPeriod=" + billingPeriod + ", billingCycleCount=" + billingCycleCount
                + ", price=" + price.getFormatted() + ")";
    }
}
