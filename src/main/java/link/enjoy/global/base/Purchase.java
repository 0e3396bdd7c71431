/*
 * Data holder for a finished purchase. sku and orderId are protected so a store-specific subclass
 * can fill them, while txId, usermark and payload have setters for the server's order.
 */
package link.enjoy.global.base;

/** A finished purchase: the store's order and the SDK server's tx id, usermark and payload. */
public class Purchase {
    protected String sku;
    protected String orderId;
    private String txId;
    private String usermark;
    private String payload;

    public String getSku() {
        return sku;
    }

    public String getOrderId() {
        return orderId;
    }

    public String getTxId() {
        return txId;
    }

    public void setTxId(String txId) {
        this.txId = txId;
    }

    public String getUsermark() {
        return usermark;
    }

    public void setUsermark(String usermark) {
        this.usermark = usermark;
    }

    public String getPayload() {
        return payload;
    }

    public void setPayload(String payload) {
        this.payload = payload;
    }

    @Override
    public String toString() {
        // Prints every field, with unset ones as "null", for logs.
        return "sku:" + sku + " orderId:" + orderId + " txId:" + txId + " usermark:" + usermark + " payload:" + payload;
    }
}
