/*
 * Application subclass that publishes itself through a static getter once onCreate runs, holds a
 * debug switch and static version fields, and reports screen size in landscape terms. Its two
 * encode methods forward their arguments unchanged to HeadCipher.
 */
package com.lanveria.texaspoker;

import android.app.Application;
import android.util.DisplayMetrics;

import com.lanveria.stubs.cipher.HeadCipher;

public class LanveriaApp extends Application {

    /**
     * Set only in onCreate, so getApplication() returns null before the application is created.
     */
    private static LanveriaApp mApplication;

    /**
     * Public static fields that nothing in this class assigns; whoever reads them must set them
     * first.
     */
    public static String versionName;
    public static String phpVersionName;
    public static int versionCode;

    private boolean mDebug = false;

    @Override
    public void onCreate() {
        super.onCreate();
        mApplication = this;
    }

    public static LanveriaApp getApplication() {
        return mApplication;
    }

    public boolean isDebug() {
        return mDebug;
    }

    public void setDebug(boolean debug) {
        mDebug = debug;
    }

    public int getScreenWidth() {
        // Takes the longer side whatever the current orientation: a 1080x1920 portrait screen
        // reports 1920.
        DisplayMetrics dm = getResources().getDisplayMetrics();
        return Math.max(dm.widthPixels, dm.heightPixels);
    }

    public int getScreenHith() {
        DisplayMetrics dm = getResources().getDisplayMetrics();
        // Takes the shorter side, so the 1080x1920 screen reports 1080.
        return Math.min(dm.widthPixels, dm.heightPixels);
    }

    /** 登录头加密(原为 native 库),交给 stubs 里的替身 */
    public String encode1(byte[] data, int seed) {
        // The result comes entirely from HeadCipher.
        return HeadCipher.encode1(data, seed);
    }

    public String encode2(byte[] data, int z) {
        return HeadCipher.encode2(data, z);
    }
}
