/*
 * Small Android helpers for reading an activity's meta-data, fetching a URL's text on a worker
 * thread and returning it on the main thread, and reading an asset as text. httpGet and
 * GetJsonDataUtil both go through the shared read method, and each turns an IOException into an
 * empty string instead of throwing.
 */
package com.dallelio.xwsdk;

import android.app.Activity;
import android.content.Context;
import android.content.pm.PackageManager;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.util.Log;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.net.URL;
import java.nio.charset.StandardCharsets;

public class Util {

    private static final String TAG = "Util";

    /**
     * Receives httpGet's result: msg is the response body, or "" when the request threw an
     * IOException.
     */
    public interface CallBack {
        void function(String msg);
    }

    /** The activity's meta-data value for name, or "" when it has none. */
    public static String getMetaDataFromActivity(Activity activity, String name) {
        try {
            Bundle metaData = activity.getPackageManager()
                    .getActivityInfo(activity.getComponentName(), PackageManager.GET_META_DATA).metaData;
            return metaData == null ? "" : metaData.getString(name, "");
        } catch (PackageManager.NameNotFoundException e) {
            e.printStackTrace();
            return "";
        }
    }

    /** GETs url off the main thread; callBack gets the body on the main thread, "" when the request fails. */
    public static void httpGet(String url, CallBack callBack) {
        // The Handler is bound to the main looper, not the caller's, so the callback runs on the
        // main thread whichever thread calls httpGet.
        Handler handler = new Handler(Looper.getMainLooper());
        new Thread(() -> {
            String body = "";
            try {
                body = read(new URL(url).openStream());
            } catch (IOException e) {
                Log.e(TAG, "==> httpGet failed:" + e);
            }
            // body is reassigned inside the try, so it is not effectively final; copying it into
            // msg lets the lambda capture it.
            String msg = body;
            handler.post(() -> callBack.function(msg));
        }).start();
    }

    private static String read(InputStream in) throws IOException {
        StringBuilder text = new StringBuilder();
        try (BufferedReader reader = new BufferedReader(new InputStreamReader(in, StandardCharsets.UTF_8))) {
            String line;
            while ((line = reader.readLine()) != null) {
                // readLine strips line endings, so each line, the last one included, gets a '\n':
                // a body "a\r\nb" comes back as "a\nb\n".
                text.append(line).append('\n');
            }
        }
        return text.toString();
    }

    public static class GetJsonDataUtil {
        /** The asset fileName as text, "" when it can't be read. */
        public String getJson(Context context, String fileName) {
            try {
                return read(context.getAssets().open(fileName));
            } catch (IOException e) {
                e.printStackTrace();
                return "";
            }
        }
    }
}
