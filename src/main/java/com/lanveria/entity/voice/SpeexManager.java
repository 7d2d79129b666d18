/*
 * Drives push-to-talk voice chat for a game screen: it owns the speex command sender and receiver,
 * several maps keyed by a message key, and a set of static state codes shared with other voice
 * classes. init() must run before the maps are used. handleVoice() reads the recorder and segment
 * states, and on a call it may send a segment-begin command, start a RecordThread or start a
 * PlayThread for the next queued key. getVoiceState() folds the server login state, the recording
 * flag and the playback flag into one state code. voiceExit() logs out, interrupts both threads
 * and drops the maps and the audio track.
 */
package com.lanveria.entity.voice;

import android.media.AudioFormat;
import android.media.AudioTrack;
import android.util.Log;

import com.lanveria.activity.Game;
import com.lanveria.entity.common.Msg;
import com.lanveria.entity.encry.Md5;
import com.lanveria.entity.voice.socket.speex.CMD_Speex;
import com.lanveria.entity.voice.socket.speex.CmdReceiver_Speex;
import com.lanveria.entity.voice.socket.speex.CmdSender_Speex;
import com.lanveria.entity.voice.socket.speex.DataPacket_Speex;
import com.lanveria.entity.voice.socket.speex.SpeexInfo;
import com.lanveria.entity.voice.socket.speex.protocol.CLIENT_COMMAND_SEGMENT_BEGIN;
import com.lanveria.entity.voice.socket.speex.protocol.CLIENT_COMMAND_SEGMENT_END;
import com.lanveria.entity.voice.socket.speex.protocol.CLIENT_COMMAND_SEGMENT_TRANS;

import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.concurrent.ArrayBlockingQueue;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.ConcurrentHashMap;

public class SpeexManager {
    private static final String Tag = "SpeexManager";
    public CmdSender_Speex mSender_Speex;
    public CmdReceiver_Speex mReceive_Speex;
    private Game mContext;
    
    /**
     * Maps a message key to its received voice data chunks; PlayThread gets the list for a key
     * when playback starts. It is created in init() and set to null in voiceExit(), so it is null
     * before init().
     */
    public HashMap<String, ArrayList<byte[]>> mVoiceMap;
    /**
     * Maps a message key to its sender's user id; the next map holds the key's duration.
     * handleVoice plays a queued key only when both maps have an entry for it.
     */
    public HashMap<String, Integer> mKeyToUIDMap;
    public HashMap<String, Short> mKeyToSecMap;
    public HashMap<String, UserVoiceDesc> mKeyToUserVoice;
    public ConcurrentHashMap<String, Integer> mKeyStateMap;
    public ConcurrentHashMap<String, Long> mKeyneedShowMap;
    // 过滤玩家ids
    private static ArrayList<Integer> mBlockUserIds = new ArrayList<Integer>();
    /**
     * Lock for adding to and clearing mBlockUserIds; getmSendUserIds and setmSendUserIds do not
     * take it.
     */
    private static byte[] mLocker = new byte[0];
    /**
     * Text id that the toast posted in handleVoice passes to VoiceManager.showToast; login() sets
     * it to 1 when voice login is skipped.
     */
    public static int toastText = 0;
    
    /**
     * Recorder states kept in voiceSpeakState. The three families (0x1001–0x1008, 0x2000–0x2004
     * and 0–6) use values that do not overlap, so toString(int) can switch over all of them at
     * once.
     */
    public static final int VOICE_RECODER_IDLE = 0x1001;
    public static final int VOICE_RECODER_START = 0x1002;
    public static final int VOICE_RECODER_END = 0x1003;
    public static final int VOICE_RECODER_ING = 0x1004;
    public static final int VOICE_RECODER_SEND_ING = 0x1005;
    public static final int VOICE_RECODER_SHOW = 0x1006;
    public static final int VOICE_RECODED_WARN = 0x1007;
    public static final int SPEEX_TOAST = 0X494;
    public static final int VOICE_RECORD_SHOW_TOAST = 0x1008;

