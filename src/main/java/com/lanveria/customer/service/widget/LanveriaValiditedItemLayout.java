/*
 * Compound form row that inflates a tip label, an input field, an indicator image and an error
 * row, then configures them from the validited XML attributes. When the enabled attribute is true,
 * focus and text listeners pass input to an OnInputListener. Losing focus with non-empty text asks
 * isValid and shows or hides the error row, and gaining focus hides it. isInputValid combines the
 * listener, the error row's visibility and the field's emptiness into a final check.
 */
package com.lanveria.customer.service.widget;

import android.content.Context;
import android.content.res.TypedArray;
import android.graphics.drawable.Drawable;
import android.text.Editable;
import android.text.InputType;
import android.text.TextUtils;
import android.text.TextWatcher;
import android.util.AttributeSet;
import android.util.TypedValue;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.lanveria.customer.service.R;

/**
 * 验证信息条目布局
 */
public class LanveriaValiditedItemLayout extends LinearLayout{

	/**
	 * 内容
	 */
	private View mContent;
	/**
	 * 提示
	 */
	private TextView mTvTip;
	/**
	 * 输入框
	 */
	private EditText mEtInput;
	/**
	 * 错误提示
	 */
	private TextView mTvError;
	/**
	 * 错误提示布局
	 */
	private View mLayError;
	/**
	 * 标志
	 */
	private ImageView mIvIndicator;
	/**
	 * 输入监听器
	 */
	private OnInputListener mListener;
	
	/**
	 * 输入监听器接口
	 */
	public static interface OnInputListener{
		/**
		 * 监测是否有效
		 */
		public boolean isValid(int id, String content);
		
		/**
		 * Forwarded from the input's TextWatcher, and only when the enabled attribute is true.
		 */
		public void afterTextChanged(Editable input);
	}
	
	/**
	 * 构造函数
	 * 
	 * @param context
	 * @param attrs
	 */
	public LanveriaValiditedItemLayout(Context context, AttributeSet attrs) {
		super(context, attrs);
		
		// initView must run first, because initData writes into the child views that initView
		// looks up.
		initView(context);
		
		initData(context, attrs);
	}
	
	/**
	 * 数据初始化
	 * 
	 * @param context
	 * @param attrs
	 */
	private void initData(Context context, AttributeSet attrs) {
		// Read with no default style. Unset attributes fall back to enabled true, isShowPic false,
		// TYPE_CLASS_TEXT and the id et_validited_input.
		TypedArray ta = context.getTheme().obtainStyledAttributes(attrs, R.styleable.validited, 0, 0);
		boolean isEnable;
		String text;
		boolean isShowPic;
		String errorMsg;
		String editTextHint;
		Drawable indicatorBg;
		int inputType;
		int editTextId;
		
		isEnable = ta.getBoolean(R.styleable.validited_enabled, true);
		text = ta.getString(R.styleable.validited_tipText);
		isShowPic = ta.getBoolean(R.styleable.validited_isShowPic, false);
		errorMsg = ta.getString(R.styleable.validited_errorText);
		editTextHint = ta.getString(R.styleable.validited_editTextHint);
		indicatorBg = ta.getDrawable(R.styleable.validited_indicatorBackgroud);
		inputType = ta.getInt(R.styleable.validited_inputType, InputType.TYPE_CLASS_TEXT);
		editTextId = ta.getResourceId(R.styleable.validited_editTextId, R.id.et_validited_input);
		// Recycled once every value is read; the TypedArray must not be used after this.
		ta.recycle();
		
		// An unset indicatorBackgroud gives null, which clears the background.
		mIvIndicator.setBackgroundDrawable(indicatorBg);
		
		if(isShowPic){
			mIvIndicator.setVisibility(View.VISIBLE);
		}else{
			mIvIndicator.setVisibility(View.GONE);
		}
		
		if(TextUtils.isEmpty(text)){
			// Once hidden, the tip stays hidden, because setTipText only changes its text.
			mTvTip.setVisibility(View.GONE);
		}else{
			mTvTip.setText(text);
		}
		
		// Replaces the input's own id, so several items on one screen can each give their field a
		// different id.
		mEtInput.setId(editTextId);
		mEtInput.setHint(editTextHint);
		mTvError.setText(errorMsg);
		mEtInput.setInputType(inputType);
		
		// With enabled false no listener is attached, so the error row never changes on its own;
		// isInputValid still calls isValid.
		if(isEnable){
			mEtInput.setOnFocusChangeListener(new OnFocusChangeListener() {
				
				@Override
				public void onFocusChange(View v, boolean hasFocus) {
					if(!hasFocus){
						String content = ((EditText)v).getText().toString().trim();
						
						// Empty text on losing focus leaves the error row as it was.
						if(!TextUtils.isEmpty(content) && mListener != null){
							// getId() here is this layout's id, not the input's, because the
							// anonymous listener has no getId of its own.
							if(mListener.isValid(getId(), content)){
								mLayError.setVisibility(View.GONE);
							}else{
								mLayError.setVisibility(View.VISIBLE);
							}
						}
						
					}else{
						mLayError.setVisibility(View.GONE);
					}
				}
			});
			
			mEtInput.addTextChangedListener(new TextWatcher() {
				
				@Override
				public void onTextChanged(CharSequence s, int start, int before, int count) {}
				
				@Override
				public void beforeTextChanged(CharSequence s, int start, int count, int after) {}
				
				@Override
				public void afterTextChanged(Editable s) {
					// The null check is needed because the watcher is attached in the constructor,
					// before setInputListener can be called.
					if(mListener != null){
						mListener.afterTextChanged(s);
					}
				}
			});
		}
		
	}
	
