/*
 * Draws text as a QR code bitmap with ZXing. QRCodeWriter produces a square BitMatrix of the
 * requested size, each bit becomes an opaque black or white pixel, and the pixel array becomes an
 * ARGB_8888 Bitmap.
 */
package com.lanveria.zxing;

import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Color;

import com.google.zxing.BarcodeFormat;
import com.google.zxing.WriterException;
import com.google.zxing.common.BitMatrix;
import com.google.zxing.qrcode.QRCodeWriter;

/**
 * 二维码：生成二维码图片；QR_CODE_DATA 是扫码结果的请求码。
 */
public class QrCodeProcess {
	/** 不与 1001-1003、1092、10000 重复 */
	public static final int QR_CODE_DATA = 1004;

	/** 把 content 画成 size x size 的黑白二维码，失败返回 null */
	public Bitmap createQRcode(String content, int size) {
		try {
			BitMatrix matrix = new QRCodeWriter().encode(content, BarcodeFormat.QR_CODE, size, size);
			// Row-major: pixel (x, y) goes to y * size + x. With size 200, x 3 and y 2 that is
			// 403, which matches the row width createBitmap assumes.
			int[] pixels = new int[size * size];
			for (int y = 0; y < size; y++) {
				for (int x = 0; x < size; x++) {
					pixels[y * size + x] = matrix.get(x, y) ? Color.BLACK : Color.WHITE;
				}
			}
			return Bitmap.createBitmap(pixels, size, size, Bitmap.Config.ARGB_8888);
		} catch (WriterException e) {
			e.printStackTrace();
			return null;
		}
	}

	/** 扫码结果：树里没有发起扫码的代码，这里没有要处理的结果 */
	public static void processQrcodeResult(Intent data) {
	}
}
