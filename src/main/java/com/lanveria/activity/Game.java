/*
 * Runs the game's main Android activity, linking lifecycle callbacks to the helpers and the Lua
 * layer. init stores this instance in the static mGame and creates gameHandler, which either
 * starts a crop activity or sends a bundle of object, method, param and groupKey to LuaCallManager
 * on the UI thread. onActivityResult routes each finished activity by request code to SaveImage,
 * the feedback or huodong popups, or QrCodeProcess. An accelerometer listener is registered in
 * onResume and removed in onPause, and calls Lua on a strong shake when sensorCallLua is set.
 * Query parameters from an inbound app link are stored as JSON in urlActionParam.
 */
package com.lanveria.activity;

import android.annotation.TargetApi;
import android.content.ClipData;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.res.Configuration;
import android.content.res.Resources;
import android.hardware.Sensor;
import android.hardware.SensorEvent;
import android.hardware.SensorEventListener;
import android.hardware.SensorManager;
import android.media.AudioManager;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.util.Log;
import android.view.KeyEvent;
import android.view.View;
import android.webkit.ValueCallback;
import android.widget.FrameLayout;

import bolts.AppLinks;

import com.lanveria.entity.common.utils.JsonUtil;
import com.lanveria.entity.core.KeyDispose;
import com.lanveria.entity.feedback.FeedBackPopwindow;
import com.lanveria.entity.huodong.HuodongPopwindow;
import com.lanveria.entity.images.SaveImage;
import com.lanveria.entity.luaManager.LuaCallManager;
import com.lanveria.entity.sysInfo.PermissionUtil;
import com.lanveria.entity.sysInfo.SystemInfo;
import com.lanveria.entity.umeng.Umeng;
import com.lanveria.entity.voice.socket.speex.SpeexInfo;
import com.lanveria.entity.webview.WebViewManager;
import com.lanveria.made.AppActivity;
import com.lanveria.receiver.BatteryReceiver;
import com.lanveria.zxing.QrCodeProcess;

import java.util.TreeMap;

public class Game extends AppActivity {

	public static final String TAG = "activity.Game";
	/**
	 * Set in init, so it is null until onCreate has run; a later instance overwrites it.
	 */
	public static Game mGame ;
	private SaveImage mSaveImage = null;
	/**
	 * Created in init on the thread running onCreate, so getGameHandler returns null before then.
	 */
	private static Handler gameHandler;
	/**
	 * Registered in every onResume and unregistered in every onPause, so the two calls pair up.
	 */
	private BatteryReceiver mBatteryRecvr = new BatteryReceiver();
	private SensorManager sensorManager = null;
	public HuodongPopwindow huodongPopwindow;
	public FeedBackPopwindow feedbackPopwindow;
	/**
	 * Written by initFBIntent only when an inbound link has a target URL; otherwise the previous
	 * value is kept.
	 */
	private String urlActionParam = null;
	
	// 是否将摇晃事件通知 Lua
	public boolean sensorCallLua = false;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		this.CreateApp(savedInstanceState);

		setVolumeControlStream(AudioManager.STREAM_MUSIC);// 指定音量控制的播放类

		onBeforeInitGL(savedInstanceState);
		// init must come before initFBIntent, because initFBIntent writes through Game.mGame,
		// which would still be null for a linked launch.
		init();

