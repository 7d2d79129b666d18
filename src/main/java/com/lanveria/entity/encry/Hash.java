/*
 * Computes the MD5 of this app's installed package file. It streams the file through Md5's shared
 * digest in 8 KB chunks and returns lowercase hex.
 */
package com.lanveria.entity.encry;

import com.lanveria.texaspoker.LanveriaApp;

import java.io.FileInputStream;
import java.io.IOException;
import java.security.MessageDigest;

/**
 * 二进制散列:本应用安装包文件的 MD5。
 */
public class Hash {
    /** 读不到安装包时为 null */
    public String giveHash() {
        try {
            MessageDigest md = Md5.digest();
            FileInputStream fis = new FileInputStream(LanveriaApp.getApplication().getPackageCodePath());
            byte[] buf = new byte[8192];
            int n;
            while ((n = fis.read(buf)) > 0) {
                md.update(buf, 0, n);
            }
            fis.close();
            return Md5.hex(md.digest());
        } catch (IOException e) {
            // Any read failure, including a missing file, gives null rather than a partial hash.
            return null;
        }
    }
}
