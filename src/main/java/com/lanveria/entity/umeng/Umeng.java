/*
 * Analytics facade that turns each lifecycle or event call into one text record and passes it to
 * Analytics.record. For example, event(ctx, "login") records "event login".
 */
package com.lanveria.entity.umeng;

import android.content.Context;

import com.lanveria.stubs.analytics.Analytics;

/**
 * 统计接口,事件交给统计 SDK 的替身 com.lanveria.stubs.analytics.Analytics。
 */
public class Umeng {

    public static void init(Context context) {
        Analytics.record("init " + context.getPackageName());
    }

    public static void onResume(Context context) {
        // Only the context's simple class name is recorded, not the package or the instance.
        Analytics.record("resume " + context.getClass().getSimpleName());
    }

    public static void onPause(Context context) {
        Analytics.record("pause " + context.getClass().getSimpleName());
    }

    public static void onWindowFocusChanged(boolean hasFocus) {
        Analytics.record("focus " + hasFocus);
    }

    public static void runDelayTasks() {
        Analytics.record("delayTasks");
    }

    public static void onKillProcess(Context context) {
        Analytics.record("killProcess");
    }

    public static void event(Context context, String eventId) {
        Analytics.record("event " + eventId);
    }

    public static void error(Context context, String error) {
        Analytics.record("error " + error);
    }

    public static void error(Context context, String error, String key) {
        // The key comes before the text, so error(ctx, "boom", "net") records "error net boom".
        Analytics.record("error " + key + " " + error);
    }
}