		// 获取facebook相关数据
		initFBIntent();
	}

	@Override
	protected void onStart() {
		super.onStart();
	}

	@Override
	protected void onResume() {
		super.onResume();
		Umeng.onResume(Game.this);
		registerReceiver(this.mBatteryRecvr, new IntentFilter(
				Intent.ACTION_BATTERY_CHANGED));

		// getSystemService may return null, and then the listener is never registered.
		if (sensorManager != null) {
			sensorManager.registerListener(sensorEventListener, sensorManager.getDefaultSensor(Sensor.TYPE_ACCELEROMETER),
					SensorManager.SENSOR_DELAY_GAME);
		}
	}

	@Override
	protected void onRestart() {
		super.onRestart();
	}

	@Override
	protected void onPause() {
		super.onPause();
		Umeng.onPause(Game.this);

		if (sensorManager != null) {
			sensorManager.unregisterListener(sensorEventListener);
		}
		// unregisterReceiver throws IllegalArgumentException for a receiver that is not
		// registered; the exception is logged and swallowed so onPause still finishes.
		try {
			if (this.mBatteryRecvr != null) {
				unregisterReceiver(mBatteryRecvr);
			}
		} catch (IllegalArgumentException e) {
			Log.d(TAG, " Broadcast Receiver error! ");
		}
	}

	@Override
	protected void onStop() {
		super.onStop();
	}

	@Override
	protected void onDestroy() {
		super.onDestroy();
		
		if(null != huodongPopwindow){
			// A huodong view that is still running is marked over and cancelled before the
			// reference is dropped.
			if(!huodongPopwindow.getHuodongView().isOver()){
				huodongPopwindow.getHuodongView().setOver(true);
				huodongPopwindow.getHuodongView().cancel();
			}
			huodongPopwindow = null;
		}
		
		if(null != feedbackPopwindow){
			feedbackPopwindow = null;
		}

		SystemInfo sysInfo = new SystemInfo();
		sysInfo.clear();
	}
	
	@Override
	protected void onNewIntent(Intent intent) {
		super.onNewIntent(intent);
		// Replacing the stored intent makes initFBIntent read this new intent rather than the
		// launch intent.
		this.setIntent(intent);
		Log.d("onNewIntent", "onNewIntent");
		this.initFBIntent();
	}

	@Override
	protected void OnBeforeLuaLoad() {
		// System info is set up before the superclass starts loading Lua.
		initSystemInfo();
		super.OnBeforeLuaLoad();
	}

	@Override
	protected void onBeforeKillProcess() {
		Umeng.runDelayTasks();
		Umeng.onKillProcess(Game.this);
		super.onBeforeKillProcess();
	}

	@Override
	public void onWindowFocusChanged(boolean hasFocus) {
		Umeng.onWindowFocusChanged(hasFocus);
		super.onWindowFocusChanged(hasFocus);
	}
	
	/**
	 * fix diffrent font size problem
	 */
	@Override
	public void onConfigurationChanged(Configuration config) {
		// The call is made only for its side effect: getResources resets the scale and the
		// returned value is ignored.
		if (config.fontScale != 1) {
			getResources();
		}
		super.onConfigurationChanged(config);
	}

	/**
	 * fix diffrent font size problem
	 */
	@Override
	public Resources getResources() {
		Resources res = super.getResources();
		// With a user font scale of 1.3, the whole configuration is replaced by a default one, not
		// only fontScale. Text is then sized at 1.0.
		if (res.getConfiguration().fontScale != 1) {
			Configuration newConfig = new Configuration();
			newConfig.setToDefaults();
			res.updateConfiguration(newConfig, res.getDisplayMetrics());
		}
		return res;
	}

	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event) {
		Log.d("BackPressed", "Game.onKeyDown");
		return super.onKeyDown(keyCode, event);
	}

	/**
	 * android 按下手机返回键 重写返回键事件
	 * 
	 * @return true if it's handled
	 */
	@Override
	protected boolean onHandleKeyDown(int keyCode, KeyEvent event) {
		Log.d("BackPressed", "Game.onHandleKeyDown");
		KeyDispose kdp = new KeyDispose();
		kdp.dispatch(keyCode);
		// Returns false whatever KeyDispose.dispatch does with the key.
		return false;
	}

	/**
	 * android 屏蔽返回键的默认处理方法
	 * 
	 */
	@Override
	public void onBackPressed() {
		Log.d("BackPressed", "Game.onBackPressed");

		FrameLayout fl = getContainView();
		// Any child at WebViewManager.mWebViewIndex is treated as an overlay. Back hides and
		// removes it and forwards KEYCODE_BACK to KeyDispose, and the activity stays open. With no
		// child there, the default back handling runs.
		View child = fl.getChildAt(WebViewManager.mWebViewIndex);
		if (child != null) {
			child.setVisibility(View.GONE);
			fl.removeViewAt(WebViewManager.mWebViewIndex);
			KeyDispose kdp = new KeyDispose();
			kdp.dispatch(KeyEvent.KEYCODE_BACK);
		} else {
			super.onBackPressed();
		}
	}

	private void init() {
		mGame = this;
		gameHandler = new GameHandler();
		sensorManager = (SensorManager) this.getSystemService(Context.SENSOR_SERVICE);

		Umeng.init(this);
		SpeexInfo.initSpeexManager();
	}
	
	private void initSystemInfo() {
		SystemInfo sysInfo = new SystemInfo();
		sysInfo.init();
	}

	public void initFBIntent() {
        // Null when the intent carries no app-link data; in that case nothing is stored or
        // refreshed.
        Uri targetUrl = AppLinks.getTargetUrlFromInboundIntent(this, this.getIntent());
        // A TreeMap keeps keys sorted, so param1 always precedes param2. For example,
        // sn=42&ref=abc yields param1=42 and param2=abc, and an absent parameter is simply left
        // out.
        TreeMap<String, String> map = new TreeMap<String, String>();
        if (targetUrl != null) {
        	String param1 = targetUrl.getQueryParameter("sn");
        	String param2 = targetUrl.getQueryParameter("ref");
        	if ( null != param1 )
        		map.put("param1", param1);
            if ( null != param2 )
            	map.put("param2", param2);
        	
        	Game.mGame.setUrlActionParam(new JsonUtil(map).toString());
        	SystemInfo sysInfo = new SystemInfo();
    		sysInfo.initActionUrl();
        }

	}

	static {
		/* speex 库加载 */
		System.loadLibrary("speex");
	}

	@Override
	protected void onHandleMessage(Message msg) {
		Bundle bundle = msg.getData();
		// A missing key yields null, which is passed on to LuaCallManager unchanged.
		String strObj = bundle.getString("object");
		String strMethod = bundle.getString("method");
		String param = bundle.getString("param");
		String groupKey = bundle.getString("groupKey");
		LuaCallManager.getManager().runByUIThread(strObj, strMethod, groupKey, param);
	}

	// 为了保存图片
	public synchronized SaveImage getSaveImage(String fileName) {
		// The first caller's fileName fixes the instance, and later calls get the same object
		// whatever name they pass.
		if (mSaveImage == null) {
			mSaveImage = new SaveImage(this, fileName);
		}
		return mSaveImage;
	}

	public synchronized SaveImage getSaveImage() {
		// Returns null until getSaveImage(String) has been called once.
		return mSaveImage;
	}

	public class GameHandler extends Handler {
		@Override
		public void handleMessage(Message msg) { // 处理消息
			switch (msg.what) {
			// msg.obj must be an Intent. The crop result comes back to onActivityResult as request
			// CAMERA_CORPED_WITH_DATA.
			case SaveImage.CAMERA_CROP_MESSAGEID:// 开始剪切图片
				startActivityForResult((Intent) msg.obj,
						SaveImage.CAMERA_CORPED_WITH_DATA);
				break;
			default:
				// Every message other than the crop request goes to Lua through onHandleMessage.
				onHandleMessage(msg);
				break;
			}
		}
	};

	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {

		// This branch and the SaveImage and QR branches act only on RESULT_OK. The file-chooser
		// branch also receives cancellations, so the huodong popup can react to them.
		if (resultCode == RESULT_OK && requestCode == 1092) {
			if (mGame.feedbackPopwindow != null) {
				mGame.feedbackPopwindow.onActivityResult(requestCode, resultCode,
						data);
			}

		}

		else if (resultCode == RESULT_OK && requestCode == SaveImage.PHOTO_PICKED_WITH_DATA) {
			// This request is a picked image. It is cropped when required, otherwise handled
			// directly as the final result.
			if (mSaveImage != null) {
				boolean isNeedCrop = mSaveImage.getIsNeedCrop();
				if (isNeedCrop) {
					// A gallery pick passes its content URI to cropPhoto, while the camera branch
					// below passes null.
					Uri uri = data.getData();
					mSaveImage.cropPhoto(uri);
				} else {
					// Without cropping, the picked result goes straight to onCropped, the same
					// handler used after a crop.
					mSaveImage.onCropped(data);
				}
			}
		}

		else if (resultCode == RESULT_OK
				&& requestCode == SaveImage.CAMERA_PICKED_WITH_DATA) {
			if (mSaveImage != null) {
				mSaveImage.cropPhoto(null);

			}
		} else if (resultCode == RESULT_OK && requestCode == SaveImage.CAMERA_CORPED_WITH_DATA) {
			if (mSaveImage != null) {
				mSaveImage.onCropped(data);
			}
		} else if (resultCode == RESULT_OK && requestCode == QrCodeProcess.QR_CODE_DATA) {
			QrCodeProcess.processQrcodeResult(data);
		} else if (requestCode == HuodongPopwindow.FILE_CHOOSER_RESULT_CODE) {
			if (null != huodongPopwindow) {
				huodongPopwindow.onActivityResult(requestCode, resultCode, data);
			}
		}

		// The superclass is informed only when the result carries data.
		if (data != null) {
			super.onActivityResult(requestCode, resultCode, data);
		}

	}

	@TargetApi(21)
	private void onActivityResultAboveL(ValueCallback<Uri[]> uploadMessageAboveL, int requestCode,
			int resultCode, Intent intent) {
		// Results start as null, so a cancel, or a missing intent, reports null to the web
		// callback.
		if (requestCode != HuodongPopwindow.FILE_CHOOSER_RESULT_CODE || uploadMessageAboveL == null)
			return;
		Uri[] results = null;
		if (resultCode == RESULT_OK) {
			if (intent != null) {
				String dataString = intent.getDataString();
				ClipData clipData = intent.getClipData();
				if (clipData != null) {
					results = new Uri[clipData.getItemCount()];
					for (int i = 0; i < clipData.getItemCount(); i++) {
						ClipData.Item item = clipData.getItemAt(i);
						results[i] = item.getUri();
					}
				}
				if (dataString != null) {
					// When a data string is present, it replaces any clip items with a single-URI
					// array.
					results = new Uri[] { Uri.parse(dataString) };
				}
			}
		}
		uploadMessageAboveL.onReceiveValue(results);

	}

	@Override
	protected void OnLuaCall() {
		
	}

	public static Handler getGameHandler() {
		return gameHandler;
	}

	private void onBeforeInitGL(Bundle savedInstanceState) {
		PermissionUtil.checkStoPermission("Game.onBeforeInitGL");
	}

	private SensorEventListener sensorEventListener = new SensorEventListener() {

		@Override
		public void onSensorChanged(SensorEvent event){
			// SensorManager.DATA_X, DATA_Y and DATA_Z are indices 0, 1 and 2 of the event values.
			float sensorX = event.values[SensorManager.DATA_X];
			float sensorY = event.values[SensorManager.DATA_Y];
			float sensorZ = event.values[SensorManager.DATA_Z];
			// Only a positive reading above 18 on some axis counts. For example, (2, 19, 9.8)
			// triggers a call, but (-25, 0, 9.8) does not.
			if((sensorX>18||sensorY>18||sensorZ>18)&&sensorCallLua){
				// Each qualifying event queues its own Lua call on the Lua thread, so a sustained
				// shake can queue several.
				runOnLuaThread(new Runnable() {
					
					@Override
					public void run() {
						call_lua("sensorEventListener");
					}
				});
			}
		}

		@Override
		public void onAccuracyChanged(Sensor sensor, int accuracy) {
			
		}
	};
	
	/**
	 * Bound at runtime to native code; the static block loads the speex library when this class is
	 * first used.
	 */
	public native void create();
    
    public native void clear();
    
    
    public native byte[] header(byte[] ld ,long stamp);
    
    public native void encode(byte[] ld ,int len);
    
    public native byte[] getcontent();
    
    public native byte[] decode(byte[] ld ,int len);

	public String getUrlActionParam() {
		return urlActionParam;
	}

	public void setUrlActionParam(String urlActionParam) {
		// initFBIntent sets this value; other code can read it through getUrlActionParam.
		this.urlActionParam = urlActionParam;
	}
}
