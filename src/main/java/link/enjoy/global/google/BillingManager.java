/*
 * Runs Google Play in-app purchases and subscription queries for the app, and ties each purchase
 * to an order created on the app's own server. The methods purchase, querySkuDetails,
 * retrieveOrder and querySubscriptions each call ensureConnected first. If the client is not
 * ready, they return at once and run again from the connect callback. A purchase goes through
 * queryPurchases, OrderService.createOrder, OrderStore.saveOrder and launchBillingFlow. Results
 * arrive in onPurchasesUpdated, which hands each purchased product to OrderService.verifyPurchase.
 * Acknowledge and consume results both end in handleConsumeResult. The buying flag, the current
 * listeners and the last account and extra fields are shared by all of these asynchronous
 * callbacks.
 */
package link.enjoy.global.google;

import android.app.Activity;
import android.content.Context;
import android.util.Log;

import com.android.billingclient.api.AcknowledgePurchaseParams;
import com.android.billingclient.api.AcknowledgePurchaseResponseListener;
import com.android.billingclient.api.BillingClient;
import com.android.billingclient.api.BillingClientStateListener;
import com.android.billingclient.api.BillingFlowParams;
import com.android.billingclient.api.BillingResult;
import com.android.billingclient.api.ConsumeParams;
import com.android.billingclient.api.ConsumeResponseListener;
import com.android.billingclient.api.ProductDetails;
import com.android.billingclient.api.ProductDetailsResponseListener;
import com.android.billingclient.api.PurchasesUpdatedListener;
import com.android.billingclient.api.QueryProductDetailsParams;
import com.android.billingclient.api.QueryPurchasesParams;
import com.google.gson.JsonObject;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Map;
import java.util.TreeMap;

import link.enjoy.global.base.BuyProductListenerBase;
import link.enjoy.global.base.GetSkuDetailListenerBase;
import link.enjoy.global.base.RetrieveOrderListenerBase;
import link.enjoy.global.base.Subscription;
import link.enjoy.global.base.SubscriptionQueryListenerBase;
import link.enjoy.global.base.util.LogUtil;
import link.enjoy.global.base.util.net.HttpRequestCallBack;

import org.json.JSONException;

public class BillingManager implements PurchasesUpdatedListener{
    /**
     * Account id, extra info and extra data from the latest purchase call. handlePurchaseQuery
     * reuses them when it creates a server order for an owned product that has no saved order.
     */
    private String accountId;
    private String extraInfo;
    private String extraData;
    private final static String TAG = "GooglePay";
    private Context context;
    /**
     * Built once in the constructor with this class as its purchases-updated listener, so every
     * billing flow result comes back to onPurchasesUpdated.
     */
    private BillingClient billingClient;
    /**
     * Listener of the most recent purchase call. It is assigned only in purchase and never
     * cleared, so it is null before the first purchase, and every use checks for null.
     */
    BuyProductListenerBase buyListener;
    /**
     * Set true just before a server order is requested, and set false on cancel, on an error
     * result, when the saved order is missing, or on any acknowledge or consume result. While it
     * is true, an empty owned-purchases query leaves saved orders in place.
     */
    boolean buying;
    /**
     * Set by retrieveOrder. It receives the purchases that handleConsumeResult finishes with
     * hideError true.
     */
    RetrieveOrderListenerBase retrieveListener;
    /**
     * Static map from product id to product type, shared by all instances. handleSkuDetails fills
     * it while holding the map's own lock.
     */
    static final Map<String, String> skuTypes = new TreeMap<>();
    /**
     * Pending purchases are enabled on the client, and a connection is started at once, so later
     * requests often find the client already ready.
     */
    public BillingManager(Context context){
        this.context = context;
        billingClient = BillingClient.newBuilder(context)
                .enablePendingPurchases()
                .setListener(this)
                .build();
        connectBillingClient();
    }

