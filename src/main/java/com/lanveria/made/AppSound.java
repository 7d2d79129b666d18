/*
 * Wraps one SoundPool to load, play, pause, resume and stop short clips that callers name by file
 * path. preloadEffect loads a file once and records the path's sound ID, with an invalid stream ID
 * until the first play. playEffect either restarts an already loaded sound at once or starts a
 * load and queues its loop count, so the load-complete listener set up in initData begins
 * playback. Volume is a single value applied to both channels and pushed to every recorded stream.
 * end releases the pool and rebuilds all state, while Release only releases the pool and clears
 * the maps.
 */
package com.lanveria.made;

import android.media.AudioManager;
import android.media.SoundPool;
import android.util.Log;

import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;

public class AppSound {
    private static final String TAG = "AppSound";
    private static final int MAX_SIMULTANEOUS_STREAMS_DEFAULT = 5;
    private static final float SOUND_RATE = 1.0f;
    private static final int SOUND_PRIORITY = 1;
    private static final int SOUND_QUALITY = 5;


    /**
     * Maps each loaded sound ID to the stream ID of its latest play, or INVALID_STREAM_ID before
     * any play. Its keys are the set that the pause, resume, stop-all and volume loops walk over.
     */
    private HashMap<Integer, Integer> mSoundIdStreamIdMap;

    /**
     * Sound ID to loop count for sounds that should play as soon as their load completes.
     */
    private HashMap<Integer, Integer> mPendingPlayLoopMap;

    private final int INVALID_SOUND_ID = -1;
    private final int INVALID_STREAM_ID = -1;


    private SoundPool mSoundPool;

    /**
     * Maps a path to the ID returned by SoundPool.load. A path found here counts as loaded, so
     * playEffect plays it directly instead of queueing it.
     */
    public HashMap<String, Integer> mPathSoundIDMap;


    private float mLeftVolume;
    private float mRightVolume;

    public AppSound() {
        initData();

    }

    /**
     * Returns the cached ID for a known path. Otherwise it starts an asynchronous load and records
     * the ID only if load did not throw, so a path that failed is tried again on the next call.
     */
    public int preloadEffect(String path) {
        int soundID;
        if (mPathSoundIDMap.get(path) != null) {
            soundID = mPathSoundIDMap.get(path);
        } else {
            soundID = createSoundIdFromFile(path);
            if (soundID != INVALID_SOUND_ID) {
                mSoundIdStreamIdMap.put(soundID, INVALID_STREAM_ID);
                mPathSoundIDMap.put(path, soundID);
            }
        }
        return soundID;
    }

    public void unloadEffect(String path) {

        // Removing the path from both maps stops later playEffect calls from reusing an ID whose
        // sample is gone.
        Integer soundID = mPathSoundIDMap.remove(path);
        if (soundID != null) {
            mSoundPool.unload(soundID);
            mSoundIdStreamIdMap.remove(soundID);
        }
    }

    /**
     * Returns the sound ID, not the stream ID, or -1 when the load threw. A first play of a new
     * path returns before any sound is heard.
     */
    public int playEffect(final String path, final boolean isLoop) {
        int soundID = INVALID_SOUND_ID;
        int streamID = INVALID_STREAM_ID;

        Integer id = mPathSoundIDMap.get(path);
        // This is the SoundPool loop count: -1 repeats until stopped and 0 plays once.
        int loop = isLoop ? -1 : 0;
        if (id != null) {
            soundID = id;

            // Stopping the sound's previous stream makes a replay restart the sound rather than
            // layer a second copy over it.
            stopEffect(id);

            streamID = mSoundPool
                    .play(id, mLeftVolume, mRightVolume, SOUND_PRIORITY, loop, SOUND_RATE);
            mSoundIdStreamIdMap.put(id, streamID);
        } else {
            int ID = preloadEffect(path);
            if (ID == INVALID_SOUND_ID) {
                return soundID;
            }
            // Playback starts once the pool reports that this sound has finished loading.
            mPendingPlayLoopMap.put(ID, loop);
            soundID = ID;
        }
        return soundID;
    }

    public void stopEffect(int soundID) {
        Integer streamID = mSoundIdStreamIdMap.get(soundID);
        if (streamID != null && streamID != INVALID_STREAM_ID) {
            mSoundPool.stop(streamID);
            mPathSoundIDMap.remove(soundID);
        }
    }

    public void pauseEffect(int soundID) {
        Integer streamID = mSoundIdStreamIdMap.get(soundID);
        if (streamID != null && streamID != INVALID_STREAM_ID) {
            mSoundPool.pause(streamID);
            mPathSoundIDMap.remove(soundID);
        }
    }

