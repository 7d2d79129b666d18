/*
 * Prepares picked photos for sending. It resolves a content or file URI to a local path, reads the
 * EXIF rotation, and re-encodes the image as a smaller JPEG by decoding at a power-of-two sample
 * size.
 */
package com.lanveria.customer.service.utils;

import android.app.Activity;
import android.content.Context;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.media.ExifInterface;
import android.net.Uri;
import android.provider.MediaStore;

import java.io.File;
import java.io.FileOutputStream;

/**
 * 图片处理:采样、压缩、路径与旋转角度
 */
public class IMImageUtils {

    /**
     * @return 使图片不小于 reqWidth*reqHeight 的最大 2 的幂采样率
     */
    public static int calculateInSampleSize(BitmapFactory.Options options, int reqWidth, int reqHeight) {
        int inSampleSize = 1;
        // The size doubles only while the next halving keeps both sides at or above the target.
        // Example, 4000*3000 against 800*800: a size of 2 gives 2000*1500, while 4 would give a
        // height of 750, so 2 is returned. An unreadable source leaves outWidth at -1 and the
        // result at 1.
        while (options.outWidth / (inSampleSize * 2) >= reqWidth && options.outHeight / (inSampleSize * 2) >= reqHeight) {
            inSampleSize *= 2;
        }
        return inSampleSize;
    }

    /**
     * 缩到 800*800 以内并以 JPEG 80 写到 dst
     */
    public static boolean compressImage(String src, String dst) {
        BitmapFactory.Options options = new BitmapFactory.Options();
        // The first pass reads only the dimensions needed for the sample size; the second pass
        // decodes the pixels.
        options.inJustDecodeBounds = true;
        BitmapFactory.decodeFile(src, options);
        options.inSampleSize = calculateInSampleSize(options, 800, 800);
        options.inJustDecodeBounds = false;
        // No further scaling follows, so the 4000*3000 example is written at 2000*1500.
        Bitmap bitmap = BitmapFactory.decodeFile(src, options);
        if (bitmap == null) {
            return false;
        }
        try {
            FileOutputStream out = new FileOutputStream(dst);
            try {
                return bitmap.compress(Bitmap.CompressFormat.JPEG, 80, out);
            } finally {
                // The stream is closed before the bitmap is recycled; any failure to open or write
                // returns false.
                out.close();
            }
        } catch (Exception e) {
            return false;
        } finally {
            bitmap.recycle();
        }
    }

    /**
     * @return uri 对应的本地文件路径,查不到时为 null
     */
    public static String getPath(Activity activity, Uri uri, int requestCode) {
        File file = obtainPicturePath(activity, uri);
        return file == null ? null : file.getAbsolutePath();
    }

    public static File obtainPicturePath(Context context, Uri uri) {
        if (uri == null) {
            return null;
        }
        // file: URIs are used directly. Other URIs are looked up in the media DATA column, which
        // returns null for a missing cursor, an empty result or a null path.
        if ("file".equalsIgnoreCase(uri.getScheme())) {
            return new File(uri.getPath());
        }
        Cursor cursor = context.getContentResolver().query(uri, new String[]{MediaStore.Images.ImageColumns.DATA}, null, null, null);
        if (cursor == null) {
            return null;
        }
        try {
            return cursor.moveToFirst() && cursor.getString(0) != null ? new File(cursor.getString(0)) : null;
        } finally {
            cursor.close();
        }
    }

    /**
     * @return 照片 exif 里的旋转角度(0/90/180/270)
     */
    public static int readPictureDegree(String path) {
        try {
            int orientation = new ExifInterface(path).getAttributeInt(ExifInterface.TAG_ORIENTATION, ExifInterface.ORIENTATION_NORMAL);
            // Flipped, transposed and normal orientations all map to 0, as does any failure to
            // read the file.
            switch (orientation) {
                case ExifInterface.ORIENTATION_ROTATE_90:
                    return 90;
                case ExifInterface.ORIENTATION_ROTATE_180:
                    return 180;
                case ExifInterface.ORIENTATION_ROTATE_270:
                    return 270;
            }
        } catch (Exception e) {
        }
        return 0;
    }
}
