/*
 * Each order is stored as JSON text under its "sku" value, so a second order for the same SKU
 * replaces the first, and getOrder returns null for a SKU with nothing stored.
 */
package link.enjoy.global.google;

import android.content.Context;
import android.content.SharedPreferences;

import com.google.gson.JsonObject;
import com.google.gson.JsonParser;

/** The server orders waiting for their purchase, kept by SKU in the SDK's preferences. */
class OrderStore {

    private static SharedPreferences preferences(Context context) {
        return context.getSharedPreferences("enjoy_global_orders", Context.MODE_PRIVATE);
    }

    static void saveOrder(Context context, JsonObject order) {
        // order must carry a string "sku", or get returns null and this throws.
        preferences(context).edit().putString(order.get("sku").getAsString(), order.toString()).apply();
    }

    static JsonObject getOrder(Context context, String sku) {
        String order = preferences(context).getString(sku, null);
        return order == null ? null : JsonParser.parseString(order).getAsJsonObject();
    }

    static void removeOrder(Context context, String sku) {
        preferences(context).edit().remove(sku).apply();
    }

    /** commit true writes at once, false in the background. */
    static void clearOrders(Context context, boolean commit) {
        SharedPreferences.Editor editor = preferences(context).edit().clear();
        if (commit) {
            // commit blocks until the clear is written; apply returns at once and writes later.
            editor.commit();
        } else {
            editor.apply();
        }
    }
}