    /**
     * Connects with a callback that only logs the outcome. It is also used to reconnect after a
     * disconnect, and it resumes no request that was waiting.
     */
    private void connectBillingClient() {
        ensureConnected(new ConnectCallback() {
            @Override
            public void success(BillingResult billingResult) {
                LogUtil.e(TAG, "billingResult Connection success");
            }

            @Override
            public void fail(BillingResult billingResult) {
                LogUtil.e(TAG, "billingClient Connection Failed . errorCode:" + billingResult.getResponseCode() + ":::errorMsg:" + billingResult.getDebugMessage());
            }
        });
    }

    /**
     * Receives the result of launchBillingFlow. On OK, each purchase in the PURCHASED state is
     * matched, product by product, to the order saved before the flow started. A match is sent for
     * server verification with its tx id. A missing order ends the purchase with onBuyFailed.
     * Purchases in any other state are skipped here.
     */
    @Override
    public void onPurchasesUpdated(BillingResult billingResult, List<com.android.billingclient.api.Purchase> purchases) {
        if (billingResult.getResponseCode() == BillingClient.BillingResponseCode.OK) {
            for (int i = 0; i < purchases.size(); i++) {
                com.android.billingclient.api.Purchase purchase = purchases.get(i);
                if (purchase.getPurchaseState() == com.android.billingclient.api.Purchase.PurchaseState.PURCHASED) {
                    for (String sku : purchase.getProducts()) {
                        JsonObject object = OrderStore.getOrder(context, sku);
                        if (object != null) {
                            //获取服务器生成的订单ID
                            OrderInfo orderInfo = OrderInfo.byJsonObject(object);
                            // Verification goes on in UpdatedPurchaseCallback, which receives this
                            // manager, the product id and the purchase.
                            OrderService.verifyPurchase(context, purchase, orderInfo.getTx_id(), new UpdatedPurchaseCallback(this, sku, purchase));
                            // Skips the failure report below for this product only. The remaining
                            // products of the purchase are still processed.
                            continue;
                        }
                        // No saved order exists for this product, so the purchase cannot be tied
                        // to a server tx id and the flow is reported as failed.
                        buying = false;
                        if (buyListener != null) {
                            buyListener.onBuyFailed("7001", "order info gone. ");
                        }
                    }
                }
            }
        } else if (billingResult.getResponseCode() == BillingClient.BillingResponseCode.USER_CANCELED) {
            // Handle an error caused by a user cancelling the purchase flow.
            if (buyListener != null) {
                buyListener.onUserCancelled();
            }
            // Cancelling ends the purchase in progress, so a later empty purchase query may clear
            // saved orders again.
            if (buying) {
                buying = false;
            }
        } else {
            if (buying) {
                buying = false;
            }
            // Any other response code is logged, then passed to the listener as a string together
            // with the debug message.
            LogUtil.e(TAG, billingResult.getDebugMessage() + "(" + billingResult.getResponseCode() + ")");
            // Handle any other error codes.
            if (buyListener != null) {
                buyListener.onBuyFailed(String.valueOf(billingResult.getResponseCode()), billingResult.getDebugMessage());
            }
        }
    }

