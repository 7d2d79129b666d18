/*
 * Captures microphone PCM on its own thread for as long as SpeexManager.voiceSpeakState stays
 * VOICE_RECODER_SHOW. Each buffer read is encoded through the Game object, wrapped in a
 * segment-trans message with the next sequence number and sent. When capture ends, an end message
 * carrying the speech length is sent and the thread polls SpeexManager's static counters until
 * every packet has a response. The constructor must run before run(), because it resets those
 * shared statics and takes the key and starting sequence from the begin message.
 */
package com.lanveria.entity.voice;

import android.media.AudioFormat;
import android.media.AudioRecord;
import android.media.MediaRecorder;
import android.os.SystemClock;

import com.lanveria.activity.Game;
import com.lanveria.entity.voice.socket.speex.CmdSender_Speex;
import com.lanveria.entity.voice.socket.speex.SpeexInfo;
import com.lanveria.entity.voice.socket.speex.protocol.CLIENT_COMMAND_SEGMENT_BEGIN;
import com.lanveria.entity.voice.socket.speex.protocol.CLIENT_COMMAND_SEGMENT_END;
import com.lanveria.entity.voice.socket.speex.protocol.CLIENT_COMMAND_SEGMENT_TRANS;

//录音子线程
public class RecordThread extends Thread{
	
    private String Tag="RecordThread";
    private Game mRoomActivity;
	/** 录音相关 */
	public static byte[] mLocker = new byte[0];
	public static byte[] mSingleLocker = new byte[0];
	/**
	 * Multiplied by 1000 in run, so the final wait lasts up to 200000 ms.
	 */
	private final int DEFAULT_TIME_OUT = 200;
	private SpeexManager speexManager;
	private boolean isWarning=false;
	
	/*录音相关变量*/
	public static AudioRecord audioRecord;
	private int audioEncoding;/** 编码制式 **/
	private int frequency;	 /** 采样频率 **/
	private int channelConfiguration; /** 声道 **/
	private int bufferSize; /** 缓冲区大小 **/
	private byte[] buffer;	
	/**
	 * Starts at the begin message's sequence and grows once per trans packet and once for the end
	 * packet: a begin sequence of 5 with three packets gives 6, 7 and 8, and the end packet gets
	 * 9.
	 */
	private int nSequences;
	private String key;
	
	/*录制时会话计数*/
	private int cutNum;

	/**
	 * Clears the static send/response counters and the response fields so that counts from an
	 * earlier recording cannot satisfy this one's completion check.
	 */
	public RecordThread(Game mContext, CLIENT_COMMAND_SEGMENT_BEGIN sendBegin){	
		//配置录音相关的参数
		frequency = SpeexManager.AUDIO_FREQUENCE;
		channelConfiguration = AudioFormat.CHANNEL_IN_MONO;
		audioEncoding = AudioFormat.ENCODING_PCM_16BIT;
		this.mRoomActivity=mContext;
		speexManager = SpeexInfo.speexManager;
		/** 初始化相关变量 */
		SpeexManager.sendSpeexCutNum=0;
		SpeexManager.responseSpeexCutNum=0;
		SpeexManager.responseSpeexCutEnd=false;
		SpeexManager.mSec = 0;
		SpeexManager.mUID=0;
		SpeexManager.mKey = "";
		nSequences = sendBegin.nSequence;
		key = sendBegin.strMsgKey;
		/** 初始化语音消息 */
		speexManager.msgSendTrans = CLIENT_COMMAND_SEGMENT_TRANS.getInstance();
		speexManager.msgSendEnd = CLIENT_COMMAND_SEGMENT_END.getInstance();
	}
	/** 创建Arecord **/
	private AudioRecord initRecord(){
		// Double-checked creation of the shared recorder. buffer is allocated here with ten times
		// the minimum size, so it exists only when a new recorder is built. If the constructor
		// throws, the null static is returned and cutRecordAndSend treats that as failure.
		if (audioRecord == null) {
			synchronized (mSingleLocker) {
				if (audioRecord == null) {
					bufferSize = AudioRecord.getMinBufferSize(frequency,
							channelConfiguration, audioEncoding)*10;
					buffer = new byte[bufferSize];
					try {
						return new AudioRecord(MediaRecorder.AudioSource.MIC,
								frequency, channelConfiguration, audioEncoding, bufferSize);
					} catch (Exception e) {
						SpeexManager.Logger(Tag,"create audioRecord error");
					}
				}
			}
		}
		return audioRecord;
	}

