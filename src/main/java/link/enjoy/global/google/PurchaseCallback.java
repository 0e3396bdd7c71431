package link.enjoy.global.google;

/** The owned copy of the SKU being bought, or null when there is none. */
interface PurchaseCallback {
    void onPurchaseQueried(com.android.billingclient.api.Purchase purchase);
}
