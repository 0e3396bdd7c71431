package link.enjoy.global.google;

import com.android.billingclient.api.BillingResult;

/** The outcome of connecting the billing client. */
interface ConnectCallback {
    void success(BillingResult billingResult);

    void fail(BillingResult billingResult);
}
