/*
 * Lets the player pick a gallery image or take a photo, optionally crops it square, saves it under
 * the activity's image path and reports to Lua through the event name given at construction.
 * doPickPhotoFromGallery parses the request and launches the picker or camera. The public handlers
 * cropPhoto, onCropped and onSaveBitmap take the results of those activities. Both save paths end
 * in callLuaImgPath, which either reports the saved name or first uploads the file and renames it
 * after the returned URL. Request state lives in fields, so a second request overwrites the first.
 */
package com.lanveria.entity.images;

import android.content.ContentResolver;
import android.content.Context;
import android.content.Intent;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.Message;
import android.provider.MediaStore;
import android.util.Log;

import com.lanveria.activity.Game;
import com.lanveria.entity.common.SDTools;
import com.lanveria.entity.common.utils.ConfigUtil;
import com.lanveria.entity.common.utils.JsonUtil;
import com.lanveria.entity.encry.Md5;
import com.lanveria.entity.http.HttpRequest;
import com.lanveria.entity.luaManager.CallLuaManager;
import com.lanveria.entity.php.JSONUtil;
import com.lanveria.entity.sysInfo.PermissionUtil;
import com.lanveria.entity.widget.GameString;
import com.lanveria.made.AppActivity;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.InputStream;
import java.util.HashMap;
import java.util.TreeMap;

import okhttp3.Call;
import okhttp3.Callback;
import okhttp3.Response;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * 类描述：保存图片类
 */
public class SaveImage {
	public static final String TAG = "SaveImage";
	/**
	 * Request codes passed to startActivityForResult for gallery pick, camera capture and crop.
	 */
	public static final int PHOTO_PICKED_WITH_DATA = 1001;

	public static final int CAMERA_PICKED_WITH_DATA = 1002;

	public static final int CAMERA_CORPED_WITH_DATA = 1003;

	/**
	 * Message code used when the crop intent is posted to the game handler instead of started
	 * directly.
	 */
	public static final int CAMERA_CROP_MESSAGEID = 2001; // 发送裁切消息
	/**
	 * Values of the request's Type field: 0 opens the gallery and 1 the camera; other values
	 * launch nothing.
	 */
	private final int PHOTO = 0;
	private final int CAMERA = 1;
	private int mtype;
	/**
	 * Media-store copy made for cropping a non-media URI; onCropped deletes it and clears this
	 * field.
	 */
	private Uri mTempUri;
	private String strDicName = null;
	/**
	 * Static, so the outcome of the last save is shared by every instance; callLuaImgPath reads
	 * it.
	 */
	private static boolean saveSuccess = false;
	/**
	 * Crop output edge, scaled through ConfigUtil.getX before use.
	 */
	private static int crop = 135;
	/**
	 * Empty file the camera writes into; onCropped removes it.
	 */
	private File photoFile;
	private String imageName = "headIcon03";
	private Game activity;
	/**
	 * Divisor for the longest side when sampling a cropped image down.
	 */
	private static final int MAXSIZE = 256;
	private boolean mIsNeedUpload = false;
	private String api = "", url = "";
	private boolean mIsNeedCrop = true;	//是否需要裁剪，默认需要

	/**
	 * Crop output target; initPictureFile deletes this same file before each request.
	 */
	private Uri mCacheImageUri2 = Uri.fromFile(new File(SDTools.getTempPath()
			+ "/temp2.jpg"));

	public SaveImage(Game activity, String dic) {
		this.activity = activity;
		strDicName = dic;
	}

	public boolean getIsNeedCrop() {
		return mIsNeedCrop;
	}

	public void doPickPhotoFromGallery(String imageNamePar) {
		// Missing required keys throw partway, so fields after the missing one keep values from
		// the previous request. isNeedCrop is inverted: 1 turns cropping off, and an absent key or
		// any other value keeps it on.
		try {
			JSONObject jsonResult = new JSONObject(imageNamePar);
			imageName = jsonResult.getString("Name");
			api = jsonResult.getString("Api");
			url = jsonResult.getString("Url");
			mtype = jsonResult.getInt("Type");

			mIsNeedUpload = jsonResult.optInt("isNeedUpload",0) ==1 ? true : false;

			mIsNeedCrop = jsonResult.optInt("isNeedCrop",0) ==1 ? false : true;
		} catch (JSONException e) {
		}

		initPictureFile();
		if (mtype == PHOTO) {
			Intent intent = new Intent(Intent.ACTION_PICK);
			intent.setDataAndType(MediaStore.Images.Media.EXTERNAL_CONTENT_URI,
					"image/*");
			activity.startActivityForResult(Intent.createChooser(intent, GameString.getString("chose_picture")),
					PHOTO_PICKED_WITH_DATA);
		} else if (mtype == CAMERA) {
			PermissionUtil.checkCameraPermissions(1010);
			takePictures();
		}
	}

