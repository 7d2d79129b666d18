/*
 * Starts background work through ThreadTask with an OnThreadTask whose onThreadRun step holds the
 * work and whose other steps are empty. doPreloadSound calls AppActivity.preloadEffect inside that
 * step.
 */
package com.lanveria.entity.common.utils;

import android.content.Context;

import com.lanveria.activity.Game;
import com.lanveria.entity.common.OnThreadTask;
import com.lanveria.entity.common.ThreadTask;
import com.lanveria.made.AppActivity;

public class ThreadUtil {
    /**
     * Set only by the second constructor; the no-argument constructor leaves it null.
     */
    public Context context;

    public ThreadUtil(){
        
    }
    
    public ThreadUtil(Context context) {
        super();
        this.context = context;
    }

    public void doPreloadMusic(final String musicPath) {
        ThreadTask.start(AppActivity.mActivity, "", false, new OnThreadTask() {

            @Override
            public void onThreadRun() {
            }

            @Override
            public void onAfterUIRun() {

            }

            @Override
            public void onUIBackPressed() {

            }
        });
    }

    public void doPreloadSound(final String soundPath) {
        // Uses Game.mActivity as the host activity, whereas doPreloadMusic uses
        // AppActivity.mActivity.
        ThreadTask.start(Game.mActivity, "", false, new OnThreadTask() {

            @Override
            public void onThreadRun() {
                // soundPath is final so the anonymous task can read it when the task runs.
                AppActivity.preloadEffect(soundPath);
            }

            @Override
            public void onAfterUIRun() {

            }

            @Override
            public void onUIBackPressed() {

            }
        });
    }
}
