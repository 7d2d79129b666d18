/*
 * Full-screen translucent dialog that builds a bottom input row: a back button, an editable field
 * with a clear button, and a confirm button. Constructor codes set the field's input type,
 * keyboard action and length limit, and the keyboard opens shortly after creation. Confirming or
 * going back hides the keyboard and dismisses the dialog. It then passes the text and a result
 * code (1 or 99) to native code through runOnLuaThread. While the dialog is shown, a global layout
 * listener reports the keyboard-plus-input-row height to Lua under softInput.height, which
 * inputDone and inputBack reset to 0.
 */
package com.lanveria.made;

import android.app.Dialog;
import android.content.Context;
import android.graphics.Rect;
import android.graphics.drawable.ColorDrawable;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.text.InputFilter;
import android.text.InputType;
import android.util.Log;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.KeyEvent;
import android.view.View;
import android.view.View.OnKeyListener;
import android.view.ViewGroup.LayoutParams;
import android.view.ViewTreeObserver.OnGlobalLayoutListener;
import android.view.WindowManager;
import android.view.inputmethod.EditorInfo;
import android.view.inputmethod.InputMethodManager;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.lanveria.activity.Game;
import com.lanveria.entity.common.utils.ConfigUtil;
import com.lanveria.entity.widget.GameString;
import com.lanveria.texas.engine.game.R;

public class AppEditBoxDialog extends Dialog {
	/**
	 * Input-mode codes passed as pInputMode; onCreate maps each to Android InputType class and
	 * variation bits.
	 */
	public static final int kEditBoxInputModeAny            = 0;
	public static final int kEditBoxInputModeEmailAddr      = 1;
	public static final int kEditBoxInputModeNumeric        = 2;
	public static final int kEditBoxInputModePhoneNumber    = 3;
	public static final int kEditBoxInputModeUrl            = 4;
	public static final int kEditBoxInputModeDecimal        = 5;
	public static final int kEditBoxInputModeSingleLine     = 6;

	/**
	 * Input-flag codes passed as pInputFlag; a single int selects one of them, so at most one flag
	 * applies per dialog.
	 */
	public static final int kEditBoxInputFlagPassword                       = 0;
	public static final int kEditBoxInputFlagSensitive                      = 1;
	public static final int kEditBoxInputFlagInitialCapsWord                = 2;
	public static final int kEditBoxInputFlagInitialCapsSentence            = 3;
	public static final int kEditBoxInputFlagInitialCapsAllCharacters       = 4;
	
	/**
	 * Return-type codes passed as pReturnType; each picks the keyboard action and the confirm
	 * button's label, and an unknown code hides the confirm button.
	 */
	public static final int kKeyboardReturnTypeDefault = 0;
	public static final int kKeyboardReturnTypeDone    = 1;
	public static final int kKeyboardReturnTypeSend    = 2;
	public static final int kKeyboardReturnTypeSearch  = 3;
	public static final int kKeyboardReturnTypeGo      = 4;
		
	/**
	 * Settings fixed at construction and applied once in onCreate.
	 */
	private final String mTitle;
	private final String mMessage;
	private final int mInputMode;
	private final int mInputFlag;
	private final int mReturnType;
	private final int mMaxLength;
	
	private Button mClearButton;
	private Button mBackButton;
	private TextView mTextViewTitle;
	EditText mInputEditText;
	private Button mOkButton;
	private LinearLayout layout_input;
	/**
	 * InputType bits computed in onCreate from mInputMode and mInputFlag, then ORed together for
	 * setInputType.
	 */
	private int mInputModeConstraints;
	private int mInputFlagConstraints;
	private boolean mIsMultiline;
	/**
	 * Created once by setGlobalLayoutListener and kept so close() can unregister the same
	 * instance.
	 */
	private OnGlobalLayoutListener mGlobalLayoutListener;

	
	
