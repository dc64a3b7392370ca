/*
 * Runs the single JUnit method below under Robolectric from a plain main, so the app can be driven
 * by hand. main sets system properties and then runs the class. run() builds the activity, gives
 * it an IMEI and an Android ID, and answers its permission request. It then loops over standard
 * input and calls the named bridge method by reflection. After each line it drains the main looper
 * and prints any new toast or newly loaded URL.
 */
package com.mk.xxtx.aligames;

import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.os.Looper;
import android.provider.Settings;
import android.telephony.TelephonyManager;

import java.io.BufferedReader;
import java.io.InputStreamReader;
import java.lang.reflect.Method;
import java.util.Arrays;

import org.junit.Test;
import org.junit.runner.JUnitCore;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowActivity.PermissionsRequest;
import org.robolectric.shadows.ShadowLog;
import org.robolectric.shadows.ShadowToast;

/**
 * Starts MainActivity in its host, Robolectric, and plays the phone and the game page: each line of standard
 * input is a call on the page's X5App bridge (logIn, logOut, pay {json}, createRole {json}, loginRole {json},
 * getOnlyId, getScreenOn, setScreenOn true|false, quit) or back for the back key. The argument deny refuses
 * the permissions. Not a test: run it with mvn -q test-compile exec:java.
 */
@RunWith(RobolectricTestRunner.class)
public class Launcher {
    public static void main(String[] args) {
        // These are set before runClasses, so they are in place when Robolectric starts. run()
        // reads launcher.deny back with Boolean.getBoolean.
        System.setProperty("robolectric.usePreinstrumentedJars", "false");
        System.setProperty("launcher.deny", String.valueOf(Arrays.asList(args).contains("deny")));
        // Failures are printed as traces rather than rethrown, and the process always exits with
        // status 0.
        JUnitCore.runClasses(Launcher.class).getFailures().forEach(f -> System.out.println(f.getTrace()));
        System.exit(0);
    }

    @Test
    public void run() throws Exception {
        ShadowLog.stream = System.out;
        MainActivity activity = Robolectric.buildActivity(MainActivity.class).setup().get();
        shadowOf((TelephonyManager) activity.getSystemService(Context.TELEPHONY_SERVICE)).setImei(0, "865166023719435");
        Settings.Secure.putString(activity.getContentResolver(), Settings.Secure.ANDROID_ID, "5e3c1a9b27d4f080");
        PermissionsRequest request = shadowOf(activity).getLastRequestedPermission();
        int[] results = new int[request.requestedPermissions.length];
        // -1 is PackageManager.PERMISSION_DENIED. When permissions are allowed, the array stays
        // all 0 (PERMISSION_GRANTED), and the grants are also recorded on the shadow application
        // so later permission checks agree with the answer.
        if (Boolean.getBoolean("launcher.deny")) {
            Arrays.fill(results, -1);
        } else {
            shadowOf(activity.getApplication()).grantPermissions(request.requestedPermissions);
        }
        activity.onRequestPermissionsResult(request.requestCode, request.requestedPermissions, results);
        // Runs the tasks posted during start-up, such as the SDK's init answer, before any input
        // is read.
        shadowOf(Looper.getMainLooper()).idle();

        BufferedReader in = new BufferedReader(new InputStreamReader(System.in));
        for (String line; (line = in.readLine()) != null; ) {
            // The limit of 2 keeps the rest of the line, spaces included, as one argument. For
            // example, "pay {"a": 1}" gives "pay" and "{"a": 1}".
            String[] call = line.trim().split(" ", 2);
            // The toast count and URL from before the call are compared after it to detect what
            // the call caused.
            int toasts = ShadowToast.shownToastCount();
            String url = activity.webview == null ? null : shadowOf(activity.webview).getLastLoadedUrl();
            System.out.println("> " + line);
            if (call[0].equals("back")) {
                activity.onBackPressed();
            } else if (activity.webview == null) {
                System.out.println("no page: the game page is not loaded");
            } else {
                Object bridge = shadowOf(activity.webview).getJavascriptInterface("X5App");
                for (Method method : bridge.getClass().getMethods()) {
                    if (method.getName().equals(call[0])) {
                        // The argument follows the method's first parameter type. With no
                        // parameters, the method is invoked bare. A boolean parameter gets
                        // Boolean.valueOf, so any text other than "true" (in any case) is false.
                        // Any other parameter gets the raw text.
                        Object arg = method.getParameterCount() == 0 ? null
                                : method.getParameterTypes()[0] == boolean.class ? Boolean.valueOf(call[1]) : call[1];
                        Object result = arg == null ? method.invoke(bridge) : method.invoke(bridge, arg);
                        if (method.getReturnType() != void.class) {
                            System.out.println("returned: " + result);
                        }
                    }
                }
            }
            // Drains answers posted by the call, such as SDK events, before the output is checked.
            shadowOf(Looper.getMainLooper()).idle();
            if (ShadowToast.shownToastCount() > toasts) {
                System.out.println("toast: " + ShadowToast.getTextOfLatestToast());
            }
            if (activity.webview != null && shadowOf(activity.webview).getLastLoadedUrl() != url) {
                System.out.println("webview loaded: " + shadowOf(activity.webview).getLastLoadedUrl());
            }
        }
    }
}