	/**
	 * Clears the old crop output, makes sure the image folder exists and creates a fresh empty
	 * capture file named imageName plus the current millisecond count, with no extension.
	 */
	public void initPictureFile() {
		File temp2 = new File(SDTools.getTempPath() + "/temp2.jpg");
		if (temp2.exists())
			temp2.delete();
		File file = new File(AppActivity.mActivity.getImagePath());
		if (!file.exists()) {
			file.mkdirs();
		}
		photoFile = new File(file, imageName + System.currentTimeMillis());
		if (!photoFile.exists()) {
			try {
				photoFile.createNewFile();
			} catch (IOException e) {
				e.printStackTrace();
			}
		}
	}

	public void takePictures() {
		Intent intent = new Intent(MediaStore.ACTION_IMAGE_CAPTURE);
		// The camera writes the full picture into photoFile rather than returning only inline
		// data.
		intent.putExtra(MediaStore.EXTRA_OUTPUT, Uri.fromFile(photoFile));
		intent.putExtra("autofocus", true); // 自动对焦
		intent.putExtra("fullScreen", true); // 全屏
		activity.startActivityForResult(intent, CAMERA_PICKED_WITH_DATA);
	}

	public void cropPhoto(Uri uri) {
		Intent intent = new Intent("com.android.camera.action.CROP");
		// A URI whose authority is not media is first copied into the media store, and the copy is
		// remembered for deletion. A null URI means the camera file is cropped.
		if (uri != null) {
			String authority = uri.getAuthority();
			if (!"media".equals(authority)) {
				uri = getImageUriWithAuthority(activity, uri);
				mTempUri = uri;
			}
			intent.setDataAndType(uri, "image/*");
		} else {
			intent.setDataAndType(Uri.fromFile(photoFile), "image/*");
		}
		intent.putExtra("crop", "true");
		// A 1:1 aspect and equal output sizes give a square crop. It is returned inline as data
		// and also targeted at mCacheImageUri2.
		intent.putExtra("aspectX", 1);
		intent.putExtra("aspectY", 1);

		intent.putExtra("outputX", ConfigUtil.getX(crop));
		intent.putExtra("outputY", ConfigUtil.getX(crop));
		intent.putExtra("scale", true);
		intent.putExtra(MediaStore.EXTRA_OUTPUT, mCacheImageUri2);
		intent.putExtra("return-data", true);
		intent
				.putExtra("outputFormat", Bitmap.CompressFormat.JPEG.toString());
		intent.putExtra("noFaceDetection", true); // no face detection

		// On this one device model the intent is posted to the game handler after 500 ms instead
		// of being started at once.
		if ("MX4 Pro".equals(Build.MODEL)) {
			Message msg = new Message();
			msg.what = CAMERA_CROP_MESSAGEID;
			msg.obj = intent;
			Game.getGameHandler().sendMessageDelayed(msg, 500);
		} else {
			activity.startActivityForResult(intent, CAMERA_CORPED_WITH_DATA);
		}
	}

	/**
	 * Decodes the image and inserts it into the media store titled temp, returning the new URI.
	 * Returns null when the URI has no authority, cannot be opened or cannot be decoded.
	 */
	public static Uri getImageUriWithAuthority(Context context, Uri uri) {
		InputStream is = null;
		Uri myUri = null;
		if (uri.getAuthority() != null) {
			try {
				is = context.getContentResolver().openInputStream(uri);
				Bitmap bmp = BitmapFactory.decodeStream(is);
				if (bmp == null) {
					return null;
				}
				ByteArrayOutputStream bytes = new ByteArrayOutputStream();
				bmp.compress(Bitmap.CompressFormat.JPEG, 100, bytes);
				String path = MediaStore.Images.Media.insertImage(context.getContentResolver(), bmp, "temp",
						null);
				myUri = Uri.parse(path);
			} catch (FileNotFoundException e) {
				e.printStackTrace();
			} finally {
				if (is != null) {
					try {
						is.close();
					} catch (IOException e) {
						e.printStackTrace();
					}
				}
			}
		}
		return myUri;
	}

