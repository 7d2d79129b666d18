/*
 * Runs on its own thread. It joins received encoded voice chunks, decodes them with Game's create,
 * clear and decode calls, and stores a UserVoiceDesc under the message key. An audible message is
 * then either played at once through a static AudioTrack, or recorded as unplayed with its state
 * set for later display. Playback polls a shared key-to-state map to pause, resume or stop. The
 * static SpeexManager fields voicePlayState, mUID, mKey and mSec describe the current playback,
 * and they are reset in finally and in interrupt.
 */
package com.lanveria.entity.voice;

import android.media.AudioFormat;
import android.media.AudioManager;
import android.media.AudioTrack;
import android.os.SystemClock;
import android.util.Log;

import com.lanveria.activity.Game;
import com.lanveria.entity.voice.socket.speex.SpeexInfo;

import java.util.ArrayList;

public class PlayThread extends Thread {

    private final String Tag = "PlayThread";
    private ArrayList<byte[]> mContentList;
    private int count;
    private AudioTrack track;
    private Game mRoomActivity;
    private SpeexManager speexManager;
    private int UID;
    private short nSec;
    private String mKey;
    /**
     * A track left paused longer than this many milliseconds is stopped and released.
     */
    private static final int PAUSE_DURATION = 3000;

    private String name;
    private String iconUrl;

    public PlayThread(Game mContext, ArrayList<byte[]> mContentList, short nSec, int UID, String mKey) {
        this.mContentList = mContentList;
        // The chunk count is captured at construction and sizes the joined buffer in run.
        count = mContentList.size();
        this.mRoomActivity = mContext;

        this.speexManager = SpeexInfo.speexManager;
        this.nSec = nSec;
        this.UID = UID;
        this.mKey = mKey;

    }