    /**
     * Segment states kept in speexState; handleVoice starts recording only on the step from BEGIN
     * to CUT. login() also writes VOICE_SPEEX_CUT into CMD_Speex.voiceServerState as a marker.
     */
    public static final int VOICE_SPEEX_IDLE = 0x2000;
    public static final int VOICE_SPEEX_BEGIN = 0x2001;
    public static final int VOICE_SPEEX_CUT = 0x2002;
    public static final int VOICE_SPEEX_END = 0x2003;
    public static final int VOICE_SPEEX_FAIL = 0x2004;

    /**
     * Values reported by getVoiceState().
     */
    public static final int VOICE_SERVER_IDLE = 0;
    public static final int VOICE_SERVER_PROCESS = 1;
    public static final int VOICE_SERVER_SENDING = 2;
    public static final int VOICE_SERVER_SEND_ERROR = 3;
    public static final int VOICE_SERVER_DISABLE = 4;
    public static final int VOICE_SERVER_STAND_DISABLE = 5;
    public static final int VOICE_SERVER_END = 6;

    public static final boolean isDebugAll = true;
    private static final boolean isDebug = false;
    // 音频采样率
    public static final int AUDIO_FREQUENCE = 8000;
    public static final int AUDIO_CHANNEL_CONFIG = 4;
    // 音频输入格式
    public static final int AUDIO_ENCODING = AudioFormat.ENCODING_PCM_16BIT;

    /**
     * These fields are static and shared by every instance; the constructor and resetState() both
     * set them back to their idle values and zero.
     */
    public static int voiceState;
    public static int voiceSpeakState;
    public static int speexState;
    public static int sendSpeexCutNum;
    public static int responseSpeexCutNum;
    public static boolean responseSpeexCutEnd;
    public static long lastClickTime = 0;
    public static long newClickTime = 0;
    public static boolean isSendSpeexIng = false;
    public static boolean voicePlayState = false;

    /**
     * Reads the sender under sync_CmdSender_Speex; init() assigns the field directly without this
     * lock.
     */
    public CmdSender_Speex getmSender_Speex() {
    	synchronized (this.sync_CmdSender_Speex) {
    		return mSender_Speex;
		}
	}

	public void setmSender_Speex(CmdSender_Speex mSender_Speex) {
		synchronized (this.sync_CmdSender_Speex) {
			this.mSender_Speex = mSender_Speex;
		}
	}

	/**
	 * Lock object used by the sender getter and setter.
	 */
	private byte[] sync_CmdSender_Speex = new byte[1];
    public PlayThread mPlayThread;
    public RecordThread mRecordThread;
    /**
     * Static description of the current message (uid, key, duration); resetState() sets them to 0,
     * "" and 0.
     */
    public static Integer mUID = 0;
    public static String mKey = "";
    public static Short mSec = 0;
    public CLIENT_COMMAND_SEGMENT_BEGIN msgSendBegin;
    public CLIENT_COMMAND_SEGMENT_TRANS msgSendTrans;
    public CLIENT_COMMAND_SEGMENT_END msgSendEnd;
    /**
     * Keys of received messages waiting to play, bounded at 12 entries; handleVoice takes one key
     * per playback start.
     */
    public static BlockingQueue<String> audioTrackPlayQueue = new ArrayBlockingQueue<String>(12);
    public AudioTrack mAudioTrack;

    public static String sendSPeexKey;
    public HashMap<String, Long> pauseVoicePlayedTimeMap;
    public int unReadMsgCount = 0;

    /**
     * Resets the shared static states but creates no sender, receiver or maps; call init() before
     * anything uses the maps.
     */
    public SpeexManager(Game mContext) {
        super();
        this.mContext = mContext;
        voiceState = VOICE_SERVER_IDLE;
        voiceSpeakState = VOICE_RECODER_IDLE;
        SpeexManager.speexState = VOICE_SPEEX_IDLE;
        SpeexManager.sendSpeexCutNum = 0;
        SpeexManager.responseSpeexCutNum = 0;
        SpeexManager.responseSpeexCutEnd = false;
    }

    public HashMap<String, UserVoiceDesc> getmKeyToUserVoice() {
        return mKeyToUserVoice;
    }

    public void setmKeyToUserVoice(HashMap<String, UserVoiceDesc> mKeyToUserVoice) {
        this.mKeyToUserVoice = mKeyToUserVoice;
    }

