/*
 * Receives named events whose param is a JSON string, copies their fields into the shared
 * HuodongInfo singleton and forwards them to the one popup window held in
 * Game.mGame.huodongPopwindow. Only showHuodongPop and loginRoom create that window. The room,
 * seat, game and callback handlers act only when it already exists, so events that arrive before
 * either of those two are dropped. logoutHuodong destroys the window and resets the singleton, so
 * the next showHuodongPop or loginRoom starts from default values. No handler reads the key
 * argument.
 */
package com.lanveria.entity.huodong;

import com.lanveria.activity.Game;

import org.json.JSONArray;
import org.json.JSONObject;

public class HuodongManager {

	public void showHuodongPop(String key, String param) {
		
		// These defaults are kept for any field the JSON does not supply; needShow starts at -1,
		// so a parse that fails before reaching it leaves the popup hidden.
		String url 					= null;
		String ac 					= null;
		String auser 				= null;
		long roomId 				= 0;
		int roomType 				= 0;
		long smallBlind 			= 0;
		String roomName 			= null;
		long venueCosts 			= 0;
		String attr 				= null;
		int gameScene 				= 0;
		int seatId                  = 0;
		int actId                   = 0;
		int fromId					= 1; // 1 or 2 ,  1 为活动host ，2 为房间host
		int needShow 				= -1;
		String subKey               = null;
		String mid					= null;

		String ccgateOpen = null;		//cc-gate返回的json对象中的open字段
		
		try{
			// Each getString or getInt throws when its key is missing or has the wrong type, and
			// the first throw skips every later field. For example, a missing roomType leaves
			// roomType, smallBlind and everything after them at their defaults, while url, ac,
			// auser, gameScene and roomId keep their parsed values.
			JSONObject jsonData = new JSONObject(param);
			url 			= jsonData.getString("url");
			ac 				= jsonData.getString("ac");
			auser 			= jsonData.getString("auser");
			gameScene 		= jsonData.getInt("gameScene");
			roomId 			= jsonData.getLong("roomId");
			roomType 		= jsonData.getInt("roomType");
			smallBlind 		= jsonData.getLong("smallBlind");
			roomName 		= jsonData.getString("roomName");
			venueCosts 		= jsonData.getLong("venueCosts");
			attr            = jsonData.getString("attr");
			seatId          = jsonData.getInt("seatId");
			actId 			= jsonData.getInt("acId");
			fromId 			= jsonData.getInt("fromId");
		    needShow 		= jsonData.getInt("needShow");
			subKey			= jsonData.getString("subkey");
			mid				= jsonData.getString("mid");

			ccgateOpen = jsonData.getString("ccGateOpen");
			
			jsonData.optBoolean("isShowFrame", false);
		}catch(Exception e){
			e.printStackTrace();
		}
		
		// Every field, parsed or default, overwrites what an earlier event stored; the inaid,
		// insid, infmid and isInvited values set by initInvite are not touched here.
		HuodongInfo.getInstance().setHuodongAc(ac);
		HuodongInfo.getInstance().setHuodongAuser(auser);
		HuodongInfo.getInstance().setHuodongUrl(url);
		HuodongInfo.getInstance().setGameScene(gameScene);
		HuodongInfo.getInstance().setRoomId(roomId);
		HuodongInfo.getInstance().setRoomType(roomType);
		HuodongInfo.getInstance().setRoomName(roomName);
		HuodongInfo.getInstance().setSmallBlind(smallBlind);
		HuodongInfo.getInstance().setVenueCosts(venueCosts);
		HuodongInfo.getInstance().setSeatId(seatId);
		HuodongInfo.getInstance().setAttr(attr);
		HuodongInfo.getInstance().setsubKey(subKey);
		HuodongInfo.getInstance().setInmid(mid);
		HuodongInfo.getInstance().setccgateOpen(ccgateOpen);
		// Only the -1 sentinel hides the popup; any value the JSON sends, including 0, shows it.
		boolean show = true;
		if (needShow == -1){
			show = false;
		}
		// A new window receives the show flag in its constructor, and banner, source and subKey
		// are set afterwards. An existing window is updated only when it is to be shown, and
		// openActivity then runs with the new fromId.
		if(Game.mGame.huodongPopwindow == null){
			Game.mGame.huodongPopwindow = new HuodongPopwindow(Game.mGame, url, show);
			Game.mGame.huodongPopwindow.setBannerId(actId);
			Game.mGame.huodongPopwindow.setFromId(fromId);
			Game.mGame.huodongPopwindow.setSubKey(subKey);
		}else{
			if (show){
				Game.mGame.huodongPopwindow.show();
				Game.mGame.huodongPopwindow.setBannerId(actId);
				Game.mGame.huodongPopwindow.setFromId(fromId);
				Game.mGame.huodongPopwindow.setSubKey(subKey);
				Game.mGame.huodongPopwindow.openActivity(fromId);
			}
		}
		// The window is non-null here on every path, because the branch above creates one when it
		// is missing.
		if (HuodongInfo.getInstance().isInvited()){
			Game.mGame.huodongPopwindow.reportInvite();
		}
	}

