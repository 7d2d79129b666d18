/*
 * Shows a five-heart rating screen, lets the user pick a score from 1 to 5, and submits that score
 * through the chat context's upload helper. onCreate styles the title bar, binds the hearts and
 * starts with all five selected, which matches the default score of 5. Tapping a heart repaints
 * the hearts up to it, shows that score's text and stores the score in rateRecord. The submit
 * button sends rateRecord together with the extras of the launching intent. On a server reply the
 * advise id is appended to the stored list of rated ids, the shared adapter is refreshed and the
 * screen closes; on a network error the screen closes without saving the id.
 */
package com.lanveria.customer.service.activity;

import android.app.Activity;
import android.app.ProgressDialog;
import android.os.Bundle;
import android.util.Log;
import android.view.KeyEvent;
import android.view.View;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.lanveria.customer.service.R;
import com.lanveria.customer.service.adapter.LanveriaKefuCommentExpandedAdapter;
import com.lanveria.customer.service.main.LanveriaConversation;
import com.lanveria.customer.service.okhttp.callback.StringCallback;
import com.lanveria.customer.service.utils.IMSharedPreferencesUtils;

import okhttp3.Call;

import org.json.JSONObject;

public class IMCommentRateActivity extends Activity implements View.OnClickListener{

	/**
	 * Starts at 5, so submitting without touching a heart sends 5, which matches the all-selected
	 * hearts drawn by defaultRate.
	 */
	private int rateRecord = 5;
	private RelativeLayout rate_layout;
	private ImageButton rateBtn_1;
	private ImageButton rateBtn_2;
	private ImageButton rateBtn_3;
	private ImageButton rateBtn_4;
	private ImageButton rateBtn_5;
	private TextView showContent;
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.lanveria_kefu_comment_kfrate);
		rate_layout = (RelativeLayout)findViewById(R.id.lanveria_kefu_rate_heart);
		findViewById(R.id.lanveria_kefu_rate_submit).setOnClickListener(this);
		initTitle();
		initLayoutHeart();
		// Must run after initLayoutHeart, because the buttons it repaints are only assigned there.
		defaultRate();
	}
	
	private void defaultRate(){
		rateBtn_1.setImageResource(R.drawable.lanveria_kefu_rate_heart_selected);
        rateBtn_2.setImageResource(R.drawable.lanveria_kefu_rate_heart_selected);
        rateBtn_3.setImageResource(R.drawable.lanveria_kefu_rate_heart_selected);
        rateBtn_4.setImageResource(R.drawable.lanveria_kefu_rate_heart_selected);
        rateBtn_5.setImageResource(R.drawable.lanveria_kefu_rate_heart_selected);
	}
	
	private void initLayoutHeart(){
		rateBtn_1 = (ImageButton)rate_layout.findViewById(R.id.lanveria_kefu_rate_heart1);
		rateBtn_2 = (ImageButton)rate_layout.findViewById(R.id.lanveria_kefu_rate_heart2);
		rateBtn_3 = (ImageButton)rate_layout.findViewById(R.id.lanveria_kefu_rate_heart3);
		rateBtn_4 = (ImageButton)rate_layout.findViewById(R.id.lanveria_kefu_rate_heart4);
		rateBtn_5 = (ImageButton)rate_layout.findViewById(R.id.lanveria_kefu_rate_heart5);
		// Looked up on the whole activity view rather than inside rate_layout.
		showContent = (TextView)findViewById(R.id.lanveria_kefu_rate_show); 
		rateBtn_1.setOnClickListener(this);
        rateBtn_2.setOnClickListener(this);
        rateBtn_3.setOnClickListener(this);
        rateBtn_4.setOnClickListener(this);
        rateBtn_5.setOnClickListener(this);
    }

	@Override
	public void onClick(View v) {
		// Each heart branch selects hearts 1 through n, unselects the rest, shows the text for n
		// and stores n. For example, tapping heart 3 leaves hearts 4 and 5 unselected and sets
		// rateRecord to 3.
		int id = v.getId();
		if (id == R.id.lanveria_kefu_rate_heart1) {
	        rateBtn_1.setImageResource(R.drawable.lanveria_kefu_rate_heart_selected);
	        rateBtn_2.setImageResource(R.drawable.lanveria_kefu_rate_heart_unselected);
	        rateBtn_3.setImageResource(R.drawable.lanveria_kefu_rate_heart_unselected);
	        rateBtn_4.setImageResource(R.drawable.lanveria_kefu_rate_heart_unselected);
	        rateBtn_5.setImageResource(R.drawable.lanveria_kefu_rate_heart_unselected);
	        showContent.setText(R.string.lanveria_kefu_rate_content1);
	        rateRecord = 1;
		}else if (id == R.id.lanveria_kefu_rate_heart2) {
	        rateBtn_1.setImageResource(R.drawable.lanveria_kefu_rate_heart_selected);
	        rateBtn_2.setImageResource(R.drawable.lanveria_kefu_rate_heart_selected);
	        rateBtn_3.setImageResource(R.drawable.lanveria_kefu_rate_heart_unselected);
	        rateBtn_4.setImageResource(R.drawable.lanveria_kefu_rate_heart_unselected);
	        rateBtn_5.setImageResource(R.drawable.lanveria_kefu_rate_heart_unselected);
	        showContent.setText(R.string.lanveria_kefu_rate_content2);
	        rateRecord = 2;
		}else if (id == R.id.lanveria_kefu_rate_heart3) {
	        rateBtn_1.setImageResource(R.drawable.lanveria_kefu_rate_heart_selected);
	        rateBtn_2.setImageResource(R.drawable.lanveria_kefu_rate_heart_selected);
	        rateBtn_3.setImageResource(R.drawable.lanveria_kefu_rate_heart_selected);
	        rateBtn_4.setImageResource(R.drawable.lanveria_kefu_rate_heart_unselected);
	        rateBtn_5.setImageResource(R.drawable.lanveria_kefu_rate_heart_unselected);
	        showContent.setText(R.string.lanveria_kefu_rate_content3);
	        rateRecord = 3;
		}else if (id == R.id.lanveria_kefu_rate_heart4) {
	        rateBtn_1.setImageResource(R.drawable.lanveria_kefu_rate_heart_selected);
	        rateBtn_2.setImageResource(R.drawable.lanveria_kefu_rate_heart_selected);
	        rateBtn_3.setImageResource(R.drawable.lanveria_kefu_rate_heart_selected);
	        rateBtn_4.setImageResource(R.drawable.lanveria_kefu_rate_heart_selected);
	        rateBtn_5.setImageResource(R.drawable.lanveria_kefu_rate_heart_unselected);
	        showContent.setText(R.string.lanveria_kefu_rate_content4);
	        rateRecord = 4;
		}else if (id == R.id.lanveria_kefu_rate_heart5) {
	        rateBtn_1.setImageResource(R.drawable.lanveria_kefu_rate_heart_selected);
	        rateBtn_2.setImageResource(R.drawable.lanveria_kefu_rate_heart_selected);
	        rateBtn_3.setImageResource(R.drawable.lanveria_kefu_rate_heart_selected);
	        rateBtn_4.setImageResource(R.drawable.lanveria_kefu_rate_heart_selected);
	        rateBtn_5.setImageResource(R.drawable.lanveria_kefu_rate_heart_selected);
	        showContent.setText(R.string.lanveria_kefu_rate_content5);
	        rateRecord = 5;
		}else if (id == R.id.lanveria_kefu_rate_submit) {
			// The launching extras supply the advise id and are also passed whole to the submit
			// call.
			final Bundle bundle = getIntent().getExtras();
			final int adviseId = bundle.getInt("advise_id");
			// The dialog text is read from the chat context's resources, so this relies on
			// getChatContext returning a live activity.
			final BaseActivity context = BaseActivity.getChatContext();
			// Indeterminate and not cancelable, so the dialog stays up until one of the callbacks
			// closes it.
			final ProgressDialog myDialog = ProgressDialog.show(IMCommentRateActivity.this, "", context.getResources().getString(
	                R.string.lanveria_kefu_submiting), true, false);
			StringCallback stringCallback = new StringCallback() {
				@Override
				public void onResponse(String response) {
					Log.d("IMFileUploadHelper",
							"IMRateActivity submitUserRating onResponse:"
									+ response);
					myDialog.cancel();
					try {
						// The inner try only logs a body that fails to parse. The outer finally
						// records the id and closes the screen whatever the reply says, even when
						// code is not 0.
						try {
							JSONObject data = new JSONObject(response);
							// A missing code reads as -1, so only an explicit 0 is logged as
							// success.
							int code = data.optInt("code", -1);
							String desc = data.optString("desc");
							Log.d("IMFileUploadHelper",
									"IMCommentRateActivity submitUserRating onResponse desc:"
											+ desc);
							if (code == 0) {
								Log.d("IMFileUploadHelper",
										"IMCommentRateActivity submitUserRating success");
							}
						} catch (Exception e) {
							Log.d("IMFileUploadHelper", "Exception:"
									+ e.getMessage());
						}
					} finally {
						savaMenuHistoryItemRatedNum(adviseId);
					}
				}

				@Override
				public void onError(Call call, Exception e) {
					Log.d("IMFileUploadHelper",
							"IMCommentRateActivity onError submitUserRating onError:"
									+ e);
					// The error path does not record the id, so the item can be rated again later.
					myDialog.dismiss();
					finish();
				}
			};
					context.getFileUploadHelper().submitUserCommentRating(rateRecord,
							bundle, stringCallback);
		}
	}
	
	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event) {
		if (keyCode == KeyEvent.KEYCODE_BACK) {
			finish();
		}
		// Returns false for every key, so no key event is reported as handled here.
		return false;
	};
	
	/**
	 * Takes a View so it can be wired as a click handler; it only closes the screen.
	 */
	public void back(View v) {
		finish();
	}

	//保存已评价的历史记录中的某一个
	private void savaMenuHistoryItemRatedNum(int adviseId) {
		// The stored value is a comma-separated list of advise ids that have already been rated.
		String contents = IMSharedPreferencesUtils.getCommentMessageScoreNums(IMCommentRateActivity.this);
		String adviseIds = "";
		// Appends the new id to the stored list. With "12,15" stored and adviseId 20 the result is
		// "12,15,20"; with an empty store it is just "20". An id that is already present is
		// appended again.
		if (!"".equals(contents)) {
			adviseIds = contents + ","
					+ adviseId;
		} else {
			adviseIds = adviseId + "";
		}
		IMSharedPreferencesUtils.saveCommentMessageRatedNums(IMCommentRateActivity.this,
				adviseIds);
		// Refreshes the list through the adapter's static instance, so the list screen can reflect
		// the newly rated item.
		LanveriaKefuCommentExpandedAdapter.mCommentExpandedAdapter.notifyDataSetChanged();
		// Finishing here, after the save, is the path that closes the screen once a reply has
		// arrived.
		finish();
	}
	/**
     * 初始化标题
     */
	private void initTitle() {
    	View title = findViewById(R.id.lanveria_kefu_top_title_backbar);
        ImageView mBackBtn = (ImageView) title.findViewById(R.id.lanveria_kefu_top_title_back_btn);
        TextView mBackName = (TextView) title.findViewById(R.id.lanveria_kefu_top_title_back_txt);
        TextView mTitle = (TextView) title.findViewById(R.id.lanveria_kefu_top_title_name);
        LanveriaConversation conversation = LanveriaConversation.getInstance(this);
        
        // The VIP flag picks the background color, the back icon and the text color 0xfff4c392;
        // otherwise the text is white.
        boolean isVIP = conversation.isVIP();
        title.setBackgroundColor(getResources().getColor(
        		isVIP ? R.color.lanveria_kefu_top_bar_vip_bg : R.color.lanveria_kefu_top_bar_normal_bg));
        mBackBtn.setBackgroundResource(isVIP ? R.drawable.lanveria_kefu_title_vip_back : R.drawable.lanveria_kefu_title_normal_back);
        mBackName.setTextColor(isVIP ? 0xfff4c392 : 0xffffffff);

        mTitle.setText(getResources().getString(R.string.lanveria_kefu_menu_bar_item3));
        // Bold is drawn by the paint, so it works without a bold typeface.
        mTitle.getPaint().setFakeBoldText(true);
        mTitle.setTextColor(!isVIP ? 0xffffffff : 0xfff4c392);
    }
}
