// Stand-in for the RevenueCat SDK's StoreTransaction, which a game gets from the real SDK: the record
// of a completed purchase.
package com.revenuecat.purchases.models;

public final class StoreTransaction {
}
