// Stand-in for the RevenueCat SDK's PurchasesError, which a game gets from the real SDK.
package com.revenuecat.purchases;

public final class PurchasesError {

    private final PurchasesErrorCode code;
    private final String message;

    public PurchasesError(PurchasesErrorCode code, String message) {
        this.code = code;
        this.message = message;
    }

    public PurchasesErrorCode getCode() {
        return code;
    }

    public String getMessage() {
        return message;
    }
}
