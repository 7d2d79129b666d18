/*
 * Resolves the app-specific picture and voice directories, creating them on demand, and derives
 * file names from URIs.
 */
package com.lanveria.customer.service.utils;

import android.content.Context;
import android.os.Environment;

import java.io.File;

/**
 * 聊天图片与语音的本地目录
 */
public class IMFileHelper {

    /**
     * @return 语音目录;外部存储不可用时为 null
     */
    public static File getVoiceDir(Context context) {
        File root = context.getExternalFilesDir(null);
        // Voice files need external storage that is both present and mounted; unlike pictures,
        // there is no internal fallback.
        if (root == null || !Environment.MEDIA_MOUNTED.equals(Environment.getExternalStorageState())) {
            return null;
        }
        return mkdirs(new File(root, "voice"));
    }

    public static File getPictureDir(Context context) {
        File root = context.getExternalFilesDir(null);
        // Falls back to the internal files directory when no external one exists.
        return mkdirs(new File(root == null ? context.getFilesDir() : root, "picture"));
    }

    /**
     * @return uri 最后一段,如 http://h/a/b.amr 得 b.amr
     */
    public static String getFileNameByUri(String uri) {
        String path = uri;
        int query = path.indexOf('?');
        if (query >= 0) {
            path = path.substring(0, query);
        }
        return path.substring(path.lastIndexOf('/') + 1);
    }

    public static String getPictureWritePath(Context context, String name) {
        // Creates the picture directory as a side effect.
        return new File(getPictureDir(context), name).getAbsolutePath();
    }

    private static File mkdirs(File dir) {
        if (!dir.exists()) {
            dir.mkdirs();
        }
        return dir;
    }
}
