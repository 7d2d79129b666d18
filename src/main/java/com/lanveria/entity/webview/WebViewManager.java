/*
 * Places web content over the game screen on request from JSON commands. showWebView reads url,
 * position, size and font flag, wraps the URL in a BaseWebView and adds its view to the game's
 * container FrameLayout. The static mWebViewIndex records the child slot of the last added panel,
 * so the next showWebView or hideWebView removes that same child. showWebDialog and hideWebDialog
 * manage a single modal WebDialog held in a static field.
 */
package com.lanveria.entity.webview;

import android.content.DialogInterface;
import android.text.TextUtils;
import android.util.Log;
import android.view.View;
import android.widget.FrameLayout;

import com.lanveria.activity.Game;
import com.lanveria.entity.utils.Utils;
import com.lanveria.entity.widget.WebDialog;
import com.lanveria.texas.engine.game.R;
import com.lanveria.texaspoker.LanveriaApp;

import java.util.Locale;

import org.json.JSONException;
import org.json.JSONObject;

public class WebViewManager
{
    public static final String TAG = "WebViewManager";
    /**
     * Holds only the latest dialog; a second showWebDialog replaces the reference, and
     * hideWebDialog then acts on the newer one.
     */
    public static WebDialog mWebDialog;

    public void showWebView(String msg, String jsonData)
    {
        try
        {
            JSONObject	livetv			= new JSONObject(jsonData);
            String		url				= livetv.optString("url", "");
            int  	 	x				= livetv.optInt("x", 0);   
            int  		y				= livetv.optInt("y", 0);      
            int  		w				= livetv.optInt("w", 0);      
            int  		h				= livetv.optInt("h", 0);   
            // Defaults to -1, so only an explicit value of 1 enlarges the text.
            int  		fontSize		= livetv.optInt("fontSize", -1);   
            Log.d("test", "url:"+url);
            
            if (!TextUtils.isEmpty(url))
            {
                BaseWebView baseWebView = new BaseWebView(Game.mGame, url);
                if(fontSize==1)
                {
                	//字体放大
                	baseWebView.getWebView().getSettings().setTextZoom(200);
                }
                FrameLayout mainLayout = Game.mGame.getContainView();
                if (null != mainLayout)
                {
                	// getChildAt returns null for an index out of range, so with the starting
                	// value 99 nothing is removed on the first call.
                	if(mainLayout.getChildAt(mWebViewIndex) != null)
                	{
                		mainLayout.removeViewAt(mWebViewIndex);
                	}
                    
                    FrameLayout.LayoutParams lp = new FrameLayout.LayoutParams(w, h);
                    if("ar".equals(Locale.getDefault().getLanguage())){
                		int screenwidth = LanveriaApp.getApplication().getScreenWidth();
                		// Under an Arabic locale the layout is mirrored: the distance from the
                		// left edge becomes a right margin. Example: screen width 1080, x 100, w
                		// 400 gives rightMargin 580.
                		x = screenwidth - x - w;
                		lp.rightMargin = x;
                    }else{
                    	lp.leftMargin = x;
                    }
                    lp.topMargin = y;
                    // Appending at the current child count puts the panel on top of everything
                    // else in the container.
                    mWebViewIndex = mainLayout.getChildCount();
                    mainLayout.addView(baseWebView.getmView(), mWebViewIndex);
                    if (LanveriaApp.getApplication().isDebug())
                    {
                        baseWebView.getmView().setBackgroundResource(R.drawable.webview_bg);
                        int padding = Utils.formatDipToPx(Game.mGame, 2);
                        baseWebView.getmView().setPadding(padding, padding, padding, padding);
                    }
    				baseWebView.getmView().setLayoutParams(lp);
                }
            }
        }
        catch (JSONException e)
        {
            e.printStackTrace();
        }
    }
    
    /**
     * Shared by every WebViewManager instance because it is static.
     */
    public static int mWebViewIndex = 99;

    public void hideWebView(String msg, String jsonData)
    {
        FrameLayout mainLayout = Game.mGame.getContainView();
        View webView = mainLayout.getChildAt(mWebViewIndex);
        if(webView != null){
        	webView.setVisibility(View.GONE);
        	mainLayout.removeViewAt(mWebViewIndex);
        }
    }
    
    public void showWebDialog(String key, String val)
    {
    	try
		{
			JSONObject jsonData = new JSONObject(val);
			String url = jsonData.optString("url","");
			boolean isShowFrame = jsonData.optBoolean("isShowFrame", false);
			// The WebDialog constructor shows itself, so the dialog appears here before the URL is
			// loaded.
			mWebDialog = new WebDialog(Game.mGame, isShowFrame);
			mWebDialog.loadWeb(url);
			mWebDialog.setOnDismissListener(new DialogInterface.OnDismissListener()
			{
				@Override
				public void onDismiss(DialogInterface dialog)
				{
					
				}
			});
		}
		catch (JSONException e)
		{
			e.printStackTrace();
		}
    }
    
    public void hideWebDialog(String key, String val)
    {
    	if (null != mWebDialog && mWebDialog.isShowing())
		{
			mWebDialog.dismiss();
		}
    }
}
