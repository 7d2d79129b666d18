/*
 * Runs the client-role chat screen: a message list plus a bottom area that swaps between a text
 * input bar and a menu bar, with the keyboard, the voice button, a face grid and an attachment
 * panel taking turns below it. Typed text goes out through mHelper.publish, while camera and
 * gallery pictures come back in onActivityResult and go to mHelper.uploadFile. adapter, listView,
 * conversation and mHelper are inherited and shared with the base class. onCreate must bind views
 * in initView before setUpView attaches the adapter, and only then hides the menu buttons the user
 * config turns off. Faces sit in the text as twelve-character names carrying an ImageSpan, which
 * onItemClick inserts and deletes as whole units.
 */
package com.lanveria.customer.service.activity;

import android.Manifest;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.graphics.Color;
import android.net.Uri;
import android.os.Bundle;
import android.os.Environment;
import android.os.Handler;
import android.provider.MediaStore;
import android.support.v4.view.ViewPager;
import android.text.Editable;
import android.text.Spannable;
import android.text.SpannableString;
import android.text.TextUtils;
import android.text.TextWatcher;
import android.text.style.ImageSpan;
import android.util.Log;
import android.view.Menu;
import android.view.MenuItem;
import android.view.MotionEvent;
import android.view.View;
import android.view.animation.Animation;
import android.view.animation.TranslateAnimation;
import android.widget.AdapterView;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.lanveria.customer.service.R;
import com.lanveria.customer.service.adapter.EmotionViewPagerAdapter;
import com.lanveria.customer.service.client.mqttv3.MqttMessage;
import com.lanveria.customer.service.comments.LanveriaKefuCommentsActivity;
import com.lanveria.customer.service.complain.LanveriaKefuComlainActivity;
import com.lanveria.customer.service.inform.LanveriaKefuInformActivity;
import com.lanveria.customer.service.main.ClientConfig;
import com.lanveria.customer.service.main.Constant;
import com.lanveria.customer.service.main.Notify;
import com.lanveria.customer.service.utils.DensityUtil;
import com.lanveria.customer.service.utils.IMFileHelper;
import com.lanveria.customer.service.utils.IMImageUtils;
import com.lanveria.customer.service.utils.IMPermissionUtils;
import com.lanveria.customer.service.utils.IMResUtil;
import com.lanveria.customer.service.utils.IMUtils;
import com.lanveria.customer.service.utils.KFEmotionMaps;
import com.lanveria.customer.service.utils.Md5Util;
import com.lanveria.customer.service.widget.PullToRefreshListView;

import java.io.File;
import java.text.SimpleDateFormat;
import java.util.Date;

/**
 * 普通聊天界面类
 */
public class NormalChatActivity extends BaseActivity implements View.OnClickListener,ViewPager.OnPageChangeListener,AdapterView.OnItemClickListener
{
	private static final String TAG = "NormalChatActivity";
	/**
	 * Selector values for getOutputMediaFile; any other value makes it return null.
	 */
	public static final int MEDIA_TYPE_IMAGE = 1;
	public static final int MEDIA_TYPE_VIDEO = 2;
	
	/**
	 * Request codes tie each startActivityForResult call back to its branch in onActivityResult.
	 * 99 and 100 are also passed as permission request codes, so onRequestPermissionsResult can
	 * rerun showPicture or imageCapture once access is granted.
	 */
	private static final int REQUEST_IMAGE_ACTIVITY_REQUEST_CODE = 99;
	private static final int CAPTURE_IMAGE_ACTIVITY_REQUEST_CODE = 100;
	private static final int CAPTURE_VIDEO_ACTIVITY_REQUEST_CODE = 200;
	/**
	 * Extension appended to the camera file name built in imageCapture.
	 */
	private static final String FILE_EXTENSION_JPG = ".jpg";

	private Button btn_appkefu_menubar_hidemenu,btn_appkefu_inputbar_showmenu,
	btn_appkefu_inputbar_voice,btn_appkefu_inputbar_recordvoicebtn,btn_appkefu_inputbar_plus,btn_appkefu_inputbar_emotionbtn;
	
	private  ImageButton btn_appkefu_plus_pick_picture_btn, btn_appkefu_plus_take_picture_btn,
			btn_appkefu_plus_show_faq_btn,btn_appkefu_plus_rate_btn;

	private RelativeLayout layout_appkefu_bottom_inputbar,layout_appkefu_bottom_menubar,layout_appkefu_emotion_relativelayout;
	private LinearLayout layout_appkefu_plus_relativelayout;
	private View appkefu_inputbar_plus_bottomline,appkefu_inputbar_plus_bottomline2,appkefu_inputbar_verticalline;

	private EditText edit_appkefu_inputbar_edittext;
	/**
	 * Slides a view up from one own height below into its place, over 300 ms set in setAnimation;
	 * used to bring in whichever bar is being shown.
	 */
	private Animation mShowAction = new TranslateAnimation(Animation.RELATIVE_TO_SELF, 0.0f, Animation.RELATIVE_TO_SELF, 0.0f,
			Animation.RELATIVE_TO_SELF, 1.0f, Animation.RELATIVE_TO_SELF, 0.0f);
	/**
	 * Slides a view from its place down by its own height. Both bar swaps in onClick replace this
	 * shared animation's listener before starting it, so only the latest swap's end action runs.
	 */
	private Animation mHiddenAction = new TranslateAnimation(Animation.RELATIVE_TO_SELF, 0.0f, Animation.RELATIVE_TO_SELF, 0.0f,
			Animation.RELATIVE_TO_SELF, 0.0f, Animation.RELATIVE_TO_SELF, 1.0f);
	private ViewPager viewPage_appkefu_emotion_viewpager;

	/** 表情 */
	private int pageIndex;
	
