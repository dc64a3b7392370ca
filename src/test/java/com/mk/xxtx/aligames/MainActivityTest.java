package com.mk.xxtx.aligames;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.content.Context;
import android.content.Intent;
import android.os.Looper;
import android.provider.Settings;
import android.telephony.TelephonyManager;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.webkit.WebViewClient;

import cn.gundam.sdk.shell.param.SDKParams;
import cn.uc.gamesdk.UCGameSdk;

import java.security.Permission;
import java.util.Arrays;
import java.util.UUID;

import org.json.JSONObject;
import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowActivity.PermissionsRequest;
import org.robolectric.shadows.ShadowLog;
import org.robolectric.shadows.ShadowToast;

@RunWith(RobolectricTestRunner.class)
public class MainActivityTest {
    /**
     * The page the activity loads once permissions are granted. Navigation tests expect URLs on
     * its host to stay in the WebView.
     */
    private static final String DEFAULT_URL = "https://pass.gameportal.example/pass4/master/pass/30006/index";
    private static final String IMEI = "865166023719435";
    private static final String PAY = "{\"sign\":\"s1\",\"amount\":\"6.00\",\"callbackInfo\":\"role=7\","
            + "\"cpOrderId\":\"order-1\",\"accountId\":\"acc-1\",\"signType\":\"MD5\",\"notifyUrl\":\"https://game.example/n\"}";
    private ActivityController<MainActivity> controller;
    private MainActivity activity;

    @After
    public void close() {
        // Tests that destroy the activity themselves are skipped here, so nothing is destroyed
        // twice.
        if (!activity.isDestroyed()) {
            controller.destroy();
        }
    }

    /**
     * Starts the activity as Android does, on a phone with an IMEI, and answers its permission request
     * (none is made once they are granted).
     */
    private MainActivity start(boolean allow) {
        controller = Robolectric.buildActivity(MainActivity.class).setup();
        activity = controller.get();
        shadowOf((TelephonyManager) activity.getSystemService(Context.TELEPHONY_SERVICE)).setImei(0, IMEI);
        PermissionsRequest request = shadowOf(activity).getLastRequestedPermission();
        if (request != null) {
            int[] results = new int[request.requestedPermissions.length];
            if (allow) {
                shadowOf(activity.getApplication()).grantPermissions(request.requestedPermissions);
            } else {
                // -1 is PERMISSION_DENIED. When permissions are allowed, the results stay 0
                // (PERMISSION_GRANTED), and the grants are recorded on the shadow application so
                // later permission checks succeed.
                Arrays.fill(results, -1);
            }
            activity.onRequestPermissionsResult(request.requestCode, request.requestedPermissions, results);
        }
        // Delivers the posted SDK init answer and whatever it triggers before the test looks at
        // the activity.
        idle();
        return activity;
    }

    private static void idle() {
        shadowOf(Looper.getMainLooper()).idle();
    }

    private MainActivity.JavaScriptInterface x5() {
        return (MainActivity.JavaScriptInterface) shadowOf(activity.webview).getJavascriptInterface("X5App");
    }

    private String lastUrl() {
        return shadowOf(activity.webview).getLastLoadedUrl();
    }

    private static boolean logged(String message) {
        // Matches by prefix against every line logged under the tag so far in the test.
        return ShadowLog.getLogsForTag(MainActivity.TAG).stream().anyMatch(item -> item.msg.startsWith(message));
    }

    /** Runs the action with System.exit trapped; tells whether it asked to exit with status 0. */
    private static boolean exits(Runnable action) {
        // Stays -1 if the action never calls System.exit, so exits then returns false.
        int[] status = {-1};
        System.setSecurityManager(new SecurityManager() {
            @Override
            public void checkPermission(Permission permission) {
            }

            @Override
            public void checkExit(int code) {
                status[0] = code;
                // Throwing stops System.exit from ending the JVM. A SecurityException is a
                // RuntimeException, so the catch below receives it even when it is raised inside
                // idle().
                throw new SecurityException("exit " + code);
            }
        });
        try {
            action.run();
        } catch (RuntimeException exit) {
            // the trapped exit
        } finally {
            System.setSecurityManager(null);
        }
        // Only status 0 counts. For example, exit(1) leaves status 1 and gives false.
        return status[0] == 0;
    }

