/*
 * Backs a chat ListView with a list of MqttMessage objects and turns each into a row that depends
 * on the message's type and direction. getView inflates or reuses a row, caches its subviews in a
 * ViewHolder, and hands it to a per-type handler. Those handlers also start sending: a sent
 * message with no known status is stored in the local message table, given a 30-second timeout and
 * published through the conversation, and the publish callbacks update both the row and the stored
 * record. Older history is paged first from the local table through rowIndexArray and then from
 * the network. The class also handles voice playback on one shared MediaPlayer, builds robot-menu
 * rows whose clicks send replies, and queues list refreshes through a Handler.
 */
package com.lanveria.customer.service.main;

import android.Manifest;
import android.annotation.SuppressLint;
import android.app.Activity;
import android.content.ClipData;
import android.content.ClipboardManager;
import android.content.Context;
import android.content.Intent;
import android.content.res.ColorStateList;
import android.content.res.Resources;
import android.database.sqlite.SQLiteDatabase;
import android.graphics.BitmapFactory;
import android.graphics.Paint;
import android.graphics.drawable.AnimationDrawable;
import android.graphics.drawable.ColorDrawable;
import android.media.MediaPlayer;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Handler;
import android.text.Html;
import android.text.Spannable;
import android.text.SpannableString;
import android.text.SpannableStringBuilder;
import android.text.Spanned;
import android.text.TextPaint;
import android.text.TextUtils;
import android.text.method.LinkMovementMethod;
import android.text.style.ClickableSpan;
import android.text.style.ForegroundColorSpan;
import android.util.Log;
import android.util.SparseArray;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.PopupWindow;
import android.widget.ProgressBar;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.lanveria.customer.service.R;
import com.lanveria.customer.service.activity.BaseActivity;
import com.lanveria.customer.service.activity.LanveriaImageBrowser;
import com.lanveria.customer.service.client.mqttv3.MqttMessage;
import com.lanveria.customer.service.client.mqttv3.MqttMessage.Direct;
import com.lanveria.customer.service.client.mqttv3.MqttMessage.Status;
import com.lanveria.customer.service.client.mqttv3.MqttMessage.Type;
import com.lanveria.customer.service.domain.BoyimProto;
import com.lanveria.customer.service.domain.DaoMaster;
import com.lanveria.customer.service.domain.DaoSession;
import com.lanveria.customer.service.domain.Message;
import com.lanveria.customer.service.domain.MessageDao;
import com.lanveria.customer.service.okhttp.OkHttpUtils;
import com.lanveria.customer.service.okhttp.callback.FileCallBack;
import com.lanveria.customer.service.utils.DateUtils;
import com.lanveria.customer.service.utils.DensityUtil;
import com.lanveria.customer.service.utils.DialogUtils;
import com.lanveria.customer.service.utils.IMFileUploadHelper;
import com.lanveria.customer.service.utils.IMImageUtils;
import com.lanveria.customer.service.utils.IMPermissionUtils;
import com.lanveria.customer.service.utils.IMUtils;
import com.lanveria.customer.service.utils.KFEmotionMaps;
import com.lanveria.customer.service.utils.MessageUtil;
import com.lanveria.customer.service.utils.UserUtils;
import com.squareup.picasso.Picasso;

import java.io.File;
import java.lang.ref.WeakReference;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.Date;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Hashtable;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.Timer;
import java.util.TimerTask;

import okhttp3.Call;
import okhttp3.Request;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;
import org.xmlpull.v1.XmlPullParser;

/**
 * Serves as the MediaPlayer error listener for voice playback and as the long-click listener for
 * text and robot-menu bubbles, which opens the copy menu.
 */
public class MessageAdapter extends BaseAdapter implements MediaPlayer.OnErrorListener,View.OnLongClickListener{
	
	private static final String TAG ="MessageAdapter";
	/**
	 * Static, so the value is shared by every adapter instance. It is set in onPrepared and
	 * cleared in stopPlayVoice, and a voice click reads it to decide whether playback must be
	 * stopped first.
	 */
	public static boolean isPlaying = false;
	/**
	 * Set when playback finishes naturally and reset at the start of each play. isCurrentFrame
	 * reads it to decide whether a repeated click on the same row counts toward its toggle.
	 */
	public static boolean isCompletedPlay = false;
	
	/**
	 * Row view types from 0 to 17, in sent/received pairs. They must stay below getViewTypeCount
	 * (18) so ListView can recycle rows by type.
	 */
	private static final int MESSAGE_TYPE_RECV_TXT = 0;
	private static final int MESSAGE_TYPE_SENT_TXT = 1;
	private static final int MESSAGE_TYPE_SENT_IMAGE = 2;
	private static final int MESSAGE_TYPE_SENT_LOCATION = 3;
	private static final int MESSAGE_TYPE_RECV_LOCATION = 4;
	private static final int MESSAGE_TYPE_RECV_IMAGE = 5;
	private static final int MESSAGE_TYPE_SENT_VOICE = 6;
    private static final int MESSAGE_TYPE_RECV_VOICE = 7;
    private static final int MESSAGE_TYPE_SENT_VIDEO = 8;
    private static final int MESSAGE_TYPE_RECV_VIDEO = 9;
    private static final int MESSAGE_TYPE_SENT_FILE = 10;
    private static final int MESSAGE_TYPE_RECV_FILE = 11;
    private static final int MESSAGE_TYPE_SENT_VOICE_CALL = 12;
    private static final int MESSAGE_TYPE_RECV_VOICE_CALL = 13;
    private static final int MESSAGE_TYPE_SENT_VIDEO_CALL = 14;
    private static final int MESSAGE_TYPE_RECV_VIDEO_CALL = 15;
    private static final int MESSAGE_TYPE_SENT_ROBOT_MENU = 16;
    private static final int MESSAGE_TYPE_RECV_ROBOT_MENU = 17;
	/**
	 * These are the what codes for MyHandler. They are queued in order, so a refresh sent before a
	 * selection is handled first.
	 */
	private static final int HANDLER_MESSAGE_REFRESH_LIST = 0;
	private static final int HANDLER_MESSAGE_SELECT_LAST = 1;
	private static final int HANDLER_MESSAGE_SEEK_TO = 2;
	/**
	 * Time in milliseconds (30 s) before a publish with no callback is marked FAIL by
	 * scheduleMessageTask.
	 */
	private static final long DELAY_TIMEOUT = 30000;
	/**
	 * Number of local-database rows read per history page by the no-argument
	 * loadHistoryMeassageFromDB.
	 */
	private static final int PAGE_SIZE = 20;
	/**
	 * Static, so it is shared across adapters. It holds the list position of the last clicked
	 * voice row; -1 means no row has been clicked yet.
	 */
	private static int preClickedPosition = -1;
	/**
	 * Counts repeated clicks on the same voice row. isCurrentFrame uses its parity to toggle
	 * between stopping and replaying.
	 */
	private static int itemSameClickedCount = 0;
	
	public static final String VOICE_DIR = "chat/audio/";
	public static final String IMAGE_DIR = "chat/image/";
	public static final String VIDEO_DIR = "chat/video";

	private LayoutInflater inflater;
	private Activity activity;
	private MessageDao messageDao;
	
	private String currentUserIdentity;
	protected LanveriaConversation conversation;
	private String clientHandle;
	private String topic;
	private String username;
	private boolean timeOrder;
	/**
	 * Backing list, where a row's list position is its index. The add methods recreate it when it
	 * is null, and getCount treats null as empty.
	 */
	List<MqttMessage> messages = null;
	
	private Timer mTimer;
	private AnimationDrawable voiceAnimation = null;
	private MediaPlayer mMediaPlayer;
	private BaseActivity context;
	private ClipboardManager mClipboard;
	protected PopupWindow mPopMenu;
	protected PopupWindow mUserInfoMenu;
	protected IMFileUploadHelper mHelper;
	protected String msgStartTime;
	private boolean isFirstIn = true;
	private Map<String,Timer> timers = new Hashtable<String, Timer>();
	/**
	 * Stays true while local-database pages remain. Once it is false, history loads go to the
	 * network.
	 */
	private boolean hasMore = true;
	/**
	 * Blocks overlapping loadHistoryMeassage calls. It is set before a load starts and cleared in
	 * the database task's onPostExecute.
	 */
	private boolean isUpdate;
	/**
	 * Number of rowIndexArray entries already returned by earlier database pages. It goes back to
	 * 0 when the last page has been read.
	 */
	private int messageIndex = 0;
	private SQLiteDatabase db;
	private DaoMaster daoMaster;
	private DaoSession daoSession;
	/**
	 * Maps a zero-based index to a message row id, filled once by loadCurrentUserRecord in the
	 * constructor. Rows stored later are not added to it.
	 */
	private SparseArray<Long> rowIndexArray = new SparseArray<Long>();
	/**
	 * The message and row holder of the voice clip now playing. A voice click stops it before
	 * starting another one.
	 */
	private MqttMessage currentPlayingMessage;
	private ViewHolder currentPlayingHolder;
	/**
	 * The message whose bubble was last long-clicked. The copy button reads it when pressed.
	 */
	private MqttMessage mSelectedMsg;
	/**
	 * Created with the no-argument Handler constructor, so it posts to the looper of the
	 * constructing thread. Queued refreshes therefore run on that thread.
	 */
	Handler handler = new MyHandler(this);
	/**
	 * Holds at most one pending timeout per message, keyed by the message object.
	 * cancelMessgaeTask cancels a task but leaves its entry in the map.
	 */
	private Map<MqttMessage, TimerTask> mTimeoutTask = new HashMap<MqttMessage,TimerTask>();
	/**
	 * Records each message whose file download has started. Because add() returns false for a
	 * message already in the set, and nothing here removes entries, repeated binds start at most
	 * one download per message.
	 */
	private Set<MqttMessage> mDownloadingFiles = new HashSet<MqttMessage>();

	private MqttMessage.ChatType chatType;

	/**
	 * Caches a row's subviews. Which fields getView fills depends on the message type, and the
	 * rest stay null. tv is typed View because voice rows store a RelativeLayout bubble there.
	 */
	public static class ViewHolder{
		ImageView iv;
		View tv;
		ProgressBar pb;
		ImageView staus_iv;
		ImageView iv_avatar;
		LinearLayout container_status_btn;
		LinearLayout tvList;
		TextView tvTitle;
		LinearLayout ll_container;
		TextView tv_usernick;
		ImageView playBtn;
		TextView timeLength;
		TextView size;
		TextView tv_file_name;
		TextView tv_file_size;
		TextView tv_file_download_state;
		ImageView iv_read_status;
		TextView tv_ack;
		TextView tv_delivered;
	}

