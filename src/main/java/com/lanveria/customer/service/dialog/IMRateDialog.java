/*
 * Star-rating dialog with five star buttons, a comment field and three action buttons, all found
 * by resource name through IMResUtil. onCreate wires every button to this class and then
 * preselects five stars, so starSelected runs only after the buttons exist. A star tap fills stars
 * 1 through n and records n in starCount. The no-submit and cancel buttons dismiss the dialog, and
 * the back key shows a toast.
 */
package com.lanveria.customer.service.dialog;

import android.content.Context;
import android.os.Bundle;
import android.view.KeyEvent;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.Toast;

import com.lanveria.customer.service.utils.IMResUtil;

public class IMRateDialog extends IMBaseDialog implements View.OnClickListener {

	private Button btnRate1;
	private Button btnRate2;
	private Button btnRate3;
	private Button btnRate4;
	private Button btnRate5;

	private EditText editText;

	private String workGroupName;
	private String meName;
	private Boolean isClickMenu;
	private int starCount;

	/**
	 * Kept for the repeated IMResUtil lookups and for the toast.
	 */
	private Context mContext;

	public IMRateDialog(String workGroupName, String meName,
			Boolean isClickMenu, Context cnt) {
		// The layout id is looked up by name at run time and passed to IMBaseDialog, which sets it
		// as content before onCreate searches for the views.
		super(cnt, IMResUtil.getResofR(cnt).getLayout("lanveria_kefu_dialog_rate"));
		this.workGroupName = workGroupName;
		this.meName = meName;
		this.isClickMenu = isClickMenu;
		this.mContext = cnt;

		// starCount starts at 0, but onCreate raises it to 5 through starSelected when the dialog
		// is first created.
		starCount = 0;
	}

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		btnRate1 = (Button) findViewById(IMResUtil.getResofR(mContext).getId("appkefu_ratebtn_1"));
		btnRate1.setOnClickListener(this);

		btnRate2 = (Button) findViewById(IMResUtil.getResofR(mContext).getId("appkefu_ratebtn_2"));
		btnRate2.setOnClickListener(this);

		btnRate3 = (Button) findViewById(IMResUtil.getResofR(mContext).getId("appkefu_ratebtn_3"));
		btnRate3.setOnClickListener(this);

		btnRate4 = (Button) findViewById(IMResUtil.getResofR(mContext).getId("appkefu_ratebtn_4"));
		btnRate4.setOnClickListener(this);

		btnRate5 = (Button) findViewById(IMResUtil.getResofR(mContext).getId("appkefu_ratebtn_5"));
		btnRate5.setOnClickListener(this);

		editText = (EditText) findViewById(IMResUtil.getResofR(mContext).getId("appkefu_rate_comment_textedit"));

		findViewById(IMResUtil.getResofR(mContext).getId("appkefu_rate_comment_submit")).setOnClickListener(this);
		findViewById(IMResUtil.getResofR(mContext).getId("appkefu_rate_comment_nosub")).setOnClickListener(this);
		findViewById(IMResUtil.getResofR(mContext).getId("appkefu_rate_comment_cancel")).setOnClickListener(this);

