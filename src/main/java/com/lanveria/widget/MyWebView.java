/*
 * A WebView with only the two-argument constructor, the one that layout inflation calls.
 */
package com.lanveria.widget;

import android.content.Context;
import android.util.AttributeSet;
import android.webkit.WebView;

/**
 * 活动弹窗里的 WebView, 由布局 huodong_pop 填充.
 */
public class MyWebView extends WebView {

	public MyWebView(Context context, AttributeSet attrs) {
		super(context, attrs);
	}
}