	/**
	 * The context must be an Activity because of the cast below, and should be a BaseActivity;
	 * otherwise this.context stays null while later methods use it.
	 */
	public MessageAdapter(Context context, String username, String topic, String clientHandle,MqttMessage.ChatType chatType) {
		this.username = username;
		this.topic = topic;
		this.clientHandle = clientHandle;
		if(context  instanceof BaseActivity){
			this.context = (BaseActivity) context;
		}else {
			Log.e(TAG, "adapter is illegal");
		}
		// The conversation must be obtained before sqliteDBConfig runs, because that method reads
		// the current user identity from it.
		this.conversation = LanveriaConversation.getInstance(context);
		this.timeOrder = conversation.getCurrentUserConfig().getTimeOrder();
		messages = new ArrayList<MqttMessage>();
		inflater = LayoutInflater.from(context);
		this.activity = (Activity) context;
		this.chatType = chatType;
		// A player is created up front. startPlayVoice creates a new one when completion or stop
		// has released it and set the field to null.
		mMediaPlayer = new MediaPlayer();
		mMediaPlayer.setOnErrorListener(this);
		
		// This must run after context and conversation are assigned, because it opens the database
		// with the context and loads rows for the conversation's user.
		sqliteDBConfig();
		initCopyMenu();
		initUserInfoWindow();
	}
	
	public List<MqttMessage> getMessages() {
		return messages;
	}

	public void setMessages(List<MqttMessage> messages) {
		this.messages = messages;
	}
	
	public void setIsFirstIn(boolean isFirstIn) {
		this.isFirstIn = isFirstIn;
	}
	
	public boolean getIsfirstIn() {
		return isFirstIn;
	}
	
	/**
	 * Scans from the start of the list for the first message that is neither ROBOT nor HINT. For a
	 * sent message it uses msgTime, and for a received one pullmsgTime. It returns "" when no such
	 * message exists or its time is 0; for example, a HINT followed by a received message with
	 * pullmsgTime 123456 gives "123456".
	 */
	public String getCurrentShowTopMostMessage(){
		MqttMessage oldestMsg = null;
		for (MqttMessage msg : messages) {
			if (msg.getType() != Type.ROBOT && msg.getType() != Type.HINT) {
				oldestMsg = msg;
				break;
			}
		}
		long pullTime = 0;
		if (oldestMsg == null) {
			return "";
		}
		if (oldestMsg.getDirect() == Direct.SEND) {
			pullTime = oldestMsg.getMsgTime();
		} else { // 用pullmsgTime时间来拉取消息
			pullTime = oldestMsg.getPullmsgTime();
		}
		return pullTime == 0 ? "" : "" + pullTime;
	}
		
	/**
	 * The start time is computed lazily and then cached. Later calls reuse it until
	 * setMsgStartTime replaces it or sets it empty.
	 */
	public String getMsgStartTime() {
		if (TextUtils.isEmpty(msgStartTime)) {
			msgStartTime = getCurrentShowTopMostMessage();
		}
		
		return msgStartTime;
	}
	
	public void setMsgStartTime(String msgStartTime) {
		this.msgStartTime = msgStartTime;
	}

	/**
	 * Inserts at the given list position. An index larger than the current size throws
	 * IndexOutOfBoundsException.
	 */
	public void addMessage(MqttMessage message, int index){
		if(null == messages){
			messages = new ArrayList<MqttMessage>();
		}
		messages.add(index, message);
	}
	
	public void addMessage(MqttMessage message){
		if(null == messages){
			messages = new ArrayList<MqttMessage>();
		}
		messages.add(message);
	}
	
	public void removeMessage(MqttMessage message){
		if (messages != null) {
			messages.remove(message);
		}
	}
	
	/**
	 * Inserts the whole batch at the index while keeping its order. With index 0, a history page
	 * goes in front of the rows already shown.
	 */
	public void addMessages(List<MqttMessage> messages, int index){
		if(null == this.messages){
			this.messages = new ArrayList<MqttMessage>();
		}
		this.messages.addAll(index, messages);
	}
	
	/**
	 * Sorts the list in place by ascending msgTime, then adds addMsg at the head when its time is
	 * not after the smallest, or at the tail when it is not before the largest. It returns -1 or 1
	 * for those cases. For times 10, 20, 30: adding 5 gives -1, adding 30 gives 1, and adding 15
	 * returns 0 without adding it. The list must not be empty.
	 */
	int orderMessage(MqttMessage addMsg){
		Collections.sort(messages, new Comparator<MqttMessage>() {

			@Override
			public int compare(MqttMessage preMsg, MqttMessage lastMsg) {
				return Long.valueOf(preMsg.getMsgTime()).compareTo(lastMsg.getMsgTime());
			}
		});
		MqttMessage first = messages.get(0);
		MqttMessage last = messages.get(messages.size() - 1);
		// After the ascending sort, first holds the smallest time and last holds the largest,
		// whatever the variable names say.
		long latest = first.getMsgTime();
		long recent = last.getMsgTime();
		
		int result = 0;
		if (addMsg.getMsgTime() <= latest) {
			messages.add(0, addMsg);
			result = -1;
		} else if (addMsg.getMsgTime() >= recent) {
			messages.add(addMsg);
			result = 1;
		}
		return result;
	}
	
	/**
	 * Opens or creates the writable message database and gets the message DAO from a new session.
	 * It then reads the user identity and builds rowIndexArray, so the DAO must exist before
	 * loadCurrentUserRecord runs.
	 */
	private void sqliteDBConfig() {
		// 创建数据库boyaa_kefu.db
		DaoMaster.DevOpenHelper helper = new DaoMaster.DevOpenHelper(context,"lanveria_kefu.db", null);
		db = helper.getWritableDatabase();
		// 获取指定数据库的管理对象
		daoMaster = new DaoMaster(db);
		daoSession = daoMaster.newSession();
		messageDao = daoSession.getMessageDao();
		this.currentUserIdentity = conversation.getCurrentUserIdentity();
		loadCurrentUserRecord();
	}

	/**
	 * Loads every stored row sent from the current user identity and reverses the query order, so
	 * index 0 holds the last row returned. For returned ids 1, 2, 3 the array becomes {0:3, 1:2,
	 * 2:1}.
	 */
	private void loadCurrentUserRecord() {
		List<Message> msgs = messageDao.queryBuilder().where(MessageDao.Properties.From.eq(currentUserIdentity)).list();
		Collections.reverse(msgs);
		int index = 0;
		for (Message message : msgs) {
			rowIndexArray.put(index, message.getId());
			index++;
		}
	}
	
	/**
	 * Runs the page query on an AsyncTask worker thread, and onPostExecute then runs on the UI
	 * thread. Because isUpdate is cleared only at the end, a second load cannot start in between
	 * through loadHistoryMeassage.
	 */
	public void loadHistoryMeassageFromDB(){
		AsyncTask<Void, Void, List<MqttMessage>> AsyncLoadHistoryMessage = new AsyncTask<Void, Void, List<MqttMessage>>() {

			@Override
			protected List<MqttMessage> doInBackground(Void... params) {
				int currentSize = rowIndexArray.size();
				List<Message> list = null;
				Log.d(TAG, "------------ loadHistoryMeassageFromDB nul currentUserIdentity="+currentUserIdentity+";currentSize="+currentSize);
				if(currentSize > 0 && hasMore){
					// Pages walk rowIndexArray forward in steps of PAGE_SIZE, and a page reads the
					// rows from the id stored at the page's last index on. With 45 ids,
					// the first call uses index 19 and sets messageIndex to 20. The second uses
					// index 39 and sets 40. The third falls to the else branch because 45 - 40 -
					// 20 < 0.
					if(currentSize-messageIndex-PAGE_SIZE>=0){
						list = messageDao.queryBuilder().where(MessageDao.Properties.From.eq(currentUserIdentity)).limit(PAGE_SIZE).where(MessageDao.Properties.Id.ge(rowIndexArray.get(messageIndex+PAGE_SIZE -1))).list();
						messageIndex += PAGE_SIZE;
					}else{
						// The last page reads the rows not yet shown, from the id at the final
						// index. It then ends DB paging: hasMore goes false and messageIndex
						// back to 0, so later loadHistoryMeassage calls go to the network.
						list = messageDao.queryBuilder().where(MessageDao.Properties.From.eq(currentUserIdentity)).limit(currentSize-messageIndex).where(MessageDao.Properties.Id.ge(rowIndexArray.get(currentSize-1))).list();
						hasMore = false;
						messageIndex = 0;
					}
				}else {
					list = new ArrayList<Message>();
				}
				// Converts the database rows into MqttMessage objects through MessageUtil, using
				// the activity context.
				List<MqttMessage> result = MessageUtil.DBMessageList2MqttMessageList(list, context);
				return result;
			}

			@Override
			protected void onPostExecute(List<MqttMessage> result) {
				Log.d(TAG, "------------ loadHistoryMeassageFromDB result="+result);
				// An empty page means the local table has nothing more for this user, so the load
				// switches straight to the network without waiting for another scroll.
				if(null == result || result.size() == 0){
					hasMore = false;
					loadHistoryMeassageFromNetwork();
				}else{
					// Hands the page to the activity with position 0.
					context.updateAdapterShow(result,0);
				}
				// Clearing the flag lets the next loadHistoryMeassage run. The network loads
				// started from here do not reset it themselves.
				isUpdate = false;
			}

		};
		AsyncLoadHistoryMessage.execute();
	}
	
	/**
	 * Same paging as the no-argument version, but with a caller-chosen page size. When fewer than
	 * appoint messages arrive, they are inserted at the head here and the network is asked for the
	 * rest. For example, with appoint 10 and 4 rows found, those 4 are inserted and the network is
	 * asked for 6, with addedSize 4.
	 */
	public void loadHistoryMeassageFromDB(final int appoint){
		AsyncTask<Void, Void, List<MqttMessage>> AsyncLoadHistoryMessage = new AsyncTask<Void, Void, List<MqttMessage>>() {

			@Override
			protected List<MqttMessage> doInBackground(Void... params) {
				int currentSize = rowIndexArray.size();
				List<Message> list = null;
				Log.d(TAG, "------------ loadHistoryMeassageFromDB currentUserIdentity="+currentUserIdentity+";currentSize="+currentSize);
				if(currentSize > 0 && hasMore){
					// Works like the fixed-size branch. With 25 ids, messageIndex 20 and appoint
					// 10, 25 - 20 - 10 < 0, so the else branch reads the last 5 rows and ends
					// database paging.
					if(currentSize-messageIndex-appoint>=0){
						list = messageDao.queryBuilder().where(MessageDao.Properties.From.eq(currentUserIdentity)).limit(appoint).where(MessageDao.Properties.Id.ge(rowIndexArray.get(appoint+messageIndex -1))).list();
						messageIndex += appoint;
					}else{
						list = messageDao.queryBuilder().where(MessageDao.Properties.From.eq(currentUserIdentity)).limit(currentSize-messageIndex).where(MessageDao.Properties.Id.ge(rowIndexArray.get(currentSize-1))).list();
						hasMore = false;
						messageIndex = 0;
					}
				}else {
					list = new ArrayList<Message>();
				}
				List<MqttMessage> result = MessageUtil.DBMessageList2MqttMessageList(list, context);
				return result;
			}

			@Override
			protected void onPostExecute(List<MqttMessage> result) {
				Log.d(TAG, "------------ loadHistoryMeassageFromDB result="+result);
				// A full page goes to the activity. A short page marks the database as exhausted
				// and fills the gap from the network.
				if(null != result && result.size() >= appoint){
					context.updateAdapterShow(result,0);
				}else{
					hasMore = false;
					int remain = appoint;
					int addedSize = result.size();
					if(result != null){
						addMessages(result,0);
						remain = appoint-addedSize;
					}
					loadHistoryMeassageFromNetwork(remain,addedSize);
				}
				isUpdate = false;
			}

		};
		AsyncLoadHistoryMessage.execute();
	}
	
