/*
 * Shows a toast right away with the given text and duration, one call per message.
 */
package com.lanveria.customer.service.main;

import android.content.Context;
import android.widget.Toast;

/**
 * 提示工具
 */
public class Notify {

    public static void toast(Context context, CharSequence text, int duration) {
        Toast.makeText(context, text, duration).show();
    }
}