	public void loginRoom(String key, String param) {
		
		String url 			= null;
		String ac 			= null;
		String auser 		= null;
		long roomId 		= 0;
		int roomType 		= 0;
		long smallBlind 	= 0;
		String roomName 	= null;
		long venueCosts 	= 0;
		String attr 		= null;
		long signMoney		= 0;
		
		try{
			JSONObject jsonData = new JSONObject(param);
			url 			= jsonData.getString("url");
			ac 				= jsonData.getString("ac");
			auser 			= jsonData.getString("auser");
			roomId 			= jsonData.getLong("roomId");
			roomType 		= jsonData.getInt("roomType");
			smallBlind 		= jsonData.getLong("smallBlind");
			roomName 		= jsonData.getString("roomName");
			venueCosts 		= jsonData.getLong("venueCosts");
			attr            = jsonData.getString("attr");
			// optLong returns 0 for a missing signMoney instead of throwing, so this last field
			// never aborts the others.
			signMoney       = jsonData.optLong("signMoney", 0);
			
			jsonData.optBoolean("isShowFrame", false);
		}catch(Exception e){
			e.printStackTrace();
		}
		
		// gameScene, seatId, subKey and inmid are left as an earlier event stored them.
		HuodongInfo.getInstance().setHuodongAc(ac);
		HuodongInfo.getInstance().setHuodongAuser(auser);
		HuodongInfo.getInstance().setHuodongUrl(url);
		HuodongInfo.getInstance().setRoomId(roomId);
		HuodongInfo.getInstance().setRoomType(roomType);
		HuodongInfo.getInstance().setRoomName(roomName);
		HuodongInfo.getInstance().setSmallBlind(smallBlind);
		HuodongInfo.getInstance().setVenueCosts(venueCosts);
		// An empty attr is stored as {} so the stored value is an empty JSON object; a null attr
		// left by a failed parse is stored as null.
		if ("".equals(attr)){
			HuodongInfo.getInstance().setAttr("{}");
		}else{
			HuodongInfo.getInstance().setAttr(attr);
		}
		HuodongInfo.getInstance().setSignMoney(signMoney);
		
		// An existing window is told about the room. Otherwise a hidden window is created with
		// banner 0 and fromId 2, the room-host source, and loginRoom is not called on it.
		if(Game.mGame.huodongPopwindow != null){
			Game.mGame.huodongPopwindow.loginRoom();
		}else{
			Game.mGame.huodongPopwindow = new HuodongPopwindow(Game.mGame, url, false);
			Game.mGame.huodongPopwindow.setBannerId(0);
			Game.mGame.huodongPopwindow.setFromId(2);
		}
		
	}

	public void logoutRoom(String key, String param) {
		
		long roomId = 0;
		try {
			JSONObject jsonData = new JSONObject(param);
			roomId = jsonData.getLong("roomId");
		} catch (Exception e) {
			e.printStackTrace();
		}
		
		// roomId is stored only when a window exists; with no window this event changes nothing,
		// not even the singleton.
		if (Game.mGame.huodongPopwindow != null) {
			HuodongInfo.getInstance().setRoomId(roomId);
			Game.mGame.huodongPopwindow.logoutRoom();
		}
	}
	
	public void userSit(String key, String param) {
		long roomId = 0;
		int seatId = 0;
		 try {
			JSONObject jsonData = new JSONObject(param);
			roomId = jsonData.getLong("roomId");
			seatId = jsonData.getInt("seatId"); 
		} catch (Exception e) {
			e.printStackTrace();
		}
		 
		// Room and seat are written to the singleton before userSit is called, so they are in
		// place when it runs.
		if(Game.mGame.huodongPopwindow != null){
			HuodongInfo.getInstance().setRoomId(roomId);
			HuodongInfo.getInstance().setSeatId(seatId);
			Game.mGame.huodongPopwindow.userSit();
		}
	}
	
	public void userStand(String key, String param) {
		long roomId = 0;
		int seatId = 0;
		 try {
			JSONObject jsonData = new JSONObject(param);
			roomId = jsonData.getLong("roomId");
			seatId = jsonData.getInt("seatId"); 
		} catch (Exception e) {
			e.printStackTrace();
		}
		 
		// Same ordering as userSit: the singleton is updated first, and only when a window exists.
		if(Game.mGame.huodongPopwindow != null){
			HuodongInfo.getInstance().setRoomId(roomId);
			HuodongInfo.getInstance().setSeatId(seatId);
			Game.mGame.huodongPopwindow.userStand();
		}
	}
	
