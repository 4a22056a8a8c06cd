// Stand-in for the RevenueCat SDK's CustomerInfo, which a game gets from the real SDK: a user's
// first purchase and latest expiration, both null until a paid purchase.
package com.revenuecat.purchases;

import java.util.Date;

public final class CustomerInfo {

    private final Date originalPurchaseDate;
    private final Date latestExpirationDate;

    CustomerInfo(Date originalPurchaseDate, Date latestExpirationDate) {
        this.originalPurchaseDate = originalPurchaseDate;
        this.latestExpirationDate = latestExpirationDate;
    }

    public Date getOriginalPurchaseDate() {
        return originalPurchaseDate;
    }

    public Date getLatestExpirationDate() {
        return latestExpirationDate;
    }

    /** These purchases together with another's: the earlier first purchase, the later expiration. */
    CustomerInfo with(CustomerInfo other) {
        return new CustomerInfo(
                pick(originalPurchaseDate, other.originalPurchaseDate, true),
                pick(latestExpirationDate, other.latestExpirationDate, false));
    }

    private static Date pick(Date a, Date b, boolean earlier) {
        if (a == null || b == null) {
            return a == null ? b : a;
        }
        return a.before(b) == earlier ? a : b;
    }
}
