/*
 * Bridges Lua script requests to the Speex voice chat layer and reports voice events back to Lua.
 * Instance methods take a request name and a JSON string and read their fields, keeping defaults
 * when parsing fails. They write the results into static state on SpeexInfo and SpeexManager.
 * Recording and playback only proceed once CMD_Speex reports a successful server login, which
 * openSpeex starts. Static helpers build a TreeMap with an "action" key and pass it to callLua,
 * which serializes it and hands it to the Lua thread.
 */
package com.lanveria.entity.voice;

import android.media.AudioFormat;
import android.media.AudioManager;
import android.media.AudioTrack;
import android.util.Log;

import com.lanveria.entity.common.OnThreadTask;
import com.lanveria.entity.common.SDTools;
import com.lanveria.entity.common.ThreadTask;
import com.lanveria.entity.common.utils.JsonUtil;
import com.lanveria.entity.sysInfo.PermissionUtil;
import com.lanveria.entity.voice.socket.speex.CMD_Speex;
import com.lanveria.entity.voice.socket.speex.SpeexInfo;
import com.lanveria.made.AppActivity;

import java.io.File;
import java.util.ArrayList;
import java.util.TreeMap;

import org.json.JSONObject;

public class VoiceManager {
	
	public static final String LUA_RESPOND_GROUP = "socket_voice_group";
	public static final String LUA_RESPOND_FUNC = "socket_voice_response";
	
	//初始化语音模块
	public void openSpeex(String name, String data) {
		// These are the defaults for any field not read. getInt, getLong and getString throw on
		// the first missing key, so a payload without "nick" still sets gameId, mid and roomId but
		// leaves nick and ip empty and port 0.
		int gameId = 0;
		long mid = 0;
		int roomId = 0;
		String nick = "";
		String ip = "";
		int port = 0;
		try {
			JSONObject obj = new JSONObject(data);
			gameId = obj.getInt("gameId");
			mid = obj.getLong("mid");
			roomId = obj.getInt("roomId");
			nick = obj.getString("nick");
			ip = obj.getString("ip");
			port = obj.getInt("port");
			
		} catch (Exception e) {
			e.printStackTrace();
		}
		// All six values are stored even after a parse failure, before init and login use them.
		SpeexInfo.setRoomId(roomId);
		SpeexInfo.setGameID(gameId);
		SpeexInfo.setMid(mid);
		SpeexInfo.setMnick(nick);
		SpeexInfo.setIp(ip);
		SpeexInfo.setPort(port);
		
		// With no manager yet, only the connection settings are stored and no login is sent.
		if (SpeexInfo.speexManager != null) {
			SpeexInfo.speexManager.init();
			SpeexInfo.speexManager.sendLogin_speex();
		}
	}
	
