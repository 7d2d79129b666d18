/*
 * Handles MQTT callbacks for a customer-service chat screen. messageArrived dispatches on the
 * topic suffix (loginresp, shift, end, chatreadyresp, chatoff, chat, logout), parses the protobuf
 * payload, and updates the shared conversation status, the user config and the message adapter. A
 * successful login goes through prepareChat, which resolves the client avatar before sending a
 * chat-ready request; the response to that request moves the conversation into a session. When a
 * login response announces offline messages, that response and any live chat message are held in
 * fields until the counted chatoff messages have arrived, then replayed through messageArrived.
 * Message acks are published on a lazily created single-thread executor that release shuts down.
 */
package com.lanveria.customer.service.main;

import android.app.Activity;
import android.os.Process;
import android.text.TextUtils;
import android.util.Log;

import com.lanveria.customer.service.R;
import com.lanveria.customer.service.activity.BaseActivity;
import com.lanveria.customer.service.client.mqttv3.IMqttDeliveryToken;
import com.lanveria.customer.service.client.mqttv3.MqttCallback;
import com.lanveria.customer.service.client.mqttv3.MqttMessage;
import com.lanveria.customer.service.client.mqttv3.MqttMessage.Direct;
import com.lanveria.customer.service.client.mqttv3.MqttMessage.Type;
import com.lanveria.customer.service.domain.BoyimProto;
import com.lanveria.customer.service.main.LanveriaConversation.ConversationStatus;
import com.lanveria.customer.service.main.Connection.ConnectionStatus;
import com.lanveria.customer.service.okhttp.callback.StringCallback;
import com.lanveria.customer.service.utils.IMFileUploadHelper;
import com.lanveria.customer.service.utils.IMSharedPreferencesUtils;
import com.lanveria.customer.service.utils.IMUtils;
import com.lanveria.customer.service.utils.KFEmotionMaps;
import com.lanveria.customer.service.utils.NetworkUtils;
import com.google.protobuf.InvalidProtocolBufferException;

import java.io.File;
import java.net.MalformedURLException;
import java.net.URL;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

import okhttp3.Call;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * The context passed in must be a BaseActivity, because every UI action here casts it to one.
 */
public class MqttCallbackHandler implements MqttCallback {
	private static final String TAG = "MqttCallbackHandler";
	private MessageAdapter adapter;
	private Activity context;
	protected LanveriaConversation conversation;
	/**
	 * Created on demand by either ack sender and set back to null by release, so an ack after
	 * release builds a fresh executor.
	 */
	private ExecutorService executor;

	private IMFileUploadHelper mUpDownloadHelper;

	/**
	 * Created on the first code-4 login response with a positive wait count; later responses
	 * rewrite its text in place instead of adding another row.
	 */
	private MqttMessage waitMessage;// 排队消息，只需要显示一条

	/**
	 * Sequence ids of received offline messages; the first live chat message acks them all in one
	 * batch.
	 */
	private List<Long> offsMsg = null;
	/**
	 * Offline messages still expected. While it is nonzero, live chat messages are held instead of
	 * shown.
	 */
	private int offMsgNum = 0;
	/**
	 * Stays true until the announced offline batch has fully arrived. After that, login responses
	 * are treated as carrying no offline messages, and chatoff topics are ignored.
	 */
	private boolean isFirstIn = true;

	// login response trash msg
	// when trash login resp mst,don't deal with it immediately,send chat ack fisrt
	private String loginRespTopic = "";
	private MqttMessage loginRespMsg = null;// user in fisrt login in queue
	/**
	 * Checked after the held login response is replayed: only code 3 also replays the held chat
	 * message.
	 */
	private int loginRespCode = 0;

	// exist in queue trash chat msg
	// don't deal with it immediately,send chat ack fisrt
	private String chatTopic = "";
	/**
	 * Only the most recent held chat message is kept; an earlier one is overwritten.
	 */
	private MqttMessage chatMsg = null;

	/**
	 * The adapter and upload helper come from the activity, so it must have created them before
	 * this handler is built.
	 */
	public MqttCallbackHandler(Activity context) {
		this.context = context;
		this.adapter = ((BaseActivity) context).getAdapter();
		this.conversation = LanveriaConversation.getInstance(context);
		this.mUpDownloadHelper = ((BaseActivity) context).getFileUploadHelper();
	}