    /**
     * Starts a purchase of one product. The listener and the account fields are stored only once
     * the client is ready. The method then checks the owned in-app purchases for this same product
     * before it asks the server for a new order. Nothing is returned: every outcome reaches the
     * listener asynchronously.
     */
    public void purchase(Activity activity, SkuDetails mSkuDetails, String accountId, String extraInfo, String extraData, BuyProductListenerBase listener) {
        if (!ensureConnected(new ConnectCallback() {
            @Override
            public void success(BillingResult billingResult) {
                purchase(activity, mSkuDetails,accountId,extraInfo,extraData,listener);
            }

            @Override
            public void fail(BillingResult billingResult) {
                // The listener argument is used here because buyListener is not yet assigned on
                // this path.
                listener.onBuyFailed("3003", String.format("%s Failed. ErrorMsg:%s", TAG, "BillingClient Is Not Ready"));
            }
        }))
            return;
        buyListener = listener;
        BillingManager.this.accountId = accountId;
        BillingManager.this.extraInfo = extraInfo;
        BillingManager.this.extraData = extraData;
        LogUtil.i(TAG, "start queryPurchases");
        // A null purchase in the callback means nothing blocks a new purchase. A non-null one
        // means the product is already owned and handlePurchaseQuery is finishing it.
        queryPurchases(mSkuDetails, new PurchaseCallback() {
            @Override
            public void onPurchaseQueried(com.android.billingclient.api.Purchase purchase) {
                // An owned purchase of this product stops here, so no second billing flow is
                // launched for it.
                if (purchase != null) {
                    return;
                }
                // Marked before the server call, so a purchase query that runs during the flow
                // does not clear the order about to be saved.
                buying = true;
                // Readiness is checked again because the purchase query was asynchronous and the
                // connection may have dropped meanwhile.
                if (billingClient.isReady()) {
                    OrderService.createOrder(activity, mSkuDetails, extraInfo, accountId, extraData, new HttpRequestCallBack() {

                        @Override
                        protected void onError(String code, String msg) {
                            super.onError(code, msg);
                            if (buyListener != null) {
                                buyListener.onBuyFailed(code, msg);
                            }
                        }

                        @Override
                        protected void onResponse(JsonObject object) {

                            // The server's order response is saved before the flow is launched, so
                            // onPurchasesUpdated can find it through OrderStore.getOrder for the
                            // purchased product.
                            OrderStore.saveOrder(activity, object);
                            /**
                             * 调用google支付界面
                             */
                            if (billingClient.isReady()) {
                                BillingFlowParams.ProductDetailsParams.Builder productDetailsParamsBuilder = BillingFlowParams.ProductDetailsParams.newBuilder()
                                        .setProductDetails(mSkuDetails.getProductDetails());
                                // Subscriptions need an offer token. The first offer is used. A
                                // missing or empty offer list throws, and the exception is only
                                // logged, so the flow is launched without a token.
                                if (BillingClient.ProductType.SUBS.equals(mSkuDetails.getProductDetails().getProductType())) {
                                    try {
                                        productDetailsParamsBuilder.setOfferToken(mSkuDetails.getProductDetails().getSubscriptionOfferDetails().get(0).getOfferToken());
                                    } catch (RuntimeException e) {
                                        Log.w(TAG, e);
                                    }
                                }
                                // Each billing flow carries exactly one product.
                                BillingFlowParams billingFlowParams = BillingFlowParams.newBuilder()
                                        .setProductDetailsParamsList(Collections.singletonList(productDetailsParamsBuilder.build()))
                                        .build();
                                billingClient.launchBillingFlow(activity, billingFlowParams);
                            } else if (buyListener != null) {
                                buyListener.onBuyFailed("3003", String.format("%s Failed. ErrorMsg:%s", TAG, "BillingClient Is Not Ready"));
                            }
                        }
                    });
                } else if (buyListener != null) {
                    // The failure code string carries the client's current connection state
                    // number.
                    buyListener.onBuyFailed("Connect state:" + billingClient.getConnectionState(), "GooglePay Failed Connect state. " + billingClient.getConnectionState());
                }
            }
        });
    }

    /**
     * Acknowledges only a purchase that is PURCHASED and not yet acknowledged. Otherwise nothing
     * is sent and no listener is called. The result takes the same path as a consume result.
     * hideError chooses the retrieve listener over the buy listener.
     */
    void acknowledgePurchase(final com.android.billingclient.api.Purchase purchase, JsonObject object, boolean hideError) {
        String tx_id = "";
        if (object.has("tx_id"))
            tx_id = object.get("tx_id").getAsString();
        if (purchase.getPurchaseState() == com.android.billingclient.api.Purchase.PurchaseState.PURCHASED && !purchase.isAcknowledged()) {
            AcknowledgePurchaseParams params = AcknowledgePurchaseParams.newBuilder().setPurchaseToken(purchase.getPurchaseToken()).build();
            billingClient.acknowledgePurchase(params, new AcknowledgePurchaseResponseListener() {
                @Override
                public void onAcknowledgePurchaseResponse(BillingResult billingResult) {
                    handleConsumeResult(purchase, object, hideError, billingResult);
                }
            });
        }
    }

