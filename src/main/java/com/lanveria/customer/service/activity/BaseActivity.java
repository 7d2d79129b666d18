/*
 * Runs the chat screen's connection and session lifecycle. On create it reads a debug flag, builds
 * the message adapter, the upload helper and a handler bound to the main thread, then starts an
 * MQTT connect whose success chains subscribe and then a login publish. A delayed runnable shows a
 * login-failed banner unless handleRemoveDelayConnected records the connect callback first. A
 * daemon Timer posts timeout, end-session and poll-login codes to the handler, which does all UI
 * work on the main thread. Menu badges come from history requests parsed by MyStringCallback.
 * Leaving either opens the rating screen or publishes a logout that then disconnects or releases
 * the conversation.
 */
package com.lanveria.customer.service.activity;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.support.v4.app.FragmentActivity;
import android.support.v4.view.ViewPager;
import android.text.Html;
import android.text.Layout;
import android.text.Spannable;
import android.text.SpannableString;
import android.text.SpannableStringBuilder;
import android.text.Spanned;
import android.text.TextPaint;
import android.text.TextUtils;
import android.text.method.LinkMovementMethod;
import android.text.style.ClickableSpan;
import android.util.Log;
import android.util.Pair;
import android.view.MotionEvent;
import android.view.View;
import android.view.inputmethod.InputMethodManager;
import android.widget.AdapterView;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.Toast;

import com.lanveria.customer.service.R;
import com.lanveria.customer.service.client.mqttv3.IMqttActionListener;
import com.lanveria.customer.service.client.mqttv3.MqttMessage;
import com.lanveria.customer.service.client.mqttv3.MqttMessage.ChatType;
import com.lanveria.customer.service.client.mqttv3.MqttMessage.Direct;
import com.lanveria.customer.service.client.mqttv3.MqttMessage.Type;
import com.lanveria.customer.service.comments.LanveriaKefuCommentsActivity;
import com.lanveria.customer.service.main.ActionListener;
import com.lanveria.customer.service.main.LanveriaConversation;
import com.lanveria.customer.service.main.LanveriaConversation.ActionType;
import com.lanveria.customer.service.main.LanveriaConversation.ConversationStatus;
import com.lanveria.customer.service.main.LanveriaMessageBundle;
import com.lanveria.customer.service.main.Connection;
import com.lanveria.customer.service.main.Connection.ConnectionStatus;
import com.lanveria.customer.service.main.Connections;
import com.lanveria.customer.service.main.Constant;
import com.lanveria.customer.service.main.IMGameStatus;
import com.lanveria.customer.service.main.MessageAdapter;
import com.lanveria.customer.service.main.MqttCallbackHandler;
import com.lanveria.customer.service.okhttp.OkHttpUtils;
import com.lanveria.customer.service.okhttp.callback.StringCallback;
import com.lanveria.customer.service.utils.DensityUtil;
import com.lanveria.customer.service.utils.DialogUtils;
import com.lanveria.customer.service.utils.IMDebuger;
import com.lanveria.customer.service.utils.IMFileUploadHelper;
import com.lanveria.customer.service.utils.IMMenuMessageStatusManager;
import com.lanveria.customer.service.utils.IMMenuMessageStatusManager.MenuType;
import com.lanveria.customer.service.utils.IMSharedPreferencesUtils;
import com.lanveria.customer.service.utils.IMUtils;
import com.lanveria.customer.service.utils.NetworkUtils;
import com.lanveria.customer.service.widget.BadgeView;
import com.lanveria.customer.service.widget.PullToRefreshListView;

import java.beans.PropertyChangeEvent;
import java.beans.PropertyChangeListener;
import java.lang.ref.WeakReference;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Timer;
import java.util.TimerTask;
import java.util.concurrent.TimeUnit;

import okhttp3.Call;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Subclasses assign listView, the three menu buttons and the page indicator image views; this
 * class only reads them. It checks the menu buttons for null but not listView or the indicators,
 * so those must be set before the adapter-update methods or initEmotionView run.
 */
