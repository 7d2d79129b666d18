/*
 * Rejects a click that comes within 500 ms of the previous one, using one static timestamp shared
 * by all callers.
 */
package com.lanveria.entity.common;

public class ClickFilter {
    private static long lastClickTime = 0;
    private static final long CLICK_INTERVAL = 500;

    /**
     * 恢復為可點擊狀態
     *
     * */
    public static void resetMultiClick() {
        lastClickTime = 0;
    }

    /**
     * 測試是否為多重點擊
     *
     * @return true : 多重點擊, 若回傳 true 則應該 ignore 本次點擊
     */
    public static boolean TestMultiClick() {
        long time = System.currentTimeMillis();
        if (time - lastClickTime > CLICK_INTERVAL) {
            lastClickTime = time;
            return false;
        }

        // A rejected click still moves the timestamp, so tapping every 300 ms stays blocked.
        lastClickTime = time;
        return true;
    }
}
