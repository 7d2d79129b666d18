/*
 * Builds an in-app browser panel: it inflates a progress layout, inserts a configured WebView into
 * that layout's content area and starts loading the given URL. The constructor must run
 * initMainView before initWebView, because initWebView looks up the content container inside the
 * inflated mView. The inner BaseWebViewClient ties page events back to the panel: it shows the
 * progress bar and tips when a page starts, hides them when it finishes, and keeps every
 * navigation inside the same WebView. Callers add the inflated view from getmView() to their own
 * hierarchy.
 */
package com.lanveria.entity.webview;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.graphics.Bitmap;
import android.os.Build;
import android.view.LayoutInflater;
import android.view.View;
import android.webkit.WebChromeClient;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.RelativeLayout;

import com.lanveria.texas.engine.game.R;

import java.util.Map;

/**
 * @ClassName: BaseWebView
 * @Description: TODO(浏览网页)
 */
public class BaseWebView
{
	protected Activity mActivity;

	/**
	 * Read only once, in initWebView during construction; changing it afterwards with setmUrl does
	 * not reload the page.
	 */
	protected String mUrl;

	protected View mView;

	private WebView mWebView;

	protected RelativeLayout mainLayout;

	protected Map<Object, Object> params;

	/**
	 * @Description: TODO(构造函数)
	 */
	public BaseWebView(Activity activity, String url)
	{
		this(activity, url, null);
	}

	public BaseWebView(Activity activity, String url, Map<Object, Object> params)
	{
		this.mActivity = activity;
		this.mUrl = url;
		this.params = params;

		initMainView();
		initWebView();
	}

	/**
	 * @Description: TODO(实例化UI视图)
	 */
	@SuppressLint("InflateParams")
	public void initMainView()
	{
		mView = LayoutInflater.from(mActivity).inflate(R.layout.progress_layout, null);
	}

	/**
	 * @Description: TODO(启动浏览器)
	 */
	@SuppressLint("SetJavaScriptEnabled")
	public void initWebView()
	{
		RelativeLayout mainLayout = (RelativeLayout)mView.findViewById(R.id.mainContent);
		mWebView = new WebView(mActivity, null);
		// Index 0 makes the WebView the first child, so the progress bar and tips added by the
		// layout are drawn on top of it.
		mainLayout.addView(mWebView, 0, new RelativeLayout.LayoutParams(
		                RelativeLayout.LayoutParams.MATCH_PARENT, RelativeLayout.LayoutParams.MATCH_PARENT));
		// JavaScript, zoom and wide viewport are enabled and caching is turned off, so every load
		// fetches from the network.
		WebSettings webSetting = mWebView.getSettings();
		// 启动JavaScript支持
		webSetting.setJavaScriptEnabled(true);
		// 启动缩放支持
		webSetting.setSupportZoom(true);
		// 自适应屏幕
		webSetting.setLoadWithOverviewMode(true);
		// 自适应
		webSetting.setUseWideViewPort(true);

		// 设置缓存
		webSetting.setCacheMode(WebSettings.LOAD_NO_CACHE);
		// x.设置文本的编码
		webSetting.setDefaultTextEncodingName("utf-8");
		// 设置弹出新窗口模式，当javascript运行window.open的时候，webView默认不会执行javascript，所以添加下面一行代码：
		webSetting.setJavaScriptCanOpenWindowsAutomatically(true);
		// 适配 android 5
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) 
		{
			webSetting.setMixedContentMode(WebSettings.MIXED_CONTENT_ALWAYS_ALLOW);
		}
		// 浏览器打开位置
		mWebView.setWebViewClient(new BaseWebViewClient());
		// 是否允许文件访问
		webSetting.setAllowFileAccess(true);
		// 加载
		mWebView.loadUrl(mUrl);
		mWebView.requestFocusFromTouch();
		mWebView.setWebChromeClient(new WebChromeClient());
	}


	/**
	 * @Title: getWebView
	 * @Description: TODO(获取网站浏览)
	 */
	public WebView getWebView()
	{
		return mWebView;
	}

	/**
	 * @Description: TODO(隐藏进度条)
	 */
	public void dismiss()
	{
		mView.findViewById(R.id.progress_bar).setVisibility(View.GONE);
		mView.findViewById(R.id.progress_tips).setVisibility(View.GONE);
	}

	/**
	 * @Description: TODO(显示加载中...)
	 */
	public void showProgress()
	{
		mView.findViewById(R.id.progress_bar).setVisibility(View.VISIBLE);
		mView.findViewById(R.id.progress_tips).setVisibility(View.VISIBLE);
	}

	public Activity getmActivity()
	{
		return mActivity;
	}

	public void setmActivity(Activity mActivity)
	{
		this.mActivity = mActivity;
	}

	public String getmUrl()
	{
		return mUrl;
	}

	public void setmUrl(String mUrl)
	{
		this.mUrl = mUrl;
	}

	public View getmView()
	{
		return mView;
	}

	public void setmView(View mView)
	{
		this.mView = mView;
	}

	/**
	 * Returns only what setMainLayout stored; construction does not assign this field.
	 */
	public RelativeLayout getMainLayout()
	{
		return mainLayout;
	}

	public void setMainLayout(RelativeLayout mainLayout)
	{
		this.mainLayout = mainLayout;
	}
	public class BaseWebViewClient extends WebViewClient
	{
		@Override
		public void onPageStarted(WebView view, String url, Bitmap favicon)
		{
			showProgress();
			super.onPageStarted(view, url, favicon);
		}

		@Override
		public boolean shouldOverrideUrlLoading(WebView view, String url)
		{
			// Loading the URL here and returning true keeps link navigation inside this WebView
			// instead of handing it to another app.
			view.loadUrl(url);
			return true;
		}

		@Override
		public void onPageFinished(WebView view, String url)
		{
			// Hides the progress views that onPageStarted made visible for this load.
			dismiss();
			view.requestFocus(View.FOCUS_DOWN);
			super.onPageFinished(view, url);
		}

	}

}