	@Override
	public void messageArrived(String topic, MqttMessage message) throws Exception {
		LanveriaConversation.ConversationStatus conversationStatus = conversation.getConversationStatus();
		// 1.test
		Log.d(TAG, "messageArrived,topic is " + topic + ";conversationStatus=" + conversationStatus
				+ ";BaseActivity.mChatActivity=" + BaseActivity.mChatActivity);
		// ignore the message when the chat activity or the context is gone
		if (BaseActivity.mChatActivity == null || this.context == null) return;

		// 2.just test
		if (topic.endsWith("loginresp")) {
			// Parsed only for logging; the payload is parsed again below. A malformed payload
			// throws out of this callback.
			BoyimProto.LoginResponse loginResponse = BoyimProto.LoginResponse.parseFrom(message.getPayload());
			Log.d(TAG, "--before  login loginResponse.getCode()=" + loginResponse.getCode());
		}
		// 3.get result
		if (conversationStatus != LanveriaConversation.ConversationStatus.LOGINED
				&& topic.endsWith("loginresp")) {

			// Login responses are acted on only before the LOGINED status is reached. Once logged
			// in, a loginresp topic matches none of the later suffixes and is ignored.
			BoyimProto.LoginResponse loginResponse = BoyimProto.LoginResponse.parseFrom(message.getPayload());
			int loginCode = loginResponse.getCode();
			String loginMsg = loginResponse.getReturnMsg();

			Log.d(TAG, "login loginResponse.getCode()=" + loginCode + ";loginMsg=" + loginMsg);

			// Stores the service ids and session id in the user config and returns the announced
			// offline count.
			offMsgNum = parseLoginResponse(loginResponse);
			// On replay, isFirstIn is already false, so the count is forced to zero and the switch
			// runs. Example: the first response announces 3 offline messages and is held; after
			// three chatoff messages it is replayed, parses 3 again, is reset to 0, and is handled
			// by code.
			if (!isFirstIn) {
				offMsgNum = 0;
			}
			// With offline messages pending, the response is stashed untouched, so login status,
			// polling and prepareChat all wait for the replay.
			if (offMsgNum != 0) {
				loginRespTopic = topic;
				loginRespMsg = message;
				loginRespCode = loginCode;
			} else {
				// Code 1 marks the login and starts prepareChat. Code 2 shows the exception tip.
				// Code 3 schedules login polling. Code 4 shows the wait position. Code 5 goes
				// straight into the session.
				switch (loginCode) {
				default:
					break;
				case 1:
					Log.d(TAG, "login sucess");

					((BaseActivity) context).cancelPollLoginTask();

					conversation.setConversationStatus(ConversationStatus.LOGINED);

					prepareChat();
					break;
				case 2:
					((BaseActivity) context).showExceptionTips(0);
					break;
				case 3: // queue status
					((BaseActivity) context).schedulePollLoginTask();
					break;
				case 4:// get the retry with unqueue
					((BaseActivity) context).handleRemoveDelayConnected();
					// A positive count updates the single queue hint row. Zero appends a new hint
					// each time. A negative count does nothing.
					int waitCount = loginResponse.getWaitCount();
					if (waitCount > 0) {
						if (waitMessage == null) {
							waitMessage = new MqttMessage();
							waitMessage.setType(Type.HINT);
							waitMessage.setMsgTime(System.currentTimeMillis());
							waitMessage.direct = Direct.RECEIVE;
							adapter.addMessage(waitMessage);
						}
						waitMessage.setTextMessageBody(
								context.getResources().getString(R.string.lanveria_kefu_waiting_in_line, waitCount + ""));
						adapter.notifyDataSetChanged();
					} else if (waitCount == 0) {
						MqttMessage mqttMessage = new MqttMessage();
						mqttMessage.setTextMessageBody(
								context.getResources().getString(R.string.lanveria_kefu_waiting_access));
						mqttMessage.setType(Type.HINT);
						mqttMessage.setMsgTime(System.currentTimeMillis());
						mqttMessage.direct = Direct.SEND;
						adapter.addMessage(mqttMessage);
						adapter.notifyDataSetChanged();
					}
					break;
				case 5:
					// Code 5 skips the LOGINED step and clears the pending delayed-network tip
					// before the chat-ready request is sent.
					conversation.setConversationStatus(ConversationStatus.SESSION);
					((BaseActivity) context).removeDelayConnectedCallbacks();
					((BaseActivity) context).dismissNetworkExceptionTip();
					Log.d(TAG, "login 5 nickname=" + conversation.getCurrentUserConfig().getService_nickName());
					parseLoginResponse(loginResponse);
					prepareChat();
					break;
				}
			}
		} else if (topic.endsWith("shift")) {
			// The shift flag and the shift fid are cleared again by prepareChat on the next
			// successful login.
			LanveriaConversation.getInstance().setLastLoginWithShift(true);

			BoyimProto.ShiftSession mShiftSession = BoyimProto.ShiftSession.parseFrom(message.getPayload());
			BoyimProto.Header sHeader = mShiftSession.getHeader();
			String sSessionId = mShiftSession.getSessionId();
			String sShiftToFid = mShiftSession.getShiftToFid();

			Log.d(TAG,
					"shift ready to login: sHeader=" + sHeader + ";sSessionId=" + sSessionId + ";sShiftToFid=" + sShiftToFid);

			conversation.setDestServiceFid(sShiftToFid);

			// The SHIFTED status is set only in the publish callback, so until then the
			// conversation keeps its previous status.
			conversation.sendMessage(new LanveriaMessageBundle(LanveriaConversation.ActionType.SHIFT, null),
					new ActionListener(context, ActionListener.Action.PUBLISH, conversation.getClientHandle()) {

						@Override
						public void publish() {
							Log.d(TAG, "shift login message");
							MqttCallbackHandler.this.conversation.setConversationStatus(ConversationStatus.SHIFTED);
						}
					});
		} else if (topic.endsWith("end")) {
			// The status becomes FINSHED for any end message. The hint, timer cancel and logout
			// happen only when the session id matches the current one.
			conversation.setConversationStatus(ConversationStatus.FINSHED);
			BoyimProto.EndSession mEndSession = BoyimProto.EndSession.parseFrom(message.getPayload());
			BoyimProto.Header eHeader = mEndSession.getHeader();
			String eSessionId = mEndSession.getSessionId();
			String e_gid = mEndSession.getClientGid();
			String e_sid = mEndSession.getClientSiteId();
			String e_stationId = mEndSession.getClientStationId();
			int e_archiveClass = mEndSession.getArchiveClass();
			int e_archiveCategory = mEndSession.getArchiveCategory();
			int e_sessionUpgrade = mEndSession.getSessionUpgraded();
			int e_sessionInvalid = mEndSession.getSessionInvalid();
			int e_endType = mEndSession.getEndType();

			Log.d(TAG, "endSession eHeader=" + eHeader + ";eSessionId=" + eSessionId + ";e_gid=" + e_gid + ";e_sid=" + e_sid
					+ ";e_stationId=" + e_stationId + ";e_archiveClass=" + e_archiveClass + ";e_archiveCategory="
					+ e_archiveCategory + ";e_sessionUpgrade=" + e_sessionUpgrade + ";e_sessionInvalid=" + e_sessionInvalid
					+ ";e_endType=" + e_endType);

			if (eSessionId.equals(conversation.getCurrentUserConfig().getSessionId())) {
				LanveriaConversation.getInstance().setLogoutRelease(false);
				String content = context.getResources().getString(R.string.lanveria_kefu_hint_end_tips_str,
						conversation.getCurrentUserConfig().getService_nickName());
				MqttMessage mqttMessage = new MqttMessage();
				mqttMessage.setTextMessageBody(content);
				mqttMessage.setType(Type.HINT);
				mqttMessage.setMsgTime(System.currentTimeMillis());
				mqttMessage.direct = Direct.SEND;
				adapter.addMessage(mqttMessage);
				adapter.notifyDataSetChanged();
				((BaseActivity) context).cancelAllTimeTask();

				((BaseActivity) context).logout(e_endType);
			}
		} else if (topic.endsWith("chatreadyresp")) {
			BoyimProto.ChatReadyResponse chatReadyResponse = BoyimProto.ChatReadyResponse.parseFrom(message.getPayload());
			int chatReadyCode = chatReadyResponse.getCode();
			Log.d(TAG, "Enter the chatReadyResponse getcode:" + chatReadyCode);

			// Any code except 2 marks the MQTT connection as successful. Only codes 1 and 3 enter
			// the session; code 3 also clears the delayed tip and uses the repeat-greeting text.
			if (chatReadyCode != 2) {
				conversation.setMqttConnSuccess(true);
			}

			if (chatReadyCode == 1) {
				Log.d(TAG, "Enter the session");
				adapter.setTopic(conversation.getChatTopic());
				conversation.setConversationStatus(ConversationStatus.SESSION);

				String serviceInfo = chatReadyResponse.getServiceInfo();
				dealWithServiceInfo(serviceInfo);

				// The site id must be numeric, or parseInt throws out of the callback. The parsed
				// value is only logged.
				int s_sid = Integer.parseInt(conversation.getCurrentUserConfig().getService_sid());
				Log.d(TAG, "Enter the session s_sid=" + s_sid);

				if (conversation.isHumanService()) {
					String content = context.getResources().getString(R.string.lanveria_kefu_hint_tips_str,
							conversation.getCurrentUserConfig().getService_nickName());
					sendContentHintMessage(content);
				}
			} else if (chatReadyCode == 3) {
				Log.d(TAG, "Enter the session, code is 1,was in session");
				((BaseActivity) context).handleRemoveDelayConnected();
				adapter.setTopic(conversation.getChatTopic());
				conversation.setConversationStatus(ConversationStatus.SESSION);

				String serviceInfo = chatReadyResponse.getServiceInfo();
				dealWithServiceInfo(serviceInfo);

				int s_sid = Integer.parseInt(conversation.getCurrentUserConfig().getService_sid());
				Log.d(TAG, "Enter the sessioncode is 1, s_sid=" + s_sid);

				if (conversation.isHumanService()) {
					String content = context.getResources().getString(R.string.lanveria_kefu_hint_tips_repeat_str,
							conversation.getCurrentUserConfig().getService_nickName());
					sendContentHintMessage(content);
				}
			}
		} else if (topic.endsWith("chatoff")) {
			((BaseActivity) context).handleRemoveDelayConnected();
			// Offline messages are taken only during the first batch. Marking them offline makes
			// dealwithChatMsg use the sequence id as their time. Example: with a count of 2, the
			// second chatoff brings it to 0, which appends the closing hint and replays the held
			// login response.
			if (isFirstIn) {
				if (offsMsg == null) offsMsg = new ArrayList<Long>();
				message.setOffline(true);
				long seq_id = dealwithChatMsg(message);
				offsMsg.add(seq_id);
				--offMsgNum;
				if (offMsgNum == 0) {
					isFirstIn = false;
					String content = context.getResources().getString(R.string.lanveria_kefu_hint_tips_after_offmsg);
					MqttMessage mqttMessage = new MqttMessage();
					mqttMessage.setTextMessageBody(content);
					mqttMessage.setType(Type.HINT);
					mqttMessage.setMsgTime(System.currentTimeMillis());
					mqttMessage.direct = Direct.SEND;
					adapter.addMessage(mqttMessage);
					adapter.notifyDataSetChanged();
					// The replay is a direct recursive call on this thread, so the held login
					// response is handled before this chatoff callback returns.
					messageArrived(loginRespTopic, loginRespMsg);
					if (loginRespCode == 3) {
						messageArrived(chatTopic, chatMsg);
					}
				}
			}
		} else if (topic.endsWith("chat")) {
			((BaseActivity) context).handleRemoveDelayConnected();

			// A live message arriving before the offline batch completes is parked; it is replayed
			// only if the held login code was 3.
			if (offMsgNum != 0) {
				chatTopic = topic;
				chatMsg = message;
			} else {
				// After an offline batch, offsMsg stays non-null (it is only cleared), so the
				// history load below is never reached until release sets it to null.
				conversation.incChatRecord(true);

				if (offsMsg != null) {
					sendOffMessageAck(offsMsg);
				} else if (adapter.getIsfirstIn()) {
					adapter.loadHistoryMeassage(2);
				}
				// The message is shown first, then acked by its own sequence id, and the session
				// timer is rescheduled.
				long seq_id = dealwithChatMsg(message);
				sendMessageAck(seq_id);
				((BaseActivity) context).scheduleSessionTask();
			}
		} else if (topic.endsWith("logout")) {
			// The parsed fields are only logged; the sole visible effect is the logout hint row.
			BoyimProto.LogoutMessage mServiceLogoutMessage = BoyimProto.LogoutMessage.parseFrom(message.getPayload());

			Log.d(TAG, "Enter the mServiceLogoutMessage getEndType:" + mServiceLogoutMessage.getEndType());

			BoyimProto.Header lHeader = mServiceLogoutMessage.getHeader();
			String lSessionId = mServiceLogoutMessage.getSessionId();
			String ls_gid = mServiceLogoutMessage.getServiceGid();
			String ls_sid = mServiceLogoutMessage.getServiceSiteId();
			String ls_stationid = mServiceLogoutMessage.getServiceStationId();
			long ls_clock = mServiceLogoutMessage.getClock();
			int l_endtype = mServiceLogoutMessage.getEndType();
			String l_extra = mServiceLogoutMessage.getExtra();

			Log.d(TAG, "logout response lHeader=" + lHeader + ";lSessionId=" + lSessionId + ";ls_gid=" + ls_gid + ";ls_sid="
					+ ls_sid + ";ls_stationid=" + ls_stationid + ";ls_clock=" + ls_clock + ";l_extra=" + l_extra + ";l_endtype="
					+ l_endtype);

			String content = context.getResources().getString(R.string.lanveria_kefu_hint_logout_tips_str);

			MqttMessage mqttMessage = new MqttMessage();
			mqttMessage.setTextMessageBody(content);
			mqttMessage.setType(Type.HINT);
			mqttMessage.setMsgTime(System.currentTimeMillis());
			mqttMessage.direct = Direct.SEND;
			adapter.addMessage(mqttMessage);
			adapter.notifyDataSetChanged();
		}
	}