public class BaseActivity extends FragmentActivity implements
        View.OnClickListener,  ViewPager.OnPageChangeListener,AdapterView.OnItemClickListener,View.OnTouchListener{

    private static final String TAG = "BaseActivity";
    /**
     * Request codes for startActivityForResult. Only REQUEST_CODE_TO_RATE is started here, and
     * onActivityResult turns both rate codes into a logout.
     */
    private static final int REQUEST_CODE_EMPTY_HISTORY = 2;
    public static final int REQUEST_CODE_CONTEXT_MENU = 3;
    private static final int REQUEST_CODE_MAP = 4;
    public static final int REQUEST_CODE_TEXT = 5;
    public static final int REQUEST_CODE_VOICE = 6;
    public static final int REQUEST_CODE_PICTURE = 7;
    public static final int REQUEST_CODE_LOCATION = 8;
    public static final int REQUEST_CODE_NET_DISK = 9;
    public static final int REQUEST_CODE_FILE = 10;
    public static final int REQUEST_CODE_COPY_AND_PASTE = 11;
    public static final int REQUEST_CODE_PICK_VIDEO = 12;
    public static final int REQUEST_CODE_DOWNLOAD_VIDEO = 13;
    public static final int REQUEST_CODE_VIDEO = 14;
    public static final int REQUEST_CODE_DOWNLOAD_VOICE = 15;
    public static final int REQUEST_CODE_SELECT_USER_CARD = 16;
    public static final int REQUEST_CODE_SEND_USER_CARD = 17;
    public static final int REQUEST_CODE_CAMERA = 18;
    public static final int REQUEST_CODE_LOCAL = 19;
    public static final int REQUEST_CODE_CLICK_DESTORY_IMG = 20;
    public static final int REQUEST_CODE_GROUP_DETAIL = 21;
    public static final int REQUEST_CODE_SELECT_VIDEO = 23;
    public static final int REQUEST_CODE_SELECT_FILE = 24;
    public static final int REQUEST_CODE_ADD_TO_BLACKLIST = 25;
    public static final int REQUEST_CODE_TO_RATE = 4097;
    public static final int REQUEST_CODE_TO_RATE_CANCEL = 4098;
    public static final int RESULT_CODE_COPY = 1;
    public static final int RESULT_CODE_DELETE = 2;
    public static final int RESULT_CODE_FORWARD = 3;
    public static final int RESULT_CODE_OPEN = 4;
    public static final int RESULT_CODE_DWONLOAD = 5;
    public static final int RESULT_CODE_TO_CLOUD = 6;
    public static final int RESULT_CODE_EXIT_GROUP = 7;
    public static final int CHATTYPE_SINGLE = 1;
    public static final int CHATTYPE_GROUP = 2;
    public static final int CHATTYPE_CHATROOM = 3;
    /**
     * Handler message codes are distinct single-bit values, so each case in
     * MyHandler.handleMessage matches exactly one code.
     */
    private static final int TIMEOUT_HINT = 1 << 11;
    private static final int CONNECT_DEADLINE = 1 << 20;


    /**
     * 3 * 60 * 1000 = 180000 ms after scheduleSessionTask the timeout hint is shown, and 300000 ms
     * after it the session is ended; both count from the latest resume.
     */
    private static long DELAY_TIMEOUT = 3 * 60 * 1000;
    private static long DELAY_END_SESSION = 5 * 60 * 1000;

    /**
     *增加一个连接过期的时间，默认5秒
     */

    private static long DELAY_CONNECT_DEADLINE = 5 * 1000;


    protected MessageAdapter adapter;
    protected PullToRefreshListView listView;

    protected LanveriaConversation conversation;


    protected ImageView img_appkefu_emotionview_pageindicator_imageview_3;

    protected ImageView img_appkefu_emotionview_pageindicator_imageview_4;

    protected ImageView img_appkefu_emotionview_pageindicator_imageview_5;

    protected ImageView img_appkefu_emotionview_pageindicator_imageview_1;

    protected ImageView img_appkefu_emotionview_pageindicator_imageview_2;
    protected Button btn_appkefu_menubar_menubtn_1;
    protected Button btn_appkefu_menubar_menubtn_2;
    protected Button btn_appkefu_menubar_menubtn_3;
    protected BadgeView mAdviceBadgeView;//反馈
    protected BadgeView mComplainBadgeView;//投诉
    protected BadgeView mInformBadgeView;//举报

    /**
     * Copied from the conversation in initBaseComponent; it keys the connection in Connections and
     * is handed to every ActionListener this class creates.
     */
    private String clientHandle;

    protected IMFileUploadHelper mHelper;


    private ChangeListener changeListener = new ChangeListener();

    /**
     * Set in onCreate and cleared in onDestroy, so getChatContext and the callbacks that read it
     * see null outside that window.
     */
    public  static BaseActivity mChatActivity;

    /**
     * Passed to the rating screen and to logout as the end type; END_SESSION switches it to the
     * timeout type before leaving.
     */
    public int logout_type  = Constant.LOGOUT_TYPE_USER;

    /**
     * Guards logout_type for getLogout_type and setLogout_type; the field is public, and the log
     * lines read it directly without this lock.
     */
    private Object mutex = new Object();

    /**
     * Created in initBaseComponent, so it stays null until then; the guarded post helpers do
     * nothing while it is null.
     */
    public  MyHandler mHandler;

    private TimerTask mTimeoutTask;

    private TimerTask mEndSessionTask;

    /**
     * One daemon Timer is shared by the session tasks and the poll-login task. cancelAllTimeTask
     * cancels it, which also drops a scheduled poll-login task, and nulls it so that the next
     * schedule call builds a new Timer, since a cancelled Timer rejects new tasks.
     */
    private Timer mTimer;

    private static final int END_SESSION = 1 << 12;

    /**
     * Counts onResume calls; the first resume follows the connect started in onCreate, so only
     * later resumes trigger reConnect.
     */
    private volatile int start_times = 0;

    /**
     * 增加一个定时器，用于登录，当前时效为30秒
     */
    private static long DELAY_POLL_LOGIN = 30 * 1000;

    /**
     * 增加轮询任务
     */
    private TimerTask mPollLoginTask;

    private static final int POLL_LOGIN = 1 << 13;

    /**
     * Supplies the reply parsing and unread counting that MyStringCallback delegates to.
     */
    protected IMMenuMessageStatusManager manager;

    private static final int GET_SECURITY_TOKEN = 1<<14;


    /**
     * Lifecycle state updated by each callback and set to null in onDestroy; MyStringCallback
     * drops late responses when it is null.
     */
    public IMGameStatus mStatus = new IMGameStatus();


    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Runs first so the log capture is active before any connection logging.
        initDebug(isShouldDebug());
        Log.d(TAG , "onCreate go in this=" +this);
        // Must be assigned before connectToServer, which passes mChatActivity to the preference
        // helper.
        mChatActivity = this;
        mStatus.set(IMGameStatus.STATUS_CREATE);
        // Every HTTP request made through OkHttpUtils from here on uses a 5-second connect timeout
        // and the given debug tag.
        OkHttpUtils.getInstance().debug("lanveria_kefu")
                .setConnectTimeout(5, TimeUnit.SECONDS);

        conversation = LanveriaConversation.getInstance(this);
        //更改会话的状态为断开，表明业务逻辑的连接状态
        conversation.setConversationStatus(ConversationStatus.DISCONNECTED);
        // Must run before connectToServer because it creates mHandler and reads clientHandle,
        // which the delayed-banner posting and the listeners need.
        initBaseComponent();
        // Since the status was just set to DISCONNECTED, the CONNECTING guard inside
        // connectToServer always passes on this first call.
        connectToServer();
    }

    /**
     * 判断是否应该开启调试
     * @return 如果为true，则应该进行调试，否则反之
     */
    private boolean isShouldDebug(){
        boolean isShouldDebug = false;
        Intent mIntent = getIntent();
        if (mIntent != null){
            // When an intent exists, it must carry the lanveria_im_infos bundle extra; the debug
            // key defaults to false when absent from that bundle.
            isShouldDebug = mIntent.getBundleExtra("lanveria_im_infos").getBoolean("debug",false);
        }
        return isShouldDebug;
    }

    /**
     * 调试模式开启时开始记录日志
     * @param isOpen
     */
    private void initDebug(boolean isOpen){
        if (isOpen){
            IMDebuger.getInstance().startLogCat(this);
        }
    }


    /**
     * Returns the static instance, which is null before onCreate and after onDestroy.
     */
    public static  BaseActivity getChatContext(){
        return mChatActivity;
    }

    public MyHandler getMyHandler(){
        return mHandler;
    }

    private void initBaseComponent(){

        clientHandle = conversation.getClientHandle();

        String title = getResources().getString(R.string.lanveria_kefu_chat_normal_title);

        adapter = new MessageAdapter(this, title, conversation.getChatTopic(),clientHandle, ChatType.Chat);

        mHelper = new IMFileUploadHelper(this);
        adapter.setFileUploadHelper(mHelper);

        // The no-argument Handler constructor binds to the current thread's looper, here the main
        // thread, so timer tasks that post to it run their UI work there. The activity is held
        // only weakly.
        mHandler = new MyHandler(new WeakReference<Context>(this));

        manager = new IMMenuMessageStatusManager(getApplicationContext());

        // With SSL on, the menu unread counts wait for a security token; onResume skips them while
        // the token is empty and GET_SECURITY_TOKEN triggers them once it arrives.
        boolean isSsl = conversation.getCurrentUserConfig().isSsl();
        if (isSsl){
            getSecurityToken();
        }


    }

    /**
     * Asks the upload helper for a token and parses the JSON reply. A non-empty token field is
     * stored both in the user config and in Constant, then the handler is signalled. An empty
     * token, a parse error or a network error is only logged, and nothing is retried here.
     */
    private void getSecurityToken(){
        if (mHelper != null){
            mHelper.getSecurityToken(new StringCallback() {
                @Override
                public void onResponse(String response) {
                    Log.d(TAG,"getSecretToken onResponse:" + response);
                    try {
                        JSONObject jsonObject = new JSONObject(response);
                        String token = jsonObject.optString("token","");
                        Log.d(TAG,"getSecretToken onResponse token:" + token);
                        if (!"".equals(token)){
                            Log.d(TAG,"getSecretToken success");
                            conversation.getCurrentUserConfig().setSecurity_token(token);
                            Constant.setSecurityAccessToken(token);

                            // Posting to the handler moves the menu refresh off the HTTP callback
                            // onto the main thread, where the badge views are touched.
                            Message msg = mHandler.obtainMessage(GET_SECURITY_TOKEN);
                            msg.sendToTarget();
                        }else {
                            Log.d(TAG,"getSecretToken failed");

                        }
                    } catch (Exception e) {
                        Log.d(TAG,"getSecretToken onResponse exception:" + e.getMessage());

                    }
                }

                @Override
                public void onError(Call call,Exception e) {
                    Log.d(TAG,"getSecretToken onError:" + e);

                }
            });
        }
    }

    // 表情布局
    protected void initEmotionView() {

        // Shows indicators 3 to 5 only; the subclass must have assigned these views before the
        // call.
        img_appkefu_emotionview_pageindicator_imageview_3.setVisibility(View.VISIBLE);
        img_appkefu_emotionview_pageindicator_imageview_4.setVisibility(View.VISIBLE);
        img_appkefu_emotionview_pageindicator_imageview_5.setVisibility(View.VISIBLE);
    }

    public int getLogout_type(){

        // Reads under the same lock that setLogout_type writes under, so a caller never sees a
        // half-updated value.
        synchronized (mutex){
            return logout_type;
        }
    }

    public void setLogout_type(int logout_type){

        synchronized (mutex){
            this.logout_type = logout_type;
        }
    }

    /**
     * Passes position 0 to the adapter, then refreshes the list and ends the pull-to-refresh
     * spinner.
     */
    public void updateAdapterShow(MqttMessage result ) {
        adapter.addMessage(result, 0);
        adapter.notifyDataSetChanged();
        listView.onRefreshComplete();
    }

    /**
     * Adds a page of history. On the first load only, it folds the adapter's newest local messages
     * into the page and appends a split marker, then clears the first-in flag so later pages skip
     * this. The length is read after that step, so it includes the moved messages and the marker
     * and is passed to refreshSeekTo. Example: a page of 10 with addedSize 2 gives 13.
     */
    public void updateAdapterShow(List< MqttMessage > result, int addedSize ) {
        // addedSize 0 skips the merge, but the split line is still appended on the first load.
        if (adapter.getIsfirstIn()){
            if (addedSize != 0){
            reGroupHistoryMessage(result,addedSize);
            }
            addSplitLine(result);
            adapter.setIsFirstIn(false);
        }
        int length = result.size();
        adapter.addMessages(result,0);

        adapter.notifyDataSetChanged();
        adapter.refreshSeekTo(length);
        listView.onRefreshComplete();
        adapter.setUpdate(false);

    }

    /**
     * Moves the first addedSize messages out of the adapter's list into result, then sorts result
     * by message time ascending. size is read once, so callers pass an addedSize no larger than
     * the adapter's count. Example: adapter [a t=50, b t=60], result [x t=10, y t=55], addedSize 1
     * gives adapter [b] and result [x, a, y].
     */
    private void reGroupHistoryMessage(List< MqttMessage > result, int addedSize ){

        //本地消息
        List<MqttMessage> message = adapter.getMessages();
        List<MqttMessage> headMsg = new ArrayList<MqttMessage>();
        int size = message.size();
        for (int index=0;(size > 0 && index < addedSize); index++){
            headMsg.add(message.get(0));
            message.remove(0);
        }
        result.addAll(headMsg);
        // Long.compareTo orders by time without the overflow a subtraction of two long times could
        // cause.
        Collections.sort(result,new Comparator<MqttMessage>() {
            @Override
            public int compare(MqttMessage lhs, MqttMessage rhs) {
                return
                        Long.valueOf(lhs.getMsgTime())
                                .compareTo(
                                        Long.valueOf(rhs.getMsgTime()));
            }
        });
    }

    /**
     * The marker is a received SPLIT message stamped with the current time and appended after the
     * sorted history, so it sits at the end of the page.
     */
    private List< MqttMessage > addSplitLine(List< MqttMessage > list){
        MqttMessage splitLine = new MqttMessage();
        splitLine.setType(Type.SPLIT);
        splitLine.setMsgTime(System.currentTimeMillis());
        splitLine.direct = Direct.RECEIVE;
        list.add(splitLine);
        return list;
    }

    /**
     * Refreshes what the adapter already holds and clears its update flag, without adding
     * messages.
     */
    public void updateAdapterShow( ) {
        adapter.notifyDataSetChanged();
        listView.onRefreshComplete();
        adapter.setUpdate(false);

    }


    public IMFileUploadHelper getFileUploadHelper(){
        return mHelper;
    }

    /**
     * Resets the stored connect-callback flag and arms the delayed login-failed banner before
     * connecting, so a connect that never reports back still shows the banner after the deadline.
     * The whole connect runs only if the status is not already CONNECTING, which stops duplicate
     * attempts.
     */
    private void connectToServer(){
        Log.d(TAG,"--------connectToServer clientHandle="+ clientHandle + ";status=" + conversation.getConversationStatus());

        // False means no connect callback has been recorded yet; mDelayConnectTask tests this flag
        // when it fires.
        IMSharedPreferencesUtils.setConnectCallbackStatus(mChatActivity,false);
        //开启延迟连接
        showDelayConnectedCallbacks();

        if (conversation.getConversationStatus() != ConversationStatus.CONNECTING) {
            conversation.setConversationStatus(ConversationStatus.CONNECTING);
            String clientHandle = conversation.getClientHandle();
            if (clientHandle != null) {
                Connection connection = Connections.getInstance(BaseActivity.this).getConnection(clientHandle);
                boolean isConnected = false;
                if (connection != null){
                    isConnected = connection.getClient().isConnected();
                    Log.d(TAG,"connect to broker successfully isConnected=" + isConnected);
                }

                // An existing live connection is marked DISCONNECTED before the new connect
                // starts.
                if (connection != null && isConnected) {
                    connection.changeConnectionStatus(ConnectionStatus.DISCONNECTED);
                }
            }

            IMqttActionListener mConnectionActionListener = new ActionListener(BaseActivity.this, ActionListener.Action.CONNECT, clientHandle) {
                @Override
                public void connect() {
                    super.connect();
                    Log.d(TAG,"connect to broker successfully Status=" + conversation.getConversationStatus());
                    //当前回话处于连接状态或者断开状态
                    if (conversation.getConversationStatus() == ConversationStatus.CONNECTING
                            || conversation.getConversationStatus() == ConversationStatus.DISCONNECTED){
                        conversation.setConversationStatus(ConversationStatus.CONNECTED);
                        BaseActivity.this.subscribe();
                        dismissNetworkExceptionTip();
                    }
                }

                @Override
                public void connect(Throwable exception) {
                    // On failure the status returns to DISCONNECTED, so a later connectToServer
                    // passes its guard; the flag is reset and the banner deadline is re-armed.
                    conversation.setConversationStatus(ConversationStatus.DISCONNECTED);
                    IMSharedPreferencesUtils.setConnectCallbackStatus(mChatActivity,false);
                    showDelayConnectedCallbacks();
                    super.connect(exception);
                }
            };

            MqttCallbackHandler mCallbackHandler = new MqttCallbackHandler(this);

            conversation.connectToServer(mCallbackHandler,mConnectionActionListener,changeListener);
        }

    }

    /**
     * 该方法用于连接超时后显示异常弹出框，但是延迟操作
     */
    public void showDelayConnectedCallbacks(){
        // Posting the same runnable again does not cancel an earlier posting, so each call can add
        // another pending copy.
        if (mHandler != null){
            mHandler.postDelayed(mDelayConnectTask,DELAY_CONNECT_DEADLINE);
        }
    }

    /**
     * Same runnable as showDelayConnectedCallbacks but with a caller-chosen delay in milliseconds.
     */
    public void showExceptionTips(long delayMills){
        if (mHandler != null){
            mHandler.postDelayed(mDelayConnectTask,delayMills);
        }
    }

    /**
     * 移除延迟connect回调
     */
    public void removeDelayConnectedCallbacks(){
        if (mHandler != null){
            // Handler.removeCallbacks removes every pending posting of this runnable, including
            // repeated ones.
            mHandler.removeCallbacks(mDelayConnectTask);
        }
    }

    /**
     * 处理移除延迟连接回调
     */
    public void handleRemoveDelayConnected(){
        // Acts only the first time after a reset: it sets the flag to true, cancels the pending
        // banner and hides any banner already shown; later calls do nothing until the flag is
        // reset.
        if (!IMSharedPreferencesUtils.obtainConnectCallbackStatus(BaseActivity.this)){
            IMSharedPreferencesUtils.setConnectCallbackStatus(BaseActivity.this,true);
            //移除延迟连接
            removeDelayConnectedCallbacks();

            dismissNetworkExceptionTip();
        }
    }

    /**
     * 移除所有的message和callback
     */
    public void removeAllCallbacks(){
        if (mHandler != null){
            // A null token tells Handler to drop every pending message and runnable, including
            // timer codes already posted and the delayed banner.
            mHandler.removeCallbacksAndMessages(null);
        }
    }

    /**
     * Fires after the deadline and shows the login-failed banner only if no connect callback has
     * set the stored flag to true.
     */
    private Runnable mDelayConnectTask = new Runnable() {
        @Override
        public void run() {
            Log.d(TAG, "--------connect too late isReady="
                    + IMSharedPreferencesUtils.obtainConnectCallbackStatus(mChatActivity));
            //true表示链接好了 false表示未链接，如果返回false，则显示连接过期提示
            if (!IMSharedPreferencesUtils.obtainConnectCallbackStatus(mChatActivity)) {
                showLoginFailedExceptionTip();

            }
        }
    };

    /**
     * The subscribe success callback triggers login, so login is only sent after both connect and
     * subscribe have succeeded.
     */
    private void subscribe() {
        conversation.subscribeToServer(new ActionListener(BaseActivity.this, ActionListener.Action.SUBSCRIBE, clientHandle) {
            @Override
            public void subscribe() {
                login();
            }
        });
    }

    /**
     * 引入shift状态
     */
    public void login(){
        // With no network it only shows a toast; nothing is queued or retried here, though a
        // running poll-login task calls login again every 30 s.
        if (!IMUtils.checkNetState(BaseActivity.this)) {
            String unNetworkTip = getResources().getString(R.string.lanveria_kefu_network_exception_tip);
            Toast.makeText(this, unNetworkTip, Toast.LENGTH_LONG).show();
        }else {
        	ActionType loginType = ActionType.LOGIN;
        	// Sends SHIFT instead of LOGIN when the last login went through the shift path.
        	if (LanveriaConversation.getInstance().isLastLoginWithShift()){
        		 loginType = ActionType.SHIFT;
        	}
            conversation.sendMessage(new LanveriaMessageBundle(loginType, null)  , new ActionListener(BaseActivity.this, ActionListener.Action.PUBLISH, clientHandle) {
                @Override
                public void publish() {
                    Log.d(TAG,"login message");
                }
            });
        }
    }

    /**
     * 引入relogin状态
     */
    public void relogin(){
        // Same network check as login, but always publishes RELOGIN.
        if (!IMUtils.checkNetState(BaseActivity.this)) {
            String unNetworkTip = getResources().getString(R.string.lanveria_kefu_network_exception_tip);
            Toast.makeText(this, unNetworkTip, Toast.LENGTH_LONG).show();
        }else {
            ActionType loginType = ActionType.RELOGIN;

            conversation.sendMessage(new LanveriaMessageBundle(loginType,null), new ActionListener(BaseActivity.this, ActionListener.Action.PUBLISH, clientHandle) {
                @Override
                public void publish() {
                    Log.d(TAG,"relogin message");
                }
            });
        }
    }

    @Override
    protected void onResume() {
        super.onResume();
        Log.d(TAG,"onResume go in");
        mStatus.set(IMGameStatus.STATUS_RESUME);

        // Incremented before the status check, so it reads 1 on the resume that follows onCreate.
        start_times++;

        /**
         * 开始计时
         */
        scheduleSessionTask();


        // In SESSION the banner is hidden and no reconnect is tried. Otherwise, from the second
        // resume on, the existing client reconnects, and any exception, including a missing
        // connection, is only printed.
        if (LanveriaConversation.getInstance(this).getConversationStatus() == ConversationStatus.SESSION){
            //处于会话状态时隐藏异常提示
            dismissNetworkExceptionTip();
        }else {
            if (start_times > 1 ){
                //首次由onCreate 调用connect 方法
                Log.d(TAG,"reconnect to broker");
                try {
                    Connections.getInstance(this).getConnection(clientHandle).getClient().reConnect();
                } catch (Exception e) {
                    e.printStackTrace();
                }
            }
        }

        // Without SSL the unread counts load on every resume. With SSL they load only once a
        // non-empty token is stored; otherwise GET_SECURITY_TOKEN loads them later.
        String security_token = conversation.getCurrentUserConfig().getSecurity_token();
        boolean isSsl = conversation.getCurrentUserConfig().isSsl();
        if (!isSsl){
            showMunuUnreadableMsg();
        }else{
            if (!"".equals(security_token)){
               showMunuUnreadableMsg();
            }
        }
    }

    /**
     * 有几个菜单，就有几个数字判断
     */
    private void showMunuUnreadableMsg(){
        // Each visible menu button gets its own history request: button 1 complaints, button 2
        // reports, button 3 advice. The badge for each response goes back onto the matching
        // button.
        if(btn_appkefu_menubar_menubtn_1 != null && btn_appkefu_menubar_menubtn_1.getVisibility() == View.VISIBLE){

            showMunuComplainUnreadableMsg();
        }

        if(btn_appkefu_menubar_menubtn_2 != null && btn_appkefu_menubar_menubtn_2.getVisibility() == View.VISIBLE){

            showMunuInformUnreadableMsg();
        }

        if(btn_appkefu_menubar_menubtn_3 != null && btn_appkefu_menubar_menubtn_3.getVisibility() == View.VISIBLE){

            showMunuAdviceUnreadableMsg();
        }
    }

    private void showMunuAdviceUnreadableMsg(){
        if (mHelper != null){
           // Requests the same (0, 50) window as the other two menus and tags the callback
           // COMMENT, which places its badge on the third button.
           mHelper.obtainUserAdviceHistroy(0,
                    50,
                    new MyStringCallback(new WeakReference<Activity>(BaseActivity.this), MenuType.COMMENT));
        }
    }

    private void showMunuComplainUnreadableMsg(){
        if (mHelper != null){
           mHelper.obtainUserAppealHistroy(0,50,
                   new MyStringCallback(new WeakReference<Activity>(BaseActivity.this), MenuType.COMPLAIN));
        }
    }

    private void showMunuInformUnreadableMsg(){
        if (mHelper != null){
            mHelper.obtainUserInformHistroy(0,50,
                    new MyStringCallback(new WeakReference<Activity>(BaseActivity.this), MenuType.INFORM));
        }
    }

    @Override
    protected void onPause() {
        Log.d(TAG,"onPause go in");

        // Cancels the Timer before super.onPause, so no timeout or end-session code is posted
        // while the screen is paused; a scheduled poll-login task is dropped with it.
        cancelAllTimeTask();

        super.onPause();

        mStatus.set(IMGameStatus.STATUS_PAUSE);

    }

    @Override
    protected void onStart() {
        super.onStart();
        mStatus.set(IMGameStatus.STATUS_START);
    }

    @Override
    protected void onStop() {
        super.onStop();
        mStatus.set(IMGameStatus.STATUS_STOP);
    }

    /**
     * 回退
     * @param view
     */
    public void back(View view) {

        // When grading applies, the confirm dialog leads to the rating screen and logout waits for
        // its result; otherwise logout runs at once with the current end type.
        boolean isShouldGrade = conversation.isShouldGrade();


        Log.d(TAG,"ready to back isShouldGrade=" + isShouldGrade + ";logout_type=" +logout_type);
        if(isShouldGrade){
            showBackDialog();
        }else{
            logout(getLogout_type());
        }

    }

    @Override
    public void onPageScrollStateChanged(int arg0) {

    }

    @Override
    public void onPageScrolled(int arg0, float arg1, int arg2) {

    }

    @Override
    public void onPageSelected(int arg0) {

    }

    @Override
    public void onClick(View arg0) {

    }

    @Override
    protected void onDestroy() {
        Log.d(TAG,"onDestroy BaseActivity logout");

        mStatus.set(IMGameStatus.STATUS_DESTROY);

        // Each client's resources are unregistered and the connection is marked DISCONNECTED, with
        // the change listener registered before the status change.
        Map<String,Connection> connections =  Connections.getInstance(this).getConnections();
        for (Connection connection:connections.values()){
            connection.getClient().unregisterResources();
            connection.registerChangeListener(changeListener);
            connection.changeConnectionStatus(ConnectionStatus.DISCONNECTED);
        }

        cancelPollLoginTask();

        cancelAllTimeTask();

        IMDebuger.getInstance().stopLogCat();

        // Clears pending handler work, including a queued banner or timer code, before the static
        // and instance references are nulled below.
        removeAllCallbacks();

        // Nulls the static instance and Connections, and sets adapter and mStatus to null; late
        // HTTP callbacks see mStatus null and return early.
        mChatActivity = null;
        Connections.setInstance(null);
        adapter = null;
        mStatus = null;
        super.onDestroy();
    }

    /**
     * Resets the connect-callback flag, then publishes LOGOUT only when a connection exists and is
     * connected, the status level is at least that of CONNECTED, and the device is online. In
     * every other case the conversation is released directly without a publish.
     */
    public void logout(int type){

        ConversationStatus status  =conversation.getConversationStatus();

        Log.d(TAG,"logout disconnect status=" + status + ";context=" + this);

        IMSharedPreferencesUtils.setConnectCallbackStatus(this,false);
        final String clientHandle = conversation.getClientHandle();
        Connection c = Connections.getInstance(this).getConnection(clientHandle);
        Log.d(TAG,"logout ：go in isConnected="+(c !=null ? c.isConnected():"connection is null") + ";isOnline="+NetworkUtils.isOnline(this));
        if (c != null && c.isConnected() && (!c.isConnected() || status.getLevel() >= ConversationStatus.CONNECTED.getLevel())
                && NetworkUtils.isOnline(mChatActivity)) {

            Bundle data = new Bundle();
            // The end type travels in the LOGOUT bundle, so the rating result or the timeout type
            // reaches the server.
            data.putInt(Constant.LOGOUT_END_TYPE,type);

            // When the publish completes, the client disconnects; the disconnect callback then
            // releases the conversation unless the status captured at the start of logout was
            // FINSHED.
            conversation.sendMessage(new LanveriaMessageBundle(ActionType.LOGOUT,data), new ActionListener(BaseActivity.this, ActionListener.Action.PUBLISH, clientHandle) {
                @Override
                public void disconnect() {

                    Log.d(TAG,"logout disconnect");

                    /**
                     * 如果客服没有主动结束的话
                     */
                    if (status != LanveriaConversation.ConversationStatus.FINSHED){

                        conversation.release();
                    }
                }

                @Override
                public void publish() {
                    Log.d(TAG,"logout message");
                    conversation.disConnectToServer();
                }
            });
        } else {
            conversation.release();
        }
    }


	/**
	 * true calls toggleSoftInput, which flips the keyboard rather than forcing it open. false
	 * hides it using the focused view's window token, so the context must be a BaseActivity that
	 * has a focused view.
	 */
	public void showSysSoftKeybord(Context context, boolean isShowKeyboard) {
		InputMethodManager localInputMethodManager = (InputMethodManager) context.getSystemService(Context.INPUT_METHOD_SERVICE);
		if (localInputMethodManager != null) {

			if (isShowKeyboard) {
				localInputMethodManager.toggleSoftInput(0, InputMethodManager.HIDE_NOT_ALWAYS);
			} else {
                localInputMethodManager.hideSoftInputFromWindow(((BaseActivity)context).getCurrentFocus().getWindowToken(),0);
			}
		}
	}

    @Override
    public void onItemClick(AdapterView<?> parent, View view, int position,
            long id) {

    }


    /**
     * 获取listview进行一些操作
     * @return
     */
    public ListView getListView(){
        return listView;
    }


    /**
     * When laid out, the height is the top of the line after the last one, plus the compound top
     * and bottom padding. Example: 3 lines ending at 60 px with 8 px padding on each side gives
     * 76. Before layout exists it falls back to the view's current height.
     */
    protected int getRealHeight(TextView mComplainReplyTxt) {

        Layout layout = mComplainReplyTxt.getLayout();
        int desired = 0;
        if (layout != null) {
            desired = layout.getLineTop(mComplainReplyTxt.getLineCount());
        } else {
            return mComplainReplyTxt.getHeight();
        }

        int padding = mComplainReplyTxt.getCompoundPaddingTop()
                + mComplainReplyTxt.getCompoundPaddingBottom();
        return desired + padding;
    }

    public String paddingRole(){
        return null;
    };

    @Override
    public boolean onTouch(View paramView, MotionEvent paramMotionEvent) {
        return false;
    }


    public MessageAdapter getAdapter(){
        return adapter;
    }

    /**
     * 回退的时候，点击确定，跳转到评价页面
     */
    protected void showBackDialog() {

        // Confirming opens the rating screen; the null cancel listener leaves the user on the chat
        // screen.
        DialogUtils.showDialog(this,  getResources().getString(R.string.lanveria_kefu_back_dialog_tips), new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                jumpToTMRate();
            }
        }, null);
    }

    public void jumpToTMRate(){
        // Started for a result so that onActivityResult can log out with the end type the rating
        // screen returns.
        Intent rateIntent = new Intent(BaseActivity.this,IMRateActivity.class);
        rateIntent.putExtra(Constant.LOGOUT_END_TYPE, getLogout_type());
        startActivityForResult(rateIntent, REQUEST_CODE_TO_RATE);
    }



    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        Log.e(TAG, "onActivityResult resultCode = " + resultCode + " data:" + data);

        // The literal 1 is used when the rating screen returns no intent; otherwise the returned
        // extra is used, defaulting to LOGOUT_TYPE_USER.
        int end_type = 1;

        if (data != null){
             end_type = data.getIntExtra(Constant.LOGOUT_END_TYPE, Constant.LOGOUT_TYPE_USER);
        }

        // Both the completed-rating and cancelled-rating codes end in logout, so closing the
        // rating screen always leaves the session.
        if (requestCode == BaseActivity.REQUEST_CODE_TO_RATE || requestCode == BaseActivity.REQUEST_CODE_TO_RATE_CANCEL){
            logout(end_type);
        }

    }

    /**
     * Only human-service sessions are timed. Old tasks are cancelled and purged before new ones
     * are made, so repeated resumes never stack countdowns. Each task posts a code to mHandler
     * instead of touching views from the Timer thread.
     */
    public void scheduleSessionTask(){
        Log.d(TAG,"scheduleSessionTask");
        if (conversation.isHumanService()) {

            if (mTimer == null){
                mTimer = new Timer(true);
            }

            if (mTimeoutTask != null){
                mTimeoutTask.cancel();
            }

            if (mEndSessionTask != null){
                mEndSessionTask.cancel();
            }
            // purge removes the cancelled tasks from the Timer's queue so they are not kept until
            // their original due time.
            mTimer.purge();

            mTimeoutTask = null;
            mEndSessionTask = null;

            mTimeoutTask = new TimerTask() {
                @Override
                public void run() {
                    Message msg = mHandler.obtainMessage(TIMEOUT_HINT);
                    msg.sendToTarget();
                }
            };

            mEndSessionTask = new TimerTask() {
                @Override
                public void run() {
                    Message msg = mHandler.obtainMessage(END_SESSION);
                    msg.sendToTarget();
                }
            };

            // One-shot schedules: the hint fires once at 3 minutes and the end-session code once
            // at 5 minutes.
            mTimer.schedule(mTimeoutTask, DELAY_TIMEOUT);
            mTimer.schedule(mEndSessionTask, DELAY_END_SESSION);
        }
    }

    /**
     * Cancelling the Timer stops every task on it, including poll-login, even though
     * mPollLoginTask is not cleared here.
     */
    public void cancelAllTimeTask(){
        if (mTimer != null){
            mTimer.cancel();
            mTimer = null;
        }

        if (mTimeoutTask != null){
            mTimeoutTask.cancel();
            mTimeoutTask = null;
        }

        if (mEndSessionTask != null){
            mEndSessionTask.cancel();
            mEndSessionTask = null;
        }
    }

    /**
     * Shares mTimer with the session tasks and replaces any earlier poll task, so only one poll
     * runs at a time.
     */
    public void schedulePollLoginTask(){

        if (mTimer == null){
            mTimer = new Timer(true);
        }
        if (mPollLoginTask != null){
            mPollLoginTask.cancel();
        }
        mTimer.purge();
        mPollLoginTask = null;
        mPollLoginTask = new TimerTask() {
            @Override
            public void run() {
                Message msg = mHandler.obtainMessage(POLL_LOGIN);
                msg.sendToTarget();
            }
        };

        // Repeats at a fixed delay: the first login retry comes after 30 s and then every 30 s
        // until cancelled or the Timer is cancelled.
        mTimer.schedule(mPollLoginTask, DELAY_POLL_LOGIN,DELAY_POLL_LOGIN);
    }

    /**
     * Cancels only the poll task; the Timer and the session tasks keep running.
     */
    public void cancelPollLoginTask(){
        if (mPollLoginTask != null){
            mPollLoginTask.cancel();
            mPollLoginTask = null;
        }
    }

    /**
     * Opens the comments screen with the third menu item's title and a type of vip or normal,
     * taken from the conversation.
     */
    public void jumpToOnlineMessage(){
        Intent mCommentIntent = new Intent(BaseActivity.this,LanveriaKefuCommentsActivity.class);
        mCommentIntent.putExtra("m_menu_title_name",getResources().getString(R.string.lanveria_kefu_menu_bar_item3));
        String type = "normal";
        if (conversation.isVIP()){
            type = "vip";
        }
        mCommentIntent.putExtra("m_menu_activity_type",type);
        startActivity(mCommentIntent);
    }

    /*********
     * 显示网络异常
     **********/
    @Deprecated
    public void showNetworkExceptionTip(){
        Log.d(TAG,"showNetworkExceptionTip");
        String networkTip = getResources().getString(R.string.lanveria_kefu_network_exception_tip);
        showExceptionTip(networkTip,"");
    }

    /**
     * 显示连接失败
     */
    private void showLoginFailedExceptionTip(){
        // The keyword string becomes the clickable part of the failure message; tapping it dials
        // it through HintClickSpan.
        Log.d(TAG,"showLoginFailedExceptionTip");
        String loginFailed = getResources().getString(R.string.lanveria_kefy_mqtt_login_failed);
        String loginFailedKeyword = getResources().getString(R.string.lanveria_kefy_mqtt_login_failed_keyword);

        showExceptionTip(loginFailed,loginFailedKeyword);

    }

    /**
     * Hides the current banner, then shows msg. When keyword is non-empty and found, the text
     * shown is the part of msg before the keyword, two non-breaking spaces and the keyword as a
     * clickable span; text after the keyword is not shown. Example: msg "ABC KW tail", keyword
     * "KW": start 4, end 6, shown "ABC " + nbsp nbsp + "KW".
     */
    private void showExceptionTip(String msg,String keyword){
        Log.d(TAG,"showNetworkExceptionTip msg=" + msg + ";keyword=" + keyword);
        dismissNetworkExceptionTip();

        Spanned spanned = null;
        if (!TextUtils.isEmpty(keyword)){
            int start = msg.indexOf(keyword);
            int end = start + keyword.length();

            if (start < end) {
                SpannableStringBuilder builder = new SpannableStringBuilder();
                SpannableString spannableString = new SpannableString(keyword);

                String header = msg.substring(0, start);
                HintClickSpan clickSpan = new HintClickSpan(this, keyword);

                spannableString.setSpan(clickSpan, 0, keyword.length(), Spannable.SPAN_INCLUSIVE_INCLUSIVE);
                builder.append(spannableString);

                // Html.fromHtml turns the two entities into non-breaking spaces, so the gap before
                // the link is not collapsed or wrapped.
                Spanned spantop = Html.fromHtml("&nbsp;&nbsp;");
                spanned = (Spanned) TextUtils.concat(header, spantop, builder);

            }
        }

        // The banner is looked up in the window on each call; if the layout has no such view, the
        // call does nothing.
        View view = getWindow().findViewById(R.id.lanveria_kefu_ll_network_exception_tip);
        if(view != null){
            view.setVisibility(View.VISIBLE);
            TextView  mTxtView = (TextView) view.findViewById(R.id.lanveria_kefu_tv_network_exception_tip);

            if (spanned != null){
                mTxtView.setText(spanned);
                // LinkMovementMethod is what routes taps to the ClickableSpan; without it the
                // keyword would show but not react.
                mTxtView.setMovementMethod(LinkMovementMethod.getInstance());
            }else{
                mTxtView.setText(msg);
            }
        }

    }

    /**
     * Shows a ready-made spannable without hiding first or setting a movement method, so spans in
     * msg that need taps do not receive them.
     */
    @Deprecated
    public void showExceptionTip(Spannable msg){
        Log.d(TAG,"showNetworkExceptionTip msg=" + msg);
        View view = getWindow().findViewById(R.id.lanveria_kefu_ll_network_exception_tip);
        if(view != null){
            view.setVisibility(View.VISIBLE);
            TextView  mTxtView = (TextView) view.findViewById(R.id.lanveria_kefu_tv_network_exception_tip);
            mTxtView.setText(msg);
        }

    }

    /**
     *隐藏视图
     */
    public void dismissNetworkExceptionTip(){
        // Safe to call before the banner exists; a missing view is ignored.
        View view = getWindow().findViewById(R.id.lanveria_kefu_ll_network_exception_tip);
        Log.d(TAG,"dismissNetworkExceptionTip view=" + view);

        if(view != null){
            view.setVisibility(View.GONE);
        }
    }

    /**
     * These getters each return a fixed resource string for the picker dialogs of the report and
     * comment screens.
     */
    public String getCheatTypeString(){
        return  getResources().getString(R.string.lanveria_kefu_picker_dialog_inform_type1);
    }

    public String getAdvertisementTypeString(){
        return  getResources().getString(R.string.lanveria_kefu_picker_dialog_inform_type2);
    }

    public String getProfiteeringTypeString(){
        return  getResources().getString(R.string.lanveria_kefu_picker_dialog_inform_type3);
    }

    public String getMakeTroubleTypeString(){
        return  getResources().getString(R.string.lanveria_kefu_picker_dialog_inform_type4);
    }

    public String getInelegancyTypeString(){
        return  getResources().getString(R.string.lanveria_kefu_picker_dialog_inform_type5);
    }

    public String getInformOtherTypeString(){
        return  getResources().getString(R.string.lanveria_kefu_picker_inform_type_describle);
    }


    public String getLoginTypeString(){
        return  getResources().getString(R.string.lanveria_kefu_picker_dialog_comment_type1);
    }

    public String getPayTypeString(){
        return  getResources().getString(R.string.lanveria_kefu_picker_dialog_comment_type2);
    }

    public String getFaultTypeString(){
        return  getResources().getString(R.string.lanveria_kefu_picker_dialog_comment_type3);
    }

    public String getGameTypeString(){
        return  getResources().getString(R.string.lanveria_kefu_picker_dialog_comment_type4);
    }

    public String getOtherTypeString(){
        return  getResources().getString(R.string.lanveria_kefu_picker_dialog_comment_type5);
    }

    public String getHintString(){
        return   getResources().getString(R.string.lanveria_kefu_commemnt_type_hints);
    }


    /**
     * Registered with the conversation during connect and with every connection in onDestroy. Only
     * events named connectionStatus pass the check, and their handling is posted to the UI thread.
     */
    private class ChangeListener implements PropertyChangeListener{

        @Override
        public void propertyChange(PropertyChangeEvent event) {
            if (event.getPropertyName().equals("connectionStatus")){

                BaseActivity.this.runOnUiThread(new Runnable() {
                    @Override
                    public void run() {

                    }
                });
            }
        }
    }

    /**
     * Parses one history response for the menu type it was built with and shows or hides that
     * menu's badge. The activity is held weakly so a slow request does not keep a finished screen
     * alive.
     */
    class MyStringCallback extends StringCallback {
        private WeakReference<Activity> context;
        private MenuType type;

        public MyStringCallback(WeakReference<Activity> context, MenuType type) {
            this.context = context;
            this.type = type;

        }

        @Override
        public void onResponse(String arg0) {
            // Drops the response when the activity has been collected, mStatus was nulled in
            // onDestroy, or the shared game status reads DESTROY, so no badge is touched on a dead
            // screen.
            if (context.get() == null || mStatus == null
                    || (IMGameStatus.get() == IMGameStatus.STATUS_DESTROY)) {
              Log.d(TAG, type + ":------------MyStringCallback activity dismiss ="
                      + context.get() + ";mStatus=" + (mStatus == null ? "statu is null"
                      : IMGameStatus.get()));
                return;
            }
            JSONObject response = null;
            try {
                if (!TextUtils.isEmpty(arg0)) {
                    response = new JSONObject(arg0);
                    // Only code 0 with a non-empty data array updates badges. Any other code, an
                    // empty string or an empty array leaves the current badge state unchanged.
                    int code = response.optInt("code", -1);
                    if (code == 0) {
                        JSONArray data = response.optJSONArray("data");
                        if (data != null) {
                            int len = data.length();
                            if (len > 0) {
                                List< Map< Pair< Integer, String >, Boolean > > repliedMsgs = new ArrayList<>();
                                Map< Integer, Integer > repliesNumMap = new HashMap<>();
                                for (int i = 0; i < len; i++) {
                                    // Each entry is parsed in its own try block, so one malformed
                                    // entry is skipped while the rest still count.
                                    try {
                                        JSONObject jobj = data.optJSONObject(i);
                                        int id = jobj.optInt("id");
                                        String reply = jobj.optString("reply");
                                        // An empty reply is replaced with a default resource
                                        // string before it is used as part of the map key.
                                        if (TextUtils.isEmpty(reply)) {
                                            reply =
                                                    getString(R.string
                                                            .lanveria_kefy_mqtt_menu_replay_default);
                                        }
                                        JSONArray replies = jobj.optJSONArray("replies");
                                        int repliesNums = 0;
                                        // Every entry starts as {(id, reply) -> false} with 0
                                        // replies. When the entry has replies, the manager's
                                        // history result replaces the map and the count becomes
                                        // the array length. Example: id 7 with 3 replies records 7
                                        // -> 3 in repliesNumMap.
                                        Map< Pair< Integer, String >, Boolean > repliesMap = new HashMap<>();
                                        repliesMap.put(new Pair<>(id, reply), false);
                                        repliesNumMap.put(id, repliesNums);
                                        if (replies != null) {
                                            // 计算已读消息
                                            repliesNums = replies.length();
                                            if (repliesNums > 0) {
                                                repliesMap = manager.getCommentHistoryMsg(repliesNums, replies, true);
                                                Log.d(TAG, "get lastReply: " + repliesMap.toString());
                                            }
                                            repliesNumMap.put(id, repliesNums);
                                        }
                                        repliedMsgs.add(repliesMap);
                                    } catch (Exception e) {
                                        e.printStackTrace();
                                    }

                                }
                                // The manager compares these per-entry maps and counts for this
                                // menu type; any count above zero shows a badge and zero hides it.
                                int unreadableNums = manager.getCommentUnreadableNums(type, repliedMsgs, repliesNumMap);
                                Log.d(TAG, type + ":----------baseActivity unreadadbleNums=" + unreadableNums);
                                if (unreadableNums > 0) {
                                    // One right padding for all three badges: half of button 2's
                                    // width minus two 15 sp and one 5 dp. Example: at 3x density
                                    // with a 300 px button, 150 - 90 - 15 = 45 px.
                                    int right = btn_appkefu_menubar_menubtn_2.getWidth()/2 - DensityUtil.sp2px(mChatActivity, 15) * 2 - DensityUtil.dip2px(mChatActivity, 5);
                                    switch (type) {
                                        case INFORM:
                                            // Badges are created lazily on first use and then
                                            // reused. The count -1 is passed unchanged to
                                            // setBadgeCount.
                                            if (mInformBadgeView == null) {
                                                mInformBadgeView = new BadgeView(mChatActivity);
                                                mInformBadgeView.setTargetView(btn_appkefu_menubar_menubtn_2);
                                            }
                                            mInformBadgeView.setBadgeCount(-1).setPaddingRight(right).
                              setPaddingTop(DensityUtil.dip2px(mChatActivity, 10)).setShow(true);
                                            break;
                                        case COMMENT:
                                            if (mAdviceBadgeView == null) {
                                                mAdviceBadgeView = new BadgeView(mChatActivity);
                                                mAdviceBadgeView.setTargetView(btn_appkefu_menubar_menubtn_3);
                                            }
                                            mAdviceBadgeView.setBadgeCount(-1).setPaddingRight(right).
                              setPaddingTop(DensityUtil.dip2px(mChatActivity, 10)).setShow(true);
                                            break;
                                        case COMPLAIN:
                                            if (mComplainBadgeView == null) {
                                                mComplainBadgeView = new BadgeView(mChatActivity);
                                                mComplainBadgeView.setTargetView(btn_appkefu_menubar_menubtn_1);
                                            }
                                            mComplainBadgeView.setBadgeCount(-1).setPaddingRight(right).
                              setPaddingTop(DensityUtil.dip2px(mChatActivity, 10)).setShow(true);
                                            break;
                                        default:
                                            break;
                                    }
                                } else {
                                    switch (type) {
                                        case INFORM:
                                            if (mInformBadgeView != null
                                                    && mInformBadgeView.isShow()) {
                                                mInformBadgeView.setShow(false);
                                            }
                                            break;
                                        case COMMENT:
                                            if (mAdviceBadgeView != null && mAdviceBadgeView.isShow()) {
                                                mAdviceBadgeView.setShow(false);
                                            }
                                            break;
                                        case COMPLAIN:
                                            if (mComplainBadgeView != null
                                                    && mComplainBadgeView.isShow()) {
                                                mComplainBadgeView.setShow(false);
                                            }
                                            break;
                                        default:
                                            break;
                                    }
                                }
                            }
                        }
                    }
                }
            } catch (JSONException e) {
                e.printStackTrace();
            }

        }

        @Override
        public void onError(Call arg0, Exception arg1) {
            Log.e(TAG, type + ":----------baseActivity  failed." + arg1.getMessage());
            arg1.printStackTrace();
        }
    }


    /**
     * 带有弱应用的Handler
     */
    public class MyHandler extends Handler {

        private  WeakReference<Context> context;

        public MyHandler(WeakReference<Context> context){
             this.context = context;
        }


        @Override
        public void handleMessage(Message paramMessage) {
            Log.d(TAG, "---------------handler handleMessage msg=" + paramMessage.what
                    + ";context=" + context.get());
            // Messages that arrive after the activity has been collected are ignored.
            if (context.get() == null) {
                return;
            }
            MqttMessage mqttMessage;
            String hintContent;
            switch (paramMessage.what) {
                // Adds a received text message stamped now, without changing the session or
                // logging out.
                case TIMEOUT_HINT:
                    mqttMessage = new MqttMessage();
                    mqttMessage.setType(Type.TXT);
                    mqttMessage.setMsgTime(System.currentTimeMillis());
                    mqttMessage.direct = Direct.RECEIVE;
                    hintContent = getResources().getString(R.string.lanveria_kefu_hint_timeout);
                    mqttMessage.setTextMessageBody(hintContent);
                    adapter.addMessage(mqttMessage);
                    adapter.notifyDataSetChanged();
                    break;
                // Adds the end-session notice, records the timeout end type, stops voice playback
                // on a VipChatActivity, then leaves the way back does: the rating screen when
                // grading applies, otherwise a direct logout.
                case END_SESSION:
                    mqttMessage = new MqttMessage();
                    mqttMessage.setType(Type.TXT);
                    mqttMessage.setMsgTime(System.currentTimeMillis());
                    mqttMessage.direct = Direct.RECEIVE;
                    hintContent = getResources().getString(R.string.lanveria_kefu_hint_end_session);
                    mqttMessage.setTextMessageBody(hintContent);
                    adapter.addMessage(mqttMessage);
                    adapter.notifyDataSetChanged();
                    // Set before leaving, so both jumpToTMRate and logout carry the timeout type.
                    setLogout_type(Constant.LOGOUT_TYPE_TIMEOUT);

                    if (mChatActivity instanceof VipChatActivity){
                        ((VipChatActivity)mChatActivity).stopCurrentVoicePlay();
                    }


                    boolean isShouldGrade = conversation.isShouldGrade();


                    Log.d(TAG, "timeout ready to back isShouldGrade=" + isShouldGrade
                            + ";logout_type=" + logout_type);
                    if (isShouldGrade) {
                        jumpToTMRate();
                    } else {
                        logout(getLogout_type());
                    }
                    break;
                // Each tick of the poll timer sends another login publish.
                case POLL_LOGIN:
                    login();
                    break;
                // Posted from getSecurityToken once a token is stored, so the menu counts load on
                // the main thread.
                case GET_SECURITY_TOKEN:
                    showMunuUnreadableMsg();
                    break;
                // Shows the same banner as mDelayConnectTask when this code is posted.
                case CONNECT_DEADLINE:
                    showLoginFailedExceptionTip();
                    break;
                default:
                    break;
            }

        }
    }

    /**
     * 用于点击拨打电话的Span
     */
    private class HintClickSpan extends ClickableSpan {

        private Context context;
        private String phoneNumber;

        public HintClickSpan(Context context, String phoneNumber) {
            this.context = context;
            this.phoneNumber = phoneNumber;
        }

        @Override
        public void onClick(View widget) {

            Log.d(TAG, "--------------updateDrawState  onClick");
            // Opens the dialer with tel: plus the keyword, so the keyword must be a dialable
            // number for this to work.
            Intent intent = new Intent(Intent.ACTION_DIAL, Uri.parse("tel:" + phoneNumber));
            // NEW_TASK lets the dial intent start even when the context is not an Activity.
            intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
            startActivity(intent);
        }

        @Override
        public void updateDrawState(TextPaint ds) {

            Log.d(TAG, "--------------updateDrawState");
            super.updateDrawState(ds);
            // The color is read from the context's resources on every draw.
            ds.setColor(context.getResources().getColor(R.color.lanveria_kefu_robot_msg_normal));
            ds.setUnderlineText(false);
            ds.clearShadowLayer();
        }

    }


}
