/*
 * Turns Android menu, back and home key codes into named events sent to the Lua side through
 * CallLuaManager, each with an empty result string. dispatch picks the handler for a code, while
 * exit sends no Lua event and instead records an analytics event and ends the process.
 */
package com.lanveria.entity.core;

import android.view.KeyEvent;

import com.lanveria.activity.Game;
import com.lanveria.entity.luaManager.CallLuaManager;
import com.lanveria.entity.umeng.Umeng;
import com.lanveria.made.AppActivity;

/**
 * 按键事件的触发
 */
public class KeyDispose {
	public static final String KBackKey="BackKey";
	public static final String KHomeKey="HomeKey";
	public static final String KMenuKey="MenuKey";
	public static final String KExit="Exit";
	    /**
	     * 按键的分发
	     * @param keyCode
	     */
	   public void dispatch(int keyCode) { 
		   // Only menu, back and home codes are handled; any other key code falls through the
		   // switch and no event is sent.
		   switch (keyCode) { 
		         case KeyEvent.KEYCODE_MENU: 
		                this.menu(KMenuKey,"");
		                break; 
		         case KeyEvent.KEYCODE_BACK: 
		                this.back(KBackKey,"");
		                break; 
		         case KeyEvent.KEYCODE_HOME: 
		        	    this.home(KHomeKey,"");
		                 break; 
		   } 
	   }
	   /**
	    * 后退键
	    * @param key
	    * @param result
	    */
	   public  void back(String key, String result){
		   CallLuaManager.callLuaEvent(key, result);
	   }
	   /**
	    * 主页
	    * @param key
	    * @param result
	    */
	   public  void home(String key, String result){
		   CallLuaManager.callLuaEvent(key, result);
	   }
	   /**
	    * menu
	    */
	   public  void menu(String key, String result){
		   CallLuaManager.callLuaEvent(key, result);
	   }
	   /**
	    * exit
	    * @param key
	    * @param result
	    */
	   public  void exit(String key, String result){
		   // Both arguments are ignored here; the analytics event is recorded first, ahead of
		   // terminateProcess.
		   Umeng.event(Game.mGame, "event_1");
		   AppActivity.terminateProcess();
	   }
}
