/*
 * Scales pixel values from a 1280x720 design to the current screen. The screen size is read from
 * LanveriaApp on every call, so a changed size takes effect at once.
 */
package com.lanveria.entity.common.utils;

import com.lanveria.texaspoker.LanveriaApp;

/**
 * 把 1280x720 设计稿上的像素换算到屏幕上。
 * getX/getW 按宽、getY/getH 按高分别缩放;getHDX/getHDY 按两者中较小的比例等比缩放。
 */
public class ConfigUtil {
    public static final int DESIGN_WIDTH = 1280;
    public static final int DESIGN_HEIGHT = 720;

    private static float scaleX() {
        return (float) LanveriaApp.getApplication().getScreenWidth() / DESIGN_WIDTH;
    }

    private static float scaleY() {
        return (float) LanveriaApp.getApplication().getScreenHith() / DESIGN_HEIGHT;
    }

    public static int getX(int x) {
        return Math.round(x * scaleX());
    }

    public static int getY(int y) {
        return Math.round(y * scaleY());
    }

    public static int getW(int w) {
        return getX(w);
    }

    public static int getH(int h) {
        return getY(h);
    }

    public static int getHDX(int x) {
        // Using the smaller ratio keeps shapes square. On a 1920x1200 screen scaleX is 1.5 and
        // scaleY about 1.667, so getHDX(100) is round(100 * 1.5) = 150.
        return Math.round(x * Math.min(scaleX(), scaleY()));
    }

    public static int getHDY(int y) {
        return getHDX(y);
    }
}
