/*
 * Bridges Godot scripts to the RevenueCat purchases SDK on Android. configure sets up the shared
 * Purchases instance, and every other call goes through Purchases.getSharedInstance(), so
 * configure must run first. Most calls take an async_id from the script and start an SDK request.
 * Its callback later reports back on the "_async_result" signal with that id and a payload, or on
 * "_async_error" with the id, a numeric code and a message, so the script matches replies to
 * requests by id. login, get_customer_info and purchase all report customer state as the same
 * two-field dictionary of Unix timestamps in seconds.
 */
package com.privifen.revenuecat;

import android.util.Log;

import androidx.annotation.NonNull;
import androidx.collection.ArraySet;

import com.revenuecat.purchases.CustomerInfo;
import com.revenuecat.purchases.Offering;
import com.revenuecat.purchases.Offerings;
import com.revenuecat.purchases.PurchaseParams;
import com.revenuecat.purchases.Purchases;
import com.revenuecat.purchases.PurchasesConfiguration;
import com.revenuecat.purchases.PurchasesError;
import com.revenuecat.purchases.interfaces.LogInCallback;
import com.revenuecat.purchases.interfaces.PurchaseCallback;
import com.revenuecat.purchases.interfaces.ReceiveCustomerInfoCallback;
import com.revenuecat.purchases.interfaces.ReceiveOfferingsCallback;
import com.revenuecat.purchases.models.GoogleSubscriptionOption;
import com.revenuecat.purchases.models.PricingPhase;
import com.revenuecat.purchases.models.StoreProduct;
import com.revenuecat.purchases.models.StoreTransaction;
import com.revenuecat.purchases.models.SubscriptionOption;
import com.revenuecat.purchases.models.SubscriptionOptions;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.NoSuchElementException;
import java.util.Set;

import org.godotengine.godot.Dictionary;
import org.godotengine.godot.Godot;
import org.godotengine.godot.plugin.GodotPlugin;
import org.godotengine.godot.plugin.SignalInfo;

/**
 * Godot plugin whose methods run on the caller's thread but deliver their results later through
 * signals emitted from SDK callbacks.
 */
public class RevenueCat extends GodotPlugin {

    /**
     * Log tag shared by every Log call in this class, so all plugin output can be filtered
     * together.
     */
    private static final String TAG = "RevenueCat";
    Object[] products;
    /**
     * Set by login and read only when building log messages inside callbacks; no SDK call here
     * depends on it.
     */
    private String userId;
    /**
     * Turns on SDK debug logging for the whole process as soon as Godot creates the plugin, before
     * configure has run.
     */
    public RevenueCat(Godot godot) {
        super(godot);
        Purchases.setDebugLogsEnabled(true);
    }

    /**
     * Builds the configuration with the application context rather than the activity, together
     * with the given API key. Any exception is only logged and no signal is emitted, so a script
     * cannot tell from here whether configuration succeeded.
     */
    public void configure(String apiKey) {
        try {
            Log.d(TAG, "configure start");
            Purchases.configure(
                    new PurchasesConfiguration.Builder(getActivity().getApplicationContext(), apiKey)
                    .build()
            );
            Log.d(TAG, "configure end");
        } catch (Exception ex) {
            Log.e(TAG, ex.getMessage());
        }

    }
    /**
     * Switches the SDK to the app user id in id and replies on async_id with the customer's latest
     * expiration and original purchase times. Each time is given in whole seconds and truncated
     * from milliseconds, so 90500 ms becomes 90. A missing date is sent as 0.
     */
    public void login(final int async_id, final String id) {
        Log.d(TAG, "login start");
        this.userId = id;
        // User logs in
        Purchases.getSharedInstance().logIn( this.userId , new LogInCallback() {
            @Override
            public void onReceived(@NonNull CustomerInfo customerInfo, boolean created) {
                Log.d(TAG, "customerInfo updated for" + RevenueCat.this.userId);
                Dictionary d = new Dictionary();
                // A customer with nothing purchased has no latest expiration date, so 0 is sent
                // instead of calling getTime on null.
                if(customerInfo.getLatestExpirationDate() == null) {
                    d.put("subscription_expiration_date_ts", 0);
                }
                else{
                    d.put("subscription_expiration_date_ts", customerInfo.getLatestExpirationDate().getTime() / 1000L);
                }
                if(customerInfo.getOriginalPurchaseDate() == null) {
                    d.put("purchase_date_ts", 0);
                }
                else {
                    d.put("purchase_date_ts", customerInfo.getOriginalPurchaseDate().getTime() / 1000L);
                }

                emitSignal("_async_result", async_id, d);

            }

            @Override
            public void onError(@NonNull PurchasesError purchasesError) {
                // Every branch emits the same error signal with the SDK's numeric code and
                // message. The two named cases only add an explanatory log line first.
                switch (purchasesError.getCode()) {
                    case PurchaseNotAllowedError:
                        Log.e(TAG, "Purchases not allowed on this device.");
                        Log.e(TAG, purchasesError.getMessage());
                        emitSignal("_async_error", async_id, purchasesError.getCode().getCode(), purchasesError.getMessage());
                        break;
                    case PurchaseInvalidError:
                        Log.e(TAG, "Purchase invalid, check payment source.");
                        Log.e(TAG, purchasesError.getMessage());
                        emitSignal("_async_error", async_id, purchasesError.getCode().getCode(), purchasesError.getMessage());
                        break;
                    default:
                        Log.e(TAG, purchasesError.getMessage());
                        emitSignal("_async_error", async_id, purchasesError.getCode().getCode(), purchasesError.getMessage());
                        break;
                }
            }
        });
        // Printed as soon as logIn returns, which is before the callback fires, so this line does
        // not mean the login finished.
        Log.d(TAG, "login end");
    }

