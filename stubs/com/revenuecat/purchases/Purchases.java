// Stand-in for the RevenueCat SDK's Purchases, which a game gets from the real SDK; RevenueCat's
// servers and Google Play can't be had here. It keeps users and purchases in memory, sells the
// catalogue that openStore gives, and refuses payment unless a test's own allowPayments call lets it
// through. Every callback is answered at once, on the caller's thread.
package com.revenuecat.purchases;

import android.util.Log;

import com.revenuecat.purchases.interfaces.LogInCallback;
import com.revenuecat.purchases.interfaces.PurchaseCallback;
import com.revenuecat.purchases.interfaces.ReceiveCustomerInfoCallback;
import com.revenuecat.purchases.interfaces.ReceiveOfferingsCallback;
import com.revenuecat.purchases.models.StoreTransaction;

import java.time.Period;
import java.time.ZoneOffset;
import java.time.ZonedDateTime;
import java.util.Date;
import java.util.HashMap;
import java.util.Map;
import java.util.UUID;

public final class Purchases {

    private static final String TAG = "Purchases";
    private static final CustomerInfo NO_PURCHASES = new CustomerInfo(null, null);

    private static boolean debugLogsEnabled;
    private static Purchases sharedInstance;
    private static Offerings catalogue = new Offerings(null);
    private static boolean paymentsAllowed;
    // What the servers know of each app user id, and the purchases that this device's store holds.
    private static final Map<String, CustomerInfo> customers = new HashMap<>();
    private static CustomerInfo deviceStore = NO_PURCHASES;

    private String appUserId = newAnonymousId();

    /** Stand-in only: a new store selling this catalogue, with no users or purchases, payments refused and the SDK not configured. */
    public static void openStore(Offerings offerings) {
        catalogue = offerings;
        paymentsAllowed = false;
        customers.clear();
        deviceStore = NO_PURCHASES;
        sharedInstance = null;
    }

    /** Stand-in only: lets the store take payments. Only a test's own call does this. */
    public static void allowPayments() {
        paymentsAllowed = true;
    }

    public static void setDebugLogsEnabled(boolean enabled) {
        debugLogsEnabled = enabled;
    }

    public static Purchases configure(PurchasesConfiguration configuration) {
        if (configuration.apiKey == null || configuration.apiKey.trim().isEmpty()) {
            throw new IllegalArgumentException("API key must be set");
        }
        sharedInstance = new Purchases();
        debug("configured for " + sharedInstance.appUserId);
        return sharedInstance;
    }

    public static Purchases getSharedInstance() {
        if (sharedInstance == null) {
            throw new IllegalStateException("Purchases is not configured: call configure first");
        }
        return sharedInstance;
    }

    public void logIn(String newAppUserId, LogInCallback callback) {
        if (newAppUserId == null || newAppUserId.trim().isEmpty()) {
            callback.onError(new PurchasesError(PurchasesErrorCode.InvalidAppUserIdError, "App user id is blank"));
            return;
        }
        boolean created = !customers.containsKey(newAppUserId);
        appUserId = newAppUserId;
        debug("logged in " + appUserId);
        callback.onReceived(customerInfo(), created);
    }

    public void logOut() {
        appUserId = newAnonymousId();
        debug("logged out to " + appUserId);
    }

    public void getOfferings(ReceiveOfferingsCallback callback) {
        callback.onReceived(catalogue);
    }

    public void getCustomerInfo(ReceiveCustomerInfoCallback callback) {
        callback.onReceived(customerInfo());
    }

    /** Unpaid unless allowPayments was called: the option's first pricing phase sets the expiration. */
    public void purchase(PurchaseParams params, PurchaseCallback callback) {
        if (!paymentsAllowed) {
            callback.onError(new PurchasesError(PurchasesErrorCode.PurchaseNotAllowedError, "The store takes no payments"), false);
            return;
        }
        ZonedDateTime now = ZonedDateTime.now(ZoneOffset.UTC);
        String period = params.option.getPricingPhases().get(0).getBillingPeriod();
        CustomerInfo bought = new CustomerInfo(Date.from(now.toInstant()), Date.from(now.plus(Period.parse(period)).toInstant()));
        deviceStore = deviceStore.with(bought);
        customers.put(appUserId, customerInfo().with(bought));
        debug("purchased " + period + " for " + appUserId);
        callback.onCompleted(new StoreTransaction(), customerInfo());
    }

    /** Gives the current user the purchases that this device's store holds. */
    public void syncPurchases() {
        customers.put(appUserId, customerInfo().with(deviceStore));
        debug("synced purchases for " + appUserId);
    }

    private CustomerInfo customerInfo() {
        CustomerInfo info = customers.get(appUserId);
        if (info == null) {
            info = NO_PURCHASES;
            customers.put(appUserId, info);
        }
        return info;
    }

    private static String newAnonymousId() {
        return "$RCAnonymousID:" + UUID.randomUUID();
    }

    private static void debug(String message) {
        if (debugLogsEnabled) {
            Log.d(TAG, message);
        }
    }
}
