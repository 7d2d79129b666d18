package com.lanveria.customer.service.main;

/**
 * 客服模块对接入方的回调
 */
public interface LanveriaCustomerServiceCallBack {

    /**
     * @param code 1:参数错误 -1:程序异常
     */
    void onError(int code, String msg);

    /**
     * @param num 离线消息数量
     */
    void onGetUnreadMsgNum(int num);

    /**
     * @param modules 模块开关 json,如 {"advise":1,"appeal":1,"report":1,"chat":1,"bot":0}
     */
    void onGetDynamicInfo(String modules);
}