    /**
     * Logs the SDK user out without a callback or signal, and leaves userId unchanged.
     */
    public void logout() {
        Log.d(TAG, "logout start");
        Purchases.getSharedInstance().logOut();
        Log.d(TAG, "logout end");
    }

    /**
     * Builds a readable text report of the current offering, covering each package's product
     * title, subscription options and pricing phases, and emits it as a String on "_async_result".
     * If there is no current offering, its package list is empty or the request fails, the outcome
     * is only logged.
     */
    public void get_offers(final int async_id) {
        Purchases.getSharedInstance().getOfferings(new ReceiveOfferingsCallback() {
            @Override
            public void onReceived(@NonNull Offerings offerings) {
                Offering current = offerings.getCurrent();

                if (current != null && !current.getAvailablePackages().isEmpty()) {
                    Log.d(TAG,"Offering received, collecting product info...");

                    Log.d(TAG,"Total available packages: " + Integer.toString(current.getAvailablePackages().size()) + "\n");
                    // Accumulates the whole report. product_info is reused as a scratch piece for
                    // each chunk before it is appended here.
                    String offers_info = "Offers fetched (RC): " + "\n";
                    for (com.revenuecat.purchases.Package p: current.getAvailablePackages()) {
                        Log.d(TAG,"Checking product " + p.getIdentifier());
                        String product_info = "";
                        StoreProduct product = p.getProduct();
                        Log.d(TAG, "\nProduct: " + product.getTitle() + "\n");
                        product_info += "\n\nProduct: " + product.getTitle() + "\n";
                        offers_info += product_info;
                        product.getSubscriptionOptions();
                        Log.d(TAG, "\nSubscription Options:" + "\n");
                        product_info = "\nSubscription Options:" + "\n";
                        offers_info += product_info;

                        for (SubscriptionOption subscriptionOption : product.getSubscriptionOptions()) {
                            // The cast requires every option to be a GoogleSubscriptionOption, and
                            // any other option type throws ClassCastException inside the callback.
                            GoogleSubscriptionOption googleSubscriptionOption = (GoogleSubscriptionOption) subscriptionOption;
                            product_info = "Base plan id: " + googleSubscriptionOption.getBasePlanId() + ", Offer id: " + googleSubscriptionOption.getOfferId() + "\n";
                            offers_info += product_info;
                            Log.d(TAG,  "Pricing phases:");
                            product_info = "Pricing phases:" + "\n";
                            offers_info += product_info;
                            // Each phase is appended in its toString form, one per line, under the
                            // "Pricing phases:" heading written just above.
                            for (PricingPhase pricingPhase: subscriptionOption.getPricingPhases()){
                                Log.d(TAG, pricingPhase.toString());
                                product_info = pricingPhase.toString() + "\n";
                                offers_info += product_info;
                            }

                            Log.d(TAG, "\n");
                        }

                        Log.d(TAG, "\n");

                    }

                    emitSignal("_async_result", async_id, offers_info);
                }
                else {
                    Log.e(TAG, "No offerings received");
                }
            }

            @Override
            public void onError(@NonNull PurchasesError purchasesError) {
                Log.e(TAG, purchasesError.getMessage());
            }
        });
    }