	// 开始录音
	public void startRecord(String name, String data) {
		String uids = "";
		try {
			JSONObject obj = new JSONObject(data);
			uids = obj.getString("uids");
		} catch (Exception e) {
			e.printStackTrace();
		}
		// 检查权限权限
		PermissionUtil.checkAudioPermissions("voiceManager.startRecord");
		
		// "uids" is a comma-separated list, so "12,34" gives [12, 34]; each entry must parse as an
		// integer, and an empty string gives an empty list.
		ArrayList<Integer> userIdList = new ArrayList<Integer>();
		if (uids != null && !uids.equals("")) {
			String[] arrUid = uids.split(",");
			for (int i = 0; i < arrUid.length; i++) {
				userIdList.add(Integer.valueOf(arrUid[i]).intValue());
			}
		}
		// 播放语音的user
		SpeexInfo.setUserIDs(userIdList);
		
		// The user list and the click time are stored before the state checks, so they change even
		// when recording is refused below.
		SpeexManager.newClickTime = System.currentTimeMillis();
		Log.i("voice", "startRecord - " + SpeexManager.getVoiceState() + ", state = " + CMD_Speex.voiceServerState + ", uids = " + uids);
		// 语音未初始化成功
		if ((SpeexManager.getVoiceState()== SpeexManager.VOICE_SERVER_PROCESS || SpeexManager.getVoiceState()== SpeexManager.VOICE_SERVER_SENDING ||SpeexManager.getVoiceState()== 4101)) {
			// While the voice server is processing or sending, the press is ignored and no toast
			// is shown.
			return;
		}
		// 语音连接成功，才可录语音
		if (CMD_Speex.voiceServerState == CMD_Speex.SERVER_COMMAND_LOGIN_SUCCESS) {
			// 录音初始化，读取前公共内存数据
			SpeexManager.voiceSpeakState = SpeexManager.VOICE_RECODER_START;
			// These three values mark the start of a recording; recordOver later switches to the
			// sending state, clears isSendSpeexIng and stores the end time.
			SpeexManager.isSendSpeexIng = true;
			SpeexInfo.setStartRecordTime(System.currentTimeMillis());
		} else {
			// 语音服务器连接失败
			showToast(1);
			// 1 ：表示补上语音通道未通，按麦失败  2:连接中断，语音重新连接中
	}
		
	}
	// 录音完毕
	public void recordOver(String name, String data) {
			// Ends the recording begun by startRecord; unlike startRecord, it shows no toast when
			// the server is not logged in and leaves the speak state unchanged in that case.
			Log.i("voice", "recordOver - " + SpeexManager.getVoiceState() + ", vo - " + CMD_Speex.voiceServerState);
			if (CMD_Speex.voiceServerState == CMD_Speex.SERVER_COMMAND_LOGIN_SUCCESS) {
				SpeexManager.voiceSpeakState = SpeexManager.VOICE_RECODER_SEND_ING;
				SpeexManager.isSendSpeexIng = false;

				SpeexInfo.setEndRecordTime(System.currentTimeMillis());
			}
			
			// This check runs after the one above, so a disabled voice server always leaves the speak
			// state at VOICE_RECORD_SHOW_TOAST, even when it was just set to VOICE_RECODER_SEND_ING.
			if (SpeexManager.getVoiceState() == SpeexManager.VOICE_SERVER_DISABLE) {
				SpeexManager.voiceSpeakState = SpeexManager.VOICE_RECORD_SHOW_TOAST;// 话筒静音
			}
			// Updated on every call, whatever the server state.
			SpeexManager.lastClickTime = System.currentTimeMillis();
	}
	
