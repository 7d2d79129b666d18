/*
 * Sends data from Java to Lua by writing into AppActivity's keyed dictionary and then calling a
 * Lua function by name. Both entry points queue their work with Game.mGame.runOnLuaThread, so the
 * dictionary writes and call_lua run together on the Lua thread.
 */
package com.lanveria.entity.luaManager;

import android.util.Log;

import com.lanveria.activity.Game;
import com.lanveria.made.AppActivity;

@SuppressWarnings("unused")
public class CallLuaManager {

    public final static String kCallEvent = "LuaEventCall";
    public final static String kCallResult = "CallResult";
    public final static String kCallMethod = "event_call";
    public final static String kResultPostfix = "_result";

    // 供java层调用lua方法
    /**
     * 供java调用Lua方法
     */
    public static void callLuaFunc(final String methodName, final String param){
        Game.mGame.runOnLuaThread(new Runnable(){
            @Override
            public void run() {
                if(param!=null)
                {
                    // A null param writes nothing, but the Lua function is still called.
                    AppActivity.dict_set_string(methodName, methodName, param);
                }
                AppActivity.call_lua(methodName);

            }

        });
    }

    // java异步调用lua事件
    /**
     * 供java异步调用lua方法
     */
    public static void callLuaEvent(final String methodName, final String param){
        Game.mGame.runOnLuaThread(new Runnable() {
            @Override
            public void run() {
                luaCallEvent(methodName, param);
            }
        });

    }
    /**
     * Every event goes through the one Lua entry, event_call, and the name stored under
     * LuaEventCall tells it which event it is. For example, methodName share with a param sets
     * share.CallResult to 0 and stores the param under share.share_result. A null param sets
     * CallResult to 1 and stores no result string.
     */
    private static void luaCallEvent(String methodName, String param) {
        Log.d(methodName,"获取数据成功： "+methodName+":"+param);
        // Written before call_lua so the dispatcher reads this event's name.
        AppActivity.dict_set_string(kCallEvent, kCallEvent, methodName);
        if (param != null) {
            AppActivity.dict_set_int(methodName, kCallResult, 0);
            AppActivity.dict_set_string(methodName, methodName + kResultPostfix, param);
        } else {
            AppActivity.dict_set_int(methodName, kCallResult, 1);
        }
        AppActivity.call_lua(kCallMethod);
    }

}
