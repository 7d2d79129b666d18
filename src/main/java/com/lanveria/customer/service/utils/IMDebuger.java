/*
 * Captures the device logcat into a uniquely named file on external storage, through a lazily
 * created singleton. startLogCat clears the log buffer, then launches a logcat process writing to
 * that file; stopLogCat destroys the process, cancels any timer, and prepends device and app
 * details to the file. When TEST is set, a Timer calls stopLogCat after mLogcatMaxMinutes minutes,
 * so the capture ends by itself. Start and stop are synchronized on the instance, while the timer
 * fields are guarded by a lock on the class.
 */
package com.lanveria.customer.service.utils;

import android.content.Context;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.os.Build;
import android.os.Environment;

import java.io.File;
import java.io.RandomAccessFile;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Timer;
import java.util.TimerTask;
import java.util.UUID;

/**
 * 提供给开发者的Debuger
 * 
 */
public class IMDebuger {
	public final static String TAG = "Debuger";
	public boolean TEST = false;
	/**
	 * Minutes before the TEST-mode timer stops capture; it is static, so setLogcatMaxMinutes
	 * changes it for every caller. With the default of 2, the delay is 2 * 60 * 1000 = 120000 ms.
	 */
	private static int mLogcatMaxMinutes = 2;
	private final String LOG_FILE_PATH = Environment.getExternalStorageDirectory() + "/GODSDK/logcat/";
	private static IMDebuger instance = null;
	/**
	 * Slot 4 is the -f output path, filled in by startLogCat on each run before exec.
	 */
	private String[] LOGCAT_CMD_START = { "logcat", "-v", "time", "-f", "","*:V" };
	private final String[] LOGCAT_CMD_CLEAR = { "logcat", "-c" };
	/**
	 * Non-null while a capture is running; startLogCat uses it to detect that the debugger is
	 * already started.
	 */
	private Process logcatProcess = null;
	private Context mContext = null;
	private String pkName;

	private Timer mTimer = null;

	private TimerTask mTimerTask = null;

	public static IMDebuger getInstance() {
		// The null check runs outside the lock first, and syncInit rechecks it under the class
		// lock before creating the instance.
		if (null == instance) {
			syncInit();
		}
		return instance;
	}

	private static synchronized void syncInit() {
		if (null == instance) {
			instance = new IMDebuger();

		}
	}

	private IMDebuger() {
	}



	public void setLogcatMaxMinutes(int logcatMaxMinutes) {
		mLogcatMaxMinutes = logcatMaxMinutes;
	}

	/**
	 * 此适配返回值表示是否适配成功，不影响debuger的运行和停止；此处适配成功的标准是把extraData写在logcat文件的开头
	 * 
	 * @return 是否适配成功
	 */
	private boolean doExtraWork() {
		boolean isExtraWorkSuccess = false;
		// Uses the file name chosen by the most recent startLogCat call.
		File logcatFile = new File(LOG_FILE_PATH + finalLogName);
		if (!logcatFile.exists()) {
			System.out.println("doExtraWork do error,cause logcatFile is not exists.");
			return isExtraWorkSuccess;
		}

		String versionName = "";
		try {
			PackageInfo packageInfo = mContext.getPackageManager().getPackageInfo(pkName, 0);
			versionName = packageInfo.versionName;
		} catch (PackageManager.NameNotFoundException e) {
			e.printStackTrace();
		}

		try {
			// 向logcat文件头写入extra信息
			RandomAccessFile logfile = new RandomAccessFile(logcatFile, "rw");

			// The whole current file is buffered so the header can be written at offset 0 and the
			// old content rewritten after it, which shifts the content down instead of overwriting
			// it.
			byte buf[] = new byte[(int) logcatFile.length()];

			logfile.read(buf);
			logfile.seek(0);

			StringBuilder builder = new StringBuilder();
			builder.append("=====================================================\r\n");
			builder.append("INFOMATION: \r\n\r\n");
			builder.append("PHONE MODEL: ").append(Build.MODEL).append("\r\n");
			builder.append("PHONE VERSION: ").append(Build.VERSION.RELEASE).append("\r\n");
			builder.append("APP PACKAGE: ").append(pkName).append("\r\n");
			builder.append("APP VERSION: ").append(versionName).append("\r\n");
			builder.append("=====================================================\r\n\r\n");

			String extra = builder.toString();

			logfile.writeBytes(extra);

			// Seeks to the header's length in chars, which equals the number of bytes written,
			// because writeBytes emits one byte per char.
			logfile.seek(extra.length());

			logfile.write(buf);

			logfile.close();

			System.out.println("doExtraWork do success.");

			isExtraWorkSuccess = true;
		} catch (Exception e) {
			System.out.println("doExtraWork exception: " + e.getMessage());
		}
		return isExtraWorkSuccess;
	}