	/**
	 * 设置输入监听器
	 * 
	 * @param listener
	 */
	public void setInputListener(OnInputListener listener){
		mListener = listener;
	}
	
	/**
	 * 初始化布局
	 * 
	 * @param context 上下文环境
	 */
	private void initView(Context context) {
		// Inflated with no parent, so the layout root's own layout_ attributes are dropped and
		// addView uses default LinearLayout params.
		mContent = LayoutInflater.from(context).inflate(R.layout.lanveria_kefu_validited_layout, null);
		mTvTip = (TextView)mContent.findViewById(R.id.tv_valideited_text);
		mEtInput = (EditText)mContent.findViewById(R.id.et_validited_input);
		mIvIndicator = (ImageView)mContent.findViewById(R.id.iv_validited_indicator);
		mTvError = (TextView)mContent.findViewById(R.id.tv_validited_error);
		mLayError = mContent.findViewById(R.id.lay_validited_result);
		
		// Fixed 15sp sizes override whatever the layout file sets.
		mTvTip.setTextSize(TypedValue.COMPLEX_UNIT_SP, 15);
		mEtInput.setTextSize(TypedValue.COMPLEX_UNIT_SP, 15);
		mTvError.setTextSize(TypedValue.COMPLEX_UNIT_SP, 15);
		
		addView(mContent);
	}
	
	/**
	 * 获取输入框
	 * 
	 * @return
	 */
	public EditText getEidtText(){
		// The returned field may carry the id from editTextId rather than et_validited_input.
		return mEtInput;
	}
	
	/**
	 * 获取输入框内容
	 * 
	 * @return
	 */
	public String getText(){
		return  mEtInput != null ? mEtInput.getText().toString() : null;
	}
	
	/**
	 * 设置输入框内容
	 * 
	 * @param text 内容
	 */
	public void setEditText(String text){
		if(mEtInput != null){
			mEtInput.setText(text);
		}
	}
	
	/**
	 * 设置提示内容
	 * 
	 * @param tip 内容
	 */
	public void setTipText(String tip){
		if(mTvTip != null){
			mTvTip.setText(tip);
		}
	}
	
	/**
	 * 设置错误提示内容
	 * 
	 * @param error 内容
	 */
	public void setErrorText(String error){
		if(mTvError != null){
			mTvError.setText(error);
		}
	}
	
	/**
	 * 设置提示内容颜色
	 * 
	 * @param color
	 */
	public void setTipTextColor(int color){
		if(mTvTip != null){
			mTvTip.setTextColor(color);
		}
	}
	
	/**
	 * 设置输入框提示
	 * 
	 * @param hint 内容
	 */
	public void setEditTextHint(String hint){
		if(mEtInput != null){
			mEtInput.setHint(hint);
		}
	}
	
	/**
	 * 设置输入框类型
	 * 
	 * @param inputType 类型
	 */
	public void setEditTextInputType(int inputType){
		if(mEtInput != null){
			mEtInput.setInputType(inputType);
		}
	}
	
	/**
	 * 设置输入框内容颜色
	 * 
	 * @param color
	 */
	public void setEditTextColor(int color){
		if(mEtInput != null){
			mEtInput.setTextColor(color);
		}
	}
	
	/**
	 * 设置条目的颜色
	 * 
	 * @param color
	 */
	public void setItemColor(int color){
		// The error text keeps its own color.
		setTipTextColor(color);
		setEditTextColor(color);
	}
	
	/**
	 * 监测输入是否有效
	 * 
	 * @return
	 */
	public boolean isInputValid(){
		// True only when the listener is absent or accepts the trimmed text, the error row is
		// hidden, and the raw text is non-empty. Example: with no listener, input "  " passes,
		// since only the untrimmed text is checked for emptiness.
		return (mListener == null || mListener.isValid(getId(), mEtInput.getText().toString().trim())) 
					&& mLayError.getVisibility() != View.VISIBLE 
					&& !TextUtils.isEmpty(mEtInput.getText());
	}

}