	/**
	 * Where the camera is told to write the photo. It is saved in onSaveInstanceState and read
	 * back in onCreate, so onActivityResult still finds it if the activity was recreated while the
	 * camera app was in front.
	 */
	private Uri mImgCaptureUri;
	/**
	 * The single Toast reused by showToast.
	 */
	private Toast mMessageToast;
	/**
	 * Path of the last picture handed to uploadFile, from either the camera or the gallery.
	 */
	private String picturePath;
	/**
	 * Output target of the last video capture; after the result it is only logged and shown in a
	 * toast.
	 */
	private Uri fileUri;

	@Override
	protected void onCreate(Bundle savedInstanceState)
	{
		super.onCreate(savedInstanceState);
		setContentView(R.layout.lanveria_kefu_basic_chat);
		// Restores the camera target so a photo taken before recreation can still be uploaded.
		if (savedInstanceState != null)
		{
			mImgCaptureUri = savedInstanceState.getParcelable("img_capture_uri");
		}

		// initView must run first, because setUpView and the visibility checks below use the views
		// it binds.
		initView();
		setUpView();

		// 根据留言开关动态设置工单按钮
		if (conversation != null)
		{
			// Each switch that is off in the current user config hides its menu button; nothing in
			// this class shows a hidden button again.
			if(!conversation.getCurrentUserConfig().isAppear())
			{
				btn_appkefu_menubar_menubtn_1.setVisibility(View.GONE);
			}
			if(!conversation.getCurrentUserConfig().isInform())
			{
				btn_appkefu_menubar_menubtn_2.setVisibility(View.GONE);
			}
			if(!conversation.getCurrentUserConfig().isComment())
			{
				btn_appkefu_menubar_menubtn_3.setVisibility(View.GONE);
			}
		}
	}
	private void setAnimation(){
		mShowAction.setDuration(300);
		mHiddenAction.setDuration(300);
	}
	private void initView()
	{
		setAnimation();
		initTitle();

		// Most ids are looked up by name through IMResUtil instead of R; the list and title views
		// use R ids directly. The menu buttons, indicator images and listView are fields declared
		// outside this class.
		layout_appkefu_bottom_inputbar = (RelativeLayout) findViewById(IMResUtil.getResofR(this).getId("appkefu_bottom_inputbar"));
		layout_appkefu_bottom_menubar = (RelativeLayout) findViewById(IMResUtil.getResofR(this).getId("appkefu_bottom_menubar"));
		edit_appkefu_inputbar_edittext = (EditText) findViewById(IMResUtil.getResofR(this).getId("appkefu_inputbar_edittext"));
		btn_appkefu_inputbar_showmenu = (Button) findViewById(IMResUtil.getResofR(this).getId("appkefu_inputbar_showmenu"));
		btn_appkefu_inputbar_emotionbtn = (Button) findViewById(IMResUtil.getResofR(this).getId("appkefu_inputbar_emotionbtn"));
		btn_appkefu_inputbar_voice = (Button) findViewById(IMResUtil.getResofR(this).getId("appkefu_inputbar_voice"));
		btn_appkefu_inputbar_recordvoicebtn = (Button) findViewById(IMResUtil.getResofR(this).getId("appkefu_inputbar_recordvoicebtn"));
		btn_appkefu_inputbar_plus = (Button) findViewById(IMResUtil.getResofR(this).getId("appkefu_inputbar_plus"));

		btn_appkefu_menubar_hidemenu = (Button) findViewById(IMResUtil.getResofR(this).getId("appkefu_menubar_hidemenu"));
		btn_appkefu_menubar_menubtn_1 = (Button) findViewById(IMResUtil.getResofR(this).getId("appkefu_menubar_menubtn_1"));
		btn_appkefu_menubar_menubtn_2 = (Button) findViewById(IMResUtil.getResofR(this).getId("appkefu_menubar_menubtn_2"));
		btn_appkefu_menubar_menubtn_3 = (Button) findViewById(IMResUtil.getResofR(this).getId("appkefu_menubar_menubtn_3"));
		
		listView = (PullToRefreshListView) findViewById(R.id.list);
		
		layout_appkefu_emotion_relativelayout = (RelativeLayout) findViewById(IMResUtil.getResofR(this).getId("appkefu_emotion_relativelayout"));
		layout_appkefu_plus_relativelayout = (LinearLayout) findViewById(IMResUtil.getResofR(this).getId("appkefu_plus_relativelayout"));

		viewPage_appkefu_emotion_viewpager = (ViewPager) findViewById(IMResUtil.getResofR(this).getId("appkefu_emotion_viewpager"));
		// The pager shows the face grid pages built by KFEmotionMaps; onPageSelected records the
		// page so onItemClick can compute the absolute face index.
		viewPage_appkefu_emotion_viewpager.setAdapter(new EmotionViewPagerAdapter(KFEmotionMaps.getInstance(this).getGridViewArrayList()));
		viewPage_appkefu_emotion_viewpager.setOnPageChangeListener(this);

		img_appkefu_emotionview_pageindicator_imageview_1 = (ImageView) findViewById(IMResUtil.getResofR(this).getId("appkefu_emotionview_pageindicator_imageview_1"));
		img_appkefu_emotionview_pageindicator_imageview_2 = (ImageView) findViewById(IMResUtil.getResofR(this).getId("appkefu_emotionview_pageindicator_imageview_2"));
		img_appkefu_emotionview_pageindicator_imageview_3 = (ImageView) findViewById(IMResUtil.getResofR(this).getId("appkefu_emotionview_pageindicator_imageview_3"));
		img_appkefu_emotionview_pageindicator_imageview_4 = (ImageView) findViewById(IMResUtil.getResofR(this).getId("appkefu_emotionview_pageindicator_imageview_4"));
		img_appkefu_emotionview_pageindicator_imageview_5 = (ImageView) findViewById(IMResUtil.getResofR(this).getId("appkefu_emotionview_pageindicator_imageview_5"));

		btn_appkefu_plus_pick_picture_btn = (ImageButton) findViewById(IMResUtil.getResofR(this).getId("appkefu_plus_pick_picture_btn"));
		btn_appkefu_plus_take_picture_btn = (ImageButton) findViewById(IMResUtil.getResofR(this).getId("appkefu_plus_take_picture_btn"));

		appkefu_inputbar_plus_bottomline = findViewById(IMResUtil.getResofR(this).getId("appkefu_inputbar_plus_bottomline"));
		appkefu_inputbar_plus_bottomline2 = findViewById(IMResUtil.getResofR(this).getId("appkefu_inputbar_plus_bottomline2"));
		appkefu_inputbar_verticalline = findViewById(IMResUtil.getResofR(this).getId("appkefu_inputbar_verticalline"));

		initEmotionView();
		// Listeners are attached last, after every view they touch has been found.
		listenerToWidget();
	}

