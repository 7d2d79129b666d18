/*
 * Wraps the Facebook SDK for login, authorization, and link or photo sharing, and reports each
 * outcome to Lua as a JSON string. A single CallbackManager sends SDK results to loginCallback and
 * shareCallback. getCallbackManager exposes it so activity results can be passed in. kLoginType
 * records why authorization was started, so a successful login is reported, used to resume a
 * pending share, or used to continue an invite. Pending share data lives in fields across that
 * authorization round trip, and shareCallback clears it.
 */
package com.lanveria.entity.login;

import android.app.Activity;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Bundle;
import android.text.TextUtils;
import android.util.Log;

import com.lanveria.activity.Game;
import com.lanveria.entity.common.utils.JsonUtil;
import com.lanveria.entity.file.FileUtil;
import com.lanveria.entity.luaManager.CallLuaManager;
import com.lanveria.made.AppActivity;
import com.facebook.AccessToken;
import com.facebook.CallbackManager;
import com.facebook.FacebookCallback;
import com.facebook.FacebookException;
import com.facebook.Profile;
import com.facebook.appevents.AppEventsLogger;
import com.facebook.login.DefaultAudience;
import com.facebook.login.LoginBehavior;
import com.facebook.login.LoginResult;
import com.facebook.share.ShareApi;
import com.facebook.share.Sharer;
import com.facebook.share.model.ShareLinkContent;
import com.facebook.share.model.SharePhoto;
import com.facebook.share.model.SharePhotoContent;
import com.facebook.share.widget.ShareDialog;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;

import org.json.JSONObject;

public class FBLoginManage {
	public static final String TAG = "FBLoginManage";
	/**
	 * Lua event keys for login and share results; they stay empty until login() or share() sets
	 * them, and onResult drops results sent under an empty key.
	 */
	private String kFBLogin = "";
	private String kFBShare = "";
	private Activity mActivity;
	private ShareDialog mShareDialog;
	/**
	 * Which flow the next loginCallback result belongs to. authorization sets it before starting
	 * the SDK login, so the callback always reads the type of the latest request.
	 */
	private int kLoginType = LOGIN_TYPE_LOGIN;
	private boolean mCanShareLink;
	private boolean mCanSharePicContent;

	// Login constant
	public static final int LOGIN_TYPE_LOGIN = 0;
	public static final int LOGIN_TYPE_SHARE = 1;
	public static final int LOGIN_TYPE_INVITE = 2;
	
	/**
	 * Image and URL kept while publish permission is requested, so loginCallback can resume
	 * sharePicContent with them. shareCallback recycles the bitmap and clears both on every
	 * outcome except a publish_actions error.
	 */
	private Bitmap shareBitmap = null; 
	private String shareUrl = null;
	private String shareContent = null;
	private String shareFile = null;
	private DefaultAudience defaultAudience = DefaultAudience.FRIENDS;
    private List<String> permission = Collections.emptyList();
    private LoginBehavior loginBehavior = LoginBehavior.NATIVE_WITH_FALLBACK;
    private String loginLogoutEventName = "fb_login_view_usage";
    private com.facebook.login.LoginManager loginManager = com.facebook.login.LoginManager.getInstance();

	/**
	 * Lazily created process-wide instance. Only the first GetInstance call's activity is used;
	 * later arguments are ignored.
	 */
	public static FBLoginManage _gInstance = null;

	public static FBLoginManage GetInstance(Activity activity) {
		// Double-checked creation: the outer test skips locking once the instance exists, and the
		// inner test stops two racing threads from both constructing it.
		if (_gInstance == null) {
			synchronized (FBLoginManage.class) {
				if (_gInstance == null)
					_gInstance = new FBLoginManage(activity);
			}
		}
		return _gInstance;
	}

	FBLoginManage(Activity activity) {
		mActivity = activity;
		// Field initializers run before this body regardless of where they appear in the class. So
		// mCallbackManager, loginCallback and shareCallback are already built here.
		com.facebook.login.LoginManager.getInstance().registerCallback(mCallbackManager, loginCallback);
        mShareDialog = new ShareDialog(activity);
		mShareDialog.registerCallback(mCallbackManager, shareCallback);
		// 检测是否能够通过app share content
        mCanShareLink = ShareDialog.canShow(ShareLinkContent.class);
        mCanSharePicContent = ShareDialog.canShow(SharePhotoContent.class);
	}

