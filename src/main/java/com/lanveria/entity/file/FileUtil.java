/*
 * Image helpers. saveImage writes a Bitmap under a hidden per-package head folder through SDTools,
 * and getBitmapFromURL fetches and decodes an image over HttpURLConnection on the calling thread.
 */
package com.lanveria.entity.file;

import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.os.Environment;

import com.lanveria.entity.common.SDTools;
import com.lanveria.texaspoker.LanveriaApp;

import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;

public class FileUtil {

    /** 外部存储根目录 */
    public static String getSDPath() {
        return Environment.getExternalStorageDirectory().getAbsolutePath();
    }

    /**
     * 存为 <SD>/.<包名>/head/<name>.png,返回该文件的绝对路径;失败时为 null。
     */
    public static String saveImage(Bitmap bitmap, String name) {
        String dir = getSDPath() + "/." + LanveriaApp.getApplication().getPackageName() + "/head/";
        // The returned path is rebuilt here from dir and name, so it matches the file on disk only
        // while SDTools saves it as <name>.png in dir.
        if (SDTools.saveBitmapNative(dir, name, bitmap)) {
            return dir + name + ".png";
        }
        return null;
    }

    /** 同步下载并解码图片;失败时为 null */
    public static Bitmap getBitmapFromURL(String url) {
        try {
            HttpURLConnection conn = (HttpURLConnection) new URL(url).openConnection();
            InputStream in = conn.getInputStream();
            // decodeStream gives null for data it cannot decode, so a null result can mean either
            // a network failure or an unreadable image.
            Bitmap bitmap = BitmapFactory.decodeStream(in);
            in.close();
            conn.disconnect();
            return bitmap;
        } catch (Exception e) {
            e.printStackTrace();
            return null;
        }
    }
}