    /**
     * 消费商品
     *
     * @param purchase  订单信息
     */
    final void consumePurchase(final com.android.billingclient.api.Purchase purchase, JsonObject object, boolean hideError) {
        String mTxId = "";
        if (object.has("tx_id"))
            mTxId = object.get("tx_id").getAsString();
        // Consuming uses only the purchase token. The result goes to handleConsumeResult with the
        // same object and hideError flag.
        ConsumeParams consumeParams = ConsumeParams.newBuilder().setPurchaseToken(purchase.getPurchaseToken()).build();
        ConsumeResponseListener listener = new ConsumeResponseListener() {
            @Override
            public void onConsumeResponse(BillingResult billingResult, String purchaseToken) {
                handleConsumeResult(purchase, object, hideError, billingResult);
            }
        };
        billingClient.consumeAsync(consumeParams, listener);
    }

    /**
     * Finishes an acknowledged or consumed purchase. On OK, for each product the saved order is
     * removed, consumption is reported to the server with its tx id, and a Purchase is built and
     * filled from object. For example, with hideError true and products [a], the saved order for a
     * is removed and retrieveListener.onOrderRetrieve runs once. On failure only the buy listener
     * hears of it, and only when hideError is false.
     */
    private void handleConsumeResult(final com.android.billingclient.api.Purchase purchase, JsonObject object, boolean hideError, BillingResult billingResult) {
        // Any result ends the purchase in progress, whether it succeeded or failed.
        if (buying) {
            buying = false;
        }
        if (billingResult.getResponseCode() == BillingClient.BillingResponseCode.OK) {
            for (String sku : purchase.getProducts()) {
                JsonObject per = OrderStore.getOrder(context, sku);
                if (per != null) {
                    OrderStore.removeOrder(context, sku);
                    OrderInfo orderInfo = OrderInfo.byJsonObject(per);
                    // Consumption is reported only for a product that still has a saved order. The
                    // tx id comes from that saved order.
                    OrderService.reportConsumed(context, purchase, orderInfo.getTx_id(), 0);
                }
                for (String skuId : purchase.getProducts()) {
                    try {
                        Purchase innerPurchase = new Purchase(purchase,skuId);
                            // The usermark and payload fields are copied only if present in
                            // object. tx_id is read without a presence check.
                            if (object.has("usermark")) {
                                innerPurchase.setUsermark(object.get("usermark").getAsString());
                            }
                            if (object.has("payload"))
                                innerPurchase.setPayload(object.get("payload").getAsString());
                            innerPurchase.setTxId(object.get("tx_id").getAsString());
                            if (!hideError && buyListener != null) {
                                buyListener.onBuySuccess(innerPurchase);
                            }
                        // On the retrieve path, identified by hideError, the retrieve listener
                        // receives the purchase instead of the buy listener.
                        if (hideError && retrieveListener != null) {
                            retrieveListener.onOrderRetrieve(innerPurchase);
                        }
                    } catch (JSONException e) {
                        e.printStackTrace();
                        if (!hideError && buyListener != null) {
                            buyListener.onBuyFailed("-3", e.getLocalizedMessage());
                        }
                    }
                }
            }
        } else {
            // A failed acknowledge or consume keeps the saved order, because only the OK branch
            // removes it.
            LogUtil.e(TAG, "consumeFail:" + billingResult.getDebugMessage() + "(" + billingResult.getResponseCode() + ")");
            if (!hideError && buyListener != null) {
                buyListener.onBuyFailed(String.valueOf(billingResult.getResponseCode()), billingResult.getDebugMessage());
            }
        }
    }

    /**
     * Queries owned purchases of the in-app type only. Subscriptions are read separately by
     * querySubscriptions.
     */
    private void queryPurchases(SkuDetails detaildSkuDetails, PurchaseCallback callback) {
        billingClient.queryPurchasesAsync(
                QueryPurchasesParams.newBuilder()
                        .setProductType(BillingClient.ProductType.INAPP)
                        .build(),
                (billingResult, list) ->
                        handlePurchaseQuery(callback, detaildSkuDetails, billingResult, list)
        );
    }