	/**
	 * Builds the service fid as gid/site/station only for logging; for example "g", "s" and "t"
	 * log as "g/s/t".
	 */
	private int parseLoginResponse(BoyimProto.LoginResponse loginResponse) {
		String service_gid = loginResponse.getServiceGid();
		String service_sid = loginResponse.getServiceSiteId();
		String service_stationId = loginResponse.getServiceStationId();
		String session_id = loginResponse.getSessionId();
		String serviceFid = service_gid + "/" + service_sid + "/" + service_stationId;
		int offMsgNum = loginResponse.getOffmsgNum();

		Log.d(TAG, "login sucess servcicefid=" + serviceFid + ";session_id=" + session_id + ";offMsgNum=" + offMsgNum);

		// The robot check runs before the site id is overwritten below, so it compares the new
		// site id against the conversation's state from before this response.
		if (isShiftToRobot(service_sid)) {
			String robotContent = context.getResources().getString(R.string.lanveria_kefy_mqtt_kefu_shift_robot);
			sendContentHintMessage(robotContent);
		}

		conversation.getCurrentUserConfig().setSessionId(session_id);
		conversation.getCurrentUserConfig().setService_gid(service_gid);
		conversation.getCurrentUserConfig().setService_sid(service_sid);
		conversation.getCurrentUserConfig().setService_stationId(service_stationId);

		conversation.saveLatelyServiceFid();

		return offMsgNum;
	}

