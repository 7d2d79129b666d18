package com.lanveria.entity.common.utils;

import android.content.Context;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.telephony.TelephonyManager;

import com.lanveria.texaspoker.LanveriaApp;

/**
 * 网络类型查询。类型码:0 无网络,1 wifi(及其它非移动网络),2 2G,3 3G,4 4G 及以上。
 */
public class APNUtil {
    public static final int NET_NONE = 0;
    public static final int NET_WIFI = 1;
    public static final int NET_2G = 2;
    public static final int NET_3G = 3;
    public static final int NET_4G = 4;

    private static final String[] NET_NAMES = new String[] {
            "none", "wifi", "2g", "3g", "4g"
    };

    private static NetworkInfo getActiveNetwork(Context context) {
        ConnectivityManager cm = (ConnectivityManager) context
                .getSystemService(Context.CONNECTIVITY_SERVICE);
        NetworkInfo info = cm.getActiveNetworkInfo();
        if (info == null || !info.isConnected()) {
            return null;
        }
        return info;
    }

    public static boolean isNetworkAvailable(Context context) {
        return getActiveNetwork(context) != null;
    }

    public static int getApnType(Context context) {
        NetworkInfo info = getActiveNetwork(context);
        if (info == null) {
            return NET_NONE;
        }
        if (info.getType() != ConnectivityManager.TYPE_MOBILE) {
            return NET_WIFI;
        }
        switch (info.getSubtype()) {
            case TelephonyManager.NETWORK_TYPE_GPRS:
            case TelephonyManager.NETWORK_TYPE_EDGE:
            case TelephonyManager.NETWORK_TYPE_CDMA:
            case TelephonyManager.NETWORK_TYPE_1xRTT:
            case TelephonyManager.NETWORK_TYPE_IDEN:
            case TelephonyManager.NETWORK_TYPE_GSM:
                return NET_2G;
            case TelephonyManager.NETWORK_TYPE_UMTS:
            case TelephonyManager.NETWORK_TYPE_EVDO_0:
            case TelephonyManager.NETWORK_TYPE_EVDO_A:
            case TelephonyManager.NETWORK_TYPE_EVDO_B:
            case TelephonyManager.NETWORK_TYPE_HSDPA:
            case TelephonyManager.NETWORK_TYPE_HSUPA:
            case TelephonyManager.NETWORK_TYPE_HSPA:
            case TelephonyManager.NETWORK_TYPE_EHRPD:
            case TelephonyManager.NETWORK_TYPE_HSPAP:
            case TelephonyManager.NETWORK_TYPE_TD_SCDMA:
                return NET_3G;
            default:
                return NET_4G;
        }
    }

    /**
     * 移动网络且有接入点名时为接入点名(如 "cmnet"),否则同 getNetWorkName。
     */
    public static String getApnName(Context context) {
        NetworkInfo info = getActiveNetwork(context);
        String apn = info == null ? null : info.getExtraInfo();
        if (info == null || info.getType() != ConnectivityManager.TYPE_MOBILE || apn == null || apn.length() == 0) {
            return getNetWorkName(context);
        }
        return apn.toLowerCase();
    }

    /** "none"、"wifi"、"2g"、"3g"、"4g" */
    public static String getNetWorkName(Context context) {
        return NET_NAMES[getApnType(context)];
    }

    /** 网络类型名,如 "WIFI"、"MOBILE";无网络为 "" */
    public static String getNetWorkTypeName(Context context) {
        NetworkInfo info = getActiveNetwork(context);
        return info == null ? "" : info.getTypeName();
    }

    /** SIM 卡运营商名 */
    public static String getMobileTypeName() {
        TelephonyManager tm = (TelephonyManager) LanveriaApp.getApplication()
                .getSystemService(Context.TELEPHONY_SERVICE);
        return tm.getSimOperatorName();
    }

    /** wifi 或 4G 及以上 */
    public static boolean IsBroadband(Context context) {
        int type = getApnType(context);
        return type == NET_WIFI || type == NET_4G;
    }
}