	@Override
	public long getId() {
		return super.getId();
	}

	@Override
	public State getState() {
		return super.getState();
	}

	@Override
	public void interrupt() {
		//强制结束的时候，录音器停止录音
		if(audioRecord!=null){
			try {
				audioRecord.stop();
				audioRecord.release();
				audioRecord = null;
			} catch (IllegalStateException e) {
				e.printStackTrace();
			}
		}
		super.interrupt();
	}

	@Override
	public boolean isInterrupted() {
		return super.isInterrupted();
	}

	@Override
	public void run() {
		try {
			super.run();
			SpeexManager.Logger(Tag,"RecordThread run");
			// 开始剪切录音文件并传给服务端
			SpeexManager.sendSpeexCutNum = cutRecordAndSend(key);
			if (!isWarning) {
				short nSec = SpeexInfo.getSpeexLen();
				setEndProtocl(key, nSec);
				speexManager.mSender_Speex.sendCutEnd(speexManager.msgSendEnd);
				//判断是否接收到了所有数据包的回应
				long startTime = SystemClock.uptimeMillis();
				while (SpeexManager.sendSpeexCutNum != SpeexManager.responseSpeexCutNum) {					
					SpeexManager.Logger(Tag, "SpeexManager.sendSpeexCutNum = " + SpeexManager.sendSpeexCutNum
							+ "SpeexManager.responseSpeexCutNum = " + SpeexManager.responseSpeexCutNum
							+ "cut end" + SpeexManager.responseSpeexCutEnd+"wait for response ...");
					// Busy-waits with a limit of 1500 ms per packet plus one: four packets allow
					// 7500 ms before the timeout warning.
					if (SystemClock.uptimeMillis() - startTime >= 1500*(SpeexManager.sendSpeexCutNum+1)) {
						SpeexManager.Logger(Tag, "cut response timeout");	
						isWarning=true;
						break;
					}
				}
			}
			// The longer monitor wait runs only if the end response has not already arrived and
			// nothing has failed so far.
			if (!SpeexManager.responseSpeexCutEnd && !isWarning) {
				waitForServerResponse(DEFAULT_TIME_OUT*1000);//超时等待
			}
			SpeexManager.voiceSpeakState = SpeexManager.VOICE_RECODER_END;
			SpeexManager.Logger(Tag,"RecordThread onPostExecute");
			// On a warning, VOICE_RECODED_WARN is held for one second before the state falls back
			// to idle.
			if (isWarning) {
				SpeexManager.Logger(Tag, "voice warrn");
				SpeexManager.voiceSpeakState = SpeexManager.VOICE_RECODED_WARN;
				try {
					Thread.sleep(1000);
				} catch (InterruptedException e) {
					e.printStackTrace();
				}
				//设置为IDLE状态
				SpeexManager.voiceSpeakState = SpeexManager.VOICE_RECODER_END;
			}
			SpeexManager.voiceSpeakState = SpeexManager.VOICE_RECODER_IDLE;
			SpeexManager.speexState = SpeexManager.VOICE_SPEEX_IDLE;
		}catch (Exception e) {
			e.printStackTrace();
		}
		
	}