    /**
     * Returns false (not disabled) only for another user's uid, and only when the shield type is
     * 2, or when it is 1 and SpeexInfo.isPlaying(uid) is false. Your own uid and any other shield
     * type give true. Example: a different uid, shield 1 and not playing gives false.
     */
    public static boolean isBlockDisable(int uid) {
        boolean disable = true;
        int shielType = SpeexInfo.getShield();
        if (uid != SpeexInfo.getMid()) {
            if (shielType == 1) {
                if (!SpeexInfo.isPlaying(uid)) {
                    disable = false;
                }
            } else if (shielType == 2) {
                disable = false;
            }

        }
        return disable;
    }

    /**
     * Logout is sent first, while the sender is still reachable. The sender and receiver fields
     * stay set, so a later init() does not rebuild the maps, because it only builds them when one
     * of those two fields is null.
     */
    public void voiceExit() {
        CmdSender_Speex sender_Speex = getmSender_Speex();
        if (sender_Speex != null) {
            this.sendLogout_speex();
        }

        if (this.mPlayThread != null) {
            this.mPlayThread.interrupt();
        }
        if (this.mRecordThread != null) {
            this.mRecordThread.interrupt();
        }
        this.msgSendBegin = null;
        this.msgSendTrans = null;
        this.msgSendEnd = null;
        this.mVoiceMap = null;
        this.mKeyToUIDMap = null;
        this.mKeyToSecMap = null;
        this.mKeyToUserVoice = null;
        this.mKeyStateMap = null;
        this.mKeyneedShowMap = null;
        this.pauseVoicePlayedTimeMap = null;
        // The track is stopped and released only while it is playing; the reference is dropped in
        // every case.
        if (this.mAudioTrack != null
            && this.mAudioTrack.getPlayState() == AudioTrack.PLAYSTATE_PLAYING) {
            this.mAudioTrack.stop();
            this.mAudioTrack.release();
        }
        this.mAudioTrack = null;
    }

    /**
     * Sends a login with the game id, own id, room id and nick. lastClickTime is reset to 0 even
     * when no sender exists.
     */
    public void sendLogin_speex() {
        CmdSender_Speex sender_Speex = getmSender_Speex();

        if (sender_Speex != null) {

            short gid = SpeexInfo.getGameID();
            sender_Speex.sendLogin(gid, SpeexInfo.getMid(), SpeexInfo.getRoomId(),
                SpeexInfo.getMnick(), "demo", "demo");
        }
        lastClickTime = 0;
    }

    public void sendLogout_speex() {
        CmdSender_Speex sender_Speex = getmSender_Speex();

        if (sender_Speex != null) {
            sender_Speex.sendLoginOut();
        }
    }

    /**
     * Builds the sender, the receiver and all maps together, and only when the sender or the
     * receiver is null, so repeated calls keep existing data.
     */
    public void init() {
        if (mSender_Speex == null || mReceive_Speex == null) {
            mSender_Speex = new CmdSender_Speex(this.mContext);
            mReceive_Speex = new CmdReceiver_Speex(this.mContext);
            this.mVoiceMap = new HashMap<String, ArrayList<byte[]>>();
            this.mKeyToUIDMap = new HashMap<String, Integer>();
            this.mKeyToSecMap = new HashMap<String, Short>();
            this.mKeyToUserVoice = new HashMap<String, UserVoiceDesc>();
            this.mKeyStateMap = new ConcurrentHashMap<String, Integer>();
            this.mKeyneedShowMap = new ConcurrentHashMap<String, Long>();
            this.pauseVoicePlayedTimeMap = new HashMap<String, Long>();
        }
    }

    public void deInit() {
    }

    /**
     * When getOpenAi() is 1 no login is sent. toastText becomes 1 and the server state becomes
     * VOICE_SPEEX_CUT (0x2002), which getVoiceState() reports as VOICE_SERVER_DISABLE.
     */
    public void login() {
        if (SpeexInfo.getOpenAi() == 1) {
            toastText = 1;
            CMD_Speex.voiceServerState = SpeexManager.VOICE_SPEEX_CUT;
        } else {
            sendLogin_speex();
        }
    }

    /**
     * Mirrors login(): a logout is sent only in the case where login() would have sent a login.
     */
    public void logout() {
        if (SpeexInfo.getOpenAi() != 1) {
            sendLogout_speex();
        }
    }

