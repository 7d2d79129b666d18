/*
 * Dims a view's background while it is pressed and restores it on release or cancel. One shared
 * listener from getInstance() serves every view, and it never consumes the touch.
 */
package com.lanveria.entity.common;

import android.graphics.Color;
import android.graphics.PorterDuff;
import android.graphics.drawable.Drawable;
import android.view.MotionEvent;
import android.view.View;

/**
 * 按鍵狀態修改器
 *
 * */
public class ButtonTouchStateListener implements View.OnTouchListener {
    private static ButtonTouchStateListener instance;

    private ButtonTouchStateListener() {

    }

    @SuppressWarnings("deprecation")
    @Override
    public boolean onTouch(View v, MotionEvent event) {
        final Drawable drawable = v.getBackground();
        if (drawable != null) {
            // mutate() gives this view its own drawable state, so the filter does not show on
            // other views that share the same background resource.
            if (SdkVersion.Above16()) {
                drawable.mutate();
            }
            switch (event.getAction()) {
                case MotionEvent.ACTION_DOWN:
                    // DST_IN keeps the background scaled by the filter's alpha of 100 out of 255,
                    // so it shows at about 39% opacity while held.
                    drawable.setColorFilter(Color.argb(100, 0, 0, 0), PorterDuff.Mode.DST_IN);
                    v.setBackgroundDrawable(drawable);
                    break;
                case MotionEvent.ACTION_UP:
                case MotionEvent.ACTION_CANCEL:
                    drawable.clearColorFilter();
                    v.setBackgroundDrawable(drawable);
                    break;
            }
        }
        // Returning false lets the view's own click handling still run.
        return false;
    }

    public static ButtonTouchStateListener getInstance() {
        if (instance == null) {
            instance = new ButtonTouchStateListener();
        }
        return instance;
    }
}
