/*
 * Collects the details a user gives when appealing a lost account: the account, time and amount
 * lost, login times, win/loss value, safe balance and IP. toString serializes them as JSON.
 */
package com.lanveria.customer.service.bean;

import org.json.JSONException;
import org.json.JSONObject;

public class IMUserAppealDomain {

    private long lost_mid;// 丢失账号
    private String lost_time;// 丢失时间
    private long lost_chip; // 丢失金额
    private String ip;// ip

    private long last_chip;// 输赢值
    private long bank;// 保险箱
    /**
     * Login times are kept as Strings without parsing, and toString passes them through unchanged.
     */
    private String last_login_time;// 上一次登陆时间
    private String first_login_time;// 第一次登陆时间

    public IMUserAppealDomain() {

    }

    /**
     * Parameter order is lost_mid, lost_time, lost_chip, first_login_time, last_login_time,
     * last_chip, bank, ip, which is not the field order. Because there are four String and four
     * long arguments, a swap within either group compiles without error.
     */
    public IMUserAppealDomain(long lost_mid, String lost_time, long lost_chip, String first_login_time, String last_login_time,
                              long last_chip, long bank, String ip) {
        this.lost_mid = lost_mid;
        this.lost_time = lost_time;
        this.lost_chip = lost_chip;
        this.first_login_time = first_login_time;
        this.last_login_time = last_login_time;
        this.last_chip = last_chip;
        this.bank = bank;
        this.ip = ip;
    }

    public long getLost_mid() {
        return lost_mid;
    }

    public void setLost_mid(long lost_mid) {
        this.lost_mid = lost_mid;
    }

    public String getLost_time() {
        return lost_time;
    }

    public void setLost_time(String lost_time) {
        this.lost_time = lost_time;
    }

    public long getLost_chip() {
        return lost_chip;
    }

    public void setLost_chip(long lost_chip) {
        this.lost_chip = lost_chip;
    }

    public String getFirst_login_time() {
        return first_login_time;
    }

    public void setFirst_login_time(String first_login_time) {
        this.first_login_time = first_login_time;
    }

    public String getLast_login_time() {
        return last_login_time;
    }

    public void setLast_login_time(String last_login_time) {
        this.last_login_time = last_login_time;
    }

    public long getLast_chip() {
        return last_chip;
    }

    public void setLast_chip(long last_chip) {
        this.last_chip = last_chip;
    }

    public long getBank() {
        return bank;
    }

    public void setBank(long bank) {
        this.bank = bank;
    }

    public String getIp() {
        return ip;
    }

    public void setIp(String ip) {
        this.ip = ip;
    }

    @Override
    public String toString() {
        // Uses the same keys as the matching fields of IMComplainItem.toString. The long fields
        // are always written, while a null String field leaves its key out.
        JSONObject jobj = null;
        try {
            jobj = new JSONObject();
            jobj.put("lost_mid", getLost_mid());
            jobj.put("lost_time", getLost_time());
            jobj.put("lost_chip", getLost_chip());
            jobj.put("ip", getIp());
            jobj.put("last_chip", getLast_chip());
            jobj.put("first_login_time", getFirst_login_time());
            jobj.put("last_login_time", getLast_login_time());
            jobj.put("bank", getBank());
        } catch (JSONException e) {
            e.printStackTrace();
        }
        return jobj.toString();
    }
}
