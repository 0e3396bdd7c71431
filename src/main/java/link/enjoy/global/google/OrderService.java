/*
 * Builds the bodies for the SDK server's three order calls and posts them through HttpUtil to the
 * address EnjoyGlobal read from meta-data. The intended order is: createOrder before the billing
 * flow; then verifyPurchase, carrying the tx id from createOrder, once Play reports the purchase;
 * then reportConsumed after the purchase is consumed or acknowledged.
 */
package link.enjoy.global.google;

import android.content.Context;

import com.google.gson.Gson;
import com.google.gson.JsonObject;

import link.enjoy.global.EnjoyGlobal;
import link.enjoy.global.base.util.LogUtil;
import link.enjoy.global.base.util.net.HttpRequestCallBack;
import link.enjoy.global.base.util.net.HttpUtil;

/** The SDK server's orders: made before a purchase, then verified and reported consumed. */
class OrderService {
    private static final String TAG = "OrderService";

    /** The server's answer holds the order: tx_id, sku, usermark (the account) and payload. */
    static void createOrder(Context context, SkuDetails skuDetails, String extraInfo, String accountId, String extraData, HttpRequestCallBack callBack) {
        JsonObject body = new JsonObject();
        body.addProperty("sku", skuDetails.getSku());
        body.addProperty("type", skuDetails.getType());
        // Price goes as micros, millionths of the currency unit, so 0.99 USD is sent as 990000.
        body.addProperty("priceAmountMicros", skuDetails.getPriceAmountMicros());
        body.addProperty("priceCurrencyCode", skuDetails.getPriceCurrencyCode());
        body.addProperty("accountId", accountId);
        body.addProperty("extraInfo", extraInfo);
        body.addProperty("extraData", extraData);
        HttpUtil.post(url("/order/create"), body, callBack);
    }

    static void verifyPurchase(Context context, com.android.billingclient.api.Purchase purchase, String txId, HttpRequestCallBack callBack) {
        JsonObject body = new JsonObject();
        body.addProperty("tx_id", txId);
        // getProducts is the purchase's list of product ids, sent as a JSON array.
        body.add("products", new Gson().toJsonTree(purchase.getProducts()));
        body.addProperty("orderId", purchase.getOrderId());
        body.addProperty("purchaseToken", purchase.getPurchaseToken());
        HttpUtil.post(url("/order/verify"), body, callBack);
    }

    /** state 0: the purchase was consumed (or acknowledged). */
    static void reportConsumed(Context context, com.android.billingclient.api.Purchase purchase, String txId, int state) {
        JsonObject body = new JsonObject();
        body.addProperty("tx_id", txId);
        body.addProperty("purchaseToken", purchase.getPurchaseToken());
        body.addProperty("state", state);
        // No caller waits for this report: a failure only reaches HttpRequestCallBack's default
        // onError, which logs it.
        HttpUtil.post(url("/order/consumed"), body, new HttpRequestCallBack() {
            @Override
            protected void onResponse(JsonObject object) {
                LogUtil.i(TAG, "consumed reported:" + txId);
            }
        });
    }

    private static String url(String path) {
        // EnjoyGlobal must have been built first, since getInstance is null until then; the
        // address comes from the instance built last.
        return EnjoyGlobal.getInstance().getServer() + path;
    }
}
