package com.lanveria.customer.service.widget;

import android.content.Context;
import android.graphics.Color;
import android.graphics.drawable.GradientDrawable;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.TextView;

/**
 * 目标 View 右上角的红点/数字。setTargetView 把目标包进一个 FrameLayout,再把自己叠在上面。
 */
public class BadgeView extends TextView {

	private View target;

	public BadgeView(Context context) {
		super(context);
		setTextColor(Color.WHITE);
		setTextSize(10);
		setGravity(Gravity.CENTER);
		GradientDrawable dot = new GradientDrawable();
		dot.setShape(GradientDrawable.OVAL);
		dot.setColor(Color.RED);
		setBackgroundDrawable(dot);
		FrameLayout.LayoutParams params = new FrameLayout.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT,
				ViewGroup.LayoutParams.WRAP_CONTENT, Gravity.RIGHT | Gravity.TOP);
		setLayoutParams(params);
		setVisibility(View.GONE);
	}

	public void setTargetView(View view) {
		if (view == null || view == target) {
			return;
		}
		if (getParent() != null) {
			((ViewGroup) getParent()).removeView(this);
		}
		target = view;
		ViewGroup parent = (ViewGroup) view.getParent();
		if (parent == null) {
			return;
		}
		if (parent instanceof FrameLayout) {
			parent.addView(this);
			return;
		}
		int index = parent.indexOfChild(view);
		ViewGroup.LayoutParams params = view.getLayoutParams();
		parent.removeView(view);
		FrameLayout wrapper = new FrameLayout(getContext());
		parent.addView(wrapper, index, params);
		wrapper.addView(view, new FrameLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT,
				ViewGroup.LayoutParams.MATCH_PARENT));
		wrapper.addView(this);
	}

	/** -1 只显示一个点,不显示数字 */
	public BadgeView setBadgeCount(int count) {
		int size = (int) (8 * getResources().getDisplayMetrics().density);
		setText(count < 0 ? "" : String.valueOf(count));
		setMinWidth(size);
		setMinHeight(size);
		return this;
	}

	public BadgeView setPaddingRight(int right) {
		FrameLayout.LayoutParams params = (FrameLayout.LayoutParams) getLayoutParams();
		params.rightMargin = right;
		setLayoutParams(params);
		return this;
	}

	public BadgeView setPaddingTop(int top) {
		FrameLayout.LayoutParams params = (FrameLayout.LayoutParams) getLayoutParams();
		params.topMargin = top;
		setLayoutParams(params);
		return this;
	}

	public void setShow(boolean show) {
		setVisibility(show ? View.VISIBLE : View.GONE);
	}

	public boolean isShow() {
		return getVisibility() == View.VISIBLE;
	}
}