    /**
     * Unlike the constructor, this also clears mSec, mUID and mKey.
     */
    public static void resetState() {
        voiceState = VOICE_SERVER_IDLE;
        voiceSpeakState = VOICE_RECODER_IDLE;
        speexState = VOICE_SPEEX_IDLE;
        SpeexManager.sendSpeexCutNum = 0;
        SpeexManager.responseSpeexCutNum = 0;
        SpeexManager.responseSpeexCutEnd = false;
        SpeexManager.mSec = 0;
        SpeexManager.mUID = 0;
        SpeexManager.mKey = "";
    }

    public static ArrayList<Integer> getmSendUserIds() {
        return mBlockUserIds;
    }

    public static void setmSendUserIds(ArrayList<Integer> mSendUserIds) {
        SpeexManager.mBlockUserIds = mSendUserIds;
    }

    /**
     * Appends the id without checking for duplicates.
     */
    public static void addSendUserId(int ids) {
        synchronized (SpeexManager.mLocker) {
            mBlockUserIds.add(ids);
        }
    }

    public static void clearSendUserId(int ids) {
        synchronized (SpeexManager.mLocker) {
            mBlockUserIds.clear();
        }
    }

    /**
     * Maps the server state onto the VOICE_SERVER_* set. CLIENT_COMMAND_INIT and 0x2002 give
     * DISABLE; SERVER_COMMAND_LOGIN_SUCCESS gives SENDING or IDLE depending on isSendSpeexIng; any other value keeps voiceState.
     */
    public static int getVoiceState() {
        int pubState = voiceState;
        switch (CMD_Speex.voiceServerState) {
            case CMD_Speex.CLIENT_COMMAND_INIT:
                pubState = VOICE_SERVER_DISABLE;
                break;
            case 0x2002:
                pubState = VOICE_SERVER_DISABLE;
                break;
            case CMD_Speex.SERVER_COMMAND_LOGIN_SUCCESS:
                if (isSendSpeexIng) {
                    pubState = VOICE_SERVER_SENDING;
                } else
                    pubState = VOICE_SERVER_IDLE;
                break;
        }

        // These checks come after the switch, so an active send or an active playback overrides
        // any server state with VOICE_SERVER_PROCESS. Example: logged in, isSendSpeexIng false and
        // voicePlayState true returns PROCESS rather than IDLE.
        if (voiceSpeakState == VOICE_RECODER_SEND_ING)
            pubState = VOICE_SERVER_PROCESS;
        if (voicePlayState == true) {
            pubState = VOICE_SERVER_PROCESS;
        }
        return pubState;
    }

    /**
     * Ignores the packet and passes the fixed value 404 to VoiceManager.connectSocket.
     */
    public void processLoginFailed(DataPacket_Speex data) {
        VoiceManager.connectSocket(404);
    }

    /**
     * Reads a short count, then that many records of uid, type, source, timestamp, name and key
     * bytes, and only logs the values. The reads must keep this order because the packet is parsed
     * in sequence.
     */
    public void getVoiceCount(DataPacket_Speex pro) {
        pro.readBegin();
        short nTotalNum = pro.readShort();
        Log.d(Tag, "nTotalNum:" + nTotalNum);
        for (int i = 0; i < nTotalNum; i++) {
            int uid = pro.readInt();
            Log.d(Tag, "uid:" + uid);
            byte nMsgType = pro.readByte();
            Log.d(Tag, "nMsgType:" + nMsgType);
            byte nFrom = pro.readByte();
            Log.d(Tag, "nFrom:" + nFrom);
            int nTimestamp = pro.readInt();
            Log.d(Tag, "nTimestamp:" + nTimestamp);
            String strUserName = pro.readString();
            Log.d(Tag, "strUserName:" + strUserName);
            byte[] binVoiceKey = pro.readBytes();
            Log.d(Tag, "binVoiceKey:" + binVoiceKey.length);
        }
    }

