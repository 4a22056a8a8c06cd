// Stand-in for the RevenueCat SDK's Offering, which a game gets from the real SDK: the packages on
// sale.
package com.revenuecat.purchases;

import java.util.List;
import java.util.NoSuchElementException;

public final class Offering {

    private final List<Package> availablePackages;

    public Offering(List<Package> availablePackages) {
        this.availablePackages = availablePackages;
    }

    public List<Package> getAvailablePackages() {
        return availablePackages;
    }

    public Package getPackage(String identifier) throws NoSuchElementException {
        for (Package p : availablePackages) {
            if (p.getIdentifier().equals(identifier)) {
                return p;
            }
        }
        throw new NoSuchElementException("No package " + identifier);
    }
}
