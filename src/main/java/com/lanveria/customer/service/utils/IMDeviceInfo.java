/*
 * Static lookups of the application name and version, device brand, model, OS release, screen
 * size, root markers and default locale. Each call reads fresh values.
 */
package com.lanveria.customer.service.utils;

import android.app.Activity;
import android.content.Context;
import android.content.pm.ApplicationInfo;
import android.os.Build;
import android.util.DisplayMetrics;

import java.io.File;
import java.util.Locale;

/**
 * 设备与应用信息(随会话一起上报)
 */
public class IMDeviceInfo {

    public static String getApplicationName(Context context) {
        ApplicationInfo info = context.getApplicationInfo();
        return String.valueOf(context.getPackageManager().getApplicationLabel(info));
    }

    public static String getAppVersionName(Context context) {
        try {
            // Any lookup failure yields an empty string instead of an exception.
            return context.getPackageManager().getPackageInfo(context.getPackageName(), 0).versionName;
        } catch (Exception e) {
            return "";
        }
    }

    public static String getPhoneBrand() {
        return Build.BRAND;
    }

    public static String getPhoneModel() {
        return Build.MODEL;
    }

    public static String getPhoneBuildVersion() {
        return Build.VERSION.RELEASE;
    }

    /**
     * @return 如 "1080*1920"
     */
    public static String getAppDeviceResolution(Activity activity) {
        DisplayMetrics dm = activity.getResources().getDisplayMetrics();
        // Width comes first, so the value follows the current orientation.
        return dm.widthPixels + "*" + dm.heightPixels;
    }

    /**
     * 有 su 文件即视为已 root
     */
    public static boolean isPhoneRoot() {
        // Only these two fixed paths are checked; the result is true if either file exists.
        return new File("/system/bin/su").exists() || new File("/system/xbin/su").exists();
    }

    /**
     * @return 如 "zh-CN"
     */
    public static String getLanguage() {
        Locale locale = Locale.getDefault();
        // The language and country codes come from the default locale at the time of the call.
        return locale.getLanguage() + "-" + locale.getCountry();
    }
}
