/*
 * Records microphone audio as AMR in a started service, driven by intents that the static
 * startRecording and stopRecording helpers build and onStartCommand dispatches on the action_type
 * extra. The recorder, path, start time and smoothed amplitude live in static fields, so the
 * static getters read whatever the running service last set, without binding. A start while a
 * recorder exists is dropped; a failed start, a recorder error and each stop release the recorder
 * and null the field.
 */
package com.lanveria.customer.service.record;

import android.app.Service;
import android.content.Context;
import android.content.Intent;
import android.media.MediaRecorder;
import android.os.IBinder;
import android.util.Log;

import java.io.IOException;

/**
 * 录音服务:用 MediaRecorder 录 AMR,状态通过静态方法查询,
 * 变化和错误以 com.android.soundrecorder.broadcast 广播出去(is_recording / error_code)。
 */
public class LanveriaKefuIMRecorderService extends Service implements MediaRecorder.OnErrorListener {

	private static final String RECORDER_SERVICE_BROADCAST_NAME = "com.android.soundrecorder.broadcast";
	private static final String RECORDER_SERVICE_BROADCAST_STATE = "is_recording";
	private static final String RECORDER_SERVICE_BROADCAST_ERROR = "error_code";

	/** 界面暂停/恢复时发来的 3、4 不改变录音 */
	private static final String ACTION_NAME = "action_type";
	private static final int ACTION_START_RECORDING = 1;
	private static final int ACTION_STOP_RECORDING = 2;

	private static final String ACTION_PARAM_FORMAT = "format";
	private static final String ACTION_PARAM_PATH = "path";
	private static final String ACTION_PARAM_HIGH_QUALITY = "high_quality";
	private static final String ACTION_PARAM_MAX_FILE_SIZE = "max_file_size";

	/** 振幅平滑系数 */
	private static final double EMA_FILTER = 0.6;

	/**
	 * Null means idle; isRecording, getMaxAmplitude and the early returns of both local methods
	 * test only this field.
	 */
	private static MediaRecorder mRecorder = null;
	/**
	 * Set only after a successful start and never cleared on stop, so getFilePath and getStartTime
	 * still describe the last recording after it ended.
	 */
	private static String mFilePath = null;
	private static long mStartTime = 0;
	/**
	 * Reset to 0 at each successful start; otherwise it moves only when getAmplitude is polled.
	 */
	private static double mEMA = 0.0;

	@Override
	public IBinder onBind(Intent intent) {
		return null;
	}

	@Override
	public int onStartCommand(Intent intent, int flags, int startId) {
		// A sticky restart delivers a null intent, which neither starts nor stops anything here.
		if (intent != null) {
			switch (intent.getIntExtra(ACTION_NAME, 0)) {
			case ACTION_START_RECORDING:
				localStartRecording(intent.getIntExtra(ACTION_PARAM_FORMAT, 3),
						intent.getStringExtra(ACTION_PARAM_PATH),
						intent.getBooleanExtra(ACTION_PARAM_HIGH_QUALITY, false),
						intent.getLongExtra(ACTION_PARAM_MAX_FILE_SIZE, -1));
				break;
			case ACTION_STOP_RECORDING:
				localStopRecording();
				break;
			default:
				break;
			}
		}
		return START_STICKY;
	}

	@Override
	public void onDestroy() {
		localStopRecording();
		super.onDestroy();
	}

