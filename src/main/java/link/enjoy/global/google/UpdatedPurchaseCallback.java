package link.enjoy.global.google;

import com.android.billingclient.api.BillingClient;
import com.google.gson.JsonObject;

import link.enjoy.global.base.util.net.HttpRequestCallBack;

/** The server's verification of a purchase that the billing flow just made. */
class UpdatedPurchaseCallback extends HttpRequestCallBack {
    private final BillingManager billingManager;
    private final String sku;
    private final com.android.billingclient.api.Purchase purchase;

    UpdatedPurchaseCallback(BillingManager billingManager, String sku, com.android.billingclient.api.Purchase purchase) {
        this.billingManager = billingManager;
        this.sku = sku;
        this.purchase = purchase;
    }

    /** A verified subscription is acknowledged, a verified in-app product consumed. */
    static void finish(BillingManager billingManager, String sku, com.android.billingclient.api.Purchase purchase, JsonObject object, boolean hideError) {
        if (BillingClient.ProductType.SUBS.equals(BillingManager.skuTypes.get(sku))) {
            billingManager.acknowledgePurchase(purchase, object, hideError);
        } else {
            billingManager.consumePurchase(purchase, object, hideError);
        }
    }

    @Override
    protected void onError(String code, String msg) {
        super.onError(code, msg);
        // The purchase stays owned with its order stored, for retrieveOrder to finish later.
        billingManager.buying = false;
        if (billingManager.buyListener != null) {
            billingManager.buyListener.onBuyFailed(code, msg);
        }
    }

    @Override
    protected void onResponse(JsonObject object) {
        finish(billingManager, sku, purchase, object, false);
    }
}