    private CallbackManager mCallbackManager = CallbackManager.Factory.create();
    
	private FacebookCallback<LoginResult> loginCallback = new FacebookCallback<LoginResult>() {
		@Override
		public void onSuccess(LoginResult loginResult) {
			if (null == loginResult) {
				return;
			}
			AccessToken accessToken = loginResult.getAccessToken();
			if (null == accessToken) {
				return;
			}
			// 授权成功后再调用登录或者分享
			switch (getLoginType()) {
			case LOGIN_TYPE_SHARE:
				// 分享再来
				if (privateShareCallback != null ){
					sharePicWithText(shareUrl, shareText, privateShareCallback);
				} else {
					sharePicContent(shareBitmap, shareUrl);
				}
				break;
			case LOGIN_TYPE_INVITE:
				FBInviteManager.getInstance(Game.mGame).continueInvite();
				break;
			default:
				HashMap<String, Object> map = new HashMap<String, Object>();
				map.put("token", accessToken.getToken());
				// Expiry is sent as epoch milliseconds. A successful login sends
				// {"token":…,"expires":…,"uid":…,"result":1}.
				map.put("expires", accessToken.getExpires().getTime());
				map.put("uid", accessToken.getUserId());
				map.put("result", 1);
				onResult(kFBLogin,new JsonUtil(map).toString());
				break;
			}
		}

		@Override
		public void onCancel() {
			Log.d(TAG, "FBLogin Cancel");
			int tType = getLoginType();
			HashMap<String, Object> map = new HashMap<String, Object>();
			switch (tType) {
			case LOGIN_TYPE_SHARE: // 返回分享被取消
				map.put("result", -2);
				onResult(kFBShare, new JsonUtil(map).toString());
				break;
			case LOGIN_TYPE_INVITE: // 邀请被取消
				map.put("result", 0);
				FBInviteManager.getInstance(Game.mGame).abortInvite(new JsonUtil(map).toString());
				break;
			default: // 返回登陆失败
				map.put("result", 0);
				onResult(kFBLogin, new JsonUtil(map).toString());
				break;
			}

		}

		@Override
		public void onError(FacebookException e) {
			Log.d(TAG, String.format("Error: %s", e.toString()));
			int tType = getLoginType();
			HashMap<String, Object> map = new HashMap<String, Object>();
			switch (tType) {
			case LOGIN_TYPE_SHARE: // 返回分享结果失败
				map.put("result", -1);
				onResult(kFBShare, new JsonUtil(map).toString());
				break;
			case LOGIN_TYPE_INVITE: // 邀请失败
				map.put("result", -1);
				FBInviteManager.getInstance(Game.mGame).abortInvite(new JsonUtil(map).toString());
				break;
			default: // 登陆失败
				map.put("result", -1);
				// Only a plain login error carries the SDK message back to Lua.
				map.put("msg", e.getMessage());
				onResult(kFBLogin, new JsonUtil(map).toString());
				break;
			}
		}
	};

	private FacebookCallback<Sharer.Result> shareCallback = new FacebookCallback<Sharer.Result>() {
		@Override
		public void onSuccess(Sharer.Result result) {
			if (shareBitmap != null) {
				shareBitmap.recycle();
				shareBitmap = null;
			}
			shareUrl = null;
			// Success reaches Lua only when a post id comes back. The popup report is sent in
			// every case while a popup is open.
			if (result != null && result.getPostId() != null) {
				HashMap<String, Object> map = new HashMap<String, Object>();
				map.put("result", 1);
				map.put("file", shareFile);
				onResult(kFBShare, new JsonUtil(map).toString());
			}
			if (Game.mGame.huodongPopwindow != null) Game.mGame.huodongPopwindow.reportShareResult("suc");
		}

		@Override
		public void onCancel() {
			if (shareBitmap != null) {
				shareBitmap.recycle();
				shareBitmap = null;
			}
			shareUrl = null;
			HashMap<String, Object> map = new HashMap<String, Object>();
			map.put("result", -2);
			onResult(kFBShare, new JsonUtil(map).toString());
			if (Game.mGame.huodongPopwindow != null) Game.mGame.huodongPopwindow.reportShareResult("cancel");
		}

		@Override
		public void onError(FacebookException error) {
			// A missing publish permission starts authorization in share mode. shareBitmap and
			// shareUrl are kept, so the share reruns from loginCallback once permission is
			// granted.
			if (error.getMessage().contains("publish_actions")) { 
				// 重新调起授权
				authorization(LOGIN_TYPE_SHARE);
			} else {
				if (shareBitmap != null) {
					shareBitmap.recycle();
					shareBitmap = null;
				}
				shareUrl = null;
				Log.i(TAG, error.toString());
				HashMap<String, Object> map = new HashMap<String, Object>();
				map.put("error", error.toString());
				map.put("result", -1);
				onResult(kFBShare, new JsonUtil(map).toString());
				if (Game.mGame.huodongPopwindow != null) Game.mGame.huodongPopwindow.reportShareResult("err");
			}
		}
	};
	