	private void initTitle()
	{
		// Styles the shared top bar for this screen: background colour, back icon, white back text
		// and a bold white title.
		View rootView = findViewById( R.id.lanveria_kefu_top_title_backbar );
		rootView.setBackgroundColor(getResources().getColor( R.color.lanveria_kefu_top_bar_normal_bg ) );

		ImageView mBackBtn = ( ImageView ) rootView.findViewById( R.id.lanveria_kefu_top_title_back_btn );
		mBackBtn.setBackgroundResource( R.drawable.lanveria_kefu_title_normal_back );

		TextView mBackName = ( TextView ) rootView.findViewById( R.id.lanveria_kefu_top_title_back_txt );
		mBackName.setTextColor( Color.WHITE );

		TextView mTitle = ( TextView ) rootView.findViewById( R.id.lanveria_kefu_top_title_name );
		mTitle.setText( getResources().getString( R.string.lanveria_kefu_chat_normal_title ) );
		mTitle.getPaint().setFakeBoldText( true );
		mTitle.setTextColor( Color.WHITE );
	}

	private void setUpView()
	{
		onConversationInit();
		onListViewCreation();
	}

	private void onConversationInit()
	{
	}

	/**
	 * 显示listview
	 */
	private void onListViewCreation()
	{
		listView.setAdapter(adapter);
		listView.setOnRefreshListener( new PullToRefreshListView.OnRefreshListener() {

			@Override
			public void onRefresh() {
				
				// While adapter.isUpdate() is true a pull only shows the loading toast; otherwise
				// it starts adapter.loadHistoryMeassage through myUpdateOperation.
				if (!adapter.isUpdate()) {
					myUpdateOperation();
				} else {
					// runOnUiThread posts the toast to the UI thread, or runs it at once if the
					// callback is already on that thread.
					runOnUiThread( new Runnable() {
						public void run() {
							Notify.toast( NormalChatActivity.this, getResources().getString( R.string.lanveria_kefu_is_loading ), Toast.LENGTH_SHORT );
						}
					} );
				}
			}
		});
		
		adapter.refreshSelectLast();
		// Any touch on the list closes the keyboard and both bottom panels; returning false leaves
		// the event to the list, so scrolling and pull-to-refresh still work.
		listView.setOnTouchListener( new View.OnTouchListener() {

			@Override
			public boolean onTouch(View v, MotionEvent event) {
				
				showSysSoftKeybord(NormalChatActivity.this, false);
				layout_appkefu_emotion_relativelayout.setVisibility(View.GONE);
				layout_appkefu_plus_relativelayout.setVisibility(View.GONE);
				return false;
			}
		});
	}
	
	private void myUpdateOperation() {
			adapter.loadHistoryMeassage();
	}
	/**
	 * 设置控件监听
	 */
	private void listenerToWidget()
	{
		// This activity handles all of these clicks itself, so each view registered here needs a
		// matching id branch in onClick. The text watcher drives the look of the plus/send button.
		btn_appkefu_inputbar_showmenu.setOnClickListener(this);
		btn_appkefu_inputbar_voice.setOnClickListener(this);
		btn_appkefu_inputbar_plus.setOnClickListener(this);
		btn_appkefu_inputbar_emotionbtn.setOnClickListener(this);

		btn_appkefu_menubar_hidemenu.setOnClickListener(this);
		btn_appkefu_menubar_menubtn_1.setOnClickListener(this);
		btn_appkefu_menubar_menubtn_2.setOnClickListener(this);
		btn_appkefu_menubar_menubtn_3.setOnClickListener(this);

		btn_appkefu_plus_pick_picture_btn.setOnClickListener(this);
		btn_appkefu_plus_take_picture_btn.setOnClickListener(this);

		edit_appkefu_inputbar_edittext.addTextChangedListener(mTextWatcher);
	}
	@Override
	public boolean onCreateOptionsMenu(Menu menu)
	{
		return true;
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item)
	{
		item.getItemId();
		return super.onOptionsItemSelected(item);
	}