	private void localStartRecording(int outputfileformat, String path, boolean highQuality, long maxFileSize) {
		// One recording at a time: a second start request is ignored and sends no broadcast.
		if (mRecorder != null) {
			return;
		}
		mRecorder = new MediaRecorder();
		try {
			mRecorder.setAudioSource(MediaRecorder.AudioSource.MIC);
			mRecorder.setOutputFormat(outputfileformat);
			mRecorder.setAudioEncoder(highQuality ? MediaRecorder.AudioEncoder.AMR_WB : MediaRecorder.AudioEncoder.AMR_NB);
			mRecorder.setOutputFile(path);
			// -1 skips setMaxFileSize; any other value, including 0, is passed to the recorder.
			if (maxFileSize != -1) {
				mRecorder.setMaxFileSize(maxFileSize);
			}
			mRecorder.setOnErrorListener(this);
			mRecorder.prepare();
			mRecorder.start();
		} catch (IOException | RuntimeException e) {
			// A failing setup step, such as an unavailable audio source, releases the half-built
			// recorder and nulls the field so a later start can run; listeners get only the error
			// broadcast.
			Log.e("lanveria_kefu", "startRecording failed", e);
			mRecorder.release();
			mRecorder = null;
			sendErrorBroadcast(LanveriaKefuIMRecorder.INTERNAL_ERROR);
			return;
		}
		mFilePath = path;
		mStartTime = System.currentTimeMillis();
		mEMA = 0.0;
		sendStateBroadcast();
	}

	private void localStopRecording() {
		if (mRecorder == null) {
			return;
		}
		try {
			// A failing stop is only logged; release, the cleared field and the state broadcast
			// still follow.
			mRecorder.stop();
		} catch (RuntimeException e) {
			Log.e("lanveria_kefu", "stopRecording failed", e);
		}
		mRecorder.release();
		mRecorder = null;
		sendStateBroadcast();
		// Ends the service after every stop that had a recorder, including one triggered by
		// onError.
		stopSelf();
	}

	@Override
	public void onError(MediaRecorder mr, int what, int extra) {
		// The error broadcast goes out before the stop's state broadcast, so listeners see
		// error_code before is_recording false.
		sendErrorBroadcast(LanveriaKefuIMRecorder.INTERNAL_ERROR);
		localStopRecording();
	}

	private void sendStateBroadcast() {
		Intent intent = new Intent(RECORDER_SERVICE_BROADCAST_NAME);
		// Read at send time: true after a start, false after a stop.
		intent.putExtra(RECORDER_SERVICE_BROADCAST_STATE, mRecorder != null);
		sendBroadcast(intent);
	}

	private void sendErrorBroadcast(int error) {
		Intent intent = new Intent(RECORDER_SERVICE_BROADCAST_NAME);
		intent.putExtra(RECORDER_SERVICE_BROADCAST_ERROR, error);
		sendBroadcast(intent);
	}

	public static void startRecording(Context context, int outputfileformat, String path, boolean highQuality,
			long maxFileSize) {
		Intent intent = new Intent(context, LanveriaKefuIMRecorderService.class);
		intent.putExtra(ACTION_NAME, ACTION_START_RECORDING);
		intent.putExtra(ACTION_PARAM_FORMAT, outputfileformat);
		intent.putExtra(ACTION_PARAM_PATH, path);
		intent.putExtra(ACTION_PARAM_HIGH_QUALITY, highQuality);
		intent.putExtra(ACTION_PARAM_MAX_FILE_SIZE, maxFileSize);
		context.startService(intent);
	}

	public static void stopRecording(Context context) {
		Intent intent = new Intent(context, LanveriaKefuIMRecorderService.class);
		intent.putExtra(ACTION_NAME, ACTION_STOP_RECORDING);
		context.startService(intent);
	}

	public static boolean isRecording() {
		return mRecorder != null;
	}

	public static String getFilePath() {
		return mFilePath;
	}

	public static long getStartTime() {
		return mStartTime;
	}

	public static int getMaxAmplitude() {
		return mRecorder == null ? 0 : mRecorder.getMaxAmplitude();
	}

	/**
	 * 平滑后的音量等级,约 0~12,界面按 0~6 显示
	 */
	public static double getAmplitude() {
		// Moving average of the peak scaled by 1/2700: at a peak of 2700 from 0, the first poll
		// gives 0.6 and the second 0.84, so how often callers poll shapes the curve.
		mEMA = EMA_FILTER * (getMaxAmplitude() / 2700.0) + (1.0 - EMA_FILTER) * mEMA;
		return mEMA;
	}
}
