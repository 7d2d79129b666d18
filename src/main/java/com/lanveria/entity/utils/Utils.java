/*
 * Converts dip to whole pixels, rounding to the nearest: 10 dip at density 1.5 gives 15.
 */
package com.lanveria.entity.utils;

import android.content.Context;

public class Utils {
    /** dip 转像素 */
    public static int formatDipToPx(Context context, int dip) {
        return (int) (dip * context.getResources().getDisplayMetrics().density + 0.5f);
    }
}
