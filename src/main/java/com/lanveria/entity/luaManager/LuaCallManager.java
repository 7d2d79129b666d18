/*
 * Handles calls from the native and Lua side into Java. callEvent reads the target class and
 * method names from AppActivity's dictionary, then reads that call's parameter, sync flag and
 * response key. It either invokes the method at once or sends the values to AppActivity's handler
 * as a Message. The method is invoked by reflection on a fresh instance of the named class,
 * passing the response key and the parameter as two strings.
 */
package com.lanveria.entity.luaManager;

import android.os.Bundle;
import android.os.Message;
import android.util.Log;

import com.lanveria.made.AppActivity;

import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;

@SuppressWarnings("unused")
public class LuaCallManager {
    public final static String kLuaCallEvent = "LuaCallEvent";
    public final static String kLuaCallObject = "LuaCallObject";
    public final static String kLuaCallMethod = "LuaCallMethod";
    public final static String kLuaCallResponse = "LuaCallResponse";
    public final static String kLuaCallParam = "LuaCallParam";
    public final static String kLuaCallSync = "LuaCallSync";
    public static final String TAG = "LuaCallManager";
    public static final int HANDLER_LUA_EVENT = 999;

    /**
     * Created on the first getManager call and reused after that.
     */
    private static LuaCallManager luaCallManager = null;

    /**
     * 对外提供者
     * @return 管理者
     */
    public static LuaCallManager getManager(){
        if(luaCallManager == null){
            luaCallManager = new LuaCallManager();
        }
        return luaCallManager;
    }

    /**
     * 通知接口: c调用java
     */
    public void callEvent(){
        String strObj = AppActivity.dict_get_string(kLuaCallEvent, kLuaCallObject);
        String strMethod = AppActivity.dict_get_string(kLuaCallEvent, kLuaCallMethod);
        if(strObj!= null && strMethod !=null){
            // The per-call group name comes from the dotted class name plus the method. For
            // example, com.lanveria.entity.login.PlatformManage with createShareQr gives
            // com_lanveria_entity_login_PlatformManage_createShareQr.
            String mgroup = strObj.replace(".","_");
            mgroup = mgroup +"_"+strMethod;
            final String param = AppActivity.dict_get_string(mgroup, kLuaCallParam);
            // A missing sync flag defaults to 0, which takes the Message path.
            int syncType = AppActivity.dict_get_int(mgroup, kLuaCallSync, 0);
            String groupKey = AppActivity.dict_get_string(mgroup, kLuaCallResponse);
            //是否同步处理
            if (syncType == 1) {
                runByLuaThread(strObj, strMethod, groupKey, param);
            } else {
                // what=999 (HANDLER_LUA_EVENT) tags the message, and the bundle carries the same
                // four values the sync path passes directly.
                Message msg = new Message();
                Bundle bundle = new Bundle();
                bundle.putString("object", strObj);
                bundle.putString("method", strMethod);
                bundle.putString("param", param);
                bundle.putString("groupKey", groupKey);
                msg.what = HANDLER_LUA_EVENT;
                msg.setData(bundle);
                AppActivity.getHandler().sendMessage(msg);
            }
        } else {
            Log.e(TAG, "Expection: object or method is null!");
        }
    }

    /**
     * 在Ui线程中执行反射
     */
    public void runByUIThread(final String objName, final String methodName,final String groupKey, final String param){
        // Runs on the caller's own thread. This method and runByLuaThread differ only in name.
        runReflectObject(objName, methodName, groupKey, param);
    }

    /**
     * 在lua线程中执行反射
     */
    public void runByLuaThread(final String objName, final String methodName,final String groupKey, final String param){
        runReflectObject(objName, methodName, groupKey, param);
    }


    /**
     * 反射实例化一个对象并调用指定的方法
     */
    @SuppressWarnings({ "rawtypes", "unchecked" })
    private void runReflectObject(String objName, String methodName,String groupKey, String param){
        try {
            Log.d(TAG,"objName = "+objName+" ;methodName = "+methodName+" ;groupKey = "+groupKey+";param = "+param);
            // forName needs the fully qualified class name. newInstance needs an accessible no-arg
            // constructor and makes a new object on every call, so instance fields do not carry
            // over between calls.
            Class mclass = Class.forName(objName);
            mclass.getDeclaredFields();
            Object mObject = mclass.newInstance();

            // getMethod finds only public methods taking exactly (String, String). A static method
            // also works, because invoke then ignores the instance.
            Method mMethod = mclass.getMethod(methodName, String.class, String.class);
            // groupKey goes first, so in targets such as PlatformManage it arrives as the
            // methodName used for the reply. Failures below are only printed, so Lua receives no
            // reply for them.
            mMethod.invoke(mObject, groupKey, param);
        } catch (ClassNotFoundException e) {
            e.printStackTrace();
        } catch (InstantiationException e) {
            e.printStackTrace();
        } catch (IllegalAccessException e) {
            e.printStackTrace();
        } catch (NoSuchMethodException e) {
            e.printStackTrace();
        } catch (InvocationTargetException e) {
            e.printStackTrace();
        }
    }


}
