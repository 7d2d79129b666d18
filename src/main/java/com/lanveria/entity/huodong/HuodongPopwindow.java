package com.lanveria.entity.huodong;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.content.ClipData;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.graphics.Rect;
import android.net.Uri;
import android.os.Handler;
import android.text.TextUtils;
import android.util.Log;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewTreeObserver;
import android.view.WindowManager;
import android.webkit.JavascriptInterface;
import android.webkit.ValueCallback;
import android.webkit.WebChromeClient;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;

import com.lanveria.activity.Game;
import com.lanveria.entity.common.Msg;
import com.lanveria.entity.common.OnThreadTask;
import com.lanveria.entity.common.ThreadTask;
import com.lanveria.entity.common.utils.ConfigUtil;
import com.lanveria.entity.common.utils.JsonUtil;
import com.lanveria.entity.common.utils.SimUtil;
import com.lanveria.entity.common.utils.SmsUtil;
import com.lanveria.entity.login.FBInviteManager;
import com.lanveria.entity.login.FBLoginManage;
import com.lanveria.entity.php.JSONUtil;
import com.lanveria.entity.widget.GameString;
import com.lanveria.made.AppActivity;
import com.lanveria.texas.engine.game.R;
import com.lanveria.texaspoker.LanveriaApp;
import com.lanveria.widget.MyWebView;
import com.facebook.FacebookCallback;
import com.facebook.FacebookException;
import com.facebook.FacebookRequestError;
import com.facebook.GraphRequest;
import com.facebook.GraphResponse;
import com.facebook.share.Sharer;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Locale;
import java.util.Map;
import java.util.Random;
import java.util.TreeMap;

import org.json.JSONException;
import org.json.JSONObject;

@SuppressLint("SetJavaScriptEnabled")
public class HuodongPopwindow {

    private int bannerId = 0;
    private int fromId = 0;
    private String subkey = null;
    private String roomInfo = "";

    public static final int FILE_CHOOSER_RESULT_CODE = 10000;
    public boolean loadJSFinish = false;
    public boolean inOFRoom = false;
    public boolean isSit = false;

    // Action Type
    private final static int CLOSE_WINDOW = 0;
    private final static int OPEN_WINDOW = 1;
    private final static int TO_ROOM = 2;
    private final static int TO_MARKET = 3;
    private final static int TO_USERINFO = 4;
    private final static int TO_DAILYTASK = 5;
    private final static int TO_RANKING = 6;
    private final static int TO_SETTING = 7;
    private final static int TO_INTERACTIVE = 8;
    private final static int TO_HALLLIST = 9;
    private final static int TO_SNG = 10;
    private final static int TO_MTT = 11;
    private final static int TO_INGOT = 12;
    private final static int TO_TIGERMACHINE = 13;
    private final static int ACTIVITY_REDOT = 14;
    private final static int ACTIVITY_ICON = 15;
    private final static int ICON_WORD = 16;
    private final static int TID_WORD = 17;
    private final static int SYSTEM_INIT = 18;
    private final static int LOADING_VIEW = 19;
    private final static int JS_INIT_FINISH = 20;
    private final static int SETTINGPOPUPID = 114;
    private final static int DAILYTASKPOPUPID = 120;
    private final static int NEWUSERINFOPOP = 121;
    private final static int BILLBOARDPOP = 123;
    private final static int INTERACTPOP = 124;
    private final static int TO_REDBLACK = 22;
    private final static int TO_GUESS = 23;
    private final static int TO_DICE = 24;
    private final static int TO_SPINEAPPLE = 25;
    private final static int TO_SNGLUCKY = 26;
    private final static int TO_OLDDICE = 27;
    private final static int TO_PHONE_CALL = 28;
    private final static int TO_SHARE = 29;
    private final static int TO_REFRESH_GOODS = 30;
    private final static int TO_INVITATION_DATA = 31;
    private final static int TO_SEND_INVITATION = 32;
    private final static int TO_REFLASH_MONEY = 33;
    private final static int TO_SLOTSROOM = 35;

    private final static int OPEN_ACTIVITY_RESPONSE = 40;
    private final static int TO_WEB_CHROME = 41;

    private final static String LUA_RESPOND_DICTNAME = "activity_response_";
    private final static String LUA_RESPOND_GROUP = "activity_enent_group";
    private final static String LUA_RESPOND_RESULT = "result";
    private final static String LUA_RESPOND_KEY_ACTION = "action";
    private final static String LUA_RESPOND_KEY_ID = "id";

    private ValueCallback<Uri> mUploadMessage;
    private ValueCallback<Uri[]> mUploadMessages;

    private static final int JS_RESPONSE = 100;
    //js子线程发出的消息
    private final static int JS2MB_RESPONSE = 100;
    private final static int JS2MB_TO_H5_CCGATE = 34;

    private final static int MB2JS_ONBACK = 0;