	public void onCropped(Intent data) {
		// The capture file and the media copy are deleted before the result is read, so they are
		// removed even if saving fails.
		if (photoFile.exists()) {
			boolean isDel = photoFile.delete();
			Log.d(TAG, "onCropped: "+isDel);
		}

		if (mTempUri != null) {
			activity.getContentResolver().delete(mTempUri, null, null);
			mTempUri = null;
		}

		Bitmap photo = null;
		Uri resultUri = null;
		if (data != null){
			photo = data.getParcelableExtra("data");
			resultUri = data.getData();
		}
		// The inline bitmap wins; otherwise the result URI is resolved to a file path and decoded.
		if (photo != null) {
			saveSuccess = SDTools.saveBitmap(activity, AppActivity.mActivity.getImagePath(), imageName, photo);
			photo.recycle();
		}else if(resultUri != null){
			String path = getPath(resultUri);
			if (path == null){
				saveSuccess = false;
				callLuaImgPath();
				return;
			}
			BitmapFactory.Options opts = new BitmapFactory.Options();
			// The first decode reads only the dimensions, so the sample size can be chosen before
			// any pixels are loaded.
			opts.inJustDecodeBounds = true;
			BitmapFactory.decodeFile(path  , opts);
			int height = opts.outHeight;
			int width = opts.outWidth;
			int max = height > width ? height : width;
			// E.g. a 1024-pixel longest side gives 4 when cropping, and a 4000-pixel side gives 5
			// without cropping. Below the divisor the quotient is 0, which the decoder treats as
			// 1.
			if (mIsNeedCrop) {	//需要剪切
				opts.inSampleSize = max / MAXSIZE;
			}else{	//不需要剪切
				opts.inSampleSize = max / 800;
			}
			opts.inJustDecodeBounds = false;
			Bitmap bmp = BitmapFactory.decodeFile(path, opts);

			if(bmp != null){
				int bw = bmp.getWidth();
				int bh = bmp.getHeight();

				Log.d(TAG, "onCropped: width = "+bw+" height = " +bh);
				// Cropped images are saved through saveBitmapNative, uncropped ones through
				// saveBitmap with the activity.
				if (mIsNeedCrop) {	//需要剪切
					saveSuccess = SDTools.saveBitmapNative(AppActivity.mActivity.getImagePath(), imageName, bmp);
				}else{
					saveSuccess = SDTools.saveBitmap(activity, AppActivity.mActivity.getImagePath(), imageName, bmp);
				}
				bmp.recycle();
			}else{
				saveSuccess = false;
			}
		}else{
			saveSuccess = false;
		}

		callLuaImgPath();
	}

	/**
	 * data must not be null. A URI is loaded through the media store; without one, the inline data
	 * extra is used.
	 */
	public void onSaveBitmap(Intent data, ContentResolver r) {
		Bitmap photo = null;
		Uri photoUri = data.getData();
		if (photoUri != null) {
			try {
				photo = MediaStore.Images.Media.getBitmap(r, photoUri);
			} catch (IOException e) {
				e.printStackTrace();
			}
		} else {
			Bundle extra = data.getExtras();
			if (extra != null) {
				photo = extra.getParcelable("data");
			}
		}
		if (photo != null) {
			saveSuccess = SDTools.saveBitmap(activity, AppActivity.mActivity.getImagePath(), imageName, photo);
			photo.recycle();
		} else {
			saveSuccess = false;
		}
		callLuaImgPath();
	}