	/**
	 * The no-argument network load always asks for NETWORK_MESSAGE_LIMIT (10) messages.
	 */
	public void loadHistoryMeassageFromNetwork(){
		String startTime = getMsgStartTime();
		context.getFileUploadHelper().obtainNetworkHistroy(startTime, Constant.NETWORK_MESSAGE_LIMIT, null ,0);
	}
	
	/**
	 * Asks the network for appoint messages older than the cached start time, passing along how
	 * many database messages were already inserted for this request.
	 */
	public void loadHistoryMeassageFromNetwork(int appoint,int addedSize){
		String startTime = getMsgStartTime();
		context.getFileUploadHelper().obtainNetworkHistroy(startTime, appoint, null ,addedSize);
	}
	
	/**
	 * Main entry point for loading older history. It returns at once while a load is running;
	 * otherwise it marks one as running and picks the database or the network based on hasMore.
	 */
	public void loadHistoryMeassage(){
		if (isUpdate()) {
			return;
		}
		setUpdate(true);
		if(hasMore){
			loadHistoryMeassageFromDB();
		}else{
			loadHistoryMeassageFromNetwork();
		}
	}
	
	/**
	 * Same as the no-argument version, but it requests appoint messages. When the database is
	 * already exhausted, the network gets the full count and addedSize 0.
	 */
	public void loadHistoryMeassage(int appoint){
		if (isUpdate()) {
			return;
		}
		setUpdate(true);
		if(hasMore){
			loadHistoryMeassageFromDB(appoint);
		}else{
			loadHistoryMeassageFromNetwork(appoint,0);
		}
	}
	
