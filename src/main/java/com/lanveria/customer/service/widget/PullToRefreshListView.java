package com.lanveria.customer.service.widget;

import android.content.Context;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.widget.ListView;

/**
 * 下拉刷新的列表:列表在顶部时向下拉过一定距离再松手,调用 OnRefreshListener.onRefresh;
 * 加载完后由调用方 onRefreshComplete。
 */
public class PullToRefreshListView extends ListView {

	/** 下拉超过这个距离(dp)松手才刷新 */
	private static final int PULL_DISTANCE_DP = 50;

	private OnRefreshListener mOnRefreshListener;

	private boolean mRefreshing;

	private float mDownY = -1;

	public PullToRefreshListView(Context context) {
		super(context);
	}

	public PullToRefreshListView(Context context, AttributeSet attrs) {
		super(context, attrs);
	}

	public PullToRefreshListView(Context context, AttributeSet attrs, int defStyle) {
		super(context, attrs, defStyle);
	}

	public void setOnRefreshListener(OnRefreshListener onRefreshListener) {
		mOnRefreshListener = onRefreshListener;
	}

	public void onRefreshComplete() {
		mRefreshing = false;
	}

	@Override
	public boolean onTouchEvent(MotionEvent event) {
		switch (event.getAction()) {
		case MotionEvent.ACTION_DOWN:
			mDownY = isAtTop() ? event.getY() : -1;
			break;
		case MotionEvent.ACTION_UP:
			float pull = event.getY() - mDownY;
			if (mDownY >= 0 && !mRefreshing && mOnRefreshListener != null
					&& pull > PULL_DISTANCE_DP * getResources().getDisplayMetrics().density) {
				mRefreshing = true;
				mOnRefreshListener.onRefresh();
			}
			mDownY = -1;
			break;
		case MotionEvent.ACTION_CANCEL:
			mDownY = -1;
			break;
		default:
			break;
		}
		return super.onTouchEvent(event);
	}

	private boolean isAtTop() {
		return getFirstVisiblePosition() == 0 && (getChildCount() == 0 || getChildAt(0).getTop() >= getPaddingTop());
	}

	public interface OnRefreshListener {
		public void onRefresh();
	}
}
