/*
 * Wraps a web game page in a full-screen WebView and connects it to the UC game SDK for init,
 * login, logout, payment and exit. onCreate sets up the wake lock, registers the SDK event
 * receiver and asks for permissions; once they pass, ucSdkInit starts the SDK. The receiver's
 * init-success handler reads the device IMEI and posts message 0, which makes the handler build
 * the WebView and load DEFAULT_URL. The page then calls the methods exposed as "X5App" to log in,
 * pay or quit, and login results are sent back through the page's jiuyouCallbackData function.
 * Back presses go through the SDK's exit dialog, and the process ends only in onExitSucc.
 */
package com.mk.xxtx.aligames;

import android.Manifest;
import android.annotation.TargetApi;
import android.app.Activity;
import android.content.ActivityNotFoundException;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.graphics.Rect;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.os.PowerManager;
import android.provider.Settings;
import android.support.annotation.NonNull;
import android.support.v4.app.ActivityCompat;
import android.telephony.TelephonyManager;
import android.util.Log;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewTreeObserver;
import android.view.WindowManager;
import android.webkit.DownloadListener;
import android.webkit.JavascriptInterface;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.RelativeLayout;
import android.widget.Toast;

import cn.gundam.sdk.shell.even.SDKEventReceiver;
import cn.gundam.sdk.shell.even.Subscribe;
import cn.gundam.sdk.shell.exception.AliLackActivityException;
import cn.gundam.sdk.shell.exception.AliNotInitException;
import cn.gundam.sdk.shell.open.OrderInfo;
import cn.gundam.sdk.shell.open.ParamInfo;
import cn.gundam.sdk.shell.open.UCOrientation;
import cn.gundam.sdk.shell.param.SDKParams;
import cn.uc.gamesdk.UCGameSdk;

import java.io.UnsupportedEncodingException;
import java.lang.reflect.Method;
import java.util.UUID;

import org.json.JSONException;
import org.json.JSONObject;

public class MainActivity extends Activity
{
    /**
     * Base address of the page; its host also decides which links stay inside the WebView in
     * shouldOverrideUrlLoading.
     */
    private static final String DEFAULT_URL = "https://pass.gameportal.example/pass4/master/pass/30006/index";
    public static final String TAG = "JIUYOU_TAG";
    /**
     * Filled by getPhoneImei during SDK init success and sent to the page with each login result;
     * stays empty without READ_PHONE_STATE.
     */
    public String temp_gamecn_device_imei = "";// 手机imei
    public WebView webview;
    /**
     * Full wake lock that keeps the screen on; acquired and released only through _setScreenOn and
     * in onDestroy.
     */
    public PowerManager.WakeLock powerlock;
    /**
     * Preferences file that holds the screen-on flag; it is set by _getScreenOn, which must run
     * before _setScreenOn uses it.
     */
    public SharedPreferences gsp;
    /**
     * Immersive-sticky full-screen flags used by doAdapter on API 19 and above.
     */
    final int uiFlag19=View.SYSTEM_UI_FLAG_LAYOUT_STABLE|
            View.SYSTEM_UI_FLAG_LAYOUT_HIDE_NAVIGATION|
            View.SYSTEM_UI_FLAG_LAYOUT_FULLSCREEN|
            View.SYSTEM_UI_FLAG_HIDE_NAVIGATION|
            View.SYSTEM_UI_FLAG_FULLSCREEN|
            View.SYSTEM_UI_FLAG_IMMERSIVE_STICKY;
    /**
     * Fallback for API 14 to 18, where only the navigation bar can be hidden.
     */
    private final int uiFlag14 = View.SYSTEM_UI_FLAG_HIDE_NAVIGATION;


    /**
     * Requires initX5WebView to have run first, since webview is null before that; the suffix is
     * appended to DEFAULT_URL as is.
     */
    public void LoadDefaultUrl(String urlSuffix){
        try {
            // Posting runs the load on the UI thread once the view is ready, so the catch only
            // covers errors from posting, not from loading.
            webview.post(new Runnable() {
                @Override
                public void run() {
                    webview.loadUrl(DEFAULT_URL + urlSuffix);
                }
            });
        }catch (Exception e){
            Toast.makeText(MainActivity.this,e.getMessage(),Toast.LENGTH_LONG).show();
        }
    }

