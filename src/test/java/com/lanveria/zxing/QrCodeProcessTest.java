/*
 * Checks the share QR feature end to end. createShareQr must write a PNG under the game's image
 * path and report it to Lua, named by the MD5 of the app's Play Store link. The bitmap from
 * createQRcode must also decode back to the same link with ZXing's reader.
 */
package com.lanveria.zxing;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.graphics.Bitmap;

import com.google.zxing.BinaryBitmap;
import com.google.zxing.RGBLuminanceSource;
import com.google.zxing.common.HybridBinarizer;
import com.google.zxing.qrcode.QRCodeReader;
import com.lanveria.activity.Game;
import com.lanveria.entity.encry.Md5;
import com.lanveria.stubs.engine.Start;

import java.io.File;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class QrCodeProcessTest {

    @Test
    public void createShareQrSavesTheStoreLinkQrImage() throws Exception {
        Start.start(null);
        String link = "https://play.google.com/store/apps/details?id=" + Game.mGame.getPackageName();
        // The expected name is Md5.hash of the link plus ".png", so any change to the link changes
        // the name.
        String name = Md5.hash(link) + ".png";
        String key = "com_lanveria_entity_login_PlatformManage_createShareQr";
        Start.lua("com.lanveria.entity.login.PlatformManage", "createShareQr", "{}", false);
        // The answer is stored under the key plus "_result" as JSON with result 1. Since await
        // matches this exact line, the field order matters.
        Start.await("dict_set_string " + key + " " + key + "_result {\"name\":\"" + name + "\",\"result\":\"1\"}");
        assertTrue(new File(Game.mGame.getImagePath() + name).isFile());

        // Decodes a fresh 120×120 code rather than the saved file, turning its ARGB pixels into
        // luminance for the reader.
        Bitmap qr = new QrCodeProcess().createQRcode(link, 120);
        int[] pixels = new int[120 * 120];
        qr.getPixels(pixels, 0, 120, 0, 0, 120, 120);
        BinaryBitmap image = new BinaryBitmap(new HybridBinarizer(new RGBLuminanceSource(120, 120, pixels)));
        assertEquals(link, new QRCodeReader().decode(image).getText());
    }
}