    /**
     * Replies with details of those packages in the current offering whose identifiers appear in
     * mode, a semicolon-separated list. For example, "monthly;annual" keeps packages "monthly" and
     * "annual" and skips "weekly". An empty mode splits into a single empty token, which matches
     * no non-empty identifier, so the reply then holds empty arrays.
     */
    public void get_products(final int async_id, final String mode) {
        Log.d(TAG, "get_products start");

        Purchases.getSharedInstance().getOfferings(new ReceiveOfferingsCallback() {
            @Override
            public void onReceived(@NonNull Offerings offerings) {
                Offering current = offerings.getCurrent();

                if (current != null && !current.getAvailablePackages().isEmpty()) {
                    Log.d(TAG,"Offering received, collecting product info...");

                    // Parallel lists: index i in every list, discounts included, describes the
                    // same package. For this reason each kept package adds exactly one entry to
                    // each list.
                    List<String> ids = new ArrayList<>();
                    List<String> titles = new ArrayList<>();
                    List<String> descriptions = new ArrayList<>();
                    List<Double> prices = new ArrayList<>();
                    List<String> localized_prices = new ArrayList<>();
                    List<String> currency_codes = new ArrayList<>();
                    List<Dictionary> discounts = new ArrayList<>();
                    // Only packages listed here are reported; all others are skipped
                    String[] included = mode.split(";");
                    Log.d(TAG,"Total available packages: " + Integer.toString(current.getAvailablePackages().size()));
                    for (com.revenuecat.purchases.Package p: current.getAvailablePackages()) {
                        Log.d(TAG,"Checking product " + p.getIdentifier());
                        String ProductId = p.getIdentifier();
                        Boolean skip = true;
                        for(String s:included) {
                            if (ProductId.equals(s)) {
                                skip = false;
                                break;
                            }
                        }
                        if( skip ) {
                            Log.d(TAG,"Product skipped: " + ProductId);
                            continue;
                        }
                        ids.add(p.getIdentifier());
                        titles.add(p.getProduct().getTitle());
                        descriptions.add(p.getProduct().getDescription());
                        // Converts micros to currency units. The cast to double comes before
                        // dividing, so 4990000 micros gives 4.99 instead of being truncated by
                        // integer division.
                        prices.add((double) p.getProduct().getPrice().getAmountMicros() / 1000000);
                        localized_prices.add(p.getProduct().getPrice().getFormatted());
                        currency_codes.add(p.getProduct().getPrice().getCurrencyCode());
                        StoreProduct product = p.getProduct();
                        // Per-package map from offer id to that offer's intro pricing. Options
                        // without an intro phase are skipped. A package with none still gets an
                        // empty dictionary, which keeps this list aligned with the others.
                        Dictionary d = new Dictionary();
                        for (SubscriptionOption subscriptionOption : product.getSubscriptionOptions()) {
                            GoogleSubscriptionOption googleSubscriptionOption = (GoogleSubscriptionOption) subscriptionOption;
                            PricingPhase pricingPhase = googleSubscriptionOption.getIntroPhase();
                            if (pricingPhase == null) {
                                continue;
                            }
                            Dictionary dd = new Dictionary();
                            // Unlike the top-level prices list, this price stays in micros, so a
                            // script must divide by 1000000 itself.
                            dd.put("price", pricingPhase.getPrice().getAmountMicros());
                            dd.put("localized_price", pricingPhase.getPrice().getFormatted());
                            dd.put("currency_code", pricingPhase.getPrice().getCurrencyCode());
                            dd.put("number_of_periods", pricingPhase.getBillingCycleCount());
                            d.put(googleSubscriptionOption.getOfferId(), dd);
                        }
                        discounts.add(d);
                    }
                    Log.d(TAG, "ids dictionary size: " + Integer.toString(ids.size()));
                    Log.d(TAG, "titles dictionary size: " + Integer.toString(titles.size()));
                    Log.d(TAG, "descriptions dictionary size: " + Integer.toString(descriptions.size()));

                    // Result dictionary keyed by field. Each list becomes an Object array, so
                    // Godot receives plain arrays indexed in the same package order.
                    Dictionary d = new Dictionary();
                    d.put("ids", ids.toArray());
                    d.put("titles", titles.toArray());
                    d.put("descriptions", descriptions.toArray());
                    d.put("prices", prices.toArray());
                    d.put("localized_prices", localized_prices.toArray());
                    d.put("currency_codes", currency_codes.toArray());
                    d.put("discounts", discounts.toArray());

                    emitSignal("_async_result", async_id, d);
                } else {
                    Log.e(TAG, "No offerings received");
                    // Code 0 marks errors raised by the plugin itself rather than by the SDK,
                    // which always supplies its own code.
                    emitSignal("_async_error", async_id, 0, "No offerings received");
                }
            }

            @Override
            public void onError(@NonNull PurchasesError purchasesError) {
                Log.e(TAG, purchasesError.getMessage());
                emitSignal("_async_error", async_id, purchasesError.getCode().getCode(), purchasesError.getMessage());
            }
        });
        Log.d(TAG, "get_products end");
    }

