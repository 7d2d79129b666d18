package com.lanveria.entity.common;

import android.content.Context;
import android.graphics.Bitmap;

import com.lanveria.texaspoker.LanveriaApp;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;

/**
 * 临时目录、图片与字节数组的存取。
 */
public class SDTools {

    /** 临时目录(不以 "/" 结尾) */
    public static String getTempPath() {
        return LanveriaApp.getApplication().getExternalCacheDir().getAbsolutePath();
    }

    public static boolean saveBitmap(Context context, String dir, String name, Bitmap bitmap) {
        return saveBitmapNative(dir, name, bitmap);
    }

    /**
     * 存为 PNG:<dir><name>.png(dir 须以 "/" 结尾)。
     */
    public static boolean saveBitmapNative(String dir, String name, Bitmap bitmap) {
        new File(dir).mkdirs();
        try {
            FileOutputStream fos = new FileOutputStream(dir + name + ".png");
            boolean ok = bitmap.compress(Bitmap.CompressFormat.PNG, 100, fos);
            fos.close();
            return ok;
        } catch (IOException e) {
            e.printStackTrace();
            return false;
        }
    }

    private static File getVoiceFile(String key) {
        return new File(getTempPath() + File.separator + "voice", key);
    }

    /** 存到 getTempPath()/voice/<key> */
    public static boolean saveByteArray(String key, byte[] data) {
        File file = getVoiceFile(key);
        file.getParentFile().mkdirs();
        try {
            FileOutputStream fos = new FileOutputStream(file);
            fos.write(data);
            fos.close();
            return true;
        } catch (IOException e) {
            e.printStackTrace();
            return false;
        }
    }

    /** 读 getTempPath()/voice/<key>,没有时为 null */
    public static byte[] getByteArray(String key) {
        File file = getVoiceFile(key);
        if (!file.isFile()) {
            return null;
        }
        byte[] data = new byte[(int) file.length()];
        try {
            FileInputStream fis = new FileInputStream(file);
            int n = 0;
            while (n < data.length) {
                int r = fis.read(data, n, data.length - n);
                if (r < 0) {
                    break;
                }
                n += r;
            }
            fis.close();
            return data;
        } catch (IOException e) {
            e.printStackTrace();
            return null;
        }
    }

    /** 目录大小,单位 MB */
    public static double getDirSize(File dir) {
        return getSize(dir) / 1024D / 1024D;
    }

    private static long getSize(File file) {
        File[] children = file.listFiles();
        if (children == null) {
            return file.length();
        }
        long size = 0;
        for (File child : children) {
            size += getSize(child);
        }
        return size;
    }

    /** 删除目录及其下所有文件 */
    public static void deleteDir(File dir) {
        File[] children = dir.listFiles();
        if (children != null) {
            for (File child : children) {
                deleteDir(child);
            }
        }
        dir.delete();
    }
}
