/*
 * Dialog anchored at the bottom that shows a wheel of five inform category labels. When OK is
 * tapped it hands the selected label text to an InformTypePickerListener and closes. show() first
 * hides the activity's soft keyboard. onCreate inflates the layout, binds views and then fills the
 * wheel, in that order because the wheel must be found before data can be set on it.
 */
package com.lanveria.customer.service.inform;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.os.Bundle;
import android.view.Gravity;
import android.view.View;
import android.view.WindowManager;
import android.view.inputmethod.InputMethodManager;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.lanveria.customer.service.R;
import com.lanveria.customer.service.widget.WheelView;

import java.util.ArrayList;

public class LanveriaKefuInformTypePicker extends AlertDialog implements
		View.OnClickListener {
	private Activity mActivity;
	private InformTypePickerListener mListener;
	private Button mBtnOK;
	private WheelView mInformTypeWheel;
	private TextView mInformPickerTip;

	/**
	 * This constructor sets no listener, so tapping OK only dismisses the dialog.
	 */
	public LanveriaKefuInformTypePicker(Activity activity, int theme) {
		super(activity, theme);
		this.mActivity = activity;
	}

	public LanveriaKefuInformTypePicker(Activity activity,
			InformTypePickerListener listener) {
		super(activity, R.style.lanveria_kefu_dialog);
		this.mListener = listener;
		this.mActivity = activity;
	}

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		// setContentView has to come before initView, whose findViewById calls return null without
		// the layout. initData in turn needs the mInformTypeWheel that initView assigns.
		super.onCreate(savedInstanceState);
		setContentView(R.layout.lanveria_kefu_dialog_inform_type_picker);
		initView();
		initData();
	}

	@Override
	public void show() {
		// If no view in the activity has focus, getCurrentFocus() is null. The resulting exception
		// is caught and printed, so the dialog is still shown.
		try {
			InputMethodManager im = (InputMethodManager) mActivity
					.getSystemService(Context.INPUT_METHOD_SERVICE);
			im.hideSoftInputFromWindow(mActivity.getCurrentFocus()
					.getWindowToken(), InputMethodManager.HIDE_NOT_ALWAYS);
		} catch (Exception e) {
			e.printStackTrace();
		}
		super.show();
	}

	private void initData() {
		mInformTypeWheel.setData(getWheelData());
	}

	/**
	 * Only five categories are listed, in resource order type1 to type5, so OTHER has no wheel
	 * entry and its label is never selected here.
	 */
	private ArrayList<String> getWheelData() {
		String type1 = mActivity.getResources().getString(
				R.string.lanveria_kefu_picker_dialog_inform_type1);
		String type2 = mActivity.getResources().getString(
				R.string.lanveria_kefu_picker_dialog_inform_type2);
		String type3 = mActivity.getResources().getString(
				R.string.lanveria_kefu_picker_dialog_inform_type3);
		String type4 = mActivity.getResources().getString(
				R.string.lanveria_kefu_picker_dialog_inform_type4);
		String type5 = mActivity.getResources().getString(
				R.string.lanveria_kefu_picker_dialog_inform_type5);
		ArrayList<String> list = new ArrayList<String>();
		list.add(type1);
		list.add(type2);
		list.add(type3);
		list.add(type4);
		list.add(type5);
		return list;
	}

	private void initView() {
		// The window is set to span the screen width at the bottom, sized to its content, using
		// the picker's animation style.
		WindowManager.LayoutParams params = getWindow().getAttributes();
		params.gravity = Gravity.BOTTOM;
		params.windowAnimations = R.style.lanveria_kefu_timer_picker;
		params.width = LinearLayout.LayoutParams.MATCH_PARENT;
		params.height = LinearLayout.LayoutParams.WRAP_CONTENT;
		getWindow().setAttributes(params);

		// Tapping outside closes the dialog without calling the listener.
		setCanceledOnTouchOutside(true);

		mInformTypeWheel = (WheelView) findViewById(R.id.lanveria_kefu_dialog_inform_type);
		mInformPickerTip = (TextView) findViewById(R.id.lanveria_kefu_dialog_picker_title);
		mBtnOK = (Button) findViewById(R.id.lanveria_kefu_dialog_picker_ok_btn);
		mBtnOK.setOnClickListener(this);
		mInformPickerTip.setText(R.string.lanveria_kefu_picker_dialog_inform_type_title);
	}

	/**
	 * Receives the label text as shown on the wheel, not a numeric code;
	 * LanveriaKefuInformType.transform(String) can map it back to a constant.
	 */
	public interface InformTypePickerListener {
		public void getType(String type);
	}

	@Override
	public void onClick(View v) {
		// The listener is called before dismiss(), and dismiss() runs even when no listener was
		// set.
		if (v.getId() == R.id.lanveria_kefu_dialog_picker_ok_btn) {
			if (null != mListener) {
				mListener.getType(mInformTypeWheel.getSelectedText());
			}
			dismiss();
		}

	}
}