	//分享后登陆使用
	private FacebookCallback<Sharer.Result> privateShareCallback = null;
	private String shareText = "";

	/**
	 * Sends data to the Lua event named by key; an empty key, as before any login or share call,
	 * drops the result.
	 */
	private void onResult(String key, String data) {
		if (!TextUtils.isEmpty(key)) {
			CallLuaManager.callLuaEvent(key, data);
		}
	}
	
	public CallbackManager getCallbackManager() {
		return mCallbackManager;
	}

	/**
	 * 登陆
	 */
	public void login(String key, String param) {
		kFBLogin = key;
		Log.i(TAG,"key:" + key);
		authorization(LOGIN_TYPE_LOGIN);
	}

	/**
	 * 授权
	 * @param loginType
	 */
	public void authorization(int loginType) {
		// The type must be set before login starts, because the SDK callback reads it to route the
		// result. Logging out first makes the SDK request a fresh token with the new permissions.
		setLoginType(loginType);
		loginManager.logOut();
        loginManager.setDefaultAudience(defaultAudience);
        loginManager.setLoginBehavior(loginBehavior);
		if (loginType == LOGIN_TYPE_SHARE) {
			// Sharing asks for publish_actions, which hasPublishPermission checks later. Login and
			// invite ask for user_friends.
			loginManager.logInWithPublishPermissions(mActivity, Arrays.asList("publish_actions"));
        } else {
			loginManager.logInWithReadPermissions(mActivity, Arrays.asList("user_friends"));
        }
		AppEventsLogger logger = AppEventsLogger.newLogger(mActivity.getApplicationContext());
        Bundle parameters = new Bundle();
        // Records an SDK analytics event marking that a login was started.
        parameters.putInt("logging_in", 1);
        logger.logSdkEvent(loginLogoutEventName, null, parameters);
	}

	/**
	 * 登出
	 * @param key
	 * @param param
	 */
	public void logout(String key, String param) {
		loginManager.logOut();
	}

	/**
	 * param is JSON with title, content, url, bmpfile and type. If any key is missing, the
	 * exception is caught and nType stays -1, so nothing is shared and nothing is reported.
	 */
	public void share(String key, String param) {
		kFBShare = key;
		String title = null;
		String content = null;
		String url = null;
		String bmpFile = null;
		int nType = -1;
		try {
			JSONObject json = new JSONObject(param);
			title = json.getString("title");
			content = json.getString("content");
			url = json.getString("url");
			bmpFile = json.getString("bmpfile");
			nType = json.getInt("type");
			// shareFile is set only when every key parsed. The success report sends it back as
			// "file".
			shareFile = bmpFile;
		} catch (Exception e) {
			e.printStackTrace();
		}

		switch (nType) {	
		case 1:
			shareLinkContent(title, url, content);
			break;
		case 2:
			// The image directory path and bmpfile are joined with no separator added.
			String filePath = AppActivity.mActivity.getImagePath() + bmpFile;
			sharePicContent(filePath, url);
			break;
		default:
			break;
		}
	}
	
	/**
	 * 分享链接
	 * 
	 * @param title 标题
	 * @param url 链接
	 * @param content 描述
	 */
	private void shareLinkContent(String title, String url, String content) {
		Profile profile = Profile.getCurrentProfile();
		ShareLinkContent linkContent = new ShareLinkContent.Builder()
				.setContentTitle(title).setContentDescription(content)
				.setContentUrl(Uri.parse(url)).build();
		// 能够通过app share content
		if(mCanShareLink){
			mShareDialog.show(linkContent);
		} else {
			if (profile != null && hasPublishPermission()) {
				ShareApi.share(linkContent, shareCallback);
			}
		}
	}

