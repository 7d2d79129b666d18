/*
 * Full-screen translucent dialog whose cancel only hides it until setOver(true) marks it finished;
 * only then does cancel dismiss it and clear Game.mGame.huodongPopwindow. A single back press goes
 * to the popup window's own handler, and a second press within 500 ms cancels the dialog.
 */
package com.lanveria.entity.huodong;

import android.app.Dialog;
import android.content.Context;
import android.util.Log;

import com.lanveria.activity.Game;
import com.lanveria.made.AppActivity;

public class HuodongView extends Dialog {
	
	private boolean isOver = false;
	
	private long lastPressedTime = 0;
	
	protected HuodongView(Context context) {
		super(context, android.R.style.Theme_Translucent_NoTitleBar_Fullscreen);
	}
	
	@Override
	public void cancel() {
		
		if (isOver) {
			super.cancel();
			Game.mGame.huodongPopwindow = null;
		} else {
			hide();
		}
	}
	
	public boolean isOver() {
		return isOver;
	}

	public void setOver(boolean isOver) {
		this.isOver = isOver;
	}
	
	@Override
	public void onBackPressed() {
		Log.d("TAG======", "onBackPressed");
		long cur = System.currentTimeMillis();
		long diff = cur - lastPressedTime;
		// a second press within 500 ms cancels the dialog
		if (diff > 500) {
			Game.mGame.huodongPopwindow.onBackPressed();
			// Message 9 is posted to the AppActivity handler after 500 ms, the same span as the
			// double-press check.
			AppActivity.getHandler().sendEmptyMessageDelayed(9, 500);
		} else {
			HuodongView.this.cancel();
		}
		
		lastPressedTime = cur;
	}
	
}
