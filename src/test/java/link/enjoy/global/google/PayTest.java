/*
 * Runs in-app payment against the stub billing client and the test server. Each test starts logged
 * in with the catalogue filled; the game calls __pay with a billNo and itemId, and the test reads
 * the reply code and the state of the server's one order. The cases cover a cancelled flow, a paid
 * and consumed one, refused verification and its later recovery, a stored order removed mid-flow,
 * SKU prices and a subscription.
 */
package link.enjoy.global.google;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;

import com.android.billingclient.api.BillingClient;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import link.enjoy.global.EnjoyGlobal;
import link.enjoy.global.base.GetSkuDetailListenerBase;
import link.enjoy.global.base.Purchase;
import link.enjoy.global.base.RetrieveOrderListenerBase;
import link.enjoy.global.base.SkuDetails;
import link.enjoy.global.base.Subscription;
import link.enjoy.global.base.SubscriptionQueryListenerBase;

import org.junit.Before;
import org.junit.Test;
import org.robolectric.shadows.ShadowLog;

import com.dallelio.xwsdk.AppTest;

public class PayTest extends AppTest {
    private String unid;

    @Before
    public void loggedIn() throws Exception {
        fillCatalog();
        launch();
        unid = login();
    }

    /**
     * Clearing the sent messages first makes lastSent return this call's reply, never one from an
     * earlier pay.
     */
    private String pay(String message) throws InterruptedException {
        engine.sent.clear();
        engine.playGame("__pay", message);
        until(() -> lastSent("__pay") != null);
        return lastSent("__pay");
    }

    /**
     * Fails unless the server holds exactly one order, then reads the state field of that order,
     * TX100001.
     */
    private String state() {
        assertEquals(1, server.orders.size());
        return server.orders.get("TX100001").get("state").getAsString();
    }

    /** The one order is reported consumed and no longer stored. */
    private void untilConsumed(String sku) throws InterruptedException {
        until(() -> "consumed".equals(state()));
        assertNull(OrderStore.getOrder(activity, sku));
    }

    @Test
    public void payIsCancelledUnpaidAndFinishedPaid() throws Exception {
        // Without payNextFlow the stub billing cancels the flow, so the game gets code -3. The
        // orders are then cleared so that state() later sees only the paid order.
        assertEquals("{\"code\":-3}", pay("{\"billNo\":\"B1\",\"itemId\":\"1\"}"));
        server.orders.clear();
        BillingClient.payNextFlow();
        assertEquals("{\"code\":0}", pay("{\"billNo\":\"B2\",\"itemId\":\"1\"}"));
        untilConsumed("gem_60");
        assertTrue(BillingClient.owned.isEmpty());
        // The activity must log the purchase with its server txId, the user's unid as usermark and
        // the billNo B2 as payload.
        assertTrue(ShadowLog.getLogsForTag("MainActivity").stream().anyMatch(log ->
                log.msg.endsWith("txId:TX100001 usermark:" + unid + " payload:B2")));
    }

    @Test
    public void payWithoutBillNoOrWithUnknownItemGetsNoReply() throws Exception {
        // Neither a pay without a billNo nor one for the unknown item 9 may answer the game or
        // start a billing flow.
        engine.playGame("__pay", "{\"itemId\":\"1\"}");
        engine.playGame("__pay", "{\"billNo\":\"B1\",\"itemId\":\"9\"}");
        settle();
        assertNull(lastSent("__pay"));
        assertEquals(0, BillingClient.flows);
    }

    @Test
    public void skuDetailsPickPrices() throws Exception {
        // A subscription entry with no title, description or price. Its SKU reads empty strings
        // and 0 micros, so its joined line has four spaces in a row.
        BillingClient.catalog.put("vip_none", new com.android.billingclient.api.ProductDetails("{\"productId\":\"vip_none\",\"type\":\"subs\"}"));
        List<SkuDetails> got = new ArrayList<>();
        EnjoyGlobal.getInstance().getSkuDetail(Arrays.asList("vip_month", "gem_60", "vip_none"), new GetSkuDetailListenerBase() {
            @Override
            public void onGetSkuSuccess(List<SkuDetails> skuDetailsList) {
                got.addAll(skuDetailsList);
            }

            @Override
            public void onGetSkuFailed(String errorMsg) {
            }
        });
        // Results come back as gem_60, vip_month, vip_none, which is not the order they were asked
        // for.
        until(() -> got.size() == 3);
        String[] expected = {"gem_60 inapp gem_60 Gems $0.99 990000 USD", "vip_month subs VIP A month of VIP $2.99 2990000 USD",
                "vip_none subs    0 USD"};
        for (int i = 0; i < 3; i++) {
            SkuDetails sku = got.get(i);
            assertEquals(expected[i], String.join(" ", sku.getSku(), sku.getType(), sku.getTitle(), sku.getDescription(),
                    sku.getPrice(), String.valueOf(sku.getPriceAmountMicros()), sku.getPriceCurrencyCode()));
        }
    }

