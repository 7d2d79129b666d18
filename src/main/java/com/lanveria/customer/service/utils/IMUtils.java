package com.lanveria.customer.service.utils;

import android.content.Context;

import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;
import java.util.UUID;

/**
 * 客服模块的通用工具
 */
public class IMUtils {

    /**
     * 未登录时使用的临时 station id
     */
    public static String generateTempStationId() {
        return UUID.randomUUID().toString().replace("-", "");
    }

    public static String getHostIp() {
        return NetworkUtils.getHostIp();
    }

    /**
     * 当前是否有可用网络
     */
    public static boolean checkNetState(Context context) {
        return NetworkUtils.isOnline(context);
    }

    public static String obtainMd5(String str) {
        return Md5Util.getMd5(str);
    }

    /**
     * 文件名用的时间戳,如 20240101123000123
     */
    public static String getVoiceTimestamp() {
        return new SimpleDateFormat("yyyyMMddHHmmssSSS", Locale.US).format(new Date());
    }
}
