/*
 * Hosts an Egret native game inside an Android activity and connects it to the EnjoyGlobal SDK for
 * login, payments and event tracking. On creation it builds the SDK, fetches a JSON document from
 * an address in the activity's meta-data and takes data.game_url from it. It polls until that URL
 * arrives, then starts the game under an animated loading overlay. The game calls the activity
 * through named external interfaces, and replies to login and payment go back under the same
 * names, "__login" and "__pay". Pause and resume go to the engine, activity results go to the SDK,
 * and the back key goes to the game.
 */
package com.dallelio.xwsdk;

import android.app.Activity;
import android.content.ClipData;
import android.content.ClipboardManager;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.util.Log;
import android.view.Gravity;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.TextView;
import android.widget.Toast;

import androidx.fragment.app.FragmentActivity;

import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import link.enjoy.global.BuyProductListener;
import link.enjoy.global.EnjoyGlobal;
import link.enjoy.global.GetSkuDetailListener;
import link.enjoy.global.LoginCallback;
import link.enjoy.global.base.AppUserBean;
import link.enjoy.global.base.Purchase;
import link.enjoy.global.base.SkuDetails;
import link.enjoy.global.ui.EnjoyGlobalUI;

import org.egret.egretnativeandroid.EgretNativeAndroid;
import org.egret.runtime.launcherInterface.INativePlayer;
import org.json.JSONException;
import org.json.JSONObject;

public class MainActivity extends FragmentActivity {

    private final String TAG = "MainActivity";

    private EgretNativeAndroid nativeAndroid;
    /**
     * Stays at its initial empty value until the HTTP callback stores data.game_url; the polling
     * runnable in initEgretGame treats any other value as the signal to start the game.
     */
    private String gameUrl = "";
    private EnjoyGlobal enjoyGlobal;
    /**
     * Index into the three loading captions; the timer wraps it back to 0 after 2, so it only ever
     * selects indexes 0 to 2.
     */
    private int timeCount = 0;
    /**
     * Address of the endpoint that returns the game URL, read once in onCreate from the activity's
     * meta-data.
     */
    private String config_gameUrl = "";
    /**
     * Loading overlay shown above the game; it is set to null once the game's first "__login" call
     * hides it, so later calls skip that step.
     */
    View viewLoading;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        config_gameUrl = Util.getMetaDataFromActivity(this,"config_gameUrl");

        // The SDK is built before getInstance is read and before initEgretGame, whose callbacks
        // use enjoyGlobal for login, payment and tracking.
        EnjoyGlobal.Builder builder = new EnjoyGlobal.Builder(this);
        builder.setDebug(false);
        builder.build();
        enjoyGlobal = EnjoyGlobal.getInstance();

