/*
 * Carries friend-list, invite-dialog and app-request actions between the script layer and the
 * Facebook SDK, and reports each outcome as a JSON string through onResult. onResult sends results
 * whose key is INVITE_KEY_AC to the activity popup's reportInvite and every other key to
 * CallLuaManager.callLuaEvent. All pending-action state lives in one shared instance and covers
 * only one action, so a new call made while authorization is pending replaces the action that
 * continueInvite or abortInvite will later act on. Graph requests complete asynchronously and read
 * the kFB* key fields only when their callback runs.
 */
package com.lanveria.entity.login;

import android.app.Activity;
import android.os.Bundle;
import android.util.Log;

import com.lanveria.activity.Game;
import com.lanveria.entity.common.utils.JsonUtil;
import com.lanveria.entity.huodong.HuodongPopwindow;
import com.lanveria.entity.luaManager.CallLuaManager;
import com.lanveria.entity.php.JSONUtil;
import com.facebook.AccessToken;
import com.facebook.CallbackManager;
import com.facebook.FacebookCallback;
import com.facebook.FacebookException;
import com.facebook.FacebookRequestError;
import com.facebook.GraphRequest;
import com.facebook.GraphResponse;
import com.facebook.HttpMethod;
import com.facebook.share.model.GameRequestContent;
import com.facebook.share.widget.GameRequestDialog;

import java.util.Arrays;
import java.util.HashMap;
import java.util.List;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Runs Facebook friend, invite and app-request calls. Each public action records its type, and
 * usually its key and param, before the permission check. If user_friends is missing,
 * authorization(LOGIN_TYPE_INVITE) is requested, and continueInvite or abortInvite then acts on
 * the last recorded action.
 */
public class FBInviteManager {
	public static final String TAG = "FBInviteManager";
	/**
	 * Holds the single shared instance; the Activity passed to the first getInstance call stays
	 * bound to it.
	 */
	public static FBInviteManager mInstance = null;
	
	public static final String APP_REQUEST="me/apprequests";
	
	public static final String ALL_FRIENDS="/me/friends";
	
	public static final String INVITE_PATH = "me/invitable_friends";
	
	/**
	 * Routing key: a result under this key goes to the activity popup instead of to Lua.
	 */
	public static final String INVITE_KEY_AC = "ac_fb_invite";

	/**
	 * Codes stored in actionType. The initial value 0 matches no case, so continueInvite and
	 * abortInvite do nothing before any action has been recorded.
	 */
	public static final int ACTION_TYPE_GET_FRIEND = 1;
	public static final int ACTION_TYPE_INVITE = 2;
	public static final int ACTION_TYPE_GET_REQUEST_ID = 3;
	public static final int ACTION_TYPE_DELETE_REQUEST_ID = 4;
	public static final int ACTION_TYPE_V3_GET_FRIEND = 5;
	public static final int ACTION_TYPE_V3_INVITE = 6;
	
	private Activity mActivity;  
	private CallbackManager mCallbackManager;
	private GameRequestDialog mRequestDialog;
	/**
	 * Each of these holds the action_key of the last action of its kind that actually ran. The
	 * async callbacks read them at completion time, so a second action of the same kind started
	 * before the first finishes also redirects the first result.
	 */
	private String kFBGetFriends = "";
	private String kFBGetRequestId = "";
	private String kFBInviteFriends = "";
	private String kFBDeleteRequestId = "";
	private int actionType = 0;
	private String actionKey = "";
	private String actionParam = "";
	/**
	 * Kept only for the V3 friend fetch, so that continueInvite and abortInvite can rerun that
	 * fetch with the caller's original callback.
	 */
	private GraphRequest.Callback callBack;
	/**
	 * The inviteFriends arguments, cached so continueInvite can call inviteFriends again with the
	 * same values.
	 */
	private String inviteMsg = "";
	private String inviteIds = "";
	private String inviteData = "";
	private String inviteTitle = "";
	private String inviteCallId = "";
	
