package com.lanveria.customer.service.utils;

import android.content.Context;

/**
 * 运营商;idInServer 为上报给客服服务器的编号
 */
public enum Operator {
    UNKNOWN(0), CHINA_MOBILE(1), CHINA_UNICOM(2), CHINA_TELECOM(3);

    public final int idInServer;

    Operator(int idInServer) {
        this.idInServer = idInServer;
    }

    public static Operator getCurrentOperator(Context context) {
        return getCurrentOperatorByMccMnc(context, SimUtils.getMccMncNumber(context));
    }

    /**
     * @param mccmnc 如 46000;读不到卡时为 -1
     */
    public static Operator getCurrentOperatorByMccMnc(Context context, int mccmnc) {
        switch (mccmnc) {
            case 46000:
            case 46002:
            case 46007:
                return CHINA_MOBILE;
            case 46001:
            case 46006:
                return CHINA_UNICOM;
            case 46003:
            case 46005:
            case 46011:
                return CHINA_TELECOM;
        }
        return UNKNOWN;
    }
}
