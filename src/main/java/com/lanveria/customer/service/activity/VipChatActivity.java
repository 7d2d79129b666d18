/*
 * Runs the VIP customer-service chat screen: a message list with pull-to-load history, a bottom
 * input bar for text, emotions, pictures and hold-to-talk voice, and a menu bar that slides in to
 * replace it. Text goes out through publish, while pictures and voice files go through uploadFile;
 * both use mHelper after moving the list to its last row. A voice note starts on ACTION_DOWN of
 * the record button, and mPollTask then redraws an amplitude hint every 300 ms on mHandler. On
 * ACTION_UP, dealwithRecordFile keeps, rejects or uploads the file according to its length. The
 * lifecycle callbacks share one mRecorder and pair receiver registration: onResume registers
 * RecorderReceiver and onPause unregisters it, while onCreate's storage receiver is released in
 * onDestroy.
 */
package com.lanveria.customer.service.activity;

import android.Manifest;
import android.app.NotificationManager;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.pm.PackageManager;
import android.media.AudioManager;
import android.media.MediaRecorder;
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
import android.view.KeyEvent;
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
import com.lanveria.customer.service.dialog.IMRateDialog;
import com.lanveria.customer.service.inform.LanveriaKefuInformActivity;
import com.lanveria.customer.service.main.ClientConfig;
import com.lanveria.customer.service.main.Constant;
import com.lanveria.customer.service.main.MessageAdapter;
import com.lanveria.customer.service.main.Notify;
import com.lanveria.customer.service.record.LanveriaKefuIMRecorder;
import com.lanveria.customer.service.record.LanveriaKefuIMRecorderService;
import com.lanveria.customer.service.record.LanveriaKefuIMRemainingTimeCalculator;
import com.lanveria.customer.service.utils.DensityUtil;
import com.lanveria.customer.service.utils.IMFileHelper;
import com.lanveria.customer.service.utils.IMImageUtils;
import com.lanveria.customer.service.utils.IMPermissionUtils;
import com.lanveria.customer.service.utils.IMResUtil;
import com.lanveria.customer.service.utils.IMUtils;
import com.lanveria.customer.service.utils.IMVoiceHelper;
import com.lanveria.customer.service.utils.KFEmotionMaps;
import com.lanveria.customer.service.utils.Md5Util;
import com.lanveria.customer.service.widget.PullToRefreshListView;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;

public class VipChatActivity extends BaseActivity implements  LanveriaKefuIMRecorder.OnStateChangedListener{

	/**
	 * 16 * 1024 = 16384. This value is handed to the remaining-time calculator whenever the AMR
	 * type is in use, both when a recording starts and when onResume finds one still running.
	 */
	public static final int BITRATE_AMR = 16 * 1024;
	/**
	 * Used both as the startActivityForResult code for the camera and as the permission request
	 * code for CAMERA, so onActivityResult and onRequestPermissionsResult each route on this one
	 * value.
	 */
	private static final int CAPTURE_IMAGE_ACTIVITY_REQUEST_CODE = 100;
	private static final int CAPTURE_VIDEO_ACTIVITY_REQUEST_CODE = 200;
	/**
	 * Serves as the request code for the gallery pick intent and for the READ_EXTERNAL_STORAGE
	 * permission request alike.
	 */
	private static final int REQUEST_IMAGE_ACTIVITY_REQUEST_CODE = 99;

	private static final String TAG = "VipChatActivity";

	/**  图片文件后缀名*/
	private static final String FILE_EXTENSION_JPG = ".jpg";
	/**  amr文件后缀名*/
	private static final String FILE_EXTENSION_AMR = ".amr";
	
	/**
	 * This is the only recording type startRecording accepts; any other value of mRequestedType
	 * makes it throw IllegalArgumentException.
	 */
	private static final String AUDIO_AMR = "audio/amr";
	private static final String RECORDER_STATE_KEY = "recorder_state";
	private static final String SAMPLE_INTERRUPTED_KEY = "sample_interrupted";
	private static final String MAX_FILE_SIZE_KEY = "max_file_size";

	/**
	 * Delay in milliseconds, passed to Handler.postDelayed, between two amplitude polls, and also
	 * the delay before the first poll after a recording starts.
	 */
	private static final int POLL_INTERVAL = 300;
	
    /**
     * onCreate sets this to the newest instance, and getVipContext returns it so other code can
     * reach the open VIP chat.
     */
    private static VipChatActivity mVipChatActivity;
    
	/**
	 * Every view field below is bound once in initView through ids resolved by name with
	 * IMResUtil. The click, touch and text handlers then switch their visibility, so initView must
	 * run before any of those handlers fire.
	 */
	private LinearLayout       layout_appkefu_plus_relativelayout;
	private LinearLayout       layout_appkefu_voice_record_hintview;
	private LinearLayout       layout_appkefu_voice_record_hint_layout;
	private LinearLayout       layout_appkefu_voice_record_hint_cancel_layout;
	private LinearLayout       layout_appkefu_voice_record_hint_short_layout;
	private LinearLayout       layout_appkefu_voice_record_hint_text_record_layout;
	private LinearLayout       layout_appkefu_voice_record_hint_text_cancel_layout;
	private LinearLayout       layout_appkefu_voice_record_hint_text_short_layout;
	private LinearLayout       layout_appkefu_voice_record_hint_text_long_layout;
	private LinearLayout       layout_appkefu_voice_record_hint_long_layout;
	private ImageView          img_voice_record_hint;
	private Button             btn_appkefu_inputbar_showmenu;
	private Button             btn_appkefu_inputbar_voice;
	private Button             btn_appkefu_inputbar_recordvoicebtn;
	private Button             btn_appkefu_inputbar_plus;
	private Button             btn_appkefu_inputbar_emotionbtn;
	private EditText           edit_appkefu_inputbar_edittext;
	private Button             btn_appkefu_menubar_hidemenu;
	private RelativeLayout     layout_appkefu_bottom_inputbar;
	private View               appkefu_inputbar_plus_bottomline;
	private View               appkefu_inputbar_plus_bottomline2;
	private View               appkefu_inputbar_verticalline;
	private RelativeLayout     layout_appkefu_bottom_menubar;

	private RelativeLayout     layout_appkefu_emotion_relativelayout;
	private ViewPager          viewPage_appkefu_emotion_viewpager;
	/**
	 * Holds the emotion pager page last reported to onPageSelected and starts at 0. onItemClick
	 * multiplies it by 21 cells per page to turn a grid position into a global emotion index.
	 */
	private int                pageIndex;
	private ImageButton        btn_appkefu_plus_pick_picture_btn;
	private ImageButton        btn_appkefu_plus_take_picture_btn;

	/**
	 * Set on ACTION_DOWN of the record button. dealwithRecordFile subtracts it from
	 * endRecordingTimestamp to get the note length in whole seconds.
	 */
	private long     startRecordingTimestamp;
	private long     endRecordingTimestamp;
	/**
	 * Base name of the current voice file, built from the MD5 of the username, "_to_" and a
	 * timestamp. The file sits in IMFileHelper.getVoiceDir under this name plus ".amr", and both
	 * windupInvalidateRecord and dealwithRecordFile rebuild that path from it.
	 */
	private String   voiceName;
	private int      recordedVoiceLength;
	
	// 上传图片文件路径
	private String                 picturePath;

	/**
	 * Stays null until registerExternalStorageListener builds it. onDestroy unregisters it and
	 * clears it back to null so it is not unregistered a second time.
	 */
	private BroadcastReceiver mSDCardMountEventReceiver = null;
	
	/** 录音机 */
	private LanveriaKefuIMRecorder  mRecorder;
	/** 录音状态广播接收器 */
	private RecorderReceiver     mReceiver;
	
	/** 剩余录音时间计算 */
	private LanveriaKefuIMRemainingTimeCalculator mRemainingTimeCalculator;
	/**
	 * Fixed at AUDIO_AMR when the activity starts. onResume compares it with the wanted type after
	 * a pause, and startRecording checks it to choose the file extension and bit rate.
	 */
	private String  mRequestedType      = AUDIO_AMR;
	/** 是否可改变文件类型 */
	private boolean mCanRequestChanged = false;
	/** 录音是否被中断 */
	private boolean mSampleInterrupted = false;
	
	/**
	 * Filled by startRecording with a localized message when storage is not mounted or is full;
	 * mSampleInterrupted is set to true in the same step.
	 */
	private String  mErrorUiMessage = null;
    /**
     * -1 means no size limit. With -1, onPause lets a running recording continue and
     * startRecording sets no file size limit; any other value stops recording on pause and is
     * passed on as the limit.
     */
    private long    mMaxFileSize    = -1;
	
    /**
     * Runs on the main thread that creates the activity. It carries mPollTask and mSleepTask, and
     * onDestroy removes every callback on it so no poll runs after the activity is gone.
     */
    private Handler mHandler = new Handler();
    