    @Override
    public void run() {
        super.run();
        if (mContentList.size() > 0) {
            Log.d(Tag, "play thread run");
            // Chunks are packed back to back at multiples of the first chunk's length. For
            // example, 10 chunks of 20 bytes give a 200-byte buffer, with chunk 3 at offset 60.
            byte[] mContent = new byte[count * mContentList.get(0).length];
            for (int i = 0; i != mContentList.size(); i++) {
                System.arraycopy(mContentList.get(i), 0, mContent, i * mContentList.get(0).length, mContentList.get(0).length);
            }

            try {
                // Marks a decode or playback as in progress. Every exit path below clears it
                // again, ending with finally.
                SpeexManager.voicePlayState = true;

                // Game's decoder is prepared with create and then clear before the joined buffer
                // is decoded. The decoded bytes are used unchanged as PCM.
                mRoomActivity.create();
                Log.d(Tag, "thread speex create");
                mRoomActivity.clear();
                Log.d(Tag, "解码之前:" + mContent.length);
                byte[] mBody = mRoomActivity.decode(mContent, mContent.length);
                Log.d(Tag, "解码之后:" + mBody.length);
                Log.d(Tag, "thread speex decode");

                byte[] mVoiceByte;
                mVoiceByte = mBody;
                Log.d(Tag, "加头文件之后:" + mVoiceByte.length);
                Log.d(Tag, "thread speex header");

                UserVoiceDesc mUserVoiceDesc = new UserVoiceDesc(UID, mKey,
                        name, nSec);

                // When setSzContent returns true, the pending entry under this key is dropped from
                // mVoiceMap. The description is stored in the key map either way.
                if(mUserVoiceDesc.setSzContent(mVoiceByte)) {
                    speexManager.mVoiceMap.remove(mKey);
                }
                speexManager.getmKeyToUserVoice().put(mKey, mUserVoiceDesc);

                if (SpeexManager.isBlockDisable(UID)) {
                    // -- 当前用户语音可听
                    SpeexManager.voicePlayState = false;
                    // Auto-play adds the voice to history with flag 1 and publishes its UID, key
                    // and length in the static fields. State 1 in the map means playing.
                    if (SpeexInfo.isAutoPlay()) {
                        // -- 自动播放
                        VoiceManager.addVoiceToHistory(UID, mKey, nSec, 1);
                        SpeexManager.mUID = UID;
                        SpeexManager.mKey = mKey;
                        SpeexManager.mSec = nSec;
                        speexManager.mKeyStateMap.put(mKey, 1);

                        // Output is 8 kHz mono 16-bit. The buffer takes the larger of the minimum
                        // size and the clip length so a static track holds the whole clip. One
                        // second of audio is 16000 bytes.
                        int playBufSize = AudioTrack.getMinBufferSize(8000,
                                AudioFormat.CHANNEL_OUT_MONO,
                                AudioFormat.ENCODING_PCM_16BIT);

                        track = new AudioTrack(AudioManager.STREAM_MUSIC, 8000,
                                AudioFormat.CHANNEL_OUT_MONO,
                                AudioFormat.ENCODING_PCM_16BIT,
                                playBufSize > mVoiceByte.length ? playBufSize : mVoiceByte.length,
                                AudioTrack.MODE_STATIC);

                        track.write(mVoiceByte, 0, mVoiceByte.length);
                        long startS = SystemClock.uptimeMillis(), startP = 0;
                        track.play();
                        // The loop polls every 500 ms. State 2 pauses a playing track and state 1
                        // resumes a paused one.
                        while (track != null
                                && track.getPlayState() != track.PLAYSTATE_STOPPED) {
                            Log.d(Tag, "track is playing ..."
                                    + track.getPlayState());
                            Thread.sleep(500);
                            // --判断控制状态
                            Integer status = this.speexManager.mKeyStateMap.get(mKey);
                            if (status != null) {
                                if (status == 2
                                        && track.getPlayState() == track.PLAYSTATE_PLAYING) {
                                    // -- 暂停
                                    track.pause();
                                    // On pause, the segment just played (now minus startS) is
                                    // added to the total stored for this key in
                                    // pauseVoicePlayedTimeMap.
                                    startP = android.os.SystemClock
                                            .uptimeMillis();
                                    long old = 0;
                                    if (speexManager
                                            .pauseVoicePlayedTimeMap
                                            .containsKey(mKey)) {
                                        old = speexManager
                                                .pauseVoicePlayedTimeMap
                                                .get(mKey);
                                    }
                                    speexManager
                                            .pauseVoicePlayedTimeMap
                                            .put(mKey,
                                                    android.os.SystemClock
                                                            .uptimeMillis()
                                                            - startS + old);
                                } else if (status == 1
                                        && track.getPlayState() == track.PLAYSTATE_PAUSED) {
                                    // -- 开始
                                    track.play();
                                    // On resume, the next segment is timed from now.
                                    startS = android.os.SystemClock
                                            .uptimeMillis();
                                }
                            }

                            long old = 0;
                            if (speexManager.pauseVoicePlayedTimeMap
                                    .containsKey(mKey)) {
                                old = speexManager
                                        .pauseVoicePlayedTimeMap.get(mKey);
                            }
                            // A playing track stops once the segment reaches (nSec + 1) × 1000 ms
                            // minus time already played. For example, with nSec = 5 and 2000 ms
                            // played before a pause, it stops 4000 ms after resuming. A paused
                            // track stops after 3000 ms. After stop the state is stopped, which
                            // ends the loop.
                            if ((track.getPlayState() == track.PLAYSTATE_PLAYING && android.os.SystemClock
                                    .uptimeMillis() - startS >= (nSec + 1)
                                    * 1000
                                    - old)
                                    || (track.getPlayState() == track.PLAYSTATE_PAUSED && android.os.SystemClock
                                    .uptimeMillis()
                                    - startP > PAUSE_DURATION)) {
                                track.stop();
                                track.release();
                            }
                        }
                    } else {

                        // 检测是否是自己的语音
                        if (SpeexInfo.getMid() == UID) {
                            Log.i("voice", "playThread --> 自己的语音");
                            speexManager.mKeyStateMap.put(mKey, 3);
                        } else {
                            Log.i("voice", "playThread --> 别人的语音");
                            speexManager.mKeyStateMap.put(mKey, 0);
                            speexManager.unReadMsgCount++;
                        }
                        Log.i("voice", "playThread --> 未播放显示语音");

                        // -- 未播放显示语音
                        speexManager.mKeyneedShowMap.put(mKey,
                                SystemClock.uptimeMillis());
                        VoiceManager.addVoiceToHistory(UID, mKey, nSec, 0);
                    }
                    SpeexManager.voicePlayState = false;
                } else {
                    // -- 当前用户语音不可听不可显示
                    SpeexManager.voicePlayState = false;
                }
                Thread.sleep(1000);
                Log.d(Tag, "thread play end");
            } catch (Exception e) {
                // Any failure, including an interrupt during one of the sleeps, stops and releases
                // the track if it was created.
                try {
                    if(track != null){
                        track.stop();
                        track.release();
                        track = null;
                    }
                } catch (Exception e1) {
                    e1.printStackTrace();
                }
                Log.d(Tag, "play thread error");
            } finally {
                // Finally clears the flag, mUID and mSec, but leaves mKey as it is.
                SpeexManager.voicePlayState = false;
                SpeexManager.mUID = 0;
                SpeexManager.mSec = 0;
            }
        }
    }

    @Override
    public void interrupt() {
        SpeexManager.mUID = 0;
        SpeexManager.mKey = "";
        SpeexManager.mSec = 0;
        SpeexManager.voicePlayState = false;
        super.interrupt();
    }

    @Override
    public boolean isInterrupted() {
        return super.isInterrupted();
    }

}