	/**
	 * Double-checked creation under the class lock. The activity argument is used only on the
	 * first call, and later calls ignore it.
	 */
	public static FBInviteManager getInstance(Activity activity){
		if(mInstance == null){
			synchronized (FBInviteManager.class) {
				if(mInstance == null){
					mInstance = new FBInviteManager(activity);
				}
			}
		}
		return mInstance;
	}
	
	/**
	 * Registers the dialog callback once for the instance's whole life. Success, cancel and error
	 * all go through inviteCallBack, which reports under whatever kFBInviteFriends holds at that
	 * moment (doInvite's action_key or INVITE_KEY_AC).
	 */
	FBInviteManager(Activity activity){
		mCallbackManager = CallbackManager.Factory.create();
		mActivity = activity;
		mRequestDialog = new GameRequestDialog(activity);
		mRequestDialog.registerCallback(mCallbackManager, new FacebookCallback<GameRequestDialog.Result>() {
            @Override
            public void onSuccess(GameRequestDialog.Result result) {
            	String id = result.getRequestId();
            	// Joins the recipient ids with commas; for example, ["11","22"] becomes "11,22".
            	StringBuilder sbId = new StringBuilder(); 
        		List<String> ids =  result.getRequestRecipients();
        		for(String param:ids){
        			Log.d(TAG, param);
        			if(sbId.length() > 0){
            			sbId.append(",");
            		}
        			sbId.append(param);
        		}
        		HashMap<String, Object> map = new HashMap<String, Object>();
        		map.put("id", id);
        		map.put("toIds", sbId.toString());
        		// The result codes are 1 for sent, 0 for cancelled and -1 for error, and onResult
        		// maps them to "succ", "cancel" and "err".
        		map.put("result", 1);
        		inviteCallBack(new JsonUtil(map).toString());
            }
            @Override
            public void onCancel() {
            	HashMap<String, Object> map = new HashMap<String, Object>();
        		map.put("result", 0);
        		inviteCallBack(new JsonUtil(map).toString());
            }
            @Override
            public void onError(FacebookException error) {
            	Log.d(TAG, String.format("Error: %s", error.toString()));
            	HashMap<String, Object> map = new HashMap<String, Object>();
        		map.put("result", -1);
        		inviteCallBack(new JsonUtil(map).toString());
            }
        });
	}
	
	/**
	 * The dialog callbacks fire only if the hosting activity forwards its activity results to this
	 * CallbackManager.
	 */
	public CallbackManager getCallBackManager(){
		return mCallbackManager;
	}
	
	/**
	 * Always returns ""; the friend list reaches the caller only through call. This path records
	 * no key or param, so abortInvite and continueInvite rely on the stored callback alone.
	 */
	public String getkFBInviteFriends(GraphRequest.Callback call){
        setCallBack(call);
        setActionType(ACTION_TYPE_V3_GET_FRIEND);
        if (hasInvitePermission()) {
        	doGetAllFriends(call);
        } else {
            FBLoginManage.GetInstance(Game.mGame).authorization(FBLoginManage.LOGIN_TYPE_INVITE);
        }
		return "";
	}
	
	/**
	 * Like invite, getRequestId and deleteRequestId, this records the type, key and param first,
	 * so an authorization round trip can replay or abort exactly this action.
	 */
	public void getInvitationalFriends(String action_key,String action_param){
		setActionType(ACTION_TYPE_GET_FRIEND);
		cacheKeyAndParam(action_key,action_param);
		if(hasInvitePermission()){
			doGetInvitationalFriends(action_key);
		}else{
			FBLoginManage.GetInstance(Game.mGame).authorization(FBLoginManage.LOGIN_TYPE_INVITE);
		}
	}
	