    @Test
    public void startShowsLayoutAsksPermissionsInitialisesSdkAndLoadsGamePage() {
        // With permissions granted, the IMEI is read and the WebView becomes the root's first
        // child with JavaScript on. The wake lock is held because the screen-on setting defaults
        // to true.
        start(true);
        assertEquals(View.VISIBLE, activity.findViewById(R.id.welcom).getVisibility());
        assertEquals(View.INVISIBLE, activity.findViewById(R.id.myProgressBar).getVisibility());
        assertTrue(activity.powerlock.isHeld());
        assertTrue(Arrays.asList(shadowOf(activity).getLastRequestedPermission().requestedPermissions)
                .containsAll(Arrays.asList(Manifest.permission.READ_PHONE_STATE,
                        Manifest.permission.WRITE_EXTERNAL_STORAGE, Manifest.permission.READ_EXTERNAL_STORAGE)));
        assertEquals(IMEI, activity.temp_gamecn_device_imei);
        ViewGroup root = activity.findViewById(R.id.activity_main);
        assertEquals(activity.webview, root.getChildAt(0));
        assertTrue(activity.webview.getSettings().getJavaScriptEnabled());
        assertEquals(DEFAULT_URL, lastUrl());
    }

    @Test
    public void refusedPermissionsLeaveSdkUninitialisedAndImeiEmpty() {
        // Although the shadow phone has an IMEI, it is not read without READ_PHONE_STATE, and no
        // WebView is created.
        start(false);
        assertTrue(logged("权限不通过!"));
        assertNull(activity.webview);
        activity.getPhoneImei();
        assertEquals("", activity.temp_gamecn_device_imei);
    }

    @Test
    public void logInHidesWelcomeAndHandsSidAndImeiToPage() throws Exception {
        start(true);
        // The stub's login posts event 4 with a random UUID as sid. idle() delivers it, and the
        // activity answers the page with a javascript: URL.
        x5().logIn();
        idle();
        assertEquals(View.INVISIBLE, activity.findViewById(R.id.welcom).getVisibility());
        String url = lastUrl();
        assertTrue(url, url.startsWith("javascript:jiuyouCallbackData({") && url.endsWith("})"));
        // Takes the text between the first "(" and the last character. For example,
        // javascript:jiuyouCallbackData({"sid":"x"}) gives {"sid":"x"}.
        JSONObject data = new JSONObject(url.substring(url.indexOf("(") + 1, url.length() - 1));
        assertFalse(data.getString("sid").isEmpty());
        assertEquals(IMEI, data.getString("temp_gamecn_device_imei"));
    }

    @Test
    public void initFailureToastsAndLogInBeforeInitIsCaught() throws Exception {
        start(true);
        // Empty SDKParams have no gameParams, so the stub sets inited to false and posts event 2.
        // A later login then raises AliNotInitException in check, and the test passes only if that
        // exception escapes neither logIn() nor idle().
        UCGameSdk.defaultSdk().initSdk(activity, new SDKParams());
        idle();
        assertEquals("init failed", ShadowToast.getTextOfLatestToast());
        x5().logIn();
        idle();
        assertEquals(View.VISIBLE, activity.findViewById(R.id.welcom).getVisibility());
        assertEquals(DEFAULT_URL, lastUrl());
    }

    @Test
    public void payAnswersReachTheirHandlers() {
        start(true);
        // By default the stub answers a pay with event 8, which the activity logs as
        // "==onPayUserExit". answerPaid(true) switches the answer to event 7.
        x5().pay(PAY);
        idle();
        assertTrue(logged("==onPayUserExit"));
        assertFalse(logged("===onCreateOrderSucc"));
        UCGameSdk.defaultSdk().answerPaid(true);
        try {
            x5().pay(PAY);
            idle();
        } finally {
            // The finally block resets the flag so a failed pay cannot leave the shared SDK
            // answering paid.
            UCGameSdk.defaultSdk().answerPaid(false);
        }
        assertTrue(logged("===onCreateOrderSucc"));
    }

    @Test
    public void payRejectsMalformedJsonMissingFieldAndBadAmount() throws Exception {
        start(true);
        x5().pay("{oops");
        assertTrue(ShadowToast.getTextOfLatestToast().startsWith("异常："));
        // JSONObject.put with a null value removes the key, so reading "sign" throws the
        // JSONException that gets logged.
        x5().pay(new JSONObject(PAY).put("sign", null).toString());
        assertTrue(logged("doPay JSONException"));
        // The stub's positive() rejects "0" with IllegalArgumentException, so no pay answer is
        // posted and "==onPayUserExit" never appears.
        x5().pay(new JSONObject(PAY).put("amount", "0").toString());
        idle();
        assertTrue(logged("==ucSdkPay: 支付参数错误=="));
        assertFalse(logged("==onPayUserExit"));
    }

