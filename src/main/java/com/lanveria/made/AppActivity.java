/*
 * Base activity that links the game engine to Android. onCreate stores the instance in the static
 * mActivity and builds a main-thread Handler. Subclasses then call CreateApp, which sets up the
 * screen, sound and start dialog and posts OnBeforeLuaLoad. Lua reaches Java through luaCallJava,
 * and the static helpers forward dict and call_lua work to Engine. All of this relies on onCreate
 * having run first. Hooks such as onHandleKeyDown, onHandleMessage and onBeforeKillProcess do
 * nothing here and take effect only when overridden.
 */
package com.lanveria.made;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.os.Message;
import android.os.Process;
import android.util.DisplayMetrics;
import android.view.KeyEvent;
import android.widget.FrameLayout;
import android.widget.Toast;

import com.lanveria.activity.Game;
import com.lanveria.entity.login.FBInviteManager;
import com.lanveria.entity.login.FBLoginManage;
import com.lanveria.entity.luaManager.LuaCallManager;
import com.lanveria.entity.sysInfo.SystemInfo;
import com.lanveria.stubs.engine.Engine;
import com.lanveria.widget.HiddenEditDialog;

import java.io.File;

/**
 * Java side of the Cocos2d-x/Lua engine. The engine itself is the stand-in
 * com.lanveria.stubs.engine.Engine: the dict, call_lua and the Lua thread are handed on to it, and
 * it enters Java through luaCallJava() and AppSocket.OnPacket.
 */
public class AppActivity extends Activity {

	/**
	 * Set in onCreate and never cleared. The static methods here dereference it, so they throw a
	 * NullPointerException if called before the first onCreate.
	 */
	public static AppActivity mActivity;
	/**
	 * Screen size in pixels; CreateApp is the only place these are set.
	 */
	public int mWidth;
	public int mHeight;

