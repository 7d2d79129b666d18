/*
 * Checks one runtime permission at a time against the application context. When the permission is
 * missing, it asks the current AppActivity for it on the UI thread. Each public method names one
 * permission and passes its tag. All of them except checkCameraPermissions request with
 * REQUEST_CODE (1011).
 */
package com.lanveria.entity.sysInfo;

import android.Manifest;
import android.content.pm.PackageManager;
import android.util.Log;

import com.lanveria.made.AppActivity;
import com.lanveria.texaspoker.LanveriaApp;

/**
 * 运行时权限检查(Context.checkSelfPermission)。没有时向当前 AppActivity 申请(请求码 requestCode,
 * 未给时为 REQUEST_CODE),tag 只用于日志。
 */
public class PermissionUtil {
    private static final String TAG = "PermissionUtil";
    public static final int REQUEST_CODE = 1011;

    private static boolean check(String permission, String tag) {
        return check(permission, tag, REQUEST_CODE);
    }

    private static boolean check(final String permission, String tag, final int requestCode) {
        // Context.checkSelfPermission exists from API level 23, so this needs a device at that
        // level or newer.
        boolean granted = LanveriaApp.getApplication().checkSelfPermission(permission)
                == PackageManager.PERMISSION_GRANTED;
        if (!granted) {
            Log.d(TAG, tag + ": no " + permission);
            final AppActivity activity = AppActivity.mActivity;
            // With no activity set yet, the request is skipped and false is still returned.
            if (activity != null) {
                // The request is posted to the UI thread, so callers on other threads, such as the
                // Lua thread, can use these checks.
                activity.runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        activity.requestPermissions(new String[] {permission}, requestCode);
                    }
                });
            }
        }
        // The result shows the state before any request is made, so a call that opens the system
        // dialog returns false. A grant becomes known only later, through the activity's
        // permission result.
        return granted;
    }

    public static boolean checkStoPermission(String tag) {
        return check(Manifest.permission.WRITE_EXTERNAL_STORAGE, tag);
    }

    public static boolean checkPhonePermissions(String tag) {
        return check(Manifest.permission.READ_PHONE_STATE, tag);
    }

    public static boolean checkSmsPermissions(String tag) {
        return check(Manifest.permission.SEND_SMS, tag);
    }

    public static boolean checkContactsPermissions(String tag) {
        return check(Manifest.permission.READ_CONTACTS, tag);
    }

    public static boolean checkCallPhonePermissions() {
        return check(Manifest.permission.CALL_PHONE, "callPhone");
    }

    public static boolean checkCameraPermissions(int requestCode) {
        return check(Manifest.permission.CAMERA, "camera", requestCode);
    }

    public static boolean checkAudioPermissions(String tag) {
        return check(Manifest.permission.RECORD_AUDIO, tag);
    }
}