    public void resumeEffect(int soundID) {
        Integer streamID = mSoundIdStreamIdMap.get(soundID);
        if (streamID != null && streamID != INVALID_STREAM_ID) {
            mSoundPool.resume(streamID);
            mPathSoundIDMap.remove(soundID);
        }
    }

    public void pauseAllEffects() {
        pauseOrResumeAllEffects(true);
    }

    /**
     * Visits every sound in mSoundIdStreamIdMap. Sounds that have never played are skipped inside
     * pauseEffect or resumeEffect by the INVALID_STREAM_ID check.
     */
    private void pauseOrResumeAllEffects(boolean pause) {
        Iterator iter = mSoundIdStreamIdMap.entrySet().iterator();
        while (iter.hasNext()) {
            Map.Entry entry = (Map.Entry) iter.next();

            int soundID = (Integer) entry.getKey();
            if (pause) {
                pauseEffect(soundID);
            } else {
                resumeEffect(soundID);
            }
        }
    }

    public void resumeAllEffects() {
        pauseOrResumeAllEffects(false);
    }

    public void stopAllEffects() {
        Iterator iter = mSoundIdStreamIdMap.entrySet().iterator();
        while (iter.hasNext()) {
            Map.Entry<Integer, Integer> entry = (Map.Entry) iter.next();
            Integer soundID = entry.getKey();
            stopEffect(soundID);
        }
    }

    public float getEffectsVolume() {
        // Both channels are always set to the same value, so the average equals the last clamped
        // volume.
        return (mLeftVolume + mRightVolume) / 2;
    }


    /**
     * The value is clamped to the range 0..1, for example 1.7 becomes 1.0 and -0.2 becomes 0.0.
     */
    public void setEffectsVolume(float volume) {
        if (volume < 0.0f) {
            volume = 0.0f;
        }

        if (volume > 1.0f) {
            volume = 1.0f;
        }

        mRightVolume = volume;
        mLeftVolume = volume;

        // Applies the new volume to streams that are already playing, not only to later plays.
        Iterator iter = mSoundIdStreamIdMap.entrySet().iterator();
        while (iter.hasNext()) {
            Map.Entry entry = (Map.Entry) iter.next();

            int streamID = (Integer) entry.getValue();
            mSoundPool.setVolume(streamID, mLeftVolume, mRightVolume);
        }
    }

    /**
     * Rebuilds a fresh pool and fresh maps, so the same instance can load and play again
     * afterwards.
     */
    public void end() {
        mSoundPool.release();
        mPathSoundIDMap.clear();
        mSoundIdStreamIdMap.clear();
        initData();
    }

    public void Release() {
        mSoundPool.release();
        mPathSoundIDMap.clear();
        mSoundIdStreamIdMap.clear();
    }


    private int createSoundIdFromFile(String path) {
        int soundId = INVALID_SOUND_ID;
        try {

            // Loading is asynchronous: the ID comes back before the sample is ready, which is why
            // playEffect defers the first play to the listener.
            soundId = mSoundPool.load(path, 0);



        } catch (Exception e) {
            Log.e(TAG, "error: " + e.getMessage(), e);
        }
        return soundId;
    }

    @SuppressWarnings("deprecation")
    private void initData() {
        mSoundIdStreamIdMap = new HashMap<Integer, Integer>();
        // Allows at most 5 streams at once on the music stream. This SoundPool constructor is
        // deprecated, which is why the warning is suppressed.
        mSoundPool = new SoundPool(MAX_SIMULTANEOUS_STREAMS_DEFAULT,
                AudioManager.STREAM_MUSIC, SOUND_QUALITY);
        mPendingPlayLoopMap = new HashMap<Integer, Integer>();
        mSoundPool.setOnLoadCompleteListener(new SoundPool.OnLoadCompleteListener() {
            @Override
            public void onLoadComplete(SoundPool soundPool, int sampleId, int status) {
                // Only sounds queued by playEffect start here. Status 0 means the load succeeded,
                // and the containsKey check skips a sound that was unloaded before its load
                // finished.
                Integer loop = mPendingPlayLoopMap.remove(sampleId);
                if (loop != null && status == 0 && mSoundIdStreamIdMap.containsKey(sampleId)) {
                    int streamID = soundPool.play(sampleId, mLeftVolume, mRightVolume,
                            SOUND_PRIORITY, loop, SOUND_RATE);
                    mSoundIdStreamIdMap.put(sampleId, streamID);
                }
            }
        });
        mPathSoundIDMap = new HashMap<String, Integer>();
        mLeftVolume = 0.5f;
        mRightVolume = 0.5f;
    }
}
