// Stand-in for the RevenueCat SDK's PurchasesErrorCode, which a game gets from the real SDK: the
// codes used here, with the SDK's documented numbers.
package com.revenuecat.purchases;

public enum PurchasesErrorCode {
    PurchaseNotAllowedError(3),
    PurchaseInvalidError(4),
    InvalidAppUserIdError(14);

    private final int code;

    PurchasesErrorCode(int code) {
        this.code = code;
    }

    public int getCode() {
        return code;
    }
}