	/**
	 * Reports to the Lua event named at construction. A failed save sends a null payload.
	 */
	private void callLuaImgPath() {
		if (saveSuccess) {
			// name and filePath are copied before the asynchronous upload, so the callback uses
			// this request's values even if the fields change.
			final String name = imageName;
			if (mIsNeedUpload) {
				// The upload reads imageName plus .png under the image path, so it relies on the
				// save step having written that file name.
				final String filePath = AppActivity.mActivity.getImagePath() + imageName + ".png";
				try {
					HttpRequest.uploadImage(url, filePath, api , new Callback() {
						
						@Override
						public void onResponse(Call call, Response response) {
							String responseData = null;
							try {
								Log.w(TAG, "upload image error onResponse");
								responseData = response.body().string();
							} catch (IOException e) {
								Log.w(TAG, "upload image error onResponse IOException");
								e.printStackTrace();
							}
							String imgUrl = explainPhotoUrl(responseData);
							TreeMap<String, Object> map = new TreeMap<String, Object>();
							// No usable URL sends only result 0.
							if (imgUrl == null) {
								map.put("result", 0);
								CallLuaManager.callLuaEvent(strDicName, new JsonUtil(map).toString());
								return;
							}
							if (imgUrl != null) {
								map.put("url", imgUrl);
							}
							// On success the local file is renamed to the Md5 hash of the URL plus
							// .png, and that full path, not the bare name, is reported as
							// imageName.
							String newImgName = AppActivity.mActivity.getImagePath() + Md5.hash(imgUrl)+".png";
							File oldFile = new File(filePath);
							oldFile.renameTo(new File(newImgName));
							
							map.put("imageName", newImgName);
							map.put("name", name);
							map.put("result", 1);
							String jsonStr = new JsonUtil(map).toString();
							CallLuaManager.callLuaEvent(strDicName, jsonStr);
						}
						
						@Override
						public void onFailure(Call call, IOException e) {
							Log.w(TAG, "upload image error"+strDicName);
							TreeMap<String, Object> map = new TreeMap<String, Object>();
							map.put("result", 0);
							String jsonStr = new JsonUtil(map).toString();
							CallLuaManager.callLuaEvent(strDicName, jsonStr);
						}
					});
				} catch (Exception e) {
					Log.w(TAG, "upload image error"+"0000");
					TreeMap<String, Object> map = new TreeMap<String, Object>();
					map.put("result", 0);
					String jsonStr = new JsonUtil(map).toString();
					CallLuaManager.callLuaEvent(strDicName, jsonStr);
				}
			}else{
				// Without an upload, imageName and name both hold the bare name.
				HashMap<String, Object> map = new HashMap<String, Object>();
				map.put("imageName", imageName);
				map.put("name", name);
				map.put("result", 1);
				CallLuaManager.callLuaEvent(strDicName,new JsonUtil(map).toString());
			}
		} else {
			Log.w(TAG, "upload image error"+"123");
			CallLuaManager.callLuaEvent(strDicName, null);
		}
	}

	/**
	 * Same rule as the upload reader: the url field only when result is 1, otherwise null.
	 */
	protected String explainPhotoUrl(String resultStr) {
		String url = null;

		if (resultStr != null) {
			JSONObject json = JSONUtil.parse(resultStr);
			if (json != null) {
				int result = JSONUtil.getInt(json, "result", 0);
				if (result == 1)
					url = JSONUtil.getString(json, "url", "");
			}
		}
		return url;
	}

	private String getPath(Uri uri) {
		String imgPath = null;
		if (uri != null) {
			Cursor cursor = null;
			try {
				String[] proj = { MediaStore.Images.Media.DATA };
				cursor = activity.managedQuery(uri, proj, null, null, null);
				if (cursor == null) {
					String uriString = uri.toString();
					uriString = uriString.replace("file://", "");
					imgPath = uriString;
				} else {
					int index = cursor.getColumnIndexOrThrow(MediaStore.Images.Media.DATA);
					cursor.moveToFirst();
					imgPath = cursor.getString(index);
				}
			} catch (SecurityException e) {
				return imgPath;
			} finally {
				if (cursor != null) {
					// The cursor is closed here only below Ice Cream Sandwich; on later versions
					// it is left to the activity, which manages cursors from managedQuery.
					if (Build.VERSION.SDK_INT < Build.VERSION_CODES.ICE_CREAM_SANDWICH) {
						cursor.close();
					}
				}
			}
		}
		return imgPath;
	}

	/**
	 * Returns null when the URI cannot be opened or decoded.
	 */
	private Bitmap decodeBitmapFromUri(Uri uri) {
		Bitmap bitmap = null;
		try {
			InputStream inputStream = Game.mGame.getContentResolver().openInputStream(uri);
			bitmap = BitmapFactory.decodeStream(inputStream);
		} catch (FileNotFoundException e) {
			e.printStackTrace();
		}
		return bitmap;
	}
}
