/*
 * Plays a muted video in a dialog, scaled to keep the video's aspect ratio and centred in a
 * SurfaceView, and notifies Lua when the video ends. Playback begins from the surfaceCreated
 * callback rather than from onCreate. If the surface is destroyed while the video plays, the
 * position is saved and playback paused, and the next surfaceCreated resumes from that position.
 * On completion the dialog fires the Lua "PlayVedio" event, releases the player and dismisses
 * itself 100 ms later through the activity's handler. The back key is swallowed.
 */
package com.lanveria.made;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.res.AssetFileDescriptor;
import android.content.res.AssetManager;
import android.media.AudioManager;
import android.media.MediaPlayer;
import android.os.Bundle;
import android.util.Log;
import android.view.Gravity;
import android.view.KeyEvent;
import android.view.SurfaceHolder;
import android.view.SurfaceView;
import android.view.WindowManager;
import android.widget.ImageView;
import android.widget.LinearLayout;

import com.lanveria.entity.luaManager.CallLuaManager;
import com.lanveria.texas.engine.game.R;

public class AppVedioLowerDialog extends AlertDialog {


    public static String K_PLAY_VEDIO_GROUP = "kPlayVedioGroup";
    public static String K_PLAY_VEDIO_KEY = "kPlayVedioKey";

    private static final String TAG = AppVedioLowerDialog.class.getSimpleName();
    private MediaPlayer mMediaPlayer;
    private SurfaceView mSurfaceView;
    private SurfaceHolder mSurfaceHolder;
    private String vedioPath;
    private ImageView imageView;
    private LinearLayout.LayoutParams mSurfaceViewParams;
    private boolean callback = false;
    /**
     * When true, vedioPath is opened as an asset file; when false, it is passed straight to
     * setDataSource.
     */
    private boolean useDefault = true;
    /**
     * The playback position in milliseconds, saved in surfaceDestroyed and restored in
     * surfaceCreated.
     */
    private int mCurrentPosition = 0;

    public AppVedioLowerDialog(Activity context, int theme) {
        super(context, theme);
        // FLAG_LAYOUT_NO_LIMITS lets the window extend past the screen decorations;
        // surfaceDestroyed clears it once playback is no longer running.
        getWindow().addFlags(WindowManager.LayoutParams.FLAG_LAYOUT_NO_LIMITS);
    }