	/**
	 * Adds a local hint row only; nothing is published to the broker.
	 */
	public void sendContentHintMessage(String content) {
		MqttMessage mqttMessage = new MqttMessage();
		mqttMessage.setTextMessageBody(content);
		mqttMessage.setType(Type.HINT);
		mqttMessage.setMsgTime(System.currentTimeMillis());
		mqttMessage.direct = Direct.SEND;
		adapter.addMessage(mqttMessage);
		adapter.notifyDataSetChanged();
	}

	/**
	 * True only when the conversation is currently with a human service and the new site id is not
	 * one.
	 */
	private boolean isShiftToRobot(String new_s_sid) {
		return conversation.isHumanService() && !conversation.isHumanService(new_s_sid);
	}

	/**
	 * Missing JSON keys become empty strings through optString, so they clear the matching config
	 * fields. Malformed JSON leaves the config unchanged, and an empty input is skipped.
	 */
	private void dealWithServiceInfo(String serviceInfo) {
		Log.e(TAG, "dealWithServiceInfo serviceInfo:" + serviceInfo);
		if (!TextUtils.isEmpty(serviceInfo)) {
			try {
				JSONObject jobj = new JSONObject(serviceInfo);
				String nickname = jobj.optString("nickname");
				String avatarUri = jobj.optString("avatarUri");
				String ext = jobj.optString("ext");
				conversation.getCurrentUserConfig().setService_nickName(nickname);
				conversation.getCurrentUserConfig().setService_avatarDownloadUri(avatarUri);
				conversation.getCurrentUserConfig().setService_ext(ext);
			} catch (JSONException e1) {
				e1.printStackTrace();
			}
		}
	}

