/*
 * Handles requests that each carry a key and a JSON parameter string: copying text to the
 * clipboard, closing the input-method edit box, and switching sensor events to Lua on or off.
 * Clipboard work is posted to the UI thread and signals completion with a Lua event under the
 * given key. The closed edit's text is stored under that key. The sensor switch only sets
 * Game.mGame.sensorCallLua.
 */
package com.lanveria.entity.sysInfo;

import android.content.ClipData;
import android.content.Context;

import com.lanveria.activity.Game;
import com.lanveria.entity.luaManager.CallLuaManager;
import com.lanveria.entity.utils.SoftInputUtil;
import com.lanveria.made.AppActivity;

import org.json.JSONObject;

public class SystemManager {


    public void SystemCopy(final String key, final String param) {
        Game.mGame.runOnUiThread(new Runnable() {
            @Override
            public void run() {
                String content = "";
                try {
                    // A param of {"content":"abc"} copies "abc". Invalid JSON or a missing key
                    // leaves content empty, and an empty string is still copied.
                    JSONObject json = new JSONObject(param);
                    content = json.getString("content");
                } catch (Exception e) {
                    e.printStackTrace();
                }
                // Above API level 11 the content clipboard is used, with a ClipData labelled
                // "lanveria"; lower levels fall back to the text clipboard.
                if (android.os.Build.VERSION.SDK_INT > android.os.Build.VERSION_CODES.HONEYCOMB) {
                    android.content.ClipboardManager cbm = (android.content.ClipboardManager) Game.mGame.getSystemService(Context.CLIPBOARD_SERVICE);
                    ClipData cdata = ClipData.newPlainText("lanveria", content);
                    cbm.setPrimaryClip(cdata);
                } else {
                    android.text.ClipboardManager clipM = (android.text.ClipboardManager) Game.mGame.getSystemService(Context.CLIPBOARD_SERVICE);
                    clipM.setText(content);
                }
                // The Lua event fires after the copy, with an empty payload, still on the UI
                // thread.
                CallLuaManager.callLuaEvent(key, "");
            }
        });
    }


    /**
     * 使lua关闭输入法
     */
    public void closeEditIme(String key,final String param){
        SoftInputUtil.dismissHiddenEditDialog();
        // The dialog is dismissed first. Then the text returned by closeIMEEdit is stored with
        // group and key both equal to key.
        String text = AppActivity.closeIMEEdit();
        AppActivity.dict_set_string(key, key, text);
    }

    /**
     * 开启/关闭 陀螺仪
     */
    public void checkSensorEvent(String key,final String param){
        int open = 0;
        try {
            JSONObject json = new JSONObject(param);
            open = json.getInt("openSensor");
        } catch (Exception e) {
            e.printStackTrace();
        }
        // Only {"openSensor":1} turns the flag on. A 0, any other number, a missing key or bad
        // JSON all leave open at 0 and turn it off.
        if(open == 1){
            Game.mGame.sensorCallLua = true;
        }else{
            Game.mGame.sensorCallLua = false;
        }
    }
}
