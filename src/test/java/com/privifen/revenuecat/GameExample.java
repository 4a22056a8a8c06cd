/*
 * Builds a two-package catalogue, resets the in-memory store to sell it, and registers the plugin
 * on a Godot host built around a Robolectric activity. It connects a printing listener to each
 * signal and then calls every plugin method by name, as a game would. The listeners must be
 * connected before the calls: deliver reaches only the listeners already in the list, and connect
 * throws unless registerPlugin has declared that signal. Payments are never allowed here, so the
 * purchase call ends in _async_error.
 */
package com.privifen.revenuecat;

import android.app.Activity;

import com.revenuecat.purchases.Offering;
import com.revenuecat.purchases.Offerings;
import com.revenuecat.purchases.Package;
import com.revenuecat.purchases.Purchases;
import com.revenuecat.purchases.models.GoogleStoreProduct;
import com.revenuecat.purchases.models.GoogleSubscriptionOption;
import com.revenuecat.purchases.models.Price;
import com.revenuecat.purchases.models.PricingPhase;
import com.revenuecat.purchases.models.SubscriptionOptions;

import java.util.Arrays;
import java.util.Map;
import java.util.StringJoiner;

import org.godotengine.godot.Godot;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

/**
 * The host's part, as a game does it: registers the plugin with the Godot stand-in, connects both
 * signals and calls every method by name. Run it with
 * {@code mvn -q test -Dtest=GameExample -Drobolectric.logging=stdout}.
 */
@RunWith(RobolectricTestRunner.class)
public class GameExample {

    /** Two subscription products: a monthly one with a 7-day trial and an intro offer, and an annual one. */
    static Offerings catalogue() {
        // Amounts are in micros, so 4990000 is $4.99 and 39990000 is $39.99.
        Price monthly = new Price("$4.99", 4990000, "USD");
        Price annual = new Price("$39.99", 39990000, "USD");
        // All three monthly options share one base plan id. getBasePlan picks the one with a null
        // offer id. getIntroPhase finds a phase only in "intro": the trial's first phase is free,
        // and the base plan's phase has a null cycle count.
        return new Offerings(new Offering(Arrays.asList(
                new Package("monthly", new GoogleStoreProduct("Monthly", "All levels, billed monthly", monthly,
                        new SubscriptionOptions(Arrays.asList(
                                new GoogleSubscriptionOption("monthly-base", null,
                                        Arrays.asList(new PricingPhase("P1M", null, monthly))),
                                new GoogleSubscriptionOption("monthly-base", "7daystrial", Arrays.asList(
                                        new PricingPhase("P1W", 1, new Price("Free", 0, "USD")),
                                        new PricingPhase("P1M", null, monthly))),
                                new GoogleSubscriptionOption("monthly-base", "intro", Arrays.asList(
                                        new PricingPhase("P1M", 3, new Price("$0.99", 990000, "USD")),
                                        new PricingPhase("P1M", null, monthly))))))),
                new Package("annual", new GoogleStoreProduct("Annual", "All levels, billed yearly", annual,
                        new SubscriptionOptions(Arrays.asList(
                                new GoogleSubscriptionOption("annual-base", null,
                                        Arrays.asList(new PricingPhase("P1Y", null, annual))))))))));
    }

    @Test
    public void play() throws Exception {
        // Resets the static store: this catalogue, no users, payments refused and no configured
        // instance.
        Purchases.openStore(catalogue());
        Godot godot = new Godot(Robolectric.buildActivity(Activity.class).setup().get());
        godot.registerPlugin(new RevenueCat(godot));
        // Each listener gets the emitted argument array, and show prints any nested arrays and
        // maps inside it.
        godot.connect("RevenueCat", "_async_result", args -> System.out.println("_async_result " + show(args)));
        godot.connect("RevenueCat", "_async_error", args -> System.out.println("_async_error " + show(args)));

        godot.call("RevenueCat", "configure", "goog_example_key");
        // The leading integer is a request id, which the plugin's signal echoes back as its first
        // element.
        godot.call("RevenueCat", "login", 1, "player1");
        // Package ids are joined with semicolons.
        godot.call("RevenueCat", "get_products", 2, "monthly;annual");
        godot.call("RevenueCat", "get_offers", 3);
        godot.call("RevenueCat", "get_customer_info", 4);
        godot.call("RevenueCat", "purchase", 5, "monthly", "");
        // logout and sync_purchases take no request id.
        godot.call("RevenueCat", "logout");
        godot.call("RevenueCat", "sync_purchases");
    }

    /** Prints arrays and dictionaries whole, as GDScript's print does. */
    private static String show(Object value) {
        StringJoiner joiner;
        // Recurses, so arrays inside maps or arrays print whole.
        if (value instanceof Object[]) {
            joiner = new StringJoiner(", ", "[", "]");
            for (Object item : (Object[]) value) {
                joiner.add(show(item));
            }
        } else if (value instanceof Map) {
            joiner = new StringJoiner(", ", "{", "}");
            // Entries appear in the map's own iteration order.
            for (Map.Entry<?, ?> entry : ((Map<?, ?>) value).entrySet()) {
                joiner.add(entry.getKey() + ": " + show(entry.getValue()));
            }
        } else {
            // String.valueOf turns null into "null" rather than throwing.
            return String.valueOf(value);
        }
        return joiner.toString();
    }
}