	/**
	 * Sends every collected offline sequence id in one ack, then clears the list on the worker
	 * thread.
	 */
	private void sendOffMessageAck(final List<Long> offsMsg) {
		Log.d(TAG, "send ack for message: offsMsg " + (offsMsg != null ? offsMsg.size() : "offsMsg is null") + ",topic:"
				+ conversation.getMessageAckTopic() + ";gameStatus=" + IMGameStatus.get());
		if (executor == null) {
			executor = Executors.newSingleThreadExecutor();
		}

		// While not resumed nothing is sent and the ids stay in the list, so the next live chat
		// message tries again with the accumulated list.
		if (IMGameStatus.get() == IMGameStatus.STATUS_RESUME) {
			executor.execute(new Runnable() {
				public void run() {
					Process.setThreadPriority(Process.THREAD_PRIORITY_BACKGROUND);
					if (offsMsg != null) {
						BoyimProto.ChatMessageAck ack = BoyimProto.ChatMessageAck.newBuilder().setHeader(conversation.getHeader())
								.setSessionId(conversation.getCurrentUserConfig().getSessionId()).addAllSeqIds(offsMsg).build();
						MqttMessage message = new MqttMessage();
						message.setPayload(ack.toByteArray());
						LanveriaConversation.getInstance(context).sendMessage(context, conversation.getClientHandle(),
								conversation.getMessageAckTopic(), message, null);
						Log.d(TAG, "send ack successfully offsMsg :" + offsMsg);
						offsMsg.clear();
					}
				}
			});
		}
	}