	/**
	 * Dispatches on the clicked view's id, resolving each candidate id by name in turn; an id with
	 * no branch shows the "error" toast.
	 */
	@Override
	public void onClick(View v)
	{
		if (v.getId() == IMResUtil.getResofR(this).getId("appkefu_titlebar_back_btn"))
		{
			finish();

		}
		else if (v.getId() == IMResUtil.getResofR(this).getId("appkefu_inputbar_showmenu"))
		{
			// Input bar to menu bar: the input bar slides out first, and the menu bar is only
			// shown and slid in when that animation ends.
			mHiddenAction.setAnimationListener(new Animation.AnimationListener() {
				@Override
				public void onAnimationStart(Animation animation) {
				}
				@Override
				public void onAnimationRepeat(Animation animation) {
				}
				@Override
				public void onAnimationEnd(Animation animation) {
					layout_appkefu_bottom_inputbar.setVisibility(View.GONE);
					appkefu_inputbar_plus_bottomline.setVisibility(View.GONE);
					appkefu_inputbar_plus_bottomline2.setVisibility(View.VISIBLE);

					layout_appkefu_bottom_menubar.startAnimation(mShowAction);
					layout_appkefu_bottom_menubar.setVisibility(View.VISIBLE);
					// 根据留言开关动态设置工单按钮
					if (conversation != null) {
						// Rechecked each time the menu bar appears, with the same config rules as
						// onCreate.
						if(!conversation.getCurrentUserConfig().isAppear())
						{
							btn_appkefu_menubar_menubtn_1.setVisibility(View.GONE);
						}
						if(!conversation.getCurrentUserConfig().isInform())
						{
							btn_appkefu_menubar_menubtn_2.setVisibility(View.GONE);
						}
						if(!conversation.getCurrentUserConfig().isComment())
						{
							btn_appkefu_menubar_menubtn_3.setVisibility(View.GONE);
						}
					}
				}
			});
			// The panels and the keyboard close at once while the slide runs.
			layout_appkefu_bottom_inputbar.startAnimation(mHiddenAction);
			layout_appkefu_plus_relativelayout.setVisibility(View.GONE);
			layout_appkefu_emotion_relativelayout.setVisibility(View.GONE);
			showSysSoftKeybord(mChatActivity, false);
		}
		else if (v.getId() == IMResUtil.getResofR(this).getId("appkefu_menubar_hidemenu"))
		{
			// Reverse swap: the menu bar slides out, then the input bar and its bottom line come
			// back.
			mHiddenAction.setAnimationListener(new Animation.AnimationListener() {
				@Override
				public void onAnimationStart(Animation animation) {
				}
				@Override
				public void onAnimationRepeat(Animation animation) {
				}
				@Override
				public void onAnimationEnd(Animation animation) {
					layout_appkefu_bottom_menubar.setVisibility(View.GONE);
					appkefu_inputbar_plus_bottomline2.setVisibility(View.GONE);
					layout_appkefu_bottom_inputbar.startAnimation(mShowAction);
					layout_appkefu_bottom_inputbar.setVisibility(View.VISIBLE);
					appkefu_inputbar_plus_bottomline.setVisibility(View.VISIBLE);
				}
			});
			layout_appkefu_bottom_menubar.startAnimation(mHiddenAction);
			layout_appkefu_plus_relativelayout.setVisibility(View.GONE);
			layout_appkefu_emotion_relativelayout.setVisibility(View.GONE);
		}
		else if (v.getId() == IMResUtil.getResofR(this).getId("appkefu_inputbar_voice"))
		{
			// The record button's visibility is the toggle state. Showing it closes the keyboard
			// and both panels and turns this button into a keyboard icon; hiding it restores the
			// voice icon.
			if (btn_appkefu_inputbar_recordvoicebtn.getVisibility() == View.GONE)
			{
				showSysSoftKeybord(this, false);
				btn_appkefu_inputbar_recordvoicebtn.setVisibility(View.VISIBLE);
				layout_appkefu_emotion_relativelayout.setVisibility(View.GONE);
				layout_appkefu_plus_relativelayout.setVisibility(View.GONE);

				btn_appkefu_inputbar_voice.setBackgroundResource(IMResUtil.getResofR(this).getDrawable("lanveria_kefu_inputbar_keybtn"));
			}
			else
			{
				btn_appkefu_inputbar_recordvoicebtn.setVisibility(View.GONE);
				btn_appkefu_inputbar_voice.setBackgroundResource(IMResUtil.getResofR(this).getDrawable("lanveria_kefu_inputbar_voicebtn"));
			}

		}
		else if (v.getId() == IMResUtil.getResofR(this).getId("appkefu_inputbar_emotionbtn"))
		{
			if (layout_appkefu_emotion_relativelayout.getVisibility() == View.GONE)
			{
				showSysSoftKeybord(this, false);
				// The face panel is shown 300 ms after the keyboard is asked to hide, so it does
				// not appear while the keyboard is still on screen. It also closes the plus panel,
				// so at most one panel shows.
				new Handler().postDelayed(new Runnable() {
					public void run() {
						layout_appkefu_emotion_relativelayout.setVisibility(View.VISIBLE);
						layout_appkefu_plus_relativelayout.setVisibility(View.GONE);
					}
				}, 300);
			}
			else
			{
				layout_appkefu_emotion_relativelayout.setVisibility(View.GONE);
			}
		}
		else if (v.getId() == IMResUtil.getResofR(this).getId("appkefu_inputbar_plus"))
		{
			// The plus button doubles as send: with any text it sends and clears the input; with
			// none it toggles the attachment panel the same way the face button toggles its panel.
			String message = edit_appkefu_inputbar_edittext.getText().toString();

			if (!TextUtils.isEmpty(message))
			{
				sendText(message);
				// Clearing the text fires mTextWatcher with an empty input, which turns the button
				// back into the plus icon.
				edit_appkefu_inputbar_edittext.setText(null);
			}
			else
			{
				if (layout_appkefu_plus_relativelayout.getVisibility() == View.GONE)
				{
					showSysSoftKeybord(this, false);
					new Handler().postDelayed(new Runnable() {
						public void run() {
							layout_appkefu_emotion_relativelayout.setVisibility(View.GONE);
							layout_appkefu_plus_relativelayout.setVisibility(View.VISIBLE);
						}
					}, 300);

				}
				else
				{
					layout_appkefu_plus_relativelayout.setVisibility(View.GONE);
				}
			}
		}
		else if (v.getId() == IMResUtil.getResofR(this).getId("appkefu_menubar_menubtn_1"))
		{
			// Each menu button opens its form activity with the button's own label as the title
			// and the type "normal".
			Intent mComplainIntent = new Intent(this, LanveriaKefuComlainActivity.class);
			mComplainIntent.putExtra("m_menu_title_name", btn_appkefu_menubar_menubtn_1.getText());
			mComplainIntent.putExtra("m_menu_activity_type", "normal");

			startActivity(mComplainIntent);

		}
		else if (v.getId() == IMResUtil.getResofR(this).getId("appkefu_menubar_menubtn_2"))
		{
			Intent mInformIntent = new Intent(this, LanveriaKefuInformActivity.class);
			mInformIntent.putExtra("m_menu_title_name", btn_appkefu_menubar_menubtn_2.getText());
			mInformIntent.putExtra("m_menu_activity_type", "normal");

			startActivity(mInformIntent);
		}
		else if (v.getId() == IMResUtil.getResofR(this).getId("appkefu_menubar_menubtn_3"))
		{
			Intent mCommentIntent = new Intent(this, LanveriaKefuCommentsActivity.class);
			mCommentIntent.putExtra("m_menu_title_name", btn_appkefu_menubar_menubtn_3.getText());
			mCommentIntent.putExtra("m_menu_activity_type", "normal");

			startActivity(mCommentIntent);
		}
		else if (v.getId() == IMResUtil.getResofR(this).getId("appkefu_plus_pick_picture_btn"))
		{
			showPicture();
		}
		else if (v.getId() == IMResUtil.getResofR(this).getId("appkefu_plus_take_picture_btn"))
		{
			imageCapture();
		}
		else if (v.getId() == IMResUtil.getResofR(this).getId("appkefu_plus_show_faq_btn"))
		{
			videoCapture();
		}
		else if (v.getId() == IMResUtil.getResofR(this).getId("appkefu_plus_rate_btn"))
		{
		}
		else
		{
			showToast("error");
		}
	}