    /**
     * Target file for the camera capture. It is kept in the saved-state bundle so that, if the
     * activity is recreated while the camera app is open, onActivityResult can still find where
     * the photo was written.
     */
    private Uri mImgCaptureUri;
   
    /********************************************** override method ***********************************************/
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		Log.d(TAG, "onCreate"); 

		// The layout has to be set before initView, because every findViewById call there looks up
		// views inside it.
		setContentView(R.layout.lanveria_kefu_activity_vip_chat);

		mVipChatActivity = this;
		if(savedInstanceState != null){
			// Restores the capture target that onSaveInstanceState stored under the same key, so a
			// camera result that arrives after recreation still has a path to read.
			mImgCaptureUri = savedInstanceState.getParcelable("img_capture_uri");
		}
		
		// initView binds the views and listeners that setUpView's list setup and the config checks
		// below depend on, so this order has to stay.
		initView();
		setUpView();
		// The three menu buttons map to three config flags: isAppear hides the complaint button,
		// isInform hides the inquiry button and isComment hides the comment button. onClick
		// repeats the same checks each time the menu bar slides in.
		if(conversation != null){
			if(!conversation.getCurrentUserConfig().isAppear()){
				btn_appkefu_menubar_menubtn_1.setVisibility(View.GONE);
			}
			if(!conversation.getCurrentUserConfig().isInform()){
				btn_appkefu_menubar_menubtn_2.setVisibility(View.GONE);
			}
			if(!conversation.getCurrentUserConfig().isComment()){
				btn_appkefu_menubar_menubtn_3.setVisibility(View.GONE);
			}
		}
		
