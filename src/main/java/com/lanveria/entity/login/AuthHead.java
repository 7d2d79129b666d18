/*
 * Builds the device and app login header that a login request sends as one string of the form
 * "2.0.0&<seed in hex>&<encode1 output>&<encode2 output>". getHead picks a random seed, has
 * randomHead or head put the API number, app key, version, seed, guest flag, password and device
 * details into a TreeMap and turn it into JSON, then encodes that JSON twice through the
 * application object. head reports the device's own IMEI hash and guest GUID, while randomHead
 * reports a fresh random macID and an empty sitemid. Both builders write their JSON into a shared
 * static field before returning it.
 */
package com.lanveria.entity.login;

import android.content.Context;
import android.content.pm.PackageManager;
import android.content.pm.Signature;
import android.net.wifi.WifiInfo;
import android.net.wifi.WifiManager;
import android.os.Build;
import android.provider.Settings;

import com.lanveria.activity.Game;
import com.lanveria.entity.common.utils.APNUtil;
import com.lanveria.entity.common.utils.JsonUtil;
import com.lanveria.entity.common.utils.SimUtil;
import com.lanveria.entity.encry.Hash;
import com.lanveria.entity.encry.Md5;
import com.lanveria.texaspoker.LanveriaApp;

import java.util.Random;
import java.util.TreeMap;

public class AuthHead {
	/**
	 * Created lazily on the first getInstance call and reused afterwards; the class keeps no
	 * per-instance state.
	 */
	private static AuthHead authHead =null;
	/**
	 * Overwritten by every randomHead or head call, so it holds the JSON from whichever builder
	 * ran last.
	 */
	private static String myAuthHead=null;
	
	public static AuthHead getInstance() {
		if (authHead==null) {
			authHead = new AuthHead();    
	    }
	    return authHead;
	}
	
	/**
	 * An isRandomShowAppId of 1 selects randomHead and any other value selects head. zSeed goes
	 * into the JSON, into the hex prefix and into encode1, while z is used only by encode2; both
	 * encoders receive the same head bytes in the platform default charset.
	 */
	public String getHead(int api,String key,int isRandomGuestAppId, String ngpswd, int z,int isRandomShowAppId) {
		// nextInt(1000) yields 0..999, and 0 is then replaced by 1, so the seed is always 1..999.
		int zSeed=Math.abs(new Random().nextInt(1000));
		if(zSeed == 0){
			zSeed = 1;
		}
		final StringBuilder xinrandom = new StringBuilder();
		
		xinrandom.append("2.0.0");
		xinrandom.append("&");
		// For example, a seed of 255 appends "ff&", and a seed of 1 appends "1&".
		xinrandom.append(Integer.toHexString(zSeed)+"&");
		String ss = LanveriaApp.phpVersionName;
		String head = "";
		if (isRandomShowAppId == 1) {
			head = randomHead(zSeed,api,key,ss,isRandomGuestAppId,ngpswd);
		}else{
			head = head(zSeed, api, key,ss, isRandomGuestAppId,ngpswd);
		}
		String encryHead = LanveriaApp.getApplication().encode1(head.getBytes(), zSeed);
		xinrandom.append(encryHead+"&");
		xinrandom.append(LanveriaApp.getApplication().encode2(head.getBytes(), z));
		
		return xinrandom.toString();
	}
	
	/**
	 * Takes the same inputs and produces the same keys as head, but macID, sitemid and m_operator
	 * come from different sources, as the lines below show.
	 */
	public String randomHead(int zSeed,int api,String key, String version,int isRandomGuestAppId,String ngpswd) {
		
		String binHash = new Hash().giveHash();
		if (binHash==null) {
			binHash = "";
		}
		
		// A TreeMap iterates its keys in natural string order, so the keys reach JsonUtil in that
		// order rather than in insertion order.
		TreeMap<String, Object> treeMap = new TreeMap<String, Object>();
		treeMap.put("api", api + "");
		treeMap.put("appID", key);
		treeMap.put("appVer", String.valueOf(version));
		treeMap.put("zSeed", zSeed);
		treeMap.put("zUid", isRandomGuestAppId);
		treeMap.put("blistHash", binListHash());//APK签名散列
		treeMap.put("binHash", binHash);//二进制散列
		treeMap.put("iOSModel", PhoneHelper.getInstance().getModel() + "");//手机型号
		treeMap.put("iOSType", "android");
		treeMap.put("iOSVer", PhoneHelper.getInstance().getRelease());
		String guestId = "";
		// The generator is seeded with the current millisecond time, so two calls in the same
		// millisecond produce the same 15 digits and therefore the same macID.
		Random rand = new Random(System.currentTimeMillis());
		for(int n = 0; n < 15; n++){
			guestId = guestId + rand.nextInt(10);
		}
		// The macID is an MD5 of 15 random decimal digits, for example the hash of
		// "482019375561203".
		treeMap.put("macID",Md5.hash(guestId));
		treeMap.put("macAddr",getMac());
		treeMap.put("udid",PhoneHelper.getInstance().getImeiId());
		treeMap.put("sitemid", "");
		treeMap.put("androidId", getAndroidId());
		treeMap.put("m_dtype", android.os.Build.MODEL);
		treeMap.put("m_pixel", Game.mGame.mWidth+"*"+Game.mGame.mHeight);
		treeMap.put("m_os", android.os.Build.VERSION.RELEASE);
		treeMap.put("m_network", APNUtil.getNetWorkTypeName(Game.mGame));
		treeMap.put("m_operator", APNUtil.getMobileTypeName());
		treeMap.put("password", ngpswd);
		JsonUtil jsonUtil = new JsonUtil(treeMap,0 );
		myAuthHead = jsonUtil.toString();
		return myAuthHead;
	}
	