	/**
	 * Switches the plus button between a 38x28 dp send button with text and a 28x28 dp plus icon
	 * as the input goes from empty to non-empty and back, then resizes the separator line to
	 * follow the input height.
	 */
	private TextWatcher mTextWatcher = new TextWatcher() {

		public void onTextChanged(CharSequence s, int start, int before, int count) {
			if (s.length() > 0) {
				btn_appkefu_inputbar_plus.setBackgroundResource(IMResUtil.getResofR(getApplicationContext()).getDrawable("lanveria_kefu_inputbar_sendbtn"));
				btn_appkefu_inputbar_plus.setText(IMResUtil.getResofR(getApplicationContext()).getString("appkefu_inputbar_send"));
				btn_appkefu_inputbar_plus.setWidth(DensityUtil.dip2px(NormalChatActivity.this, 38));
				btn_appkefu_inputbar_plus.setHeight(DensityUtil.dip2px(NormalChatActivity.this, 28));
			} else {
				btn_appkefu_inputbar_plus.setBackgroundResource(IMResUtil.getResofR(getApplicationContext()).getDrawable("lanveria_kefu_inputbar_plus"));
				btn_appkefu_inputbar_plus.setText(null);
				btn_appkefu_inputbar_plus.setWidth(DensityUtil.dip2px(NormalChatActivity.this, 28));
				btn_appkefu_inputbar_plus.setHeight(DensityUtil.dip2px(NormalChatActivity.this, 28));
			}
			
			resizeSeparatorLine();
			
			String tempStr = s.toString();
			// Text that starts with "lanveria_kefu" is replaced by the face-rendered form of the part
			// after the prefix. Only the piece between the first and second prefix is kept, e.g.
			// "lanveria_kefuAboyaa_kefuB" becomes "A".
			if (tempStr.startsWith("lanveria_kefu")) {
				
				// A limit of -1 keeps every split piece. Piece 0 is the empty text before the
				// leading prefix, so piece 1 runs up to the next occurrence of the prefix, or to
				// the end if there is none; for example "lanveria_kefuABC" gives "ABC".
				String str = tempStr.split("lanveria_kefu", -1)[1];
				
				Spannable span = KFEmotionMaps.getSmiledText(getApplicationContext(), str);

				Log.d(TAG, "copy span: " + span);
				
				// Replacing the text from inside onTextChanged runs this watcher again on the new
				// content.
				edit_appkefu_inputbar_edittext.setText(span, TextView.BufferType.SPANNABLE);
			}
		}

		@Override
		public void beforeTextChanged(CharSequence s, int start, int count,
				int after) {
			
		}

		@Override
		public void afterTextChanged(Editable s) {
		}
	};
	
	public void sendText(String content)
	{
		adapter.refreshSelectLast();

		publish(content);

	}
	private void publish(String message)
	{
		Log.d(TAG, "publish message: " + message);
		// The message object is built from the raw text, face names included, while the second
		// publish argument is the same text passed through KFEmotionMaps.faceToCN.
		MqttMessage mqttMessage = mHelper.createPublishMessage(message, MqttMessage.Status.CREATE, MqttMessage.Type.TXT );
		mHelper.publish(mqttMessage, KFEmotionMaps.faceToCN(this, message ));
	}
	@Override
	public void onPageScrollStateChanged(int arg0)
	{
	}

