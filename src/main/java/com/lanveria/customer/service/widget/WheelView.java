package com.lanveria.customer.service.widget;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.View;

import java.util.ArrayList;

/**
 * 简单的文字滚轮：上下拖动，松手停在最近的一项，中间一行是选中项。
 */
public class WheelView extends View {

	private static final int VISIBLE_ITEMS = 5;

	private ArrayList<String> mData = new ArrayList<String>();
	private int mSelected = 0;
	private float mOffset = 0;
	private float mLastY;
	private Paint mPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
	private float mItemHeight;

	public WheelView(Context context, AttributeSet attrs) {
		super(context, attrs);
		float density = context.getResources().getDisplayMetrics().density;
		mItemHeight = 40 * density;
		mPaint.setTextSize(18 * density);
		mPaint.setTextAlign(Paint.Align.CENTER);
	}

	public void setData(ArrayList<String> data) {
		mData = data;
		mSelected = 0;
		mOffset = 0;
		invalidate();
	}

	public String getSelectedText() {
		return mData.isEmpty() ? "" : mData.get(mSelected);
	}

	@Override
	protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
		setMeasuredDimension(getDefaultSize(getSuggestedMinimumWidth(), widthMeasureSpec),
				(int) (mItemHeight * VISIBLE_ITEMS));
	}

	@Override
	protected void onDraw(Canvas canvas) {
		float centerY = getHeight() / 2f;
		for (int i = 0; i < mData.size(); i++) {
			float y = centerY + (i - mSelected) * mItemHeight + mOffset;
			if (y < -mItemHeight || y > getHeight() + mItemHeight) {
				continue;
			}
			mPaint.setColor(i == mSelected ? 0xff333333 : 0xffaaaaaa);
			canvas.drawText(mData.get(i), getWidth() / 2f, y - (mPaint.descent() + mPaint.ascent()) / 2, mPaint);
		}
		mPaint.setColor(0xffdddddd);
		canvas.drawLine(0, centerY - mItemHeight / 2, getWidth(), centerY - mItemHeight / 2, mPaint);
		canvas.drawLine(0, centerY + mItemHeight / 2, getWidth(), centerY + mItemHeight / 2, mPaint);
	}

	@Override
	public boolean onTouchEvent(MotionEvent event) {
		switch (event.getAction()) {
			case MotionEvent.ACTION_DOWN:
				mLastY = event.getY();
				break;
			case MotionEvent.ACTION_MOVE:
				mOffset += event.getY() - mLastY;
				mLastY = event.getY();
				// 拖过半行就换到相邻的一项
				while (mOffset > mItemHeight / 2 && mSelected > 0) {
					mSelected--;
					mOffset -= mItemHeight;
				}
				while (mOffset < -mItemHeight / 2 && mSelected < mData.size() - 1) {
					mSelected++;
					mOffset += mItemHeight;
				}
				invalidate();
				break;
			default:
				mOffset = 0;
				invalidate();
				break;
		}
		return true;
	}
}
