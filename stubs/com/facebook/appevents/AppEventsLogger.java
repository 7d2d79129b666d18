/* 替身(stand-in): Facebook Android SDK 的一部分,只有本项目调用的成员;见 com.lanveria.stubs.facebook.FacebookApp */
package com.facebook.appevents;

import android.content.Context;
import android.os.Bundle;
import android.util.Log;

/** 只记日志,什么也不发 */
public class AppEventsLogger {
    private AppEventsLogger() {
    }

    public static AppEventsLogger newLogger(Context context) {
        return new AppEventsLogger();
    }

    public void logSdkEvent(String eventName, Double valueToSum, Bundle parameters) {
        // valueToSum is dropped here, while the SDK logs it with the event.
        Log.d("AppEventsLogger", eventName + " " + parameters);
    }
}