	@Override
	public void onPageScrolled(int arg0, float arg1, int arg2)
	{
	}
	@Override
	public void onPageSelected(int page)
	{
		// Stores the page for onItemClick, then lights the matching one of the five indicator
		// dots; any page outside 0 to 4 lights the first dot.
		pageIndex = page;
		switch (page)
		{

		case 0:
			img_appkefu_emotionview_pageindicator_imageview_1.setImageDrawable(getResources().getDrawable(IMResUtil.getResofR(this).getDrawable("appkefu_page_active")));
			img_appkefu_emotionview_pageindicator_imageview_2.setImageDrawable(getResources().getDrawable(IMResUtil.getResofR(this).getDrawable("appkefu_page_normal")));
			img_appkefu_emotionview_pageindicator_imageview_3.setImageDrawable(getResources().getDrawable(IMResUtil.getResofR(this).getDrawable("appkefu_page_normal")));
			img_appkefu_emotionview_pageindicator_imageview_4.setImageDrawable(getResources().getDrawable(IMResUtil.getResofR(this).getDrawable("appkefu_page_normal")));
			img_appkefu_emotionview_pageindicator_imageview_5.setImageDrawable(getResources().getDrawable(IMResUtil.getResofR(this).getDrawable("appkefu_page_normal")));
			break;
		case 1:
			img_appkefu_emotionview_pageindicator_imageview_1.setImageDrawable(getResources().getDrawable(IMResUtil.getResofR(this).getDrawable("appkefu_page_normal")));
			img_appkefu_emotionview_pageindicator_imageview_2.setImageDrawable(getResources().getDrawable(IMResUtil.getResofR(this).getDrawable("appkefu_page_active")));
			img_appkefu_emotionview_pageindicator_imageview_3.setImageDrawable(getResources().getDrawable(IMResUtil.getResofR(this).getDrawable("appkefu_page_normal")));
			img_appkefu_emotionview_pageindicator_imageview_4.setImageDrawable(getResources().getDrawable(IMResUtil.getResofR(this).getDrawable("appkefu_page_normal")));
			img_appkefu_emotionview_pageindicator_imageview_5.setImageDrawable(getResources().getDrawable(IMResUtil.getResofR(this).getDrawable("appkefu_page_normal")));
			break;
		case 2:
			img_appkefu_emotionview_pageindicator_imageview_1.setImageDrawable(getResources().getDrawable(IMResUtil.getResofR(this).getDrawable("appkefu_page_normal")));
			img_appkefu_emotionview_pageindicator_imageview_2.setImageDrawable(getResources().getDrawable(IMResUtil.getResofR(this).getDrawable("appkefu_page_normal")));
			img_appkefu_emotionview_pageindicator_imageview_3.setImageDrawable(getResources().getDrawable(IMResUtil.getResofR(this).getDrawable("appkefu_page_active")));
			img_appkefu_emotionview_pageindicator_imageview_4.setImageDrawable(getResources().getDrawable(IMResUtil.getResofR(this).getDrawable("appkefu_page_normal")));
			img_appkefu_emotionview_pageindicator_imageview_5.setImageDrawable(getResources().getDrawable(IMResUtil.getResofR(this).getDrawable("appkefu_page_normal")));
			break;
		case 3:
			img_appkefu_emotionview_pageindicator_imageview_1.setImageDrawable(getResources().getDrawable(IMResUtil.getResofR(this).getDrawable("appkefu_page_normal")));
			img_appkefu_emotionview_pageindicator_imageview_2.setImageDrawable(getResources().getDrawable(IMResUtil.getResofR(this).getDrawable("appkefu_page_normal")));
			img_appkefu_emotionview_pageindicator_imageview_3.setImageDrawable(getResources().getDrawable(IMResUtil.getResofR(this).getDrawable("appkefu_page_normal")));
			img_appkefu_emotionview_pageindicator_imageview_4.setImageDrawable(getResources().getDrawable(IMResUtil.getResofR(this).getDrawable("appkefu_page_active")));
			img_appkefu_emotionview_pageindicator_imageview_5.setImageDrawable(getResources().getDrawable(IMResUtil.getResofR(this).getDrawable("appkefu_page_normal")));
			break;
		case 4:
			img_appkefu_emotionview_pageindicator_imageview_1.setImageDrawable(getResources().getDrawable(IMResUtil.getResofR(this).getDrawable("appkefu_page_normal")));
			img_appkefu_emotionview_pageindicator_imageview_2.setImageDrawable(getResources().getDrawable(IMResUtil.getResofR(this).getDrawable("appkefu_page_normal")));
			img_appkefu_emotionview_pageindicator_imageview_3.setImageDrawable(getResources().getDrawable(IMResUtil.getResofR(this).getDrawable("appkefu_page_normal")));
			img_appkefu_emotionview_pageindicator_imageview_4.setImageDrawable(getResources().getDrawable(IMResUtil.getResofR(this).getDrawable("appkefu_page_normal")));
			img_appkefu_emotionview_pageindicator_imageview_5.setImageDrawable(getResources().getDrawable(IMResUtil.getResofR(this).getDrawable("appkefu_page_active")));
			break;
		default:

			img_appkefu_emotionview_pageindicator_imageview_1.setImageDrawable(getResources().getDrawable(IMResUtil.getResofR(this).getDrawable("appkefu_page_active")));
			img_appkefu_emotionview_pageindicator_imageview_2.setImageDrawable(getResources().getDrawable(IMResUtil.getResofR(this).getDrawable("appkefu_page_normal")));
			img_appkefu_emotionview_pageindicator_imageview_3.setImageDrawable(getResources().getDrawable(IMResUtil.getResofR(this).getDrawable("appkefu_page_normal")));
			img_appkefu_emotionview_pageindicator_imageview_4.setImageDrawable(getResources().getDrawable(IMResUtil.getResofR(this).getDrawable("appkefu_page_normal")));
			img_appkefu_emotionview_pageindicator_imageview_5.setImageDrawable(getResources().getDrawable(IMResUtil.getResofR(this).getDrawable("appkefu_page_normal")));
			break;
		}
	
	}
	@Override
	public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
		// Each page holds 21 cells, so the absolute cell index is the position plus 21 for each
		// earlier page; page 1, position 3 gives 24.
		int index = position + pageIndex*21 ;
		
		Log.d(TAG, "send face.pageIndex:" + pageIndex + "position:" + position + ";index=" + index);
		