    /**
     * Unlike getVoiceCount, this does not call readBegin, and each record starts with a byte block
     * that is read and discarded before the uid; the values are only logged.
     */
    public void getVoiceContent(DataPacket_Speex pro) {
        short nRecvNum = pro.readShort();
        Log.d(Tag, "pro nRecvNum:" + nRecvNum);
        for (int i = 0; i < nRecvNum; i++) {

            pro.readBytes();

            int nUserID = pro.readInt();
            Log.d(Tag, "pro nUserID:" + nUserID);
            byte nMsgType = pro.readByte();
            Log.d(Tag, "pro nMsgType:" + nMsgType);
            byte nFrom = pro.readByte();
            Log.d(Tag, "pro nFrom:" + nFrom);
            int nTimestamp = pro.readInt();
            Log.d(Tag, "pro nTimestamp:" + nTimestamp);
            String strUserName = pro.readString();
            Log.d(Tag, "pro strUserName:" + strUserName);
        }
    }

    /**
     * Codes not listed fall back to their hex text; for example VOICE_RECORD_SHOW_TOAST (0x1008)
     * gives "1008".
     */
    public static String toString(int state) {
        String ret = "";
        switch (state) {
            case VOICE_SERVER_IDLE:
                ret = "VOICE_SERVER_IDLE";
                break;
            case VOICE_SERVER_PROCESS:
                ret = "VOICE_SERVER_PROCESS";
                break;
            case VOICE_SERVER_SEND_ERROR:
                ret = "VOICE_SERVER_SEND_ERROR";
                break;
            case VOICE_SPEEX_IDLE:
                ret = "VOICE_SPEEX_IDLE";
                break;
            case VOICE_SPEEX_BEGIN:
                ret = "VOICE_SPEEX_BEGIN";
                break;
            case VOICE_SPEEX_CUT:
                ret = "VOICE_SPEEX_CUT";
                break;
            case VOICE_SPEEX_END:
                ret = "VOICE_SPEEX_END";
                break;
            case VOICE_SPEEX_FAIL:
                ret = "VOICE_SPEEX_FAIL";
                break;
            case VOICE_RECODER_IDLE:
                ret = "VOICE_RECODER_IDLE";
                break;
            case VOICE_RECODER_START:
                ret = "VOICE_RECODER_START";
                break;
            case VOICE_RECODER_END:
                ret = "VOICE_RECODER_END";
                break;
            case VOICE_RECODER_ING:
                ret = "VOICE_RECODER_ING";
                break;
            case VOICE_RECODER_SEND_ING:
                ret = "VOICE_RECODER_SEND_ING";
                break;
            case VOICE_RECODER_SHOW:
                ret = "VOICE_RECODER_SHOW";
                break;
            case VOICE_RECODED_WARN:
                ret = "VOICE_RECODED_WARN";
                break;
            case VOICE_SERVER_DISABLE:
                ret = "VOICE_SERVER_DISABLE";
                break;
            case VOICE_SERVER_STAND_DISABLE:
                ret = "VOICE_SERVER_STAND_DISABLE";
                break;
            case VOICE_SERVER_SENDING:
                ret = "VOICE_SERVER_SENDING";
                break;
            case VOICE_SERVER_END:
                ret = "VOICE_SERVER_END";
                break;
            default:
                ret = Integer.toHexString(state);
                break;
        }
        return ret;
    }

    /**
     * Logs at info level only while isDebugAll is true.
     */
    public static void Logger(String tag, String log) {
        if(SpeexManager.isDebugAll) {
            Log.i(tag, log);
        }
    }

    public static boolean isClickable() {
        return true;
    }