	/**
	 * After release, offsMsg is null again, so the next live chat message may trigger the history
	 * load instead of an offline ack.
	 */
	public void release() {
		if (executor != null && !executor.isShutdown()) {
			executor.shutdown();
			executor = null;
		}
		offsMsg = null;
	}

	/**
	 * The type arrives as a numeric string; a non-numeric value throws NumberFormatException to
	 * the caller. Live messages are stamped with the current time, offline ones with their
	 * sequence id. The sequence id is returned for every type, so unsupported types are still
	 * acked.
	 */
	private long dealwithChatMsg(MqttMessage message) throws InvalidProtocolBufferException {
		BoyimProto.ChatMessage chatMessage = BoyimProto.ChatMessage.parseFrom(message.getPayload());
		long seq_id = chatMessage.getSeqId();
		int type = Integer.parseInt(chatMessage.getType());
		final Type messageType = MqttMessage.Type.getType(type);
		Log.d(TAG, "dealwithChatMsg type=" + type + ":" + messageType);

		message.setFrom(LanveriaConversation.getInstance().getCurrentUserIdentity());
		message.setPullmsgTime(seq_id);
		message.setDirect(Direct.RECEIVE);
		message.setType(messageType);
		if (!message.isOffline()) {
			message.setMsgTime(System.currentTimeMillis());
		} else {
			message.setMsgTime(seq_id);
		}

		switch (messageType) {
		case ROBOT:
			// Robot menu messages are shown only when no human service is active.
			if (!conversation.isHumanService()) {
				message.setRobotMenuMessage(true);
				message.setTextMessageBody(KFEmotionMaps.CNtoFace(context, chatMessage.getMsg()));
				adapter.addMessage(message);
				adapter.notifyDataSetChanged();
			}
			break;
		case TXT:
			message.setTextMessageBody(KFEmotionMaps.CNtoFace(context, chatMessage.getMsg()));
			adapter.addMessage(message);
			adapter.notifyDataSetChanged();
			break;
		case IMAGE:
			// Image and voice messages go to the download helper with their sequence id, instead
			// of being added to the adapter here.
			mUpDownloadHelper.downloadFile(seq_id, chatMessage.getMsg(), message);
			break;
		case VOICE:
			mUpDownloadHelper.downloadFile(seq_id, chatMessage.getMsg(), message);
			break;
		default:// does not support
			break;
		}

		adapter.refreshSelectLast();
		// Messages are stored only while the app is in the resumed state.
		if (IMGameStatus.get() == IMGameStatus.STATUS_RESUME) {
			adapter.storeMessageInfo(message);
		}
		return seq_id;
	}

