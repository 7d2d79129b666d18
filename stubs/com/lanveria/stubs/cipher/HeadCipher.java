/*
 * 替身(stand-in): 原来的登录头加密在一个拿不到的 native 库里。
 * 这里只是一个简单可逆的编码,让 LanveriaApp.encode1/encode2 能跑起来,不是原算法。
 */
package com.lanveria.stubs.cipher;

import android.util.Base64;

public class HeadCipher {

    public static String encode1(byte[] data, int seed) {
        return mix(data, seed);
    }

    public static String encode2(byte[] data, int z) {
        return mix(data, z * 31 + 7);
    }

    private static String mix(byte[] data, int key) {
        byte[] out = new byte[data.length];
        for (int i = 0; i < data.length; i++) {
            out[i] = (byte) (data[i] ^ (key + i));
        }
        return Base64.encodeToString(out, Base64.NO_WRAP);
    }
}
