/*
 * Builds and shows an AlertDialog, then replaces each button's click handling through bindButton.
 */
package com.lanveria.customer.service.utils;

import android.app.AlertDialog;
import android.content.Context;
import android.view.View;
import android.widget.EditText;

/**
 * 确认对话框和带输入框的对话框。按钮点击先关闭对话框，再回调调用方的监听（可为 null）。
 */
public class DialogUtils {

	public static void showDialog(Context context, String msg, View.OnClickListener ok, View.OnClickListener cancel) {
		AlertDialog dialog = new AlertDialog.Builder(context).setMessage(msg)
				.setPositiveButton(android.R.string.ok, null)
				.setNegativeButton(android.R.string.cancel, null).show();
		// The buttons exist only after show(), so the handlers are attached here. Replacing them
		// also drops AlertDialog's automatic dismissal, which bindButton performs itself.
		bindButton(dialog, AlertDialog.BUTTON_POSITIVE, ok, null);
		bindButton(dialog, AlertDialog.BUTTON_NEGATIVE, cancel, null);
	}

	/**
	 * 确定按钮回调收到的 View 的 tag 里是输入的文字
	 */
	public static void showEditableDialog(Context context, String okText, String cancelText, View.OnClickListener ok, View.OnClickListener cancel) {
		EditText edit = new EditText(context);
		AlertDialog dialog = new AlertDialog.Builder(context).setView(edit)
				.setPositiveButton(okText, null)
				.setNegativeButton(cancelText, null).show();
		bindButton(dialog, AlertDialog.BUTTON_POSITIVE, ok, edit);
		bindButton(dialog, AlertDialog.BUTTON_NEGATIVE, cancel, null);
	}

	private static void bindButton(final AlertDialog dialog, int which, final View.OnClickListener listener, final EditText edit) {
		dialog.getButton(which).setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				if (edit != null) {
					// The trimmed text is stored on the clicked button before dismissal, so it is
					// still there when the listener reads the tag.
					v.setTag(edit.getText().toString().trim());
				}
				dialog.dismiss();
				if (listener != null) {
					listener.onClick(v);
				}
			}
		});
	}
}
