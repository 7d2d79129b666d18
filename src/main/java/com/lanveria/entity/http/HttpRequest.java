/*
 * Uploads an image as a multipart form with an api field and a file part, all through one shared
 * OkHttpClient. The synchronous form blocks and returns the body text. The two callback forms
 * build the same request and pass it to enqueue, which checks the file first.
 */
package com.lanveria.entity.http;

import java.io.File;
import java.io.FileNotFoundException;

import okhttp3.Call;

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

	/** 同步上传，返回服务器的应答；文件读不到时不发请求 */
	public static String uploadImage(String url, String filePath, String api) throws Exception {
		// Checking before the call makes an unreadable file throw FileNotFoundException without
		// any network use.
		if (!new File(filePath).canRead()) {
			throw new FileNotFoundException(filePath);
		}
		Response response = client.newCall(buildUpload(url, filePath, api)).execute();
		try {
			// The body is returned whatever the HTTP status, so an error page reaches the caller
			// as text.
			return response.body().string();
		} finally {
			response.close();
		}
	}

	/** 异步上传，应答交给 callback */
	public static void uploadImage(String url, String filePath, String api, Callback callback) {
		enqueue(client.newCall(buildUpload(url, filePath, api)), filePath, callback);
	}

	/** 反馈图片上传，应答交给 callback */
	public static void uploadFeedBackImage(String url, String filePath, String api, Callback callback) {
		enqueue(client.newCall(buildUpload(url, filePath, api)), filePath, callback);
	}

	/** 文件读不到时不发请求(发了一半的请求会让连接错乱)，直接 onFailure */
	private static void enqueue(Call call, String filePath, Callback callback) {
		if (new File(filePath).canRead()) {
			call.enqueue(callback);
		} else {
			// Here onFailure runs on the calling thread, not on one of OkHttp's threads as it
			// would for an enqueued call.
			callback.onFailure(call, new FileNotFoundException(filePath));
		}
	}
}
