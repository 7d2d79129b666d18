/*
 * Records voice clips through static calls on LanveriaKefuIMRecorderService and plays them with
 * one MediaPlayer, keeping a single current sample file in the directory from
 * IMFileHelper.getVoiceDir. mState tracks idle, recording, playing and paused. setState calls the
 * listener only on a real change, whereas delete, clear, reset and restoreState signal IDLE
 * directly. startRecording, the non-paused path of startPlayback, delete, clear and reset call
 * stop first, which halts recording before releasing the player.
 */
package com.lanveria.customer.service.record;

import android.content.Context;
import android.media.MediaPlayer;
import android.os.Bundle;
import android.text.TextUtils;
import android.util.Log;

import com.lanveria.customer.service.utils.IMFileHelper;

import java.io.File;
import java.io.IOException;

/**
 * Wraps recording through LanveriaKefuIMRecorderService and playback through one MediaPlayer, and
 * reports state changes and errors to a single listener.
 */
public class LanveriaKefuIMRecorder implements MediaPlayer.OnCompletionListener, MediaPlayer.OnErrorListener {

    /**
     * State and error codes share the values 0 to 3, so they are told apart only by which listener
     * method receives them.
     */
    public static final int NO_ERROR = 0;
    public static final int STORAGE_ACCESS_ERROR = 1;
    public static final int INTERNAL_ERROR = 2;
    public static final int IN_CALL_RECORD_ERROR = 3;
    public static final int IDLE_STATE = 0;
    public static final int RECORDING_STATE = 1;
    public static final int PLAYING_STATE = 2;
    public static final int PLAYING_PAUSED_STATE = 3;
    private static final String SAMPLE_PREFIX = "recording";
    private static final String SAMPLE_PATH_KEY = "sample_path";
    private static final String SAMPLE_LENGTH_KEY = "sample_length";

    private int mState = IDLE_STATE;
    private OnStateChangedListener mOnStateChangedListener = null;
    private long mSampleStart = 0;       // time at which latest record or play operation started
    /**
     * In whole seconds; 0 means no finished recording, which syncStateWithService uses to spot a
     * started but unfinished sample.
     */
    private int mSampleLength = 0;      // length of current sample
    private File mSampleFile = null;
    private File mSampleDir = null;
    private MediaPlayer mPlayer = null;
    private Context mContext;

    public LanveriaKefuIMRecorder(Context context) {
        mContext = context;
        File sampleDir = IMFileHelper.getVoiceDir(context);
        if (sampleDir != null) {
            if (!sampleDir.exists()) {
                sampleDir.mkdirs();
            }
        } else {
            Log.e("lanveria_kefy", "__________LanveriaKefuIMRecorder sdcard is not exist");
        }
        mSampleDir = sampleDir;
        syncStateWithService();
    }

    /**
     * 同步service运行状态
     */
    public boolean syncStateWithService() {
        // This is the only code in this class that sets RECORDING_STATE. After startRecording,
        // this call is what moves mState and picks up the service's start time and file.
        if (LanveriaKefuIMRecorderService.isRecording()) {
            mState = RECORDING_STATE;
            mSampleStart = LanveriaKefuIMRecorderService.getStartTime();
            mSampleFile = new File(LanveriaKefuIMRecorderService.getFilePath());
        } else if (mState != RECORDING_STATE
                && (mSampleFile == null || mSampleLength != 0)) {
            // Not recording, with either no sample yet or a finished one with a length, counts as
            // consistent and returns true. Any other case returns false, such as mState still
            // RECORDING after the service stopped, or a file whose length is 0.
            return true;
        } else {
            return false;
        }

        return true;
    }

    public void saveState(Bundle recorderState) {
        // Requires a current sample file; mSampleFile null here would throw NullPointerException.
        recorderState.putString(SAMPLE_PATH_KEY, mSampleFile.getAbsolutePath());
        recorderState.putInt(SAMPLE_LENGTH_KEY, mSampleLength);
    }

    public String getRecordDir() {
        return mSampleDir.getAbsolutePath();
    }

    public int getMaxAmplitude() {
        if (mState != RECORDING_STATE) {
            return 0;
        }
        return LanveriaKefuIMRecorderService.getMaxAmplitude();
    }

    public double getAmplitude() {
        if (mState != RECORDING_STATE) {
            return 0.0;
        }
        return LanveriaKefuIMRecorderService.getAmplitude();
    }

    public void restoreState(Bundle recorderState) {
        final String samplePath = recorderState.getString(SAMPLE_PATH_KEY);
        if (samplePath == null) {
            return;
        }
        // -1 marks a bundle without a saved length, so the restore is skipped rather than adopting
        // a file of unknown length.
        final int sampleLength = recorderState.getInt(SAMPLE_LENGTH_KEY, -1);
        if (sampleLength == -1) {
            return;
        }

        File file = new File(samplePath);
        if (!file.exists()) {
            return;
        }
        // Restoring the sample already held does nothing. Otherwise delete removes the current
        // file from disk before the restored one takes its place.
        if (mSampleFile != null
                && mSampleFile.getAbsolutePath().compareTo(file.getAbsolutePath()) == 0) {
            return;
        }

        delete();
        mSampleFile = file;
        mSampleLength = sampleLength;

        signalStateChanged(IDLE_STATE);
    }

