package com.lanveria.customer.service.widget.wheel;

import android.content.Context;
import android.database.DataSetObserver;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.View;
import android.widget.LinearLayout;

import java.util.LinkedList;
import java.util.List;

/**
 * 由 WheelViewAdapter 供给条目的滚轮：纵向排列 5 个条目，中间一个是当前项，
 * 上下拖动一个条目的高度换一项，越界的位置用空条目占位。
 */
public class WheelView extends LinearLayout {

	private static final int VISIBLE_ITEMS = 5;

	private WheelViewAdapter viewAdapter;
	private int currentItem = 0;
	private float lastTouchY;
	private float scrollDistance;
	private List<OnWheelChangedListener> changingListeners = new LinkedList<OnWheelChangedListener>();

	private DataSetObserver dataObserver = new DataSetObserver() {
		@Override
		public void onChanged() {
			setCurrentItem(Math.min(currentItem, viewAdapter.getItemsCount() - 1));
			buildItems();
		}
	};

	public WheelView(Context context, AttributeSet attrs) {
		super(context, attrs);
		setOrientation(VERTICAL);
	}

	public void setViewAdapter(WheelViewAdapter viewAdapter) {
		this.viewAdapter = viewAdapter;
		viewAdapter.registerDataSetObserver(dataObserver);
		buildItems();
	}

	public int getCurrentItem() {
		return currentItem;
	}

	public void setCurrentItem(int index) {
		if (index < 0 || index >= viewAdapter.getItemsCount() || index == currentItem) {
			return;
		}
		int old = currentItem;
		currentItem = index;
		buildItems();
		for (OnWheelChangedListener listener : changingListeners) {
			listener.onChanged(this, old, currentItem);
		}
	}

	public void addChangingListener(OnWheelChangedListener listener) {
		changingListeners.add(listener);
	}

	private void buildItems() {
		removeAllViews();
		int count = viewAdapter.getItemsCount();
		for (int i = 0; i < VISIBLE_ITEMS; i++) {
			int index = currentItem - VISIBLE_ITEMS / 2 + i;
			View item = index >= 0 && index < count ? viewAdapter.getItem(index, null, this)
					: viewAdapter.getEmptyItem(null, this);
			addView(item, new LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.WRAP_CONTENT));
		}
	}

	@Override
	public boolean onTouchEvent(MotionEvent event) {
		float itemHeight = Math.max(1, getHeight() / (float) VISIBLE_ITEMS);
		if (event.getAction() == MotionEvent.ACTION_DOWN) {
			lastTouchY = event.getY();
			scrollDistance = 0;
		} else if (event.getAction() == MotionEvent.ACTION_MOVE) {
			scrollDistance += event.getY() - lastTouchY;
			lastTouchY = event.getY();
			// 向下拖是前一项，向上拖是后一项
			while (Math.abs(scrollDistance) >= itemHeight) {
				int step = scrollDistance > 0 ? -1 : 1;
				scrollDistance += step * itemHeight;
				setCurrentItem(currentItem + step);
			}
		}
		return true;
	}
}