    public AppVedioLowerDialog(Activity context, int theme, String vedioPath, boolean useDefault) {
        super(context, theme);
        this.vedioPath = vedioPath;
        getWindow().addFlags(WindowManager.LayoutParams.FLAG_LAYOUT_NO_LIMITS);
        this.useDefault = useDefault;
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.dialog_video_screen);
        initView();
    }

    private void initView() {
        imageView = (ImageView) findViewById(R.id.iv_start_screen);
        mSurfaceView = (SurfaceView) findViewById(R.id.surfaceView);
        mSurfaceView.getHolder().setType(SurfaceHolder.SURFACE_TYPE_PUSH_BUFFERS);
        mSurfaceView.getHolder().addCallback(mCallback);
    }

    /**
     * Runs from surfaceCreated whenever there is no paused playback to resume, so the surface
     * exists before setDisplay is called.
     */
    public void startFlash() {
        if (mMediaPlayer == null) {
            mMediaPlayer = new MediaPlayer();
            mMediaPlayer.setAudioStreamType(AudioManager.STREAM_MUSIC);
        }

        if (mSurfaceHolder == null) {
            mSurfaceHolder = mSurfaceView.getHolder();
            mSurfaceHolder.setKeepScreenOn(true);
        }

        try {

            if (useDefault) {

                AssetManager assetManager = this.getContext().getAssets();
                AssetFileDescriptor assetFileDescriptor = assetManager.openFd(vedioPath);
                mMediaPlayer.setDataSource(assetFileDescriptor.getFileDescriptor(), assetFileDescriptor.getStartOffset(), assetFileDescriptor.getLength());
            } else {
                mMediaPlayer.setDataSource(vedioPath);
            }
            Log.d(TAG, "vedio path" + vedioPath);
            // Mutes both channels, so the video plays without sound.
            mMediaPlayer.setVolume(0f, 0f);
            mMediaPlayer.setDisplay(mSurfaceHolder);
            mMediaPlayer.prepareAsync();
            mMediaPlayer.setOnPreparedListener(mOnPreparedListener);
            mMediaPlayer.setOnCompletionListener(mOnCompletionListener);
        } catch (Exception e) {
            // Any failure here, such as an asset that cannot be opened, closes the dialog instead
            // of leaving an empty screen.
            dismiss();
            Log.e(TAG, e.toString());
        }

    }

    public void stopFlash() {
        if (mMediaPlayer != null) {
            mMediaPlayer.stop();
            mMediaPlayer.reset();
            mMediaPlayer.release();
            mMediaPlayer = null;
        }
    }

    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        // Swallow the back key so the video can't be closed by the user
        if (keyCode == KeyEvent.KEYCODE_BACK && event.getRepeatCount() == 0) {
            return true;
        }
        return super.onKeyDown(keyCode, event);
    }

    SurfaceHolder.Callback mCallback = new SurfaceHolder.Callback() {
        // Records whether the video was playing when the surface went away, which decides whether
        // surfaceCreated resumes playback or starts it afresh.
        private boolean mIsPlaying = false;

        @Override
        public void surfaceCreated(SurfaceHolder holder) {
            Log.d(TAG, "surfaceCreated");
            if (mIsPlaying) {
                mMediaPlayer.setDisplay(holder);
                // A new surface needs the display attached again, and the seek returns playback to
                // the position saved before the pause.
                mMediaPlayer.seekTo(mCurrentPosition);
                mMediaPlayer.start();
            } else {
                startFlash();
            }

        }

        @Override
        public void surfaceChanged(SurfaceHolder holder, int format, int width,
                                   int height) {
            Log.d(TAG, "surfaceChanged" + format + " " + width + " " + height);
            if (mMediaPlayer != null) {
                mMediaPlayer.setDisplay(holder);
            }
        }

        @Override
        public void surfaceDestroyed(SurfaceHolder holder) {
            if (mMediaPlayer != null && mMediaPlayer.isPlaying()) {
                mIsPlaying = true;
                mCurrentPosition = mMediaPlayer.getCurrentPosition();
                mMediaPlayer.pause();
            } else {
                mIsPlaying = false;
                Log.d(TAG, "surfaceDestroyed");
                // This runs when the video was not playing as the surface went away, for example
                // after completion released the player.
                getWindow().clearFlags(WindowManager.LayoutParams.FLAG_LAYOUT_NO_LIMITS);
            }
        }
    };

    MediaPlayer.OnPreparedListener mOnPreparedListener = new MediaPlayer.OnPreparedListener() {
        @Override
        public void onPrepared(MediaPlayer mp) {
            try {
                mMediaPlayer.start();

                int videoWidth = mMediaPlayer.getVideoWidth();
                int videoHeight = mMediaPlayer.getVideoHeight();
                int width = mSurfaceView.getWidth();
                int height = mSurfaceView.getHeight();
                mSurfaceViewParams = (LinearLayout.LayoutParams) mSurfaceView
                        .getLayoutParams();
                // Compares the aspect ratios by cross-multiplying, so no fractions are needed.
                // When the video is relatively narrower, the height is recomputed from the view
                // width; otherwise the width is recomputed from the view height. For example, a
                // 1920x1080 video in a 1080x1920 view gives 3,686,400 against 1,166,400, so the
                // else branch sets width = 1920*1920/1080 = 3413 by integer division.
                if (videoWidth * height < width * videoHeight) {

                    mSurfaceViewParams.height = videoHeight * width / videoWidth;
                    Log.d(TAG, "高" + mSurfaceViewParams.height);
                } else {
                    mSurfaceViewParams.width = videoWidth * height / videoHeight;
                    Log.d(TAG, "宽" + mSurfaceViewParams.width);
                }

                // Centres the resized surface inside its LinearLayout parent.
                mSurfaceViewParams.gravity = Gravity.CENTER;
                mSurfaceView.setLayoutParams(mSurfaceViewParams);
            } catch (IllegalArgumentException e) {
                Log.d(TAG, "IllegalArgumentException " + e);
                e.printStackTrace();
            }
        }
    };

    MediaPlayer.OnCompletionListener mOnCompletionListener = new MediaPlayer.OnCompletionListener() {

        @Override
        public void onCompletion(MediaPlayer mp) {
            Log.d(TAG, "onCompletion");
            // Lua is notified first, then the player is released and the field cleared, so the
            // callbacks that check for null skip it.
            CallLuaManager.callLuaEvent("PlayVedio", "");
            if (mMediaPlayer != null) {
                Log.d(TAG, "onCompletionrelease");
                mMediaPlayer.stop();
                mMediaPlayer.reset();
                mMediaPlayer.release();
                mMediaPlayer = null;
            }
            // The dismiss is posted 100 ms later on the activity's handler instead of running
            // directly inside the completion callback.
            AppActivity.getHandler().postDelayed(new Runnable() {
                @Override
                public void run() {
                    AppVedioLowerDialog.this.dismiss();
                }
            }, 100);
        }
    };
}
