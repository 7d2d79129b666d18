/*
 * Starts image work requested by Lua scripts and reports each outcome back through CallLuaManager
 * under the caller's event key. Head-image changes hand the raw parameter to the game's picker
 * object for that key. Plain uploads parse a JSON parameter, build a local path, upload on a new
 * thread and read the returned URL with explainPhotoUrl. Feedback uploads use an asynchronous HTTP
 * callback instead.
 */
package com.lanveria.entity.images;

import com.lanveria.activity.Game;
import com.lanveria.entity.common.utils.JsonUtil;
import com.lanveria.entity.http.HttpRequest;
import com.lanveria.entity.luaManager.CallLuaManager;
import com.lanveria.entity.php.JSONUtil;
import com.lanveria.made.AppActivity;

import java.io.File;
import java.io.IOException;
import java.util.HashMap;

import okhttp3.Call;
import okhttp3.Callback;
import okhttp3.Response;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * 类描述：图片管理类
 */
public class ImageManage {
	public static final String TAG = "ImageManage";

	public ImageManage(){
		
	}

	//头像修改上传
	public void doHeadChangeImage(final String key, final String param){
		Game.mGame.getSaveImage(key).doPickPhotoFromGallery(param);
	}

	//图片上传
	public void upLoadImage(final String key, final String param){
		// Runs on its own thread because HttpRequest.uploadImage is called here with no callback
		// and its returned body is used directly, so the call blocks.
		new Thread(){
			@Override
			public void run() {
				String imageName = "";
				String api = "";
				String url = "";
				String imgExt = ".png";
				int isChange = 0;
				// Keys are read in order and getString throws on a missing key. A missing Api
				// therefore leaves Url, imgExt and isChange at their defaults, and a bad param
				// still reaches the upload with an empty name.
				try {
					JSONObject jsonResult = new JSONObject(param);
					imageName = jsonResult.getString("Name");
					api = jsonResult.getString("Api");
					url = jsonResult.getString("Url");
					imgExt = jsonResult.getString("imgExt");
					isChange = jsonResult.getInt("isChange");
				} catch (JSONException e) {
					e.printStackTrace();
				}
				
				String filePath = null;
				// An isChange of 0 reads from the app's private images folder, e.g. name a gives
				// <filesDir>/images/a.png. Any other value uses the activity's image path.
				if (isChange == 0) {
					File file = Game.mGame.getFilesDir();
					filePath = file.getAbsolutePath() + "/images/" + imageName + imgExt;
				}else {
					filePath = AppActivity.mActivity.getImagePath() + imageName + imgExt;
				}
				
				try {
					String responseData = HttpRequest.uploadImage(url,filePath,api);
					String imgUrl = explainPhotoUrl(responseData);
					HashMap<String, Object> map = new HashMap<String, Object>();
					// A null URL, meaning the server result was not 1, still reports result 1,
					// with only imageName set.
					if (imgUrl != null) {
						map.put("url",imgUrl);
					}
					map.put("imageName",imageName);
					map.put("result",1);
					String jsonStr = new JsonUtil(map).toString();
					CallLuaManager.callLuaEvent(key, jsonStr);
				} catch (Exception ex) {
					ex.getMessage();
					HashMap<String, Object> map = new HashMap<String, Object>();
					map.put("result",0);
					String jsonStr = new JsonUtil(map).toString();
					CallLuaManager.callLuaEvent(key, jsonStr);
				}
			}
		}.start();
	}
	
	/**
	 * Returns the url field only when the response JSON has result 1. E.g. {"result":1,"url":"u"}
	 * gives u, and result 1 with no url gives an empty string. Null, unparseable or other results
	 * give null.
	 */
	protected String explainPhotoUrl(String resultStr) {
		String url = null;
		JSONObject json = null;
		if (resultStr != null)
			json = JSONUtil.parse(resultStr);
		if (json != null) {
			int result = JSONUtil.getInt(json, "result", 0);
			if (result == 1)
				url = JSONUtil.getString(json, "url", "");
		}
		return url;
	}
	
	public void uploadFeedBackImage(final String key, final String param){
		String imageName = "";
		String api="";
		String url="";
		String imgExt = ".png";
		try {
			JSONObject jsonResult = new JSONObject(param);
			imageName = jsonResult.getString("Name");
			api=jsonResult.getString("Api");
			url=jsonResult.getString("Url");
			imgExt=jsonResult.getString("imgExt");
		} catch (JSONException e) {
			e.printStackTrace();
		}
		
		String filePath = null;
		filePath = AppActivity.mActivity.getImagePath() + imageName+imgExt;
		
		try{
			// The request runs asynchronously, so only errors thrown while starting it reach the
			// catch below, and those send nothing to Lua.
			HttpRequest.uploadFeedBackImage(url, filePath, api , new Callback() {
				
				@Override
				public void onResponse(Call call, Response response) throws IOException {
					String responseData = response.body().string();
					//解析服务器返回值  
					JSONObject userJson = JSONUtil.parse(responseData);
					// fid and isSave come from the nested ret object and default to 0. The success
					// map carries no result key.
					JSONObject jsonRet = JSONUtil.getJSONObject(userJson, "ret");
					
					long fId=JSONUtil.getLong(jsonRet, "fid", 0L);
					int isSave=JSONUtil.getInt(jsonRet, "isSave", 0);
					
					HashMap<String,Object> map=new HashMap<String, Object>();
					map.put("fId", fId);
					map.put("isSave", isSave);
					String jsonStr = new JsonUtil(map).toString();
					CallLuaManager.callLuaEvent(key, jsonStr);
				}
				
				@Override
				public void onFailure(Call call, IOException e) {
					HashMap<String,Object> map=new HashMap<String, Object>();
					map.put("fId", 0);
					map.put("result", 0);
					String jsonStr = new JsonUtil(map).toString();
					CallLuaManager.callLuaEvent(key, jsonStr);
				}
			});
		}catch(Exception e){
			e.printStackTrace();
		}
	}
}
