/*
 * Reports whether this app's process is out of the foreground by finding its own package name in
 * ActivityManager's list of running processes.
 */
package com.lanveria.entity.common.utils;

import android.app.ActivityManager;
import android.content.Context;

import com.lanveria.texaspoker.LanveriaApp;

import java.util.List;

public class UtilTool {
    /**
     * 本进程不在前台时为 true。
     */
    public static boolean isBackground() {
        Context context = LanveriaApp.getApplication();
        ActivityManager am = (ActivityManager) context.getSystemService(Context.ACTIVITY_SERVICE);
        List<ActivityManager.RunningAppProcessInfo> processes = am.getRunningAppProcesses();
        if (processes != null) {
            for (ActivityManager.RunningAppProcessInfo info : processes) {
                if (info.processName.equals(context.getPackageName())) {
                    // Any importance other than IMPORTANCE_FOREGROUND counts as background, and
                    // that includes a process that is merely visible.
                    return info.importance != ActivityManager.RunningAppProcessInfo.IMPORTANCE_FOREGROUND;
                }
            }
        }
        // When the list is null or the process is not in it, the result is false, so an unknown
        // state is treated as foreground.
        return false;
    }
}