	/**
	 * The DISCONNECTED status is set first; it also makes sendMessageAck skip later acks until the
	 * status changes.
	 */
	@Override
	public void connectionLost(Throwable cause) {
		String clientHandle = conversation.getClientHandle();
		Log.d("MqttCallbackHandler", "-----------connectionLost is goin" + " status:"
				+ conversation.getConversationStatus() + ";clientHandle=" + clientHandle + ";cause="
				+ (cause != null ? cause.getMessage() : "cause is null"));

		conversation.setConversationStatus(LanveriaConversation.ConversationStatus.DISCONNECTED);
		IMSharedPreferencesUtils.setConnectCallbackStatus(context, false);

		// The connection registry is updated only when a client handle exists.
		if (!TextUtils.isEmpty(clientHandle)) {
			Connection c = Connections.getInstance((BaseActivity) context).getConnection(clientHandle);
			c.changeConnectionStatus(ConnectionStatus.DISCONNECTED);
		}

		// A null cause only updates the status. With a cause, an offline device gets the exception
		// tip, and an online one gets a delayed tip plus a reconnect attempt.
		if (cause != null) {
			boolean isOnline = NetworkUtils.isOnline(BaseActivity.mChatActivity);
			Log.d(TAG, "----------connectionLost isOnline=" + isOnline);
			if (!isOnline) {
				if (context != null) {
					((BaseActivity) context).showExceptionTips(0);
				}
			} else {
				if (context != null) {
					try {
						((BaseActivity) context).showDelayConnectedCallbacks(); //show network exception view later unless a mqtt response is received
						Connections.getInstance(context).getConnection(clientHandle).getClient().reConnect();
						// The retry count grows only when reConnect returns without throwing.
						conversation.setRetries(conversation.getRetries() + 1);
					} catch (Exception e) {
						e.printStackTrace();
					}
				}
			}
		}
	}

	/**
	 * Delivery tokens are not tracked.
	 */
	@Override
	public void deliveryComplete(IMqttDeliveryToken token) {
	}

	/**
	 * Resolves the avatar in this order: none, a cached download URI, a URL string, then a local
	 * file that is uploaded. Each branch ends in one sendChatReadyMsg call; a missing file or a
	 * failed upload falls back to an empty avatar.
	 */
	private void prepareChat() {
		if (LanveriaConversation.getInstance().isLastLoginWithShift()) {
			LanveriaConversation.getInstance().setLastLoginWithShift(false);
			LanveriaConversation.getInstance().setFidForShift(null);
		}

		final String avatar = conversation.getCurrentUserConfig().getAvatarUri();
		Log.d(TAG, "uploadAvatarImage prepareChat avatar:" + avatar);
		if (TextUtils.isEmpty(avatar)) {
			String clientInfo = LanveriaConversation.getInstance(context).generateClientInfo("", context);
			sendChatReadyMsg(clientInfo);
		} else {
			String avatarUri = conversation.getAvatarDownloadUri(avatar); //web protocol for sdcard uploaded
			Log.d(TAG, "uploadAvatarImage cache avatarUri:" + avatarUri);
			if (!TextUtils.isEmpty(avatarUri)) {
				String clientInfo = LanveriaConversation.getInstance(context).generateClientInfo(avatarUri, context);
				sendChatReadyMsg(clientInfo);
			} else {
				try {
					//first for url format
					new URL(avatar);
					// The resolved URI is saved under the MD5 of the original avatar string.
					String md5 = IMUtils.obtainMd5(avatar);
					conversation.getCurrentUserConfig().setAvatarDownloadUri(avatar);
					IMSharedPreferencesUtils.saveAvatarUri(context, md5, avatar);
					String clientInfo = LanveriaConversation.getInstance(context).generateClientInfo(avatar, context);
					sendChatReadyMsg(clientInfo);
				} catch (MalformedURLException e1) {
					//second for sdcard file path
					final File avatarFile = new File(avatar);
					if (!avatarFile.exists()) {
						String clientInfo = LanveriaConversation.getInstance(context).generateClientInfo("", context);
						sendChatReadyMsg(clientInfo);
					} else {
						final String md5 = IMUtils.obtainMd5(avatar);
						mUpDownloadHelper.uploadAppointImage(avatarFile, new StringCallback() {

							@Override
							public void onResponse(String response) {
								Log.e(TAG, "uploadAvatarImage onResponse:" + response);
								try {
									JSONObject jobj = new JSONObject(response);
									// A missing code reads as -1, so only an explicit 0 counts as
									// success.
									int code = jobj.optInt("code", -1);
									if (code == 0) {
										String fileShortPath = jobj.optString("file");
										String desc = jobj.optString("desc");
										Log.d(TAG, "uploadAvatarImage onResponse desc:" + desc);
										if (!TextUtils.isEmpty(fileShortPath)) {
											// The returned short path is joined to the upload host
											// to form the avatar URI, which is cached and sent.
											String msg = Constant.FILE_UPLOAD_HOST + fileShortPath;
											conversation.getCurrentUserConfig().setAvatarDownloadUri(msg);
											IMSharedPreferencesUtils.saveAvatarUri(context, md5, msg);
											String clientInfo = LanveriaConversation.getInstance(context).generateClientInfo(msg, context);
											sendChatReadyMsg(clientInfo);
										} else {
											Log.e(TAG, "uploadAvatarImage filename is empty:");
											// The failure paths fall back to an empty avatar, like a
											// missing local file.
											onError(null, null);
										}
									} else {
										Log.e(TAG, "uploadAvatarImage return code :" + code);
										onError(null, null);
									}
								} catch (JSONException e) {
									e.printStackTrace();
									onError(null, e);
								}
							}

							@Override
							public void onError(Call call, Exception e) {
								Log.e(TAG, "uploadAvatarImage onError:" + e);
								String clientInfo = LanveriaConversation.getInstance(context).generateClientInfo("", context);
								sendChatReadyMsg(clientInfo);
							}
						});
					}
				}
			}
		}
	}

