/*
 * Shows each local image path from the "imagePaths" string-array extra as a full-width picture,
 * stacked in a black, scrollable column. A tap on any image or on the background finishes the
 * activity. Without the extra, the screen is plain black and still closes on tap.
 */
package com.lanveria.customer.service.activity;

import android.app.Activity;
import android.graphics.Color;
import android.os.Bundle;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ScrollView;

import com.squareup.picasso.Picasso;

import java.io.File;

/**
 * 查看原图:全屏显示 imagePaths 里的本地图片,点一下关闭。
 */
public class LanveriaImageBrowser extends Activity implements View.OnClickListener {

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		ScrollView root = new ScrollView(this);
		root.setBackgroundColor(Color.BLACK);
		root.setFillViewport(true);
		LinearLayout images = new LinearLayout(this);
		images.setOrientation(LinearLayout.VERTICAL);
		root.addView(images);
		int width = getResources().getDisplayMetrics().widthPixels;
		String[] paths = getIntent().getStringArrayExtra("imagePaths");
		if (paths != null) {
			for (String path : paths) {
				ImageView image = new ImageView(this);
				image.setScaleType(ImageView.ScaleType.FIT_CENTER);
				image.setAdjustViewBounds(true);
				image.setOnClickListener(this);
				images.addView(image, new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT,
						ViewGroup.LayoutParams.WRAP_CONTENT));
				// A height of 0 lets Picasso keep the aspect ratio at screen width, and
				// onlyScaleDown leaves smaller images at their own size.
				Picasso.with(this).load(new File(path)).resize(width, 0).onlyScaleDown().into(image);
			}
		}
		root.setOnClickListener(this);
		setContentView(root);
	}

	@Override
	public void onClick(View v) {
		finish();
	}
}
