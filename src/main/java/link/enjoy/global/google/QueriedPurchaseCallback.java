package link.enjoy.global.google;

import com.google.gson.JsonObject;

import link.enjoy.global.base.util.net.HttpRequestCallBack;

/**
 * The server's verification of an owned purchase found by a query. Results go to the retrieve
 * listener only; the query's callback gets the purchase either way, so no second flow starts.
 */
class QueriedPurchaseCallback extends HttpRequestCallBack {
    private final BillingManager billingManager;
    private final String sku;
    private final com.android.billingclient.api.Purchase purchase;
    private final PurchaseCallback callback;

    QueriedPurchaseCallback(BillingManager billingManager, String sku, com.android.billingclient.api.Purchase purchase, PurchaseCallback callback) {
        this.billingManager = billingManager;
        this.sku = sku;
        this.purchase = purchase;
        this.callback = callback;
    }

    @Override
    protected void onError(String code, String msg) {
        super.onError(code, msg);
        if (callback != null) {
            callback.onPurchaseQueried(purchase);
        }
    }

    @Override
    protected void onResponse(JsonObject object) {
        UpdatedPurchaseCallback.finish(billingManager, sku, purchase, object, true);
        if (callback != null) {
            callback.onPurchaseQueried(purchase);
        }
    }
}