    /**
     * Fetches the current customer's info and replies with the same two timestamp fields, and the
     * same 0-for-missing rule, as login.
     */
    public void get_customer_info(final int async_id) {
        Log.d(TAG, "get_customer_info start");
        Purchases.getSharedInstance().getCustomerInfo(new ReceiveCustomerInfoCallback() {
            @Override
            public void onReceived(@NonNull CustomerInfo customerInfo) {
                Log.d(TAG, "customerInfo updated for" + RevenueCat.this.userId);
                Dictionary d = new Dictionary();
                if(customerInfo.getLatestExpirationDate() == null) {
                    d.put("subscription_expiration_date_ts", 0);
                }
                else{
                    d.put("subscription_expiration_date_ts", customerInfo.getLatestExpirationDate().getTime() / 1000L);
                }
                if(customerInfo.getOriginalPurchaseDate() == null) {
                    d.put("purchase_date_ts", 0);
                }
                else {
                    d.put("purchase_date_ts", customerInfo.getOriginalPurchaseDate().getTime() / 1000L);
                }
                emitSignal("_async_result", async_id, d);
            }

            @Override
            public void onError(@NonNull PurchasesError purchasesError) {
                Log.e(TAG, purchasesError.getMessage());
                emitSignal("_async_error", async_id, purchasesError.getCode().getCode(), purchasesError.getMessage());
            }
        });
        Log.d(TAG, "get_customer_info end");
    }

    /**
     * Picks which option to buy when the script names no offer. It returns the first option whose
     * offer id is exactly "7daystrial", and otherwise the product's base plan.
     */
    private SubscriptionOption get7DayTrialOrBasePlan(com.revenuecat.purchases.Package p) {
        SubscriptionOptions subscriptionOptions = p.getProduct().getSubscriptionOptions();
        for (SubscriptionOption subscriptionOption : subscriptionOptions) {
            GoogleSubscriptionOption googleSubscriptionOption = (GoogleSubscriptionOption) subscriptionOption;

            // The offer id can be null, so it is checked before equals is called on it.
            if (googleSubscriptionOption.getOfferId() != null && googleSubscriptionOption.getOfferId().equals("7daystrial")) {
                Log.d(TAG, "For product " + p.getIdentifier() + " found 7-day trial");
                return subscriptionOption;
            }
        }
        Log.d(TAG, "For product " + p.getIdentifier() + " NOT found 7-day trial, will buy base plan");
        return subscriptionOptions.getBasePlan();
    }