    /**
     * detaildSkuDetails null means every owned product is checked, as retrieveOrder requests;
     * otherwise only the product being bought is checked. A product with a saved order is sent for
     * verification. An owned product without one gets a fresh server order, but only when it is
     * the product being bought. A failed query is treated as nothing owned.
     */
    private void handlePurchaseQuery(PurchaseCallback callback, SkuDetails detaildSkuDetails, BillingResult billingResult, List list) {
        if (billingResult.getResponseCode() == BillingClient.BillingResponseCode.OK) {
            if (list.isEmpty()) {
                LogUtil.i(TAG, "queryPurchases for each purchasesList : empty");
                // Nothing is owned and no purchase is in progress, so every saved order is
                // cleared.
                if (!buying) {
                    OrderStore.clearOrders(context, true);
                }
                if (callback != null) {
                    callback.onPurchaseQueried(null);
                }
            } else {
                LogUtil.i(TAG, "queryPurchases for each purchasesList :" + list);
                boolean hasChecked = false;
                for (int i=0; i<list.size();i++) {
                    com.android.billingclient.api.Purchase purchase = (com.android.billingclient.api.Purchase) list.get(i);
                    LogUtil.i(TAG, "queryPurchases for purchase :" + purchase.getProducts());
                    if (purchase.getPurchaseState() == com.android.billingclient.api.Purchase.PurchaseState.PURCHASED) {
                        for (String sku : purchase.getProducts()) {
                            // When a product is given, owned purchases of other products are
                            // ignored.
                            if (detaildSkuDetails == null || sku.equals(detaildSkuDetails.getSku())) {
                                LogUtil.i(TAG, "queryPurchases for purchase :" + sku + " checking");
                                JsonObject per = OrderStore.getOrder(context, sku);
                                if (per != null) {
                                    if (retrieveListener == null && callback == null) {
                                        LogUtil.i(TAG, "queryPurchases for retrieveOrderListener: is null");
                                        if (callback != null) {
                                            callback.onPurchaseQueried(purchase);
                                        }
                                        continue;
                                    }
                                    //获取服务器之前生成的订单ID
                                    OrderInfo orderInfo = OrderInfo.byJsonObject(per);
                                    // An owned product with a saved order is verified again with
                                    // the stored tx id. QueriedPurchaseCallback also gets the
                                    // caller's callback.
                                    OrderService.verifyPurchase(context, purchase, orderInfo.getTx_id(), new QueriedPurchaseCallback(this, sku, purchase, callback));
                                    continue;
                                }
                                // Owned but unknown to the store: a server order is created with
                                // the fields stored by purchase. Whether that call succeeds or
                                // fails, the callback gets the purchase, so purchase does not
                                // launch a new flow.
                                if (detaildSkuDetails != null && detaildSkuDetails.getSku().equals(sku)) {
                                    OrderService.createOrder(context, detaildSkuDetails, extraInfo, accountId, extraData, new HttpRequestCallBack() {
                                        @Override
                                        protected void onError(String code, String msg) {
                                            super.onError(code, msg);
                                            if (callback != null) {
                                                callback.onPurchaseQueried(purchase);
                                            }
                                        }

                                        @Override
                                        protected void onResponse(JsonObject object) {
                                            OrderStore.saveOrder(context, object);
                                            if (callback != null) {
                                                callback.onPurchaseQueried(purchase);
                                            }
                                        }
                                    });
                                }
                            }
                        }
                    } else {
                        // A purchase that is not PURCHASED, such as a pending one, is reported as
                        // null, which lets purchase go on and start a new order.
                        LogUtil.i(TAG, "queryPurchases for purchase stat error:" + purchase.getProducts() + " " + purchase.getPurchaseState());
                        if (callback != null) {
                            callback.onPurchaseQueried(null);
                        }
                    }
                    hasChecked = true;
                }
                if (!hasChecked && callback!=null){
                    callback.onPurchaseQueried(null);
                }

            }
        } else {
            if (callback != null) {
                callback.onPurchaseQueried(null);
            }
        }
    }

