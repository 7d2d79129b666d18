/*
 * Bottom-anchored dialog with five wheels (year, month, day, hour, minute) that start at the
 * current moment. Each wheel's position is an index into a NumericAdapter range, and getSelected
 * turns the indices back into a Calendar. Changes to year or month reach onChanged, which resizes
 * the day wheel's range. The confirm button hands the chosen Date to the listener and closes the
 * dialog.
 */
package com.lanveria.customer.service.complain;

import android.app.Activity;
import android.app.AlertDialog;
import android.database.DataSetObserver;
import android.os.Bundle;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.widget.TextView;

import com.lanveria.customer.service.R;
import com.lanveria.customer.service.widget.wheel.OnWheelChangedListener;
import com.lanveria.customer.service.widget.wheel.WheelView;
import com.lanveria.customer.service.widget.wheel.WheelViewAdapter;

import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;
import java.util.List;

/**
 * 底部弹出的年、月、日、时、分滚轮，初值为现在。确定时把选中的时间交给监听，是否在未来由调用方判断。
 */
public class LanveriaDateTimePicker extends AlertDialog implements View.OnClickListener, OnWheelChangedListener {
	private Activity mActivity;
	private DatePickerListener mListener;
	private WheelView mYear, mMonth, mDay, mHour, mMinute;
	private NumericAdapter mDayAdapter;
	/**
	 * The year shown at year-wheel index 0; onCreate sets it to ten years before now, so index 10
	 * is the current year.
	 */
	private int mFirstYear;

	public LanveriaDateTimePicker(Activity activity, DatePickerListener listener) {
		super(activity, R.style.lanveria_kefu_dialog);
		this.mActivity = activity;
		this.mListener = listener;
	}

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.lanveria_kefu_dialog_date_time_picker);
		WindowManager.LayoutParams params = getWindow().getAttributes();
		// Pins the dialog to the bottom at full width, with the picker's window animation.
		params.gravity = Gravity.BOTTOM;
		params.windowAnimations = R.style.lanveria_kefu_timer_picker;
		params.width = WindowManager.LayoutParams.MATCH_PARENT;
		params.height = WindowManager.LayoutParams.WRAP_CONTENT;
		getWindow().setAttributes(params);
		setCanceledOnTouchOutside(true);
		findViewById(R.id.lanveria_kefu_dialog_picker_ok_btn).setOnClickListener(this);

		Calendar now = Calendar.getInstance();
		mFirstYear = now.get(Calendar.YEAR) - 10;
		// The range runs from ten years back through the current year, eleven entries, starting at
		// index 10, the current year.
		mYear = initWheel(R.id.lanveria_kefu_picker_year, new NumericAdapter(mFirstYear, mFirstYear + 10), 10);
		// The index equals Calendar.MONTH (0 to 11), while the label shows index plus one, so
		// March is index 2 shown as "03".
		mMonth = initWheel(R.id.lanveria_kefu_picker_month, new NumericAdapter(1, 12), now.get(Calendar.MONTH));
		mDayAdapter = new NumericAdapter(1, now.getActualMaximum(Calendar.DAY_OF_MONTH));
		// The day index is the day minus one: the 15th is index 14.
		mDay = initWheel(R.id.lanveria_kefu_picker_day, mDayAdapter, now.get(Calendar.DAY_OF_MONTH) - 1);
		mHour = initWheel(R.id.lanveria_kefu_picker_hour, new NumericAdapter(0, 23), now.get(Calendar.HOUR_OF_DAY));
		mMinute = initWheel(R.id.lanveria_kefu_picker_minute, new NumericAdapter(0, 59), now.get(Calendar.MINUTE));
		// Only year and month affect the number of days; hour and minute need no listener.
		mYear.addChangingListener(this);
		mMonth.addChangingListener(this);
	}

	private WheelView initWheel(int id, NumericAdapter adapter, int current) {
		WheelView wheel = (WheelView) findViewById(id);
		wheel.setViewAdapter(adapter);
		wheel.setCurrentItem(current);
		return wheel;
	}

	private Calendar getSelected(int day) {
		Calendar calendar = Calendar.getInstance();
		// clear() zeroes seconds and milliseconds, so the result carries only the picked fields.
		calendar.clear();
		// The month index is passed straight through because it is already zero-based.
		calendar.set(mFirstYear + mYear.getCurrentItem(), mMonth.getCurrentItem(), day,
				mHour.getCurrentItem(), mMinute.getCurrentItem());
		return calendar;
	}

	/**
	 * 年或月变了，日的范围跟着变
	 */
	@Override
	public void onChanged(WheelView wheel, int oldValue, int newValue) {
		// Day 1 exists in every month, so it works as an anchor. Picking February 2024 sets the
		// day range to 1..29, and switching to March restores 31.
		mDayAdapter.setMax(getSelected(1).getActualMaximum(Calendar.DAY_OF_MONTH));
	}

	@Override
	public void onClick(View v) {
		if (mListener != null) {
			// Adds one back to the day index. With year index 10, month index 2 and day index 14,
			// this yields March 15 of the current year at the chosen hour and minute.
			mListener.getDate(getSelected(mDay.getCurrentItem() + 1).getTime());
		}
		dismiss();
	}

	public interface DatePickerListener {
		public void getDate(Date date);
	}

	/**
	 * min..max 的两位数字条目
	 */
	private class NumericAdapter implements WheelViewAdapter {
		/**
		 * max changes through setMax; min stays fixed.
		 */
		private int min, max;
		private List<DataSetObserver> observers = new ArrayList<DataSetObserver>();

		NumericAdapter(int min, int max) {
			this.min = min;
			this.max = max;
		}

		void setMax(int max) {
			this.max = max;
			for (DataSetObserver observer : observers) {
				// Registered observers (the wheels) are told the item count changed.
				observer.onChanged();
			}
		}

		@Override
		public int getItemsCount() {
			// The range is inclusive: 1..12 gives 12 items and 0..59 gives 60.
			return max - min + 1;
		}

		@Override
		public View getItem(int index, View cachedView, ViewGroup parent) {
			TextView item = (TextView) getEmptyItem(cachedView, parent);
			// Two-digit labels: index 5 in 0..59 shows "05".
			item.setText(String.format("%02d", min + index));
			return item;
		}

		@Override
		public View getEmptyItem(View cachedView, ViewGroup parent) {
			// Reuses a recycled TextView when given one; any other cached view is replaced by a
			// new TextView.
			TextView item = cachedView instanceof TextView ? (TextView) cachedView : new TextView(mActivity);
			item.setGravity(Gravity.CENTER);
			item.setTextSize(18);
			item.setPadding(0, 12, 0, 12);
			item.setText("");
			return item;
		}

		@Override
		public void registerDataSetObserver(DataSetObserver observer) {
			observers.add(observer);
		}

		@Override
		public void unregisterDataSetObserver(DataSetObserver observer) {
			observers.remove(observer);
		}
	}
}
