/*
 * Base dialog that shows a given layout with no title bar, filling the screen, centered, over a
 * half-transparent black window background.
 */
package com.lanveria.customer.service.dialog;

import android.app.Dialog;
import android.content.Context;
import android.graphics.drawable.ColorDrawable;
import android.view.Gravity;
import android.view.Window;
import android.view.WindowManager;

public abstract class IMBaseDialog extends Dialog {

	public IMBaseDialog(Context context, int resourceId) {
		super(context);
		// This must come before setContentView, because Android rejects window feature requests
		// once content is set.
		requestWindowFeature(Window.FEATURE_NO_TITLE);

		setContentView(resourceId);
		WindowManager.LayoutParams params = getWindow().getAttributes();

		params.width = WindowManager.LayoutParams.MATCH_PARENT;
		params.height = WindowManager.LayoutParams.MATCH_PARENT;
		params.gravity = Gravity.CENTER;
		getWindow().setAttributes(params);

		getWindow().setBackgroundDrawable(new ColorDrawable(0x7f000000));
	}
}