	/**
	 * Plays, pauses, resumes or stops the clip stored under mKey, with "mtype" choosing the
	 * action. Type 0 repeats the end-of-recording state change of recordOver, type 3 stops and
	 * frees the player, and any other value toggles or starts playback. mKeyStateMap gets 1 while
	 * playing.
	 */
	public void startPlay(String name, String data) {
		int type = 0;
		String mKey = "";
		try {
			JSONObject obj = new JSONObject(data);
			mKey = obj.getString("mKey");
			type = obj.getInt("mtype");
		} catch (Exception e) {
			e.printStackTrace();
		}
		
		Log.i("voice", "startPlay type = " + type + " , mKey = " + mKey);
		
		// type 0 录音相关，按下，抬手，取消
		if (type == 0) {
			if (CMD_Speex.voiceServerState == CMD_Speex.SERVER_COMMAND_LOGIN_SUCCESS) {
				SpeexManager.voiceSpeakState = SpeexManager.VOICE_RECODER_SEND_ING;
			}
			
			if (SpeexManager.getVoiceState() == SpeexManager.VOICE_SERVER_DISABLE) {
				SpeexManager.voiceSpeakState = SpeexManager.VOICE_RECORD_SHOW_TOAST;// 话筒静音
			}
		}else if(type == 3) {
			// 离开界面或者语音退房间
			if (SpeexInfo.track != null) {
				SpeexInfo.speexManager.mKeyStateMap.put(mKey, 3);// 3 播放结束
				SpeexInfo.track.stop();
				SpeexInfo.track.release();
				SpeexInfo.track = null;
			}
		} else {
			// Pressing the clip that is already loaded toggles it: playing pauses, paused resumes,
			// and the same AudioTrack is kept in both cases; a stopped or missing track falls
			// through to a fresh load.
			if (mKey.equals(SpeexInfo.lastPlayKey)) {
				if (SpeexInfo.track != null
						&& SpeexInfo.track.getPlayState() == AudioTrack.PLAYSTATE_PLAYING) {
					SpeexInfo.speexManager.mKeyStateMap.put(mKey, 2);// 2 暂停状态
					SpeexInfo.track.pause();
					return;
				} else if (SpeexInfo.track != null
						&& SpeexInfo.track.getPlayState() == AudioTrack.PLAYSTATE_PAUSED) {
					SpeexInfo.speexManager.mKeyStateMap.put(mKey, 1);
					SpeexInfo.track.play();
					return;
				}
			}

			// A different key, or the same key after its track stopped, builds a new track from
			// the stored bytes.
			SpeexInfo.speexManager.mKeyStateMap.put(mKey, 1);
			// 正在播放上一条语音，立即播放当前这条
			if (SpeexInfo.track != null
					&& SpeexInfo.track.getPlayState() != AudioTrack.PLAYSTATE_STOPPED) {
				SpeexInfo.track.stop();
				SpeexInfo.track.release();
			}

			// The fetched bytes are written below as raw 16-bit mono samples.
			byte[] mVoiceByte = SpeexInfo.speexManager.getmKeyToUserVoice().get(mKey).getSzCentent(mKey);
			// Mono 16-bit PCM at 8000 Hz is 16000 bytes per second, so a 2 s
			// clip is 32000 bytes.
			int sampleRate = SpeexManager.AUDIO_FREQUENCE;
			int mMinBufSize = AudioTrack.getMinBufferSize(sampleRate,
					AudioFormat.CHANNEL_OUT_MONO,
					AudioFormat.ENCODING_PCM_16BIT);

			// 缓冲区大小至少为当前传输过来的数据大小
			if (mVoiceByte != null && mMinBufSize < mVoiceByte.length) {
				// MODE_STATIC plays only what fits in the buffer given at construction, so the
				// buffer grows to the clip size; a 32000-byte clip raises a smaller minimum to
				// 32000.
				mMinBufSize = mVoiceByte.length;
			}
			

			SpeexInfo.track = new AudioTrack(AudioManager.STREAM_MUSIC, sampleRate,
					AudioFormat.CHANNEL_OUT_MONO, AudioFormat.ENCODING_PCM_16BIT,
					mMinBufSize, AudioTrack.MODE_STATIC);
			// With no bytes, the new track is left unplayed, yet lastPlayKey still moves to this
			// key.
			if (mVoiceByte != null) {
				SpeexInfo.track.write(mVoiceByte, 0, mVoiceByte.length);
				// 播放器开始播放
				SpeexInfo.track.play();
			}

			SpeexInfo.lastPlayKey = mKey;
		}

	}
	
	//添加对话
	public static void addVoiceToHistory(int suid, String url,
			short duration, int isPlay) {
		// Tells Lua to add a voice entry to the chat history; url is sent as the entry's mKey and
		// duration as nSec.
		Log.i("voice", "addVoiceToHistory uid = " + suid + ", mKey = " + url);
		TreeMap<String, Object> map = new TreeMap<String, Object>();
		map.put("uid", suid);
		map.put("mKey", url);
		map.put("nSec", duration);
		map.put("isPlay", isPlay);
		map.put("action", SpeexInfo.NATIVE_ACTION_ADDHISTORY);

		callLua(map);
	}

	//连接服务器
	public static void connectSocket(int errorType) {
		TreeMap<String, Object> map = new TreeMap<String, Object>();
		// 连接服务器类型 1 语音服务器
		map.put("connect", errorType);
		map.put("action", SpeexInfo.NATIVE_ACTION_CONNECT);
		callLua(map);
	}

	/**
	 * startRecord sends type 1 when the voice server is not logged in.
	 */
	public static void showToast(int type) {
		TreeMap<String, Object> map = new TreeMap<String, Object>();
		map.put("msgType", type);
		map.put("action", SpeexInfo.NATIVE_ACTION_TOAST);
		callLua(map);
	}

	public static void sendAudioError() {
		TreeMap<String, Object> map = new TreeMap<String, Object>();
		map.put("action", SpeexInfo.NATIVE_ACTION_SENDERROR);
		callLua(map);
	}
	
