/*
 * Callback that receives the absolute path of a file once its download is complete.
 */
package com.lanveria.entity.downloader.file;

/**
 * 文件下载完成的回调
 */
public interface DownloadFinishListener {
	void onDownloadFinshed(String filePath);
}