    private Game mContext;
    private HuodongView huodongView;
    private String url;
    private ViewGroup webViewContainer;
    private MyWebView lanveriaWeb;
    private LinearLayout lanveriaProgress;
    private String H5CallbackId = "";
    private boolean isBackPressed = false;
    private boolean isOpenActivitySuccess = false;
    private long imeLastOpenTime = 0;
    private boolean canImeChangeCallJs = true;
    private ViewTreeObserver.OnGlobalLayoutListener mGlobalLayoutListener;

    private FacebookCallback<Sharer.Result> shareCallback = new FacebookCallback<Sharer.Result>() {
        @Override
        public void onSuccess(Sharer.Result result) {
            if (result != null && result.getPostId() != null) {
                reportShareResult("suc");
            }
        }

        @Override
        public void onCancel() {
            reportShareResult("cancel");
        }

        @Override
        public void onError(FacebookException e) {
            reportShareResult("err");
        }
    };
    Handler handler = new Handler();
    Runnable openAcivityRunnable = new Runnable() {
        @Override
        public void run() {
            if (!isOpenActivitySuccess) {
                huodongView.cancel();
                handler.removeCallbacks(this);
            }
        }
    };

    public HuodongPopwindow(Game mContext, String url, boolean isShow) {
        this.mContext = mContext;
        this.url = url;
        huodongView = new HuodongView(mContext);
        initView(isShow);
        setGlobalLayoutListener();
    }

    public void setBannerId(int bannerId) {
        this.bannerId = bannerId;
    }

    public void setFromId(int fromId) {
        this.fromId = fromId;
    }

    public void setSubKey(String subkey) {
        this.subkey = subkey;
    }

    private void initView(boolean isShow) {

        View vPopupWindow = LayoutInflater.from(mContext).inflate(R.layout.huodong_pop, null);
        webViewContainer = (ViewGroup) vPopupWindow.findViewById(R.id.webview_layout);
        lanveriaWeb = (MyWebView) vPopupWindow.findViewById(R.id.huodong_webview);

        if(LanveriaApp.getApplication().isDebug()){
            webViewContainer.setBackgroundResource(R.drawable.webview_bg);
            RelativeLayout.LayoutParams webLp = new RelativeLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT);
            int margin = ConfigUtil.getHDX(3);
            webLp.setMargins(margin, margin, margin, margin);
            lanveriaWeb.setLayoutParams(webLp);
        }

        lanveriaProgress = (LinearLayout) vPopupWindow.findViewById(R.id.loading_progress);
        initWebView();
        show();