	/**
	 * A null map becomes an empty one, so Lua still receives a JSON object. Serialization runs on
	 * the caller's thread. The Runnable then stores the string under LUA_RESPOND_GROUP before
	 * calling LUA_RESPOND_FUNC, so the value is in place when the function runs.
	 */
	public static void callLua(TreeMap<String, Object> map) {
		if (map == null) {
			map = new TreeMap<String, Object>();
		}
		final String resultStr = new JsonUtil(map).toString();
		AppActivity.mActivity.runOnLuaThread(new Runnable() {
			public void run() {
				AppActivity.dict_set_string(LUA_RESPOND_GROUP, LUA_RESPOND_GROUP, resultStr);
				Log.i("voice", "************************** voice callLua result = " + resultStr);
				AppActivity.call_lua(LUA_RESPOND_FUNC);
			}
		});
	}
	
	public void logoutSpeex(String name, String data) {
		if (null != SpeexInfo.speexManager) {
			SpeexInfo.speexManager.logout();
		}
	}
	
	public void exitSpeex(String name, String data) {
		if (null != SpeexInfo.speexManager) {
			SpeexInfo.speexManager.voiceExit();// 回到原来的位置
		}
	}
	
	// 设置自动播放
	public void setAutoPlay(String name, String data) {
		// The default is 1, so a missing or malformed "auto" turns auto play on; any value other
		// than 1 turns it off.
		int state = 1;
		try {
			JSONObject obj = new JSONObject(data);
			state = obj.getInt("auto");
		} catch (Exception e) {
			e.printStackTrace();
		}
		if (state == 1) {
			SpeexInfo.setAutoPlay(true);
		} else {
			SpeexInfo.setAutoPlay(false);
		}
	}
	
	//设置屏蔽 0:屏蔽语音 1:开启语音
	public void setShielding(String name, String data) {
		// A parse failure leaves 0, which shields voice.
		int state = 0;
		try {
			JSONObject obj = new JSONObject(data);
			state = obj.getInt("mtype");
		} catch (Exception e) {
			e.printStackTrace();
		}
		SpeexInfo.setShield(state);
	}
	
	//更新用户信息 
	public void updateUids(String name, String date) {
		// "uids" is read before "playIds", so a payload missing only "playIds" still updates the
		// user list while the play list is cleared to empty.
		String uids = "";
		String playIds = "";
		Log.d("voicedebug", date);
		try {
			JSONObject obj = new JSONObject(date);
			uids = obj.getString("uids");
			playIds = obj.getString("playIds");
		} catch (Exception e) {
			e.printStackTrace();
		}
		
		ArrayList<Integer> userIdList = new ArrayList<Integer>();
		if (uids != null && !uids.equals("")) {
			String[] arrUid = uids.split(",");
			for (int i = 0; i < arrUid.length; i++) {
				userIdList.add(Integer.valueOf(arrUid[i]).intValue());
			}
		}
		// The data stored in ArrayList(UserIDPlay)
		ArrayList<Integer> userIdPlay = new ArrayList<Integer>();
		if (playIds != null && !playIds.equals("")) {
			String[] arrPid = playIds.split(",");
			for (int i = 0; i < arrPid.length; i++) {
				userIdPlay.add(Integer.valueOf(arrPid[i]).intValue());
			}
		}
		// Both lists are replaced on every call, empty ones included.
		SpeexInfo.setPlayIDs(userIdPlay);
		SpeexInfo.setUserIDs(userIdList);
	}
	
	public void initVoiceDir(String name, String data) {
		// The directory check runs on a worker thread; the UI callbacks do nothing.
		ThreadTask.start(null, null, false, new OnThreadTask() {
			@Override
			public void onUIBackPressed() {
			}
			
			@Override
			public void onThreadRun() {
				File voiceDir = new File(SDTools.getTempPath() + File.separator + "voice");
				// The whole voice cache directory is removed once SDTools.getDirSize reports more
				// than 60; smaller directories are kept.
				if (SDTools.getDirSize(voiceDir) > 60D) {
					SDTools.deleteDir(voiceDir);
				}
			}
			
			@Override
			public void onAfterUIRun() {
			}
		});
	}
	
}