	public void invite(String action_key, String action_param){
		setActionType(ACTION_TYPE_INVITE);
		cacheKeyAndParam(action_key, action_param);
		if(hasInvitePermission()){
			doInvite(action_key, action_param);
		}else{
			FBLoginManage.GetInstance(Game.mGame).authorization(FBLoginManage.LOGIN_TYPE_INVITE);
		}
	}
	
	public void getRequestId(String action_key, String action_param){
		setActionType(ACTION_TYPE_GET_REQUEST_ID);
		cacheKeyAndParam(action_key, action_param);
		if(hasInvitePermission()){
			doGetRequestId(action_key, action_param);
		}else{
			FBLoginManage.GetInstance(Game.mGame).authorization(FBLoginManage.LOGIN_TYPE_INVITE);
		}
	}
	
	public void deleteRequestId(String action_key, String action_param){
		setActionType(ACTION_TYPE_DELETE_REQUEST_ID);
		cacheKeyAndParam(action_key, action_param);
		if(hasInvitePermission()){
			doDeleteRequestId(action_key, action_param);
		}else{
			FBLoginManage.GetInstance(Game.mGame).authorization(FBLoginManage.LOGIN_TYPE_INVITE);
		}
	}
	
	/*  graph	获取好友列表     */
	private void doGetAllFriends(GraphRequest.Callback call){
		Bundle params = new Bundle();
		// Asks for up to 500 friends in one page; no further pages are requested here.
		params.putString("limit", "500");
		GraphRequest request = new GraphRequest(
				AccessToken.getCurrentAccessToken(), 
				ALL_FRIENDS,
				params,
				HttpMethod.GET,
				call
		);
		request.executeAsync();
	}
	
	private void doGetInvitationalFriends(String action_key){
		// The key is stored before the request is sent, because the callback reads it only when
		// the response arrives.
		kFBGetFriends = action_key;
		GraphRequest.Callback requestCallBack = new GraphRequest.Callback(){
			public void onCompleted(GraphResponse response) {
				FacebookRequestError error = response.getError();;
				if (error != null){
					Log.e(TAG, "Get Invitational Friend error"+error.toString());
					HashMap<String, Object> map = new HashMap<String, Object>();
	        		map.put("result", -1);
					getFriendsCallBack(new JsonUtil(map).toString());
				}else {
					String dataStr = response.getRawResponse();
					HashMap<String, Object> map = new HashMap<String, Object>();
	        		// The raw response text is placed under "data" as a string, so the receiver
	        		// must parse that value as JSON a second time.
	        		map.put("data", dataStr);
	        		map.put("result", 1);
					getFriendsCallBack(new JsonUtil(map).toString());
				}
			}
		};
		
		Bundle params = new Bundle();
		params.putString("limit","100");
		
		GraphRequest request = new GraphRequest(
				AccessToken.getCurrentAccessToken(),
				INVITE_PATH,
				params,
				HttpMethod.GET, requestCallBack
		);
		
		request.executeAsync();
	}
	
	private void getFriendsCallBack(String jsonStr){
		onResult(kFBGetFriends, jsonStr);
	}
	//dialog	邀请好友
	private void doInvite(String action_key, String action_param){
		kFBInviteFriends = action_key;
		try{
			JSONObject jsParam =  new JSONObject(action_param);
			String msg = jsParam.optString("msg", "");
			String data = jsParam.optString("data", "");
			String title = jsParam.optString("title", "");
			// Splits the ids on commas; an absent or empty "ids" yields the one-element list [""].
			String[] result = jsParam.optString("ids", "").split(",");
			List<String> list = Arrays.asList(result);
			GameRequestContent content = new GameRequestContent.Builder()
			.setMessage(msg).setTitle(title).setData(data)
			.setRecipients(list)
			.build();
			mRequestDialog.show(content);
		}catch (Exception e) {
			e.printStackTrace();
		}
	}
	
