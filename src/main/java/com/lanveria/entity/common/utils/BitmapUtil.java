/*
 * Helpers for Android bitmaps: scaling through a Matrix, encoding to PNG bytes or to a file, and
 * reading an image's width and height without loading its pixels, with that size handed to
 * AppActivity as JSON. Each method works alone and none keeps state.
 */
package com.lanveria.entity.common.utils;

import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Matrix;

import com.lanveria.activity.Game;
import com.lanveria.made.AppActivity;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.util.HashMap;

import org.json.JSONException;
import org.json.JSONObject;

public class BitmapUtil {

    /**
     * 縮放圖片
     * 
     * @param bitmap
     *            原始圖片
     * @param newWidth
     *            新的寬度
     * @param newHeight
     *            新的高度
     * @param m
     * @return 製定寬高的縮放圖
     * */
    public static Bitmap createScaledBitmap(Bitmap bitmap, int newWidth, int newHeight, Matrix m) {
        if (bitmap == null || bitmap.isRecycled()) {
            return null;
        }
        int width = bitmap.getWidth();
        int height = bitmap.getHeight();
        // For example, newWidth 0 keeps a 200x100 bitmap at 200x100.
        if (newWidth <= 0 || newHeight <= 0) {// 新寬度或者高度為0的時候，直接設置為原始寬高
            newWidth = width;
            newHeight = height;
        }

        // When no resize is needed and no matrix is given, the same Bitmap object is returned, so
        // recycling the result also recycles the input.
        if (newWidth == width && newHeight == height) {
            if (m == null) {
                return bitmap;
            }
            return Bitmap.createBitmap(bitmap, 0, 0, width, height, m, true);
        } else {
            if (m == null) {
                m = new Matrix();
            }
            // Example: 200x100 to 100x25 gives sx 0.5 and sy 0.25. preScale applies this scale
            // before any transform already in a caller's matrix, and it changes that matrix in
            // place.
            float sx = (float) newWidth / width;
            float sy = (float) newHeight / height;
            m.preScale(sx, sy);
            return Bitmap.createBitmap(bitmap, 0, 0, width, height, m, true);
        }
    }

    /**
     * 將Bitmap 圖片 轉成ByteArray
     * 
     * @param bmp
     *            原圖片
     * @param needRecycle
     *            原圖是否需要回收
     * */
    public static byte[] bmpToByteArray(Bitmap bmp, boolean needRecycle) {
        if (bmp == null) {
            return null;
        }
        ByteArrayOutputStream output = new ByteArrayOutputStream();
        // PNG is lossless, so quality 100 has no effect; compression must finish before the
        // optional recycle, since a recycled bitmap can no longer be read.
        bmp.compress(Bitmap.CompressFormat.PNG, 100, output);
        if (needRecycle) {
            bmp.recycle();
        }
        byte[] result = output.toByteArray();
        try {
            output.close();
        } catch (Exception e) {
            e.printStackTrace();
        }
        return result;
    }

    /**
     * 保存bitmap為指定文件。
     * 
     * @param bmp
     *            bitmap 對象
     * @param filePath
     *            存儲路徑
     * @param fileName
     *            存儲文件名，格式：*.jpg,*.png
     * @param format
     *            圖片格式，jpeg、jpg = CompressFormat.JPEG PNG =
     *            CompressFormat.PNG
     * @return 返回傳入的文件名，null = 存儲失敗。
     */
    public static String saveBitmapAsFile(Bitmap bmp, String filePath, String fileName, Bitmap.CompressFormat format) {
        if (filePath == null || filePath.length() == 0) {
            return null;
        }
        if (fileName == null || fileName.length() == 0) {
            return null;
        }

        if (bmp == null || bmp.isRecycled()) {
            return null;
        }
        File file = null;
        String returnFilePath = null;

        // The parts are joined with no separator, so filePath must end with one, e.g.
        // "/sdcard/pics/" plus "a.png".
        String path = filePath + fileName;
        file = new File(path);
        try {
            // Any old file at this path is deleted first so the new image fully replaces it.
            if (file.exists()) {
                file.delete();
            }
            file.createNewFile();
        } catch (IOException e) {
            return null;
        }

        returnFilePath = file.getAbsolutePath();

        FileOutputStream fos = null;
        try {
            fos = new FileOutputStream(returnFilePath);
            if (fos != null) {
                // Quality 90 matters only for lossy formats such as JPEG; PNG ignores it.
                bmp.compress(format, 90, fos);
                fos.flush();
                fos.close();
            }

        } catch (FileNotFoundException e) {
            e.printStackTrace();
        } catch (IOException e) {
            e.printStackTrace();
        }
        // Returns the name as passed, not the absolute path built above.
        return fileName;
    }

    public static Bitmap scaleBitmap(Bitmap img, float w, float h) {
        if (img == null) {
            return null;
        }
        float width = img.getWidth();
        float height = img.getHeight();
        Matrix matrix = new Matrix();
        // w and h are target sizes in pixels turned into factors; e.g. a 200-wide image with w 50
        // scales by 0.25.
        float scaleWidth = (w / width);
        float scaleHeight = (h / height);
        matrix.postScale(scaleWidth, scaleHeight);
        Bitmap newBmp = Bitmap.createBitmap(img, 0, 0, (int) (width), (int) (height), matrix, true);
        return newBmp;
    }

    /**
     * 解析圖片的尺寸（寬、高）
     *
     * @param index 存放結果的鍵
     * @param param 含圖片路徑（path）的JSON字串
     */
    public static void computeBitmapsizeByPath(String index, String param) {
        BitmapFactory.Options options = new BitmapFactory.Options();
        // With inJustDecodeBounds set, decodeFile allocates no pixels and only fills outWidth and
        // outHeight, leaving them -1 if the file cannot be decoded.
        options.inJustDecodeBounds = true;
        // If param is not valid JSON, path stays empty and the image folder itself is decoded.
        String path = "";
        try {
            JSONObject obj = new JSONObject(param);
            if (obj != null) {
                path = obj.optString("path");
            }
        } catch (JSONException e) {
            e.printStackTrace();
        }
        BitmapFactory.decodeFile(Game.mGame.getImagePath() + File.separator + path, options);
        HashMap<String, Object> map = new HashMap<String, Object>();
        map.put("width", Integer.valueOf(options.outWidth));
        map.put("height", Integer.valueOf(options.outHeight));
        String jsStatement = new JsonUtil(map).toString();
        // The size JSON is stored with index as both of the first two arguments.
        AppActivity.dict_set_string(index, index, jsStatement);
    }
}
