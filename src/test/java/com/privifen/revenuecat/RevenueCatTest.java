/*
 * Gives each test a freshly reset store selling GameExample's catalogue and a configured plugin,
 * with listeners that collect every result and error argument array in arrival order. Tests call
 * methods by name, then assert on those arrays. Element 0 is the request id. For results, element
 * 1 is the payload; for errors, it is the code, followed by the message. Payments stay refused
 * unless a test calls Purchases.allowPayments first.
 */
package com.privifen.revenuecat;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertThrows;
import static org.junit.Assert.assertTrue;

import android.app.Activity;

import com.revenuecat.purchases.Offerings;
import com.revenuecat.purchases.Purchases;

import java.time.Instant;
import java.time.ZoneOffset;
import java.time.ZonedDateTime;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import org.godotengine.godot.Godot;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

/** Calls the plugin by name through the Godot stand-in, as a game does, and reads the signals it delivers. */
@RunWith(RobolectricTestRunner.class)
public class RevenueCatTest {

    /**
     * These match the numbers in PurchasesErrorCode for PurchaseNotAllowedError and
     * InvalidAppUserIdError.
     */
    private static final int PURCHASE_NOT_ALLOWED = 3;
    private static final int INVALID_APP_USER_ID = 14;

    private Godot godot;
    private final List<Object[]> results = new ArrayList<>();
    private final List<Object[]> errors = new ArrayList<>();

    @Before
    public void setUp() throws Exception {
        // The store's state is static and shared across tests, so it must be reset before each
        // plugin is built.
        Purchases.openStore(GameExample.catalogue());
        godot = new Godot(Robolectric.buildActivity(Activity.class).setup().get());
        godot.registerPlugin(new RevenueCat(godot));
        godot.connect("RevenueCat", "_async_result", results::add);
        godot.connect("RevenueCat", "_async_error", errors::add);
        call("configure", "goog_test_key");
    }

    /**
     * The varargs reach Method.invoke as an array, so their count and types must fit the plugin
     * method's parameters. Otherwise reflection throws.
     */
    private void call(String method, Object... args) throws Exception {
        godot.call("RevenueCat", method, args);
    }

    /**
     * Throws IndexOutOfBoundsException if no result has arrived yet.
     */
    private Object[] lastResult() {
        return results.get(results.size() - 1);
    }

    /**
     * Casts through Number so that either an Integer or a Long payload value works.
     */
    private static long timestamp(Object[] signal, String key) {
        return ((Number) ((Map<?, ?>) signal[1]).get(key)).longValue();
    }

    /**
     * Zero for both dates is what an unpaid user reports.
     */
    private static void assertDates(Object[] signal, long purchased, long expires) {
        assertEquals(purchased, timestamp(signal, "purchase_date_ts"));
        assertEquals(expires, timestamp(signal, "subscription_expiration_date_ts"));
    }

    /**
     * Adds calendar months in UTC, as the store does when it parses P1M. So a month is not a fixed
     * 30 days: Jan 31 plus one month gives the end of February.
     */
    private static long plusMonths(long seconds, int months) {
        return ZonedDateTime.ofInstant(Instant.ofEpochSecond(seconds), ZoneOffset.UTC).plusMonths(months).toEpochSecond();
    }

    @Test
    public void configureWithBlankKeyIsOnlyLogged() throws Exception {
        // Resets again to clear the instance setUp configured. A blank key makes
        // Purchases.configure throw, and the test checks that no signal follows and the SDK stays
        // unconfigured.
        Purchases.openStore(GameExample.catalogue());
        call("configure", " ");
        assertTrue(results.isEmpty() && errors.isEmpty());
        assertThrows(IllegalStateException.class, Purchases::getSharedInstance);
    }

    @Test
    public void loginAnswersUnpaidDatesOrAnErrorForABlankId() throws Exception {
        // A new id has no stored purchases, so both dates are 0.
        call("login", 1, "player1");
        assertEquals(1, lastResult()[0]);
        assertDates(lastResult(), 0, 0);

        // A blank id makes logIn call onError with code 14.
        call("login", 2, "");
        assertEquals(2, errors.get(0)[0]);
        assertEquals(INVALID_APP_USER_ID, errors.get(0)[1]);
    }

    @Test
    public void purchaseIsRefusedUnpaidAndAnswersWholeSecondsWhenPaid() throws Exception {
        call("purchase", 1, "monthly", "intro");
        assertArrayEquals(new Object[] {1, PURCHASE_NOT_ALLOWED, "The store takes no payments"}, errors.get(0));

        Purchases.allowPayments();
        // Both bounds are truncated to whole seconds, so a purchase within the same second still
        // passes.
        long before = System.currentTimeMillis() / 1000;
        call("purchase", 2, "monthly", "intro");
        long purchased = timestamp(lastResult(), "purchase_date_ts");
        assertTrue(before <= purchased && purchased <= System.currentTimeMillis() / 1000);
        // The intro option's first phase is P1M, so expiry is one calendar month after purchase.
        assertDates(lastResult(), purchased, plusMonths(purchased, 1));
    }

    @Test
    public void getCustomerInfoAnswersThePaidDates() throws Exception {
        Purchases.allowPayments();
        call("purchase", 1, "monthly", "intro");
        Object[] purchase = lastResult();
        call("get_customer_info", 2);
        assertEquals(2, lastResult()[0]);
        // The payload maps are compared with equals, so the same keys and values pass.
        assertEquals(purchase[1], lastResult()[1]);
    }