	public void finalGameResult(String key, String param) {
		String gameResult = null;
		try {
			JSONObject jsonData = new JSONObject(param);
			gameResult = jsonData.getString("gameResult");
		} catch (Exception e) {
			e.printStackTrace();
		}
		// gameResult is null when the key is missing and is passed on as is.
		if (Game.mGame.huodongPopwindow != null) {
			Game.mGame.huodongPopwindow.finalGameResult(gameResult);
		}
	}
	
	public void loudspeakerPush(String key, String param) {
		String loudSpeaker = null;
		try {
			JSONObject jsonData = new JSONObject(param);
			loudSpeaker = jsonData.getString("loudSpeaker");
		} catch (Exception e) {
			e.printStackTrace();
		}
		if (Game.mGame.huodongPopwindow != null) {
			Game.mGame.huodongPopwindow.loudspeakerPush(loudSpeaker);
		}
	}
	
	public void entryGame(String key, String param) {
		if (Game.mGame.huodongPopwindow != null) {
			// The raw JSON text is forwarded unparsed.
			Game.mGame.huodongPopwindow.loginGame(param);
		}
	}

	public void diceGame(String key, String param) {
		int playerCount = 0;
		long ante = 0;
		int gameID = 0;
		long mid = 0;
		JSONArray betArea = null;
		JSONArray winArea = null;
		 try {
			JSONObject jsonData = new JSONObject(param);
			playerCount = jsonData.getInt("playerCount");
			ante = jsonData.getLong("ante");
			gameID = jsonData.getInt("gameID");
			mid = jsonData.getLong("mid");
			betArea = jsonData.getJSONArray("betArea");
			winArea = jsonData.getJSONArray("winArea");
		} catch (Exception e) {
			e.printStackTrace();
		}
		if (Game.mGame.huodongPopwindow != null) {
			// String.valueOf turns an array left null by a throw into the text "null"; otherwise
			// it yields the array's JSON text.
			Game.mGame.huodongPopwindow.diceGame(playerCount,ante,gameID,mid,String.valueOf(betArea),String.valueOf(winArea));
		}
	}
	
	public void slotsGame(String key, String param) {
		if (Game.mGame.huodongPopwindow != null) {
			Game.mGame.huodongPopwindow.slotsGame(param);
		}
	}

	public void spineappleGame(String key, String param) {
		int playerCount = 0;
		long ante = 0;
		int gameID = 0;
		long mid = 0;
		JSONArray pokerInfo = null;
		String settleInfo = null;
		try {
			JSONObject jsonData = new JSONObject(param);
			// The opt getters do not throw for a missing key: absent numbers become 0, pokerInfo
			// becomes null and so "null" below, and settleInfo becomes the empty string. Only
			// invalid param JSON reaches the catch.
			playerCount = jsonData.optInt("playerCount");
			ante = jsonData.optLong("ante");
			gameID = jsonData.optInt("gameID");
			mid = jsonData.optLong("mid");
			pokerInfo = jsonData.optJSONArray("pokerInfo");
			settleInfo = jsonData.optString("settleInfo");
		} catch (Exception e) {
			e.printStackTrace();
		}
		if (Game.mGame.huodongPopwindow != null) {
			Game.mGame.huodongPopwindow.spineappleGame(playerCount,ante,gameID,mid,String.valueOf(pokerInfo),settleInfo);
		}
	}
	
    public void logoutHuodong(String key,String param) {
		// The window is destroyed and the reference cleared before the singleton is replaced.
		// Later room and game events are then ignored until showHuodongPop or loginRoom builds a
		// new window.
		if(Game.mGame.huodongPopwindow != null){
			Game.mGame.huodongPopwindow.destroy();
			Game.mGame.huodongPopwindow = null;
		}
        HuodongInfo.getInstance().release();
	}
    
    public void ccgateH5HttpCallback(String key, String param) {
		String h5_callbackId = null;
		String h5_data = null;
		String h5_result = null;
		try {
			JSONObject jsonData = new JSONObject(param);
			h5_callbackId = jsonData.getString("h5_callbackId");
			h5_data = jsonData.getString("h5_data");
			h5_result = jsonData.getString("h5_result");
		} catch (Exception e) {
			e.printStackTrace();
		}
		if (Game.mGame.huodongPopwindow != null) {
			// The three strings are handed over unchanged; any that failed to parse arrive as
			// null.
			Game.mGame.huodongPopwindow.callBackTojs(h5_callbackId,h5_data,h5_result);
		}
	}
}