    /**
     * Display height read once in onCreate; addLayoutListener uses it as the baseline for keyboard
     * height.
     */
    private int mScreenHeight;
    private long firstTime = 0;
    private ProgressBar myProgressBar;
    /**
     * Created in onCreate on the main thread, so it runs on the main looper and moves work from
     * SDK callbacks onto the UI thread.
     */
    Handler mainHandler;
    /**
     * Result of the permission check started at the end of onCreate.
     */
    PermissionsUtils.IPermissionsResult permissionsResult = new PermissionsUtils.IPermissionsResult()
    {
        @Override
        public void passPermissons()
        {
            //权限通过，可以做其他事情!
            Log.d(TAG,"权限通过，可以做其他事情!");
            // SDK init starts only from here; forbitPermissons below just logs and does not start
            // it.
            ucSdkInit();
        }

        @Override
        public void forbitPermissons()
        {
            //不给权限
            Log.d(TAG,"权限不通过!");
        }
    };



    @Override
    protected void onCreate(Bundle savedInstanceState)
    {
        super.onCreate(savedInstanceState);
        Log.d(TAG,"============onCreate==============");

        PowerManager pm = (PowerManager) getSystemService(Context.POWER_SERVICE);
        // Any app can create a wake lock; only acquire() holds it.
        powerlock = pm.newWakeLock(PowerManager.FULL_WAKE_LOCK, "WakeLock:");
        // Not reference counted, so a single release() undoes any number of acquire() calls, and
        // repeated acquires do not stack.
        powerlock.setReferenceCounted(false);

        //保持屏幕常亮
        Boolean screenOn = _getScreenOn();
        // The stored flag defaults to true, so a fresh install keeps the screen on from the start.
        if(screenOn)
            _setScreenOn(screenOn);

        // Registered before any SDK call so that the init events from ucSdkInit reach the
        // receiver.
        UCGameSdk.defaultSdk().registerSDKEventReceiver(receiver);
         mainHandler = new Handler() {
            @Override
            public void handleMessage(Message msg) {
                switch (msg.what) {
                    // Sent by ucSdkInitX5Init once the SDK is ready; the WebView is built first
                    // and then loaded, since loadUrl needs it.
                    case 0:
                        Log.d(TAG, "==handleMessage: 开始初始化==");
                        initX5WebView();
                        Log.d(TAG, "==handleMessage: 初始化结束==");
                        loadUrl();
                        break;
                    default:
                        Toast.makeText(MainActivity.this, "未知消息：" + msg.what, Toast.LENGTH_LONG).show();
                        break;
                }
            }
        };

        WindowManager wm = (WindowManager) getApplicationContext().getSystemService(Context.WINDOW_SERVICE);
        // Full display height in pixels at creation, not updated if the display later rotates or
        // resizes.
        mScreenHeight = wm.getDefaultDisplay().getHeight();

        setContentView(R.layout.activity_main);
        myProgressBar = findViewById(R.id.myProgressBar);

        // The progress bar stays hidden; nothing in this class shows it.
        myProgressBar.setVisibility(View.INVISIBLE);


        //多个权限一起申请
        String[] permissions = new String[]
                {
                        Manifest.permission.READ_PHONE_STATE,// 读取电话状态的权限
                        Manifest.permission.WRITE_EXTERNAL_STORAGE,// 写sd卡的权限
                        Manifest.permission.READ_EXTERNAL_STORAGE,// 读取sd卡的权限
                };
        //检测权限，拿到权限则初始化九游sdk
        PermissionsUtils.getInstance().chekPermissions(this, permissions, permissionsResult);
    }

