package com.lanveria.entity.common;

/**
 * ThreadTask 的回调:onThreadRun 在工作线程,onAfterUIRun 在 UI 线程,
 * onUIBackPressed 在进度框被返回键取消时。
 */
public interface OnThreadTask {
    public void onThreadRun();

    public void onAfterUIRun();

    public void onUIBackPressed();
}
