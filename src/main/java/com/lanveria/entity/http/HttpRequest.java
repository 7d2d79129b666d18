package com.lanveria.entity.http;

import java.io.File;

import okhttp3.Callback;
import okhttp3.MediaType;
import okhttp3.MultipartBody;
import okhttp3.OkHttpClient;
import okhttp3.Request;
import okhttp3.RequestBody;
import okhttp3.Response;

/**
 * 图片上传：以 multipart 表单 POST 到 url，字段 api 和图片文件 file。
 */
public class HttpRequest {
	private static final OkHttpClient client = new OkHttpClient();

	private static Request buildUpload(String url, String filePath, String api) {
		File file = new File(filePath);
		RequestBody body = new MultipartBody.Builder()
				.setType(MultipartBody.FORM)
				.addFormDataPart("api", api)
				.addFormDataPart("file", file.getName(), RequestBody.create(MediaType.parse("image/png"), file))
				.build();
		return new Request.Builder().url(url).post(body).build();
	}

	/** 同步上传，返回服务器的应答 */
	public static String uploadImage(String url, String filePath, String api) throws Exception {
		Response response = client.newCall(buildUpload(url, filePath, api)).execute();
		try {
			return response.body().string();
		} finally {
			response.close();
		}
	}

	/** 异步上传，应答交给 callback */
	public static void uploadImage(String url, String filePath, String api, Callback callback) {
		client.newCall(buildUpload(url, filePath, api)).enqueue(callback);
	}

	/** 反馈图片上传，应答交给 callback */
	public static void uploadFeedBackImage(String url, String filePath, String api, Callback callback) {
		client.newCall(buildUpload(url, filePath, api)).enqueue(callback);
	}
}
