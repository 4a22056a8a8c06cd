// Stand-in for the RevenueCat SDK's Offerings, which a game gets from the real SDK.
package com.revenuecat.purchases;

public final class Offerings {

    private final Offering current;

    public Offerings(Offering current) {
        this.current = current;
    }

    public Offering getCurrent() {
        return current;
    }
}
