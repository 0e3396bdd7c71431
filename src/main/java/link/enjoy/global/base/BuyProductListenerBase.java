/*
 * Receives a purchase's outcome: the finished purchase, a failure, or the user cancelling.
 */
package link.enjoy.global.base;

public interface BuyProductListenerBase {
    void onBuySuccess(Purchase purchase);

    void onBuyFailed(String errorCode, String errorMsg);

    void onUserCancelled();
}
