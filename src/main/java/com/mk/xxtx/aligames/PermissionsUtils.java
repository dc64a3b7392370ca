/*
 * Checks Android runtime permissions and reports the outcome to a callback. chekPermissions stores
 * the callback in the shared instance and calls passPermissons at once if every permission is
 * held. Otherwise it asks only for the missing permissions under request code 100. The activity
 * must then pass its onRequestPermissionsResult on to the method of the same name here, which
 * calls passPermissons or forbitPermissons.
 */
package com.mk.xxtx.aligames;

import android.app.Activity;
import android.content.pm.PackageManager;
import android.support.v4.app.ActivityCompat;

import java.util.ArrayList;
import java.util.List;

public class PermissionsUtils
{
    private static final int REQUEST_CODE = 100;
    private static PermissionsUtils instance;
    private IPermissionsResult permissionsResult;

    public static PermissionsUtils getInstance() {
        if (instance == null) {
            instance = new PermissionsUtils();
        }
        return instance;
    }

    // 检测权限，缺少的向用户申请
    public void chekPermissions(Activity context, String[] permissions, IPermissionsResult permissionsResult) {
        this.permissionsResult = permissionsResult;
        List<String> missing = new ArrayList<>();
        for (String permission : permissions) {
            if (ActivityCompat.checkSelfPermission(context, permission) != PackageManager.PERMISSION_GRANTED) {
                missing.add(permission);
            }
        }
        if (missing.isEmpty()) {
            permissionsResult.passPermissons();
        } else {
            ActivityCompat.requestPermissions(context, missing.toArray(new String[0]), REQUEST_CODE);
        }
    }

    // 用户同意或拒绝了权限请求
    public void onRequestPermissionsResult(Activity context, int requestCode, String[] permissions, int[] grantResults) {
        if (requestCode != REQUEST_CODE) {
            return;
        }
        // An empty grantResults, which Android gives when the request is interrupted, starts false
        // and stays false, so it counts as refused. For {0, -1}, the -1 clears the flag and the
        // result is refused.
        boolean granted = grantResults.length > 0;
        for (int result : grantResults) {
            granted &= result == PackageManager.PERMISSION_GRANTED;
        }
        if (granted) {
            permissionsResult.passPermissons();
        } else {
            permissionsResult.forbitPermissons();
        }
    }

    public interface IPermissionsResult
    {
        void passPermissons();

        void forbitPermissons();
    }
}
