/*
 * Downloads one URL into a file on the calling thread with OkHttp, then passes the saved path to
 * the optional listener. The target file is fixed in the constructor, and
 * setDownloadFinishListener has to be called before syncDownload for the listener to hear about
 * it.
 */
package com.lanveria.entity.downloader.file;

import android.content.Context;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;

import okhttp3.OkHttpClient;
import okhttp3.Request;
import okhttp3.Response;

/**
 * 文件下载：把 url 保存为 saveDir/<url 最后一段>，完成后通知 DownloadFinishListener。
 * threadNum 是调用方要的线程数，这里用一个连接整体下载。
 */
public class FileDownloader {
	private final String downloadUrl;
	private final File saveFile;
	private DownloadFinishListener listener;

	public FileDownloader(Context context, String downloadUrl, File saveDir, int threadNum) {
		this.downloadUrl = downloadUrl;
		// The file name is everything after the last slash, so a URL ending in /a/b.zip is saved
		// as saveDir/b.zip.
		this.saveFile = new File(saveDir, downloadUrl.substring(downloadUrl.lastIndexOf("/") + 1));
	}

	public void setDownloadFinishListener(DownloadFinishListener listener) {
		this.listener = listener;
	}

	/** 在当前线程下载；失败时抛出异常，并删掉不完整的文件 */
	public void syncDownload() throws Exception {
		Response response = new OkHttpClient().newCall(new Request.Builder().url(downloadUrl).build()).execute();
		try {
			if (!response.isSuccessful()) {
				throw new IOException("HTTP " + response.code() + " " + downloadUrl);
			}
			saveFile.getParentFile().mkdirs();
			InputStream in = response.body().byteStream();
			OutputStream out = new FileOutputStream(saveFile);
			try {
				byte[] buffer = new byte[8192];
				int len;
				while ((len = in.read(buffer)) != -1) {
					out.write(buffer, 0, len);
				}
			} catch (IOException e) {
				// A read or write error deletes the partial file and rethrows it. The listener is
				// then never called, because the exception leaves the method.
				saveFile.delete();
				throw e;
			} finally {
				out.close();
			}
		} finally {
			response.close();
		}
		// This is reached only after the whole body has been written and the response closed.
		if (listener != null) {
			listener.onDownloadFinshed(saveFile.getAbsolutePath());
		}
	}
}