		// The default rating is five stars; this call must stay after the button lookups, since
		// starSelected sets backgrounds on all five buttons.
		starSelected(5);
	}

	@Override
	public void onClick(View view) {
		int id = view.getId();

		// An if-else chain is used because ids fetched at run time are not constants and cannot be
		// switch labels.
		if (id == IMResUtil.getResofR(mContext).getId("appkefu_ratebtn_1")) {
			starSelected(1);
		} else if (id == IMResUtil.getResofR(mContext).getId("appkefu_ratebtn_2")) {
			starSelected(2);
		} else if (id == IMResUtil.getResofR(mContext).getId("appkefu_ratebtn_3")) {
			starSelected(3);
		} else if (id == IMResUtil.getResofR(mContext).getId("appkefu_ratebtn_4")) {
			starSelected(4);
		} else if (id == IMResUtil.getResofR(mContext).getId("appkefu_ratebtn_5")) {
			starSelected(5);
		} else if (id == IMResUtil.getResofR(mContext).getId("appkefu_rate_comment_submit")) {
			// 提交按钮不做处理
		} else if (id == IMResUtil.getResofR(mContext).getId("appkefu_rate_comment_nosub")) {
			this.dismiss();
		} else if (id == IMResUtil.getResofR(mContext).getId("appkefu_rate_comment_cancel")) {
			this.dismiss();
		}

	}

	/**
	 * Back only shows the hint toast; returning false without calling super reports the key as not
	 * handled by this method.
	 */
	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event) {

		if (keyCode == KeyEvent.KEYCODE_BACK) {
			Toast.makeText(mContext, IMResUtil.getResofR(mContext).getString("appkefu_rate_backkey_down"),
					Toast.LENGTH_LONG).show();
		}
		return false;

	}

	/**
	 * Records which as the rating, gives buttons 1 to which the selected star and the rest the
	 * unselected one; for which = 3, buttons 1-3 show selected and 4-5 unselected. A value outside
	 * 1 to 5 still updates starCount but leaves every background as it was.
	 */
	private void starSelected(int which) {
		this.starCount = which;
		if (which == 1) {
			btnRate1.setBackgroundResource(IMResUtil.getResofR(mContext).getDrawable("appkefu_star_selected"));
			btnRate2.setBackgroundResource(IMResUtil.getResofR(mContext).getDrawable("appkefu_star_unselected"));
			btnRate3.setBackgroundResource(IMResUtil.getResofR(mContext).getDrawable("appkefu_star_unselected"));
			btnRate4.setBackgroundResource(IMResUtil.getResofR(mContext).getDrawable("appkefu_star_unselected"));
			btnRate5.setBackgroundResource(IMResUtil.getResofR(mContext).getDrawable("appkefu_star_unselected"));
		} else if (which == 2) {
			btnRate1.setBackgroundResource(IMResUtil.getResofR(mContext).getDrawable("appkefu_star_selected"));
			btnRate2.setBackgroundResource(IMResUtil.getResofR(mContext).getDrawable("appkefu_star_selected"));
			btnRate3.setBackgroundResource(IMResUtil.getResofR(mContext).getDrawable("appkefu_star_unselected"));
			btnRate4.setBackgroundResource(IMResUtil.getResofR(mContext).getDrawable("appkefu_star_unselected"));
			btnRate5.setBackgroundResource(IMResUtil.getResofR(mContext).getDrawable("appkefu_star_unselected"));
		} else if (which == 3) {
			btnRate1.setBackgroundResource(IMResUtil.getResofR(mContext).getDrawable("appkefu_star_selected"));
			btnRate2.setBackgroundResource(IMResUtil.getResofR(mContext).getDrawable("appkefu_star_selected"));
			btnRate3.setBackgroundResource(IMResUtil.getResofR(mContext).getDrawable("appkefu_star_selected"));
			btnRate4.setBackgroundResource(IMResUtil.getResofR(mContext).getDrawable("appkefu_star_unselected"));
			btnRate5.setBackgroundResource(IMResUtil.getResofR(mContext).getDrawable("appkefu_star_unselected"));
		} else if (which == 4) {
			btnRate1.setBackgroundResource(IMResUtil.getResofR(mContext).getDrawable("appkefu_star_selected"));
			btnRate2.setBackgroundResource(IMResUtil.getResofR(mContext).getDrawable("appkefu_star_selected"));
			btnRate3.setBackgroundResource(IMResUtil.getResofR(mContext).getDrawable("appkefu_star_selected"));
			btnRate4.setBackgroundResource(IMResUtil.getResofR(mContext).getDrawable("appkefu_star_selected"));
			btnRate5.setBackgroundResource(IMResUtil.getResofR(mContext).getDrawable("appkefu_star_unselected"));
		} else if (which == 5) {
			btnRate1.setBackgroundResource(IMResUtil.getResofR(mContext).getDrawable("appkefu_star_selected"));
			btnRate2.setBackgroundResource(IMResUtil.getResofR(mContext).getDrawable("appkefu_star_selected"));
			btnRate3.setBackgroundResource(IMResUtil.getResofR(mContext).getDrawable("appkefu_star_selected"));
			btnRate4.setBackgroundResource(IMResUtil.getResofR(mContext).getDrawable("appkefu_star_selected"));
			btnRate5.setBackgroundResource(IMResUtil.getResofR(mContext).getDrawable("appkefu_star_selected"));
		}
	}
}
