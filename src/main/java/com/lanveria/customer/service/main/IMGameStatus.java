/*
 * Keeps one process-wide game lifecycle status in a static field, shared by all instances, and
 * reports whether that status counts as foreground.
 */
package com.lanveria.customer.service.main;

public class IMGameStatus {

    public static final int STATUS_DEFAULT = 0;
    public static final int STATUS_CREATE = 1;
    public static final int STATUS_START = 2;
    public static final int STATUS_RESUME = 3;
    public static final int STATUS_PAUSE = 4;
    public static final int STATUS_STOP = 5;
    public static final int STATUS_DESTROY = 6;

    private static int gameStatus = STATUS_DEFAULT;

    /**
     * 设置游戏状态
     * */
    public void set(int status) {
        gameStatus = status;

    }


    /**
     * 获取游戏状态
     */
    public static int get() {
        return gameStatus;
    }

    /**
     * 检查游戏是否处在前台
     * 返回是否
     * */
    public static Boolean checkGameIsForeground() {
        // Only CREATE, START and RESUME (1 to 3) count as foreground; DEFAULT, PAUSE, STOP,
        // DESTROY and any other number return false.
        if (gameStatus >= STATUS_CREATE && gameStatus <= STATUS_RESUME) {
            return true;
        } else {
            return false;
        }

    }
}