    /**
     * Passes the user's answer to PermissionsUtils, which then calls passPermissons or
     * forbitPermissons.
     */
    @Override
    public void onRequestPermissionsResult(int requestCode, @NonNull String[] permissions, @NonNull int[] grantResults) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults);
        //接收权限处理回调，即用户同意或拒绝了权限请求
        PermissionsUtils.getInstance().onRequestPermissionsResult(this, requestCode, permissions, grantResults);
    }

    /**
     * 初始化webview
     */
    private void ucSdkInitX5Init() {
        // Called from the SDK's init-success callback; the handler message makes sure the WebView
        // is created on the UI thread.
        Log.d(TAG,  "九游初始化成功，开始初始化webview");
        // 消息通知
        mainHandler.sendEmptyMessage(0);
    }

    /**
     * Chooses one of three readers by API level; together the branches cover every level, so the
     * field is always reassigned.
     */
    public void getPhoneImei(){
        Log.d(TAG, "getPhoneImei: Build.VERSION.SDK_INT:" + Build.VERSION.SDK_INT);
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.M) {// 6.0以下
            temp_gamecn_device_imei = getPhoneImei_low();
        } else if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M
                && Build.VERSION.SDK_INT < Build.VERSION_CODES.O) {// 6.0到8.0之间
            temp_gamecn_device_imei = getPhoneImei_middle();
        } else if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {// 8.0以上
            temp_gamecn_device_imei = getPhoneImei_hight();
        }
    }

    public String getPhoneImei_low (){
        String imei = "";

        // All three readers return an empty string when READ_PHONE_STATE has not been granted.
        if (ActivityCompat.checkSelfPermission(this, Manifest.permission.READ_PHONE_STATE) != PackageManager.PERMISSION_GRANTED) {
            Log.d(TAG, "==getPhoneImei_low: 没有权限==");
            return imei;
        }

        TelephonyManager telephonyManager = (TelephonyManager) getSystemService(Context.TELEPHONY_SERVICE);
        imei = telephonyManager.getDeviceId();

        Log.d(TAG, "getPhoneImei_low: imei:" + imei);
        return imei;
    }

    // 6.0 到 8.0
    @TargetApi(Build.VERSION_CODES.M)
    public String getPhoneImei_middle (){
        String imei = "";

        if (ActivityCompat.checkSelfPermission(this, Manifest.permission.READ_PHONE_STATE) != PackageManager.PERMISSION_GRANTED) {
            Log.d(TAG, "==getPhoneImei_middle: 没有权限==");
            return imei;
        }

        TelephonyManager telephonyManager = (TelephonyManager) getSystemService(Context.TELEPHONY_SERVICE);
        // One id per SIM slot, joined with commas: two slots give "id0,id1", and no slots give an
        // empty string.
        for(int i=0; i<telephonyManager.getPhoneCount(); i++){
            imei = imei + telephonyManager.getDeviceId(i);
            // Adds the separator only between entries, so there is no trailing comma.
            if(i < telephonyManager.getPhoneCount()-1){
                imei = imei + ",";
            }
        }

        Log.d(TAG, "getPhoneImei_middle: imei:" + imei);
        return imei;
    }

    // 8.0以上
    @TargetApi(Build.VERSION_CODES.O)
    public String getPhoneImei_hight (){
        String imei = "";

        if (ActivityCompat.checkSelfPermission(this, Manifest.permission.READ_PHONE_STATE) != PackageManager.PERMISSION_GRANTED) {
            Log.d(TAG, "==getPhoneImei_hight: 没有权限==");
            return imei;
        }

        TelephonyManager telephonyManager = (TelephonyManager) getSystemService(Context.TELEPHONY_SERVICE);
        // Same joining as getPhoneImei_middle, but uses getImei per slot, which is available from
        // API 26.
        for(int i=0; i<telephonyManager.getPhoneCount(); i++){
            imei = imei + telephonyManager.getImei(i);
            if(i < telephonyManager.getPhoneCount()-1){
                imei = imei + ",";
            }
        }

        Log.d(TAG, "getPhoneImei_hight: imei:" + imei);
        return imei;
    }

    /**
     * 初始化九游
     */
    private void ucSdkInit() {
        Log.d(TAG, "===ucSdkInit===");
        // Game id and portrait orientation are passed under "gameParams"; the result comes back as
        // an event on receiver, not as a return value.
        ParamInfo gameParamInfo = new ParamInfo();
        gameParamInfo.setGameId(1170234);//游戏id
        gameParamInfo.setOrientation(UCOrientation.PORTRAIT);//屏幕方向

        SDKParams sdkParams = new SDKParams();
        sdkParams.put("gameParams", gameParamInfo);
        try {
            UCGameSdk.defaultSdk().initSdk(this, sdkParams);
        }catch (AliLackActivityException e){
            e.printStackTrace();
            Log.d(TAG, "==============ucSdkInit 初始化出错==================：" + e.getMessage());
        }
    }

    private void ucSdkLogin() {
        Log.d(TAG, "===ucSdkLogin===");
        try {
            // The outcome arrives through onLoginSucc or onLoginFailed; the SDK exceptions are
            // only logged.
            UCGameSdk.defaultSdk().login(this, null);
        } catch (AliLackActivityException e) {
            e.printStackTrace();
            Log.d(TAG, "ucSdkLogin: " + e.getMessage());
        } catch (AliNotInitException e) {
            e.printStackTrace();
        }
    }

    private void ucSdkLogout() {
        Log.d(TAG, "===ucSdkLogout===");
        try {
            UCGameSdk.defaultSdk().logout(this, null);
        } catch (AliLackActivityException e) {
            e.printStackTrace();
            Log.d(TAG, "ucSdkLogout: " + e.getMessage());
        } catch (AliNotInitException e) {
            e.printStackTrace();
        }
    }

    /**
     * Maps the page's JSON onto SDK pay parameters with the same key names.
     */
    private void ucSdkPay(JSONObject json) {
        Log.d(TAG, "==doPay==:" + json.toString());
        //将json参数转换为支付sdk能够识别的参数
        String amount = null;
        String cpOrderId = null;
        String callbackInfo = null;
        String sign = null;
        String notifyUrl = null;
        String signType = null;
        String accountId = null;

        try {
            // If any of the seven keys is missing, json.get throws JSONException and pay is never
            // called. A non-string value throws ClassCastException, which the JavaScript pay
            // method catches and shows as a toast.
            sign = (String) json.get("sign");
            amount = (String) json.get("amount");
            callbackInfo = (String) json.get("callbackInfo");
            cpOrderId = (String) json.get("cpOrderId");
            accountId = (String) json.get("accountId");
            signType = (String) json.get("signType");
            notifyUrl = (String) json.get("notifyUrl");

            //发起支付
            SDKParams sdkParams = new SDKParams();
            //Cp透传给SDK的信息
            sdkParams.put("callbackInfo", callbackInfo);
            //游戏服务器回调地址
            sdkParams.put("notifyUrl", notifyUrl);
            //订单金额
            sdkParams.put("amount", amount);
            sdkParams.put("cpOrderId", cpOrderId);
            sdkParams.put("accountId", accountId);
            sdkParams.put("signType", signType);
            sdkParams.put("sign", sign);
            // Each SDK rejection is only logged, so the page gets no direct reply from here.
            try {
                UCGameSdk.defaultSdk().pay(this, sdkParams);
            } catch (IllegalArgumentException e) {
                Log.d(TAG, "==ucSdkPay: 支付参数错误==");
            } catch (AliNotInitException e) {
                Log.d(TAG, "==ucSdkPay: 未初始化或正在初始化时==");
            } catch (AliLackActivityException e) {
                Log.d(TAG, "==ucSdkPay: activity为空，异常处理==");
            }
        } catch (JSONException e) {
            e.printStackTrace();
            Log.d(TAG, "doPay JSONException: " + e.getMessage());
        }
    }

    private SDKEventReceiver receiver = new SDKEventReceiver() {
        @Subscribe(event = 1)
        private void onInitSucc() {
            Log.d(TAG, "===onInitSucc 初始化成功===");

            // The IMEI is read before the WebView exists, so the value is ready for the first
            // login result.
            getPhoneImei();

            ucSdkInitX5Init();

        }

        @Subscribe(event = 2)
        private void onInitFailed(String message) {
            Toast.makeText(MainActivity.this, "init failed", Toast.LENGTH_SHORT).show();
        }

        // Hides the welcome overlay and sends the session id plus the IMEI to the page.
        @Subscribe(event = 4)
        private void onLoginSucc(String sid) {
            Log.d(TAG, "===onLoginSucc===");
            View welcome = findViewById(R.id.welcom);
            welcome.setVisibility(View.INVISIBLE);
            try {
                JSONObject jsonObject = new JSONObject("{}");
                jsonObject.put("sid", sid);
                jsonObject.put("temp_gamecn_device_imei", temp_gamecn_device_imei);
                Log.d(TAG, "onLoginSuccess json:" + jsonObject.toString());

                // The JSON text is placed into the script as an object literal, giving for example
                // jiuyouCallbackData({"sid":"abc","temp_gamecn_device_imei":"id0,id1"}).
                webview.loadUrl("javascript:jiuyouCallbackData(" + jsonObject.toString() + ")");
            } catch (JSONException e) {
                e.printStackTrace();
            }

        }

        @Subscribe(event = 5)
        private void onLoginFailed(String message) {
            Log.d(TAG, "onLoginFailed: " + message);
            Toast.makeText(MainActivity.this, message, Toast.LENGTH_SHORT).show();
        }

        @Subscribe(event = 13)
        private void onLogoutSucc() {
            Toast.makeText(MainActivity.this, "logout succ", Toast.LENGTH_SHORT).show();
        }

        @Subscribe(event = 14)
        private void onLogoutFailed() {
            Toast.makeText(MainActivity.this, "logout failed", Toast.LENGTH_SHORT).show();
        }

        @Subscribe(event = 15)
        private void onExitSucc() {
            Log.d(TAG, "==onExitSucc: sdk退出成功！==");
            quitApp();
        }

        // Doing nothing here keeps the app running after the user cancels the exit dialog.
        @Subscribe(event = 16)
        private void onExitCanceled(String message) {
        }

        @Subscribe(event = 7)
        private void onCreateOrderSucc(OrderInfo orderInfo) {
            if (orderInfo != null) {
                Log.d(TAG, "===onCreateOrderSucc: 充值成功==");
            }
        }

        // Logs "pay fail" even when orderInfo is null; the order-specific line is logged only when
        // it is present.
        @Subscribe(event = 8)
        private void onPayUserExit(OrderInfo orderInfo) {
            if (orderInfo != null) {
                Log.d(TAG, "==onPayUserExit: 充值失败==");
            }
            Log.i(TAG, "pay fail");
        }
    };

    /**
     * Does not call super, so back never closes the activity directly; it only opens the SDK exit
     * flow, which closes the app through onExitSucc.
     */
    @Override
    public void onBackPressed() {
        try {
            UCGameSdk.defaultSdk().exit(this, null);
        } catch (Exception e) {
            e.printStackTrace();
            Log.d(TAG, "==quitApp: ucGameSdk.exit退出异常==");
        }
    }

    /**
     * Added to the WebView under the name "X5App"; its methods are called by page scripts on a
     * WebView background thread, not the UI thread.
     */
    public class JavaScriptInterface {
        Context mContext;

        /**
         * Instantiate the interface and set the context
         */
        JavaScriptInterface(Context c) {
            mContext = c;
        }

        // 支付
        @JavascriptInterface
        public void pay(String json) {
            try {

                // A malformed JSON string ends up in the catch and is shown to the user as a toast
                // with the parse error.
                JSONObject jObj = new JSONObject(json);
                Log.d(TAG, "pay: " + json);

                ucSdkPay(jObj);

            } catch (Exception e) {
                Toast.makeText(MainActivity.this, "异常：" + e.getMessage(), Toast.LENGTH_SHORT).show();
            }
        }

        // 登录
        @JavascriptInterface
        public void logIn() {

            Log.d(TAG, "===logIn===");

            // 重新登录
            ucSdkLogin();
        }

        // 注销
        @JavascriptInterface
        public void logOut() {
            ucSdkLogout();
        }

        // 创建角色
        @JavascriptInterface
        public void createRole(String json) {
            // Only parses the string, so the only visible effect is the toast on malformed input.
            try {
                JSONObject jObj = new JSONObject(json);
            } catch (Exception e) {
                Toast.makeText(MainActivity.this, "异常：" + e.getMessage(), Toast.LENGTH_SHORT).show();
            }
        }

        // 角色登录
        @JavascriptInterface
        public void loginRole(String json) {
            try {
                JSONObject jObj = new JSONObject(json);
            } catch (Exception e) {
                Toast.makeText(MainActivity.this, "异常：" + e.getMessage(), Toast.LENGTH_SHORT).show();
            }
        }

        @JavascriptInterface
        public String getOnlyId() {
            return MainActivity.this.getOnlyId();
        }

        // 退出游戏
        @JavascriptInterface
        public void quit() {
            quitApp();
        }

        @JavascriptInterface
        public boolean getScreenOn() {
            return _getScreenOn();
        }

        @JavascriptInterface
        public void setScreenOn(boolean value) {
            _setScreenOn(value);
        }
    }

    // app退出
    public void quitApp() {
        Log.d(TAG, "==quitApp==");
        finish();

        System.exit(0);
    }

    /**
     * Also sets gsp as a side effect, which _setScreenOn depends on.
     */
    public Boolean _getScreenOn() {

        gsp = getSharedPreferences("screenOn", MODE_PRIVATE);
        return gsp.getBoolean("ifOn", true);
    }

    /**
     * Saves the choice with commit, which writes before returning, and then applies it to the wake
     * lock at once.
     */
    public void _setScreenOn(Boolean ifScreenOn) {
        SharedPreferences.Editor editor_se = gsp.edit();
        editor_se.putBoolean("ifOn", ifScreenOn);
        editor_se.commit();
        if (ifScreenOn)
            powerlock.acquire();
        else {
            powerlock.release();
        }
    }


    // 获取设备唯一id
    public String getOnlyId() {
        String onlyId = Settings.Secure.getString(getContentResolver(), Settings.Secure.ANDROID_ID);
        if ("".equals(onlyId) || "9774d56d682e549c".equals(onlyId)) {
            try {
                SharedPreferences idSp = getSharedPreferences("onlyId", MODE_PRIVATE);
                // A random seed is created only when none is stored, and it is saved right away,
                // so later calls reuse it.
                String seed = idSp.getString("seed", UUID.randomUUID().toString());
                idSp.edit().putString("seed", seed).commit();
                // A name-based UUID over the same seed bytes always produces the same string, so
                // the id stays stable across calls and restarts.
                UUID uuid = UUID.nameUUIDFromBytes(seed.getBytes("utf8"));
                onlyId = uuid.toString();
            } catch (UnsupportedEncodingException e) {
                Toast.makeText(MainActivity.this, "异常：" + e.getMessage(), Toast.LENGTH_LONG).show();
                throw new RuntimeException(e);
            }
        }
        return onlyId;
    }

    public void loadUrl() {
        Log.d(TAG, "x5初始化完成，开始加载url");
        LoadDefaultUrl("");
    }

    /**
     * Builds the page's WebView in code; it must run on the UI thread, which the handler ensures.
     */
    private void initX5WebView() {

        webview = new WebView(this);
        Log.d(TAG, "initX5WebView: webview:" + webview);
        LinearLayout.LayoutParams params = new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT, 1.0F);
        webview.setLayoutParams(params);

        RelativeLayout lo = findViewById(R.id.activity_main);
        Log.d(TAG, "initX5WebView: lo:" + lo);
        // Index 0 puts the WebView behind the layout's existing children, so overlays such as the
        // welcome view draw on top of it.
        lo.addView(webview, 0);
        WebSettings settings = webview.getSettings();
        // Pages are always fetched fresh, while DOM storage and an 8 MB (8,388,608 byte) app cache
        // in the app cache folder keep page data.
        settings.setCacheMode(WebSettings.LOAD_NO_CACHE);
        settings.setDomStorageEnabled(true);
        settings.setAppCacheMaxSize(1024 * 1024 * 8);
        String appCachePath = getApplicationContext().getCacheDir().getAbsolutePath();
        settings.setAppCachePath(appCachePath);
        settings.setAllowFileAccess(true);
        settings.setAppCacheEnabled(true);
        // JavaScript must be on for the X5App bridge and the jiuyouCallbackData callback to work.
        settings.setJavaScriptEnabled(true);
        settings.setJavaScriptCanOpenWindowsAutomatically(true);
        mediaPlaybackRequiresUserGesture(settings);

        webview.setWebViewClient(new WebViewClient() {
            public boolean shouldOverrideUrlLoading(WebView view, String url) {
                if ((url.startsWith("http:") || url.startsWith("https:"))
                        && Uri.parse(DEFAULT_URL).getHost().equals(Uri.parse(url).getHost()))
                {
                    Log.d(TAG, "shouldOverrideUrlLoading 11111");
                    return false;
                }
                Log.d(TAG, "shouldOverrideUrlLoading 22222");
                String scheme = Uri.parse(url).getScheme();
                // file and javascript links are consumed and not opened at all.
                if ("file".equalsIgnoreCase(scheme) || "javascript".equalsIgnoreCase(scheme)) {
                    return true;
                }
                try {
                    // Other links go to whatever app handles ACTION_VIEW; if none exists the error
                    // is only logged, and the link is still consumed.
                    startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse(url)));
                } catch (ActivityNotFoundException e) {
                    Log.d(TAG, "shouldOverrideUrlLoading: " + e.getMessage());
                }
                return true;
            }
        });

        webview.setDownloadListener(new DownloadListener() {

            // Downloads are not saved by the WebView; the URL is passed to an outside viewer
            // instead.
            public void onDownloadStart(String url, String userAgent,
                                        String contentDisposition, String mimetype,
                                        long contentLength) {
                Uri uri = Uri.parse(url);
                Intent intent = new Intent(Intent.ACTION_VIEW, uri);
                startActivity(intent);
            }
        });

        final JavaScriptInterface jsi = new JavaScriptInterface(this);
        webview.addJavascriptInterface(jsi, "X5App");

        // Records the Y position of each press for the keyboard offset in addLayoutListener;
        // returning false lets the WebView still handle the touch.
        webview.setOnTouchListener(new View.OnTouchListener() {
            @Override
            public boolean onTouch(View v, MotionEvent event) {
                if (event.getAction() == MotionEvent.ACTION_DOWN) {
                    touchPosition = (int) event.getY();
                }
                return false;
            }
        });

        addLayoutListener(findViewById(R.id.activity_main));

    }
    /**
     * Y of the last press inside the WebView, or 0 before any touch.
     */
    private int touchPosition;

    @TargetApi(Build.VERSION_CODES.JELLY_BEAN_MR1)
    private void mediaPlaybackRequiresUserGesture(WebSettings settings) {
        // The setting exists from API 17, so older devices skip it; with it off, page media can
        // play without a tap.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN_MR1) {
            settings.setMediaPlaybackRequiresUserGesture(false);
        }
    }

    /**
     * Scrolls root up when the keyboard would cover the last touched point, and back to 0
     * otherwise.
     */
    public void addLayoutListener(final View root) {
        // 当view的大小改变后会回调 OnGlobalLayoutListener
        root.getViewTreeObserver().addOnGlobalLayoutListener(new ViewTreeObserver.OnGlobalLayoutListener() {
            // 当该节点上的视图结构发生变化时调用该方法，比如弹出输入法
            @Override
            public void onGlobalLayout() {
                Rect rect = new Rect();
                // 获取view的可见区域大小
                //
                // mScreenHeight 屏幕高度
                // rect.bottom 距离顶部高度
                // 这2个差值=键盘高度

                getWindow().getDecorView().getWindowVisibleDisplayFrame(rect);
                // Example: with mScreenHeight 1920 and a visible bottom of 1100, the keyboard is
                // 820 pixels tall; when no keyboard is shown the value is about 0.
                int keyBoardHeight = mScreenHeight - rect.bottom;

                // Distance from the touch to the bottom of the screen; a touch at 1500 gives 420.
                int keyBottom = mScreenHeight - touchPosition;

                if(keyBottom < keyBoardHeight){
                    // With the numbers above, 420 < 820, so y = (820 - 420) + 115 = 515. The extra
                    // 115 lifts the point above the keyboard edge. A touch at 500 gives 1420,
                    // which is not less than 820, so the view scrolls back to 0.
                    int y = (keyBoardHeight - keyBottom) + 115;
                    root.scrollTo(0, y);
                }else {
                    root.scrollTo(0, 0);
                }

            }
        });
    }


    @Override
    protected void onDestroy() {
        // 注销sdk事件回调
        super.onDestroy();
        // Unregisters so the SDK stops calling back into a destroyed activity; the wake lock is
        // released so the screen may turn off again.
        UCGameSdk.defaultSdk().unregisterSDKEventReceiver(receiver);
        receiver=null;
        powerlock.release();
    }

    /** 隐藏虚拟按键，并且全屏 */
    public void doAdapter() {
        if (hasNotchInHuawei(this)) {
            getWindow().clearFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN);
        }
        else if(hasNotchInOppo(this)) {
            getWindow().clearFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN);
        }
        else if(hasNotchInVivo(this)) {
            getWindow().clearFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN);
        }
        else{
            // Below API 14 neither branch runs, so the window is left unchanged.
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.KITKAT) {
                getWindow().getDecorView().setSystemUiVisibility(uiFlag19);
            }
            else if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.ICE_CREAM_SANDWICH) {
                getWindow().getDecorView().setSystemUiVisibility(uiFlag14);
            }
        }
    }

    /**
     * 判断是否为华为全面屏手机
     *
     * @param context Context
     * @return true: 刘海屏
     */
    public static boolean hasNotchInHuawei(Context context) {

        boolean ret = false;
        try {
            // Looks up the vendor class by reflection; on devices without it, loadClass throws,
            // the exception is caught, and the result stays false.
            ClassLoader cl = context.getClassLoader();
            Class HwNotchSizeUtil = cl.loadClass("com.huawei.android.util.HwNotchSizeUtil");
            Method get = HwNotchSizeUtil.getMethod("hasNotchInScreen");
            ret = (boolean) get.invoke(HwNotchSizeUtil);
        } catch (Exception e) {
            e.printStackTrace();
        }
        return ret;
    }

    /**
     * 判断是否为Oppo全面屏手机
     *
     * @param context Context
     * @return true: 刘海屏
     */
    public static boolean hasNotchInOppo(Context context) {
        // A plain system-feature lookup, so it returns false on devices that do not declare the
        // feature.
        return context.getPackageManager().hasSystemFeature("com.oppo.feature.screen.heteromorphism");
    }

    /**
     * 判断是否为vivo全面屏手机
     *
     * @param context Context
     * @return true: 刘海屏
     */
    public static boolean hasNotchInVivo(Context context) {
        boolean ret = false;
        try {
            ClassLoader cl = context.getClassLoader();
            Class FtFeature = cl.loadClass("android.util.FtFeature");
            Method[] methods = FtFeature.getDeclaredMethods();
            if(methods!=null) {
                // Uses the first declared method whose name matches isFeatureSupport, ignoring
                // case, and returns its answer right away; if none matches, the result is false.
                for (int i = 0; i < methods.length; i++) {
                    Method method = methods[i];
                    if(method!=null && method.getName().equalsIgnoreCase("isFeatureSupport")) {
                        ret = (boolean) method.invoke(FtFeature,0x00000020);
                        return ret;
                    }
                }
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
        return ret;
    }

    @Override
    public void onWindowFocusChanged(boolean hasFocus){
        super.onWindowFocusChanged(hasFocus);
        // Reapplies the bar hiding when focus comes back, for example after a dialog or the SDK's
        // own screens close, since those can bring the bars back.
        if(hasFocus){
            doAdapter();
        }
    }

    @Override
    protected void onResume(){
        super.onResume();
        doAdapter();
        // Hides the bars again whenever the system shows them, which keeps the page in full
        // screen.
        getWindow().getDecorView().setOnSystemUiVisibilityChangeListener(new View.OnSystemUiVisibilityChangeListener() {
            @Override
            public void onSystemUiVisibilityChange(int visibility) {
                doAdapter();
            }
        });
    }
}