    @Test
    public void logoutLeavesTheNextUserUnpaid() throws Exception {
        Purchases.allowPayments();
        call("login", 1, "player1");
        call("purchase", 2, "monthly", "intro");
        // logout switches to a fresh anonymous id with no entry, so player1's purchase no longer
        // applies.
        call("logout");
        call("get_customer_info", 3);
        assertDates(lastResult(), 0, 0);
    }

    @Test
    public void syncPurchasesAfterLogoutBringsThePaidDatesBack() throws Exception {
        Purchases.allowPayments();
        call("purchase", 1, "monthly", "intro");
        Object[] purchase = lastResult();
        call("logout");
        // sync_purchases merges the device's held purchases into the new anonymous user.
        call("sync_purchases");
        call("get_customer_info", 2);
        assertEquals(purchase[1], lastResult()[1]);
    }

    @Test
    public void getProductsReportsEachListedPackage() throws Exception {
        call("get_products", 1, "monthly;annual");
        Map<?, ?> products = (Map<?, ?>) lastResult()[1];
        assertArrayEquals(new Object[] {"monthly", "annual"}, (Object[]) products.get("ids"));
        assertArrayEquals(new Object[] {"Monthly", "Annual"}, (Object[]) products.get("titles"));
        // The prices are 4990000 and 39990000 micros, reported as doubles.
        assertArrayEquals(new Object[] {4.99, 39.99}, (Object[]) products.get("prices"));
        assertArrayEquals(new Object[] {"$4.99", "$39.99"}, (Object[]) products.get("localized_prices"));
        assertArrayEquals(new Object[] {"USD", "USD"}, (Object[]) products.get("currency_codes"));
        // Only the option with an intro phase gives a discount, keyed by its offer id, in micros.
        Object[] discounts = (Object[]) products.get("discounts");
        Map<?, ?> intro = (Map<?, ?>) ((Map<?, ?>) discounts[0]).get("intro");
        // "7daystrial" gives no discount because its only counted phase costs 0 micros.
        assertEquals(1, ((Map<?, ?>) discounts[0]).size());
        assertEquals(990000L, intro.get("price"));
        assertEquals(3, intro.get("number_of_periods"));
        // Discounts line up with ids, so the annual package gets an empty map.
        assertTrue(((Map<?, ?>) discounts[1]).isEmpty());
    }

    @Test
    public void getOffersDescribesEveryOption() throws Exception {
        call("get_offers", 1);
        String offers = (String) lastResult()[1];
        assertTrue(offers.contains("Product: Monthly"));
        assertTrue(offers.contains("Product: Annual"));
        assertTrue(offers.contains("Base plan id: monthly-base, Offer id: 7daystrial\nPricing phases:\n"
                + "PricingPhase(billingPeriod=P1W, billingCycleCount=1, price=Free)\n"));
        // A base plan's null offer id prints as the word null.
        assertTrue(offers.contains("Base plan id: annual-base, Offer id: null"));
    }

    @Test
    public void getProductsKeepsOnlyTheListedPackages() throws Exception {
        call("get_products", 1, "annual;weekly");
        // An id missing from the catalogue is dropped without an error.
        assertArrayEquals(new Object[] {"annual"}, (Object[]) ((Map<?, ?>) lastResult()[1]).get("ids"));
    }

    @Test
    public void withoutAnOfferingOnlyProductsAndPurchaseAnswerWithCodeZero() throws Exception {
        // A null current offering; configure must run again because openStore cleared the
        // instance.
        Purchases.openStore(new Offerings(null));
        call("configure", "goog_test_key");
        call("get_offers", 1);
        call("get_products", 2, "monthly");
        call("purchase", 3, "monthly", "");
        // get_offers emits nothing here, so the first error belongs to request 2.
        assertTrue(results.isEmpty());
        assertArrayEquals(new Object[] {2, 0, "No offerings received"}, errors.get(0));
        assertArrayEquals(new Object[] {3, 0, "No offerings received"}, errors.get(1));
    }

    @Test
    public void purchaseAnswersCodeZeroForAnUnknownPackageOrOffer() throws Exception {
        call("purchase", 1, "weekly", "");
        // The message lists every available package, each followed by a bar.
        assertArrayEquals(new Object[] {1, 0, "No package found to buy weekly. Available packages are: monthly|annual|"},
                errors.get(0));
        call("purchase", 2, "monthly", "winback");
        assertArrayEquals(new Object[] {2, 0, "Option winback not found!"}, errors.get(1));
    }

    @Test
    public void purchaseWithABlankOfferBuysTheSevenDayTrialElseTheBasePlan() throws Exception {
        Purchases.allowPayments();
        call("purchase", 1, "monthly", "");
        long purchased = timestamp(lastResult(), "purchase_date_ts");
        // A blank offer picks 7daystrial, whose first phase is P1W: 7 * 24 * 60 * 60 = 604800
        // seconds.
        assertDates(lastResult(), purchased, purchased + 7 * 24 * 60 * 60);

        // Switches to a fresh user. Otherwise the annual purchase would merge into the record
        // holding the monthly one, and merging keeps the earlier purchase date.
        call("logout");
        // Annual has no trial, so a blank offer id buys the base plan's P1Y, which is 12 months.
        call("purchase", 2, "annual", " ");
        purchased = timestamp(lastResult(), "purchase_date_ts");
        assertDates(lastResult(), purchased, plusMonths(purchased, 12));
    }
}
