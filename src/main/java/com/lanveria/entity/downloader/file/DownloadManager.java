/*
 * Downloads a file from a URL into a save directory and reports the outcome to Lua as a JSON event
 * under download_file. startDownload first checks whether a file named after the URL's last path
 * segment already exists there, and if so reports status 2 without downloading. Otherwise
 * FileDownloader runs synchronously on a new thread. Its finish listener reports status 1 with the
 * file path, and any exception reports status 0. Every report also carries the file type and all
 * flag map entries.
 */
package com.lanveria.entity.downloader.file;

import android.util.Log;

import com.lanveria.activity.Game;
import com.lanveria.entity.luaManager.CallLuaManager;
import com.lanveria.made.AppActivity;

import java.io.File;
import java.util.HashMap;
import java.util.Iterator;
import java.util.Set;
import java.util.TreeMap;

import org.json.JSONObject;

public class DownloadManager {
	
	public final static String KEY_DOWNLOAD_FILE = "download_file";
	
	private final int SUCCESS = 1;
	private final int UNSUCCESS = 0;
	/**文件已经存在*/
	private final int FILEEXIST = 2;

	private final String KEY_SUCCESS = "success";
	private final String KEY_PATH = "filepath";
	private final String KEY_FILETYPE = "filetype";

	private String url = null;

	private String fileType = null;
	
	private String saveDir = null;
	
	private HashMap<String, String> flagMap = new HashMap<String, String>();
	
	/* url：下载链接，filetype：下载文件的类型 */
	public DownloadManager(String url, String filetype) {
		this.url = url;
		this.fileType = filetype;
		// Without a directory argument, the save directory comes from the activity's XML path.
		this.saveDir = AppActivity.mActivity.getXmlPath();
	}

	/* url：下载链接，saveDir保存目录，filetype：下载文件的类型 */
	public DownloadManager(String url, String saveDir, String filetype) {
		this.url = url;
		this.fileType = filetype;
		this.saveDir = saveDir;
	}

	/* url：下载链接，saveDir保存目录，filetype：下载文件的类型，flagMap：标记组 */
	public DownloadManager(String url, String saveDir, String filetype, HashMap<String, String> flagMap) {
		this.url = url;
		this.fileType = filetype;
		this.saveDir = saveDir;
		this.flagMap = flagMap;
	}
	
	/* url：下载链接，filetype：下载文件的类型，flagMap：标记组 */
	public DownloadManager(String url, String filetype, HashMap<String, String> flagMap) {
		this.url = url;
		this.fileType = filetype;
		this.flagMap = flagMap;
		this.saveDir = AppActivity.mActivity.getXmlPath();
	}

	/* 开始下载任务 */
	public void startDownload() {
		
		Log.d("FILEEXIST", " "+checkFileIsExist());
		// The existence check runs twice, once for the log line and once for this branch.
		if(checkFileIsExist()) {
			callLua(FILEEXIST, "");
			return;
		}
		final File saveFile = new File(this.saveDir);
		new Thread(new Runnable() {
			public void run() {
				try {
					FileDownloader loader = new FileDownloader(Game.mGame, url, saveFile, 5);
					loader.setDownloadFinishListener(finishListener);
					loader.syncDownload();
				} catch (Exception e) {
					Log.d("exception", String.valueOf(e.getMessage()));
					callLua(UNSUCCESS, "");
				}
			}
		}).start();
	}

	/* 返回源数据 */
	private void callLua(int success, String path) {
		TreeMap<String, Object> map = new TreeMap<String, Object>();
		map.put(KEY_SUCCESS, success);
		map.put(KEY_PATH, path);
		map.put(KEY_FILETYPE, this.fileType);
		// Flag entries are copied after the fixed keys, so a flag named success, filepath or
		// filetype overwrites that fixed value.
		Set<String> key = flagMap.keySet();
		for (Iterator<String> it = key.iterator(); it.hasNext();) {
			String k = it.next();
			map.put(k, flagMap.get(k));
		}
		String str = new JSONObject(map).toString();
		CallLuaManager.callLuaEvent(KEY_DOWNLOAD_FILE, str);
	}
	
	private DownloadFinishListener finishListener = new DownloadFinishListener() {
		public void onDownloadFinshed(String filePath) {
			// This runs on the download thread, not on the thread that called startDownload.
			callLua(SUCCESS, filePath);
		}
	};
	
	/**
	 * 查看当前下载的文件是不是已经存在，存在了就不用执行下载了
	 */
	private boolean checkFileIsExist() {
		// The file name is everything after the last slash, so a URL ending in /a/b.zip gives
		// b.zip. A URL with no slash keeps the whole string, since lastIndexOf returns -1.
		int index = url.lastIndexOf("/");
		String filename = url.substring(index + 1);
		Log.d("checkFileIsExist", filename);
		File file = new File(saveDir + "/" + filename);
		return file.exists();
	}
}
