/*
 * Provides an invisible text field whose only visible effect is the soft keyboard. The constructor
 * maps the caller's integer codes for mode, flag and return key onto Android input types and IME
 * actions, applies an optional length limit, seeds the text and records itself as mCurrent.
 * onCreate makes the window transparent, pins it to the bottom and forces the keyboard open.
 * hidden() closes the keyboard and the dialog, while the static getText() keeps reading the last
 * dialog's text.
 */
package com.lanveria.widget;

import android.app.Dialog;
import android.content.Context;
import android.graphics.drawable.ColorDrawable;
import android.os.Bundle;
import android.text.InputFilter;
import android.text.InputType;
import android.view.Gravity;
import android.view.WindowManager;
import android.view.inputmethod.EditorInfo;
import android.view.inputmethod.InputMethodManager;
import android.widget.EditText;

/**
 * 看不见的输入框：只弹出软键盘，输入的文字由 AppActivity.closeIMEEdit 通过 getText() 取回。
 * inputMode、inputFlag、returnType 的取值同 AppEditBoxDialog。
 */
public class HiddenEditDialog extends Dialog {
	/**
	 * Indexed by inputMode: 0 is multi-line text, 1 email, 2 signed integer, 3 phone, 4 URI, 5
	 * signed decimal and 6 plain text.
	 */
	private static final int[] MODES = {
			InputType.TYPE_CLASS_TEXT | InputType.TYPE_TEXT_FLAG_MULTI_LINE,
			InputType.TYPE_CLASS_TEXT | InputType.TYPE_TEXT_VARIATION_EMAIL_ADDRESS,
			InputType.TYPE_CLASS_NUMBER | InputType.TYPE_NUMBER_FLAG_SIGNED,
			InputType.TYPE_CLASS_PHONE,
			InputType.TYPE_CLASS_TEXT | InputType.TYPE_TEXT_VARIATION_URI,
			InputType.TYPE_CLASS_NUMBER | InputType.TYPE_NUMBER_FLAG_DECIMAL | InputType.TYPE_NUMBER_FLAG_SIGNED,
			InputType.TYPE_CLASS_TEXT };
	/**
	 * Indexed by inputFlag and OR-ed onto the mode; index 0 adds the password variation.
	 */
	private static final int[] FLAGS = {
			InputType.TYPE_TEXT_VARIATION_PASSWORD,
			InputType.TYPE_TEXT_FLAG_NO_SUGGESTIONS,
			InputType.TYPE_TEXT_FLAG_CAP_WORDS,
			InputType.TYPE_TEXT_FLAG_CAP_SENTENCES,
			InputType.TYPE_TEXT_FLAG_CAP_CHARACTERS };
	/**
	 * Indexed by returnType: 0 none, 1 done, 2 send, 3 search, 4 go.
	 */
	private static final int[] RETURN_TYPES = {
			EditorInfo.IME_ACTION_NONE, EditorInfo.IME_ACTION_DONE, EditorInfo.IME_ACTION_SEND,
			EditorInfo.IME_ACTION_SEARCH, EditorInfo.IME_ACTION_GO };

	/** 最近显示的输入框 */
	private static HiddenEditDialog mCurrent;

	private final EditText mEditText;

	public HiddenEditDialog(Context context, String content, int inputMode, int inputFlag,
			int returnType, int maxLength) {
		super(context, android.R.style.Theme_Translucent_NoTitleBar);
		mEditText = new EditText(context);
		mEditText.setInputType(pick(MODES, inputMode) | pick(FLAGS, inputFlag));
		// NO_EXTRACT_UI stops the keyboard from opening a full-screen editor, which would show the
		// text this dialog hides.
		mEditText.setImeOptions(pick(RETURN_TYPES, returnType) | EditorInfo.IME_FLAG_NO_EXTRACT_UI);
		// A maxLength of 0 or less leaves the length unlimited.
		if (maxLength > 0) {
			mEditText.setFilters(new InputFilter[] { new InputFilter.LengthFilter(maxLength) });
		}
		mEditText.setText(content);
		// Puts the caret after the seeded text, so typing appends to it.
		mEditText.setSelection(mEditText.getText().length());
		mCurrent = this;
	}

	private static int pick(int[] values, int index) {
		// Codes out of range map to 0. For example, inputFlag 7 adds no flag, and returnType -1
		// gives IME_ACTION_UNSPECIFIED.
		return index >= 0 && index < values.length ? values[index] : 0;
	}

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		getWindow().setBackgroundDrawable(new ColorDrawable(0));
		getWindow().setGravity(Gravity.BOTTOM);
		// Makes the keyboard open as soon as the dialog shows, with no tap needed.
		getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_STATE_ALWAYS_VISIBLE);
		// 输入框只有 1 像素高，也不显示文字
		mEditText.setBackgroundDrawable(null);
		mEditText.setTextColor(0);
		setContentView(mEditText, new android.view.ViewGroup.LayoutParams(1, 1));
		mEditText.requestFocus();
	}

	/** 收起软键盘并关闭，文字保留给 getText() */
	public void hidden() {
		InputMethodManager imm = (InputMethodManager) getContext().getSystemService(Context.INPUT_METHOD_SERVICE);
		// The keyboard is hidden before dismiss, while the field still has the window token this
		// call needs.
		imm.hideSoftInputFromWindow(mEditText.getWindowToken(), 0);
		dismiss();
	}

	/** 最近一个输入框的文字；没有时为 "" */
	public static String getText() {
		return mCurrent == null ? "" : mCurrent.mEditText.getText().toString();
	}
}
