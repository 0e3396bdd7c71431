package link.enjoy.global.base;

/** Receives the unfinished purchases that retrieving orders verified and finished. */
public interface RetrieveOrderListenerBase {
    void onOrderRetrieve(Purchase purchase);

    void onRetrieveError(String errorCode, String errorMsg);
}