    public void setOnStateChangedListener(OnStateChangedListener listener) {
        mOnStateChangedListener = listener;
    }

    public int state() {
        return mState;
    }

    public int progress() {
        if (mState == RECORDING_STATE) {
            // Whole seconds, truncated: while recording, 12,500 ms since mSampleStart gives 12;
            // while playing or paused, a 4,999 ms position gives 4.
            return (int) ((System.currentTimeMillis() - mSampleStart) / 1000);
        } else if ((mState == PLAYING_STATE || mState == PLAYING_PAUSED_STATE) && mPlayer != null) {
            return (int) mPlayer.getCurrentPosition() / 1000;
        }
        return 0;
    }

    public float playProgress() {
        if (mPlayer != null) {
            // Fraction of the clip played, e.g. 3,000 of 12,000 ms gives 0.25. Float division
            // means a zero duration yields NaN or infinity instead of throwing.
            float v = (float) mPlayer.getCurrentPosition() / mPlayer.getDuration();
            return v;
        }
        return 0;
    }

    public int sampleLength() {
        return mSampleLength;
    }

    public File sampleFile() {
        return mSampleFile;
    }

    /** 
     * 重命名录音文件
     */
    public void renameSampleFile(String sampleName) {
        // Skipped while mState is RECORDING or PLAYING, so a file in use is not moved.
        if (mSampleFile != null && mState != RECORDING_STATE && mState != PLAYING_STATE) {
            if (!TextUtils.isEmpty(sampleName)) {
                String currentFile = mSampleFile.getAbsolutePath();
                // Keeps the old extension: recording123.amr renamed with "voice1" becomes
                // voice1.amr in the same folder. If renameTo fails, mSampleFile keeps the old
                // name.
                String suffix = currentFile.substring(currentFile.lastIndexOf('.'));
                File newFile = new File(mSampleFile.getParent() + "/" + sampleName + suffix);
                if (TextUtils.equals(currentFile, newFile.getAbsolutePath())) {
                    return;
                }
                if (mSampleFile.renameTo(newFile)) {
                    mSampleFile = newFile;
                }
            }
        }
    }

    /**
     * Resets the recorder state. If a sample was recorded, the file is deleted.
     */
    public void delete() {
        stop();

        if (mSampleFile != null) {
            mSampleFile.delete();
        }

        mSampleFile = null;
        mSampleLength = 0;

        signalStateChanged(IDLE_STATE);

    }

    /**
     * Resets the recorder state. If a sample was recorded, the file is left on
     * disk and will be reused for a new recording.
     */
    public void clear() {
        stop();

        mSampleLength = 0;
        signalStateChanged(IDLE_STATE);
    }

    /**
     * 重置录音状态。录音文件将重新生成。
     */
    public void reset() {
        stop();
        mSampleLength = 0;
        mSampleFile = null;
        mState = IDLE_STATE;
        // The directory is fetched again so the next recording uses the current voice directory.
        // The new file is made later by startRecording, because mSampleFile is now null.
        File sampleDir = IMFileHelper.getVoiceDir(mContext);
        if (!sampleDir.exists()) {
            sampleDir.mkdirs();
        }
        mSampleDir = sampleDir;
        signalStateChanged(IDLE_STATE);
    }

    /**
     * 检查录音文件是否已存在
     */
    public boolean isRecordExisted(String fileName) {
        if (!TextUtils.isEmpty(fileName)) {
            // fileName must include its extension, since it is matched as given inside the voice
            // directory.
            File file = new File(mSampleDir.getAbsolutePath() + "/" + fileName);
            return file.exists();
        }
        return false;
    }

    // 录音
    public void startRecording(int outputfileformat, String name, String extension, boolean highQuality,
                               long maxFileSize) {
        Log.d("lanveria_kefu", "startRecording record name=" + name);
        stop();

        // An existing sample file, such as one kept by clear, is recorded over; a new one is made
        // only when none is held. createTempFile names it "recording" plus random digits plus the
        // extension, before renameSampleFile applies name.
        if (mSampleFile == null) {
            try {
                mSampleFile = File.createTempFile(SAMPLE_PREFIX, extension, mSampleDir);
                Log.d("lanveria_kefu", "startRecording old mSampleFile path=" + mSampleFile.getAbsolutePath());
                renameSampleFile(name);
            } catch (IOException e) {
                setError(STORAGE_ACCESS_ERROR);
                return;
            }
        }
        Log.d("lanveria_kefu", "startRecording new mSampleFile path=" + mSampleFile.getAbsolutePath());
        LanveriaKefuIMRecorderService.startRecording(mContext, outputfileformat, mSampleFile.getAbsolutePath(),
                highQuality, maxFileSize);
        mSampleStart = System.currentTimeMillis();
    }

