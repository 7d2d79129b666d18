package com.lanveria.customer.service.utils;

import java.security.MessageDigest;

/**
 * md5 工具
 */
public class Md5Util {

    /**
     * @return 32 位小写十六进制 md5;str 为 null 时按 "null" 计算
     */
    public static String getMd5(String str) {
        try {
            byte[] digest = MessageDigest.getInstance("MD5").digest(String.valueOf(str).getBytes("UTF-8"));
            StringBuilder sb = new StringBuilder();
            for (byte b : digest) {
                sb.append(String.format("%02x", b & 0xff));
            }
            return sb.toString();
        } catch (Exception e) {
            return "";
        }
    }
}
