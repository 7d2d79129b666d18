package com.lanveria.entity.common;

import android.app.Activity;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.os.Handler;
import android.os.Looper;

/**
 * 在工作线程执行 onThreadRun,然后在 UI 线程执行 onAfterUIRun。
 * showDialog 为 true 且 context 是 Activity 时,执行期间显示进度框(msg 为提示),按返回键取消时回调 onUIBackPressed。
 * context 与 msg 可为 null。
 */
public class ThreadTask {

    public static void start(Context context, String msg, boolean showDialog, final OnThreadTask task) {
        final Handler handler = new Handler(Looper.getMainLooper());
        final ProgressDialog dialog;
        if (showDialog && context instanceof Activity) {
            dialog = ProgressDialog.show(context, null, msg, true, true,
                    new DialogInterface.OnCancelListener() {
                        @Override
                        public void onCancel(DialogInterface d) {
                            task.onUIBackPressed();
                        }
                    });
        } else {
            dialog = null;
        }
        new Thread(new Runnable() {
            @Override
            public void run() {
                task.onThreadRun();
                handler.post(new Runnable() {
                    @Override
                    public void run() {
                        if (dialog != null) {
                            dialog.dismiss();
                        }
                        task.onAfterUIRun();
                    }
                });
            }
        }).start();
    }
}