        ViewGroup.LayoutParams lp = new ViewGroup.LayoutParams(ConfigUtil.getW(1280), ConfigUtil.getH(720));
        huodongView.getWindow().setContentView(vPopupWindow, lp);
        huodongView.getWindow().setGravity(Gravity.CENTER);
        huodongView.getWindow().clearFlags(WindowManager.LayoutParams.FLAG_ALT_FOCUSABLE_IM);//焦点
        if (!isShow) {
            huodongView.cancel();
        }

    }


    @SuppressLint({"JavascriptInterface", "AddJavascriptInterface"})
    private void initWebView() {


        WebSettings webSetting = lanveriaWeb.getSettings();
        webSetting.setDomStorageEnabled(true);
        webSetting.setCacheMode(WebSettings.LOAD_DEFAULT);
        webSetting.setAllowFileAccess(true);
        webSetting.setAppCacheEnabled(true);
        webSetting.setJavaScriptEnabled(true);
        webSetting.setJavaScriptCanOpenWindowsAutomatically(true);
        webSetting.setLoadWithOverviewMode(true);
        webSetting.setUseWideViewPort(true);
        webSetting.setBuiltInZoomControls(false);
        webSetting.setSupportZoom(false);
        webSetting.setRenderPriority(WebSettings.RenderPriority.HIGH);
        lanveriaWeb.setBackgroundColor(Color.TRANSPARENT);
        lanveriaWeb.getBackground().setAlpha(255);
        lanveriaWeb.addJavascriptInterface(new JSInvokeClass(), "js2mobile");
        lanveriaWeb.requestFocusFromTouch();
        lanveriaWeb.requestFocus();
        lanveriaWeb.setWebViewClient(new WebClient());
        lanveriaWeb.setWebChromeClient(new WebChromeClient() {
            //5.0文件上传权限
            public void openFileChooser(ValueCallback<Uri> uploadMsg) {
                mUploadMessage = uploadMsg;
                Log.d("==============", " For Android < 3.0");
                openImageChooserActivity();
            }

            public void openFileChooser(ValueCallback uploadMsg, String acceptType) {
                mUploadMessage = uploadMsg;
                Log.d("==============", "For Android  >= 3.0");
                openImageChooserActivity();
            }

            @Override
            public void openFileChooser(ValueCallback<Uri> uploadMsg, String acceptType, String capture) {
                mUploadMessage = uploadMsg;
                Log.d("==============", "For Android  >= 4.1: ");
                openImageChooserActivity();
            }

            @Override
            public boolean onShowFileChooser(WebView webView, ValueCallback<Uri[]> filePathCallback, FileChooserParams fileChooserParams) {
                mUploadMessages = filePathCallback;
                Log.d("==============", "onShowFileChooser: ");
                openImageChooserActivity();
                return true;
            }

            @Override
            public void onProgressChanged(WebView view, final int mtype) {
                new Msg(null) {
                    @Override
                    public void onMsg(int what, Object obj) {
                        showDialog();
                        if (mtype == JS_RESPONSE) {
                            hideDialog();
                        }
                    }
                }.post();
            }
        });
        lanveriaWeb.loadUrl(url);

    }

    private void openImageChooserActivity() {
        Intent i = new Intent(Intent.ACTION_GET_CONTENT);
        i.addCategory(Intent.CATEGORY_OPENABLE);
        i.setType("image/*");
        mContext.startActivityForResult(Intent.createChooser(i, GameString.getString("chose_picture")), FILE_CHOOSER_RESULT_CODE);
    }

    public void show() {
        huodongView.show();
    }

    private void showDialog() {
        if (lanveriaProgress != null) {
            lanveriaProgress.setVisibility(View.VISIBLE);
        }
    }

    private void hideDialog() {
        if (lanveriaProgress != null) {
            lanveriaProgress.setVisibility(View.GONE);
        }
    }

    private void responseMb2js(JSONObject action) {

        int id = action.optInt("id");
        switch (id) {
            case MB2JS_ONBACK:
                AppActivity.getHandler().removeMessages(TO_HALLLIST);
                break;
        }
    }

    private void toWebChrome(String json) {
        try {
            JSONObject jsonData = new JSONObject(json);
            String url = jsonData.optString("url");
            int type = jsonData.optInt("type");
            if (type == 1 && !TextUtils.isEmpty(url)) {
                Intent intent = new Intent();
                intent.setAction("android.intent.action.VIEW");
                Uri uri = Uri.parse(url);
                intent.setData(uri);
                Game.mGame.startActivity(intent);
            }
        } catch (Exception e) {
            e.printStackTrace();

        }

    }

    private void changeActivity(final int type, final JSONObject action) {

        new Msg(null) {
            @Override
            public void onMsg(int what, Object obj) {
                switch (type) {
                    case TO_ROOM:

                        long minBlind = JSONUtil.getLong(action, "minBlind", 0);
                        long maxBlind = JSONUtil.getLong(action, "maxBlind", 0);
                        long tid = JSONUtil.getLong(action, "tid", 0);
                        int autoSit = JSONUtil.getInt(action, "sit", 0);
                        goRoom(minBlind, maxBlind, tid, autoSit);
                        break;
                    case TO_MARKET:
                        goMarket();
                        break;
                    case TO_HALLLIST:
                        goHallList();
                        break;
                    case TO_SNG:
                        goSNG();
                        break;
                    case TO_MTT:
                        toMTT();
                        break;
                    case TO_INGOT:
                        toIngot();
                        break;
                    case TO_DICE:
                        toDice();
                        break;
                    case TO_SPINEAPPLE:
                        toSpineapple();
                        break;
                    case TO_SNGLUCKY:
                        toLuckSng();
                        break;
                    case TO_SLOTSROOM:
                        toSlotsRoom();
                        break;
                }
                huodongView.setOver(false);
                huodongView.cancel();
            }
        }.post();
    }

    private void toPopupWindow(final int type, final JSONObject action) {

        new Msg(null) {
            @Override
            public void onMsg(int what, Object obj) {
                switch (type) {
                    case TO_USERINFO:
                        goUserInfo();
                        break;
                    case TO_DAILYTASK:
                        goDialyTasks();
                        break;
                    case TO_RANKING:
                        goBillboard();
                        break;
                    case TO_SETTING:
                        goSetting();
                        break;
                    case TO_INTERACTIVE:
                        goFriend();
                        break;
                    case TO_TIGERMACHINE:
                        goTigerMachine();
                        break;
                    case TO_REDBLACK:
                        callLua(TO_REDBLACK, null);
                        break;
                    case TO_GUESS:
                        callLua(TO_GUESS,null);
                        break;
                }
                huodongView.setOver(false);
                huodongView.cancel();
            }
        }.post();
    }

    private void ccGateHttp(JSONObject action) {
        int actionId = JSONUtil.getInt(action, "action", 0);
        String callbackId = JSONUtil.getString(action, "callbackId", "");
        String data = JSONUtil.getString(action, "data", "");

        JSONObject jsonData = JSONUtil.parse(data);
        if (jsonData == null) {
            jsonData = new JSONObject();
        }
        TreeMap<String, Object> map = new TreeMap<String, Object>();
        map.put("action", actionId);
        map.put("callbackId", callbackId);
        map.put("data", jsonData);
        callLua(JS2MB_TO_H5_CCGATE, map);
    }

    private void goUserInfo() {
        callLua(TO_USERINFO, null);
    }

    private void goDialyTasks() {
        callLua(TO_DAILYTASK, null);
    }

    private void goBillboard() {
        callLua(TO_RANKING, null);
    }

    private void goSetting() {
        callLua(TO_SETTING, null);
    }

    private void goFriend() {
        callLua(TO_INTERACTIVE, null);
    }

    private void reflashMoney(JSONObject action) {
        callLua(TO_REFLASH_MONEY, null);
    }

    private void goTigerMachine() {
        callLua(TO_TIGERMACHINE, null);
    }

    private void goRoom(long min, long max, long tid, int autoSit) {
        TreeMap<String, Object> map = new TreeMap<String, Object>();
        map.put("minBlind", min);
        map.put("maxBlind", max);
        map.put("roomId", tid);
        map.put("autoSit", autoSit);
        callLua(TO_ROOM, map);
    }

    private void goMarket() {
        callLua(TO_MARKET, null);
    }

    private void goHallList() {
        callLua(TO_HALLLIST, null);
    }

    private void goSNG() {
        callLua(TO_SNG, null);
    }

    private void toMTT() {
        callLua(TO_MTT, null);
    }

    private void toIngot() {
        callLua(TO_INGOT, null);
    }

    // 骰子游戏
    private void toDice() {
        callLua(TO_DICE, null);
    }

    private void toSpineapple() {
        callLua(TO_SPINEAPPLE, null);
    }

    private void toSlotsRoom() {
        callLua(TO_SLOTSROOM, null);
    }

    private void toLuckSng() {
        callLua(TO_SNGLUCKY, null);
    }

    private void showRedDot(int type, final JSONObject action) {

        new Msg(null) {
            @Override
            public void onMsg(int what, Object obj) {
                int red = JSONUtil.getInt(action, "red", -1);
                TreeMap<String, Object> map = new TreeMap<String, Object>();
                map.put("showred", red);
                callLua(ACTIVITY_REDOT, map);
            }
        }.post();
    }

    private void roomOperation(final int type, final JSONObject action) {

        new Msg(null) {
            @Override
            public void onMsg(int what, Object obj) {
                switch (type) {
                    case ACTIVITY_ICON:
                        bannerId = JSONUtil.getInt(action, "id", 0);
                        String url = JSONUtil.getString(action, "pic", "");
                        String text = JSONUtil.getString(action, "tips", "");
                        int hide = JSONUtil.getInt(action, "hide", 0);
                        String mclick = JSONUtil.getString(action, "mclick", "");
                        TreeMap<String, Object> mapTmp = new TreeMap<String, Object>();
                        mapTmp.put("url", url);
                        mapTmp.put("text", text);
                        mapTmp.put("hide", hide);
                        mapTmp.put("mclick", mclick);
                        callLua(ACTIVITY_ICON, mapTmp);
                        break;
                    case ICON_WORD:
                        int mid = JSONUtil.getInt(action, "mid", 0);
                        String tips = JSONUtil.getString(action, "tip", "");
                        if (mid > 0) {
                            TreeMap<String, Object> tmp = new TreeMap<String, Object>();
                            tmp.put("mid", mid);
                            tmp.put("tips", tips);
                            callLua(ICON_WORD, tmp);
                        }
                        break;
                }
            }
        }.post();
    }

    private void showTopToast(int type, final JSONObject action) {

        new Msg(null) {
            @Override
            public void onMsg(int what, Object obj) {
                String tip = JSONUtil.getString(action, "tip", "");
                if (tip.length() > 0) {
                    Game.mGame.showToast(tip);
                }
            }
        }.post();
    }

    public void onBackPressed() {
        String url = "javascript:mb2js(" + MB2JS_ONBACK + ")";
        loadmb2js(false, url);
    }

    private void showProgress(int type, final JSONObject action) {

        new Msg(null) {
            @Override
            public void onMsg(int what, Object obj) {
                int visible = JSONUtil.getInt(action, "loading", 0);
                if (visible == 1) {
                    showDialog();
                } else {
                    hideDialog();
                }
            }
        }.post();
    }

    public void openActivity(final int from) {
        lanveriaWeb.post(new Runnable() {
            @Override
            public void run() {
                isOpenActivitySuccess = false;
                if (subkey == null) {
                    lanveriaWeb.loadUrl("javascript:mb2js(" + OPEN_WINDOW + ",{'id':" + bannerId + ",'from':" + from + "})");
                } else {
                    lanveriaWeb.loadUrl("javascript:mb2js(" + OPEN_WINDOW + ",{'id':" + bannerId + ",'from':" + from + ",'subkey':'" + subkey + "'})");
                    subkey = null;
                }
                handler.postDelayed(openAcivityRunnable,10000);
            }
        });

    }

    private String returnInitData(int type, JSONObject action) {
        String data = "";
        String typeTemp = JSONUtil.getString(action, "type", "");
        if (typeTemp.equals("init")) {
            data = HuodongInfo.getInstance().getHuodongAc();
        } else if (typeTemp.equals("user")) {
            data = HuodongInfo.getInstance().getHuodongAuser();
        } else if (typeTemp.equals("table")) {
            data = roomInfo;
        }
        return data;
    }

    public void finalGameResult(final String msg) {
        lanveriaWeb.loadUrl("javascript:mb2js(" + 4 + "," + msg + ")");
    }

    public void loudspeakerPush(final String msg) {
        lanveriaWeb.loadUrl("javascript:mb2js(" + 3 + "," + "\"" + msg + "\"" + ")");
    }

    public void loginRoom() {
        new Msg(null) {
            @Override
            public void onMsg(int what, Object obj) {
                lanveriaWeb.loadUrl("javascript:mb2js(" + 5 + "," + "{'tid':" + HuodongInfo.getInstance().getRoomId() + ",'ttype':" + HuodongInfo.getInstance().getRoomType()
                        + ",'blindmin':" + HuodongInfo.getInstance().getSmallBlind() + ",'tname':\"" + (toUnicode(HuodongInfo.getInstance().getRoomName())) + "\",'venuecosts':" + HuodongInfo.getInstance().getVenueCosts()
                        + ",'tablemoney':" + HuodongInfo.getInstance().getSignMoney() + ",'attr':" + HuodongInfo.getInstance().getAttr()

                        + "})");
                roomInfo = "{'tid':" + HuodongInfo.getInstance().getRoomId() + ",'ttype':" + HuodongInfo.getInstance().getRoomType()
                        + ",'blindmin':" + HuodongInfo.getInstance().getSmallBlind() + ",'tname':\"" + (toUnicode(HuodongInfo.getInstance().getRoomName())) + "\",'venuecosts':" + HuodongInfo.getInstance().getVenueCosts()
                        + ",'tablemoney':" + HuodongInfo.getInstance().getSignMoney() + ",'attr':" + "\"" + HuodongInfo.getInstance().getAttr() + "\"" + "}";

            }
        }.post();
    }

    public void userSit() {
        new Msg(null) {
            @Override
            public void onMsg(int what, Object obj) {
                lanveriaWeb.loadUrl("javascript:mb2js(" + 7 + "," + "{'tid':" + HuodongInfo.getInstance().getRoomId() + ",'seatid':" + HuodongInfo.getInstance().getSeatId() + "})");
            }
        }.post();

    }

    public void userStand() {
        new Msg(null) {
            @Override
            public void onMsg(int what, Object obj) {
                lanveriaWeb.loadUrl("javascript:mb2js(" + 8 + "," + "{'tid':" + HuodongInfo.getInstance().getRoomId() + ",'seatid':" + HuodongInfo.getInstance().getSeatId() + "})");
            }
        }.post();

    }

    public void logoutRoom() {
        new Msg(null) {
            @Override
            public void onMsg(int what, Object obj) {
                lanveriaWeb.loadUrl("javascript:mb2js(" + 6 + "," + "{'tid':" + HuodongInfo.getInstance().getRoomId() + "})");
            }
        }.post();

    }

    public void loginGame(final String param) {
        new Msg(null) {
            @Override
            public void onMsg(int what, Object obj) {
                Log.d("loginGame", param);
                lanveriaWeb.loadUrl("javascript:mb2js(" + 10 + "," + param + ")");
            }
        }.post();

    }

    public void diceGame(final int playerCount, final long ante, final int gameId, final long mid, final String betArea, final String winArea) {
        new Msg(null) {
            @Override
            public void onMsg(int what, Object obj) {
                lanveriaWeb.loadUrl("javascript:mb2js(" + 11 + "," + "{'playerCount':" + playerCount + ",'ante':" + ante + ",'gameID':" + gameId + ",'mid':" + mid + ",'betArea':" + betArea + ",'winArea':" + winArea + "}" + ")");
            }
        }.post();

    }

    public void slotsGame(final String param) {
        new Msg(null) {
            @Override
            public void onMsg(int what, Object obj) {
                lanveriaWeb.loadUrl("javascript:mb2js(" + 11 + "," + param + ")");
            }
        }.post();

    }

    public void spineappleGame(final int playerCount, final long ante, final int gameId, final long mid, final String pokerInfo, final String settleInfo) {
        new Msg(null) {
            @Override
            public void onMsg(int what, Object obj) {
                lanveriaWeb.loadUrl("javascript:mb2js(" + 11 + "," + "{'playerCount':" + playerCount + ",'ante':" + ante + ",'gameID':" + gameId + ",'mid':" + mid + ",'pokerInfo':" + pokerInfo + ",'settleInfo':" + settleInfo + "}" + ")");
            }
        }.post();

    }

    public void reportInvite() {
        new Msg(null) {
            @Override
            public void onMsg(int what, Object obj) {
                lanveriaWeb.loadUrl("javascript:mb2js(" + TO_REFLASH_MONEY + "," + "{'mid':" + HuodongInfo.getInstance().getInmid() + ",'fmid':" + HuodongInfo.getInstance().getInfmid() + ",'aid':" + HuodongInfo.getInstance().getInaid() + ",'sid':" + HuodongInfo.getInstance().getInsid() + "}" + ")");
            }
        }.post();
    }

    public HuodongView getHuodongView() {
        return huodongView;
    }

    private String getDictName(int id) {
        return String.format(Locale.US, "%s%d", LUA_RESPOND_DICTNAME, id);
    }

    public void callLua(int action, TreeMap<String, Object> result) {
        if (result == null) {
            result = new TreeMap<String, Object>();
        }
        result.put("action", action);

        final int fid = Math.abs(new Random(System.currentTimeMillis()).nextInt());
        final String dictName = getDictName(fid);

        final String resultStr = new JsonUtil(result).toString();
        AppActivity.mActivity.runOnLuaThread(new Runnable() {
            public void run() {
                AppActivity.dict_set_int(LUA_RESPOND_GROUP, LUA_RESPOND_KEY_ID, fid);
                AppActivity.dict_set_string(dictName, LUA_RESPOND_RESULT, resultStr);
                android.util.Log.i("lua", "************************** callLua result = " + resultStr + ", id = " + fid + ", dictName = " + dictName);
                AppActivity.call_lua("native_activity_response");
            }
        });
    }

    public void shareToFaceBook(JSONObject action) {
        if (action != null && "fb".equals(action.optString("type"))) {
            String picUrl = action.optString("img");
            String desc = action.optString("desc");
            FBLoginManage.GetInstance(mContext).sharePicWithText(picUrl, desc, shareCallback);
        }
    }

    public void reportShareResult(final String result) {

        new Msg(null) {
            @Override
            public void onMsg(int what, Object obj) {
                Log.d("shareResult", result);
                lanveriaWeb.loadUrl("javascript:mb2js(" + TO_SHARE + "," + "{'result':'" + result + "'})");
            }
        }.post();

    }

    private void reportFriends(final String friends, final String callId) {
        new Msg(null) {
            @Override
            public void onMsg(int what, Object obj) {
                Log.d("report", "javascript:mb2js(\"" + callId + "\"," + friends + ")");
                lanveriaWeb.loadUrl("javascript:mb2js(\"" + callId + "\"," + friends + ")");
            }
        }.post();
    }

    public void reportInvite(String data, String callId) {
        lanveriaWeb.loadUrl("javascript:mb2js(\"" + callId + "\"," + data + ")");
    }

    private void getInvitation(JSONObject action) {
        String typeTemp = JSONUtil.getString(action, "type", "");
        final String callId = JSONUtil.getString(action, "callbackId", "");
        if (typeTemp.equals("fb")) {
            FBInviteManager.getInstance(Game.mGame).getkFBInviteFriends(new GraphRequest.Callback() {
                public void onCompleted(GraphResponse response) {
                    FacebookRequestError error = response.getError();
                    if (error != null) {
                        android.util.Log.e("lua", "Get Invitational Friend error" + error.toString());
                        HashMap<String, Integer> map = new HashMap<String, Integer>();
                        map.put("error", 1);
                        String result = new JsonUtil(map).toString();
                        reportFriends(result, callId);
                    } else {
                        String rawStr = response.getRawResponse();
                        reportFriends(rawStr, callId);
                    }
                }
            });
        } else if (typeTemp.equals("tel")) {
            SmsUtil smsUtil = new SmsUtil();
            smsUtil.getContactList(null, null, new SmsUtil.SmsCallBack() {

                @Override
                public void onResponse(ArrayList<Map<String, String>> data) {
                    TreeMap<String, ArrayList<Map<String, String>>> map = new TreeMap<String, ArrayList<Map<String, String>>>();
                    map.put("contactList", data);
                    String friends = new JsonUtil(map).toString();
                    reportFriends(friends, callId);
                }

                @Override
                public void onFaild() {

                }
            });
        }

    }

    public void callBackTojs(final String callbackId, final String data, final String result) {
        String resultState;
        if (result.equals("1")) {
            resultState = "suc";
        } else {
            resultState = "err";
        }
        String url = "javascript:mb2js('" + callbackId + "',{'result':'" + resultState + "','data':" + data + "})";
        loadmb2js(true, url);
    }

    private void loadmb2js(final boolean isMsg, final String url) {
        if (lanveriaWeb != null) {
            if (isMsg) {
                new Msg(null) {
                    @Override
                    public void onMsg(int what, Object obj) {
                        lanveriaWeb.loadUrl(url);
                    }
                }.post();
            } else {
                lanveriaWeb.loadUrl(url);
            }
        }

    }

    private void sendInvitation(JSONObject action) {
        String typeTemp = JSONUtil.getString(action, "type", "");
        final String callId = JSONUtil.getString(action, "callbackId", "");
        String ids = JSONUtil.getString(action, "ids", "");
        String title = JSONUtil.getString(action, "title", "");
        String msg = JSONUtil.getString(action, "msg", "");
        String data = JSONUtil.getString(action, "data", "");
        String content = JSONUtil.getString(action, "content", "");

        if ("fb".equals(typeTemp)) {
            FBInviteManager.getInstance(Game.mGame).inviteFriends(msg, title, data, ids,callId);
        } else if ("tel".equals(typeTemp)) {

            HashMap<String, String> map = new HashMap<String, String>();
            map.put("content", content);
            map.put("contactList", ids);
            HashMap<String, String> result = new HashMap<String, String>();
            if (!"".equals(ids.trim()) && SimUtil.haveSimCard()) {
                SmsUtil smsUtil = new SmsUtil();
                String sData = new JsonUtil(map).toString();
                smsUtil.sendMultiSms(content, sData);
                result.put("result", "succ");
            } else {
                result.put("result", "err");
            }

            final String sResult = new JsonUtil(result).toString();
            ThreadTask.start(Game.mGame, null, true, new OnThreadTask() {

                @Override
                public void onUIBackPressed() {

                }

                @Override
                public void onThreadRun() {
                    try {
                        Thread.sleep(1000);
                    } catch (Exception e) {
                        e.printStackTrace();
                    }
                }

                @Override
                public void onAfterUIRun() {
                    reportInvite(sResult, callId);
                }
            });
        }
    }

    private String toUnicode(String s) {
        String s1 = "";
        if (s != null && s.length() > 0) {
            String as[] = new String[s.length()];
            for (int i = 0; i < s.length(); i++) {
                as[i] = Integer.toHexString(s.charAt(i) & 0xffff);
                if (as[i].length() == 1) {
                    s1 = s1 + "\\u000" + as[i];
                } else if (as[i].length() == 2) {
                    s1 = s1 + "\\u00" + as[i];
                } else if (as[i].length() == 3) {
                    s1 = s1 + "\\u0" + as[i];
                } else {
                    s1 = s1 + "\\u" + as[i];
                }
            }
        }
        return s1;
    }

    public void destroy() {
        if (webViewContainer != null && lanveriaWeb != null) {
            lanveriaWeb.removeAllViews();
            webViewContainer.removeView(lanveriaWeb);
            lanveriaWeb.clearHistory();
            lanveriaWeb.destroy();
            lanveriaWeb = null;
        }
    }

    private void openActivityResponse() {
        isOpenActivitySuccess = true;
        handler.removeCallbacks(openAcivityRunnable);
    }

    public void hidePopupWindow() {
        huodongView.setOver(false);
        huodongView.cancel();
    }

    public void onActivityResult(int requestCode, int resultCode, Intent intent) {
        if (requestCode == FILE_CHOOSER_RESULT_CODE) {
            if (null == mUploadMessage && null == mUploadMessages) return;
            Uri result = intent == null || resultCode != Activity.RESULT_OK ? null : intent.getData();
            if (mUploadMessages != null) {
                Uri[] results = null;
                if (resultCode == Activity.RESULT_OK) {
                    String dataString = intent.getDataString();
                    ClipData clipData = intent.getClipData();
                    if (clipData != null) {
                        results = new Uri[clipData.getItemCount()];
                        for (int i = 0; i < clipData.getItemCount(); i++) {
                            ClipData.Item item = clipData.getItemAt(i);
                            results[i] = item.getUri();
                        }
                    }
                    if (dataString != null)
                        results = new Uri[]{Uri.parse(dataString)};
                }
                mUploadMessages.onReceiveValue(results);
                mUploadMessages = null;
            } else if (mUploadMessage != null) {
                mUploadMessage.onReceiveValue(result);
                mUploadMessage = null;
            }
        }
    }

    public void keyboardShow(boolean show) {
        long nowTime = System.currentTimeMillis();
        if (show) {
            imeLastOpenTime = nowTime;
        } else {
            if (nowTime - imeLastOpenTime < 500) {
                canImeChangeCallJs = false;
                return;
            }
        }
        if(canImeChangeCallJs){
            Log.d("mb2js", "javascript:mb2js(" + 12 + ",\"" + (show ? 1 : 0) + "\")");
            loadmb2js(true, "javascript:mb2js(" + 12 + ",\"" + (show ? 1 : 0) + "\")");
        }
    }

    private void setGlobalLayoutListener() {
        if (mGlobalLayoutListener == null) {
            mGlobalLayoutListener = new ViewTreeObserver.OnGlobalLayoutListener() {
                @Override
                public void onGlobalLayout() {
                    Rect r = new Rect();
                    //r will be populated with the coordinates of your view that area still visible.
                    webViewContainer.getWindowVisibleDisplayFrame(r);
                    int rootViewHeight = webViewContainer.getRootView().getHeight();
                    int realDiff = rootViewHeight - r.bottom;
                    boolean show = (realDiff > 0);
                    keyboardShow(show);
                }
            };
        }
        webViewContainer.getViewTreeObserver().addOnGlobalLayoutListener(mGlobalLayoutListener);
    }

    class JSInvokeClass {

        @JavascriptInterface
        public String callback(final int type, final String json) {
            android.util.Log.i("lua", "*******************************callback " + type + ", json = " + json);

            String data = "1";
            try {
                JSONObject action = null;
                if (json != null && json.length() > 0) {
                    action = new JSONObject(json);
                }
                switch (type) {
                    case OPEN_WINDOW:
                        mContext.runOnUiThread(new Runnable() {

                            @Override
                            public void run() {
                                Log.d("js", "jsInvoke");
                                show();
                            }
                        });

                        break;
                    case TO_ROOM:
                    case TO_MARKET:
                    case TO_MTT:
                    case TO_SNG:
                    case TO_HALLLIST:
                    case TO_INGOT:
                    case TO_DICE:
                    case TO_OLDDICE:
                    case TO_SPINEAPPLE:
                    case TO_SLOTSROOM:
                    case TO_SNGLUCKY:
                        changeActivity(type, action);
                        break;
                    case CLOSE_WINDOW:
                    case TO_USERINFO:
                    case TO_DAILYTASK:
                    case TO_RANKING:
                    case TO_SETTING:
                    case TO_INTERACTIVE:
                    case TO_TIGERMACHINE:
                    case TO_REDBLACK:
                    case TO_GUESS:
                        toPopupWindow(type, action);
                        break;
                    case ACTIVITY_REDOT:
                        showRedDot(type, action);
                        break;
                    case ACTIVITY_ICON:
                    case ICON_WORD:
                        roomOperation(type, action);
                        break;
                    case TID_WORD:
                        showTopToast(type, action);
                        break;
                    case SYSTEM_INIT:
                        data = returnInitData(type, action);
                        break;
                    case LOADING_VIEW:
                        showProgress(type, action);
                        break;
                    case JS_INIT_FINISH:
                        int gameScene = HuodongInfo.getInstance().getGameScene();
                        if (gameScene == 1
                                || gameScene == 4 || gameScene == 101) {
                            openActivity(fromId);
                        } else if (gameScene == 2) {
                            loadJSFinish = true;
                            loginRoom();
                            int tSeatid = HuodongInfo.getInstance().getSeatId();
                            if (tSeatid > 0 && tSeatid < 10) {
                                userSit();
                            }
                        }
                        callLua(JS_INIT_FINISH, null);
                        break;
                    case TO_SHARE:
                        if (action != null) {
                            shareToFaceBook(action);
                        }
                        break;
                    case TO_INVITATION_DATA:
                        getInvitation(action);
                        break;
                    case TO_SEND_INVITATION:
                        sendInvitation(action);
                        break;
                    case TO_REFLASH_MONEY:
                        reflashMoney(action);
                        break;
                    case JS2MB_TO_H5_CCGATE:
                        String ccgateOpen = HuodongInfo.getInstance().getccgateOpen();
                        String jsonData = JSONUtil.getString(action, "data", "");
                        if (ccgateOpen.equals("0")) {
                            data = "failure";
                        } else if (jsonData.equals("")) {
                            data = "param_error";
                        } else {
                            data = "finish";
                            final JSONObject newJsonObj = action;
                            new Msg(null) {

                                @Override
                                public void onMsg(int what, Object obj) {
                                    ccGateHttp(newJsonObj);
                                }
                            }.post();
                        }
                        break;
                    case OPEN_ACTIVITY_RESPONSE:
                        openActivityResponse();
                        break;
                    case TO_WEB_CHROME:
                        toWebChrome(json);
                        break;
                    case JS2MB_RESPONSE:
                        responseMb2js(action);
                        break;
                }
            } catch (JSONException e) {
                try {
                    e.printStackTrace();
                } finally {
                    return "";
                }
            }
            return data;
        }
    }

    public class WebClient extends WebViewClient {
        @Override
        public void onPageStarted(WebView view, String url, Bitmap favicon) {
            super.onPageStarted(view, url, favicon);
        }

        @Override
        public boolean shouldOverrideUrlLoading(WebView view, String url) {
            view.loadUrl(url);
            return true;
        }

        @Override
        public void onPageFinished(WebView view, String url) {
            super.onPageFinished(view, url);
        }

        @Override
        public void onReceivedError(WebView view, int errorCode, String description, String failingUrl) {
            huodongView.setOver(true);
        }
    }
}