		String faceContent = null;
		// 每页最后一格及最后一个表情之后的格子为删除键
		if( ( (index+1) % 21 != 0) && (KFEmotionMaps.getInstance(mChatActivity).getCurEmotionCount() != (index+1)) ) {
			// Names are zero-padded to three digits: index 0 gives "appkefu_f001" and index 8
			// gives "appkefu_f009".
			if (index < 9) {
				faceContent = "appkefu_f00" + (index+1);
			}
			else if (index < 99) {
				// From index 9 on, one is subtracted for each delete cell on earlier pages: index
				// 24 becomes 23 and gives "appkefu_f024", while index 9 stays 9 and gives
				// "appkefu_f010".
				int actualIndex = index;
				if (index >= 21 && index < 42) {
					actualIndex -= 1;
				}
				else if (index >= 42 && index < 63) {
					actualIndex -= 2;
				}
				else if (index >= 63 && index < 84) {
					actualIndex -= 3;
				}
				else if (index >= 84) {
					actualIndex -= 4;
				}
				faceContent = "appkefu_f0" + (actualIndex+1);
			}
			else {
				// From 99 up the offset is a fixed 3: index 99 gives "appkefu_f096" and index 103
				// gives "appkefu_f100".
				faceContent = (index - 3 < 100 ? "appkefu_f0" : "appkefu_f") + (index - 3);
			}
			// The drawable is looked up with the raw cell index, not actualIndex.
			int resouceID = KFEmotionMaps.getInstance(this).faceIDArrays[index];
			ImageSpan imageSpan = new ImageSpan(this.getApplicationContext(), resouceID);
			SpannableString spannableString = new SpannableString(faceContent);
			// The span covers the whole name, so the field draws the face image while its text
			// still holds the name that publish sends.
			spannableString.setSpan(imageSpan, 0, faceContent.length(), Spannable.SPAN_EXCLUSIVE_EXCLUSIVE );
			edit_appkefu_inputbar_edittext.append(spannableString);
		}
		else {
			// Deletion looks at the 12 characters before the cursor, the length of each inserted
			// face name. If they start with "appkefu_" they are removed as one face; otherwise a
			// single character is removed.
			int selectionStart = edit_appkefu_inputbar_edittext.getSelectionStart();
			Editable content = edit_appkefu_inputbar_edittext.getText();
			if (selectionStart >= 0 && (selectionStart - 12) >= 0) {
				char[] deleteStr = new char[12];
				content.getChars(selectionStart - 12, selectionStart, deleteStr, 0);
				if (String.valueOf(deleteStr).startsWith("appkefu_")) {
					content.delete(selectionStart - 12, selectionStart);
				}
				else {
					content.delete(selectionStart - 1, selectionStart);
				}
			}
			else if(selectionStart > 0){
				content.delete(selectionStart - 1, selectionStart);
			}
		}
	}
	/**
	 * One Toast is kept and its text replaced, so quick repeated calls update the message on
	 * screen instead of queueing new toasts.
	 */
	public void showToast(String msg) {
		
		if (mMessageToast == null) {

			mMessageToast = Toast.makeText(getApplicationContext(), msg, Toast.LENGTH_SHORT);
		}else {
			
			mMessageToast.setText(msg);
		}
		
		mMessageToast.show();
	}
	private void showPicture(){
		// If checkPermission returns false nothing starts here; when a grant under request code 99
		// arrives in onRequestPermissionsResult, this method runs again. With no app able to
		// handle ACTION_PICK for images, the call does nothing.
		if (IMPermissionUtils.checkPermission(this, Manifest.permission.READ_EXTERNAL_STORAGE, REQUEST_IMAGE_ACTIVITY_REQUEST_CODE, true)) {
			Intent intent = new Intent(Intent.ACTION_PICK);
			intent.setType("image/*");
			if (intent.resolveActivity(getPackageManager()) != null) {
				startActivityForResult(intent, REQUEST_IMAGE_ACTIVITY_REQUEST_CODE);
			}
		}
	}
	private void imageCapture()
	{
		if (IMPermissionUtils.checkPermission(this, Manifest.permission.CAMERA, CAPTURE_IMAGE_ACTIVITY_REQUEST_CODE, true)) {
			// The file name is the MD5 of the adapter's username, an underscore, then a timestamp
			// from IMUtils, with ".jpg" added below.
			String imgName = Md5Util.getMd5(adapter.getUsername()) + "_" + IMUtils.getVoiceTimestamp();
			File file = new File(
					IMFileHelper.getPictureWritePath(this, imgName + FILE_EXTENSION_JPG));
			// Kept in the field because the camera writes to this path, and onActivityResult reads
			// the photo from here rather than from the result intent.
			mImgCaptureUri = Uri.fromFile(file);

			Intent i = new Intent(MediaStore.ACTION_IMAGE_CAPTURE);
			i.putExtra(MediaStore.EXTRA_OUTPUT, mImgCaptureUri);
			startActivityForResult(i, CAPTURE_IMAGE_ACTIVITY_REQUEST_CODE);
		}
	}
	private void videoCapture()
	{
		// Asks the camera app for a video written to a timestamped file under the public Pictures
		// folder; the result only shows a toast with the saved location.
		Intent intent = new Intent(MediaStore.ACTION_VIDEO_CAPTURE);

		fileUri = getOutputMediaFileUri(MEDIA_TYPE_VIDEO);
		intent.putExtra(MediaStore.EXTRA_OUTPUT, fileUri);
		// high video quality
		intent.putExtra(MediaStore.EXTRA_VIDEO_QUALITY, 1);

		startActivityForResult(intent, CAPTURE_VIDEO_ACTIVITY_REQUEST_CODE);

	}
	private static Uri getOutputMediaFileUri(int type) {
		return Uri.fromFile(getOutputMediaFile(type));
	}

	/** Create a File for saving an image or video */
	private static File getOutputMediaFile(int type) {
	    // Files go in a "lanveria_kefu" folder under the public Pictures directory; null comes
	    // back if that folder is missing and mkdirs fails.
	    File mediaStorageDir = new File(Environment.getExternalStoragePublicDirectory(
	              Environment.DIRECTORY_PICTURES), "lanveria_kefu");

	    // Create the storage directory if it does not exist
	    if (! mediaStorageDir.exists()){
	        if (! mediaStorageDir.mkdirs()){
	            Log.d("lanveria_kefu", "failed to create directory");
	            return null;
	        }
	    }

	    // Create a media file name
	    String timeStamp = new SimpleDateFormat("yyyyMMdd_HHmmss").format(new Date());
	    // Names use the yyyyMMdd_HHmmss pattern, so two captures in the same second get the same
	    // name; a type other than image or video returns null.
	    File mediaFile;
	    if (type == MEDIA_TYPE_IMAGE){
	        mediaFile = new File(mediaStorageDir.getPath() + File.separator +
	        "IMG_"+ timeStamp + ".jpg");
	    } else if(type == MEDIA_TYPE_VIDEO) {
	        mediaFile = new File(mediaStorageDir.getPath() + File.separator +
	        "VID_"+ timeStamp + ".mp4");
	    } else {
	        return null;
	    }

	    return mediaFile;
	}


	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		super.onActivityResult(requestCode, resultCode, data);

		Log.d("lanveria_kefu", "onActivityResult ----------" + "requestCode=" + requestCode + ";" + "data=" + (data != null ? data.getData() : data) + ";"
				+ "fileUri=" + (fileUri != null ? fileUri.getPath() : fileUri));

		// The three request codes are checked with separate ifs; since the codes differ, a result
		// matches at most one branch.
		if (requestCode == CAPTURE_IMAGE_ACTIVITY_REQUEST_CODE) {

			// Only RESULT_OK uploads. A cancel is silent and any other result code shows a failure
			// toast.
			if (resultCode == RESULT_OK) {
				// The path comes from mImgCaptureUri, which imageCapture set or onCreate restored
				// after recreation.
				picturePath = mImgCaptureUri.getPath();
				uploadFile(new File(picturePath), MqttMessage.Type.IMAGE);
				
			} else if (resultCode != RESULT_CANCELED) {

				showToast("图片选择失败");
			}
		}

		if (requestCode == CAPTURE_VIDEO_ACTIVITY_REQUEST_CODE) {

			if (resultCode == RESULT_OK) {

				Toast.makeText(this, "Video saved to:\n" + (data != null ? data.getData() : fileUri), Toast.LENGTH_LONG).show();
				
			}
		}

		// A picked image arrives as a URI that IMImageUtils.getPath turns into a file path; an
		// empty path skips the upload.
		if (requestCode == REQUEST_IMAGE_ACTIVITY_REQUEST_CODE && resultCode == RESULT_OK && data != null) {
			// pick from file
			Uri fullPhotoUri = data.getData();
			Log.d("lanveria_kefu", "onActivityResult image fullPhotoUri:" + fullPhotoUri);
			picturePath = IMImageUtils.getPath(this, fullPhotoUri, REQUEST_IMAGE_ACTIVITY_REQUEST_CODE);
			Log.d("lanveria_kefu", "picturePath=" + picturePath);
			if (!TextUtils.isEmpty(picturePath)) {
				uploadFile(new File(picturePath), MqttMessage.Type.IMAGE);
			}
		}
	}

	@Override
	public void onRequestPermissionsResult(int requestCode, String[] permissions,
			int[] grantResults) {
		// Grants under 99 and 100 rerun the action that asked for them; a denial or an empty
		// result array does nothing.
		switch (requestCode) {

			case REQUEST_IMAGE_ACTIVITY_REQUEST_CODE:
				if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
					showPicture();
				}
				break;

			case CAPTURE_IMAGE_ACTIVITY_REQUEST_CODE:
				if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
					imageCapture();
				}
				break;

			default:
				break;
		}
	}

	private void uploadFile(File file, MqttMessage.Type type)
	{
		// Shared by the camera and gallery results; the helper performs the upload with the given
		// message type.
		Log.d(TAG, "uploadVoiceFile FileUploadCallback file:" + file.getName());
		adapter.refreshSelectLast();
		mHelper.uploadFile(file, type);
	}

	private void resizeSeparatorLine() {

		// Sets the input bar's vertical separator to follow the text field. At 0 lines it is 50
		// dp, at 2 or 3 lines it takes the field's height from getRealHeight, and at 4 lines it
		// takes the bar height less 1 dp; at 5 or more lines the previous height stays.
		android.widget.RelativeLayout.LayoutParams params = (android.widget.RelativeLayout.LayoutParams) appkefu_inputbar_verticalline.getLayoutParams();

		int lineCount = edit_appkefu_inputbar_edittext.getLineCount();
		int editTextHeight = getRealHeight(edit_appkefu_inputbar_edittext);

		if (lineCount == 0) {
			params.height = DensityUtil.dip2px(this, 50);
		}

		else if (lineCount == 1) {

			// matches() needs the whole text to fit one side of the alternation: either ending in
			// "appkefu_f0" plus two digits, or starting with "appkefu_f10" and a digit from 0 to
			// 5. Only then does a single line take the field's height instead of 50 dp.
			if (edit_appkefu_inputbar_edittext.getText().toString().matches(".*appkefu_f0[0-9]{2}|appkefu_f10[0-5].*")) {

				params.height = editTextHeight;
			} else {
				params.height = DensityUtil.dip2px(this, 50);
			}

		} else if (lineCount < 4 ) {
			params.height = editTextHeight;
		} else if (lineCount == 4) {
			params.height = layout_appkefu_bottom_inputbar.getHeight() - DensityUtil.dip2px(this, 1);
		}
		// Setting the params back and requesting a layout applies the new height.
		appkefu_inputbar_verticalline.setLayoutParams(params);
		appkefu_inputbar_verticalline.requestLayout();
	}

	@Override
	public ListView getListView() {
		return listView;
	}
	

	@Override
	protected void onDestroy()
	{
		super.onDestroy();
	}
	@Override
	protected void onSaveInstanceState(Bundle outState)
	{
		super.onSaveInstanceState(outState);
		// Saved under the same "img_capture_uri" key that onCreate reads back.
		outState.putParcelable("img_capture_uri", mImgCaptureUri);
	}
	@Override
	public String paddingRole()
	{
		// Marks this screen as the client side of the chat for the base class.
		return ClientConfig.Role.CLIENT.getRole();
	}
	@Override
	public void onBackPressed()
	{
		Log.d(TAG, "-----------onBackPressed call");
		// Back first closes an open face or plus panel, and only leaves the chat when neither is
		// showing.
		if (layout_appkefu_emotion_relativelayout.getVisibility() == View.VISIBLE 
				|| layout_appkefu_plus_relativelayout.getVisibility() == View.VISIBLE)
		{
			layout_appkefu_emotion_relativelayout.setVisibility(View.GONE);
			layout_appkefu_plus_relativelayout.setVisibility(View.GONE);
		}
		else
		{
			back(null);
		}

	}
	@Override
	public void back(View view)
	{
		// Records a user-initiated logout type before the base class handles leaving.
		setLogout_type(Constant.LOGOUT_TYPE_USER);
		super.back(view);
	}
}
