/*
 * Collects three 1-to-5 heart ratings and submits them, then closes with a result for the caller.
 * Each of three rows has five heart buttons. All fifteen hearts are kept in one list in row order,
 * and a click is mapped to a row offset and a heart position. The ratings start at 5 with every
 * heart filled. The submit button packs the three scores into an IMUserRateDomain and sends them
 * through the upload helper of BaseActivity.getChatContext(). Once the request answers or fails,
 * the activity returns result 4097. The hardware back key returns 4098 instead.
 */
package com.lanveria.customer.service.activity;

import android.app.Activity;
import android.app.ProgressDialog;
import android.content.Intent;
import android.os.Bundle;
import android.util.Log;
import android.view.KeyEvent;
import android.view.View;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.lanveria.customer.service.R;
import com.lanveria.customer.service.bean.IMUserRateDomain;
import com.lanveria.customer.service.main.Constant;
import com.lanveria.customer.service.main.LanveriaConversation;
import com.lanveria.customer.service.okhttp.callback.StringCallback;

import java.util.ArrayList;
import java.util.List;

import okhttp3.Call;

import org.json.JSONObject;

/**
 * One click listener serves the fifteen hearts and the submit button, so onClick tells them apart
 * by parent layout and view id.
 */
public class IMRateActivity extends Activity implements View.OnClickListener {
	private RelativeLayout speed_layout;
	private ImageButton speed_layout_rateBtn_1;
	private ImageButton speed_layout_rateBtn_2;
	private ImageButton speed_layout_rateBtn_3;
	private ImageButton speed_layout_rateBtn_4;
	private ImageButton speed_layout_rateBtn_5;
	private RelativeLayout attitude_layout;
	private ImageButton attitude_layout_rateBtn_1;
	private ImageButton attitude_layout_rateBtn_2;
	private ImageButton attitude_layout_rateBtn_3;
	private ImageButton attitude_layout_rateBtn_4;
	private ImageButton attitude_layout_rateBtn_5;
	private RelativeLayout feel_layout;
	private ImageButton feel_layout_rateBtn_1;
	private ImageButton feel_layout_rateBtn_2;
	private ImageButton feel_layout_rateBtn_3;
	private ImageButton feel_layout_rateBtn_4;
	private ImageButton feel_layout_rateBtn_5;
	/**
	 * Holds the hearts in order: indices 0-4 are the speed row, 5-9 the attitude row and 10-14 the
	 * feel row. onClick's offset arithmetic depends on this order.
	 */
	private List<ImageButton> rateBtns;
	/**
	 * Offset of the clicked row's first heart in rateBtns: 0, 5 or 10. It is rewritten on every
	 * click.
	 */
	private int selected_index = 0;
	/**
	 * Current score per row (speed, attitude, feel), each 1 to 5. It starts at 5 to match the
	 * all-filled hearts drawn by defaultRate.
	 */
	private int[] rateRecord = new int[] { 5, 5, 5 };

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.lanveria_kefu_activity_kfrate);
		// The three row layouts must be found before initLayoutHeart, which looks up each row's
		// hearts inside them.
		speed_layout = (RelativeLayout) findViewById(R.id.lanveria_kefu_rate_speed_heart);
		attitude_layout = (RelativeLayout) findViewById(R.id.lanveria_kefu_rate_attitude_heart);
		feel_layout = (RelativeLayout) findViewById(R.id.lanveria_kefu_rate_feel_heart);
		// The submit button shares this listener, so its id is handled as the last branch of
		// onClick.
		findViewById(R.id.lanveria_kefu_rate_submit).setOnClickListener(this);
		initTitle();
		// initLayoutHeart must run before defaultRate, because it creates and fills rateBtns.
		initLayoutHeart();
		defaultRate();
	}

	/**
	 * Draws every heart as selected, matching the initial score of 5 in every row of rateRecord.
	 */
	private void defaultRate() {
		for (ImageButton v : rateBtns) {
			v.setImageResource(R.drawable.lanveria_kefu_rate_heart_selected);
		}
	}

	/**
	 * All three rows reuse the same five heart ids. Each button is therefore found inside its own
	 * row layout rather than the whole window.
	 */
	private void initLayoutHeart() {
		rateBtns = new ArrayList<ImageButton>();
		speed_layout_rateBtn_1 = (ImageButton) speed_layout.findViewById(R.id.lanveria_kefu_rate_heart1);
		speed_layout_rateBtn_2 = (ImageButton) speed_layout.findViewById(R.id.lanveria_kefu_rate_heart2);
		speed_layout_rateBtn_3 = (ImageButton) speed_layout.findViewById(R.id.lanveria_kefu_rate_heart3);
		speed_layout_rateBtn_4 = (ImageButton) speed_layout.findViewById(R.id.lanveria_kefu_rate_heart4);
		speed_layout_rateBtn_5 = (ImageButton) speed_layout.findViewById(R.id.lanveria_kefu_rate_heart5);
		attitude_layout_rateBtn_1 = (ImageButton) attitude_layout.findViewById(R.id.lanveria_kefu_rate_heart1);
		attitude_layout_rateBtn_2 = (ImageButton) attitude_layout.findViewById(R.id.lanveria_kefu_rate_heart2);
		attitude_layout_rateBtn_3 = (ImageButton) attitude_layout.findViewById(R.id.lanveria_kefu_rate_heart3);
		attitude_layout_rateBtn_4 = (ImageButton) attitude_layout.findViewById(R.id.lanveria_kefu_rate_heart4);
		attitude_layout_rateBtn_5 = (ImageButton) attitude_layout.findViewById(R.id.lanveria_kefu_rate_heart5);
		feel_layout_rateBtn_1 = (ImageButton) feel_layout.findViewById(R.id.lanveria_kefu_rate_heart1);
		feel_layout_rateBtn_2 = (ImageButton) feel_layout.findViewById(R.id.lanveria_kefu_rate_heart2);
		feel_layout_rateBtn_3 = (ImageButton) feel_layout.findViewById(R.id.lanveria_kefu_rate_heart3);
		feel_layout_rateBtn_4 = (ImageButton) feel_layout.findViewById(R.id.lanveria_kefu_rate_heart4);
		feel_layout_rateBtn_5 = (ImageButton) feel_layout.findViewById(R.id.lanveria_kefu_rate_heart5);
		speed_layout_rateBtn_1.setOnClickListener(this);
		speed_layout_rateBtn_2.setOnClickListener(this);
		speed_layout_rateBtn_3.setOnClickListener(this);
		speed_layout_rateBtn_4.setOnClickListener(this);
		speed_layout_rateBtn_5.setOnClickListener(this);
		attitude_layout_rateBtn_1.setOnClickListener(this);
		attitude_layout_rateBtn_2.setOnClickListener(this);
		attitude_layout_rateBtn_3.setOnClickListener(this);
		attitude_layout_rateBtn_4.setOnClickListener(this);
		attitude_layout_rateBtn_5.setOnClickListener(this);
		feel_layout_rateBtn_1.setOnClickListener(this);
		feel_layout_rateBtn_2.setOnClickListener(this);
		feel_layout_rateBtn_3.setOnClickListener(this);
		feel_layout_rateBtn_4.setOnClickListener(this);
		feel_layout_rateBtn_5.setOnClickListener(this);
		// The insertion order fixes the row offsets 0, 5 and 10 used by onClick.
		rateBtns.add(speed_layout_rateBtn_1);
		rateBtns.add(speed_layout_rateBtn_2);
		rateBtns.add(speed_layout_rateBtn_3);
		rateBtns.add(speed_layout_rateBtn_4);
		rateBtns.add(speed_layout_rateBtn_5);
		rateBtns.add(attitude_layout_rateBtn_1);
		rateBtns.add(attitude_layout_rateBtn_2);
		rateBtns.add(attitude_layout_rateBtn_3);
		rateBtns.add(attitude_layout_rateBtn_4);
		rateBtns.add(attitude_layout_rateBtn_5);
		rateBtns.add(feel_layout_rateBtn_1);
		rateBtns.add(feel_layout_rateBtn_2);
		rateBtns.add(feel_layout_rateBtn_3);
		rateBtns.add(feel_layout_rateBtn_4);
		rateBtns.add(feel_layout_rateBtn_5);
	}

	@Override
	public void onClick(View v) {
		// The row is found by comparing the clicked view's direct parent with each row layout. A
		// heart nested deeper than one level would fail both tests and fall through to the feel
		// row.
		if (v.getParent() == speed_layout) {
			selected_index = 0;
		} else if (v.getParent() == attitude_layout) {
			selected_index = 5;
		} else {
			// Any view that is not in the first two rows lands here, including the submit button.
			// The submit branch never reads the offset, so that is harmless.
			selected_index = 10;
		}
		// The heart id says how many hearts to fill, starting from the row offset. Example: heart3
		// in the attitude row gives offset 5. Hearts 5, 6 and 7 become selected, 8 and 9
		// unselected, and rateRecord[5 / 5], which is rateRecord[1], becomes 3.
		int viewId = v.getId();
		if (viewId == R.id.lanveria_kefu_rate_heart1) {
			rateBtns.get(selected_index).setImageResource(R.drawable.lanveria_kefu_rate_heart_selected);
			rateBtns.get(selected_index + 1).setImageResource(R.drawable.lanveria_kefu_rate_heart_unselected);
			rateBtns.get(selected_index + 2).setImageResource(R.drawable.lanveria_kefu_rate_heart_unselected);
			rateBtns.get(selected_index + 3).setImageResource(R.drawable.lanveria_kefu_rate_heart_unselected);
			rateBtns.get(selected_index + 4).setImageResource(R.drawable.lanveria_kefu_rate_heart_unselected);
			// Dividing the offset by 5 turns 0, 5 or 10 into row index 0, 1 or 2.
			rateRecord[selected_index / 5] = 1;
		} else if (viewId == R.id.lanveria_kefu_rate_heart2) {
			rateBtns.get(selected_index).setImageResource(R.drawable.lanveria_kefu_rate_heart_selected);
			rateBtns.get(selected_index + 1).setImageResource(R.drawable.lanveria_kefu_rate_heart_selected);
			rateBtns.get(selected_index + 2).setImageResource(R.drawable.lanveria_kefu_rate_heart_unselected);
			rateBtns.get(selected_index + 3).setImageResource(R.drawable.lanveria_kefu_rate_heart_unselected);
			rateBtns.get(selected_index + 4).setImageResource(R.drawable.lanveria_kefu_rate_heart_unselected);
			rateRecord[selected_index / 5] = 2;
		} else if (viewId == R.id.lanveria_kefu_rate_heart3) {
			rateBtns.get(selected_index).setImageResource(R.drawable.lanveria_kefu_rate_heart_selected);
			rateBtns.get(selected_index + 1).setImageResource(R.drawable.lanveria_kefu_rate_heart_selected);
			rateBtns.get(selected_index + 2).setImageResource(R.drawable.lanveria_kefu_rate_heart_selected);
			rateBtns.get(selected_index + 3).setImageResource(R.drawable.lanveria_kefu_rate_heart_unselected);
			rateBtns.get(selected_index + 4).setImageResource(R.drawable.lanveria_kefu_rate_heart_unselected);
			rateRecord[selected_index / 5] = 3;
		} else if (viewId == R.id.lanveria_kefu_rate_heart4) {
			rateBtns.get(selected_index).setImageResource(R.drawable.lanveria_kefu_rate_heart_selected);
			rateBtns.get(selected_index + 1).setImageResource(R.drawable.lanveria_kefu_rate_heart_selected);
			rateBtns.get(selected_index + 2).setImageResource(R.drawable.lanveria_kefu_rate_heart_selected);
			rateBtns.get(selected_index + 3).setImageResource(R.drawable.lanveria_kefu_rate_heart_selected);
			rateBtns.get(selected_index + 4).setImageResource(R.drawable.lanveria_kefu_rate_heart_unselected);
			rateRecord[selected_index / 5] = 4;
		} else if (viewId == R.id.lanveria_kefu_rate_heart5) {
			rateBtns.get(selected_index).setImageResource(R.drawable.lanveria_kefu_rate_heart_selected);
			rateBtns.get(selected_index + 1).setImageResource(R.drawable.lanveria_kefu_rate_heart_selected);
			rateBtns.get(selected_index + 2).setImageResource(R.drawable.lanveria_kefu_rate_heart_selected);
			rateBtns.get(selected_index + 3).setImageResource(R.drawable.lanveria_kefu_rate_heart_selected);
			rateBtns.get(selected_index + 4).setImageResource(R.drawable.lanveria_kefu_rate_heart_selected);
			rateRecord[selected_index / 5] = 5;
		} else if (viewId == R.id.lanveria_kefu_rate_submit) {
			// The three scores map by position to respond, attitude and experience ratings.
			IMUserRateDomain domain = new IMUserRateDomain();
			domain.setRespond_rating(rateRecord[0]);
			domain.setAttitude_rating(rateRecord[1]);
			domain.setExperience_rating(rateRecord[2]);
			// The chat activity supplies both the string resource for the dialog and the helper
			// that sends the request.
			final BaseActivity chatContext = BaseActivity.getChatContext();
			// The dialog is indeterminate and not cancelable. It stays on screen until one of the
			// callbacks closes it.
			final ProgressDialog myDialog = ProgressDialog.show(this, "",
					chatContext.getResources().getString(R.string.lanveria_kefu_submiting), true, false);
			StringCallback callback = new StringCallback() {

				@Override
				public void onResponse(String response) {
					Log.d("IMFileUploadHelper", "IMRateActivity submitUserRating onResponse:" + response);
					// The dialog is closed before parsing, so it goes away even if the response is
					// not valid JSON.
					myDialog.cancel();
					try {
						JSONObject jobj = new JSONObject(response);
						// A missing or non-numeric "code" reads as -1, so only an explicit 0 is
						// logged as success.
						int code = jobj.optInt("code", -1);
						String desc = jobj.optString("desc");
						Log.d("IMFileUploadHelper", "IMRateActivity submitUserRating onResponse desc:" + desc);
						if (code == 0) {
							Log.d("IMFileUploadHelper", "IMRateActivity submitUserRating success");
						}
					} catch (Exception e) {
						Log.d("IMFileUploadHelper", "Exception:" + e.getMessage());
					} finally {
						// Because this runs in finally, the activity closes whether the reply
						// parses, reports failure or throws.
						logout(chatContext);
					}
				}

				@Override
				public void onError(Call call, Exception e) {
					Log.d("IMFileUploadHelper", "IMRateActivity onError submitUserRating onError:" + e);
					myDialog.dismiss();
					// A failed request ends the same way as a successful one, with result 4097 and
					// the activity finished.
					logout(chatContext);
				}

			};
			chatContext.getFileUploadHelper().submitUserRating(domain, callback);
		}
	}

	/**
	 * Passes the caller's LOGOUT_END_TYPE extra back unchanged. It defaults to LOGOUT_TYPE_USER
	 * when the launching intent did not carry it.
	 */
	private void logout(BaseActivity chatContext) {
		Log.d("IMFileUploadHelper", "IMRateActivity logout chatContext" + chatContext);
		Intent intent = new Intent().putExtra(Constant.LOGOUT_END_TYPE, getIntent().getIntExtra(Constant.LOGOUT_END_TYPE, Constant.LOGOUT_TYPE_USER));
		// 4097 is also the code that back(View) sets, so the caller cannot tell a submitted rating
		// from the title-bar back action by code alone.
		setResult(4097, intent);
		finish();
	}

	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event) {
		// Only the back key sets a result. It uses 4098 so the caller can tell it apart from the
		// 4097 paths.
		if (keyCode == KeyEvent.KEYCODE_BACK) {
			Intent intent = new Intent().putExtra(Constant.LOGOUT_END_TYPE, getIntent().getIntExtra(Constant.LOGOUT_END_TYPE, Constant.LOGOUT_TYPE_USER));
			setResult(4098, intent);
			finish();
		}
		// false is returned for every key, the back key included.
		return false;
	}

	/**
	 * Public and taking a View, so it can be bound as a click handler. It returns the same
	 * forwarded extra and the 4097 code as logout.
	 */
	public void back(View v) {
		Intent intent = new Intent().putExtra(Constant.LOGOUT_END_TYPE, getIntent().getIntExtra(Constant.LOGOUT_END_TYPE, Constant.LOGOUT_TYPE_USER));
		setResult(4097, intent);
		finish();
	}

	/**
	 * 初始化标题栏
	 */
	private void initTitle() {
		View rootView = findViewById(R.id.lanveria_kefu_top_title_backbar);
		ImageView mBackBtn = (ImageView) rootView.findViewById(R.id.lanveria_kefu_top_title_back_btn);
		TextView mBackName = (TextView) rootView.findViewById(R.id.lanveria_kefu_top_title_back_txt);
		TextView mTitle = (TextView) rootView.findViewById(R.id.lanveria_kefu_top_title_name);
		// The VIP flag picks the bar background, back icon, back-text color, title string and
		// title color together.
		boolean isVIP = LanveriaConversation.getInstance(this).isVIP();
		rootView.setBackgroundColor(getResources().getColor(
				isVIP ? R.color.lanveria_kefu_top_bar_vip_bg : R.color.lanveria_kefu_top_bar_normal_bg));
		mBackBtn.setBackgroundResource(
				isVIP ? R.drawable.lanveria_kefu_title_vip_back : R.drawable.lanveria_kefu_title_normal_back);
		mBackName.setTextColor(isVIP ? 0xfff4c392 : 0xffffffff);
		mTitle.setText(
				getResources().getString(isVIP ? R.string.lanveria_kefu_chat_vip_title : R.string.lanveria_kefu_chat_normal_title));
		// Draws the title in synthetic bold through its Paint.
		mTitle.getPaint().setFakeBoldText(true);
		mTitle.setTextColor(!isVIP ? 0xffffffff : 0xfff4c392);
	}
}
