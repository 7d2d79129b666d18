package com.lanveria.entity.common;

import android.os.Build;

public class SdkVersion {
    /** SDK 16(4.1)及以上 */
    public static boolean Above16() {
        return Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN;
    }
}