    /**
     * Loads product details for the given ids. skuType 2 queries them as subscriptions, and any
     * other value queries them as in-app products; for example, 1 gives in-app. All ids in one
     * call share that type.
     */
    public void querySkuDetails(
            final List<String> skuList, final GetSkuDetailListenerBase skuDetailsResponseListener, final int skuType) {
        if (!ensureConnected(new ConnectCallback() {
            @Override
            public void success(BillingResult billingResult) {
                querySkuDetails(skuList, skuDetailsResponseListener, skuType);
            }

            @Override
            public void fail(BillingResult billingResult) {
                if (skuDetailsResponseListener != null) {
                    skuDetailsResponseListener.onGetSkuFailed(String.format("%s Failed. ErrorCode:%s. ErrorMsg:%s", TAG, "3003", "BillingClient Is Not Ready"));
                }
            }
        }))
            return;
        String sType = BillingClient.ProductType.INAPP; //inapp
        if (skuType == 2)
            sType = BillingClient.ProductType.SUBS;//subs
        List<QueryProductDetailsParams.Product> detailsParams = new ArrayList<>();
        for(String sku:skuList){
            detailsParams.add(QueryProductDetailsParams.Product.newBuilder().setProductId(sku).setProductType(sType).build());
        }
        QueryProductDetailsParams params = QueryProductDetailsParams.newBuilder().setProductList(detailsParams).build();
        Log.i(TAG, "start queryProductDetailsAsync");
        billingClient.queryProductDetailsAsync(params, new ProductDetailsResponseListener() {
                    @Override
                    public void onProductDetailsResponse(BillingResult billingResult, List<ProductDetails> list) {
                        handleSkuDetails(skuDetailsResponseListener, billingResult, list);
                    }
                }
        );
    }

    /**
     * Static, so it touches only the shared type map and the listener passed in. On OK the details
     * are wrapped, their types are recorded, and the listener gets the list. Any other code
     * becomes a formatted failure message.
     */
    private static void handleSkuDetails(GetSkuDetailListenerBase skuDetailsResponseListener, BillingResult billingResult, List list) {
        Log.i(TAG, "callback queryProductDetailsAsync:" + billingResult.getResponseCode() + " = " + BillingClient.BillingResponseCode.OK);
        if (billingResult.getResponseCode() == BillingClient.BillingResponseCode.OK) {
            try {
                // Wrapping is declared to throw JSONException, which is reported through
                // onGetSkuFailed.
                List<link.enjoy.global.base.SkuDetails> skuDetails = SkuDetails.forList(list);
                synchronized (BillingManager.skuTypes) {
                    for (link.enjoy.global.base.SkuDetails skuDetail : skuDetails) {
                        skuTypes.put(skuDetail.getSku(), skuDetail.getType());
                    }
                }
                Log.i(TAG, "skuType:" + skuTypes);
                if (skuDetailsResponseListener != null) {
                    skuDetailsResponseListener.onGetSkuSuccess(skuDetails);
                }
            } catch (JSONException e) {
                e.printStackTrace();
                if (skuDetailsResponseListener != null) {
                    skuDetailsResponseListener.onGetSkuFailed(e.getLocalizedMessage());
                }
            }
        } else {
            if (skuDetailsResponseListener != null) {
                skuDetailsResponseListener.onGetSkuFailed(String.format("%s Get Sku Detail Failed. ErrorCode:%s. ErrorMsg:%s", TAG, String.valueOf(billingResult.getResponseCode()), billingResult.getDebugMessage()));
            }
        }
    }

    /**
     * Sets the retrieve listener, then checks every owned in-app purchase with no product filter
     * and no callback. Results therefore reach the listener only through verification and
     * handleConsumeResult. If nothing is owned, the listener is not called at all.
     */
    public void retrieveOrder(RetrieveOrderListenerBase retrieveOrderListener) {
        if (!ensureConnected(new ConnectCallback() {
            @Override
            public void success(BillingResult billingResult) {
                retrieveOrder(retrieveOrderListener);
            }

            @Override
            public void fail(BillingResult billingResult) {
                if (retrieveOrderListener != null) {
                    retrieveOrderListener.onRetrieveError("3003", String.format("%s Failed. ErrorMsg:%s", TAG, "BillingClient Is Not Ready"));
                }
            }
        }))
            return;
        this.retrieveListener = retrieveOrderListener;
        queryPurchases(null, null);
    }