        initEgretGame();
    }

    private void initEgretGame() {

        LayoutInflater inflater = (LayoutInflater) getSystemService
                (Context.LAYOUT_INFLATER_SERVICE);
        // Inflated with no parent; it is attached only later, after the game root has become the
        // content view.
        viewLoading = inflater.inflate(R.layout.loading, null);
        TextView tex = viewLoading.findViewById(R.id.textView3);
        // The captions differ only in the number of trailing dots; the timer below steps through
        // them using timeCount.
        String[] timeTxt = new String[]{"游戲啟動中，請稍等.","游戲啟動中，請稍等..","游戲啟動中，請稍等..."};
        //超时事件
        Handler timeOut = new Handler();
        Runnable timeOutrunnable = new Runnable() {
            @Override
            public void run() {
                // timeCount cycles 0, 1, 2, so the label shows one, two and three dots in turn,
                // one step per second. It stops when the game's "__login" call removes this
                // runnable, or once the activity is destroyed.
                if (isDestroyed()) return;
                if (timeCount>2) timeCount = 0;
                tex.setText(timeTxt[timeCount]);
                timeCount++;
                timeOut.postDelayed(this, 1000); //每隔1s执行
            }
        };
        // The first caption change happens one second after start, and each tick then schedules
        // the next.
        timeOut.postDelayed(timeOutrunnable, 1000); //每隔1s执行

        nativeAndroid = new EgretNativeAndroid(this);
        // On devices without OpenGL ES 2.0 the method returns here, so no game URL is requested
        // and no external interface is registered.
        if (!nativeAndroid.checkGlEsVersion()) {
            Toast.makeText(this, "This device does not support OpenGL ES 2.0.", Toast.LENGTH_LONG).show();
            return;
        }

        /** 显示FPS信息 */
        nativeAndroid.config.showFPS = false;
        /** FPS打印时间间隔 */
        nativeAndroid.config.fpsLogTime = 30;
        /** 是否禁用native渲染 */
        nativeAndroid.config.disableNativeRender = false;
        nativeAndroid.config.clearCache = false;
        nativeAndroid.config.loadingTimeout = 0;
        nativeAndroid.config.useCutout = true;
        nativeAndroid.config.immersiveMode = true;

        Handler handler = new Handler();

        Runnable runnable = new Runnable() {
            public void run() {

                // Polls every 100 ms until the HTTP callback has assigned gameUrl. If the request
                // or JSON parsing fails, the callback finishes the activity, and polling stops
                // once it is destroyed.
                if (isDestroyed()) return;
                if(gameUrl == ""){
                    handler.postDelayed(this, 100);// 间隔100毫秒
                }else{
                    handler.removeCallbacks(this);
                    //加载页面
                    nativeAndroid.initialize(gameUrl);

                    // The engine root replaces the whole content view first, and addContentView
                    // then layers the full-screen, centered loading view on top of it, so the
                    // order of these two calls decides which view is drawn above.
                    setContentView(nativeAndroid.getRootFrameLayout());
                    //loading页面
                    FrameLayout.LayoutParams lp = new FrameLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT,
                            ViewGroup.LayoutParams.MATCH_PARENT);
                    lp.gravity = Gravity.CENTER;
                    addContentView(viewLoading, lp);
                }
            }
        };

        handler.postDelayed(runnable, 100);// 间隔100毫秒

        //请求服务器 获取游戏加载地址
        Util.CallBack callBack = new Util.CallBack() {
            @Override
            public void function(String msg) {

                Log.d(TAG,"==> get:"+msg);
                JSONObject objects = null;//创建json对象
                try {
                    // Expects a body like {"data":{"game_url":"..."}}; a body that is not JSON or
                    // lacks either key throws JSONException, which shows a toast and finishes the
                    // activity instead of leaving the poller waiting.
                    objects  = new JSONObject(msg);//转换为json格式
                    JSONObject jsonObject = objects.getJSONObject("data");
                    gameUrl = jsonObject.getString("game_url");
                    Log.d(TAG,"==> gameUrl:"+gameUrl);
                } catch (JSONException e) {
                    e.printStackTrace();
                    Toast.makeText(MainActivity.this, "Could not get the game address.", Toast.LENGTH_LONG).show();
                    finish();
                }

            }
        };

        // The request is sent after the poller is scheduled; the poller, not this call, decides
        // when the game starts.
        Util.httpGet(config_gameUrl,callBack);
        /**
         * 设置对外接口，游戏初始化并且已经准备好接收外部调用时的回调接口，
         * 可以再这个里面调用登录接口
         * Set up an external interface for the game. After the initialization
         * of the game is complete and ready to receive external calls,
         * you can call the login interface within this.
         */
        nativeAndroid.setExternalInterface("__login", new INativePlayer.INativeInterface() {
            @Override
            public void callback(String message) {
                // The game calls "__login" when it is ready, and sdkLogin later sends the login
                // result back under the same name.
                Log.d(TAG,"==> 游戏加载完成，调用登录接口");
                //登录
                sdkLogin();
                //关闭加载页面
                if(viewLoading!=null){
                    // Hiding the overlay, stopping the caption timer and clearing viewLoading
                    // happen together, so a second "__login" from the game only reopens the login
                    // UI.
                    viewLoading.setVisibility(View.INVISIBLE);
                    timeOut.removeCallbacks(timeOutrunnable);
                    viewLoading = null;
                }
            }
        });

        /** 设置对外接口，用来接收外部传递的充值请求 */
        nativeAndroid.setExternalInterface("__pay", new INativePlayer.INativeInterface() {
            // The message is the game's order JSON; pay answers it asynchronously through "__pay".
            @Override
            public void callback(String message) {
                //调用充值接口
                pay(message);
            }
        });
        /** 设置对外接口，用来接收外部传递的用户切换登录请求 */
        nativeAndroid.setExternalInterface("__logout", new INativePlayer.INativeInterface() {
            @Override
            public void callback(String message) {
                // Logging out and then reopening the login UI lets the player switch accounts, and
                // the new account reaches the game through the same "__login" reply.
                enjoyGlobal.logout();
                sdkLogin();
            }
        });
        /** 设置对外接口，用来接收外部传递的升级事件 */
        nativeAndroid.setExternalInterface("__onUpdate", new INativePlayer.INativeInterface() {
            @Override
            public void callback(String message) {
                try {
                    // Example: {"level":5,"userId":"u1"} tracks "upLevel" with the map {"u1":5};
                    // if a key is missing, the JSON read throws and the event is dropped after the
                    // stack trace.
                    JSONObject object = new JSONObject(message);
                    int level = object.getInt("level");
                    String userId = object.getString("userId");
                    sdkEvent("upLevel",userId,level);
                } catch (JSONException e) {
                    e.printStackTrace();
                }
            }
        });
        /** 设置对外接口，用来接收外部传递的创建角色事件 */
        nativeAndroid.setExternalInterface("__onRegister", new INativePlayer.INativeInterface() {
            @Override
            public void callback(String message) {
                try {
                    // Only userId is read; the event is tracked as "register" with the value 1
                    // under that userId key.
                    JSONObject object = new JSONObject(message);
                    String userId = object.getString("userId");

                    sdkEvent("register",userId,1);
                } catch (JSONException e) {
                    e.printStackTrace();
                }
            }
        });
        /** 设置对外接口，用来接收外部传递的退出游戏事件 */
        nativeAndroid.setExternalInterface("__onExit", new INativePlayer.INativeInterface() {
            @Override
            public void callback(String message) {
                exitGame();
            }
        });
        /** 设置对外接口，用来接收游戏推送到粘贴板的文字 */
        nativeAndroid.setExternalInterface("__clipboard", new INativePlayer.INativeInterface() {
            @Override
            public void callback(String message) {
                // The text is set as a plain-text clip labelled "Label", replacing the current
                // primary clip.
                ClipboardManager cmb = (ClipboardManager) getSystemService(Context.CLIPBOARD_SERVICE);
                cmb.setPrimaryClip(ClipData.newPlainText("Label", message));
            }
        });
    }

    /**
     * 调用登录接口
     */
    public void sdkLogin() {
        // getSupportedLogin is only logged here; EnjoyGlobalUI.showLogin presents the login
        // choices itself.
        Log.d(TAG, "可登陆的渠道:" + enjoyGlobal.getSupportedLogin().toString());
        EnjoyGlobalUI.showLogin(this, new LoginCallback() {
            @Override
            public void onLoginSuccess(AppUserBean userBean) {
                //登录成功，返回一下登录信息给游戏端
                try {
                    // On success the game receives {"code":0,"token":{...}} carrying the user
                    // fields below, including the access token; only a successful login produces a
                    // reply.
                    JSONObject object = new JSONObject();
                    object.put("unid", userBean.unid);//用户的唯一识别符
                    object.put("loginType",userBean.loginType);//用户登录渠道
                    object.put("loginId",userBean.loginId);//用户登录ID
                    object.put("nickName",userBean.nickName);//用户昵称
                    object.put("createTime",userBean.createTime);//用户注册日期
                    object.put("avatar",userBean.avatar);//用户头像URL
                    object.put("accessToken",userBean.accessToken);
                    JSONObject object1 = new JSONObject();
                    object1.put("code",0);
                    object1.put("token",object);

                    nativeAndroid.callExternalInterface("__login", object1.toString());
                } catch (JSONException e) {
                    e.printStackTrace();
                }
            }

            @Override
            public void onLoginFailed(String errorCode, String errorMsg) {
                Log.d(TAG,"登陆失败，重新调用登录接口:errorCode"+errorCode+",msg:"+errorMsg);

                // Each failure shows the login UI again, so the game gets no "__login" reply until
                // a login succeeds.
                sdkLogin();
            }
        });
    }

    /**
     * 充值接口
     *
     * @param msg
     */
    public void pay(String msg) {
        Log.i(TAG, "==> sdk下单:" + msg);
        try {
            // The game's message must contain billNo and itemId, e.g.
            // {"billNo":"A1","itemId":"gold"}; if a key is missing, the JSON read throws before
            // any SDK call and the error is only logged.
            JSONObject object = new JSONObject(msg);
            final String orderNo = object.getString("billNo");
            String itemId = object.getString("itemId");
            //支付回调
            BuyProductListener buyProductListener = new BuyProductListener() {
                @Override
                public void onBuySuccess(Purchase purchase) {
                    Log.d(TAG, "支付成功:" + purchase.toString());
                    JSONObject object = new JSONObject();
                    try {
                        object.put("code", 0);
                    } catch (JSONException e) {
                        e.printStackTrace();
                    }
                    nativeAndroid.callExternalInterface("__pay", object.toString());
                }

                @Override
                public void onBuyFailed(String errorCode, String errorMsg) {
                    Log.e(TAG, "支付失败");
                    JSONObject object = new JSONObject();
                    try {
                        object.put("code", -2);
                    } catch (JSONException e) {
                        e.printStackTrace();
                    }
                    nativeAndroid.callExternalInterface("__pay", object.toString());
                }

                @Override
                public void onUserCancelled() {
                    Log.e(TAG, "取消支付");
                    JSONObject object = new JSONObject();
                    try {
                        object.put("code", -3);//取消支付
                    } catch (JSONException e) {
                        e.printStackTrace();
                    }
                    nativeAndroid.callExternalInterface("__pay", object.toString());
                }
            };

            //查询原始的channelId
            Util.GetJsonDataUtil getJsonDataUtil = new Util.GetJsonDataUtil();
            String jsonData = getJsonDataUtil.getJson(this, "payConfig.json");

            final JSONObject objectItem = new JSONObject(jsonData);
            // payConfig.json maps the game's itemId to the store product id; an itemId absent from
            // it throws JSONException and the order is abandoned with a log line.
            String channelId = objectItem.getString(itemId);

            //查询商品信息
            final Activity activity = this;
            // A single-element list, so at most one product is queried per order.
            List<String> skuIds = Arrays.asList(channelId);
            Log.d(TAG, "skuIds:" + skuIds.toString());
            enjoyGlobal.getSkuDetail(skuIds, new GetSkuDetailListener() {
                @Override
                public void onGetSkuSuccess(List<SkuDetails> skuDetailsList) {

                    Log.d(TAG, "==> skuDetailsList.size:" + skuDetailsList.size());

                    // Only the first result is bought, with the game's billNo as the order number;
                    // an empty list or onGetSkuFailed only logs, and the game gets no "__pay"
                    // reply in those cases.
                    if (skuDetailsList.size() > 0) {

                        SkuDetails skuDetails = skuDetailsList.get(0);
                        Log.d(TAG, "==> getSku:" + skuDetails.getSku());

                        enjoyGlobal.productPay(activity, orderNo, skuDetails, buyProductListener);
                    }

                }

                @Override
                public void onGetSkuFailed(String errorMsg) {

                    Log.d(TAG, "==> onGetSkuFailed:" + errorMsg);
                }
            });
        } catch (JSONException e) {
            e.printStackTrace();
            Log.e(TAG, "==> 充值接口调用异常，参数缺失");
        }
    }

    /**
     * Builds a one-entry map whose key is valueName and whose value is o; both callers here pass a
     * user id as the key.
     */
    private void sdkEvent(String eventName, String valueName, Object o) {
        Map<String, Object> map = new HashMap<>();
        map.put(valueName, o);
        enjoyGlobal.trackEvent(this, eventName, map);
    }

    /** 退出游戏 */
    private void exitGame() {
        if (nativeAndroid != null) {
            // Stops the engine before the activity finishes; System.exit then ends the whole
            // process, not only this activity.
            nativeAndroid.exitGame();
        }
        finish();
        System.exit(0);
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // Every activity result is also passed to the SDK after the framework has handled it.
        enjoyGlobal.onActivityResult(requestCode, resultCode, data);
    }

    @Override
    protected void onPause() {
        super.onPause();
        // The engine is paused here and resumed in onResume, following the activity's own
        // lifecycle.
        nativeAndroid.pause();
    }

    @Override
    protected void onResume() {
        super.onResume();
        nativeAndroid.resume();
    }

    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        // Only the back key is intercepted: it is sent to the game as "__onKeyback" with an empty
        // message, and returning true consumes it, so the default back action never closes the
        // activity.
        if (keyCode != KeyEvent.KEYCODE_BACK) {
            return super.onKeyDown(keyCode, event);
        }
        nativeAndroid.callExternalInterface("__onKeyback","");

        return true;
    }

    @Override
    protected void onDestroy() {
        // Only the framework cleanup runs here; the timer and the poller check isDestroyed on
        // their next tick and stop then.
        super.onDestroy();
    }
}
