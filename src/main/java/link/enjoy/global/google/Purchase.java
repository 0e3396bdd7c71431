package link.enjoy.global.google;

import org.json.JSONException;
import org.json.JSONObject;

/** A finished Play purchase of one SKU, read from the purchase's JSON. */
public class Purchase extends link.enjoy.global.base.Purchase {

    Purchase(com.android.billingclient.api.Purchase purchase, String skuId) throws JSONException {
        JSONObject json = new JSONObject(purchase.getOriginalJson());
        sku = skuId;
        orderId = json.getString("orderId");
    }
}
