/*
 * Writes the response body to a file in 2048-byte chunks on the calling thread and returns that
 * file as the result. Progress for each chunk is posted to the main thread through this class's
 * own Handler.
 */
package com.lanveria.customer.service.okhttp.callback;

import android.os.Handler;
import android.os.Looper;

import java.io.File;
import java.io.FileOutputStream;
import java.io.InputStream;

import okhttp3.Response;

/**
 * 把响应体存成 destFileDir/destFileName,交付该文件;下载进度经 inProgress(进度, 总长) 在主线程回调.
 */
public abstract class FileCallBack extends Callback<File> {

    private final String destFileDir;
    private final String destFileName;
    private final Handler handler = new Handler(Looper.getMainLooper());

    public FileCallBack(String destFileDir, String destFileName) {
        this.destFileDir = destFileDir;
        this.destFileName = destFileName;
    }

    public abstract void inProgress(float progress, long total);

    @Override
    public File parseNetworkResponse(Response response) throws Exception {
        // contentLength is -1 when the length is unknown.
        final long total = response.body().contentLength();
        File dir = new File(destFileDir);
        // Creates any missing directories; an existing file with the same name is overwritten.
        dir.mkdirs();
        File file = new File(dir, destFileName);
        InputStream is = response.body().byteStream();
        FileOutputStream fos = new FileOutputStream(file);
        try {
            byte[] buf = new byte[2048];
            long sum = 0;
            int len;
            while ((len = is.read(buf)) != -1) {
                fos.write(buf, 0, len);
                sum += len;
                // With a total of 4096, the first 2048-byte chunk reports 0.5; when no length is
                // known, every chunk reports 1.
                final float progress = total > 0 ? sum * 1.0f / total : 1f;
                // progress and total are final locals, so each posted task reports its own chunk's
                // value.
                handler.post(new Runnable() {
                    @Override
                    public void run() {
                        inProgress(progress, total);
                    }
                });
            }
        } finally {
            // Both streams are closed even if reading or writing throws; the exception then
            // reaches the caller.
            fos.close();
            is.close();
        }
        return file;
    }
}
