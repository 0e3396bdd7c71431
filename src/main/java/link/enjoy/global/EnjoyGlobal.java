package link.enjoy.global;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;

import com.google.gson.Gson;
import com.google.gson.JsonObject;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Map;
import java.util.UUID;

import link.enjoy.global.base.AppUserBean;
import link.enjoy.global.base.BuyProductListenerBase;
import link.enjoy.global.base.GetSkuDetailListenerBase;
import link.enjoy.global.base.RetrieveOrderListenerBase;
import link.enjoy.global.base.SkuDetails;
import link.enjoy.global.base.SubscriptionQueryListenerBase;
import link.enjoy.global.base.util.LogUtil;
import link.enjoy.global.base.util.net.HttpRequestCallBack;
import link.enjoy.global.base.util.net.HttpUtil;
import link.enjoy.global.google.BillingManager;

/**
 * The SDK: login against its server, Google Play purchases through BillingManager, and events.
 * The server's address is the application's "enjoy_global_server" meta-data. The only login is
 * a guest one, by a device id the SDK keeps.
 */
public class EnjoyGlobal {
    private static final String TAG = "EnjoyGlobal";
    public static final String LOGIN_GUEST = "guest";
    private static EnjoyGlobal instance;

    private final Context context;
    private final String server;
    private final BillingManager billingManager;
    /** The user logged in, whose account the purchases are made for; null when logged out. */
    private AppUserBean user;

    private EnjoyGlobal(Context context) {
        this.context = context.getApplicationContext();
        String address = "";
        try {
            address = this.context.getPackageManager().getApplicationInfo(this.context.getPackageName(),
                    PackageManager.GET_META_DATA).metaData.getString("enjoy_global_server");
        } catch (PackageManager.NameNotFoundException e) {
            LogUtil.e(TAG, "no server address:" + e);
        }
        server = address;
        billingManager = new BillingManager(this.context);
    }

    public static class Builder {
        private final Context context;

        public Builder(Context context) {
            this.context = context;
        }

        public Builder setDebug(boolean debug) {
            LogUtil.setDebug(debug);
            return this;
        }

        public EnjoyGlobal build() {
            instance = new EnjoyGlobal(context);
            return instance;
        }
    }

    /** The instance built last. */
    public static EnjoyGlobal getInstance() {
        return instance;
    }

    public String getServer() {
        return server;
    }

    public List<String> getSupportedLogin() {
        return Collections.singletonList(LOGIN_GUEST);
    }

    /** Logs this device in with loginType; the server makes the user on its first login. */
    public void login(String loginType, LoginCallback callback) {
        JsonObject body = new JsonObject();
        body.addProperty("loginType", loginType);
        body.addProperty("loginId", getDeviceId());
        HttpUtil.post(server + "/login", body, new HttpRequestCallBack() {
            @Override
            protected void onError(String code, String msg) {
                super.onError(code, msg);
                callback.onLoginFailed(code, msg);
            }

            @Override
            protected void onResponse(JsonObject object) {
                user = new Gson().fromJson(object, AppUserBean.class);
                callback.onLoginSuccess(user);
            }
        });
    }

    public void logout() {
        user = null;
    }

    /** This device's id, made on first use and kept in the SDK's preferences. */
    private String getDeviceId() {
        SharedPreferences preferences = context.getSharedPreferences("enjoy_global", Context.MODE_PRIVATE);
        String deviceId = preferences.getString("device_id", null);
        if (deviceId == null) {
            deviceId = UUID.randomUUID().toString();
            preferences.edit().putString("device_id", deviceId).apply();
        }
        return deviceId;
    }

    /** In-app products and subscriptions with these ids, in-app ones first. */
    public void getSkuDetail(List<String> skuIds, GetSkuDetailListenerBase listener) {
        billingManager.querySkuDetails(skuIds, new GetSkuDetailListenerBase() {
            @Override
            public void onGetSkuSuccess(List<SkuDetails> inApp) {
                billingManager.querySkuDetails(skuIds, new GetSkuDetailListenerBase() {
                    @Override
                    public void onGetSkuSuccess(List<SkuDetails> subs) {
                        List<SkuDetails> all = new ArrayList<>(inApp);
                        all.addAll(subs);
                        listener.onGetSkuSuccess(all);
                    }

                    @Override
                    public void onGetSkuFailed(String errorMsg) {
                        listener.onGetSkuFailed(errorMsg);
                    }
                }, 2);
            }

            @Override
            public void onGetSkuFailed(String errorMsg) {
                listener.onGetSkuFailed(errorMsg);
            }
        }, 1);
    }

    /** Buys skuDetails for the user logged in; billNo is the game's order, the payload. */
    public void productPay(Activity activity, String billNo, SkuDetails skuDetails, BuyProductListenerBase listener) {
        String unid = user == null ? "" : user.unid;
        String accessToken = user == null ? "" : user.accessToken;
        billingManager.purchase(activity, (link.enjoy.global.google.SkuDetails) skuDetails, unid, billNo, accessToken, listener);
    }

    /** Verifies and finishes the purchases still owned from earlier runs. */
    public void retrieveOrder(RetrieveOrderListenerBase listener) {
        billingManager.retrieveOrder(listener);
    }

    public void querySubscriptions(SubscriptionQueryListenerBase listener) {
        billingManager.querySubscriptions(listener);
    }

    /** Sends the event eventName with its values to the SDK's server. */
    public void trackEvent(Context context, String eventName, Map<String, Object> values) {
        JsonObject body = new JsonObject();
        body.addProperty("eventName", eventName);
        body.add("values", new Gson().toJsonTree(values));
        body.addProperty("loginId", getDeviceId());
        HttpUtil.post(server + "/event", body, new HttpRequestCallBack() {
            @Override
            protected void onResponse(JsonObject object) {
                LogUtil.i(TAG, "event sent:" + eventName);
            }
        });
    }

    /** The SDK starts no activity of its own (its only login is the guest one): nothing to take. */
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
    }
}
