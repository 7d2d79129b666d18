/*
 * Adds nothing to AppVedioLowerDialog; the constructor passes context, theme, video path and
 * useDefault straight to it.
 */
package com.lanveria.made;

import android.app.Activity;

/**
 * SDK 14 及以上用的视频对话框，播放与结束回调同 AppVedioLowerDialog。
 */
public class AppVedioUpperDialog extends AppVedioLowerDialog {

    public AppVedioUpperDialog(Activity context, int theme, String vedioPath, boolean useDefault) {
        super(context, theme, vedioPath, useDefault);
    }
}