	/**
	 * Reports the device's stable identifiers: macID comes from PhoneHelper.imeiHash() and sitemid
	 * from the stored guest GUID.
	 */
	public String head(int zSeed,int api,String key, String version,int isRandomGuestAppId,String ngpswd) {
		
		String binHash = new Hash().giveHash();
		if (binHash==null) {
			binHash = "";
		}
		
		TreeMap<String, Object> treeMap = new TreeMap<String, Object>();
		treeMap.put("api", api + "");
		treeMap.put("appID", key);
		treeMap.put("appVer", String.valueOf(version));
		treeMap.put("zSeed", zSeed);
		treeMap.put("zUid", isRandomGuestAppId);
		treeMap.put("blistHash", binListHash());//APK签名散列
		treeMap.put("binHash", binHash);//二进制散列
		treeMap.put("iOSModel", PhoneHelper.getInstance().getModel() + "");//手机型号
		treeMap.put("iOSType", "android");
		treeMap.put("iOSVer", PhoneHelper.getInstance().getRelease());
		treeMap.put("macID",PhoneHelper.getInstance().imeiHash());
		treeMap.put("macAddr",getMac());
		treeMap.put("udid",PhoneHelper.getInstance().getImeiId());
		treeMap.put("sitemid", LoginUtil.getGUID(LoginType.GUEST));
		treeMap.put("androidId", getAndroidId());
		treeMap.put("m_dtype", android.os.Build.MODEL);
		treeMap.put("m_pixel", Game.mGame.mWidth+"*"+Game.mGame.mHeight);
		treeMap.put("m_os", android.os.Build.VERSION.RELEASE);
		treeMap.put("m_network", APNUtil.getNetWorkTypeName(Game.mGame));
		treeMap.put("m_operator", SimUtil.getOperatorName());
		treeMap.put("password", ngpswd);
		JsonUtil jsonUtil = new JsonUtil(treeMap,0 );
		myAuthHead = jsonUtil.toString();
		return myAuthHead;
	}
	
	/**
	 * Takes the first signing certificate of this app's own package, turns it into its hex char
	 * string and returns the MD5 of that string.
	 */
	private String binListHash() {
		Signature[] sigs = null;
		Signature s = null;
		try {
			sigs = LanveriaApp.getApplication().getPackageManager().getPackageInfo(LanveriaApp.getApplication().getPackageName(), PackageManager.GET_SIGNATURES).signatures;
			s = sigs[0];
		} catch (PackageManager.NameNotFoundException e) {
			// ignored
		}
		if (s.toCharsString()!=null) {
			return Md5.hash(s.toCharsString());//APK签名信息
		}
		return "";
	}
	
	/**
	 * Returns "" rather than null when the Wi-Fi connection info has no MAC address, so the JSON
	 * field is always a string.
	 */
	private String getMac(){
	
		WifiManager wm = (WifiManager) LanveriaApp.getApplication().getSystemService(Context.WIFI_SERVICE);
		WifiInfo info = wm.getConnectionInfo();
		if (info.getMacAddress()==null) {
			return "";
		}else {
			return info.getMacAddress();
		}
	}
	
	/**
	 * A null ANDROID_ID lookup becomes "", so the androidId key is always present in the header.
	 */
	private String getAndroidId(){
		String androidId = Settings.System.getString(LanveriaApp.getApplication().getContentResolver(),Settings.Secure.ANDROID_ID);
		if (androidId == null) {
			androidId = "";
		}
		return androidId;
	}
}