    @Test
    public void logOutEndsLoginOrFailsWithoutOne() {
        start(true);
        // With no sid, the stub posts event 14 ("logout failed").
        x5().logOut();
        idle();
        assertEquals("logout failed", ShadowToast.getTextOfLatestToast());
        // No idle() is needed between these calls: the stub sets sid inside login, and posted
        // tasks run in order, so this logout sees the login and posts event 13.
        x5().logIn();
        x5().logOut();
        idle();
        assertEquals("logout succ", ShadowToast.getTextOfLatestToast());
    }

    @Test
    public void roleReportsToastMalformedJson() {
        start(true);
        // Well-formed role JSON shows no toast. Each malformed string adds exactly one toast.
        x5().createRole("{\"roleId\":\"r1\"}");
        x5().loginRole("{\"roleId\":\"r1\"}");
        assertEquals(0, ShadowToast.shownToastCount());
        x5().createRole("{oops");
        assertEquals(1, ShadowToast.shownToastCount());
        x5().loginRole("[");
        assertEquals(2, ShadowToast.shownToastCount());
    }

    @Test
    public void onlyIdIsAndroidIdOrNameBasedUuidForEmptyOrKnownBadOne() throws Exception {
        start(true);
        Settings.Secure.putString(activity.getContentResolver(), Settings.Secure.ANDROID_ID, "5e3c1a9b27d4f080");
        assertEquals("5e3c1a9b27d4f080", x5().getOnlyId());
        // For this value, getOnlyId falls back to a version 3, name-based UUID. An empty Android
        // ID gives the same string, so the fallback does not depend on which unusable id was read.
        Settings.Secure.putString(activity.getContentResolver(), Settings.Secure.ANDROID_ID, "9774d56d682e549c");
        String fallback = x5().getOnlyId();
        assertEquals(3, UUID.fromString(fallback).version());
        Settings.Secure.putString(activity.getContentResolver(), Settings.Secure.ANDROID_ID, "");
        assertEquals(fallback, x5().getOnlyId());
    }

    @Test
    public void screenOnSettingIsStoredHoldsWakeLockAndAppliesAtNextStart() throws Exception {
        start(true);
        // The WebView's bridge hands a page's true or false only to a boolean parameter (an object one gets
        // null), and gives the page a boolean only from a boolean result.
        assertEquals(boolean.class, MainActivity.JavaScriptInterface.class.getMethod("getScreenOn").getReturnType());
        MainActivity.JavaScriptInterface.class.getMethod("setScreenOn", boolean.class);
        assertTrue(x5().getScreenOn());
        x5().setScreenOn(false);
        assertFalse(activity.powerlock.isHeld());
        assertFalse(activity.getSharedPreferences("screenOn", Context.MODE_PRIVATE).getBoolean("ifOn", true));
        assertFalse(x5().getScreenOn());
        // The false stored under "ifOn" in the "screenOn" preferences outlives the activity, so
        // the next start leaves the wake lock released.
        controller.destroy();
        start(true);
        assertFalse(activity.powerlock.isHeld());
        x5().setScreenOn(true);
        assertTrue(activity.powerlock.isHeld());
    }

    @Test
    public void quitAndBackKeyEndTheApp() {
        start(true);
        // quit both finishes the activity and exits with status 0.
        assertTrue(exits(() -> x5().quit()));
        assertTrue(activity.isFinishing());
        controller.destroy();
        start(true);
        // The back key asks the SDK to exit, and the stub answers with event 15. That answer and
        // the exit run only during idle(), so idle() has to be inside the trapped action.
        assertTrue(exits(() -> {
            activity.onBackPressed();
            idle();
        }));
        assertTrue(logged("==onExitSucc"));
    }