	/**
	 * Stores every argument and sets the routing key before the permission check. As a result, the
	 * replay from continueInvite calls this same method again with identical values, and the
	 * dialog outcome is reported to the popup.
	 */
	public void inviteFriends(final String msg, final String title, final String data,final String userIds, String callId){
		inviteMsg = msg;
		inviteData = data;
		inviteIds = userIds;
		inviteTitle = title;
		inviteCallId = callId;
		kFBInviteFriends = INVITE_KEY_AC;
		setActionType(ACTION_TYPE_V3_INVITE);
		if(hasInvitePermission()){
			String[] result = userIds.split(",");
			List<String> list = Arrays.asList(result);
			GameRequestContent content = new GameRequestContent.Builder()
			.setMessage(msg).setTitle(title).setData(data)
			.setRecipients(list)
			.build();
			mRequestDialog.show(content);
		}else{
			FBLoginManage.GetInstance(Game.mGame).authorization(FBLoginManage.LOGIN_TYPE_INVITE);
		}
	}
	
	private void inviteCallBack(String result) {
		onResult(kFBInviteFriends, result);
	}
	
	//graph	获取请求id
	private void doGetRequestId(String action_key, String action_param){
		kFBGetRequestId = action_key;
		GraphRequest.Callback closeBack = new GraphRequest.Callback(){
            public void onCompleted(GraphResponse response){
                FacebookRequestError error  = response.getError();
                if( error != null ){
            		Log.e(TAG, "Get AppRequests Error "+error.toString());
            		HashMap<String, Object> map = new HashMap<String, Object>();
            		map.put("result", -1);
					getRequestIdCallBack(new JsonUtil(map).toString());
                }else{
                	String dataStr = response.getRawResponse();
                	Log.d(TAG, "Get AppRequests ret->"+dataStr);
                	HashMap<String, Object> map = new HashMap<String, Object>();
            		map.put("data", dataStr);
            		map.put("result", 1);
                	getRequestIdCallBack(new JsonUtil(map).toString());
                }
            };
		};
		// Passing null params sends the request with no query parameters.
		GraphRequest request = new GraphRequest(
				AccessToken.getCurrentAccessToken(),
			    APP_REQUEST,
			    null,
			    HttpMethod.GET,
			    closeBack
		);
		request.executeAsync();
	}
	
	private void getRequestIdCallBack(String jsonStr) {
		onResult(kFBGetRequestId, jsonStr);
	}
	//deleteRequestId
	private void doDeleteRequestId(String action_key, String action_param){
		kFBDeleteRequestId = action_key;
		try{
			JSONObject params = new JSONObject(action_param);
			String id = params.optString("id", "");
			GraphRequest.newDeleteObjectRequest(AccessToken.getCurrentAccessToken(),
					id, new GraphRequest.Callback(){
							public void onCompleted(GraphResponse response) {
								FacebookRequestError error = response.getError();
								if (error != null){
									Log.e(TAG,String.format("deleteRequestId error %s ", error.toString()));
								}else{
									String dataStr = response.getRawResponse();
									Log.d(TAG, String.format("deleteRequestId ret -> %s ", dataStr));
								}
							}
					}).executeAsync();
		}catch (JSONException e) {
			e.printStackTrace();
		}
	}
	
	/**
	 * Dispatches a result: the INVITE_KEY_AC key goes to the popup with inviteCallId, and any
	 * other key goes to the Lua event of that name with param unchanged.
	 */
	private void onResult(String methodName,String param){
		if(methodName.equals(INVITE_KEY_AC)){
			HuodongPopwindow popwindow = Game.mGame.huodongPopwindow;
			try {
				// If no popup exists, the invite outcome is dropped.
				if(popwindow!=null){
					HashMap<String, String> tmpParams = new HashMap<String, String>(); 
					// A result code other than 1, 0 or -1 leaves tmpParams without a result entry,
					// but it is still reported.
					int result = JSONUtil.parse(param).getInt("result");
					if(result == 1){
						//成功
						tmpParams.put("result", "succ");
					}else if(result == 0){
						//取消
						tmpParams.put("result","cancel");
					}else if(result == -1){
						tmpParams.put("result", "err");
					}
					Game.mGame.huodongPopwindow.reportInvite(new JsonUtil(tmpParams).toString() , inviteCallId);
				}
			} catch (Exception e) {
				e.printStackTrace();
			}
			
		}else{
			CallLuaManager.callLuaEvent(methodName, param);
		}
	}
	
