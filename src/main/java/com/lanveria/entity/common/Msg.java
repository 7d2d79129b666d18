/*
 * Posts work to the main thread. post() wraps the Msg in a Message whose what is id, and the
 * shared main-looper handler calls onMsg(what, obj) on it. Only what values from 100 up to below
 * 16777215 are dispatched.
 */
package com.lanveria.entity.common;

import android.os.Handler;
import android.os.Looper;
import android.os.Message;

public abstract class Msg {
    @Deprecated
    public static final int MSG_APP_LEAST = 100;
    @Deprecated
    public static final int MSG_APP_BEGIN = 200;
    @Deprecated
    public static final int MSG_APP_END = 16777215;

    @Deprecated
    public int id;
    public Object obj;

    @Deprecated
    public Msg(int id,Object obj) {
        if (id>=MSG_APP_LEAST&&id<MSG_APP_END) {
            this.id = id;
            this.obj = obj;
        }
    }

    /**
     * A null or non-Integer payload gets id 200; an Integer payload is also its own id, so new
     * Msg(300) posts with what 300 and data 300.
     */
    public Msg(Object obj) {
        if (obj == null) {
            this.obj = obj;
            this.id = MSG_APP_BEGIN;
        } else if (obj instanceof  Integer) {
            this.id = (int)obj;
            this.obj = obj;
        } else {
            this.obj = obj;
            this.id = MSG_APP_BEGIN;
        }
    }

    public static Handler handler = new Handler(Looper.getMainLooper()) {
        @Override
        public void handleMessage(Message msg) {
            if (msg.what >= MSG_APP_LEAST && msg.what < MSG_APP_END) {
                // The cast expects obj to be a Msg, as post() sends it.
                Msg m = (Msg) msg.obj;
                m.onMsg(msg.what, m.obj);
            }
            super.handleMessage(msg);
        }
    };

    public void post() {
        handler.sendMessage(handler.obtainMessage(id, this));
    }

    public void post(long millis) {
        handler.sendMessageDelayed(handler.obtainMessage(id, this), millis);
    }

    abstract public void onMsg(int what, Object data);
}
