/*
 * Holds one complaint record as received, with lost-account details, reply and status, plus two
 * values derived from its data. setErr_info splits a comma-separated list into errorList so
 * isError can test a single item id. getDate formats clock and keeps the result. Equality is by id
 * alone, and toString writes a subset of the fields as JSON.
 */
package com.lanveria.customer.service.bean;

import android.text.TextUtils;

import java.text.Format;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.List;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Complaint record. clone gives a copy its own errorList, but the copy shares format with the original.
 */
public class IMComplainItem implements Cloneable {
    private int id;
    private String err_info;
    private String gid;
    private String site_id;
    private String station_id;
    private long lost_mid;// 丢失账号
    private String lost_time;// 丢失时间
    private long lost_chip; // 丢失金额
    private String ip;// ip

    private long last_chip;// 输赢值
    private long bank;// 保险箱

    private String reply;// 回复

    private String first_login_time;// 第一次登陆时间
    private String last_login_time;// 上一次登陆时间
    private String status;// 是否处理状态
    /**
     * Seconds, not milliseconds; getDate multiplies by 1000 before formatting.
     */
    private long clock;// 创建时间
    private int device_type;

    private boolean isUnReadable;

    /**
     * The pattern getDate uses. Replacing it through setFormat does not change a date that has
     * already been cached.
     */
    private Format format = new SimpleDateFormat("yyyy-MM-dd HH:mm");
    private String date;

    /**
     * Filled only by setErr_info and read by isError.
     */
    private List<String> errorList = new ArrayList<String>();

    public String getStatus() {
        return status;
    }

    public void setStatus(String status) {
        this.status = status;
    }

    public int getId() {
        return id;
    }

    public void setId(int id) {
        this.id = id;
    }

    public String getGid() {
        return gid;
    }

    public void setGid(String gid) {
        this.gid = gid;
    }

    public String getSite_id() {
        return site_id;
    }

    public void setSite_id(String site_id) {
        this.site_id = site_id;
    }

    public String getStation_id() {
        return station_id;
    }

    public void setStation_id(String station_id) {
        this.station_id = station_id;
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

    public int getDevice_type() {
        return device_type;
    }

    public void setDevice_type(int device_type) {
        this.device_type = device_type;
    }

    public String getReply() {
        return reply;
    }

    public void setReply(String reply) {
        this.reply = reply;
    }

    public long getClock() {
        return clock;
    }

    public void setClock(long clock) {
        this.clock = clock;
    }

    public boolean isUnReadable() {
        return isUnReadable;
    }

    public void setUnReadable(boolean isUnReadable) {
        this.isUnReadable = isUnReadable;
    }

    public String getErr_info() {
        return err_info;
    }

    public void setErr_info(String err_info) {
        this.err_info = err_info;
        // The old entries are cleared first, so each call replaces the list, and null or empty
        // input leaves it empty. Example: "a,b,c" gives [a, b, c]; split drops trailing empty
        // strings, so "a,,b," gives [a, "", b].
        errorList.clear();
        String[] errors;
        if (!TextUtils.isEmpty(err_info)) {
            errors = err_info.split(",");
            for (int i = 0; i < errors.length; i++) {
                errorList.add(errors[i]);
            }
        }
    }

    /**
     * Matches whole entries only: with err_info "12,34", isError("34") is true but isError("3") is
     * false.
     */
    public boolean isError(String itemId) {
        return errorList != null ? errorList.contains(itemId) : false;
    }

    public Format getFormat() {
        return format;
    }

    public void setFormat(Format format) {
        this.format = format;
    }

    public void setDate(String date) {
        this.date = date;
    }

    public String getDate() {
        // clock is in seconds; the formatted date is cached
        if (TextUtils.isEmpty(date)) {
            // Computed only while date is null or empty. After the first call, a later setClock
            // has no effect on the result until setDate clears the cached value.
            date = format.format(clock * 1000l);
        }
        return date;
    }

    @Override
    public IMComplainItem clone() throws CloneNotSupportedException {
        // super.clone copies every field, so errorList is swapped for a new list holding the same
        // strings; setErr_info on either object then leaves the other's list untouched.
        IMComplainItem item = (IMComplainItem) super.clone();
        item.errorList = new ArrayList<String>(errorList);
        return item;
    }

    @Override
    public boolean equals(Object o) {
   	    // Compares only id, so two records with the same id are equal even if every other field
   	    // differs; List.contains and indexOf therefore match by id.
   	    return id == ((IMComplainItem)o).getId();
   }
    
    @Override
    public String toString() {
        // Writes only the lost-account fields, clock, the read flag, the error list and status.
        // id, gid, site_id, station_id, reply and device_type are left out, and err_info goes
        // under the key error_info. JSONObject.put drops any key whose value is null.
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
            jobj.put("clock", getClock());
            jobj.put("isUnReadable", isUnReadable());
            jobj.put("error_info", getErr_info());
            jobj.put("status", getStatus());
        } catch (JSONException e) {
            e.printStackTrace();
        }
        return jobj.toString();
    }
}
