/*
 * Appends timestamped lines to a log file on external storage. saveLog() first calls
 * initLogPath(), which makes the log folder and file if needed, then opens the file in append mode
 * for each message.
 */
package com.lanveria.entity.common.utils;

import com.lanveria.entity.file.FileUtil;
import com.lanveria.made.AppActivity;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.text.SimpleDateFormat;
import java.util.Date;

public class LogUtil {
    private static String LOG_DIR = null; // 日誌文件路徑
    private static String LOG_FILE = null; // 日誌文件名

    private static void initLogPath() {
        if (LOG_DIR == null) {
            // The folder name starts with a dot before the package name, giving "/.<package>/log/"
            // under the storage root.
            LOG_DIR = FileUtil.getSDPath() + "/." + AppActivity.mActivity.getPackageName() + "/log/";
        }
        try {
            File path = new File(LOG_DIR);
            if (!path.exists()) {
                path.mkdirs();
            }

            // The file name takes its date once per process, so a run that passes midnight keeps
            // writing to the first day's file.
            if (LOG_FILE == null) {
                String path_ = LOG_DIR;
                Date nowTime = new Date();
                SimpleDateFormat formatTime = new SimpleDateFormat("yyyy_MM_dd");
                LOG_FILE = path_ + "log_all_" + formatTime.format(nowTime) + ".log";
            }

            File logFile = new File(LOG_FILE);
            if (!logFile.exists()) {
                logFile.createNewFile();
            }
        } catch (IOException e) {
            e.printStackTrace();
        }

    }

    public static void saveLog(String key, String msg) {
        initLogPath();
        try {
            File fd = new File(LOG_FILE);
            FileOutputStream faos = new FileOutputStream(fd, true);
            SimpleDateFormat bartDateFormat = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");
            String strTime = bartDateFormat.format(new Date());
            // Each entry starts on a new line, as a "yyyy-MM-dd HH:mm:ss" stamp, " : ", then the
            // message.
            msg = "\n" + strTime + " : " + msg;
            // getBytes() uses the platform default charset.
            faos.write(msg.getBytes());
            faos.close();
        } catch (Exception e) {
            e.printStackTrace();
        }
    }
}