	/**
	 * Only stores arguments; views are built in onCreate, and the translucent fullscreen theme
	 * keeps what lies behind the dialog visible under the dimmed background.
	 */
	public AppEditBoxDialog(final Context pContext, final String pTitle, final String pMessage,
			int pInputMode, int pInputFlag, int pReturnType, int pMaxLength) {
		super(pContext, android.R.style.Theme_Translucent_NoTitleBar_Fullscreen);

		this.mTitle = pTitle;
		this.mMessage = pMessage;
		this.mInputMode = pInputMode;
		this.mInputFlag = pInputFlag;
		this.mReturnType = pReturnType;
		this.mMaxLength = pMaxLength;
	}
	
	@Override
	protected void onCreate(final Bundle pSavedInstanceState) {
		super.onCreate(pSavedInstanceState);

		// Half-transparent black (alpha 0x80) dims the content behind the dialog.
		getWindow().setBackgroundDrawable(new ColorDrawable(0x80000000));
		
		final LinearLayout layout = new LinearLayout(this.getContext());
		
		layout.setOrientation(LinearLayout.VERTICAL);
		LinearLayout.LayoutParams layoutParams = 
				new LinearLayout.LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.MATCH_PARENT);
		layoutParams.gravity = Gravity.CENTER_VERTICAL;
		
		
		
