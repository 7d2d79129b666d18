/*
 * Gathers install and device details into a JSON string and sends it to Lua as the counter_install
 * event. The details are an install flag, screen resolution, device model, OS release, network
 * name and a hashed phone id.
 */
package com.lanveria.entity.counter;

import android.app.Activity;
import android.os.Build;

import com.lanveria.entity.common.ICallBackListener;
import com.lanveria.entity.common.utils.APNUtil;
import com.lanveria.entity.common.utils.JsonUtil;
import com.lanveria.entity.login.PhoneHelper;
import com.lanveria.entity.luaManager.CallLuaManager;
import com.lanveria.texaspoker.LanveriaApp;

import java.util.TreeMap;

/**
 * 安装的使用功能
 * 
 *
 */
public class CounterManager {
	
	public final static String KEY_COUNTER_INSTALL="counter_install";
	
	private Activity context;
	
	/**
	 * 统计安装信息
	 * @param context
	 */
	public void countInstallInfo(Activity context,ICallBackListener callBack){
		this.context=context;
		// isInstall is 1 when either GameUserCount flag is true and -1 otherwise; for example,
		// install false with counter success true still gives 1.
		int isInstall=GameUserCount.getInstance().getIsInstall(context)||GameUserCount.getInstance().getIsCounterSuccess(context)?1:-1;
		// Resolution is width then height joined by an asterisk, such as 720*1280.
		String mobileResolution=LanveriaApp.getApplication().getScreenWidth()+"*"+LanveriaApp.getApplication().getScreenHith();
		// The TreeMap keeps the keys in alphabetical order rather than insertion order.
		TreeMap<String,Object> tmap=new TreeMap<String, Object>();
		tmap.put("isInstall", isInstall);
		tmap.put("mobileResolution", mobileResolution);
		tmap.put("model",android.os.Build.MODEL);
		tmap.put("os", android.os.Build.VERSION.RELEASE);
		tmap.put("network", APNUtil.getNetWorkName(context));
		tmap.put("mobid", PhoneHelper.getInstance().imeiHash());
		String strTree=new JsonUtil(tmap).toString();
		CallLuaManager.callLuaEvent(KEY_COUNTER_INSTALL, strTree);
	}

}