	//录音和剪接发送函数
	public int cutRecordAndSend(String key) {

		try{
			audioRecord = initRecord();
			/*如果audioRecord是null ,说明创建失败，不能录音*/
			if(audioRecord == null){
				isWarning=true;
				return 0;
			}
			audioRecord.startRecording();/** 开始录音 */
			mRoomActivity.create();

			// cutNum starts at 1 and is incremented before each read, so cutNum - 1 equals the
			// number of packets sent; a throwable sets it to -1, which makes the returned count
			// negative.
			cutNum = 1;
			SpeexManager.Logger(Tag,"voiceSpeaksate = "+SpeexManager.voiceSpeakState);
			/**
			 * 只要没超时，按下说话按钮，就准备好剪接发送录音数据
			 */
			while (SpeexManager.voiceSpeakState == SpeexManager.VOICE_RECODER_SHOW) {
				//先判断服务器是否是IDLE状态，如果是IDLE状态，就break
				if (SpeexManager.getVoiceState() == SpeexManager.VOICE_SERVER_IDLE) {
					SpeexManager.Logger(Tag, "SpeexManager.VOICE_SERVER_IDLE, warring");
					isWarning=true;
					break;
				}
				cutNum++;
				SpeexManager.Logger(Tag,"cutNum:"+cutNum+"bufferlength "+buffer.length);
				audioRecord.read(buffer, 0, buffer.length);
				// Order matters: setTransProtocl copies mRoomActivity.getcontent(), so it must
				// follow encode and come before clear empties the encoded content.
				mRoomActivity.encode(buffer, buffer.length);
				setTransProtocl(key);
				// 传递数据包并添加到待发送消息队列中
				CmdSender_Speex mSender_Speex = speexManager.getmSender_Speex();
				if (mSender_Speex != null) {
					speexManager.mSender_Speex.sendCutTrans(speexManager.msgSendTrans);
				}
				mRoomActivity.clear();
			}
			audioRecord.stop();
			SpeexManager.Logger(Tag, "Recording stop");
		}catch(Throwable t){
			SpeexManager.Logger(Tag,"Recording Failed =" + t.toString());
			cutNum = -1;
		}finally{
			// Runs on every exit path so the static recorder is released and nulled even after a
			// failure.
			if (audioRecord != null) {
				audioRecord.release();
				audioRecord = null;
			}
			//如果短时间内cutnum 为0, 不能发送数据
			if (cutNum-1 == 0) {
				isWarning=true;
			}
		}
		return (cutNum - 1);
	}
	
	@Override
	public String toString() {
		return super.toString();
	}
	
	/**
	 * Waits on mLocker for up to timeout ms; an elapsed time at or past the timeout is treated as
	 * no response and sets isWarning.
	 */
	public void waitForServerResponse(int timeout) {
		// 等待回应超时策略
		synchronized (mLocker) {
			// 设置超时
			long startTime = SystemClock.uptimeMillis();
			try {
				if (!SpeexManager.responseSpeexCutEnd) {
					SpeexManager.Logger(Tag, "lock wait"+SpeexManager.responseSpeexCutEnd);
					mLocker.wait(timeout);
				}
			} catch (InterruptedException e) {
				e.printStackTrace();
				SpeexManager.voiceSpeakState = SpeexManager.VOICE_RECODER_END;
			}
			SpeexManager.voiceSpeakState = SpeexManager.VOICE_RECODER_END;
			long waittime = SystemClock.uptimeMillis() - startTime;
			SpeexManager.Logger(Tag,"waitTime :"+waittime);
			if (waittime >= timeout) {
				SpeexManager.Logger(Tag, "response timeout");
				isWarning = true;
			}
			SpeexManager.voiceSpeakState = SpeexManager.VOICE_RECODER_IDLE;
		}
	}
	
	
	/***
	 * 封装SETRANS数据到msgSendTrans
	 * 
	 * @param key
	 */
	public void setTransProtocl(String key) {
		// The singleton message is reset first so no field from the previous packet carries over.
		speexManager.msgSendTrans.reset();
		speexManager.msgSendTrans.strMsgKey = key;
		nSequences++;
		speexManager.msgSendTrans.nSequence = nSequences;
		speexManager.msgSendTrans.szContent = mRoomActivity.getcontent();
	}
	
	/***
	 * 设置END协议实体的长度来
	 * @param key 语音键
	 * @param nSec 语音長度
	 */
	public void setEndProtocl(String key, short nSec) {
		speexManager.msgSendEnd.reset();
		speexManager.msgSendEnd.strMsgKey = key;
		// The end packet takes the sequence number after the last trans packet.
		nSequences += 1;
		speexManager.msgSendEnd.nSequence = nSequences;
		speexManager.msgSendEnd.nSec = nSec;
	}
}
