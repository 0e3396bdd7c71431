/*
 * Each post runs on a new thread, sends body as UTF-8 JSON and parses the reply as one JSON
 * object. Whatever happens, exactly one callback is posted to the main looper. A non-zero code
 * carries code and msg to onError. Any IOException or runtime failure, such as a reply that isn't
 * an object or lacks a field, becomes onError with code "-1".
 */
package link.enjoy.global.base.util.net;

import android.os.Handler;
import android.os.Looper;

import com.google.gson.JsonObject;
import com.google.gson.JsonParser;

import java.io.IOException;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.charset.StandardCharsets;

import link.enjoy.global.base.util.LogUtil;

/** Posts JSON to the SDK's server off the main thread; the callback runs on the main thread. */
public class HttpUtil {
    private static final String TAG = "HttpUtil";
    private static final Handler mainHandler = new Handler(Looper.getMainLooper());

    public static void post(String url, JsonObject body, HttpRequestCallBack callBack) {
        new Thread(() -> {
            Runnable answer;
            try {
                LogUtil.i(TAG, "post " + url + ":" + body);
                HttpURLConnection connection = (HttpURLConnection) new URL(url).openConnection();
                // With output enabled, HttpURLConnection sends the request as a POST carrying the
                // body.
                connection.setDoOutput(true);
                connection.setRequestProperty("Content-Type", "application/json");
                try (OutputStream out = connection.getOutputStream()) {
                    out.write(body.toString().getBytes(StandardCharsets.UTF_8));
                }
                JsonObject reply;
                // getInputStream throws an IOException for an HTTP error status, which ends up as
                // code "-1".
                try (InputStreamReader in = new InputStreamReader(connection.getInputStream(), StandardCharsets.UTF_8)) {
                    reply = JsonParser.parseReader(in).getAsJsonObject();
                }
                // A reply without "code" makes get return null, so this line throws and the catch
                // below answers with code "-1".
                if (reply.get("code").getAsInt() == 0) {
                    JsonObject data = reply.getAsJsonObject("data");
                    answer = () -> callBack.onResponse(data);
                } else {
                    String code = reply.get("code").getAsString();
                    String msg = reply.get("msg").getAsString();
                    answer = () -> callBack.onError(code, msg);
                }
            } catch (IOException | RuntimeException e) {
                // msg is the exception's class and message.
                answer = () -> callBack.onError("-1", e.toString());
            }
            // answer is set on every path, so posting it once here gives each request a single
            // callback.
            mainHandler.post(answer);
        }).start();
    }
}
