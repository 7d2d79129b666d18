/*
 * Shows the string from the intent extra "error" in a plain TextView inside a ScrollView, so a
 * long stack trace can be scrolled.
 */
package com.lanveria.made;

import android.app.Activity;
import android.os.Bundle;
import android.widget.ScrollView;
import android.widget.TextView;

/**
 * 调试版崩溃时显示 Debug 传来的堆栈(extra "error")
 */
public class ErrorActivity extends Activity {
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		TextView text = new TextView(this);
		text.setText(getIntent().getStringExtra("error"));
		ScrollView scroll = new ScrollView(this);
		scroll.addView(text);
		setContentView(scroll);
	}
}