		mTextViewTitle = new TextView(this.getContext());
		LinearLayout.LayoutParams textviewParams = 
				new LinearLayout.LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT);
		// Height 0 with weight 1 makes the title take all the vertical space the input row leaves,
		// which pushes the input row to the bottom of the screen.
		textviewParams.height = 0;
		textviewParams.weight = 1;
		
		textviewParams.leftMargin = textviewParams.rightMargin = convertDipsToPixels(10);
		mTextViewTitle.setTextSize(TypedValue.COMPLEX_UNIT_DIP, 20);
		layout.addView(mTextViewTitle, textviewParams);
		
		
		
		layout_input = new LinearLayout(this.getContext());
		layout_input.setOrientation(LinearLayout.HORIZONTAL);
		LinearLayout.LayoutParams layout_inputParams = 
				new LinearLayout.LayoutParams(LayoutParams.MATCH_PARENT, ConfigUtil.getHDY(80));
		layout_input.setPadding(0, convertDipsToPixels(5), 0, convertDipsToPixels(5)); 
		layout_input.setBackgroundColor(getContext().getResources().getColor(R.color.layout_input_bg));
		
		
		
		mBackButton = new Button(this.getContext());		
		mBackButton.setBackgroundResource(R.drawable.edit_back_btn);
		LinearLayout.LayoutParams backBtnParams = 
			new LinearLayout.LayoutParams(ConfigUtil.getHDY(50), ConfigUtil.getHDY(50));
		backBtnParams.gravity = Gravity.CENTER_VERTICAL;
		backBtnParams.rightMargin = convertDipsToPixels(5);
		
		layout_input.addView(mBackButton, 
				backBtnParams);
		
		
		
		RelativeLayout inputRelativeLayout = new RelativeLayout(this.getContext());
		// Width 0 with weight 1 lets the field area take whatever width the back and confirm
		// buttons leave.
		LinearLayout.LayoutParams inputRelativeLayoutParams = 
				new LinearLayout.LayoutParams(0, LayoutParams.WRAP_CONTENT,1);
		
		ImageView inputBg = new ImageView(this.getContext());
		inputBg.setBackgroundResource(R.drawable.input_bg);
		RelativeLayout.LayoutParams inputBgParams = 
				new RelativeLayout.LayoutParams(LayoutParams.MATCH_PARENT, ConfigUtil.getHDY(60));
		inputRelativeLayout.addView(inputBg,inputBgParams);
		
		mInputEditText = new EditText(this.getContext());
		RelativeLayout.LayoutParams editTextParams = 
				new RelativeLayout.LayoutParams(LayoutParams.MATCH_PARENT, ConfigUtil.getHDY(60));	
		editTextParams.leftMargin= convertDipsToPixels(10);
		// The right margin reserves room for the clear button (HDY(40) wide, 5 dp from the edge),
		// so typed text does not run under it.
		editTextParams.rightMargin = convertDipsToPixels(10)+ ConfigUtil.getHDY(40);
		mInputEditText.setBackgroundResource(R.color.transparent);
		inputRelativeLayout.addView(mInputEditText,editTextParams);
		
		
		mClearButton = new Button(this.getContext());
		mClearButton.setBackgroundResource(R.drawable.input_close);
		RelativeLayout.LayoutParams clearButtonParams = 
				new RelativeLayout.LayoutParams(ConfigUtil.getHDY(40),ConfigUtil.getHDY(40));
		clearButtonParams.addRule(RelativeLayout.CENTER_VERTICAL);
		clearButtonParams.addRule(RelativeLayout.ALIGN_PARENT_RIGHT);
		clearButtonParams.rightMargin = convertDipsToPixels(5);
		mClearButton.setLayoutParams(clearButtonParams);
		inputRelativeLayout.addView(mClearButton);
		
		
		layout_input.addView(inputRelativeLayout, inputRelativeLayoutParams);
				
		
		mOkButton = new Button(this.getContext());
		mOkButton.setBackgroundResource(R.drawable.edit_confirm_btn);
		mOkButton.setTextColor(getContext().getResources().getColor(R.color.white));
		mOkButton.setTextSize(TypedValue.COMPLEX_UNIT_PX, ConfigUtil.getHDY(18));
		String buttonText = GameString.getString("btn_done");
		LinearLayout.LayoutParams buttonParams =
				new LinearLayout.LayoutParams(ConfigUtil.getHDX(100),ConfigUtil.getHDY(50));
		buttonParams.rightMargin = convertDipsToPixels(5);
		layout_input.addView(mOkButton,buttonParams);
		buttonParams.gravity = Gravity.CENTER_VERTICAL;
		
		layout.addView(layout_input,layout_inputParams);
		

		this.setContentView(layout, layoutParams);
		this.getWindow().addFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN);
		
		mTextViewTitle.setText(mTitle);
		mInputEditText.setText(mMessage);
		// IME_FLAG_NO_EXTRACT_UI keeps the keyboard from switching to its own full-screen extract
		// editor, so this dialog's field stays visible.
		int oldImeOptions = mInputEditText.getImeOptions();
		mInputEditText.setImeOptions(oldImeOptions | EditorInfo.IME_FLAG_NO_EXTRACT_UI);
		
		/**
		 * Message ADDTIONAL INPUT-TYPE
		 * kEditBoxInputModeAny            = 0;
		 * kEditBoxInputModeEmailAddr      = 1;
		 * kEditBoxInputModeNumeric        = 2;
		 * kEditBoxInputModePhoneNumber    = 3;
		 * kEditBoxInputModeUrl            = 4;
		 * kEditBoxInputModeDecimal        = 5;
		 * kEditBoxInputModeSingleLine     = 6;
		 */
		
		oldImeOptions = mInputEditText.getImeOptions();
		// An unknown mode leaves mInputModeConstraints unchanged, which is 0 for a new dialog.
		switch (mInputMode) {
		case kEditBoxInputModeAny:
			mInputModeConstraints = InputType.TYPE_CLASS_TEXT | InputType.TYPE_TEXT_FLAG_MULTI_LINE;
			break;
		case kEditBoxInputModeEmailAddr:
			mInputModeConstraints = InputType.TYPE_CLASS_TEXT | InputType.TYPE_TEXT_VARIATION_EMAIL_ADDRESS;
			break;
		case kEditBoxInputModeNumeric:
			// Numeric mode allows a leading minus sign; decimal mode below also allows a decimal
			// point.
			mInputModeConstraints = InputType.TYPE_CLASS_NUMBER | InputType.TYPE_NUMBER_FLAG_SIGNED;
			break;
		case kEditBoxInputModePhoneNumber:
			mInputModeConstraints = InputType.TYPE_CLASS_PHONE;
			break;
		case kEditBoxInputModeUrl:
			mInputModeConstraints = InputType.TYPE_CLASS_TEXT | InputType.TYPE_TEXT_VARIATION_URI;
			break;
		case kEditBoxInputModeDecimal:
			mInputModeConstraints = InputType.TYPE_CLASS_NUMBER | InputType.TYPE_NUMBER_FLAG_DECIMAL
					| InputType.TYPE_NUMBER_FLAG_SIGNED;
			break;
		case kEditBoxInputModeSingleLine:
			mInputModeConstraints = InputType.TYPE_CLASS_TEXT;
			break;
		default:
			break;
		}
		if (mIsMultiline) {
			mInputModeConstraints |= InputType.TYPE_TEXT_FLAG_MULTI_LINE;
		}
		// mInputFlagConstraints has not been computed yet here (0 for a new dialog); the
		// setInputType call after the flag switch sets the combined type that stays in effect.
		mInputEditText.setInputType(mInputModeConstraints | mInputFlagConstraints);
		/**
		 * 
		 * Message CONNECTION FLAG 
		 * kEditBoxInputFlagPassword                = 0;
		 * kEditBoxInputFlagSensitive               = 1;
		 * kEditBoxInputFlagInitialCapsWord         = 2;
		 * kEditBoxInputFlagInitialCapsSentence     = 3;
		 * kEditBoxInputFlagInitialCapsAllCharacters = 4;
		 */
		
		switch (mInputFlag) {
		case kEditBoxInputFlagPassword:
			// Password also carries TYPE_CLASS_TEXT, because the password variation only has
			// meaning within the text class.
			mInputFlagConstraints = InputType.TYPE_CLASS_TEXT | InputType.TYPE_TEXT_VARIATION_PASSWORD;
			break;
		case kEditBoxInputFlagSensitive:
			mInputFlagConstraints = InputType.TYPE_TEXT_FLAG_NO_SUGGESTIONS;
			break;
		case kEditBoxInputFlagInitialCapsWord:
			mInputFlagConstraints = InputType.TYPE_TEXT_FLAG_CAP_WORDS;
			break;
		case kEditBoxInputFlagInitialCapsSentence:
			mInputFlagConstraints = InputType.TYPE_TEXT_FLAG_CAP_SENTENCES;
			break;
		case kEditBoxInputFlagInitialCapsAllCharacters:
			mInputFlagConstraints = InputType.TYPE_TEXT_FLAG_CAP_CHARACTERS;
			break;
		default:
			break;
		}
		// The final input type is the OR of both sets, e.g. mode Any with flag InitialCapsWord
		// gives the text class, multi-line and cap-words bits.
		mInputEditText.setInputType(mInputFlagConstraints | mInputModeConstraints);
		/**
		 * 
		 * Message RETURN TYPE 
		 * kKeyboardReturnTypeDefault  = 0;
		 * kKeyboardReturnTypeDone     = 1;
		 * kKeyboardReturnTypeSend     = 2;
		 * kKeyboardReturnTypeSearch   = 3;
		 * kKeyboardReturnTypeGo       = 4;
		 */
		
		switch (mReturnType) {
		// Each action is ORed onto oldImeOptions, which was re-read after the no-extract flag was
		// added, so that flag survives; the button label is fetched by key from GameString.
		case kKeyboardReturnTypeDefault:
			mInputEditText.setImeOptions(oldImeOptions | EditorInfo.IME_ACTION_NONE);
			buttonText = GameString.getString("btn_done");
			break;
		case kKeyboardReturnTypeDone:
			mInputEditText.setImeOptions(oldImeOptions | EditorInfo.IME_ACTION_DONE);
			buttonText = GameString.getString("btn_done");
			break;
		case kKeyboardReturnTypeSend:
			mInputEditText.setImeOptions(oldImeOptions | EditorInfo.IME_ACTION_SEND);
			buttonText = GameString.getString("btn_send");
			break;
		case kKeyboardReturnTypeSearch:
			mInputEditText.setImeOptions(oldImeOptions | EditorInfo.IME_ACTION_SEARCH);
			buttonText = GameString.getString("btn_search");
			break;
		case kKeyboardReturnTypeGo:
			mInputEditText.setImeOptions(oldImeOptions | EditorInfo.IME_ACTION_GO);
			buttonText = GameString.getString("btn_go");
			break;
		// An unknown code hides the confirm button; buttonText keeps its initial btn_done value,
		// but it is not shown.
		default:
			mInputEditText.setImeOptions(oldImeOptions | EditorInfo.IME_ACTION_NONE);
			mOkButton.setVisibility(Button.GONE);
			break;
		}
		mOkButton.setText(buttonText);
		
		// A positive mMaxLength installs a LengthFilter that replaces any existing filters; 0 or a
		// negative value leaves the length unlimited.
		if(mMaxLength > 0) {
			mInputEditText.setFilters(new InputFilter[]{new InputFilter.LengthFilter(mMaxLength)}); 
		}
		
		
		// Focus, cursor placement and showing the keyboard run 200 ms later on this thread's
		// Handler, once the dialog window has had time to show; the cursor goes after the preset
		// text so typing appends to it.
		Handler initHandler = new Handler();
		initHandler.postDelayed(new Runnable() {
			@Override
			public void run() {
				mInputEditText.requestFocus();
				mInputEditText.setSelection(mInputEditText.length());
				openKeyboard();
			}
		}, 200);
		
		
		mInputEditText.setOnEditorActionListener(new EditText.OnEditorActionListener() {
			@Override
			public boolean onEditorAction(final TextView pTextView, final int pIMEAction, final KeyEvent pKeyEvent) {
				boolean hideSoftInputMethod = false;
				// Any real IME action finishes input; IME_NULL counts only for a key-down event,
				// such as Enter, so the matching key-up does not trigger inputDone a second time.
				if (pIMEAction != EditorInfo.IME_NULL
						|| (pIMEAction == EditorInfo.IME_NULL && pKeyEvent != null && pKeyEvent.getAction() == KeyEvent.ACTION_DOWN)) {
					hideSoftInputMethod = true;
					inputDone();
					// Only the Send return type also calls Game.sendEditTextContent, both here and
					// on the confirm button.
					if (mReturnType == kKeyboardReturnTypeSend) {
						sendEditTextContent();
					}
				}
				
				// Returning true consumes the action so the EditText skips its default handling.
				return hideSoftInputMethod;
			}
		});
		
		mInputEditText.setOnKeyListener(new View.OnKeyListener() {
			
			@Override
			public boolean onKey(final View view, final int pKeyCode, final KeyEvent pKeyEvent) {
				boolean hideSoftInputMethod = false;
				// The back key closes through inputBack with result code 99 and consumes the
				// event; other keys pass through to normal editing.
				if(pKeyCode == KeyEvent.KEYCODE_BACK) {
					inputBack();
					hideSoftInputMethod = true;
				}
				return hideSoftInputMethod;
			}
		});
		
		
		mOkButton.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(final View pButton) {
				inputDone();
				if (mReturnType == kKeyboardReturnTypeSend) {
					sendEditTextContent();
				}
			}
		});
		
		
		mBackButton.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(final View pButton) {
				inputBack();
			}
		});
		
		mClearButton.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(final View pButton) {
				// Clearing only empties the field; it neither closes the dialog nor notifies
				// native code.
				mInputEditText.setText("");
			}
		});
		// Registered last, after the input row exists, because the listener measures that row.
		setGlobalLayoutListener();
	}
	
	/**
	 * Hides the keyboard and dismisses before queuing work through runOnLuaThread. The queued
	 * runnable reads the field text when it runs and converts it with the platform default
	 * charset. It then reports result code 1, resets softInput.height to 0 and fires
	 * event_ime_height_change.
	 */
	private void inputDone() {
		closeKeyboard();
		AppEditBoxDialog.this.dismiss();
		AppActivity.mActivity.runOnLuaThread(new Runnable() {
			@Override
			public void run() {
				AppActivity.nativeCloseIme(mInputEditText.getText().toString().getBytes(),1);
				AppActivity.dict_set_int("softInput", "height", 0);
				AppActivity.call_lua("event_ime_height_change");
			}
		});
		
	}
	
	/**
	 * Same sequence as inputDone, but reports result code 99, the code used by the back button and
	 * the back key.
	 */
	private void inputBack() {
		closeKeyboard();
		AppEditBoxDialog.this.dismiss();
		AppActivity.mActivity.runOnLuaThread(new Runnable() {
			@Override
			public void run() {
				AppActivity.nativeCloseIme(mInputEditText.getText().toString().getBytes(),99);
				AppActivity.dict_set_int("softInput", "height", 0);
				AppActivity.call_lua("event_ime_height_change");
			}
		});
	}
	
	private void sendEditTextContent() {
		Game.sendEditTextContent();
	}

	/**
	 * Multiplies by display density and rounds to the nearest pixel, e.g. 5 dp at density 1.5
	 * gives 7.5, rounded to 8 px.
	 */
	@SuppressWarnings("deprecation")
	private int convertDipsToPixels(final float pDIPs) {
		final float scale = this.getContext().getResources().getDisplayMetrics().density;
		return Math.round(pDIPs * scale);
	}
	private void openKeyboard() {
		InputMethodManager imm = (InputMethodManager) getContext().getSystemService(Context.INPUT_METHOD_SERVICE);
		imm.showSoftInput(mInputEditText, 0);
	}
	private void closeKeyboard() {              
		InputMethodManager imm = (InputMethodManager) getContext().getSystemService(Context.INPUT_METHOD_SERVICE);  
		// Uses the field's window token, so callers hide the keyboard before dismissing, while the
		// field is still attached.
		imm.hideSoftInputFromWindow(mInputEditText.getWindowToken(), 0);
	}
	/**
	 * Close path for outside callers: hides the keyboard and dismisses without calling
	 * nativeCloseIme or resetting softInput.height.
	 */
	public void close() {
		closeKeyboard();
		AppEditBoxDialog.this.dismiss();
		
		// removeOnGlobalLayoutListener exists only from API 16 (JELLY_BEAN), so on older devices
		// the listener stays registered.
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN) {
			if (mGlobalLayoutListener != null) {
				layout_input.getViewTreeObserver().removeOnGlobalLayoutListener(mGlobalLayoutListener);
			}
		}
	}	
	
	private void setGlobalLayoutListener() {
		// The listener is built only on the first call, so mGlobalLayoutListener always holds the
		// instance that was registered.
		if (mGlobalLayoutListener == null) {
			mGlobalLayoutListener = new OnGlobalLayoutListener() {
				@Override
				public void onGlobalLayout() {
					Rect rect = new Rect();
					//获取程序展示区域
					layout_input.getWindowVisibleDisplayFrame(rect); 

					int screenHeight = layout_input.getRootView().getHeight();  
					
					int mHeight = layout_input.getHeight();

					// Keyboard height is the gap between the root view's height and the visible
					// frame's bottom, e.g. a root of 1920 px and a visible bottom of 1100 gives
					// 820.
					int keyboardHeight = screenHeight - rect.bottom;
					int heightDifference = keyboardHeight;
					// More than a quarter of the root height counts as an open keyboard, and the
					// input row height is added so the value covers keyboard plus row. E.g. 820 >
					// 480 with a 120 px row reports 940, while a 70 px gap reports 0.
					if (heightDifference > (screenHeight / 4)) {
						// 键盘展开
						heightDifference += mHeight;
					} else {
						//键盘关闭
						heightDifference = 0;
					}

					Log.d("softInput", "top:" + keyboardHeight);
					// Copied into a final local so the runnable posted through runOnLuaThread can
					// capture it.
					final int totalHeight = heightDifference;
					// Every layout pass posts the value to Lua, even when it has not changed.
					AppActivity.mActivity.runOnLuaThread(new Runnable() {
						@Override
						public void run() {
			    			AppActivity.dict_set_int("softInput", "height", totalHeight);
			    			AppActivity.call_lua("event_ime_height_change");
			    			
						}
					});
				}
			};
		}
		
		layout_input.getViewTreeObserver().addOnGlobalLayoutListener(mGlobalLayoutListener);
	}
}