	/**
	 * 分享本地图片
	 * 
	 * @param filePath 图片路径
	 * @param url 网页url的链接
	 */
	private void sharePicContent(String filePath, String url) {
		// decodeFile yields null for a missing or undecodable file, which the overload below
		// reports as result -1.
		Bitmap bmp = BitmapFactory.decodeFile(filePath);
		sharePicContent(bmp, url);
	}
	
	
	/**
	 * 分享图片
	 * 
	 * @param bmp 分享的图片
	 * @param url  网页url的链接
	 */
	private void sharePicContent(Bitmap bmp, String url) {
		
		if (bmp == null) {
			HashMap<String, Object> map = new HashMap<String, Object>();
			map.put("result", -1);
			onResult(kFBShare, new JsonUtil(map).toString());
		} else {
			SharePhoto sharePhoto = new SharePhoto.Builder().setBitmap(bmp)
					.build();
			ArrayList<SharePhoto> photos = new ArrayList<SharePhoto>();
			photos.add(sharePhoto);
			SharePhotoContent sharePhotoContent = new SharePhotoContent.Builder()
					.setPhotos(photos).setContentUrl(Uri.parse(url)).build();
			// 能够通过app share content
			if(mCanSharePicContent){
				// The dialog path stores no bitmap, so shareCallback finds shareBitmap null unless
				// an earlier fallback set it.
				mShareDialog.show(sharePhotoContent);
			} else {
				// 分享前查看publish 权限
				shareBitmap = bmp;
				shareUrl = url;
				// Cleared so that, after authorization, loginCallback resumes through this method
				// and not sharePicWithText.
				privateShareCallback = null;
				if (hasPublishPermission()) {
					ShareApi.share(sharePhotoContent, shareCallback);
				} else {
					authorization(LOGIN_TYPE_SHARE);
				}
			}
		}
	}

	public void setLoginType(int loginType) {
		kLoginType = loginType;
	}
	
	public int getLoginType() {
		return kLoginType;
	}

	/**
	 * 是否有发布权限
	 */
	private boolean hasPublishPermission () {
		AccessToken accessToken = AccessToken.getCurrentAccessToken();
		if(accessToken == null) return false;
		return accessToken.getPermissions().contains("publish_actions");
	}
	
	/**
	 * Stores the URL, caption and callback in fields before starting the download. These fields
	 * are what ShareAsyn reads and what loginCallback reuses if publish permission must be
	 * requested.
	 */
	public void sharePicWithText(String url, String text, FacebookCallback<Sharer.Result> callback) {
		shareUrl = url;
		shareText = text;
		privateShareCallback = callback;
		new ShareAsyn().execute();
	}

	/**
	 * Downloads the image off the main thread. onPostExecute then builds and sends the captioned
	 * photo on the UI thread.
	 */
	private class ShareAsyn extends AsyncTask<String, Void, Bitmap> {

		/**
		 * 在此处将图片异步获得
		 */
		@Override
		protected Bitmap doInBackground(String... params) {
			Bitmap bmp = null;
			// Reads the shareUrl field rather than params, since execute() is called with no
			// arguments.
			if(TextUtils.isEmpty(shareUrl)) return null;
			bmp = FileUtil.getBitmapFromURL(shareUrl);
			return bmp;
		}
		@Override
		protected void onPostExecute(Bitmap bmp) {

			// The photo carries shareText as its caption and no content URL, unlike
			// sharePicContent.
			SharePhoto sharePhoto = new SharePhoto.Builder().setBitmap(bmp).setCaption(shareText)
					.build();
			ArrayList<SharePhoto> photos = new ArrayList<SharePhoto>();
			photos.add(sharePhoto);
			SharePhotoContent sharePhotoContent = new SharePhotoContent.Builder()
					.setPhotos(photos).build();
			// 能够通过app share content
			if(mCanSharePicContent){
				mShareDialog.show(sharePhotoContent);
			} else {
				if (hasPublishPermission()) {
					// The caller's callback receives this result, and the field is cleared
					// afterwards. Dialog results still go to shareCallback, which is registered on
					// mShareDialog.
					ShareApi.share(sharePhotoContent, privateShareCallback);
					privateShareCallback = null;
				} else {
					// privateShareCallback is kept, so loginCallback resumes through
					// sharePicWithText after permission is granted.
					authorization(LOGIN_TYPE_SHARE);
				}
			}
		}
	}
}