    // 停止录音
    public void stopRecording() {
        if (LanveriaKefuIMRecorderService.isRecording()) {
            LanveriaKefuIMRecorderService.stopRecording(mContext);
            // Length in whole seconds, at least 1: 800 ms truncates to 0 and is raised to 1, while
            // 2,700 ms gives 2.
            mSampleLength = (int) ((System.currentTimeMillis() - mSampleStart) / 1000);
            mSampleLength = mSampleLength == 0 ? 1 : mSampleLength;
        }
    }

    public void startPlayback(float playPosition) {
        if (state() == PLAYING_PAUSED_STATE) {
            // Resumes the paused player without recreating it. playPosition is a fraction of the
            // duration, so 0.5 of a 10,000 ms clip seeks to 5,000.
            mSampleStart = System.currentTimeMillis() - mPlayer.getCurrentPosition();
            mPlayer.seekTo((int) (mPlayer.getDuration() * playPosition));
            mPlayer.start();
            setState(PLAYING_STATE);
            return;
        }

        stop();

        // A fresh player is prepared synchronously, so a slow file delays this call. The seek must
        // follow prepare, because the duration is not available before it.
        mPlayer = new MediaPlayer();
        try {
            mPlayer.setDataSource(mSampleFile.getAbsolutePath());
            mPlayer.setOnCompletionListener(this);
            mPlayer.setOnErrorListener(this);
            mPlayer.prepare();
            mPlayer.seekTo((int) (mPlayer.getDuration() * playPosition));
            mPlayer.start();
        } catch (IllegalArgumentException e) {
            setError(INTERNAL_ERROR);
            mPlayer = null;
            return;
        } catch (IOException e) {
            setError(STORAGE_ACCESS_ERROR);
            mPlayer = null;
            return;
        }

        mSampleStart = System.currentTimeMillis();
        setState(PLAYING_STATE);
    }


    /**
     * Plays path, or the current sample when path is empty, without calling setState, so listeners
     * see no PLAYING state. Preparation is asynchronous; setup failures are only printed, while
     * errors during playback go to onError.
     */
    public void playMusic(String path) {
        try {
            if (mPlayer == null) {
                mPlayer = new MediaPlayer();
                mPlayer.setOnErrorListener(this);
            }
            if (mPlayer.isPlaying()) {
                mPlayer.stop();
            }
            mPlayer.reset();
            String dataSource;
            if (TextUtils.isEmpty(path)) {
                dataSource = mSampleFile.getAbsolutePath();
            } else {
                dataSource = path;
            }
            Log.d("lanveria_kefu", "playMusic dataSource=" + dataSource);
            mPlayer.setDataSource(dataSource);
            mPlayer.setOnPreparedListener(new MediaPlayer.OnPreparedListener() {
                @Override
                public void onPrepared(MediaPlayer mp) {
                    mp.start();
                    // Attached once playback starts; it calls stop, which releases and nulls
                    // mPlayer.
                    mp.setOnCompletionListener(new MediaPlayer.OnCompletionListener() {
                        @Override
                        public void onCompletion(MediaPlayer mp) {
                            stop();
                        }
                    });
                }
            });
            mPlayer.prepareAsync();
        } catch (Exception e) {
            e.printStackTrace();
        }

    }

    /**
     * Marks paused whenever a player exists, even if it was not playing, so startPlayback then
     * takes its resume branch.
     */
    public void pausePlayback() {
        if (mPlayer != null) {
            mPlayer.pause();
            setState(PLAYING_PAUSED_STATE);
        }
    }


    // 停止播放
    public void stopPlayback() {
        if (mPlayer != null) {
            mPlayer.stop();
            // Releasing and nulling the player makes the next startPlayback or playMusic build a
            // new one; IDLE is signalled only when a player existed.
            mPlayer.release();
            mPlayer = null;
            setState(IDLE_STATE);
        }
    }

    // 停止录音和播放
    public void stop() {
        // Recording is stopped before playback; each step does nothing when its part is not
        // active.
        stopRecording();
        stopPlayback();
    }

    // 播放错误回调
    @Override
    public boolean onError(MediaPlayer mp, int what, int extra) {
        stop();
        setError(STORAGE_ACCESS_ERROR);
        // Returning true marks the error handled, so MediaPlayer does not also call onCompletion.
        return true;
    }

    // 停止播放
    @Override
    public void onCompletion(MediaPlayer mp) {
        stop();
    }

    // 改变当前状态
    public void setState(int state) {
        if (state == mState) {
            return;
        }

        mState = state;
        signalStateChanged(mState);
    }

    private void signalStateChanged(int state) {
        if (mOnStateChangedListener != null) {
            mOnStateChangedListener.onStateChanged(state);
        }
    }

    // 设置错误状态
    public void setError(int error) {
        // Errors go to the listener only and leave mState unchanged.
        if (mOnStateChangedListener != null) {
            mOnStateChangedListener.onError(error);
        }
    }

    public interface OnStateChangedListener {
        public void onStateChanged(int state);

        public void onError(int error);
    }
}
