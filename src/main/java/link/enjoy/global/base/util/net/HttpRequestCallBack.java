package link.enjoy.global.base.util.net;

import com.google.gson.JsonObject;

import link.enjoy.global.base.util.LogUtil;

/**
 * Receives the SDK server's answer on the main thread: the reply's "data" when its "code" is 0,
 * else its code and "msg" (code -1 when the server can't be reached).
 */
public abstract class HttpRequestCallBack {
    private static final String TAG = "HttpRequest";

    protected void onError(String code, String msg) {
        LogUtil.e(TAG, "request failed:" + code + ":" + msg);
    }

    protected abstract void onResponse(JsonObject object);
}