    /** A paid purchase whose verification the server refuses. */
    private void payRefused() throws Exception {
        // Verification is refused only for this pay; clearing the refusals afterwards lets later
        // calls reach the server.
        server.refused.add("/sdk/order/verify");
        BillingClient.payNextFlow();
        assertEquals("{\"code\":-2}", pay("{\"billNo\":\"B1\",\"itemId\":\"1\"}"));
        server.refused.clear();
    }

    @Test
    public void refusedVerificationKeepsPurchaseAndOrder() throws Exception {
        payRefused();
        // After the refusal the server order stays created, Play still owns the purchase and the
        // local order is kept, so the purchase can be finished later.
        assertEquals("created", state());
        assertEquals(1, BillingClient.owned.size());
        assertNotNull(OrderStore.getOrder(activity, "gem_60"));
    }

    @Test
    public void retrieveOrderFinishesUnverifiedPurchase() throws Exception {
        payRefused();
        List<Purchase> got = new ArrayList<>();
        EnjoyGlobal.getInstance().retrieveOrder(new RetrieveOrderListenerBase() {
            @Override
            public void onOrderRetrieve(Purchase purchase) {
                got.add(purchase);
            }

            @Override
            public void onRetrieveError(String errorCode, String errorMsg) {
            }
        });
        until(() -> !got.isEmpty());
        // The recovered purchase must carry the product, the server txId, the user's unid and the
        // original billNo B1.
        assertEquals("gem_60 TX100001 " + unid + " B1", String.join(" ", got.get(0).getSku(), got.get(0).getTxId(),
                got.get(0).getUsermark(), got.get(0).getPayload()));
        untilConsumed("gem_60");
        assertTrue(BillingClient.owned.isEmpty());
    }

    @Test
    public void ownedCopyIsFinishedInsteadOfASecondFlow() throws Exception {
        payRefused();
        engine.sent.clear();
        // Paying again for the item that is still owned finishes that copy instead. Flows stays at
        // the refused pay's single launch, and the game gets no reply.
        engine.playGame("__pay", "{\"billNo\":\"B2\",\"itemId\":\"1\"}");
        untilConsumed("gem_60");
        assertTrue(BillingClient.owned.isEmpty());
        assertEquals(1, BillingClient.flows);
        assertNull(lastSent("__pay"));
    }

    @Test
    public void purchaseWhoseOrderIsGoneEndsIn7001() throws Exception {
        BillingClient.payNextFlow();
        engine.playGame("__pay", "{\"billNo\":\"B1\",\"itemId\":\"1\"}");
        // Runs main-looper tasks one at a time, 10 ms apart and at most 500 times, until the flow
        // launches. The stub posts the purchase result afterwards, so the stored order is removed
        // before the app handles it.
        for (int i = 0; i < 500 && BillingClient.flows == 0; i++) {
            shadowOf(Looper.getMainLooper()).runOneTask();
            Thread.sleep(10);
        }
        OrderStore.removeOrder(activity, "gem_60");
        until(() -> lastSent("__pay") != null);
        assertEquals("{\"code\":-2}", lastSent("__pay"));
        // The app logs its payment failure line, the server order stays created and Play keeps the
        // purchase unconsumed.
        assertTrue(ShadowLog.getLogsForTag("MainActivity").stream().anyMatch(log -> log.msg.equals("支付失败")));
        assertEquals("created", state());
        assertEquals(1, BillingClient.owned.size());
    }

    @Test
    public void subscriptionIsAcknowledgedAndListed() throws Exception {
        BillingClient.payNextFlow();
        assertEquals("{\"code\":0}", pay("{\"billNo\":\"B1\",\"itemId\":\"3\"}"));
        // Item 3 is the vip_month subscription. The server reports it consumed and the local order
        // is dropped, yet Play keeps it owned and only acknowledges it.
        untilConsumed("vip_month");
        assertTrue(BillingClient.owned.get(0).isAcknowledged());
        List<Subscription> got = new ArrayList<>();
        EnjoyGlobal.getInstance().querySubscriptions(new SubscriptionQueryListenerBase() {
            @Override
            public void onSubscriptionQuery(List<Subscription> subscriptions) {
                got.addAll(subscriptions);
            }

            @Override
            public void onQueryError(String errorCode, String errorMsg) {
            }
        });
        until(() -> !got.isEmpty());
        assertEquals("vip_month", got.get(0).getSku());
        assertEquals(BillingClient.owned.get(0).getOrderId(), got.get(0).getOrderId());
    }
}
