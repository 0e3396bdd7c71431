package com.android.billingclient.api;

import android.app.Activity;
import android.content.Context;
import android.os.Handler;
import android.os.Looper;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.UUID;

import org.json.JSONObject;

/**
 * Stand-in for Google Play's billing client: the Play Store can't run here, so this plays it.
 * It keeps a product catalogue that tests fill, the purchases owned, consumes them (a
 * subscription can't be consumed) and acknowledges them. It answers unpaid: a billing flow ends
 * USER_CANCELED unless payNextFlow() says the next one pays. Results arrive on the main thread.
 */
public class BillingClient {
    /** Products by id. */
    public static final Map<String, ProductDetails> catalog = new LinkedHashMap<>();
    /**
     * owned, flows and payNextFlow() exist only in this stub and are static, so every client
     * shares them.
     */
    public static final List<Purchase> owned = new ArrayList<>();
    /** Billing flows launched. */
    public static int flows;
    private static boolean payNext;
    private static final BillingResult SUCCESS = new BillingResult(BillingResponseCode.OK, "");

    private final Handler main = new Handler(Looper.getMainLooper());
    private final PurchasesUpdatedListener listener;
    private boolean ready;

    private BillingClient(PurchasesUpdatedListener listener) {
        this.listener = listener;
    }

    /** Only a test calls this: the next billing flow pays. */
    public static void payNextFlow() {
        payNext = true;
    }

    public interface BillingResponseCode {
        int OK = 0;
        int USER_CANCELED = 1;
        int DEVELOPER_ERROR = 5;
        int ITEM_NOT_OWNED = 8;
    }

    public interface ProductType {
        String INAPP = "inapp";
        String SUBS = "subs";
    }

    /**
     * The context is ignored and build() checks nothing, whereas Play billing's build() throws
     * without a listener or enablePendingPurchases().
     */
    public static Builder newBuilder(Context context) {
        return new Builder();
    }

    public static final class Builder {
        private PurchasesUpdatedListener listener;

        public Builder enablePendingPurchases() {
            return this;
        }

        public Builder setListener(PurchasesUpdatedListener listener) {
            this.listener = listener;
            return this;
        }

        public BillingClient build() {
            return new BillingClient(listener);
        }
    }

    public boolean isReady() {
        return ready;
    }

    /** 0 disconnected, 2 connected. */
    public int getConnectionState() {
        // Only 0 and 2 occur here; Play billing also reports 1 while connecting and 3 once closed.
        return ready ? 2 : 0;
    }

    /**
     * Always succeeds on a later main-looper turn and never reports a disconnect, whereas Play
     * billing binds to the Play Store service and can fail.
     */
    public void startConnection(BillingClientStateListener stateListener) {
        main.post(() -> {
            ready = true;
            stateListener.onBillingSetupFinished(SUCCESS);
        });
    }

    public BillingResult launchBillingFlow(Activity activity, BillingFlowParams params) {
        flows++;
        BillingFlowParams.ProductDetailsParams product = params.productDetailsParamsList.get(0);
        String productId = product.productDetails.getProductId();
        if (ProductType.SUBS.equals(product.productDetails.getProductType()) && product.offerToken == null) {
            BillingResult result = new BillingResult(BillingResponseCode.DEVELOPER_ERROR, "offer token missing");
            main.post(() -> listener.onPurchasesUpdated(result, null));
            return result;
        }
        if (!payNext) {
            main.post(() -> listener.onPurchasesUpdated(new BillingResult(BillingResponseCode.USER_CANCELED, "user canceled"), null));
            return SUCCESS;
        }
        payNext = false;
        Map<String, Object> json = new LinkedHashMap<>();
        // No purchase screen appears; a paid flow creates the purchase at once, with a random
        // order id and token.
        json.put("orderId", "GPA." + UUID.randomUUID());
        json.put("packageName", activity.getPackageName());
        json.put("productIds", Arrays.asList(productId));
        json.put("purchaseTime", System.currentTimeMillis());
        json.put("purchaseToken", UUID.randomUUID().toString());
        Purchase purchase = new Purchase(new JSONObject(json));
        owned.add(purchase);
        main.post(() -> listener.onPurchasesUpdated(SUCCESS, Arrays.asList(purchase)));
        return SUCCESS;
    }

    public void consumeAsync(ConsumeParams params, ConsumeResponseListener consumeListener) {
        Purchase purchase = find(params.purchaseToken);
        BillingResult result;
        if (purchase == null) {
            result = new BillingResult(BillingResponseCode.ITEM_NOT_OWNED, "item not owned");
        } else if (ProductType.SUBS.equals(typeOf(purchase))) {
            result = new BillingResult(BillingResponseCode.DEVELOPER_ERROR, "a subscription can't be consumed");
        } else {
            owned.remove(purchase);
            result = SUCCESS;
        }
        main.post(() -> consumeListener.onConsumeResponse(result, params.purchaseToken));
    }

    public void acknowledgePurchase(AcknowledgePurchaseParams params, AcknowledgePurchaseResponseListener ackListener) {
        Purchase purchase = find(params.purchaseToken);
        if (purchase != null) {
            purchase.acknowledged = true;
        }
        BillingResult result = purchase == null
                ? new BillingResult(BillingResponseCode.ITEM_NOT_OWNED, "item not owned")
                : SUCCESS;
        main.post(() -> ackListener.onAcknowledgePurchaseResponse(result));
    }

    public void queryPurchasesAsync(QueryPurchasesParams params, PurchasesResponseListener responseListener) {
        List<Purchase> list = new ArrayList<>();
        for (Purchase purchase : owned) {
            if (params.productType.equals(typeOf(purchase))) {
                list.add(purchase);
            }
        }
        main.post(() -> responseListener.onQueryPurchasesResponse(SUCCESS, list));
    }

    public void queryProductDetailsAsync(QueryProductDetailsParams params, ProductDetailsResponseListener responseListener) {
        List<ProductDetails> list = new ArrayList<>();
        for (QueryProductDetailsParams.Product product : params.productList) {
            ProductDetails details = catalog.get(product.productId);
            if (details != null && details.getProductType().equals(product.productType)) {
                list.add(details);
            }
        }
        main.post(() -> responseListener.onProductDetailsResponse(SUCCESS, list));
    }

    private static Purchase find(String purchaseToken) {
        for (Purchase purchase : owned) {
            if (purchase.getPurchaseToken().equals(purchaseToken)) {
                return purchase;
            }
        }
        return null;
    }

    private static String typeOf(Purchase purchase) {
        return catalog.get(purchase.getProducts().get(0)).getProductType();
    }
}