    @Test
    public void pageNavigationAndDownloads() {
        start(true);
        WebViewClient client = shadowOf(activity.webview).getWebViewClient();
        // http and https URLs on the game host return false, so the WebView loads them itself.
        assertFalse(client.shouldOverrideUrlLoading(activity.webview, "https://pass.gameportal.example/a"));
        assertFalse(client.shouldOverrideUrlLoading(activity.webview, "http://pass.gameportal.example/a"));
        // file: and javascript: URLs are consumed without loading anything, so the last URL is
        // still the start page.
        assertTrue(client.shouldOverrideUrlLoading(activity.webview, "file:///sdcard/a.html"));
        assertTrue(client.shouldOverrideUrlLoading(activity.webview, "javascript:alert(1)"));
        assertEquals(DEFAULT_URL, lastUrl());
        // Other hosts and schemes such as weixin: are consumed and sent out as an activity start
        // with the URL as its data.
        assertTrue(client.shouldOverrideUrlLoading(activity.webview, "https://other.example/a"));
        assertEquals("https://other.example/a", shadowOf(activity).getNextStartedActivity().getDataString());
        assertTrue(client.shouldOverrideUrlLoading(activity.webview, "weixin://pay?id=1"));
        assertEquals("weixin://pay?id=1", shadowOf(activity).getNextStartedActivity().getDataString());
        assertEquals(DEFAULT_URL, lastUrl());
        // A download is not fetched. It starts an ACTION_VIEW for the download URL.
        shadowOf(activity.webview).getDownloadListener()
                .onDownloadStart("https://game.example/app.apk", "agent", "", "application/octet-stream", 10);
        Intent intent = shadowOf(activity).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, intent.getAction());
        assertEquals("https://game.example/app.apk", intent.getDataString());
    }

    @Test
    public void rootScrollsUpOnlyWhenKeyboardCoversTouchedPoint() {
        start(true);
        View root = activity.findViewById(R.id.activity_main);
        // A touch at y=400 is recorded first, because the layout listener compares the covered
        // area against the last touch point.
        activity.webview.dispatchTouchEvent(MotionEvent.obtain(0, 0, MotionEvent.ACTION_DOWN, 10, 400, 0));
        RuntimeEnvironment.setQualifiers("+h300dp"); // the keyboard takes the lowest 170 of 470
        idle();
        // The global layout listener is fired by hand after the height change.
        root.getViewTreeObserver().dispatchOnGlobalLayout();
        // The keyboard covers 170, and the touch lies 470 - 400 = 70 above the bottom. The scroll
        // is therefore 170 - 70 + 115 = 215, where 115 is the fixed amount the activity adds.
        assertEquals(170 - (470 - 400) + 115, root.getScrollY());
        // y=100 lies above the keyboard's top at 470 - 170 = 300, so the next layout scrolls the
        // root back to 0.
        activity.webview.dispatchTouchEvent(MotionEvent.obtain(0, 0, MotionEvent.ACTION_DOWN, 10, 100, 0));
        root.getViewTreeObserver().dispatchOnGlobalLayout();
        assertEquals(0, root.getScrollY());
    }

    @Test
    public void fullScreenIsImmersiveOrKeepsStatusBarOnNotchedPhone() {
        int immersive = View.SYSTEM_UI_FLAG_LAYOUT_STABLE | View.SYSTEM_UI_FLAG_LAYOUT_HIDE_NAVIGATION
                | View.SYSTEM_UI_FLAG_LAYOUT_FULLSCREEN | View.SYSTEM_UI_FLAG_HIDE_NAVIGATION
                | View.SYSTEM_UI_FLAG_FULLSCREEN | View.SYSTEM_UI_FLAG_IMMERSIVE_STICKY;
        start(true);
        View decor = activity.getWindow().getDecorView();
        assertEquals(immersive, decor.getSystemUiVisibility());
        assertNotEquals(0, activity.getWindow().getAttributes().flags & WindowManager.LayoutParams.FLAG_FULLSCREEN);
        // Clearing the flags and then regaining focus, or sending a system UI visibility change,
        // must both bring back the immersive flags.
        decor.setSystemUiVisibility(0);
        activity.onWindowFocusChanged(true);
        assertEquals(immersive, decor.getSystemUiVisibility());
        decor.setSystemUiVisibility(0);
        decor.dispatchSystemUiVisibilityChanged(0);
        assertEquals(immersive, decor.getSystemUiVisibility());
        controller.destroy();

        // Once the package manager reports this screen feature, the next start leaves
        // FLAG_FULLSCREEN off so the status bar stays.
        shadowOf(RuntimeEnvironment.getApplication().getPackageManager())
                .setSystemFeature("com.oppo.feature.screen.heteromorphism", true);
        start(true);
        assertEquals(0, activity.getWindow().getAttributes().flags & WindowManager.LayoutParams.FLAG_FULLSCREEN);
    }

    @Test
    public void destroyUnregistersTheSdkReceiverAndReleasesWakeLock() throws Exception {
        start(true);
        // After destroy, the wake lock is released and the SDK receiver is unregistered. A failing
        // initSdk still posts event 2, but no "init failed" toast appears.
        controller.destroy();
        assertFalse(activity.powerlock.isHeld());
        UCGameSdk.defaultSdk().initSdk(activity, new SDKParams());
        idle();
        assertEquals(0, ShadowToast.shownToastCount());
    }
}
