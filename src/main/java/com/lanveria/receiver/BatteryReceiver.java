/*
 * Turns each battery broadcast into a percentage and stores it under system_info/sys_battery_level
 * in the dict. The write is posted to AppActivity.mActivity's Lua thread, so AppActivity.mActivity
 * must already be set when a broadcast arrives.
 */
package com.lanveria.receiver;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.os.BatteryManager;

import com.lanveria.entity.sysInfo.SystemInfo;
import com.lanveria.made.AppActivity;

/**
 * 电量变化(ACTION_BATTERY_CHANGED):把电量百分比写到 dict system_info/sys_battery_level(int)。
 */
public class BatteryReceiver extends BroadcastReceiver {
    public static final String KEY_BATTERY_LEVEL = "sys_battery_level";

    @Override
    public void onReceive(Context context, Intent intent) {
        int level = intent.getIntExtra(BatteryManager.EXTRA_LEVEL, 0);
        int scale = intent.getIntExtra(BatteryManager.EXTRA_SCALE, 100);
        // Integer division truncates: level 7 of scale 9 gives 77. A scale of 0 or less keeps the
        // raw level. A missing level extra counts as 0.
        final int percent = scale > 0 ? level * 100 / scale : level;
        // percent is final so the Runnable can capture it; the dict write happens later, on the
        // Lua thread.
        AppActivity.mActivity.runOnLuaThread(new Runnable() {
            @Override
            public void run() {
                AppActivity.dict_set_int(SystemInfo.KEY_SYSTEM_INFO, KEY_BATTERY_LEVEL, percent);
            }
        });
    }
}
