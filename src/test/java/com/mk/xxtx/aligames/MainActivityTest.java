package com.mk.xxtx.aligames;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;
import android.view.ViewGroup;
import android.webkit.WebView;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowActivity.PermissionsRequest;

@RunWith(RobolectricTestRunner.class)
public class MainActivityTest {
    private ActivityController<MainActivity> controller;

    @After
    public void close() {
        controller.destroy();
    }

    /** Starts the activity as Android does and answers its permission request. */
    private MainActivity start(boolean allow) {
        controller = Robolectric.buildActivity(MainActivity.class).setup();
        MainActivity activity = controller.get();
        PermissionsRequest request = shadowOf(activity).getLastRequestedPermission();
        int[] results = new int[request.requestedPermissions.length];
        if (allow) {
            shadowOf(activity.getApplication()).grantPermissions(request.requestedPermissions);
        } else {
            java.util.Arrays.fill(results, -1);
        }
        activity.onRequestPermissionsResult(request.requestCode, request.requestedPermissions, results);
        shadowOf(Looper.getMainLooper()).idle();
        return activity;
    }

    @Test
    public void startInitialisesSdkAndLoadsGamePage() {
        MainActivity activity = start(true);
        ViewGroup root = activity.findViewById(R.id.activity_main);
        assertEquals(activity.webview, root.getChildAt(0));
        assertNotNull(shadowOf(activity.webview).getJavascriptInterface("X5App"));
        assertEquals("https://pass.gameportal.example/pass4/master/pass/30006/index",
                shadowOf(activity.webview).getLastLoadedUrl());
    }
}
