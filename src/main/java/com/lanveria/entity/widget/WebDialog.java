/*
 * A modal dialog that hosts a WebView from the web_dialog layout with a close button and a
 * progress overlay. The constructor shows the dialog, installs the layout and then wires the views
 * through addEvent, which also configures the WebView once. loadWeb makes the progress overlay
 * visible and starts a load, and MyWebViewClient hides the overlay when the page finishes. Pages
 * can call into this dialog object from script under the name javatojs.
 */
package com.lanveria.entity.widget;

import android.annotation.SuppressLint;
import android.app.AlertDialog;
import android.view.View;
import android.view.WindowManager;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.RelativeLayout;

import com.lanveria.made.AppActivity;
import com.lanveria.texas.engine.game.R;

/**
 * @Package com.lanveria.entity.widget
 * @ClassName: WebDialog
 * @Description: TODO(加载网页)
 */
public class WebDialog extends AlertDialog
{
	private WebView webView;
	private boolean hasInited = false;
	AppActivity mContext;
	
	public WebDialog(AppActivity context, boolean isShowFrame)
	{
		super(context);
		mContext = context;
		// show() runs before setContentView so the dialog is created before web_dialog is
		// installed; every findViewById in addEvent depends on that layout being in place.
		show();
		setContentView(R.layout.web_dialog);
		setCanceledOnTouchOutside(false);
		// Clearing this flag lets the soft keyboard appear for input fields inside the page.
		getWindow().clearFlags(WindowManager.LayoutParams.FLAG_ALT_FOCUSABLE_IM);
		
		setCanceledOnTouchOutside(false);

		addEvent(isShowFrame);
	}
	
	private void addEvent(boolean isShowFrame)
	{
		webView = (WebView) findViewById(R.id.pay_page);
		if(isShowFrame)
		{
			RelativeLayout webViewContainer = (RelativeLayout)findViewById(R.id.container);
			RelativeLayout.LayoutParams params = (RelativeLayout.LayoutParams) webView.getLayoutParams();
			FrameLayout flContainer = new FrameLayout(mContext);
			// The frame copies the WebView's layout params, so it covers the same area and, being
			// added afterwards, is drawn over it.
			flContainer.setLayoutParams(params);
		    flContainer.setBackgroundResource(R.drawable.webview_bg);
		    webViewContainer.addView(flContainer);
		}
		
        ImageView closeImg = (ImageView) findViewById(R.id.close);
        closeImg.setContentDescription(GameString.getString("close"));
        closeImg.setOnClickListener(new View.OnClickListener() 
        {
			@Override
			public void onClick(View v) 
			{
				WebDialog.this.dismiss();
			}
		});
        
        if(!hasInited)
        {
        	initWebView();
        }
	}

	@SuppressLint({ "SetJavaScriptEnabled", "JavascriptInterface", "AddJavascriptInterface" })
	private void initWebView()
	{
		WebSettings webSettings = webView.getSettings();
		webSettings.setJavaScriptEnabled(true);
		webSettings.setPluginState(WebSettings.PluginState.ON);
		webSettings.setUseWideViewPort(false);
		webSettings.setSupportZoom(true);// support zoom
		webSettings.supportMultipleWindows();
		webSettings.setCacheMode(WebSettings.LOAD_NO_CACHE);
		webSettings.setAllowFileAccess(true);
		webSettings.setNeedInitialFocus(true);
		webSettings.setJavaScriptCanOpenWindowsAutomatically(true);
		webSettings.setLoadsImagesAutomatically(true);
		// On API 17 and later, scripts can call only the methods of this dialog that are annotated
		// with @JavascriptInterface.
		webView.addJavascriptInterface(this, "javatojs");
		webView.requestFocusFromTouch();
		webView.setWebViewClient(new MyWebViewClient());
		webView.requestFocusFromTouch();
		hasInited = true;
	}
	
	public void loadWeb(String webUrl)
	{
		findViewById(R.id.progress_lay).setVisibility(View.VISIBLE);
		webView.loadUrl(webUrl);
	}
	
	public class MyWebViewClient extends WebViewClient
	{
		public boolean shouldOverviewUrlLoading(WebView view, String url)
		{
			view.loadUrl(url);
			return true;
		}

		@Override
		public void onPageFinished(WebView view, String url)
		{
			view.requestFocus(View.FOCUS_DOWN);
			// Hides the overlay that loadWeb made visible before the load began.
			findViewById(R.id.progress_lay).setVisibility(View.GONE);
		}
	}
}