    /**
     * Fetches offerings, finds the package named product_to_buy in the current offering and
     * chooses a subscription option. It then launches the store purchase and replies with the same
     * timestamp dictionary as login. Each failure step ends with a single "_async_error" and
     * returns before buying.
     */
    public void purchase(final int async_id,final String product_to_buy, final String offer_to_buy) {
        Log.d(TAG, "purchase start");
        Log.d(TAG, "Buying: "+product_to_buy+" with offer: "+offer_to_buy);
        Purchases.getSharedInstance().getOfferings(new ReceiveOfferingsCallback() {
            @Override
            public void onReceived(@NonNull Offerings offerings) {
                Offering current = offerings.getCurrent();

                if (current != null && !current.getAvailablePackages().isEmpty()) {
                    // Package identifiers joined with a trailing bar, for example
                    // "monthly|annual|". It is used only in log and error text.
                    String allPackagesString = "";
                    for(com.revenuecat.purchases.Package p: current.getAvailablePackages()) {
                        allPackagesString += p.getIdentifier() + "|";
                    }
                    Log.d(TAG, "Packages available: " + allPackagesString);
                    // getPackage throws NoSuchElementException for an unknown identifier. This
                    // probe turns that into an error signal with code 0 that lists the available
                    // packages, and the package itself is fetched again below.
                    try {
                        current.getPackage(product_to_buy);
                    }
                    catch(NoSuchElementException ex) {
                        String errorString = "No package found to buy " + product_to_buy + ". Available packages are: " + allPackagesString;
                        Log.e(TAG, errorString);
                        emitSignal("_async_error", async_id, 0, errorString);
                        return;
                    }
                    com.revenuecat.purchases.Package p = current.getPackage(product_to_buy);
                    SubscriptionOption option = null;
                    // A null or blank offer falls back to the 7-day-trial-or-base-plan rule. Any
                    // other value must exactly match an option's offer id, and the first match
                    // wins.
                    if(offer_to_buy == null || offer_to_buy.trim().isEmpty()) {
                        option = get7DayTrialOrBasePlan(p);
                    }
                    else {
                        final List<SubscriptionOption> subscriptionOptions = p.getProduct().getSubscriptionOptions();
                        for (SubscriptionOption subscriptionOption : subscriptionOptions)
                            if (offer_to_buy.equals(((GoogleSubscriptionOption) subscriptionOption).getOfferId())) {
                                option = subscriptionOption;
                                break;
                            }
                        // An offer id that matches no option stops here, before any purchase UI is
                        // shown.
                        if (option == null) {
                            String s = "Option " + offer_to_buy + " not found!";
                            Log.e(TAG, s);
                            emitSignal("_async_error", async_id, 0, s);
                            return;
                        }
                    }
                    Log.d(TAG, "Buying option: " + option.toString());
                    // The purchase flow is started from the current activity with the chosen
                    // option.
                    PurchaseParams.Builder builder = new PurchaseParams.Builder(getActivity(), option);
                    Purchases.getSharedInstance().purchase(builder.build(), new PurchaseCallback() {
                        @Override
                        public void onCompleted(@NonNull StoreTransaction storeTransaction, @NonNull CustomerInfo customerInfo) {
                            Dictionary d = new Dictionary();
                            Log.d(TAG, "Purchase completed. " + "Customer info: " + customerInfo.toString());
                            if(customerInfo.getLatestExpirationDate() == null) {
                                d.put("subscription_expiration_date_ts", 0);
                            }
                            else
                            {
                                d.put("subscription_expiration_date_ts", customerInfo.getLatestExpirationDate().getTime() / 1000L);
                            }
                            if(customerInfo.getOriginalPurchaseDate() == null) {
                                d.put("purchase_date_ts", 0);
                            }
                            else
                            {
                                d.put("purchase_date_ts", customerInfo.getOriginalPurchaseDate().getTime() / 1000L);
                            }
                            emitSignal("_async_result", async_id, d);
                        }

                        @Override
                        public void onError(@NonNull PurchasesError purchasesError, boolean userCancelled) {
                            Log.e(TAG, purchasesError.getMessage());
                            // Cancellation only adds a log line. The same error signal is emitted
                            // either way, so a script tells cancellation apart by the error code.
                            if(userCancelled) {
                                Log.d(TAG, "User cancelled the transaction");
                            }
                            emitSignal("_async_error", async_id, purchasesError.getCode().getCode(), purchasesError.getMessage());
                        }
                    });

                } else {
                    Log.e(TAG, "No offerings received");
                    emitSignal("_async_error", async_id, 0, "No offerings received");
                }
            }

            @Override
            public void onError(@NonNull PurchasesError purchasesError) {
                Log.e(TAG, purchasesError.getMessage());
                emitSignal("_async_error", async_id, purchasesError.getCode().getCode(), purchasesError.getMessage());
            }
        });
        // Printed once getOfferings returns, before either the offerings or the purchase callbacks
        // have run.
        Log.d(TAG, "purchase end");
    }

    /**
     * Asks the SDK to sync the store's purchases. It has no callback here and emits no signal.
     */
    public void sync_purchases() {
        Log.d(TAG, "sync_purchases start");
        Purchases.getSharedInstance().syncPurchases();
    }

    /**
     * Godot exposes only the names listed here to scripts, and each one must match a public method
     * of this class exactly, including the snake_case spelling.
     */
    @NonNull
    @Override
    public List<String> getPluginMethods() {
        return Arrays.asList(
                "configure",
                "login",
                "logout",
                "get_products",
                "get_offers",
                "get_customer_info",
                "purchase",
                "sync_purchases"
        );
    }

    /**
     * Declares the two reply signals. "_async_result" carries the request id and a payload that is
     * a Dictionary, or a String for get_offers. "_async_error" carries the id, the numeric error
     * code and the message. Emitted arguments must fit these declared types.
     */
    @NonNull
    @Override
    public Set<SignalInfo> getPluginSignals() {
        Set<SignalInfo> signals = new ArraySet<>();
        signals.add(new SignalInfo("_async_result", Integer.class, Object.class));
        signals.add(new SignalInfo("_async_error", Integer.class, Integer.class, String.class));
        return signals;
    }

    /**
     * Name under which Godot registers this plugin as a singleton that scripts look up.
     */
    @NonNull
    @Override
    public String getPluginName() {
        return "RevenueCat";
    }
}