		// This creates mRecorder. onResume and onPause both dereference it, so it has to exist
		// before the first onResume, which Android runs after onCreate.
		initMediaComponent();
		
	}
	@Override
	protected void onResume() {
		super.onResume();
		Log.d(TAG, "onResume");
		// The wanted type is always AMR here. A reset only happens if mRequestedType differs from
		// it after a pause.
		String type = AUDIO_AMR;
		
		// 因为发生了重新加载resume事件，需要重置已经改变的录音格式
		if(mCanRequestChanged && !TextUtils.equals(type, mRequestedType)) {
			mRecorder.reset();
			mRequestedType = type;
		}
		mCanRequestChanged = false;
		
	    // When a recording survived the pause, a sample whose name lacks the ".amr" extension is
	    // dropped. Otherwise the calculator's bit rate is set again so the remaining-time estimate
	    // matches AMR.
	    if (mRecorder.state() == LanveriaKefuIMRecorder.RECORDING_STATE) {
	    	String preExtension = FILE_EXTENSION_AMR;
			// 如果改变录音类型，需要中断当前录音
			if (!mRecorder.sampleFile().getName().endsWith(preExtension)) {
				mRecorder.reset();
			}
			// 改变音轨频率，调整剩余空间
			else if (AUDIO_AMR.equals(mRequestedType)) {
				mRemainingTimeCalculator.setBitRate(BITRATE_AMR);
			}
	    }
		// 录音文件被删除，将状态重置为初始值
	    else {
	    	// When idle, a sample file that was deleted while the screen was paused would leave
	    	// the recorder pointing at nothing, so it is reset to its start state.
	    	File file = mRecorder.sampleFile();
			if(file != null && !file.exists()) {
				mRecorder.reset();
			}
	    }
		
		// Listens for the recorder broadcast that RecorderReceiver turns into recorder state or an
		// error code. onPause unregisters it, which keeps each register matched by one unregister.
		IntentFilter intentFilter = new IntentFilter();
		intentFilter.addAction("com.android.soundrecorder.broadcast");
		registerReceiver(mReceiver, intentFilter);
		
		// When the recorder service reports that it is recording, it gets a start intent with
		// action_type 4. onPause sends the same service action_type 3, so the two calls form a
		// pair across pause and resume.
		if (LanveriaKefuIMRecorderService.isRecording()) {
			
			Intent audioService = new Intent(VipChatActivity.this,
					LanveriaKefuIMRecorderService.class);
			audioService.putExtra("action_type", 4);
			startService(audioService);

		}
		
	}
	@Override
	protected void onPause() {
		super.onPause();
		Log.d(TAG, "onPause");
		
		// 如果不在录音或在录音状态但带有大小限制则暂停录音；否则后台继续录音的状态
		if (mRecorder.state() != LanveriaKefuIMRecorder.RECORDING_STATE || mMaxFileSize != -1) {
			mRecorder.stop();
			NotificationManager nm = (NotificationManager) getSystemService(NOTIFICATION_SERVICE);
			// Cancels the notification with this fixed id whenever the recorder is stopped here.
			nm.cancel(62343234);
		}
		
		// mReceiver is created in onCreate and registered in every onResume, so this unregisters
		// the registration made by the matching resume.
		if (mReceiver != null) {
			unregisterReceiver(mReceiver);
		}
		// Lets the next onResume check whether the recording type has to be reset.
		mCanRequestChanged = true;
		
		if(LanveriaKefuIMRecorderService.isRecording()){

				Intent audioService = new Intent(VipChatActivity.this, LanveriaKefuIMRecorderService.class); 
				audioService.putExtra("action_type", 3);
				startService(audioService);

		}

	}
	@Override
	protected void onDestroy() {
		Log.d(TAG, "onDestroy");

		// Passing null removes every pending callback and message, which covers both mPollTask and
		// mSleepTask, before the views they touch are torn down.
		mHandler.removeCallbacksAndMessages(null);
		
		// This receiver was registered once in initMediaComponent, so it is released here at the
		// end of the activity, not in onPause.
		if(mSDCardMountEventReceiver != null){
    		unregisterReceiver(mSDCardMountEventReceiver); 
    		mSDCardMountEventReceiver = null;
    	}
		
		super.onDestroy();
	}
	@Override
	protected void onSaveInstanceState(Bundle outState) {
		super.onSaveInstanceState(outState);
		// Pairs with the getParcelable call in onCreate under the key "img_capture_uri"; the URI
		// is null if no picture has been taken yet.
		outState.putParcelable("img_capture_uri", mImgCaptureUri);
	}
	/********************************************** override method end *******************************************/
	
	private void initMediaComponent() {
		// The activity registers itself as the recorder's state listener. onStateChanged and
		// onError, which receive those callbacks, have empty bodies.
		mRecorder = new LanveriaKefuIMRecorder(this);
		mRecorder.setOnStateChangedListener(this);
		// Created here but registered only in onResume, so recorder broadcasts are handled only
		// while the screen is in the foreground.
		mReceiver = new RecorderReceiver();
		mRemainingTimeCalculator = new LanveriaKefuIMRemainingTimeCalculator();
	    
		registerExternalStorageListener();
		
		// Makes the hardware volume keys adjust the music stream, not the ringer, while this
		// screen is shown.
		setVolumeControlStream(AudioManager.STREAM_MUSIC);
	}
	
	/**
	 * Both animations are shared by the input bar and the menu bar. onClick sets a new listener on
	 * mHiddenAction before each use, and the last listener set is the one that runs.
	 */
	private Animation  mShowAction;    
	private Animation  mHiddenAction;  
	private void setAnimation(){

		// Slides a view up from one of its own heights below its place (Y from 1.0 to 0.0 relative
		// to itself).
		mShowAction = new TranslateAnimation(Animation.RELATIVE_TO_SELF, 0.0f,
				Animation.RELATIVE_TO_SELF, 0.0f, Animation.RELATIVE_TO_SELF,
				1.0f, Animation.RELATIVE_TO_SELF, 0.0f);

		// Slides a view down from its place by one of its own heights (Y from 0.0 to 1.0 relative
		// to itself), so it leaves toward the bottom edge.
		mHiddenAction = new TranslateAnimation(Animation.RELATIVE_TO_SELF,
				0.0f, Animation.RELATIVE_TO_SELF, 0.0f,
				Animation.RELATIVE_TO_SELF, 0.0f, Animation.RELATIVE_TO_SELF,
				1.0f);

		// Both slides last 300 ms.
		mShowAction.setDuration(300);
		mHiddenAction.setDuration(300);

	}
	
	/**
	 * 初始化页面布局
	 */
	private void initView(){
		// The animations are built first because the menu show and hide branches of onClick start
		// them.
		setAnimation();
		initTitle();
		
		layout_appkefu_bottom_inputbar   = (RelativeLayout)this.findViewById(IMResUtil.getResofR(this).getId("appkefu_bottom_inputbar")); 
		layout_appkefu_bottom_menubar    = (RelativeLayout)this.findViewById(IMResUtil.getResofR(this).getId("appkefu_bottom_menubar"));
		
		edit_appkefu_inputbar_edittext   = (EditText)this.findViewById(IMResUtil.getResofR(this).getId("appkefu_inputbar_edittext"));
		btn_appkefu_inputbar_showmenu    = (Button)this.findViewById(IMResUtil.getResofR(this).getId("appkefu_inputbar_showmenu"));
		btn_appkefu_inputbar_emotionbtn  = (Button)this.findViewById(IMResUtil.getResofR(this).getId("appkefu_inputbar_emotionbtn"));
		btn_appkefu_inputbar_voice       = (Button)this.findViewById(IMResUtil.getResofR(this).getId("appkefu_inputbar_voice"));
		btn_appkefu_inputbar_recordvoicebtn   = (Button)this.findViewById(IMResUtil.getResofR(this).getId("appkefu_inputbar_recordvoicebtn"));
		btn_appkefu_inputbar_plus        = (Button)this.findViewById(IMResUtil.getResofR(this).getId("appkefu_inputbar_plus"));
		
		btn_appkefu_menubar_hidemenu     = (Button)this.findViewById(IMResUtil.getResofR(this).getId("appkefu_menubar_hidemenu"));
        btn_appkefu_menubar_menubtn_1    = (Button)this.findViewById(IMResUtil.getResofR(this).getId("appkefu_menubar_menubtn_1"));
        btn_appkefu_menubar_menubtn_2    = (Button)this.findViewById(IMResUtil.getResofR(this).getId("appkefu_menubar_menubtn_2"));
        btn_appkefu_menubar_menubtn_3    = (Button)this.findViewById(IMResUtil.getResofR(this).getId("appkefu_menubar_menubtn_3"));

        layout_appkefu_emotion_relativelayout = (RelativeLayout)this.findViewById(IMResUtil.getResofR(this).getId("appkefu_emotion_relativelayout"));
        layout_appkefu_plus_relativelayout  = (LinearLayout)this.findViewById(IMResUtil.getResofR(this).getId("appkefu_plus_relativelayout"));
        
        viewPage_appkefu_emotion_viewpager = (ViewPager)this.findViewById(IMResUtil.getResofR(this).getId("appkefu_emotion_viewpager"));
        // Each page of the emotion pager comes from the grid list in KFEmotionMaps. onItemClick
        // assumes 21 cells per page when it turns a cell into an index.
        viewPage_appkefu_emotion_viewpager.setAdapter(new EmotionViewPagerAdapter(KFEmotionMaps.getInstance(this).getGridViewArrayList()));
         
        // The activity is the page listener, so onPageSelected keeps pageIndex and the five
        // indicator dots in step with the pager.
        viewPage_appkefu_emotion_viewpager.setOnPageChangeListener(this);
        
        img_appkefu_emotionview_pageindicator_imageview_1  = (ImageView)this.findViewById(IMResUtil.getResofR(this).getId("appkefu_emotionview_pageindicator_imageview_1"));
        img_appkefu_emotionview_pageindicator_imageview_2  = (ImageView)this.findViewById(IMResUtil.getResofR(this).getId("appkefu_emotionview_pageindicator_imageview_2"));
        img_appkefu_emotionview_pageindicator_imageview_3  = (ImageView)this.findViewById(IMResUtil.getResofR(this).getId("appkefu_emotionview_pageindicator_imageview_3"));
        img_appkefu_emotionview_pageindicator_imageview_4  = (ImageView)this.findViewById(IMResUtil.getResofR(this).getId("appkefu_emotionview_pageindicator_imageview_4"));
        img_appkefu_emotionview_pageindicator_imageview_5  = (ImageView)this.findViewById(IMResUtil.getResofR(this).getId("appkefu_emotionview_pageindicator_imageview_5"));
        
        btn_appkefu_plus_pick_picture_btn           = (ImageButton)this.findViewById(IMResUtil.getResofR(this).getId("appkefu_plus_pick_picture_btn"));
        btn_appkefu_plus_take_picture_btn           = (ImageButton)this.findViewById(IMResUtil.getResofR(this).getId("appkefu_plus_take_picture_btn"));
                
        // The chat list is the one view looked up through R.id directly and not through an
        // IMResUtil name lookup.
        listView                   = (PullToRefreshListView) this.findViewById(R.id.list);
        layout_appkefu_voice_record_hintview       = (LinearLayout)this.findViewById(IMResUtil.getResofR(this).getId("appkefu_voice_record_hintview"));
        img_voice_record_hint                      = (ImageView)this.findViewById(IMResUtil.getResofR(this).getId("appkefu_voice_record_hint_amp"));
        layout_appkefu_voice_record_hint_layout    = (LinearLayout)this.findViewById(IMResUtil.getResofR(this).getId("appkefu_voice_record_hint_layout"));   
        layout_appkefu_voice_record_hint_cancel_layout    = (LinearLayout)this.findViewById(IMResUtil.getResofR(this).getId("appkefu_voice_record_hint_cancel_layout"));
        layout_appkefu_voice_record_hint_short_layout     = (LinearLayout)this.findViewById(IMResUtil.getResofR(this).getId("appkefu_voice_record_hint_short_layout"));
        layout_appkefu_voice_record_hint_text_record_layout  = (LinearLayout)this.findViewById(IMResUtil.getResofR(this).getId("appkefu_voice_record_hint_text_record_layout"));   
        layout_appkefu_voice_record_hint_text_cancel_layout  = (LinearLayout)this.findViewById(IMResUtil.getResofR(this).getId("appkefu_voice_record_hint_text_cancel_layout"));
        layout_appkefu_voice_record_hint_text_short_layout   = (LinearLayout)this.findViewById(IMResUtil.getResofR(this).getId("appkefu_voice_record_hint_text_short_layout"));
		layout_appkefu_voice_record_hint_text_long_layout    = (LinearLayout)this.findViewById(IMResUtil.getResofR(this).getId("appkefu_voice_record_hint_text_long_layout"));
		layout_appkefu_voice_record_hint_long_layout    = (LinearLayout)this.findViewById(IMResUtil.getResofR(this).getId("appkefu_voice_record_hint_long_layout"));
		
		appkefu_inputbar_plus_bottomline     = this.findViewById(IMResUtil.getResofR(this).getId("appkefu_inputbar_plus_bottomline")); 
		appkefu_inputbar_plus_bottomline2    = this.findViewById(IMResUtil.getResofR(this).getId("appkefu_inputbar_plus_bottomline2"));
		appkefu_inputbar_verticalline = this.findViewById(IMResUtil.getResofR(this).getId("appkefu_inputbar_verticalline"));
		
        //初始化表情面板内容
        initEmotionView();
        
        //添加监听
        listenerToWidget();
        
	}

	
	/**
	 * 初始化顶部的布局
	 */
	private void initTitle(){
		View rootView = findViewById(R.id.lanveria_kefu_top_title_backbar);
		
		// Paints the shared title bar in the VIP background color. The back icon and the texts
		// below use a VIP tint as well.
		rootView.setBackgroundColor(getResources().getColor(R.color.lanveria_kefu_top_bar_vip_bg));
		
		// 后退
		ImageView mBackBtn = (ImageView) rootView.findViewById(
				R.id.lanveria_kefu_top_title_back_btn);
		mBackBtn.setBackgroundResource(R.drawable.lanveria_kefu_title_vip_back);
		TextView mBackName = (TextView)rootView.findViewById(R.id.lanveria_kefu_top_title_back_txt);
		// 0xfff4c392 is a fully opaque ARGB color, and the title below uses the same value.
		mBackName.setTextColor(0xfff4c392);
		
		// title
		TextView mTitle = (TextView) rootView.findViewById(
				R.id.lanveria_kefu_top_title_name);
		mTitle.setText(getResources().getString(R.string.lanveria_kefu_chat_vip_title));
		mTitle.getPaint().setFakeBoldText(true);
		mTitle.setTextColor(0xfff4c392);
		
	}

	/**
	 * 添加监听器
	 */
	private void listenerToWidget() {
		// Every control routes to this activity's onClick, which tells them apart by comparing
		// resolved ids.
		btn_appkefu_inputbar_showmenu.setOnClickListener(this);
		btn_appkefu_inputbar_voice.setOnClickListener(this);
		btn_appkefu_inputbar_recordvoicebtn.setOnClickListener(this);
		btn_appkefu_inputbar_plus.setOnClickListener(this);
		// The record button also has a touch listener, and that listener drives the whole
		// press-record-release cycle in onTouch.
		btn_appkefu_inputbar_recordvoicebtn.setOnTouchListener(this);
		btn_appkefu_inputbar_emotionbtn.setOnClickListener(this);
		btn_appkefu_menubar_hidemenu.setOnClickListener(this);

		btn_appkefu_menubar_menubtn_1.setOnClickListener(this);
		btn_appkefu_menubar_menubtn_2.setOnClickListener(this);
		btn_appkefu_menubar_menubtn_3.setOnClickListener(this);

		btn_appkefu_plus_pick_picture_btn.setOnClickListener(this);
		btn_appkefu_plus_take_picture_btn.setOnClickListener(this);

        // mTextWatcher swaps the plus button for a send button while the box has text, and resizes
        // the separator line on each edit.
        edit_appkefu_inputbar_edittext.addTextChangedListener(mTextWatcher);
        edit_appkefu_inputbar_edittext.setOnClickListener(new View.OnClickListener(){
			@Override
			public void onClick(View v) {
			   // Tapping into the text box closes the emotion panel so that it and the soft
			   // keyboard do not show together.
			   layout_appkefu_emotion_relativelayout.setVisibility(View.GONE);
			}
        });
	
	}
	
	
    /**
     * Called by the pull-to-refresh listener only when the adapter is not already loading, and
     * asks the adapter for older messages.
     */
    private void myUpdateOperation() {
    	
    	// 历史记录
    	adapter.loadHistoryMeassage();
    	
	}
   
    /**
     * 对话创建成功
     * 
     */
    private void setUpView() {
		// The conversation step runs before the list is created. Its body is empty, so in effect
		// only onListViewCreation does any work.
		this.onConversationInit();
		this.onListViewCreation(); 
	}
    
	private void onConversationInit() {
	    
	}
	
	/**创建界面上的聊天列表**/
    private void onListViewCreation(){
    	// The adapter is attached before the refresh and touch listeners are installed and before
    	// refreshSelectLast scrolls to the newest message.
    	listView.setAdapter(adapter);
    	
    	listView.setOnRefreshListener(new PullToRefreshListView.OnRefreshListener() {
			
 			@Override
			public void onRefresh() {
				Log.d(TAG, "onRefresh adapter.isUpdate()="+adapter.isUpdate());
 			    // Starts a history load only when no load is in progress; a pull during a load
 			    // only shows the "loading" toast.
 			    if(!adapter.isUpdate()){
 			    	// 下拉刷新历史数据
 			        myUpdateOperation();
 				}else{
 					// The toast is posted to the UI thread, so it works whichever thread fires the
 					// refresh callback.
 					runOnUiThread(new Runnable() {
						
						@Override
						public void run() {
	                        Notify.toast(VipChatActivity.this, getResources().getString(R.string.lanveria_kefu_is_loading), Toast.LENGTH_SHORT);
						}
					});
 				}

			}
		});
		// Moves the list to its last row so the newest messages show on open.
		adapter.refreshSelectLast();
		
		listView.setOnTouchListener(new View.OnTouchListener() {

			@Override
			public boolean onTouch(View v, MotionEvent event) {

				// A touch on the list hides the keyboard and both bottom panels. Returning false
				// leaves the event unconsumed, so scrolling and item taps still work.
				showSysSoftKeybord(VipChatActivity.this, false);
			    layout_appkefu_emotion_relativelayout.setVisibility(View.GONE);
			    layout_appkefu_plus_relativelayout.setVisibility(View.GONE);

				return false;
			}
		});
    }
	
	/*
	 * 界面上的点击事件
	 */

	@Override
	public void onClick(View v) {
	
		if(v.getId() == IMResUtil.getResofR(this).getId("appkefu_inputbar_showmenu")){
			
			// The listener is set before the slide-out starts, so when the input bar has moved off
			// screen it is hidden and the menu bar slides in. The menu button config is applied
			// again at that point.
			mHiddenAction.setAnimationListener(new Animation.AnimationListener() {

	            @Override
	            public void onAnimationStart(Animation animation) {}
	            @Override
	            public void onAnimationRepeat(Animation animation) {}
	            @Override
	            public void onAnimationEnd(Animation animation) {

	            	layout_appkefu_bottom_inputbar.setVisibility(View.GONE);
					appkefu_inputbar_plus_bottomline.setVisibility(View.GONE);
					appkefu_inputbar_plus_bottomline2.setVisibility(View.VISIBLE);

					layout_appkefu_bottom_menubar.startAnimation(mShowAction);
					layout_appkefu_bottom_menubar.setVisibility(View.VISIBLE);
				
					if(conversation != null){
						if(!conversation.getCurrentUserConfig().isAppear()){
							btn_appkefu_menubar_menubtn_1.setVisibility(View.GONE);
						}
						if(!conversation.getCurrentUserConfig().isInform()){
							btn_appkefu_menubar_menubtn_2.setVisibility(View.GONE);
						}
						if(!conversation.getCurrentUserConfig().isComment()){
							btn_appkefu_menubar_menubtn_3.setVisibility(View.GONE);
						}
					}

	            }
	        });
			
			// The panels and keyboard are closed at once, while the bar swap waits for the 300 ms
			// slide-out to end.
			layout_appkefu_bottom_inputbar.startAnimation(mHiddenAction);

			layout_appkefu_plus_relativelayout.setVisibility(View.GONE);
			layout_appkefu_emotion_relativelayout.setVisibility(View.GONE);
			// 隐藏软键盘
			showSysSoftKeybord(mChatActivity, false);
			
		}
		else if(v.getId() == IMResUtil.getResofR(this).getId("appkefu_menubar_hidemenu")){
			// Reverse of the show-menu branch: once the menu bar has slid out, it is hidden and
			// the input bar slides back in with its bottom line.
			mHiddenAction.setAnimationListener(new Animation.AnimationListener() {

	            @Override
	            public void onAnimationStart(Animation animation) {}
	            @Override
	            public void onAnimationRepeat(Animation animation) {}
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
		else if(v.getId() == IMResUtil.getResofR(this).getId("appkefu_inputbar_voice")){
     
			  // 录音
			  if(btn_appkefu_inputbar_recordvoicebtn.getVisibility() == View.GONE){
				  
				  showSysSoftKeybord(VipChatActivity.this, false);
				  btn_appkefu_inputbar_recordvoicebtn.setVisibility(View.VISIBLE);
				  edit_appkefu_inputbar_edittext.setVisibility(View.GONE);
				  
				  layout_appkefu_emotion_relativelayout.setVisibility(View.GONE);
				  layout_appkefu_plus_relativelayout.setVisibility(View.GONE);
				  
				  btn_appkefu_inputbar_voice.setBackgroundResource(IMResUtil.getResofR(this).getDrawable("lanveria_kefu_inputbar_keybtn"));
				  
				
			  }
			  // 键盘
			  else{
				  btn_appkefu_inputbar_recordvoicebtn.setVisibility(View.GONE);
				  edit_appkefu_inputbar_edittext.setVisibility(View.VISIBLE);
				  
				  btn_appkefu_inputbar_voice.setBackgroundResource(IMResUtil.getResofR(this).getDrawable("lanveria_kefu_inputbar_voicebtn"));
				  
			  }
             
		}
		else if(v.getId() == IMResUtil.getResofR(this).getId("appkefu_inputbar_emotionbtn")){
			// The keyboard is hidden first, and the panel appears 300 ms later (see the existing
			// comment). Focus goes back to the text box so that emotions are added to it.
			if(layout_appkefu_emotion_relativelayout.getVisibility() == View.GONE){
				showSysSoftKeybord(this, false);
				// 点击表情图标 需要300的延迟 才能显示
				new Handler().postDelayed(new Runnable(){
                    public void run() {  
            		    edit_appkefu_inputbar_edittext.requestFocus();
                    	layout_appkefu_emotion_relativelayout.setVisibility(View.VISIBLE);
                    	layout_appkefu_plus_relativelayout.setVisibility(View.GONE);
                                     	
                    }
                }, 300);
				
			}
			else{
				layout_appkefu_emotion_relativelayout.setVisibility(View.GONE);
			}
			
		}
		else if(v.getId() == IMResUtil.getResofR(this).getId("appkefu_inputbar_plus")){
			// The same button sends or opens the plus panel. Non-empty text is sent and the box
			// cleared; an empty box toggles the picture panel instead.
			String message = edit_appkefu_inputbar_edittext.getText().toString();

		    if (!TextUtils.isEmpty(message)) {

				sendText(message);
				edit_appkefu_inputbar_edittext.setText(null);
			}
		    else{
		      // 键盘被点击事件
			  if(layout_appkefu_plus_relativelayout.getVisibility() == View.GONE){
            	 
				  showSysSoftKeybord(this, false);
				  btn_appkefu_inputbar_recordvoicebtn.setVisibility(View.GONE);
				  edit_appkefu_inputbar_edittext.setVisibility(View.VISIBLE);
				  
				  btn_appkefu_inputbar_voice.setBackgroundResource(IMResUtil.getResofR(this).getDrawable("lanveria_kefu_inputbar_voicebtn"));
				  
				  layout_appkefu_emotion_relativelayout.setVisibility(View.GONE);
				  layout_appkefu_plus_relativelayout.setVisibility(View.VISIBLE);
				  
			  }
			  else{
					 layout_appkefu_plus_relativelayout.setVisibility(View.GONE);
				}
		    }
		}
		// 投诉
		else if(v.getId() == IMResUtil.getResofR(this).getId("appkefu_menubar_menubtn_1")){

		    // Each of the three menu screens receives the button's current label as its title and
		    // "vip" as its activity type.
		    Intent mComplainIntent = new Intent(this, LanveriaKefuComlainActivity.class);
			mComplainIntent.putExtra("m_menu_title_name", btn_appkefu_menubar_menubtn_1.getText());
			mComplainIntent.putExtra("m_menu_activity_type", "vip");
			startActivity(mComplainIntent);
		}
		else if(v.getId() == IMResUtil.getResofR(this).getId("appkefu_menubar_menubtn_2")){

			// 咨询 
			Intent mInformIntent = new Intent(this, LanveriaKefuInformActivity.class);
			mInformIntent.putExtra("m_menu_title_name", btn_appkefu_menubar_menubtn_2.getText());
			mInformIntent.putExtra("m_menu_activity_type", "vip");
			startActivity(mInformIntent);
		}
		else if(v.getId() == IMResUtil.getResofR(this).getId("appkefu_menubar_menubtn_3")){

			// 评论
			Intent mCommentIntent = new Intent(this, LanveriaKefuCommentsActivity.class);
			mCommentIntent.putExtra("m_menu_title_name", btn_appkefu_menubar_menubtn_3.getText());
			mCommentIntent.putExtra("m_menu_activity_type", "vip");
			startActivity(mCommentIntent);
		}
		else if(v.getId() == IMResUtil.getResofR(this).getId("appkefu_plus_pick_picture_btn")){
			
			showPicture();
		}
		else if(v.getId() == IMResUtil.getResofR(this).getId("appkefu_plus_take_picture_btn")){
			
			imageCapture();
		}
		else if(v.getId() == IMResUtil.getResofR(this).getId("appkefu_plus_show_faq_btn")){
			
			
		}
		else if(v.getId() == IMResUtil.getResofR(this).getId("appkefu_plus_rate_btn")){
			// Opens the rating dialog with fixed group and agent name arguments and false as its
			// flag.
			new IMRateDialog("workGroupName","agentName",false,this).show();
			
		}
        
	}
	
	/**
	 * The list is moved to its last row before publishing, so the new message is in view when it
	 * is added.
	 */
	public void sendText(String content){	
        adapter.refreshSelectLast();
		publish(content);
		
	}
	private void publish(String message){
		Log.d(TAG,"publish message: "+message);
		// The message is built as a TXT message with status CREATE. publish also receives the text
		// after faceToCN, so the stored text and the logged text can differ when the text holds
		// emotion tokens.
		MqttMessage mqttMessage = mHelper.createPublishMessage(message,MqttMessage.Status.CREATE,
		    MqttMessage.Type.TXT);
		// 发送消息并输出log
	    mHelper.publish(mqttMessage,KFEmotionMaps.faceToCN(this, message));
	}
	/**
	 * 上传文件
	 */
	private void uploadFile(File file,MqttMessage.Type type){
		Log.d(TAG, "uploadVoiceFile FileUploadCallback file:"+file.getName());  
		// Used for both pictures and voice notes. The type argument tells mHelper which kind of
		// message the file becomes.
		adapter.refreshSelectLast();
	    mHelper.uploadFile(file,type); 

	}

	protected  void downloadFile(long seq_id,String uri,MqttMessage message){
		Log.d(TAG, "downloadFile ------uri="+uri+";type="+message);  
        // Passes the sequence id, URI and message to mHelper unchanged and returns no value.
        mHelper.downloadFile(seq_id,uri,message);
		
	}

	/**
	 * 展示本地图片
	 */
	private void showPicture(){

        // Request code 99 ties the permission prompt to onRequestPermissionsResult, which calls
        // this method again when the permission is granted.
        if(IMPermissionUtils.checkPermission(this,
                Manifest.permission.READ_EXTERNAL_STORAGE, REQUEST_IMAGE_ACTIVITY_REQUEST_CODE, true)) {

			Intent intent = new Intent(Intent.ACTION_PICK);
			intent.setType("image/*");
			// Checks first that some app can handle ACTION_PICK for images, because
			// startActivityForResult with no handler would throw ActivityNotFoundException.
			if (intent.resolveActivity(getPackageManager()) != null) {
				startActivityForResult(intent,REQUEST_IMAGE_ACTIVITY_REQUEST_CODE);
			}
		}
	}
	
	/**
	 * 照照片
	 */
	private void imageCapture(){

        if(IMPermissionUtils.checkPermission(this, Manifest.permission.CAMERA,
                CAPTURE_IMAGE_ACTIVITY_REQUEST_CODE, true)){

			// The photo name is the MD5 of the username, "_" and a timestamp, and ".jpg" is added
			// below. The "_to_" part of voice names is not used here.
			String imgName = Md5Util.getMd5(adapter.getUsername()) + "_"+ IMUtils.getVoiceTimestamp();

            File file = new File(IMFileHelper.getPictureWritePath(this,imgName+FILE_EXTENSION_JPG));

			// Stored before the camera starts, because the camera returns no path and
			// onActivityResult reads the photo path back from this field.
			mImgCaptureUri = Uri.fromFile(file);
			Intent intent = new Intent(MediaStore.ACTION_IMAGE_CAPTURE);
			// EXTRA_OUTPUT makes the camera app write the full-size photo to this file and not
			// return a thumbnail in the result intent.
			intent.putExtra(MediaStore.EXTRA_OUTPUT, mImgCaptureUri);

			startActivityForResult(intent,CAPTURE_IMAGE_ACTIVITY_REQUEST_CODE);
		}
	}
	
	// 切换
	@Override
	public void onPageSelected(int position) {
		// Stored so onItemClick can offset grid positions by this page's first index (pageIndex *
		// 21).
		pageIndex = position;
		
		 // One dot per page for five pages: the selected position is drawn active and the other
		 // four normal. Any other position falls to the default, which marks the first dot active.
		 switch (position) {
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
	public ListView getListView() {
		return this.listView;
	}
	
	/**
	 * Time of the last accepted or ignored ACTION_DOWN on the record button; 0 means no press has
	 * happened yet.
	 */
	private long preTouchTime = 0;
	/**
	 * When posted, stops the recording. stopVoiceRecord removes it from mHandler, and so does
	 * onDestroy.
	 */
	private Runnable mSleepTask = new Runnable() {
        public void run() {
            stopVoiceRecord();
        }
    };
    
    /**
     * Reads the recorder amplitude, redraws the hint image and posts itself again after
     * POLL_INTERVAL. The loop ends only when stopVoiceRecord or onDestroy removes it from
     * mHandler.
     */
    private Runnable mPollTask = new Runnable() {
        public void run() {
            double amp = mRecorder.getAmplitude();
            updateDisplay(amp);
            mHandler.postDelayed(mPollTask, POLL_INTERVAL);
        }
    };
    
	@Override
	public boolean onTouch(View v, MotionEvent event) {
		// Stays false unless ACTION_UP sets it from dealwithRecordFile, which always returns
		// false, so the touch is never consumed and the click listener still gets its events.
		boolean ret = false;
		
		if(v.getId() == IMResUtil.getResofR(this).getId("appkefu_inputbar_recordvoicebtn")){
		
				// A cancelled gesture, such as one taken over by a parent view, stops the
				// recording and throws the file away as an invalid recording.
				if(event.getAction() == MotionEvent.ACTION_CANCEL){

					layout_appkefu_voice_record_hintview.setVisibility(View.INVISIBLE);
					stopVoiceRecord();
					windupInvalidateRecord();
				}
				else if (event.getAction() == MotionEvent.ACTION_UP) {

					// A normal release stops the recorder before the file is examined, so the AMR
					// file is complete when dealwithRecordFile measures and uploads it.
					layout_appkefu_voice_record_hintview.setVisibility(View.GONE);
					img_voice_record_hint.setImageResource(IMResUtil.getResofR(this).getDrawable("lanveria_kefu_voice_rcd_hint_amp1"));
					stopVoiceRecord();
					ret = dealwithRecordFile(event);
				}
				else{
                   if(event.getAction() == MotionEvent.ACTION_DOWN){
                        long curTouchTime = System.currentTimeMillis();
                        // 两次按下间隔不足800毫秒则忽略
                        if(preTouchTime != 0 && curTouchTime - preTouchTime < 800){
                            preTouchTime = curTouchTime;
                            return ret;
                        }
                        preTouchTime = curTouchTime;

                        layout_appkefu_voice_record_hintview.setVisibility(View.VISIBLE);
                        startRecordingTimestamp = System.currentTimeMillis();
                        // 默认文件名
                        voiceName = Md5Util.getMd5(adapter.getUsername()) + "_to_"+ IMUtils.getVoiceTimestamp();
                        startVoiceRecord(voiceName);
                    }
				
					// A negative Y means the finger has moved above the button's top edge, so the
					// cancel hint shows. Releasing there makes dealwithRecordFile delete the file.
					// Moving back down brings back the recording hint.
					if(event.getY() < 0){
						
						layout_appkefu_voice_record_hint_layout.setVisibility(View.INVISIBLE);
						layout_appkefu_voice_record_hint_cancel_layout.setVisibility(View.VISIBLE);
						layout_appkefu_voice_record_hint_text_record_layout.setVisibility(View.INVISIBLE);
						layout_appkefu_voice_record_hint_text_cancel_layout.setVisibility(View.VISIBLE);
						layout_appkefu_voice_record_hint_short_layout.setVisibility(View.INVISIBLE);
						layout_appkefu_voice_record_hint_long_layout.setVisibility(View.INVISIBLE);
						

						layout_appkefu_voice_record_hint_text_short_layout.setVisibility(View.INVISIBLE);
						layout_appkefu_voice_record_hint_text_long_layout.setVisibility(View.INVISIBLE);

						
					}
					else{
						
						layout_appkefu_voice_record_hint_layout.setVisibility(View.VISIBLE);
						layout_appkefu_voice_record_hint_cancel_layout.setVisibility(View.INVISIBLE);
						layout_appkefu_voice_record_hint_text_record_layout.setVisibility(View.VISIBLE);
						layout_appkefu_voice_record_hint_text_cancel_layout.setVisibility(View.INVISIBLE);
						layout_appkefu_voice_record_hint_short_layout.setVisibility(View.INVISIBLE);
						layout_appkefu_voice_record_hint_text_short_layout.setVisibility(View.INVISIBLE);

						layout_appkefu_voice_record_hint_long_layout.setVisibility(View.INVISIBLE);
						layout_appkefu_voice_record_hint_text_long_layout.setVisibility(View.INVISIBLE);
					}	
				}
		}
		
		return ret;
	}
	
	private void windupInvalidateRecord(){
		
		// Deletes whatever part of the file was written, then leaves only the "too short" hint
		// layouts visible in the hint view.
		File recordFile = new File(IMFileHelper.getVoiceDir(this),voiceName+FILE_EXTENSION_AMR);

	    if(recordFile.exists()){
			Log.d("lanveria_kefu", "windupInvalidateRecord record file is not exit,error。。。。");
			recordFile.delete();
		}

		layout_appkefu_voice_record_hint_short_layout.setVisibility(View.VISIBLE);
		layout_appkefu_voice_record_hint_text_short_layout.setVisibility(View.VISIBLE);
		
		layout_appkefu_voice_record_hint_layout.setVisibility(View.INVISIBLE);
		layout_appkefu_voice_record_hint_text_record_layout.setVisibility(View.INVISIBLE);
		layout_appkefu_voice_record_hint_cancel_layout.setVisibility(View.INVISIBLE);
		layout_appkefu_voice_record_hint_text_cancel_layout.setVisibility(View.INVISIBLE);
		layout_appkefu_voice_record_hint_text_long_layout.setVisibility(View.INVISIBLE);
		layout_appkefu_voice_record_hint_long_layout.setVisibility(View.INVISIBLE);
	}
	
	private boolean dealwithRecordFile(MotionEvent event){
		// Rebuilt from voiceName and the same directory that the press used when it started the
		// recording.
		final File recordFile = new File(IMFileHelper.getVoiceDir(this),voiceName+FILE_EXTENSION_AMR);
		
		if(!recordFile.exists()){
			Log.d("lanveria_kefu", "record file is not exit,error。。。。");

		}
		else if(event.getY() < 0){
			recordFile.delete();
		}
		else{
			endRecordingTimestamp = System.currentTimeMillis();
		    // The cast applies before the division, so the millisecond difference becomes an int
		    // and is then divided by 1000 with integer division. For example, 1500 ms gives 1 and
		    // 900 ms gives 0.
		    recordedVoiceLength = (int)(endRecordingTimestamp-startRecordingTimestamp)/1000;
		    Log.d("lanveria_kefu", "record audio time:"+recordedVoiceLength+";acture length="+IMVoiceHelper.getAmrDuration(recordFile));

			setRecordedVoiceLength(recordedVoiceLength);
			// too short
			if(recordedVoiceLength < 1){
			
				layout_appkefu_voice_record_hint_short_layout.setVisibility(View.VISIBLE);
				layout_appkefu_voice_record_hint_text_short_layout.setVisibility(View.VISIBLE);

				layout_appkefu_voice_record_hint_layout.setVisibility(View.INVISIBLE);
				layout_appkefu_voice_record_hint_text_record_layout.setVisibility(View.INVISIBLE);
				layout_appkefu_voice_record_hint_cancel_layout.setVisibility(View.INVISIBLE);
				layout_appkefu_voice_record_hint_text_cancel_layout.setVisibility(View.INVISIBLE);
				layout_appkefu_voice_record_hint_text_long_layout.setVisibility(View.INVISIBLE);
				layout_appkefu_voice_record_hint_long_layout.setVisibility(View.INVISIBLE);
				recordFile.delete();
			}
			else if(recordedVoiceLength > 60){
				
				layout_appkefu_voice_record_hint_layout.setVisibility(View.GONE);
				layout_appkefu_voice_record_hint_cancel_layout.setVisibility(View.INVISIBLE);
				layout_appkefu_voice_record_hint_text_record_layout.setVisibility(View.INVISIBLE);
				layout_appkefu_voice_record_hint_text_cancel_layout.setVisibility(View.INVISIBLE);
				
				layout_appkefu_voice_record_hint_long_layout.setVisibility(View.VISIBLE);
				 layout_appkefu_voice_record_hint_text_long_layout.setVisibility(View.VISIBLE);
				layout_appkefu_voice_record_hint_short_layout.setVisibility(View.INVISIBLE);
				layout_appkefu_voice_record_hint_text_short_layout.setVisibility(View.INVISIBLE);
				recordFile.delete();
			}
			else{
			
				// The upload waits 200 ms on a main-thread Handler. Opening a FileInputStream
				// first is the readability check: if it throws FileNotFoundException, the upload
				// is skipped and the stack trace printed.
				new Handler().postDelayed(new Runnable(){
	                public void run() {  
	                    try {
	    					FileInputStream fis = new FileInputStream(recordFile);
	    					uploadFile(recordFile,MqttMessage.Type.VOICE);
	    				} catch (FileNotFoundException e) {
	    					e.printStackTrace();
	    				}                    
	                }
	            }, 200);
			}
		}
		
		// Returns false in every branch; onTouch passes this on as its own return value.
		return false;

	}
	
	public int getRecordedVoiceLength() {
    	return recordedVoiceLength;
    }
    
    public void setRecordedVoiceLength(int recordedVoiceLength) {
    	this.recordedVoiceLength = recordedVoiceLength;
    }
 
    @Override
	public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
		
		// Each page holds 21 cells, and the last cell of a page is the delete key. For example,
		// page 1 at position 4 gives index 25, while position 20 on any page gives an index where
		// (index + 1) % 21 == 0.
		int index = pageIndex * 21 + position;
		Log.d("VipChatActivity","send face.pageIndex:"+pageIndex+"position:"+position);
		// Deletes when the cell is a page's last cell or the final cell overall, where index + 1
		// equals the emotion count.
		if((index+1)%21 == 0 || KFEmotionMaps.getInstance(mChatActivity).getCurEmotionCount() == index+1){
		   	 int selectionStart = edit_appkefu_inputbar_edittext.getSelectionStart();// 获取光标的位置  
			 Editable content = edit_appkefu_inputbar_edittext.getText();    
			   
			 // An emotion token such as "appkefu_f001" is 12 characters long: "appkefu_" (8) plus
			 // "f001" (4). If the 12 characters before the cursor start with "appkefu_", the whole
			 // token is removed; otherwise one character goes.
			 if (selectionStart >= 0 && selectionStart-12>=0) {
                    char[] faceChar= new char[12];
                    content.getChars(selectionStart-12, selectionStart, faceChar, 0);
                    if(String.valueOf(faceChar).startsWith("appkefu_")){
						 content.delete(selectionStart-12, selectionStart);   
					}else{
					    content.delete(selectionStart-1, selectionStart); 
					}
			 }else if (selectionStart > 0) {
						 content.delete(selectionStart-1, selectionStart);   
			 }
		   	 
		}else{
			
			String faceContent = null;
		    int resouceID=0;
		    // Indexes 0 to 8 get two zero digits of padding. For example, index 0 gives
		    // "appkefu_f001" and index 8 gives "appkefu_f009".
		    if(index < 9){
				faceContent = "appkefu_f00"+(index+1);
			}
		    else if(index < 103){
		    	int actualIndex = index;
		    	if(index >= 21 && index < 42){
		    		actualIndex--;
		    	}else if(index >= 42 && index < 63){
		    		actualIndex -=2;
		    	}else if(index >= 63 && index < 84){
					actualIndex -=3;
				}else if(index >= 84){
					actualIndex -=4;
				}
		    	faceContent = "appkefu_f0"+(actualIndex+1);
			}
		    else{
		    	// Indexes from 103 up skip four delete cells and need no padding. For example,
		    	// index 103 gives 103 - 4 + 1 = 100, which is "appkefu_f100".
		    	faceContent = "appkefu_f"+(index-4+1);
			}
		    // The drawable is looked up with the raw grid index, not the adjusted number used in
		    // the token text.
		    resouceID = KFEmotionMaps.getInstance(this).faceIDArrays[index];//获取按钮的tag值访问数组      
		    ImageSpan imageSpan = new ImageSpan(getApplicationContext(), resouceID);  
	        SpannableString spannableString = new SpannableString(faceContent);      
	        // The image span covers the whole token, so the box shows the picture while its text
	        // still holds the token. That text is what gets sent and what the delete key
	        // recognises.
	        spannableString.setSpan(imageSpan, 0, faceContent.length(),Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);    
		    // The token is added at the end of the text, not at the cursor position.
		    edit_appkefu_inputbar_edittext.append(spannableString);
		
		}
		
	}

	private void startVoiceRecord(String name) {
		
		// Recording and polling start only when RECORD_AUDIO is already granted at this call. The
		// first amplitude poll is scheduled one POLL_INTERVAL later.
		if (IMPermissionUtils.checkPermission(this, Manifest.permission.RECORD_AUDIO, 0, true)) {
			startRecording(name);
	        mHandler.postDelayed(mPollTask, POLL_INTERVAL);
		}
	}
	
	private void stopVoiceRecord() {
        // Both tasks are removed before the recorder stops, so no poll reads the amplitude of a
        // stopped recorder.
        mHandler.removeCallbacks(mSleepTask);
        mHandler.removeCallbacks(mPollTask);
        // stop is followed by reset, which returns the recorder to its start state before the next
        // press.
        mRecorder.stop();
        mRecorder.reset();
        img_voice_record_hint.setImageResource(IMResUtil.getResofR(this).getDrawable("lanveria_kefu_voice_rcd_hint_amp1"));
	}
	
	 /**
     * 录音错误
     */
	@Override
    public void onError(int error) {
    }

	/**
     * 注册SDCard监视器，如果安装状态变化，变更底层录音服务
     */
    private void registerExternalStorageListener() {
        // Builds and registers the receiver only once, the first time this runs.
        if (mSDCardMountEventReceiver == null) {
            mSDCardMountEventReceiver = new BroadcastReceiver() {
                @Override
                public void onReceive(Context context, Intent intent) {
                	// Any mount, unmount or eject clears the interrupted flag and resets the
                	// recorder, so a sample on storage that has changed is dropped.
                	mSampleInterrupted = false;
                    mRecorder.reset();

                }
            };
            IntentFilter iFilter = new IntentFilter();
            iFilter.addAction(Intent.ACTION_MEDIA_EJECT);
            iFilter.addAction(Intent.ACTION_MEDIA_UNMOUNTED);
            iFilter.addAction(Intent.ACTION_MEDIA_MOUNTED);
            // Storage broadcasts carry a file: data URI, and an IntentFilter with actions but no
            // scheme would not match them.
            iFilter.addDataScheme("file");
            registerReceiver(mSDCardMountEventReceiver, iFilter);
        }
    }
    
    /**
     * 监视录音状态
     */
    @Override
    public void onStateChanged(int state) {
    }

    private void updateDisplay(double signalEMA) {
        // Truncates the amplitude to an int and maps 0 to 6 onto the images amp1 to amp7. For
        // example, 2.8 becomes 2 and shows amp3. Any value above 6, or any negative value, falls
        // to the default and shows amp7.
        switch ((int) signalEMA) {
          case 0:
        	  img_voice_record_hint.setImageResource(IMResUtil.getResofR(this).getDrawable("lanveria_kefu_voice_rcd_hint_amp1"));
              break;
          case 1:
        	  img_voice_record_hint.setImageResource(IMResUtil.getResofR(this).getDrawable("lanveria_kefu_voice_rcd_hint_amp2"));
              break;
          case 2:
        	  img_voice_record_hint.setImageResource(IMResUtil.getResofR(this).getDrawable("lanveria_kefu_voice_rcd_hint_amp3"));
              break;
          case 3:
        	  img_voice_record_hint.setImageResource(IMResUtil.getResofR(this).getDrawable("lanveria_kefu_voice_rcd_hint_amp4"));
              break;
          case 4:
              img_voice_record_hint.setImageResource(IMResUtil.getResofR(this).getDrawable("lanveria_kefu_voice_rcd_hint_amp5"));
              break;
          case 5:
              img_voice_record_hint.setImageResource(IMResUtil.getResofR(this).getDrawable("lanveria_kefu_voice_rcd_hint_amp6"));
              break;
          case 6:
              img_voice_record_hint.setImageResource(IMResUtil.getResofR(this).getDrawable("lanveria_kefu_voice_rcd_hint_amp7"));
              break;
          default:
        	  img_voice_record_hint.setImageResource(IMResUtil.getResofR(this).getDrawable("lanveria_kefu_voice_rcd_hint_amp7"));
              break;
	  }
	}
	
    public void startRecording(String realName) {
        // Clears any estimate left from the previous recording before the storage checks.
        mRemainingTimeCalculator.reset();

        // With storage not mounted or full, no recording starts; only mSampleInterrupted and a
        // localized error message are set.
        if(!Environment.getExternalStorageState().equals(Environment.MEDIA_MOUNTED)){
            mSampleInterrupted = true;
            mErrorUiMessage = getResources().getString(IMResUtil.getResofR(this).getString("appkefu_insert_sd_card"));
        } else if(!mRemainingTimeCalculator.diskSpaceAvailable()){
            mSampleInterrupted = true;
            mErrorUiMessage = getResources().getString(IMResUtil.getResofR(this).getString("appkefu_storage_is_full"));
        } else{
            // Asks other music players to pause before the microphone is opened.
            stopAudioPlayback();
            boolean isHighQuality = false;
            int outputfileformat;
            String extension;
            
            if (AUDIO_AMR.equals(mRequestedType)) {
            	extension = FILE_EXTENSION_AMR;
            	mRemainingTimeCalculator.setBitRate(BITRATE_AMR);
            } else {
                // Any requested type other than AMR stops the start with this exception.
                throw new IllegalArgumentException("Invalid output file type requested");
            }

            // isHighQuality is always false here, so AMR_NB is always passed.
            outputfileformat = isHighQuality ? MediaRecorder.OutputFormat.AMR_WB : MediaRecorder.OutputFormat.AMR_NB;
            // 开始录音
            mRecorder.startRecording(outputfileformat, realName,extension,isHighQuality,mMaxFileSize);
            
            // A file size limit is set on the calculator only when a real limit exists, measured
            // against the sample file the recorder just opened.
            if (mMaxFileSize != -1) {
                mRemainingTimeCalculator.setFileSizeLimit(mRecorder.sampleFile(), mMaxFileSize);
            }
        }
    }
    
    /**
     * 暂停第三方播放
     */
    public void stopAudioPlayback() {
        // Sends the musicservicecommand broadcast with command "pause". Music players that listen
        // for that action treat it as a pause request.
        Intent demand = new Intent("com.android.music.musicservicecommand");
        demand.putExtra("command", "pause");
        sendBroadcast(demand);
    }

    /**
     * 收发录音机的广播
     */
    private class RecorderReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            // The is_recording flag takes priority: true puts the recorder in RECORDING_STATE and
            // false in IDLE_STATE. Only when that extra is missing is error_code read, with 0 as
            // its default.
            if (intent.hasExtra("is_recording")) {
                boolean isRecording = intent.getBooleanExtra("is_recording", false);
                mRecorder.setState(isRecording ? LanveriaKefuIMRecorder.RECORDING_STATE : LanveriaKefuIMRecorder.IDLE_STATE);
            } else if (intent.hasExtra("error_code")) {
                int error = intent.getIntExtra("error_code", 0);
                mRecorder.setError(error);
            }
        }
    }
    
	private TextWatcher mTextWatcher = new TextWatcher(){
		@Override
		public void onTextChanged(CharSequence s, int start, int before, int count) {
			 // Any text turns the plus button into a labelled send button of 38 x 28 dp. An empty
			 // box brings back the plus icon at 28 x 28 dp with no label.
			 if(s.length() > 0){
		         btn_appkefu_inputbar_plus.setBackgroundResource(IMResUtil.getResofR(getApplicationContext()).getDrawable("lanveria_kefu_inputbar_sendbtn"));
		         btn_appkefu_inputbar_plus.setText(IMResUtil.getResofR(getApplicationContext()).getString("appkefu_inputbar_send"));
		         btn_appkefu_inputbar_plus.setWidth(DensityUtil.dip2px(VipChatActivity.this, 38));
		         btn_appkefu_inputbar_plus.setHeight(DensityUtil.dip2px(VipChatActivity.this, 28));
			 }
		     else{
	            btn_appkefu_inputbar_plus.setBackgroundResource(IMResUtil.getResofR(getApplicationContext()).getDrawable("lanveria_kefu_inputbar_plus"));
	            btn_appkefu_inputbar_plus.setText(null);
	            btn_appkefu_inputbar_plus.setWidth(DensityUtil.dip2px(VipChatActivity.this, 28));
	            btn_appkefu_inputbar_plus.setHeight(DensityUtil.dip2px(VipChatActivity.this, 28));
		     }
			// Runs on each edit, because a new line or an added emotion can change the height of
			// the text box.
			resizeSeparatorLine();
			
			String tempStr=s.toString();  
			// For text starting with the marker lanveria_kefu, only the part after the first marker
			// is kept, turned into emotion spans and put back in the box. The setText call runs
			// this watcher again.
			if(tempStr.startsWith("lanveria_kefu")){
                String str=tempStr.split("lanveria_kefu")[1];
			   // 文字同屏展示
			   Spannable span = KFEmotionMaps.getSmiledText(getApplicationContext(),str);
			   Log.d(TAG,"copy span: "+span);
			   edit_appkefu_inputbar_edittext.setText(span, TextView.BufferType.SPANNABLE);
			}
			  
		}
		@Override
		public void beforeTextChanged(CharSequence s, int start, int count,int after) {
		}
		@Override
		public void afterTextChanged(Editable s) {
		}
	};
	
	/**调整分隔线高度**/
	private void resizeSeparatorLine(){
		
		RelativeLayout.LayoutParams params = (RelativeLayout.LayoutParams)appkefu_inputbar_verticalline.getLayoutParams();
        // Line count and measured height are read after the edit, so the line follows the box's
        // new size.
        int lineCount = edit_appkefu_inputbar_edittext.getLineCount();
        int editTextHeight = getRealHeight(edit_appkefu_inputbar_edittext);
        
		// 分隔线高度
		if(lineCount == 0){
			params.height = DensityUtil.dip2px(this, 50);

		}
		else if(lineCount == 1){
			// 找出表情
			String temp = edit_appkefu_inputbar_edittext.getText().toString();
			// matches() needs the whole text to fit one side of the "|". For example, "hi
			// appkefu_f012" ends with a token from f000 to f099 and matches the left side, and
			// "appkefu_f101 ok" starts with a token from f100 to f105 and matches the right side.
			String pattern = ".*appkefu_f0[0-9]{2}|appkefu_f10[0-5].*";
			if(temp.matches(pattern)){
				// A single line holding a matching token takes the box's real height, which can
				// grow with the emotion image; plain single-line text stays at 50 dp.
				params.height = editTextHeight;
			}
			else{
				params.height = DensityUtil.dip2px(this, 50);
			}
		}
		else if(lineCount < 4){
			params.height =  editTextHeight;
		}
		else if(lineCount == 4){

			// At four lines the line fills the input bar minus 1 dp. With five or more lines the
			// params are left as they are, so the last height is kept.
			params.height = layout_appkefu_bottom_inputbar.getHeight()-DensityUtil.dip2px(this, 1);
		}

		// The params are set back and a layout pass is requested, so the new height shows on
		// screen.
		appkefu_inputbar_verticalline.setLayoutParams(params);
		appkefu_inputbar_verticalline.requestLayout();
		
	}
	
	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		super.onActivityResult(requestCode, resultCode, data);
		Log.d("lanveria_kefu", "resultCode = " + resultCode + " data:" + data);
		// The two checks are separate ifs, not an else-if chain, but the request codes differ, so
		// at most one branch runs for a result.
		if (requestCode == REQUEST_IMAGE_ACTIVITY_REQUEST_CODE) {  
			// The picked image URI is turned into a file path, and an empty path skips the upload.
			if(resultCode == RESULT_OK && data != null){
				
				Uri fullPhotoUri = data.getData();
				Log.d("lanveria_kefu", "onActivityResult image fullPhotoUri:"+fullPhotoUri);
				picturePath = IMImageUtils.getPath(this,fullPhotoUri,REQUEST_IMAGE_ACTIVITY_REQUEST_CODE);
				Log.d("lanveria_kefu", "picturePath=" + picturePath);
				if(!TextUtils.isEmpty(picturePath)){
					uploadFile(new File(picturePath),MqttMessage.Type.IMAGE);
				}
			}
			
		}if(requestCode == CAPTURE_IMAGE_ACTIVITY_REQUEST_CODE) { 
			if(resultCode == RESULT_OK){
				
				 // The camera's result intent is not read; the path comes from the URI set in
				 // imageCapture or restored from saved state. On a cancel nothing is uploaded.
				 picturePath = mImgCaptureUri.getPath();
				 Log.d("lanveria_kefu", "picturePath= "+picturePath);
				 if(!TextUtils.isEmpty(picturePath)){
				     uploadFile(new File(picturePath),MqttMessage.Type.IMAGE);
				 }
			}

		}
		
	}

    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions,
                                           int[] grantResults) {
        // A granted permission retries the action that asked for it, gallery or camera. A refusal
        // or an empty result does nothing, and any other request code is ignored.
        switch (requestCode) {
            case REQUEST_IMAGE_ACTIVITY_REQUEST_CODE: {

                // If request is cancelled, the result arrays are empty.
                if (grantResults.length > 0
                        && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
					// permission was granted

                    showPicture();
                }
                return;
            }
            case CAPTURE_IMAGE_ACTIVITY_REQUEST_CODE: {
                // If request is cancelled, the result arrays are empty.
                if (grantResults.length > 0
                        && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    // permission was granted
                    imageCapture();
                }
                return;
            }
        }
    }

	@Override
	public void back(View view) {
        // Read only for the log line below. The call dereferences conversation without a null
        // check, unlike onCreate.
        boolean isShouldGrade = conversation.isShouldGrade();
        Log.d(TAG,"vip back isShouldGrade="+isShouldGrade+";logout_type="+logout_type);
			
		// The logout type is set to the user value before the voice playback stops and before the
		// base back handling runs.
		setLogout_type(Constant.LOGOUT_TYPE_USER);
		stopCurrentVoicePlay();
		
		super.back(view);
		
	}
	/**
	 * 停止当前播放的语音
	 */
	public void stopCurrentVoicePlay(){
		// Playback is stopped only when an adapter exists, the shared isPlaying flag is set and
		// the adapter reports a current message; the holder is passed with that message.
		if(adapter != null && MessageAdapter.isPlaying && adapter.getCurrentPlayingMessage() != null){
			adapter.stopPlayVoice(adapter.getCurrentPlayingMessage(), adapter.getCurrentPlayingHolder());
		}
		
	}
	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event) {
		// Only the first back-key event counts, so held-back repeats (repeat count above 0) do
		// nothing here.
		if(keyCode == android.view.KeyEvent.KEYCODE_BACK   //Keycode表按键码，判断按下了哪个键
		     && event.getRepeatCount() == 0){
		    
			Log.d(TAG, "-----------onBackPressed call");
			// The first back press closes an open emotion or plus panel. Only a press with both
			// panels closed sets the logout type and leaves through back.
			if(layout_appkefu_emotion_relativelayout.getVisibility() == View.VISIBLE
					|| layout_appkefu_plus_relativelayout.getVisibility() == View.VISIBLE){
				layout_appkefu_emotion_relativelayout.setVisibility(View.GONE);
				layout_appkefu_plus_relativelayout.setVisibility(View.GONE);
			}
			else{
				logout_type = Constant.LOGOUT_TYPE_USER;
				back(null);
			}
		}
	   
		// Returns false for every key, so the key event is reported as not consumed.
		return false;
	}
	/**
	 * 返回当前的VIP聊天界面
	 */
	public static VipChatActivity getVipContext(){
		// Returns the instance stored by the latest onCreate.
		return mVipChatActivity;
	}
	@Override
	public String paddingRole() {
		// Reports the VIPCLIENT role string as this screen's role.
		return ClientConfig.Role.VIPCLIENT.getRole();
	}
    
}