	public boolean hasInvitePermission(){
		AccessToken accessToken = AccessToken.getCurrentAccessToken();
		// False when there is no current token or the token lacks user_friends.
		return null != accessToken && accessToken.getPermissions().contains("user_friends");
	}
	
	/**
	 * Replays the last recorded action with its cached key and param, or with the cached invite
	 * fields or the callback for the V3 actions.
	 */
	public void continueInvite(){
		int type = getActionType();
		String  key = getActionKey();
		String param = getActionParam();
		switch(type){
			case ACTION_TYPE_GET_FRIEND:
				doGetInvitationalFriends(key);
				break;
			case ACTION_TYPE_INVITE:
				doInvite(key, param);
				break;
			case ACTION_TYPE_GET_REQUEST_ID:
				doGetRequestId(key, param);
				break;
			case ACTION_TYPE_DELETE_REQUEST_ID:
				doDeleteRequestId(key, param);
				break;
			case ACTION_TYPE_V3_GET_FRIEND:
				doGetAllFriends(getCallBack());
				break;
			case ACTION_TYPE_V3_INVITE:
				inviteFriends(inviteMsg, inviteTitle, inviteData, inviteIds,inviteCallId);
				break;
		}
	}
	/**
	 * 中断邀请返回错误结果
	 */
	public void abortInvite(String result){
		// The result string is passed through unchanged. For V3_INVITE it goes out under
		// kFBInviteFriends, which is INVITE_KEY_AC there, so it must be JSON with an integer
		// "result" for onResult to parse it.
		int type = getActionType();
		switch(type){
			case ACTION_TYPE_GET_FRIEND:
			case ACTION_TYPE_INVITE:
			case ACTION_TYPE_GET_REQUEST_ID:
				// kFB* keys are set only once permission is there; answer the key this call came with
				onResult(getActionKey(), result);
				break;
			case ACTION_TYPE_V3_INVITE:
				inviteCallBack(result);
				break;
			case ACTION_TYPE_DELETE_REQUEST_ID:
				Log.d(TAG, String.format(" action_type_delete_request_id "));
				break;
			case ACTION_TYPE_V3_GET_FRIEND:
				doGetAllFriends(getCallBack());
				break;
		}
	}
	
	public int getActionType() {
		return actionType;
	}

	/**
	 * Only the four action_key/action_param entry points call this; getkFBInviteFriends and
	 * inviteFriends leave the previous key and param in place.
	 */
	public void cacheKeyAndParam(String action_key , String action_param){
		setActionKey(action_key);
		setActionParam(action_param);
	}
	
	public void setActionType(int actionType) {
		this.actionType = actionType;
	}
	public String getActionKey() {
		return actionKey;
	}
	public void setActionKey(String actionKey) {
		this.actionKey = actionKey;
	}
	
	public String getActionParam() {
		return actionParam;
	}
	
	public GraphRequest.Callback getCallBack() {
		return callBack;
	}

	public void setCallBack(GraphRequest.Callback callBack) {
		this.callBack = callBack;
	}

	public void setActionParam(String actionParam) {
		this.actionParam = actionParam;
	}
	public void setInviteMsg(String inviteMsg) {
		this.inviteMsg = inviteMsg;
	}

	public void setInviteIds(String inviteIds) {
		this.inviteIds = inviteIds;
	}

	public void setInviteData(String inviteData) {
		this.inviteData = inviteData;
	}
	public void setInviteTitle(String inviteTitle) {
		this.inviteTitle = inviteTitle;
	}

}
