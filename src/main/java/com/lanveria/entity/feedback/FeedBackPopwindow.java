package com.lanveria.entity.feedback;

import android.content.Intent;

/**
 * 反馈弹窗。树里没有创建它的代码(Game.feedbackPopwindow 从未赋值)，只保留 Game 调用的结果入口。
 */
public class FeedBackPopwindow {
	/** 请求码 1092 的结果 */
	public void onActivityResult(int requestCode, int resultCode, Intent data) {
	}
}