    /**
     * The state checks run one after another in a single call: toast, then begin, then record
     * start, then idle recovery, then playback. So one call can, for example, start a recording
     * and still test the playback branches.
     */
    public void handleVoice() {
        // A toast request returns the recorder to idle and retries login if the server is disabled
        // and login is not skipped. It then posts a SPEEX_TOAST Msg whose onMsg reads toastText at
        // the time it runs.
        if (voiceSpeakState == VOICE_RECORD_SHOW_TOAST) {
            voiceSpeakState = VOICE_RECODER_IDLE;
            if (getVoiceState() == VOICE_SERVER_DISABLE && SpeexInfo.getOpenAi() != 1) {
                sendLogin_speex();
            }

            new Msg(SPEEX_TOAST, null) {
                @Override
                public void onMsg(int arg1, Object arg2) {
                    VoiceManager.showToast(SpeexManager.toastText);
                }
            }.post();
        }
        // On start, the state moves to VOICE_RECODER_ING and a segment-begin command is sent to
        // every user id from SpeexInfo. The recipient count is cast to short.
        if (voiceSpeakState == VOICE_RECODER_START) {
            if (voiceSpeakState != VOICE_RECODER_IDLE) {
                voiceSpeakState = VOICE_RECODER_ING;
                if (isClickable()) {
                    msgSendBegin = CLIENT_COMMAND_SEGMENT_BEGIN.getInstance();
                    msgSendBegin.reset();
                    msgSendBegin.uids = SpeexInfo.getUserIDs();
                    msgSendBegin.mTonum = (short) msgSendBegin.uids.size();
                    msgSendBegin.nFrom = 2;
                    msgSendBegin.nSequence = 1;
                    // The key hashes the room id plus Date.toString(), which has one-second
                    // resolution. Two begins in the same room within the same second therefore
                    // produce the same key.
                    msgSendBegin.strMsgKey = Md5.hash(SpeexInfo.getRoomId() + new Date().toString());
                    msgSendBegin.nMsgType = 0;
                    CmdSender_Speex sender_Speex = getmSender_Speex();

                    if (sender_Speex != null) {
                        sender_Speex.sendCutBegin(msgSendBegin);
                    }
                } else {
                    resetState();
                }
            }
        }
        // Recording starts only on the step from BEGIN to CUT, so a SHOW state that stays in place
        // does not start a second thread on the next call.
        if (voiceSpeakState == VOICE_RECODER_SHOW) {
            if (speexState == VOICE_SPEEX_BEGIN) {
                speexState = VOICE_SPEEX_CUT;
                mRecordThread = new RecordThread(mContext, msgSendBegin);
                if (mPlayThread != null && mPlayThread.isAlive() && !mPlayThread.isInterrupted()) {
                    mPlayThread.interrupt();
                }
                if (mRecordThread != null && mRecordThread.isAlive() && !mRecordThread.isInterrupted()) {
                    mRecordThread.interrupt();
                }
                mRecordThread.start();
            }
        }
        // Recovery: while a send or a playback still reports PROCESS and there is no live
        // recorder, the recorder state is returned to idle.
        if (getVoiceState() == VOICE_SERVER_PROCESS && mRecordThread == null) {
            voiceSpeakState = VOICE_RECODER_IDLE;
        }
        if (getVoiceState() == VOICE_SERVER_PROCESS && mRecordThread != null
                && !mRecordThread.isAlive()) {
            voiceSpeakState = VOICE_RECODER_IDLE;
        }
        // Playback when nothing has been recorded. The queue size is checked before take(), so
        // take() returns at once unless another thread empties the queue in between. A key sent by
        // your own id is taken off the queue and dropped, and the method returns.
        if (audioTrackPlayQueue.size() > 0 && mRecordThread == null) {
            if (mPlayThread == null || !mPlayThread.isAlive()) {
                try {
                    String mkey = audioTrackPlayQueue.take();
                    Short sec = mKeyToSecMap.get(mkey);
                    Integer uid = mKeyToUIDMap.get(mkey);
                    // A key that lacks either map entry is taken off the queue without being
                    // played.
                    if (sec != null && uid != null) {
                        if (uid == SpeexInfo.getMid()) {
                            return;
                        }
                        mPlayThread = new PlayThread(mContext, mVoiceMap.get(mkey), sec,
                            uid, mkey);
                        mPlayThread.start();
                    }
                } catch (Exception e) {
                    e.printStackTrace();
                }
            }
        }
        // Playback after a recording has finished; unlike the branch above, messages from your own
        // id are played too.
        if (audioTrackPlayQueue.size() > 0 && mRecordThread != null
                && !mRecordThread.isAlive()) {
            if (mPlayThread == null || !mPlayThread.isAlive()) {
                try {
                    String mkey = audioTrackPlayQueue.take();
                    Short sec = mKeyToSecMap.get(mkey);
                    Integer uid = mKeyToUIDMap.get(mkey);
                    if (sec != null && uid != null) {
                        mPlayThread = new PlayThread(mContext, mVoiceMap.get(mkey), sec,
                            uid, mkey);
                        mPlayThread.start();
                    }
                } catch (Exception e) {
                    e.printStackTrace();
                }
            }
        }
    }
}
