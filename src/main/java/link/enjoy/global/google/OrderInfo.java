package link.enjoy.global.google;

import com.google.gson.JsonObject;

/** An order the SDK's server made for a purchase. */
class OrderInfo {
    private String tx_id;

    static OrderInfo byJsonObject(JsonObject object) {
        OrderInfo orderInfo = new OrderInfo();
        orderInfo.tx_id = object.get("tx_id").getAsString();
        return orderInfo;
    }

    String getTx_id() {
        return tx_id;
    }
}
