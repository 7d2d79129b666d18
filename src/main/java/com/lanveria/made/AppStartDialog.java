/*
 * Shows a splash dialog that plays a bundled start-screen video on a SurfaceView and ignores the
 * back key. startFlash reads the view, so it must run after onCreate. It prepares the player
 * asynchronously, attaches the surface and starts playback once the player is prepared. When
 * playback completes, isPlaying is cleared, and if setIsEngineInitd(true) was called earlier, the
 * activity is asked to dismiss the dialog with the stored response key. stopFlash releases the
 * player and clears the field, so a later startFlash builds a new one.
 */
package com.lanveria.made;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.res.AssetFileDescriptor;
import android.media.AudioManager;
import android.media.MediaPlayer;
import android.os.Bundle;
import android.util.Log;
import android.view.KeyEvent;
import android.view.SurfaceHolder;
import android.view.SurfaceView;

import com.lanveria.entity.luaManager.CallLuaManager;
import com.lanveria.texas.engine.game.R;

public class AppStartDialog extends AlertDialog {
    public static final String TAG = "AppStartDialog";

    private SurfaceView mSurfaceView;
    private SurfaceHolder mSurfaceHolder;

    private MediaPlayer mMediaPlayer;
    private boolean hasActiveHolder = false;

    /**
     * Set from outside. When the video completes, this flag decides whether onCompletion dismisses
     * the dialog itself.
     */
    private boolean isEngineInitd = false;
    /**
     * Starts as true, so isPlayingFlash reports true even before playback begins; only
     * onCompletion sets it to false.
     */
    private boolean isPlaying = true;

    /**
     * Passed to dismissStartDialog and to the Lua event in callLua. It stays null until setKey
     * receives a non-null value.
     */
    private String responseKey = null;

    public AppStartDialog(Activity context, int theme) {
        super(context, theme);
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.start_screen);

        mSurfaceView = (SurfaceView) findViewById(R.id.surfaceView);
        // The push-buffers surface type is the legacy setting for surfaces that a MediaPlayer
        // renders video into.
        mSurfaceView.getHolder().setType(SurfaceHolder.SURFACE_TYPE_PUSH_BUFFERS);
        mSurfaceView.getHolder().addCallback(new SurfaceHolder.Callback() {
            @Override
            public void surfaceCreated(SurfaceHolder holder) {
                Log.i("lua", "surfaceCreated");
            }

            @Override
            public void surfaceChanged(SurfaceHolder holder, int format, int width, int height) {
                Log.i("lua", "surfaceChanged");
            }

            @Override
            public void surfaceDestroyed(SurfaceHolder holder) {
                Log.i("lua", "surfaceDestroyed");

            }
        });
    }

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
            // Resetting first lets a second startFlash reuse a player that already holds a data
            // source.
            mMediaPlayer.reset();
            AssetFileDescriptor assetFileDescriptor = getContext().getAssets().openFd("mp4/start_screen.mp4");
            mMediaPlayer.setDataSource(assetFileDescriptor.getFileDescriptor(), assetFileDescriptor.getStartOffset(), assetFileDescriptor.getLength());
            mMediaPlayer.prepareAsync();
            mMediaPlayer.setOnErrorListener(new MediaPlayer.OnErrorListener() {
                @Override
                public boolean onError(MediaPlayer mp, int what, int extra) {
                    Log.i("lua", "mediaPlayer play Error!");
                    // Returning false tells MediaPlayer the error was not handled, so it then
                    // calls the completion listener, which ends the splash.
                    return false;
                }

            });
            mMediaPlayer.setOnPreparedListener(new MediaPlayer.OnPreparedListener() {
                public void onPrepared(MediaPlayer mp) {
                    try {
                        // The display is attached only once the player is prepared, using the
                        // holder obtained earlier in startFlash.
                        mMediaPlayer.setDisplay(mSurfaceHolder);
                        mMediaPlayer.start();

                    } catch (IllegalArgumentException e) {
                        e.printStackTrace();
                    }
                }

            });
            mMediaPlayer.setOnCompletionListener(new MediaPlayer.OnCompletionListener() {

                @Override
                public void onCompletion(MediaPlayer arg0) {
                    isPlaying = false;
                    // If the engine is not ready yet, the dialog stays open and only
                    // isPlayingFlash changes to false.
                    if (isEngineInitd) {
                        AppActivity.mActivity.dismissStartDialog(responseKey);
                    }
                }
            });
        } catch (Exception e) {
            Log.e(TAG, e.toString());
        }

    }

    public void stopFlash() {
        // The player is stopped and reset before release, and the field is set to null so that
        // startFlash creates a new player next time.
        if (mMediaPlayer != null) {
            mMediaPlayer.stop();
            mMediaPlayer.reset();
            mMediaPlayer.release();
            mMediaPlayer = null;
        }
    }

    public boolean isPlayingFlash() {
        return isPlaying;
    }

    public void setIsEngineInitd(boolean flag) {
        isEngineInitd = flag;
    }

    @Override
    public void onStart() {
        super.onStart();
    }

    @Override
    protected void onStop() {
        super.onStop();
    }

    public String getKey() {
        return responseKey;
    }

    public void callLua() {
        if (responseKey != null) {
            CallLuaManager.callLuaEvent(responseKey, null);
        }
    }
    public void setKey(String key){
        // A null key is ignored, so any key set earlier is kept.
        if (key != null){
            this.responseKey = key;
        }

    }

    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        // Swallow the back key so the splash can't be closed by the user
        if (keyCode == KeyEvent.KEYCODE_BACK && event.getRepeatCount() == 0) {
            return true;
        }
        return super.onKeyDown(keyCode, event);
    }
}