	/**
	 * Static so that the static helpers can post to it; it runs on the main looper.
	 */
	private static Handler mHandler;
	private static AppSound mSound;
	private FrameLayout mFrameLayout;
	private AppStartDialog mStartDialog;
	private AppEditBoxDialog mEditBoxDialog;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		mActivity = this;
		// Created in onCreate so it already exists when CreateApp posts to it; a subclass must
		// call super.onCreate before CreateApp.
		mHandler = new Handler(Looper.getMainLooper()) {
			@Override
			public void handleMessage(Message msg) {
				// 999 is a Lua call posted by LuaCallManager; 9 is the huodong back-close and
				// never goes to the Lua dispatch.
				if (msg.what == LuaCallManager.HANDLER_LUA_EVENT) {
					onHandleMessage(msg);
				} else if (msg.what == 9 && Game.mGame.huodongPopwindow != null) {
					Game.mGame.huodongPopwindow.getHuodongView().cancel();
				}
			}
		};
	}

	/**
	 * Sets up the screen and the engine view. Lua is loaded after the subclass's onCreate has
	 * returned, because OnBeforeLuaLoad reads what it sets up.
	 */
	protected void CreateApp(Bundle savedInstanceState) {
		DisplayMetrics dm = getResources().getDisplayMetrics();
		mWidth = dm.widthPixels;
		mHeight = dm.heightPixels;
		mSound = new AppSound();
		mFrameLayout = new FrameLayout(this);
		setContentView(mFrameLayout);
		mStartDialog = new AppStartDialog(this, android.R.style.Theme_NoTitleBar_Fullscreen);
		mStartDialog.show();
		mStartDialog.startFlash();
		// Calling OnBeforeLuaLoad directly would run it before the subclass has finished the rest
		// of its own onCreate setup.
		mHandler.post(new Runnable() {
			@Override
			public void run() {
				OnBeforeLuaLoad();
			}
		});
	}

	/** Runs on the UI thread just before the engine loads the Lua scripts. */
	protected void OnBeforeLuaLoad() {
	}

	protected void onBeforeKillProcess() {
	}

	/** Returns true when the key is handled; otherwise Activity's own handling runs. */
	protected boolean onHandleKeyDown(int keyCode, KeyEvent event) {
		return false;
	}

	protected void onHandleMessage(Message msg) {
	}

	/** Called on the Lua thread for every Lua->Java call, before it is dispatched. */
	protected void OnLuaCall() {
	}

	/** The engine's Lua->Java entry: Lua has written the call into the dict. */
	public static void luaCallJava() {
		// OnLuaCall runs before callEvent, so a subclass can act on each call before
		// LuaCallManager reads it from the dict.
		mActivity.OnLuaCall();
		LuaCallManager.getManager().callEvent();
	}

	/** The game's socket status may have changed while the app was in the background. */
	@Override
	protected void onResume() {
		super.onResume();
		SystemInfo.sendGameSocketStatus();
	}

	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event) {
		if (onHandleKeyDown(keyCode, event)) {
			return true;
		}
		return super.onKeyDown(keyCode, event);
	}

	/** The default back handling (finish) is blocked; Lua decides through the BackKey event. */
	@Override
	public void onBackPressed() {
	}

	/** Facebook 登录、分享、邀请对话框的结果交给它们的 CallbackManager */
	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		super.onActivityResult(requestCode, resultCode, data);
		// Every result goes to both managers in turn, whatever its request code.
		FBLoginManage.GetInstance(this).getCallbackManager().onActivityResult(requestCode, resultCode, data);
		FBInviteManager.getInstance(this).getCallBackManager().onActivityResult(requestCode, resultCode, data);
	}

	public FrameLayout getContainView() {
		return mFrameLayout;
	}

	public void runOnLuaThread(Runnable runnable) {
		Engine.runOnLuaThread(runnable);
	}

	public static Handler getHandler() {
		return mHandler;
	}

	/** The image folder, made when missing (createShareQr saves into it without making it). */
	public String getImagePath() {
		File dir = new File(getFilesDir(), "image");
		// The returned path ends with a slash, so a file name can be appended directly.
		dir.mkdirs();
		return dir.getAbsolutePath() + "/";
	}

	public String getXmlPath() {
		// Unlike getImagePath, this does not create the folder.
		return getFilesDir().getAbsolutePath() + "/download/";
	}

	/**
	 * Called when the engine's first scene is ready. The splash stays until its video has played
	 * to the end; then Lua gets the event key.
	 */
	public void dismissStartDialog(final String key) {
		runOnUiThread(new Runnable() {
			@Override
			public void run() {
				// The key is stored first, so whichever path ends the splash has it available for
				// callLua.
				mStartDialog.setKey(key);
				// While the video is still playing, only the engine-ready flag is set. If the
				// dialog is already gone, nothing more happens here.
				if (mStartDialog.isPlayingFlash()) {
					mStartDialog.setIsEngineInitd(true);
				} else if (mStartDialog.isShowing()) {
					mStartDialog.stopFlash();
					mStartDialog.dismiss();
					mStartDialog.callLua();
				}
			}
		});
	}

	/** The engine's text input: opens the edit box over the game. */
	public static void showEditTextDialog(final String title, final String message, final int inputMode,
			final int inputFlag, final int returnType, final int maxLength) {
		mHandler.post(new Runnable() {
			@Override
			public void run() {
				// Each call creates a new dialog and replaces the reference to the previous one.
				mActivity.mEditBoxDialog = new AppEditBoxDialog(mActivity, title, message, inputMode, inputFlag,
						returnType, maxLength);
				mActivity.mEditBoxDialog.show();
			}
		});
	}

	/** Closes the open edit box and returns its text; with none open, the hidden edit box's text. */
	public static String closeIMEEdit() {
		final AppEditBoxDialog dialog = mActivity.mEditBoxDialog;
		if (dialog == null || !dialog.isShowing()) {
			return HiddenEditDialog.getText();
		}
		// The text is read on the calling thread before the close is posted, so it is returned
		// even though the dialog closes later.
		String text = dialog.mInputEditText.getText().toString();
		mActivity.runOnUiThread(new Runnable() {
			@Override
			public void run() {
				dialog.close();
			}
		});
		return text;
	}

	/** The edit box's Send key: its text has already gone to the engine through nativeCloseIme. */
	public static void sendEditTextContent() {
		// Posted through Engine's Lua thread instead of running on the caller's thread.
		mActivity.runOnLuaThread(new Runnable() {
			@Override
			public void run() {
				call_lua("sendEditTextContent");
			}
		});
	}

	public void showToast(final String msg) {
		runOnUiThread(new Runnable() {
			@Override
			public void run() {
				Toast.makeText(AppActivity.this, msg, Toast.LENGTH_SHORT).show();
			}
		});
	}

	public static void terminateProcess() {
		// The subclass hook runs first, then finish, and then the process is killed at once, so
		// nothing after this call runs.
		mActivity.onBeforeKillProcess();
		mActivity.finish();
		Process.killProcess(Process.myPid());
	}

	public static int preloadEffect(String path) {
		// mSound is created in CreateApp, so this needs CreateApp to have run first.
		return mSound.preloadEffect(path);
	}

	public static void call_lua(String fn) {
		Engine.callLua(fn);
	}

	public static void dict_set_string(String group, String key, String value) {
		Engine.setString(group, key, value);
	}

	public static void dict_set_int(String group, String key, int value) {
		Engine.setInt(group, key, value);
	}

	public static String dict_get_string(String group, String key) {
		return Engine.getString(group, key);
	}

	public static int dict_get_int(String group, String key, int def) {
		return Engine.getInt(group, key, def);
	}

	public static void dict_delete(String group) {
		Engine.delete(group);
	}

	/** Hands the edit box's text back to the engine: 1 done, 99 cancelled. */
	public static void nativeCloseIme(byte[] text, int code) {
		Engine.closeIme(text, code);
	}
}