    /**
     * Reports the owned subscriptions to the listener. Unlike the in-app path, no server order is
     * involved.
     */
    public void querySubscriptions(SubscriptionQueryListenerBase subscriptionQueryListener) {
        if (!ensureConnected(new ConnectCallback() {
            @Override
            public void success(BillingResult billingResult) {
                querySubscriptions(subscriptionQueryListener);
            }

            @Override
            public void fail(BillingResult billingResult) {
                if (subscriptionQueryListener != null) {
                    subscriptionQueryListener.onQueryError("3003", String.format("%s Failed. ErrorMsg:%s", TAG, "BillingClient Is Not Ready"));
                }
            }
        }))
            return;
        billingClient.queryPurchasesAsync(
                QueryPurchasesParams.newBuilder()
                        .setProductType(BillingClient.ProductType.SUBS)
                        .build(),
                (billingResult, purchases) ->
                        handleSubscriptions(subscriptionQueryListener, billingResult, purchases)
        );
    }

    /**
     * Builds one Subscription for each product of each owned purchase. For example, a purchase
     * listing products a and b gives two entries that share one order id. The tx id is read from
     * the developer payload. Every entry reports itself as valid, whatever the purchase state.
     */
    private void handleSubscriptions(SubscriptionQueryListenerBase subscriptionQueryListener, BillingResult billingResult, List purchases) {
        if (billingResult.getResponseCode() == BillingClient.BillingResponseCode.OK) {
            if (purchases.isEmpty()) {
                subscriptionQueryListener.onSubscriptionQuery(Collections.<Subscription>emptyList());
            } else {
                List<Subscription> list = new ArrayList<Subscription>();
                for (final com.android.billingclient.api.Purchase purchase : (List<com.android.billingclient.api.Purchase>) purchases) {
                    for (final String productId : purchase.getProducts()) {
                        list.add(new Subscription() {
                            @Override
                            public String getSku() {
                                return productId;
                            }

                            @Override
                            public String getTxId() {
                                return purchase.getDeveloperPayload();
                            }

                            @Override
                            public String getOrderId() {
                                return purchase.getOrderId();
                            }

                            @Override
                            public long getPurchaseTime() {
                                return purchase.getPurchaseTime();
                            }

                            @Override
                            public boolean isSubValid() {
                                return true;
                            }

                            @Override
                            public String toString() {
                                return "txId:"+purchase.getDeveloperPayload() +" sku:"+productId+" orderId:"+ purchase.getOrderId()+" isSubValid:true(Auto)";
                            }
                        });
                    }
                }
                subscriptionQueryListener.onSubscriptionQuery(list);
            }
        } else {
            // Both the log and the error message carry only the numeric response code.
            LogUtil.e(TAG, "billingClient Connection Failed . errorCode:" + billingResult.getResponseCode() + ":::errorMsg:" + billingResult.getResponseCode());
            subscriptionQueryListener.onQueryError("code:" + billingResult.getResponseCode(), "error msg:(" + billingResult.getResponseCode() + ")");
        }
    }

    /**
     * 确保连接
     */
    private boolean ensureConnected(final ConnectCallback callback) {
        // Returns true only if the client is already ready. Otherwise it starts a connection and
        // returns false, and the callback later receives success or fail. Callers return on false
        // and re-run themselves from success, so a request made while disconnected finishes
        // asynchronously.
        if (billingClient.isReady()) {
            return true;
        } else {
            //连接引擎
            billingClient.startConnection(new BillingClientStateListener() {

                @Override
                public void onBillingServiceDisconnected() {
                    // A disconnect starts a fresh connection through connectBillingClient. The
                    // callback of this call is not invoked for the disconnect.
                    connectBillingClient();
                }

                @Override
                public void onBillingSetupFinished(BillingResult billingResult) {
                    if (billingResult.getResponseCode() == BillingClient.BillingResponseCode.OK) {
                        LogUtil.e(TAG, "billingResult Connection success");
                        callback.success(billingResult);
                    } else {
                        callback.fail(billingResult);
                    }
                }
            });
            return false;
        }
    }
}