	private static void doSendEmail(){
	}
	
	private void startTimer(){
		// Locks on the class rather than the instance, so timer setup here and teardown in
		// ClearTimer cannot interleave.
		synchronized (IMDebuger.class) {
			if (mTimer == null) {
				mTimer = new Timer();
			} else {
				// A cancelled Timer cannot schedule again, so an existing timer is cancelled and
				// replaced with a new one.
				mTimer.cancel();
				mTimer = null;
				mTimer = new Timer();
			}

			mTimerTask = new TimerTask() {
				@Override
				public void run() {
					stopLogCat();
				}
			};

			// A one-shot delay in milliseconds; the task runs stopLogCat on the timer's thread.
			mTimer.schedule(mTimerTask, mLogcatMaxMinutes * 60 * 1000);
		}

	}
	
	private void ClearTimer(){
		synchronized (IMDebuger.class) {

			if (mTimer != null) {
				mTimer.cancel();
				mTimer = null;
			}

			mTimerTask = null;
		}
	}
	
	private static String getTimeStamp() {
		// The stamp has minute resolution, so two starts in the same minute share it; the UUID
		// appended in startLogCat keeps the file names distinct.
		SimpleDateFormat sdf = new SimpleDateFormat("yyyyMMddHHmm");
		return sdf.format(new Date());
	}

	private String finalLogName;
	private boolean isLogging = false;

	public synchronized boolean startLogCat(Context context) {
		System.out.println("do startLogCat.");
		boolean isDebugerStartSuccess = false;
		// Reports success without restarting when a logcat process already exists.
		if (null != logcatProcess) {
			System.out.println("Debuger has launch.");
			isDebugerStartSuccess = true;
			return isDebugerStartSuccess;
		}

		try {
			// 创建logcat输出目录
			File file = new File(LOG_FILE_PATH);
			if (!file.exists()) {
				file.mkdirs();
			}
		} catch (SecurityException e) {
			return isDebugerStartSuccess;
		}
		mContext = context;
		// 生成log文件名
		pkName = mContext.getPackageName();
		finalLogName = pkName + "_" + getTimeStamp() + "_" + UUID.randomUUID().toString();
		LOGCAT_CMD_START[4] = LOG_FILE_PATH + finalLogName;

		try {
			// Clears the existing buffer and waits for that to finish, so the new file starts with
			// fresh log lines.
			logcatProcess = Runtime.getRuntime().exec(LOGCAT_CMD_CLEAR);
			logcatProcess.waitFor();
			// This process keeps writing lines of every priority (*:V), with timestamps, to the
			// file until stopLogCat destroys it.
			logcatProcess = Runtime.getRuntime().exec(LOGCAT_CMD_START);
			isDebugerStartSuccess = true;
		} catch (Exception e) {
			// Resetting to null lets a later startLogCat try again instead of reporting that the
			// debugger is already launched.
			logcatProcess = null;
			return isDebugerStartSuccess;
		}
		// Auto-stop is armed only in TEST mode; otherwise capture runs until stopLogCat is called.
		if(TEST){	
			startTimer();				
		}	
		isLogging = true;
		return isDebugerStartSuccess;
	}
	
	public void setDebug(boolean isTest) {
		this.TEST = isTest;
	}

	public boolean isDebugerStarted() {
		return isLogging;
	}

	public synchronized void stopLogCat() {
		// Cleared first, so isDebugerStarted reports false right away.
		isLogging = false;
		if (null != logcatProcess) {
			logcatProcess.destroy();
			logcatProcess = null;
		}
		// Cancels the timer even when stop is called directly, so a pending task does not fire
		// later.
		ClearTimer();
		// The header is added after the process has been destroyed, and its result only decides
		// whether doSendEmail is called.
		if(doExtraWork()){
			doSendEmail();
		}
	}
}