	/**
	 * Applies the same activity guard as messageArrived and returns silently if it fails. The
	 * session id in the request comes from the last parsed login response.
	 */
	public void sendChatReadyMsg(String clientInfo) {
		Log.d(TAG,
				"send sendChatReadyMsg status:" + conversation.getConversationStatus() + ";BaseActivity.mChatActivity="
						+ BaseActivity.mChatActivity);
		if (BaseActivity.mChatActivity == null || context == null) {
			return;
		}
		MqttMessage mqttMessage = new MqttMessage();
		BoyimProto.ChatReadyRequest chatReadyRequest = BoyimProto.ChatReadyRequest.newBuilder().setHeader(conversation
				.getHeader()).setClientInfo(clientInfo).setSessionId(conversation.getCurrentUserConfig().getSessionId())
				.build();
		mqttMessage.setPayload(chatReadyRequest.toByteArray());
		LanveriaConversation.getInstance(context).sendMessage(context, conversation.getClientHandle(),
				conversation.getPrepareChatTopic(), mqttMessage, null);
	}

	/**
	 * Acks are skipped while disconnected or not resumed; unlike the offline batch, a skipped
	 * sequence id is not kept for a later retry.
	 */
	private void sendMessageAck(final long seq_id) {
		Log.d(TAG, "send ack for message:" + seq_id + ",topic:" + conversation.getMessageAckTopic() + ";status="
				+ conversation.getConversationStatus() + ";gameStatus=" + IMGameStatus.get());
		if (conversation.getConversationStatus() != LanveriaConversation.ConversationStatus.DISCONNECTED
				&& IMGameStatus.get() == IMGameStatus.STATUS_RESUME) {
			if (executor == null) {
				executor = Executors.newSingleThreadExecutor();
			}

			executor.execute(new Runnable() {
				public void run() {
					Process.setThreadPriority(Process.THREAD_PRIORITY_BACKGROUND);
					BoyimProto.ChatMessageAck ack = BoyimProto.ChatMessageAck.newBuilder().setHeader(conversation.getHeader())
							.setSessionId(conversation.getCurrentUserConfig().getSessionId()).addSeqIds(seq_id).build();
					MqttMessage message = new MqttMessage();
					message.setPayload(ack.toByteArray());
					LanveriaConversation.getInstance(context).sendMessage(context, conversation.getClientHandle(),
							conversation.getMessageAckTopic(), message, null);
					Log.d(TAG, "send ack successfully for:" + seq_id + "");
				}
			});
		}
	}

}