	/**
	 * Builds the long-click copy popup once. Making it outside-touchable and focusable with a
	 * transparent background lets a tap outside the window dismiss it.
	 */
	private void initCopyMenu() {
		mClipboard = (ClipboardManager) context.getSystemService(Context.CLIPBOARD_SERVICE);
		View menuLayout = inflater.inflate(R.layout.lanveria_kefu_longclick_menu_layout, null);
		mPopMenu = new PopupWindow(menuLayout, WindowManager.LayoutParams.WRAP_CONTENT,
	            WindowManager.LayoutParams.WRAP_CONTENT);
		mPopMenu.setOutsideTouchable(true);
		mPopMenu.setTouchable(true);
		mPopMenu.setFocusable(true);
		mPopMenu.setBackgroundDrawable(new ColorDrawable(0));
		menuLayout.findViewById(R.id.menu_copy).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // remove shown PopupWindow
            	closePopMenu();
                // Copied text is always prefixed with "lanveria_kefu".
                String text = "lanveria_kefu" + mSelectedMsg.getCopyContent();
                Log.d(TAG, "copy text is:" + text);
                copyToClipboard(text);
            }
        });
	}
	
	/**
	 * Builds, once, the popup shown when the sender's avatar is clicked. Its text is
	 * "stationId/nickName", for example "S1/A", read when the adapter is created, so later config
	 * changes are not shown.
	 */
	private void initUserInfoWindow() {
		View userMidLayout = inflater.inflate(R.layout.lanveria_kefu_show_user_info, null);
		mUserInfoMenu = new PopupWindow(userMidLayout, WindowManager.LayoutParams.WRAP_CONTENT,
	            WindowManager.LayoutParams.WRAP_CONTENT);
		mUserInfoMenu.setOutsideTouchable(true);
		mUserInfoMenu.setTouchable(true);
		mUserInfoMenu.setFocusable(true);
		mUserInfoMenu.setBackgroundDrawable(new ColorDrawable(0));
		String stationId = conversation.getCurrentUserConfig().getStationId();
		String nickName = conversation.getCurrentUserConfig().getNickName();
		// Only an exactly empty station id skips the text, and the layout's own text then stays.
		if (!"".equals(stationId)) {
			String infoShow = stationId + "/" + nickName;
			TextView tvInfo = (TextView)userMidLayout.findViewById(R.id.show_user_info);
			tvInfo.setText(infoShow);
		}
	}
	
	public boolean isUpdate() {
		return isUpdate;
	}
	
	public synchronized void setUpdate(boolean isUpdate) {
		this.isUpdate = isUpdate;
	}

	@Override
	public int getCount() {
		// A null list counts as empty, so ListView sees zero rows instead of failing.
		return null == messages ? 0 : messages.size();
	}

	/**
	 * Coalesces refreshes: if a refresh is already queued, no second one is added. A burst of
	 * calls therefore produces a single notifyDataSetChanged.
	 */
	public void refresh() {
		if (!handler.hasMessages(HANDLER_MESSAGE_REFRESH_LIST)) {
			android.os.Message msg = handler.obtainMessage(HANDLER_MESSAGE_REFRESH_LIST);
			handler.sendMessage(msg);
		}
	}

	/**
	 * Queues the refresh before the selection, so the selection runs after the list has been
	 * redrawn with the new count.
	 */
	public void refreshSelectLast() {
		handler.sendMessage(handler.obtainMessage(HANDLER_MESSAGE_REFRESH_LIST));
		handler.sendMessage(handler.obtainMessage(HANDLER_MESSAGE_SELECT_LAST));
	}
	
	/**
	 * The target position travels in arg1 and is applied after the queued refresh.
	 */
	public void refreshSeekTo(int position) {
		handler.sendMessage(handler.obtainMessage(HANDLER_MESSAGE_REFRESH_LIST));
		android.os.Message msg = handler.obtainMessage(HANDLER_MESSAGE_SEEK_TO);
		msg.arg1 = position;
		handler.sendMessage(msg);
	}

	@Override
	public MqttMessage getItem(int position) {
		// Returns null when the position is at or beyond the list size or the list is null.
		return messages != null && position < messages.size() ? messages.get(position) : null;
	}

	@Override
	public long getItemId(int position) {
		// The id is the position, so ids shift whenever history is inserted at the head.
		return position;
	}

	@Override
	public int getViewTypeCount() {
		// Must be greater than the largest MESSAGE_TYPE constant (17). ListView keeps one recycle
		// pool per type.
		return 18;
	}

	/**
	 * For TXT messages the checks run in a fixed order: voice call, then video call, then robot
	 * menu, then plain text. HINT, SPLIT, ROBOT and any unmatched type return -1, which
	 * AdapterView treats as ignored, so those rows are never handed back as convertView.
	 */
	@Override
	public int getItemViewType(int position) {
		MqttMessage message = getItem(position);
		if(null == message){
			return -1;
		}
		if (message.getType() == Type.TXT) {
			if(message.getBooleanAttribute("is_voice_call", false)){
				return message.direct == MqttMessage.Direct.RECEIVE ? MESSAGE_TYPE_RECV_VOICE_CALL : MESSAGE_TYPE_SENT_VOICE_CALL;
			}else if(message.getBooleanAttribute("is_video_call", false)){
				return message.direct == MqttMessage.Direct.RECEIVE ? MESSAGE_TYPE_RECV_VIDEO_CALL : MESSAGE_TYPE_SENT_VIDEO_CALL;
			}else {
				if (message.isRobotMenuMessage()) {
					return message.direct == MqttMessage.Direct.RECEIVE ? MESSAGE_TYPE_RECV_ROBOT_MENU
							: MESSAGE_TYPE_SENT_ROBOT_MENU;
				}
				return message.direct == MqttMessage.Direct.RECEIVE ? MESSAGE_TYPE_RECV_TXT : MESSAGE_TYPE_SENT_TXT;
			}
		}
		if (message.getType() == Type.IMAGE) {
			return message.direct == MqttMessage.Direct.RECEIVE ? MESSAGE_TYPE_RECV_IMAGE : MESSAGE_TYPE_SENT_IMAGE;
		}
		if (message.getType() == Type.VOICE) {
			return message.direct == MqttMessage.Direct.RECEIVE ? MESSAGE_TYPE_RECV_VOICE : MESSAGE_TYPE_SENT_VOICE;
		}

		if (message.getType() == Type.LOCATION) {
			return message.direct == MqttMessage.Direct.RECEIVE ? MESSAGE_TYPE_RECV_LOCATION : MESSAGE_TYPE_SENT_LOCATION;
		}
		if (message.getType() == Type.VIDEO) {
			return message.direct == MqttMessage.Direct.RECEIVE ? MESSAGE_TYPE_RECV_VIDEO : MESSAGE_TYPE_SENT_VIDEO;
		}

		if (message.getType() == Type.FILE) {
			return message.direct == MqttMessage.Direct.RECEIVE ? MESSAGE_TYPE_RECV_FILE : MESSAGE_TYPE_SENT_FILE;
		}

		return -1;
	}
	
	/**
	 * Picks the row layout from type and direction; TXT and any unlisted type fall to the default
	 * branch, where the call flags choose among the layouts. Inflating with a null parent means
	 * each layout's root layout parameters are not applied.
	 */
	private View createViewByMessage(MqttMessage message, int position) {
		switch (message.getType()) {
		case IMAGE:
			return message.direct == MqttMessage.Direct.RECEIVE ? inflater.inflate(R.layout.row_received_picture, null)
			        : inflater.inflate(R.layout.row_sent_picture, null);
		case LOCATION:
			return message.direct == MqttMessage.Direct.RECEIVE ? inflater.inflate(R.layout.row_received_location, null)
			        : inflater.inflate(R.layout.row_sent_location, null);
		case VOICE:
			return message.direct == MqttMessage.Direct.RECEIVE ? inflater.inflate(R.layout.row_received_voice, null)
			        : inflater.inflate(R.layout.row_sent_voice, null);
		case VIDEO:
			return message.direct == MqttMessage.Direct.RECEIVE ? inflater.inflate(R.layout.row_received_video, null)
			        : inflater.inflate(R.layout.row_sent_video, null);
		case FILE:
			return message.direct == MqttMessage.Direct.RECEIVE ? inflater.inflate(R.layout.row_received_file, null)
			        : inflater.inflate(R.layout.row_sent_file, null);
		case HINT:
			return inflater.inflate(R.layout.row_received_hint, null);
		case SPLIT:
			return inflater.inflate(R.layout.row_history_hint, null);
		case ROBOT:
			return message.direct == MqttMessage.Direct.RECEIVE ? inflater.inflate(R.layout.row_received_menu, null)
			        : inflater.inflate(R.layout.row_sent_message, null);
		default:
			if (message.getBooleanAttribute("is_voice_call", false))
				return message.direct == MqttMessage.Direct.RECEIVE ? inflater.inflate(R.layout.row_received_voice_call, null)
				        : inflater.inflate(R.layout.row_sent_voice_call, null);
			else if (message.getBooleanAttribute("is_video_call", false))
				return message.direct == MqttMessage.Direct.RECEIVE ? inflater.inflate(R.layout.row_received_video_call, null)
				        : inflater.inflate(R.layout.row_sent_video_call, null);
			else
				return message.direct == MqttMessage.Direct.RECEIVE ? inflater.inflate(R.layout.row_received_message, null)
				        : inflater.inflate(R.layout.row_sent_message, null);
		}
	}

	@SuppressLint("NewApi")
	@Override
	public View getView(int position, View convertView, ViewGroup parent) {
		final MqttMessage message = getItem(position);
		final ViewHolder holder;
		if (convertView == null) {
			holder = new ViewHolder();
			convertView = createViewByMessage(message, position);
			if (message.getType() == Type.IMAGE) {
				try {
					holder.iv = ((ImageView) convertView.findViewById(R.id.iv_sendPicture));
					holder.iv_avatar = (ImageView) convertView.findViewById(R.id.iv_userhead);
					holder.timeLength = ((TextView) convertView.findViewById(R.id.percentage));
					holder.pb = (ProgressBar) convertView
							.findViewById(R.id.progressBar);
					holder.staus_iv = (ImageView) convertView.findViewById(R.id.msg_status);
					holder.tv_usernick = (TextView)convertView.findViewById(R.id.tv_userid);
				} catch (Exception e) {
				}

			} else if (message.getType() == Type.TXT) {
				try {
					holder.pb = (ProgressBar) convertView.findViewById(R.id.pb_sending);
					holder.staus_iv = (ImageView) convertView.findViewById(R.id.msg_status);
					holder.iv_avatar = (ImageView) convertView.findViewById(R.id.iv_userhead);
					holder.tv = (TextView) convertView.findViewById(R.id.tv_chatcontent);
					holder.tv_usernick = (TextView) convertView.findViewById(R.id.tv_userid);
					holder.tvTitle = (TextView)convertView.findViewById(R.id.tvTitle);
					holder.tvList = (LinearLayout)convertView.findViewById(R.id.ll_layout);
				} catch (Exception e) {
				}
				// Call rows reuse iv for the call icon and fetch the content text again, since
				// their layouts differ from plain text rows.
				if (message.getBooleanAttribute("is_voice_call", false)
						|| message.getBooleanAttribute("is_video_call", false)) {
					holder.iv = ((ImageView) convertView.findViewById(R.id.iv_call_icon));
					holder.tv = (TextView) convertView.findViewById(R.id.tv_chatcontent);
				}

			} else if (message.getType() == Type.ROBOT) {
				try {
					holder.pb = (ProgressBar) convertView.findViewById(R.id.pb_sending);
					holder.staus_iv = (ImageView) convertView.findViewById(R.id.msg_status);
					holder.iv_avatar = (ImageView) convertView.findViewById(R.id.iv_userhead);
					holder.tv = (TextView) convertView.findViewById(R.id.tv_chatcontent);
					holder.tvTitle = (TextView) convertView.findViewById(R.id.tvTitle);
					holder.tvList = (LinearLayout) convertView.findViewById(R.id.ll_layout);
					holder.ll_container = (LinearLayout) convertView.findViewById(R.id.ll_chatcontent);
				} catch (Exception e) {
					e.printStackTrace();
				}
			} else if (message.getType() == Type.VOICE) {
				try {
					holder.tv = (RelativeLayout) convertView.findViewById(R.id.bubble);
					holder.iv = ((ImageView) convertView.findViewById(R.id.iv_voice));
					holder.iv_avatar = (ImageView) convertView.findViewById(R.id.iv_userhead);
					holder.timeLength = ((TextView) convertView.findViewById(R.id.tv_length));
					holder.pb = (ProgressBar) convertView.findViewById(R.id.pb_sending);
					holder.staus_iv = (ImageView) convertView.findViewById(R.id.msg_status);
					holder.tv_usernick = (TextView) convertView.findViewById(R.id.tv_userid);
					holder.iv_read_status = (ImageView) convertView.findViewById(R.id.iv_unread_voice);
				} catch (Exception e) {
				}
			} else if (message.getType() == Type.LOCATION) {
				try {
					holder.iv_avatar = (ImageView) convertView.findViewById(R.id.iv_userhead);
					holder.tv = (TextView) convertView.findViewById(R.id.tv_location);
					holder.pb = (ProgressBar) convertView.findViewById(R.id.pb_sending);
					holder.staus_iv = (ImageView) convertView.findViewById(R.id.msg_status);
					holder.tv_usernick = (TextView) convertView.findViewById(R.id.tv_userid);
				} catch (Exception e) {
				}

			} else if (message.getType() == Type.VIDEO) {
				try {
					holder.iv = (ImageView) convertView.findViewById(R.id.chatting_content_iv);
					holder.iv_avatar = (ImageView) convertView.findViewById(R.id.iv_userhead);
					holder.tv = (TextView) convertView.findViewById(R.id.percentage);
					holder.pb = (ProgressBar) convertView.findViewById(R.id.progressBar);
					holder.staus_iv = (ImageView) convertView.findViewById(R.id.msg_status);
					holder.size = (TextView) convertView.findViewById(R.id.chatting_size_iv);
					holder.timeLength = (TextView) convertView.findViewById(R.id.chatting_length_iv);
					holder.playBtn = (ImageView) convertView.findViewById(R.id.chatting_status_btn);
					holder.container_status_btn = (LinearLayout) convertView.findViewById(R.id.container_status_btn);
					holder.tv_usernick = (TextView) convertView.findViewById(R.id.tv_userid);
				} catch (Exception e) {
				}
				

			} else if (message.getType() == Type.FILE) {
				try {
					holder.iv_avatar = (ImageView) convertView.findViewById(R.id.iv_userhead);
					holder.tv_file_name = (TextView) convertView.findViewById(R.id.tv_file_name);
					holder.tv_file_size = (TextView) convertView.findViewById(R.id.tv_file_size);
					holder.pb = (ProgressBar) convertView.findViewById(R.id.pb_sending);
					holder.staus_iv = (ImageView) convertView.findViewById(R.id.msg_status);
					holder.tv_file_download_state = (TextView) convertView.findViewById(R.id.tv_file_state);
					holder.ll_container = (LinearLayout) convertView.findViewById(R.id.ll_file_container);
					holder.tv = (TextView) convertView.findViewById(R.id.percentage);
				} catch (Exception e) {
				}

				try {
					holder.tv_usernick = (TextView) convertView.findViewById(R.id.tv_userid);
				} catch (Exception e) {
				}
			} else if (message.getType() == Type.HINT) {
				try {
					holder.tv = (TextView) convertView.findViewById(R.id.lanveria_kefu_hint_tips_val);
				} catch (Exception e) {
				}

			}
			convertView.setTag(holder);
		} else {
			holder = (ViewHolder) convertView.getTag();
		}
		
		//判断是否VIP用户
		if(conversation.isVIP() && message.getType()!=Type.IMAGE && message.getType()!=Type.HINT){
			try {
			if(message.direct==Direct.SEND){
				holder.tv.setBackgroundResource(R.drawable.lanveria_kefu_chatto_vip_bg);
			}
			} catch (Exception e) {
				e.printStackTrace();
			}
		}

		// HINT and SPLIT layouts have no avatar view, so only other rows get one.
		if (message.getType() != Type.HINT && message.getType() != Type.SPLIT) {
			// 设置用户头像
			setUserAvatar(message, holder.iv_avatar);
		}

		// LOCATION, VIDEO, FILE and SPLIT rows have no handler here, so they get only the shared
		// status, resend and timestamp handling below.
		switch (message.getType()) {
		// 根据消息type显示item
		case IMAGE:
			handleImageMessage(message, holder, position, convertView);
			break;
		case VOICE:
			handleVoiceMessage(message ,holder, position, convertView);
			break;
		case HINT:
			handleHintMessage(message ,holder, position, convertView);
			break;
		case ROBOT:
			handleRobotMenuMessage(message ,holder, position);
			break;
		case TXT:
			handleTextMessage(message, holder, position);
			 break;
		default:
			// not supported
			break;
		}
		// Every sent layout except the hint row must contain msg_status. Confirming the dialog
		// sets the status to RESEND and redraws, so the row's handler sees RESEND on the next bind
		// and resends the message.
		if (message.direct == MqttMessage.Direct.SEND
				&& message.getType() != MqttMessage.Type.HINT) {
			View statusView = convertView.findViewById(R.id.msg_status);
			// 重发按钮点击事件
			statusView.setOnClickListener(new View.OnClickListener() {
				public void onClick(View v) {
					// 显示重发消息的自定义alertdialog
					DialogUtils.showDialog(context, context.getResources().getString(R.string.lanveria_kefu_resend_msg), new View.OnClickListener() {
								public void onClick(View v) {		
									message.setStatus(MqttMessage.Status.RESEND);
									notifyDataSetChanged();
								}
							}, null);
				}
			});
		}

		// Every row except SPLIT needs a timestamp view. The first row always shows its time, and
		// later rows show it only when DateUtils.isCloseEnough reports a large enough gap from the
		// previous row.
		if (message.getType() != Type.SPLIT) {
			TextView timestamp = (TextView) convertView.findViewById(R.id.timestamp);
			if (position == 0) {
				timestamp.setText(DateUtils.getTimestampString(activity, new Date(message.getMsgTime()), timeOrder));
				timestamp.setVisibility(View.VISIBLE);
			} else {
				MqttMessage prevMessage = getItem(position - 1);
				if (prevMessage != null && DateUtils.isCloseEnough(message.getMsgTime(), prevMessage.getMsgTime())) {
					timestamp.setVisibility(View.GONE);
				} else {
					timestamp.setText(DateUtils.getTimestampString(activity, new Date(message.getMsgTime()), timeOrder));
					timestamp.setVisibility(View.VISIBLE);
				}
			}
		}
		return convertView;
	}
	
	/**
	 * 提示消息
	 * 
	 * @param position
	 * @param convertView
	 */
	private void handleHintMessage(MqttMessage message, ViewHolder holder, int position, View convertView){
		// When the hint contains the reconnect text, that text becomes a link. If dealSpecialHint
		// declines, the plain text is shown.
		String content = new String(message.getTextMessageBody());
		Log.d(TAG, "handleHintMessage send text:" + content);
		TextView tv = (TextView) holder.tv;
		String val = context.getResources().getString(R.string.lanveria_kefu_reconnect_message);
		if (content.contains(val)) {
			String linkStr = context.getResources().getString(R.string.lanveria_kefu_reconnect_message);
			if (!dealSpecialHint(tv, message, content, linkStr)) {
				tv.setText(content);
			};
		} else {
			tv.setText(content);
		}
	}

	/**
	 * Rebuilds the hint as the text before the keyword, two non-breaking spaces from the HTML
	 * entities, then the keyword as a span. Text after the keyword is not kept. For "Lost.
	 * Reconnect now" and keyword "Reconnect" the result is "Lost. " plus two spaces plus
	 * "Reconnect". An acked message gets only the clicked color, while any other gets a
	 * HintClickSpan.
	 */
	private boolean dealSpecialHint(TextView tv, MqttMessage message, String content, String keyword){
		boolean needSpecial = true;
		int firstHit = content.indexOf(keyword);
    	int lastHit = firstHit + keyword.length();
    	if (firstHit > lastHit) {
    		needSpecial = false;
    	} else{
    		SpannableStringBuilder builder = new SpannableStringBuilder();
    		SpannableString  spannableString = new SpannableString (keyword);
    		String prefix = content.substring(0, firstHit);
    		if(message.isAcked()) {
    			tv.setClickable(false);
    			ForegroundColorSpan colorSpan = new ForegroundColorSpan(
    					context.getResources().getColor(R.color.lanveria_kefu_robot_msg_clicked));
    			spannableString.setSpan(colorSpan, 
    					0, 
    					keyword.length(), 
    					Spanned.SPAN_INCLUSIVE_INCLUSIVE);
			} else {
    			ClickableSpan clickableSpan = new HintClickSpan(message);
    			spannableString.setSpan(clickableSpan, 
    					0, 
    					keyword.length(), 
    					Spanned.SPAN_INCLUSIVE_INCLUSIVE);
    		}
    		builder.append(spannableString);
    		// ____ add blank between TextView
    		String blank = "&nbsp;&nbsp;";
    		Spanned space = Html.fromHtml(blank);
    		Spanned showSpannable = (Spanned)TextUtils.concat(prefix, space, builder);
    		tv.setText(showSpannable);
    		// LinkMovementMethod is needed for touches on a ClickableSpan to reach its onClick.
    		tv.setMovementMethod(LinkMovementMethod.getInstance());
    	}
    	return needSpecial;
	}
	
	/**
	 * Sent rows show the current user's avatar and received rows show the avatar for an empty id.
	 * The listener is set again on every bind because rows are recycled, and only sent, non-hint
	 * rows open the user-info popup.
	 */
	private void setUserAvatar(final MqttMessage message, final ImageView imageView){
		if(message.direct == MqttMessage.Direct.SEND){
			UserUtils.setCurrentUserAvatar(context, imageView);
		}else{
			UserUtils.setUserAvatar(context, "", imageView);
		}
		imageView.setOnClickListener(new View.OnClickListener() {
			
			@Override
			public void onClick(View v) {
				if (message.getDirect() == Direct.SEND && message.getType() != Type.HINT) {
					mUserInfoMenu.showAsDropDown(v, v.getWidth()/2, -(v.getHeight() + DensityUtil.dip2px(context, 30)));
				}
			}
		});
		
	}

	/**
	 * 图片消息
	 */
	private void handleImageMessage(final MqttMessage message ,final ViewHolder holder, int position, View convertView) {
		// When the local file is missing, checkIfFileExist may start a download whose callbacks
		// redraw the list. Until then this row skips both the image and the send-status handling.
		if(!checkIfFileExist(message, Type.IMAGE)){
			Log.d("lanveria_kefu", "handleImageMessage checkIfFileExist result : false");
			return;
		}
		if (!IMPermissionUtils.checkPermission(context, Manifest.permission.READ_EXTERNAL_STORAGE, 101, false)) {
			Picasso.with(context).load(R.drawable.appkefu_panel_pic_icon_pressed).into(holder.iv);;
		}else{
			// Decodes only the bounds first, then asks IMImageUtils for a sample size against a
			// 400 x 400 target. Picasso resizes to the full size divided by that factor, so a 1600
			// x 1200 image with a factor of 4 loads at 400 x 300.
			BitmapFactory.Options options = new BitmapFactory.Options();
		 	options.inJustDecodeBounds = true;
		 	BitmapFactory.decodeFile(message.getSourceRealPath(context),options);  
		 	int inSampleSize=IMImageUtils.calculateInSampleSize(options, 400, 400);
		 	Picasso.with(context).load(message.getSourceUri()).resize((options.outWidth/inSampleSize),
		      			(options.outHeight/inSampleSize)).into(holder.iv);
		  	if (conversation.isVIP()) {
				holder.iv.setBackgroundResource(R.drawable.lanveria_kefu_chatto_vip_bg);
			}else {
				holder.iv.setBackgroundResource(R.drawable.lanveria_kefu_chatto_bg);
			}
			//显示原图
			holder.iv.setOnClickListener(new View.OnClickListener() {

				@Override
				public void onClick(View v) {
					String path = message.getSourceRealPath(context);
					if (!TextUtils.isEmpty(path)) {
						Intent intent = new Intent(context, LanveriaImageBrowser.class);
				        intent.putExtra("imagePaths",new String[]{path});	 
						context.startActivity(intent);
					}
				}
			});
		}
		//判断发送还是接收
		if (message.direct == MqttMessage.Direct.SEND) {
			// On RESEND, an image that already has an upload URL is only published again.
			// Otherwise it is uploaded again through mHelper, which must have been set with
			// setFileUploadHelper. A status with no case of its own takes the default branch,
			// which sends and stores the message.
			switch (message.status) {
			// 发送成功
			case SUCCESS:
				holder.pb.setVisibility(View.GONE);
				holder.staus_iv.setVisibility(View.GONE);
				holder.timeLength.setVisibility(View.GONE);
				break;
			// 发送失败
			case FAIL:
				holder.pb.setVisibility(View.GONE);
				holder.staus_iv.setVisibility(View.VISIBLE);
				holder.timeLength.setVisibility(View.GONE);
				break;
			// 发送中
			case INPROGRESS:
				holder.pb.setVisibility(View.VISIBLE);
				holder.staus_iv.setVisibility(View.GONE);
				holder.timeLength.setVisibility(View.VISIBLE);
				holder.timeLength.setText(message.getCurUploadLenght()+"%");
				break;
			case RESEND:
				if(!TextUtils.isEmpty(message.getUploadUrl())){
					reSendMsgInBackground(message, holder);
				}else {
					mHelper.reUploadFile(message, new File(message.getSourceRealPath(context)), Type.IMAGE);
				}
				break;
			// 初始化
			default:
				sendMsgInBackground(message, holder);
				break;
			}
		}
	}
	
	/**
	 * Returns true only when the message's local path is non-empty and the file exists. Otherwise,
	 * if the message has an upload URL and no download was started before, it fetches the file
	 * into the directory and name of that local path. The callbacks set INPROGRESS, FAIL or
	 * SUCCESS and redraw. On success the saved path is recorded, so the next bind finds the file.
	 */
	private boolean checkIfFileExist(final MqttMessage message, Type type){
		boolean result = false;
		File temp = null;
		if(!TextUtils.isEmpty(message.getSourceRealPath(context))){
			temp = new File(message.getSourceRealPath(context));
		}
		if(temp != null && temp.exists()){
			result = true;
		}else{
			if(!TextUtils.isEmpty(message.getUploadUrl()) && mDownloadingFiles.add(message)){
				File savePath = new File(message.getSourceRealPath(context));
				OkHttpUtils.get().url(message.getUploadUrl()).build().execute(new FileCallBack(savePath.getParent(), savePath.getName()) {

					@Override
					public void inProgress(float progress, long total) {
					}
					
					@Override
					public void onBefore(Request request){
						message.setStatus(MqttMessage.Status.INPROGRESS);
						notifyDataSetChanged();
					}

					@Override
					public void onError(Call call, Exception e) {
						message.setStatus(MqttMessage.Status.FAIL);
						notifyDataSetChanged();
					}

					@Override
					public void onResponse(File response) {
						String path = response.getAbsolutePath();
						Log.d(TAG, "onResponse. " + response.getAbsolutePath());
						message.setSourceRealPath(path);
						message.setStatus(MqttMessage.Status.SUCCESS);
						notifyDataSetChanged();
					}
				});
			}
		}
		return result;
	}
	/**
	 * 文本消息
	 * 
	 * @param position
	 */
	private void handleTextMessage(MqttMessage message ,ViewHolder holder, int position) {
		// Replaces emotion codes with their images before display. The message is stored as the
		// view tag for the long-click copy menu.
		Spannable span = KFEmotionMaps.getSmiledText(context, message.getTextMessageBody());
        ((TextView) holder.tv).setText(span, TextView.BufferType.SPANNABLE);
        holder.tv.setTag(message);
        holder.tv.setOnLongClickListener(this);
		if (message.direct == MqttMessage.Direct.SEND) {
			Log.d(TAG, "send text:" + message.getTextMessageBody() + ";status="+message.status);
			switch (message.status) {
			// 发送成功
			case SUCCESS:
				holder.pb.setVisibility(View.GONE);
				holder.staus_iv.setVisibility(View.GONE);
				break;
			// 发送失败
			case FAIL:
				holder.pb.setVisibility(View.GONE);
				holder.staus_iv.setVisibility(View.VISIBLE);
				break;
			// 发送中
			case INPROGRESS:
				holder.pb.setVisibility(View.VISIBLE);
				holder.staus_iv.setVisibility(View.GONE);
				break;
			// A text resend always publishes again, without storing a second database row.
			case RESEND:
				reSendMsgInBackground(message, holder);
				break;
			// 初始化
			default:
				sendMsgInBackground(message, holder);
				break;
			}
		}
	}
	
	/**
	 * 语音消息
	 * 
	 * @param position
	 * @param convertView
	 */
	private void handleVoiceMessage(final MqttMessage message ,final ViewHolder holder, final int position, View convertView) {
		if(!checkIfFileExist(message, Type.VOICE)){
			Log.d("lanveria_kefu", "handleVoiceMessage checkIfFileExist result : false");
			return;
		}
		
		// The length is shown with a double-quote style suffix, for example 5''.
		holder.timeLength.setText(message.getVoiceLength() + "''");
		((RelativeLayout)holder.tv).setTag(position);
		setVoiceShowLength(holder, message.getVoiceLength());
		((RelativeLayout)holder.tv).setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				int position = Integer.parseInt(v.getTag().toString());
				Uri sourceUri = message.getSourceUri();
				Log.d("lanveria_kefu", "do adapter OnClickListener sourceUri=" + sourceUri + ";position="+position+";isPlaying="+isPlaying);
				String path = "";
				if (sourceUri != null) {
					// The player receives only the path part of the source Uri. A null Uri leaves
					// the path empty, and startPlayVoice then finds no file and returns.
					path = sourceUri.getPath();
				}
				
				if (isPlaying && getCurrentPlayingMessage() != null) {
					stopPlayVoice(getCurrentPlayingMessage(), getCurrentPlayingHolder());
				}
					
				if (!isCurrentFrame(position)) { //避免重复播放相同的语音，除非完全播放再播
					startPlayVoice(path, message, holder);
				}
			}
		});
		if (message.direct == MqttMessage.Direct.SEND) {
			switch (message.status) {
			// 发送成功
			case SUCCESS:
				holder.pb.setVisibility(View.GONE);
				holder.staus_iv.setVisibility(View.GONE);
				break;
			// 发送失败
			case FAIL:
				holder.pb.setVisibility(View.GONE);
				holder.staus_iv.setVisibility(View.VISIBLE);
				break;
			// 发送中
			case INPROGRESS:
				holder.pb.setVisibility(View.VISIBLE);
				holder.staus_iv.setVisibility(View.GONE);
				break;
			case RESEND:
				if(!TextUtils.isEmpty(message.getUploadUrl())){
					reSendMsgInBackground(message, holder);
				}else {
					mHelper.reUploadFile(message, new File(message.getSourceRealPath(context)), Type.VOICE);
				}
				break;
			// 初始化
			default:
				sendMsgInBackground(message, holder);
				break;
			}
		}
	}
	
	/**
	 * Bubble width in dp grows piecewise with the clip length in seconds: 84 up to 2 s, then 8 per
	 * second up to 148 at 10 s, 2 per second up to 188 at 30 s, 1 per second up to 208 at 50 s,
	 * and 225 beyond that. A 20 s clip gets 148 + 20 = 168 dp.
	 */
	private void setVoiceShowLength(ViewHolder holder, long voiceLength){
		ViewGroup.LayoutParams lp = ((RelativeLayout)holder.tv).getLayoutParams();
		int len;
		if (voiceLength <= 2) {
			len = 84;
		} else if (voiceLength <= 10) {
			len = (int) (84 + (voiceLength - 2) * 8);
		} else if (voiceLength <= 30) {
			len = (int) (148 + (voiceLength - 10) * 2);
		} else if (voiceLength <= 50) {
			len = (int) (188 + (voiceLength - 30) * 1);
		} else {
			len = 225;
		}
		lp.width = DensityUtil.dip2px(activity, len);
		((RelativeLayout)holder.tv).setLayoutParams(lp);
	}
	
	/**
	 * Decides whether a click should only stop playback. The first click on a position returns
	 * false and plays. A second click on the same position during playback counts 1, which is odd,
	 * so it returns true and the clip just stops. A third click counts 2, which is even, so it
	 * plays again. If the clip finished first, the count is not raised and the click replays.
	 */
	protected synchronized boolean isCurrentFrame(int position){
		boolean isSame = false;
		Log.d("lanveria_kefu", "adapter befor isCurrentFrame position=" + position + ";preClickedPosition="+preClickedPosition
				+";itemSameClickedCount="+itemSameClickedCount+";isPlaying="+isPlaying+";isCompletedPlay="+isCompletedPlay);
		if (preClickedPosition == position) {
			isSame = true;
		}
		if (isSame) {
			if (!isCompletedPlay) { //未完成播放，则不做计数
				itemSameClickedCount++;
			}
			if (itemSameClickedCount % 2 == 0) {
				isSame = false;
			}
		} else {
			itemSameClickedCount = 0;
		}
		Log.d("lanveria_kefu", "adapter after isCurrentFrame position=" + position + ";preClickedPosition="+preClickedPosition
				+";itemSameClickedCount="+itemSameClickedCount);
		// The position is remembered for every click, so a click on another row resets the count
		// on the next call.
		preClickedPosition = position;
		return isSame;
	}
	
	/**
	 * Returns without playing when the file is missing. Otherwise it resets the player, prepares
	 * it asynchronously, and starts it in onPrepared, where it also records the playing message
	 * and holder and starts the animation.
	 */
	public void startPlayVoice(String name, final MqttMessage message, final ViewHolder holder) {
		try {
			isCompletedPlay = false;
			if (!new File(name).exists()) {
				return;
			}
			
			if (null == mMediaPlayer) {
				mMediaPlayer = new MediaPlayer();
				mMediaPlayer.setOnErrorListener(this);
			}
			// Stops any current clip before reset, so that setDataSource is applied to an idle
			// player.
			if(mMediaPlayer.isPlaying()){
				mMediaPlayer.stop();
			}
			if(!TextUtils.isEmpty(name)){
				mMediaPlayer.reset();
				mMediaPlayer.setDataSource(name);
				mMediaPlayer.setOnPreparedListener(new MediaPlayer.OnPreparedListener() {

					@Override
					public void onPrepared(MediaPlayer player) {
						isPlaying = true;
						player.start();
						setCurrentPlayingMessage(message);
						setCurrentPlayingHolder(holder);
						showAnimation(message, holder);
						
						player.setOnCompletionListener(new MediaPlayer.OnCompletionListener() {
							
							@Override
							public void onCompletion(MediaPlayer mp) {
								Log.d("lanveria_kefu", "player completed");
								isCompletedPlay = true;
								// The player is released and set to null before stopPlayVoice
								// runs, so stopPlayVoice skips a second release, and the next play
								// creates a new player.
								mMediaPlayer.release();
								mMediaPlayer = null;
								stopPlayVoice(message, holder);
							}
						});
					}
				});
				mMediaPlayer.prepareAsync();
			}else{
				Log.d("lanveria_kefu", "指定播放voice的文件路径为null(voice path is nil)");
			}
		} catch (Exception e) {
			e.printStackTrace();
		}
	}
	
	/**
	 * Stops the animation, restores the idle voice icon for the row's direction, releases any
	 * player, clears isPlaying and redraws. The holder must be the one that was passed in when
	 * playback started.
	 */
	public void stopPlayVoice(MqttMessage message, ViewHolder holder){
		// 停止动画
		if(voiceAnimation != null)
			voiceAnimation.stop();
		if (message.direct == MqttMessage.Direct.RECEIVE) {
			holder.iv.setImageResource(R.drawable.chatfrom_voice_playing);
		} else {
			holder.iv.setImageResource(R.drawable.chatto_voice_playing);
		}
		if(mMediaPlayer != null){
			mMediaPlayer.stop();
			mMediaPlayer.release();
			mMediaPlayer = null;
		}
		isPlaying = false;
		notifyDataSetChanged();
	}
	
	/**
	 * The resource must be an animation-list, because the drawable is cast to AnimationDrawable.
	 * The drawable is kept so that stopPlayVoice can stop it.
	 */
	private void showAnimation(MqttMessage message, ViewHolder holder){
		// 播放动画
		if (message.direct == MqttMessage.Direct.RECEIVE) {
			holder.iv.setImageResource(R.anim.lanveria_kefu_voice_from_icon);
		} else {
			holder.iv.setImageResource(R.anim.lanveria_kefu_voice_to_icon);
		}
		voiceAnimation = (AnimationDrawable) holder.iv.getDrawable();
		voiceAnimation.start();
	}

	/**
	 * Rebuilds every menu item on each bind. Each array element is a JSON string with type, text
	 * and value. Type 11 lays the items out horizontally with heart icons, the first filled and
	 * the rest empty. Other types stack numbered links.
	 */
	private void setRobotMenuMessageLayout(final MqttMessage message, final LinearLayout parentView, JSONArray jsonArr, final int type){
		try {
			parentView.removeAllViews();
			if (type == 11) {
				parentView.setOrientation(LinearLayout.HORIZONTAL);
			}
			boolean isFirst = true;
			for(int i=0; i<jsonArr.length(); i++){
				final int viewIndex = i;
				final TextView textView = new TextView(context);
				final String itemStr = jsonArr.getString(i);
				JSONObject item = new JSONObject(itemStr);
				final int itemType = item.getInt(Constant.ROBOT_MESSAGE_LINKS_ITEM_TYPE);
				final String content = item.getString(Constant.ROBOT_MESSAGE_LINKS_ITEM_TEXT);
				final int value = item.getInt(Constant.ROBOT_MESSAGE_LINKS_ITEM_VALUE);
				
				// The expression i+1 is evaluated as a number before it is joined to the string,
				// so the first item becomes "1.text". Items whose value is 0 are shown without a
				// number.
				if (type != 11 && value != 0) {
					textView.setText(i+1 + "." + content);
				} else {
					textView.setText(content);
				}
				
				textView.setTextSize(15f);
				textView.setMaxWidth(DensityUtil.dip2px(activity, 200));
				textView.getPaint().setFlags(Paint.UNDERLINE_TEXT_FLAG);
				// The text color state list comes from a drawable XML. If loading fails, the item
				// keeps the default text color.
				try {
					Resources res = context.getResources();
					XmlPullParser xrp = res.getXml(R.drawable.lanveria_kefu_menu_msg_text_color);  
					ColorStateList csl = ColorStateList.createFromXml(res, xrp);  
					textView.setTextColor(csl);
				} catch (Exception e) {
					e.printStackTrace();
				}
				// Items clicked on earlier binds keep the clicked color, because their indexes are
				// stored on the message.
				for (Integer integer : message.getViewIndexs()) {
					if (integer.intValue() == viewIndex) {
						textView.setTextColor(activity.getResources().
				    					getColor(R.color.lanveria_kefu_robot_msg_clicked));
					}
				}
				// An acked menu is disabled as a whole, so no item can be clicked again.
				if(message.isAcked()) {
					// 已经点击不能再点击
					textView.setEnabled(false);
				}
				// While human service is active, a click only shows a toast. Otherwise a type-11
				// click acks the message, the item index is recorded, and type 21 opens online
				// messages. Any other item sends a ROBOT message whose body is the raw item JSON
				// and whose type is the 1-based ordinal of Type.ROBOT as a string. That reply is
				// sent with a null listener and is not added to the list here.
				textView.setOnClickListener(new View.OnClickListener(){

					@Override
					public void onClick(View v) {
						textView.setTextColor(activity.getResources().
		    					getColor(R.color.lanveria_kefu_robot_msg_clicked));
						if (conversation.isHumanService()) {
							Notify.toast(context,
									context.getString(R.string.lanveria_kefy_self_service_not_available),
									Toast.LENGTH_SHORT);
						} else {
							if (type == 11) {
								message.setAcked(true);
							}
							message.setViewIndexs(viewIndex);
							// jump to leaveMessage
							if (itemType == 21) {
								((BaseActivity) activity).jumpToOnlineMessage();
							} else {
								BoyimProto.ChatMessage chatMessage = BoyimProto.ChatMessage.newBuilder().
										setHeader(conversation.getHeader()).
										setSessionId(LanveriaConversation.getInstance(activity).getCurrentUserConfig().getSessionId()).
										setSeqId(System.currentTimeMillis()).
										setType("" + (Type.ROBOT.ordinal() + 1)).
										setMsg(itemStr).
										build();
								final MqttMessage mqttmessage = new MqttMessage(chatMessage.toByteArray());
					 			mqttmessage.setTextMessageBody(content);
					 			mqttmessage.setType(Type.ROBOT);
					 			mqttmessage.setMsgTime(System.currentTimeMillis());
					 			mqttmessage.direct = Direct.SEND;
					 			conversation.sendMessage(activity, clientHandle, topic, mqttmessage, null);
							}
						}
				   }
				});
				// Each item gets 3 dp margins above and below. In the horizontal layout, every
				// icon after the first gets 20 dp of left margin, and each text sits 4 dp to the
				// right of its icon.
				LinearLayout.LayoutParams llLp =
						new LinearLayout.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT);
				llLp.bottomMargin = DensityUtil.dip2px(context, 3);
				llLp.topMargin = DensityUtil.dip2px(context, 3);
				if (type == 11) {
					LinearLayout layout = new LinearLayout(context);
					LinearLayout.LayoutParams llLp2 =
							new LinearLayout.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT);
					ImageView img = new ImageView(context);
					if(isFirst){
						img.setImageResource(R.drawable.lanveria_kefu_satisfacted_heart);
						isFirst = false;
					} else {
						img.setImageResource(R.drawable.lanveria_kefu_notsatisfacted_heart);
					}
					if(i != 0){
						llLp.leftMargin = DensityUtil.dip2px(context, 20);
					}
					layout.addView(img, llLp);
					llLp2.leftMargin = DensityUtil.dip2px(context, 4);
					layout.addView(textView, llLp2);
					parentView.addView(layout);
				} else {
					parentView.addView(textView, llLp);
				}
			}
		} catch (JSONException e) {
			Log.d(TAG, e.getMessage());
		}
	}
	
	/**
	 * Shows the title, two non-breaking spaces, then each item's text back to back, each as a
	 * NoLinearSpan. For title "Pick" with items "A" and "B" this gives "Pick  AB", with A and B
	 * clickable. An empty array shows only the title.
	 */
	private void setRobotMenuMessageNotDealLayout(final TextView tvTitle, String head, JSONArray jsonArr){
		String title = head;
		try {
			Spanned showSpannable;
			int len = jsonArr.length();
			if(len > 0) {
				SpannableStringBuilder builder = new SpannableStringBuilder();
				for(int i=0; i<len; i++){
					String itemStr = jsonArr.getString(i);
					JSONObject item = new JSONObject(itemStr);
					final String url = item.getString(Constant.ROBOT_MESSAGE_LINKS_ITEM_TEXT);
					SpannableString  spannableString = new SpannableString (url);
					ClickableSpan clickableSpan = new NoLinearSpan(itemStr, url);
					spannableString.setSpan(clickableSpan, 
							0, 
							url.length(), 
							Spanned.SPAN_INCLUSIVE_INCLUSIVE);
					builder.append(spannableString);
				}
				// ____ add blank between TextView
				String blank = "&nbsp;&nbsp;";
				Spanned space = Html.fromHtml(blank);
				showSpannable = (Spanned)TextUtils.concat(title, space, builder);
			} else {
				showSpannable = (Spanned)TextUtils.concat(title);
			}
			tvTitle.setText(showSpannable);
			tvTitle.setMovementMethod(LinkMovementMethod.getInstance());
	     } catch (JSONException e) {
			e.printStackTrace();
		}
	}
	
	/**
	 * 处理机器人的消息
	 * 
	 * @param message
	 * @param holder
	 * @param position
	 */
	private void handleRobotMenuMessage(MqttMessage message, final ViewHolder holder, int position) {
		// The the message from us
		if (message.direct == MqttMessage.Direct.SEND) {
			// Sent robot replies are drawn like text. A status with no case of its own, including
			// RESEND, takes the default branch and sends again with storing.
			holder.tv.setTag(message);
			holder.tv.setOnLongClickListener(this);
			Spannable span = KFEmotionMaps.getSmiledText(context, message.getTextMessageBody());
	        ((TextView) holder.tv).setText(span, TextView.BufferType.SPANNABLE);
			switch (message.status) {
			// success
			case SUCCESS:
				holder.pb.setVisibility(View.GONE);
				holder.staus_iv.setVisibility(View.GONE);
				break;
			// fail
			case FAIL:
				holder.pb.setVisibility(View.GONE);
				holder.staus_iv.setVisibility(View.VISIBLE);
				break;
			// inprogress
			case INPROGRESS:
				holder.pb.setVisibility(View.VISIBLE);
				holder.staus_iv.setVisibility(View.GONE);
				break;
			default:
				sendMsgInBackground(message, holder);
				break;
			}
		} else {
			// A received robot message's body is JSON. Its links field decides the layout, and
			// without links the foot text, or else the head text, is shown as HTML.
			holder.ll_container.setTag(message);
			holder.ll_container.setOnLongClickListener(this);
			// from Robot
			Log.d(TAG, "Robot message:" + message.getTextMessageBody());
			try {
				String msg = message.getTextMessageBody();
				JSONObject jsonObject = new JSONObject(msg);
				
				String links = jsonObject.optString(Constant.ROBOT_MESSAGE_LINKS);
				Log.d(TAG, "Robot message linkes:" + links);
				if(!TextUtils.isEmpty(links) && !"null".equals(links)){
					holder.tvList.setVisibility(View.VISIBLE);
					JSONArray jsonArray = new JSONArray(links);
					int len = jsonArray.length();
					if (len > 0) {
						JSONObject item = new JSONObject(jsonArray.getString(0));
						int type = item.getInt(Constant.ROBOT_MESSAGE_LINKS_ITEM_TYPE);
						// The first item's type chooses the layout. Types 1, 2 and 11, type 31
						// with exactly 3 items, and type 21 with exactly 2 items get a title plus
						// a menu list. Other counts of type 31 or 21 get inline links in the
						// title. Any other type leaves tvList visible without rebinding the title
						// or the list.
						if(type == 1 || type == 2 || type == 11 || (len == 3 && type == 31) || (len == 2 && type == 21)){
							String head1 = jsonObject.getString(Constant.ROBOT_MESSAGE_HEAD);
							holder.tvTitle.setText(head1);
							setRobotMenuMessageLayout(message, holder.tvList, jsonArray, type);
						} else if (type == 31 || type == 21) {
							holder.tvList.setVisibility(View.GONE);
							holder.tvTitle.setPadding(0, 15, 0, 15);
							holder.tvTitle.setGravity(Gravity.CENTER_VERTICAL|Gravity.LEFT);
							String head = jsonObject.getString(Constant.ROBOT_MESSAGE_HEAD);
							setRobotMenuMessageNotDealLayout(holder.tvTitle, head, jsonArray);
						}
					}
				} else {
					holder.tvList.setVisibility(View.GONE);
					String content = jsonObject.optString(Constant.ROBOT_MESSAGE_FOOT);
					if (TextUtils.isEmpty(content)) {
						content = jsonObject.optString(Constant.ROBOT_MESSAGE_HEAD);
					}
					int padding = DensityUtil.dip2px(context, 15);
					holder.tvTitle.setPadding(0, padding, 0, padding);
					holder.tvTitle.setGravity(Gravity.CENTER_VERTICAL|Gravity.LEFT);
					holder.tvTitle.setText(Html.fromHtml(content));
				}
			} catch (Exception e) {
				e.printStackTrace();
			}
		}
	}
	
	/**
	 * The first send stores the message in the database.
	 */
	public void sendMsgInBackground(MqttMessage message, ViewHolder holder) {
		sendMsgInBackground(message, holder, true);
	}
	
	/**
	 * A resend publishes again without inserting another database row.
	 */
	public void reSendMsgInBackground(MqttMessage message, ViewHolder holder) {
		sendMsgInBackground(message, holder, false);
	}
	
	/**
	 * Setting INPROGRESS first matters, because the next bind then only shows progress instead of
	 * sending again. Storing assigns the database id that updateSendedView needs later. Success
	 * cancels the timeout and counts a chat record. A publish failure marks FAIL, and a success
	 * that arrives after the timeout still sets SUCCESS.
	 */
	public void sendMsgInBackground(final MqttMessage message, final ViewHolder holder, boolean isNeedStore) {
		Log.d(TAG, "sendMsgInBackground message=" + message.getType());
		message.setStatus(MqttMessage.Status.INPROGRESS);
		
		if(isNeedStore){
			storeMessageInfo(message);
		}
		((BaseActivity)activity).scheduleSessionTask();
		holder.staus_iv.setVisibility(View.GONE);
		holder.pb.setVisibility(View.VISIBLE);
		scheduleMessageTask(message, holder);
		conversation.sendMessage(activity, clientHandle, topic,  message, new ActionListener(activity, ActionListener.Action.PUBLISH, clientHandle) {
			
			@Override
			public void publish() {
				cancelMessgaeTask(message);
				message.setStatus(MqttMessage.Status.SUCCESS);
				conversation.incChatRecord(false);
				updateSendedView(message, holder);
			}
			
			@Override
			public void publish(Throwable exception) {
				message.setStatus(MqttMessage.Status.FAIL);
				updateSendedView(message, holder);
			}
		});
	}
    
	/**
	 * ROBOT messages, and sessions whose service sid is "1", are not stored. When the table holds
	 * DB_MESSAGE_MAX_NUM rows, the first row from a raw "limit 0,1" query is deleted before the
	 * insert. The new row's id is copied onto the message so that later status updates can find
	 * it.
	 */
	public void storeMessageInfo(MqttMessage message){
		if (message.getType() != Type.ROBOT 
				&& !"1".equals(LanveriaConversation.getInstance(activity).getCurrentUserConfig().getService_sid())) {
        	if(messageDao.count() >= Constant.DB_MESSAGE_MAX_NUM){
        		Message firstMsg = messageDao.queryRaw("limit ?,?", "0","1").get(0);
        		messageDao.delete(firstMsg);
        	}
    		long rowID  = messageDao.insert(MessageUtil.MqttMessage2DBMessage(message));
    		Message afterInsert = messageDao.loadByRowId(rowID);
    		Long key = afterInsert.getId();
    		Log.d(TAG, "message rowID:" + rowID + ",key:" + key);
    		message.setId(key);
    	}
	}
	
	/**
	 * Publish callbacks and the timeout arrive off the UI thread, so view changes are posted with
	 * runOnUiThread. FILE rows use INVISIBLE to keep their layout space. The status is written
	 * back only when the converted record has a key, which means it was stored earlier.
	 */
	private void updateSendedView(final MqttMessage message, final ViewHolder holder) {
		activity.runOnUiThread(new Runnable() {

			public void run() {
				if (message.getType() == MqttMessage.Type.VIDEO) {
					holder.tv.setVisibility(View.GONE);
				}
				Log.d(TAG, "message status : " + message.status);
				if (message.status == Status.SUCCESS) {
					if (message.getType() == Type.FILE) {
						holder.pb.setVisibility(View.INVISIBLE);
						holder.staus_iv.setVisibility(View.INVISIBLE);
					} else {
						holder.pb.setVisibility(View.GONE);
						holder.staus_iv.setVisibility(View.GONE);
					}
				} else if (message.status == Status.FAIL) {
					if (message.getType() == Type.FILE) {
						holder.pb.setVisibility(View.INVISIBLE);
					} else {
						holder.pb.setVisibility(View.GONE);
					}
					holder.staus_iv.setVisibility(View.VISIBLE);
				}
				if (message.getType() != Type.ROBOT &&
						!"1".equals(conversation.getCurrentUserConfig().getService_sid())) {
					Message msg = MessageUtil.MqttMessage2DBMessage(message);
					if(null != messageDao.getKey(msg)){
						messageDao.update(msg);
					}
					notifyDataSetChanged();
				}
			}
		});
		// Runs on the caller's thread. The refresh and the select-last are queued on the handler's
		// looper.
		refreshSelectLast();
	}

	public String getUsername() {
		return username;
	}

	public void setUsername(String username) {
		this.username = username;
	}

	public String getTopic() {
		return topic;
	}

	public void setTopic(String topic) {
		this.topic = topic;
	}
	
	/**
	 * Resets the player after an error. Returning false makes MediaPlayer also call the completion
	 * listener, if one has been set.
	 */
	@Override
	public boolean onError(MediaPlayer mp, int what, int extra) {
		mMediaPlayer.reset();
		return false;
	}
	
	public MqttMessage getCurrentPlayingMessage() {
		return currentPlayingMessage;
	}

	public void setCurrentPlayingMessage(MqttMessage currentPlayingMessage) {
		this.currentPlayingMessage = currentPlayingMessage;
	}
	
	public ViewHolder getCurrentPlayingHolder() {
		return currentPlayingHolder;
	}

	public void setCurrentPlayingHolder(ViewHolder currentPlayingHolder) {
		this.currentPlayingHolder = currentPlayingHolder;
	}

	public IMFileUploadHelper getFileUploadHelper() {
		return mHelper;
	}

	public void setFileUploadHelper(IMFileUploadHelper helper) {
		this.mHelper = helper;
	}
	
	/**
	 * One timeout per message is kept in mTimeoutTask. The timer is a daemon, so it does not keep
	 * the process alive. After DELAY_TIMEOUT without a publish callback, the message is marked
	 * FAIL. Scheduling again for the same message cancels and replaces its earlier timeout.
	 */
	public void scheduleMessageTask(final MqttMessage message, final ViewHolder holder){
		Log.d(TAG, "scheduleMessageTask");
		// One daemon timer is created lazily and shared by every message's timeout.
		if(null == mTimer){
			mTimer = new Timer(true);
		}
		TimerTask existingTask = mTimeoutTask.get(message);
		if(null != existingTask) {
			existingTask.cancel();
		}
			TimerTask timeoutTask = new TimerTask() {

			@Override
			public void run() {
				// Runs on the timer thread. updateSendedView moves the view work to the UI thread.
				message.setStatus(MqttMessage.Status.FAIL);
				updateSendedView(message, holder);
			}
		};
			mTimer.schedule(timeoutTask, DELAY_TIMEOUT);
			mTimeoutTask.put(message, timeoutTask);
	}
	
	/**
	 * Cancelling an already cancelled or finished task has no effect, so calling this for a
	 * message with no pending timeout does no harm.
	 */
	public void cancelMessgaeTask(MqttMessage message){
		TimerTask mTimerTask = mTimeoutTask.get(message);
		if(null != mTimerTask){
			mTimerTask.cancel();
		}
		
	}
	
	@Override
	public boolean onLongClick(View v) {
		if (v.getId() == R.id.tv_chatcontent || v.getId() == R.id.ll_chatcontent) {
            closePopMenu();
            mSelectedMsg = (MqttMessage) v.getTag();
            if (!TextUtils.isEmpty(mSelectedMsg.getCopyContent())) {
            	mPopMenu.showAsDropDown(v, v.getWidth()/2 - 50, -(v.getHeight() + DensityUtil.dip2px(context, 30)));
			} else {
				Log.e(TAG, "copy text is null.");
			}
            
        } 
		return false;
	}
	
	public void copyToClipboard(String text){
		// Copies as plain text with the label "simple text", replacing the current clipboard
		// content.
		ClipData mClipData = ClipData.newPlainText("simple text", text);
		mClipboard.setPrimaryClip(mClipData);
		Log.d(TAG, "copy to clipboard.");
	}
	
	public void closePopMenu() {
		if (mPopMenu.isShowing()) {
			mPopMenu.dismiss();
		}
	}
	
	/**
	 * Holds the adapter only through a WeakReference, so queued messages do not keep a discarded
	 * adapter in memory. Messages run in the order they were sent.
	 */
	private static final class MyHandler extends Handler{
		
		private WeakReference<MessageAdapter> wrAdapter;
		
		public MyHandler(MessageAdapter adapter) {
			wrAdapter = new WeakReference<MessageAdapter>(adapter);
		}
		
		private void refreshList(){
			if (wrAdapter != null) {
				MessageAdapter adapter = wrAdapter.get();
				adapter.notifyDataSetChanged();
			}
		}
		
		@Override
		public void handleMessage(android.os.Message message) {
			if (wrAdapter != null) {
				MessageAdapter adapter = wrAdapter.get();
				switch (message.what) {
				case HANDLER_MESSAGE_REFRESH_LIST:
					refreshList();
					break;
				case HANDLER_MESSAGE_SELECT_LAST: {
					if (adapter.activity instanceof BaseActivity) {
						ListView listView = ((BaseActivity) adapter.activity).getListView();
						// Selects the last row, index size minus 1, and only when the list has
						// rows.
						if (adapter.messages.size() > 0) {
							listView.setSelection(adapter.messages.size() - 1);
						}
					}
					break;
				}
				case HANDLER_MESSAGE_SEEK_TO: {
					int position = message.arg1;
					if (adapter.activity instanceof BaseActivity) {
						ListView listView = ((BaseActivity) adapter.activity).getListView();
						listView.setSelection(position);
					}
					break;
				}
				default:
					break;
				}				
			}
		}
	}
	
	/**
	 * Marks the hint link acked, so the next bind draws the keyword in the clicked color and not
	 * clickable, then asks the activity to log in again. Without a network connection it shows
	 * only a toast.
	 */
	private class HintClickSpan extends ClickableSpan {

		private MqttMessage message;

		public HintClickSpan(MqttMessage message) {
			this.message = message;
		}

		@Override
		public void onClick(View v) {
			Log.d(TAG,
					"--------------onClick go in networkstat:" + IMUtils.checkNetState(context));

			if (!IMUtils.checkNetState(context)) {
				String unNetworkTip = context.getResources().getString(R.string.lanveria_kefu_network_exception_tip);
				Toast.makeText(context, unNetworkTip, Toast.LENGTH_LONG).show();
			} else {
				message.setAcked(true);
				context.relogin();
				notifyDataSetChanged();
			}
		}
		@Override
		public void updateDrawState(TextPaint ds) {
			Log.d(TAG,
					"--------------updateDrawState");
			super.updateDrawState(ds);
			ds.setColor(context.getResources().getColor(R.color.lanveria_kefu_robot_msg_normal));
			ds.setUnderlineText(false);
			ds.clearShadowLayer();
		}
	}
	
	/**
	 * msg holds the raw item JSON and content holds its displayed text. Unlike menu items, a click
	 * here only adds the new ROBOT message to the list and redraws. handleRobotMenuMessage then
	 * sends it unless its status is SUCCESS, FAIL or INPROGRESS.
	 */
	class NoLinearSpan extends ClickableSpan {
		private String content;
		private String msg;
		
		public NoLinearSpan(String msg, String content) {
			this.msg = msg;
			this.content = content;
		}

		@Override
		public void onClick(View v) {
			Log.d(TAG, "--------------NoLinearSpan click go in:"
					+ ((TextView) v).getText() + ";content="+content);
			if (conversation.isHumanService()) {
				Notify.toast(context,
						context.getString(R.string.lanveria_kefy_self_service_not_available),
						Toast.LENGTH_SHORT);
			} else {
				// Text containing the leave-message string opens online messages instead of
				// sending a reply.
				if (!content.contains(activity.getResources().getString(R.string.lanveria_kefu_leave_message))) {
					((TextView) v).setTextColor(activity.getResources().
	    					getColor(R.color.lanveria_kefu_robot_msg_clicked));
					BoyimProto.ChatMessage chatMessage = BoyimProto.ChatMessage.newBuilder().
							setHeader(conversation.getHeader()).
							setSessionId(conversation.getCurrentUserConfig().getSessionId()).
							setSeqId(System.currentTimeMillis()).
							setType("" + (Type.ROBOT.ordinal() + 1)).
							setMsg(msg).
							build();
					final MqttMessage message = new MqttMessage(chatMessage.toByteArray());
		 			message.setTextMessageBody(content);
		 			message.setType(Type.ROBOT);
		 			message.setMsgTime(System.currentTimeMillis());
		 			message.direct = Direct.SEND;
		 			messages.add(message);
		 			notifyDataSetChanged();
				} else {
					((BaseActivity) activity).jumpToOnlineMessage();
				}
			}
		}
		@Override
		public void updateDrawState(TextPaint ds) {
			super.updateDrawState(ds);
			ds.setColor(context.getResources().getColor(R.color.lanveria_kefu_robot_msg_normal));
			ds.setUnderlineText(false);
			ds.clearShadowLayer();
		}
	}
}
