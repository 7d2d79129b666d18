/*
 * Decodes the three server push packets that deliver a segmented voice message, keeping per-key
 * state in maps owned by SpeexManager. A begin packet creates an empty chunk list and maps the key
 * to the sender's user id. Trans packets append chunks, and an end packet records the duration and
 * queues the key for playback. If ten seconds or more pass between packets for a key, that
 * message's state is dropped. The holder objects come from getInstance and are reset before each
 * decode, so they only hold the latest packet.
 */
package com.lanveria.entity.voice.socket.speex;

import android.os.SystemClock;
import android.util.Log;

import com.lanveria.activity.Game;
import com.lanveria.entity.voice.SpeexManager;
import com.lanveria.entity.voice.socket.speex.protocol.SERVER_COMMAND_SEGMENT_BEGIN_PUSH;
import com.lanveria.entity.voice.socket.speex.protocol.SERVER_COMMAND_SEGMENT_END_PUSH;
import com.lanveria.entity.voice.socket.speex.protocol.SERVER_COMMAND_SEGMENT_TRANS_PUSH;

import java.util.ArrayList;
import java.util.HashMap;

public class CmdReceiver_Speex {
	private Game gameActivity;
	private SpeexManager speexManager;
	private String Tag = "CmdReceiver_Speex";
	/**
	 * Maps each key to the uptime of the last packet seen for it, and only a begin packet creates
	 * an entry. Trans packets for a key with no entry are dropped, and end packets for such a key
	 * only record the seconds value.
	 */
	private HashMap<String, Long> mTimeTickMap = new HashMap<String, Long>();
	/**
	 * Maximum allowed gap in milliseconds between packets of one message, compared against
	 * differences of SystemClock.uptimeMillis.
	 */
	private long TimeOut = 10*1000;
	public int count;

	/** 后台推送开始包 */
	private SERVER_COMMAND_SEGMENT_BEGIN_PUSH serverPushBegin;
	/** 后台推送语音包 */
	private SERVER_COMMAND_SEGMENT_TRANS_PUSH serverPushTrans;
	/** 后台推送结束包 */
	private SERVER_COMMAND_SEGMENT_END_PUSH serverPushEnd;

	public CmdReceiver_Speex(Game mRoomActivity) {
		gameActivity = mRoomActivity;
		speexManager = SpeexInfo.speexManager;
		serverPushBegin = SERVER_COMMAND_SEGMENT_BEGIN_PUSH.getInstance();
		serverPushTrans = SERVER_COMMAND_SEGMENT_TRANS_PUSH.getInstance();
		serverPushEnd = SERVER_COMMAND_SEGMENT_END_PUSH.getInstance();
	}

	public void receiveCutBegin(DataPacket_Speex packet) {
		packet.readBegin();
		serverPushBegin.reset();
		// Fields must be read in wire order: int user id, byte type, byte source, int timestamp,
		// int sequence, then the user name and message key strings.
		serverPushBegin.nUserId = packet.readInt();
		serverPushBegin.nMsgType = packet.readByte();
		serverPushBegin.nFrom = packet.readByte();
		serverPushBegin.nTimeStamp = packet.readInt();
		serverPushBegin.nSequence = packet.readInt();
		serverPushBegin.strUserName = packet.readString();
		serverPushBegin.strMsgKey = packet.readString();
		packet.readEnd();
		ArrayList<byte[]> mContentList = new ArrayList<byte[]>();
		// A repeated begin for the same key replaces its chunk list, discarding the chunks
		// gathered so far.
		speexManager.mVoiceMap.put(serverPushBegin.strMsgKey, mContentList);
		speexManager.mKeyToUIDMap.put(serverPushBegin.strMsgKey, serverPushBegin.nUserId);
		mTimeTickMap.put(serverPushBegin.strMsgKey, SystemClock.uptimeMillis());
		Log.d(Tag,"uid= "+serverPushBegin.nUserId+"key= "+ serverPushBegin.strMsgKey);
	}

	public void receiveCutTrans(DataPacket_Speex packet) {
		packet.readBegin();
		serverPushTrans.reset();
		serverPushTrans.strMsgKey = packet.readString();
		serverPushTrans.nSequence = packet.readInt();
		serverPushTrans.szContent = packet.readBytes();
		if(mTimeTickMap.get(serverPushTrans.strMsgKey) != null){
			long oldTimeTick = mTimeTickMap.get(serverPushTrans.strMsgKey).longValue();
			long newTimeTick = SystemClock.uptimeMillis() - oldTimeTick;
			Log.d(Tag, "timeout = "+TimeOut+"new newTimeTick = "+newTimeTick);
			// Example: a begin at uptime 5000 and a trans at 16000 give 11000 >= 10000, so the
			// list and uid are removed and the tick restarts at 16000. A later trans at 17000
			// passes the time check but finds no list and only logs.
			if(newTimeTick >= TimeOut){
				speexManager.mVoiceMap.remove(serverPushTrans.strMsgKey);
				speexManager.mKeyToUIDMap.remove(serverPushTrans.strMsgKey);
				Log.d(Tag,"trans timeout, remove it");
				mTimeTickMap.put(serverPushTrans.strMsgKey, SystemClock.uptimeMillis());
			}else{
				mTimeTickMap.put(serverPushTrans.strMsgKey, SystemClock.uptimeMillis());
				packet.readEnd();
				ArrayList<byte[]> mKeyArrayContent = speexManager.mVoiceMap.get(serverPushTrans.strMsgKey);
				if(mKeyArrayContent != null){
					mKeyArrayContent.add(serverPushTrans.szContent);
				}else{
					Log.d(Tag,"trans strMsgKey is not exist");
				}
			}
			
		}
	}

	public void receiveCutEnd(DataPacket_Speex packet) {
		packet.readBegin();
		serverPushEnd.reset();
		serverPushEnd.strMsgkey = packet.readString();
		serverPushEnd.nSec = packet.readShort();
		Log.d(Tag,"nSec= "+ serverPushEnd.strMsgkey+serverPushEnd.nSec);
		// The duration is stored before the time check, so it is kept even when the key has no
		// tick entry.
		speexManager.mKeyToSecMap.put(serverPushEnd.strMsgkey, serverPushEnd.nSec);
		serverPushEnd.nSequence = packet.readByte();
		if(mTimeTickMap.get(serverPushEnd.strMsgkey) != null){
			long oldTimeTick = mTimeTickMap.get(serverPushEnd.strMsgkey).longValue();
			long newTimeTick = SystemClock.uptimeMillis() - oldTimeTick;
			Log.d(Tag, "timeout = "+TimeOut+"new newTimeTick = "+newTimeTick);
			if(newTimeTick >= TimeOut){
				speexManager.mVoiceMap.remove(serverPushEnd.strMsgkey);
				speexManager.mKeyToUIDMap.remove(serverPushEnd.strMsgkey);
				speexManager.mKeyToSecMap.remove(serverPushEnd.strMsgkey);
				Log.d(Tag,"end timeout, remove it");
				mTimeTickMap.put(serverPushEnd.strMsgkey, SystemClock.uptimeMillis());
			}else{
				mTimeTickMap.put(serverPushEnd.strMsgkey, SystemClock.uptimeMillis());
				packet.readEnd();
				try {
					// Playback is started by queueing the key, not the audio, and the chunks stay
					// in mVoiceMap under that key. An interrupt here is only printed, and the key
					// is not queued.
					SpeexManager.audioTrackPlayQueue.put(serverPushEnd.strMsgkey);
				} catch (InterruptedException e) {
					e.printStackTrace();
				}
			}
		}
		
	}

}
