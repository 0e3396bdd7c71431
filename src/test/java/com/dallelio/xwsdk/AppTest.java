/*
 * Base for Robolectric tests of the app. Each test gets a fresh StandInServer and starts with
 * BillingClient's static catalog, owned purchases and flow count emptied, so none of these carry
 * over from an earlier test. launch builds MainActivity through its lifecycle, then waits for the
 * engine's game URL. login, pickLogin and lastSent drive the guest login through the game's calls
 * and read the game's replies. fillCatalog puts two gem products and a monthly subscription on
 * sale.
 */
package com.dallelio.xwsdk;

import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.os.Looper;

import com.android.billingclient.api.BillingClient;
import com.android.billingclient.api.ProductDetails;

import java.time.Duration;
import java.util.function.BooleanSupplier;

import org.egret.egretnativeandroid.EgretNativeAndroid;
import org.junit.After;
import org.junit.Before;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowAlertDialog;

import standin.StandInServer;

/** Starts the stand-in server; launch() starts the app as Android would. */
@RunWith(RobolectricTestRunner.class)
public abstract class AppTest {
    protected StandInServer server;
    protected ActivityController<MainActivity> controller;
    protected MainActivity activity;
    protected EgretNativeAndroid engine;

    @Before
    public void startServer() throws Exception {
        server = new StandInServer();
        BillingClient.catalog.clear();
        BillingClient.owned.clear();
        BillingClient.flows = 0;
    }

    @After
    public void stopServer() {
        server.stop();
    }

    protected void launch() throws InterruptedException {
        controller = Robolectric.buildActivity(MainActivity.class).setup();
        activity = controller.get();
        engine = EgretNativeAndroid.current;
        // The game URL is set asynchronously, so tests wait for it before sending the game any
        // call.
        until(() -> engine.gameUrl != null);
    }

    /** Runs the main looper, its clock 10 ms a step, until done holds; at most 5 s. */
    protected static void until(BooleanSupplier done) throws InterruptedException {
        // Each step advances the looper clock 10 ms, running posted callbacks; 500 steps bound the
        // wait.
        for (int i = 0; i < 500 && !done.getAsBoolean(); i++) {
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(10));
            // Real sleep gives worker threads, such as HttpUtil's, time to finish and post back,
            // since the looper clock does not drive them.
            Thread.sleep(10);
        }
        // Checked once more after the loop, so a condition never met fails the test rather than
        // passing silently.
        assertTrue(done.getAsBoolean());
    }

    /** Lets the app work for half a second. */
    protected static void settle() throws InterruptedException {
        long end = System.currentTimeMillis() + 500;
        // Waiting on the wall clock through until keeps the looper running callbacks during the
        // pause.
        until(() -> System.currentTimeMillis() > end);
    }

    /** The game's last call of name, or null. */
    protected String lastSent(String name) {
        String last = null;
        for (String call : engine.sent) {
            // A call is stored as its name, a space, then its argument. The loop keeps the last
            // match, so "__login {...}" yields "{...}".
            if (call.startsWith(name + " ")) {
                last = call.substring(name.length() + 1);
            }
        }
        return last;
    }

    /** Picks the first login of the login dialog showing now. */
    protected static void pickLogin() {
        AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
        assertTrue(dialog.isShowing());
        // Item 0 is guest, the only login getSupportedLogin offers.
        shadowOf(dialog).clickOnItem(0);
    }

    /** The game logs in as the guest; the user's unid. */
    protected String login() throws Exception {
        engine.playGame("__login", "");
        pickLogin();
        until(() -> lastSent("__login") != null);
        // The game's __login reply is JSON whose token object carries the user's unid.
        return new org.json.JSONObject(lastSent("__login")).getJSONObject("token").getString("unid");
    }

    /** The products of payConfig.json in the Play stand-in's catalogue. */
    protected static void fillCatalog() throws Exception {
        // The %s0000 suffix turns cents into micros: "99" becomes 990000, that is $0.99.
        String price = "{\"formattedPrice\":\"$%s\",\"priceAmountMicros\":%s0000,\"priceCurrencyCode\":\"USD\"}";
        for (String[] item : new String[][]{{"gem_60", "0.99", "99"}, {"gem_300", "4.99", "499"}}) {
            BillingClient.catalog.put(item[0], new ProductDetails("{\"productId\":\"" + item[0] + "\",\"type\":\"inapp\",\"title\":\""
                    + item[0] + "\",\"description\":\"Gems\",\"oneTimePurchaseOfferDetails\":" + String.format(price, item[1], item[2]) + "}"));
        }
        // A subscription's price sits in its offer's pricing phases, with offer token vip-offer,
        // instead of in a one-time offer.
        BillingClient.catalog.put("vip_month", new ProductDetails("{\"productId\":\"vip_month\",\"type\":\"subs\",\"title\":\"VIP\","
                + "\"description\":\"A month of VIP\",\"subscriptionOfferDetails\":[{\"offerToken\":\"vip-offer\",\"pricingPhases\":["
                + String.format(price, "2.99", "299") + "]}]}"));
    }
}
