/*
 * Reuses the inform type picker dialog for comment categories. The constructor wraps the comment
 * listener in an inform listener, so the base dialog's confirm path reports the chosen label
 * unchanged. onCreate lets the base dialog build its layout first, then replaces the title and
 * loads five category labels into the wheel.
 */
package com.lanveria.customer.service.comments;

import android.app.Activity;
import android.os.Bundle;
import android.widget.TextView;

import com.lanveria.customer.service.R;
import com.lanveria.customer.service.inform.LanveriaKefuInformTypePicker;
import com.lanveria.customer.service.widget.WheelView;

import java.util.ArrayList;

/**
 * 留言类型的滚轮，借用举报类型选择框，只换标题和条目。确定时把选中的标签交给监听。
 */
public class LanveriaKefuCommentTypePicker extends LanveriaKefuInformTypePicker {
	private Activity mActivity;

	public LanveriaKefuCommentTypePicker(Activity activity, final CommentTypePickerListener listener) {
		// The wrapper only forwards, so the listener receives the label string exactly as the
		// wheel shows it.
		super(activity, new InformTypePickerListener() {
			@Override
			public void getType(String type) {
				listener.getType(type);
			}
		});
		this.mActivity = activity;
	}

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		// Must run first so the title view and the wheel exist before they are changed below.
		super.onCreate(savedInstanceState);
		((TextView) findViewById(R.id.lanveria_kefu_dialog_picker_title)).setText(R.string.lanveria_kefu_picker_dialog_comment_type_title);
		ArrayList<String> list = new ArrayList<String>();
		int[] types = { R.string.lanveria_kefu_picker_dialog_comment_type1, R.string.lanveria_kefu_picker_dialog_comment_type2,
				R.string.lanveria_kefu_picker_dialog_comment_type3, R.string.lanveria_kefu_picker_dialog_comment_type4,
				R.string.lanveria_kefu_picker_dialog_comment_type5 };
		for (int type : types) {
			list.add(mActivity.getResources().getString(type));
		}
		((WheelView) findViewById(R.id.lanveria_kefu_dialog_inform_type)).setData(list);
	}

	public interface CommentTypePickerListener {
		public void getType(String type);
	}
}
