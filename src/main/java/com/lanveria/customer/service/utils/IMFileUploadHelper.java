/*
 * Handles the chat client's HTTP traffic: uploading images, voice clips and the avatar,
 * downloading received media, and sending or fetching ratings, appeals, reports, advice, message
 * history, connection statistics and access tokens. Instance methods read ids, the session id and
 * the security token from the shared LanveriaConversation. The chat paths also update the
 * MessageAdapter taken from a BaseActivity host. An upload makes an outgoing MqttMessage when none
 * is given, mirrors progress into it and, on success, fills its ChatMessage payload through
 * publish; a download sets the message's local Uri, adds it to the adapter and acknowledges its
 * seq id. Every request goes through OkHttpUtils and answers through a StringCallback or
 * FileCallBack, and several methods fall back to a logging-only callback when the caller passes
 * null.
 */
package com.lanveria.customer.service.utils;

import android.Manifest;
import android.app.Activity;
import android.content.Context;
import android.net.Uri;
import android.os.Bundle;
import android.text.TextUtils;
import android.util.Log;
import android.widget.Toast;

import com.lanveria.customer.service.activity.BaseActivity;
import com.lanveria.customer.service.activity.VipChatActivity;
import com.lanveria.customer.service.bean.IMComplainItem;
import com.lanveria.customer.service.bean.IMUserAdviceDomain;
import com.lanveria.customer.service.bean.IMUserCommentAdditionDomain;
import com.lanveria.customer.service.bean.IMUserConnStatisticalDomain;
import com.lanveria.customer.service.bean.IMUserHistoryAdviceDomain;
import com.lanveria.customer.service.bean.IMUserHistoryInformDomain;
import com.lanveria.customer.service.bean.IMUserInformDomain;
import com.lanveria.customer.service.bean.IMUserRateDomain;
import com.lanveria.customer.service.bean.MessageNetworkDomain;
import com.lanveria.customer.service.client.mqttv3.MqttMessage;
import com.lanveria.customer.service.client.mqttv3.MqttMessage.Status;
import com.lanveria.customer.service.client.mqttv3.MqttMessage.Type;
import com.lanveria.customer.service.domain.BoyimProto;
import com.lanveria.customer.service.domain.BoyimProto.ChatMessage;
import com.lanveria.customer.service.domain.BoyimProto.ChatMessageAck;
import com.lanveria.customer.service.inform.LanveriaKefuInformType;
import com.lanveria.customer.service.main.LanveriaConversation;
import com.lanveria.customer.service.main.Constant;
import com.lanveria.customer.service.main.MessageAdapter;
import com.lanveria.customer.service.okhttp.OkHttpUtils;
import com.lanveria.customer.service.okhttp.callback.FileCallBack;
import com.lanveria.customer.service.okhttp.callback.StringCallback;
import com.lanveria.customer.service.okhttp.request.RequestCall;

import java.io.File;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import okhttp3.Call;
import okhttp3.MediaType;
import okhttp3.Request;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class IMFileUploadHelper {
	
	private final static String TAG = "IMFileUploadHelper";
	
	/**
	 * Host activity, used for toasts, UI-thread posts, preference storage and media directories;
	 * some paths cast it to BaseActivity, and the voice branch of createPublishMessage casts it to
	 * VipChatActivity.
	 */
	private Activity context;
	/**
	 * Taken from the host only when it is a BaseActivity and left null otherwise, so the upload,
	 * download, publish and network-history paths that call it need a BaseActivity host.
	 */
	private MessageAdapter adapter;
	
	/**
	 * Conversation singleton that supplies the user config, client id, service fid, protobuf
	 * header and ack topic read by nearly every request here.
	 */
	protected LanveriaConversation conversation;
	
	public IMFileUploadHelper(Activity context){
		this.context = context;
		// The adapter is read once here, so later calls use whatever adapter the activity returned
		// at construction time.
		conversation = LanveriaConversation.getInstance(context);
		if(context instanceof BaseActivity) {
			adapter = ((BaseActivity)context).getAdapter();
		}
	}

	/**
	 * 预上传头像
	 */
	public void prepareToUploadAvatar() {
		// With no avatar path in the user config nothing is uploaded; otherwise the MD5 is taken
		// from the avatar value before the async upload, so the remote URL can later be saved
		// under that key.
		String avatar = conversation.getCurrentUserConfig().getAvatarUri();
		if (!TextUtils.isEmpty(avatar)) {
			final String md5 = IMUtils.obtainMd5(avatar);
			uploadAppointImage(new File(avatar), new StringCallback() {
				
				@Override
				public void onResponse(String response) {
					try {
						JSONObject jobj = new JSONObject(response);
						// A missing code reads as -1, so only an explicit code of 0 counts as
						// success.
						int code = jobj.optInt("code", -1);
						if (code == 0) {
							String fileShortPath = jobj.optString("file");
							String desc = jobj.optString("desc");
							if(!TextUtils.isEmpty(fileShortPath)) {
								// The server answers with a short path, and prefixing
								// FILE_UPLOAD_HOST gives the full URL; for a file value of
								// "a/b.png" the stored URL is FILE_UPLOAD_HOST + "a/b.png", kept
								// both in the live config and in preferences under the MD5.
								String msg = Constant.FILE_UPLOAD_HOST +  fileShortPath;
								conversation.getCurrentUserConfig().setAvatarDownloadUri(msg);
								IMSharedPreferencesUtils.saveAvatarUri(IMFileUploadHelper.this.context, md5, msg);
							} else {
								Log.e(TAG, "prepareToUploadAvatar filename is empty:");
								// An empty path and a non-zero code both end in onError with null
								// arguments, which here only logs, so the avatar download URL
								// stays as it was.
								onError(null, null);
							}
						} else {
							Log.e(TAG, "prepareToUploadAvatar return code :" + code);
							onError(null, null);
						}
					} catch (JSONException e) {
						// A response that is not JSON is only printed; onError is not called and
						// no URL is stored.
						e.printStackTrace();
					}
				}
				
				@Override
				public void onError(Call call, Exception e) {
					Log.e(TAG, "prepareToUploadAvatar onError:"+e);
				}
			});
		}
	}
	/**
	 * Static, so it is shared by every helper instance: while it is 0 a failed voice upload may
	 * retry once, and any failure that does not retry sets it back to 0.
	 */
	private static int count=0;
	/**
	 * 重新上传文件失败的文件
	 */
	synchronized public void reUploadFile(MqttMessage message,File file, MqttMessage.Type type){
		uploadFile(message,file, type);
	}
	
	/**
	 * Upload with no message yet: the callback makes the outgoing bubble itself in onBefore.
	 */
	synchronized public void uploadFile(File file, MqttMessage.Type type){
		uploadFile(null,file,type);
	}
	/**
	 * 上传文件
	 * 
	 * @param file
	 * @param type
	 */
	synchronized public void uploadFile(MqttMessage message,File file, MqttMessage.Type type) {
		// A missing file only shows a toast and returns; no message or callback is made, so a
		// message passed in by a re-upload keeps its current status.
		if (!file.exists()) {
			Toast.makeText(context, "文件不存在，请修改文件路径", Toast.LENGTH_SHORT).show();
			return;
		}
		// fid and session_id go as form fields beside the multipart file part; the JSONObject
		// built from them below is used only for the log line.
		Map<String,String> params = new HashMap<String,String>();
		params.put("fid", conversation.getCurrentClientId());
		params.put("session_id", conversation.getCurrentUserConfig().getSessionId());
		JSONObject jobj = new JSONObject(params);
		Log.d(TAG, "uploadFile jobj="+jobj.toString()+";file="+file+";service fid="+conversation.getCurrentServiceFid());
		File fileCompressed = null;
		// Images are compressed into a sibling file named from the first two dot-separated parts
		// of the name, e.g. /sdcard/pic/photo.jpg gives /sdcard/pic/photo_compressd.jpg; if
		// compressImage returns false the original file is sent instead.
		if (type.equals(Type.IMAGE)) {
			Log.d(TAG, "uploadFile file:"+file.getName());
			String[] spilt = file.getName().split("\\.");
			fileCompressed = new File(file.getParent()+"/"+spilt[0]+"_compressd."+spilt[1]);
			if (!IMImageUtils.compressImage(file.getAbsolutePath(),fileCompressed.getAbsolutePath())) {
				fileCompressed = file;
			}
		} else if (type.equals(Type.VOICE)) {
			// Voice files are uploaded unchanged, so the sent path equals the original path and
			// onAfter deletes nothing.
			fileCompressed = file;
		}
		
		String url = Constant.FILE_UPLOAD_URI;
		// The callback gets both paths: the original one to build the message's source Uri and to
		// retry from, and the sent one so a compressed copy can be deleted when the request ends.
		OkHttpUtils.post().addFile("file", fileCompressed.getName(), fileCompressed).url(url).params(params).headers(null).build().execute(new FileUploadCallback(message,file.getAbsolutePath(), fileCompressed.getAbsolutePath(), type));
	}
	
	/**
	 * Follows one chat upload from start to end: it makes the bubble if needed, writes progress
	 * into it, retries a failed voice upload once, marks other failures as FAIL, and on success
	 * builds the chat payload through publish.
	 */
	private class FileUploadCallback extends StringCallback {
		
        /**
         * Server-relative path from the last response with code 0; set back to empty when the
         * response cannot be parsed as JSON.
         */
        private String fileShortPath = "";
        public FileUploadCallback(MqttMessage message,String filePath, String fileCompPath, MqttMessage.Type type) {
        	this.message = message;
        	this.type = type;
        	this.filePath = filePath;
        	this.fileCompPath = fileCompPath;
		}
        /**
         * Bubble being updated: set at construction for re-uploads, or filled in onBefore for a
         * first upload.
         */
        private MqttMessage message;
        private MqttMessage.Type type;
        private String filePath;
        private String fileCompPath;
        @Override
        public void onBefore(Request request) {
            // createPublishMessage changes the adapter, so it is posted to the UI thread; per
            // runOnUiThread the field is set at once when already on that thread and otherwise
            // when the Runnable later runs.
            if(message == null) {
            	context.runOnUiThread(new Runnable() {
    				@Override
    				public void run() {
    					 message = createPublishMessage(filePath,Status.INPROGRESS, type);
    				}
    			});
            }
           
        }

        @Override
        public void onAfter() {
            Log.d(TAG, "FileUploadCallback onAfter"+", fileCompPath = " + fileCompPath);
            // fileCompPath is the file that was actually sent. For images it is deleted when the
            // request ends, after success and failure alike, unless it is the original file.
            if (type.equals(Type.IMAGE) && !fileCompPath.equals(filePath)) {
				File file = new File(fileCompPath);
				if(file.exists()) {
					file.delete();
					Log.d(TAG, "delete compressed image.");
				}
			}
        }

        @Override
        public void inProgress(float progress) {
            
            // Progress comes as a fraction and is stored as a whole percentage, e.g. 0.37 becomes
            // 37; the list redraws on every tick.
            int notify = (int) (progress * 100);
            message.setStatus(Status.INPROGRESS);
            message.setCurUploadLenght(notify);
            adapter.notifyDataSetChanged();
        }

        @Override
        public void onError(Call call, Exception e) {
            Log.e(TAG, "FileUploadCallback onError:"+e);
            //上传语音失败时重新上传一遍
            if(e != null && type==Type.VOICE && count==0){
            	count++;
            	adapter.removeMessage(message);
            	adapter.notifyDataSetChanged();
            	uploadFile( new File(filePath), type);
            }else{
            	// Clearing count lets a later voice failure retry once again.
            	count = 0;
            	message.setStatus(MqttMessage.Status.FAIL);
            	adapter.notifyDataSetChanged();
            }
            
        }

        @Override
        public void onResponse(String response) {
            Log.e(TAG, "FileUploadCallback onResponse:"+response);
            try {
            	// On code 0 with a non-empty path, the publish body carries the local Uri, the
            	// full remote URL and the voice length; a file value of "v/1.amr" gives remoteUrl
            	// FILE_UPLOAD_HOST + "v/1.amr".
            	JSONObject jobj = new JSONObject(response);
				int code = jobj.optInt("code", -1);
				if (code == 0) {
					fileShortPath = jobj.optString("file");
					String desc = jobj.optString("desc");
					Log.d(TAG, "FileUploadCallback onResponse desc:" + desc);
					if(!TextUtils.isEmpty(fileShortPath)) {
						// The message keeps the short server path, while the published JSON
						// carries the host-prefixed URL.
						message.setUploadUrl(fileShortPath);
						JSONObject json = new JSONObject();
						json.put("localUri", message.getSourceUri().toString());
						json.put("remoteUrl", Constant.FILE_UPLOAD_HOST +  fileShortPath);
						json.put("voiceLength", message.getVoiceLength());
						publish(message, json.toString());
					} else {
						Log.e(TAG, "FileUploadCallback filename is empty:");
						// An empty path or a non-zero code is passed to onError with a null
						// exception, so the bubble is marked FAIL without a voice retry.
						onError(null, null);
					}
				} else {
					Log.e(TAG, "FileUploadCallback return code :" + code);
					onError(null, null);
				}
            	
			} catch (JSONException e) {
				// A reply that is not JSON clears the stored path and leaves the message's status
				// as it was.
				fileShortPath = "";
				e.printStackTrace();

			}
        }

	}
	/**
	 * 上传头像
	 */
	public void uploadAppointImage(File file,StringCallback cb) {
		// Sends the given file unchanged, with fid, session_id and a sign field that holds the
		// client id; the caller's callback alone handles the response, and a missing file only
		// shows a toast.
		Log.d(TAG, "uploadAvatarImage FileUploadCallback file:"+file.getName());
		if (!file.exists()) {
			Toast.makeText(context, "文件不存在，请修改文件路径", Toast.LENGTH_SHORT).show();
			return;
		}
		Map<String,String> params = new HashMap<String,String>();
		params.put("fid", conversation.getCurrentClientId());
		params.put("session_id", conversation.getCurrentUserConfig().getSessionId());
		params.put("sign", conversation.getCurrentClientId());
		JSONObject jobj = new JSONObject(params);
		Log.d(TAG, "uploadAvatarImage jobj="+jobj.toString());
		String url = Constant.FILE_UPLOAD_URI;
		OkHttpUtils.post().addFile("file", file.getName(), file).url(url).params(params).headers(null).build().execute(cb);
	}
	
	/**
	 * 下载文件
	 * @param seq_id 用于消息ack
	 * @param uri
	 * @param type
	 */
	public void downloadFile(long seq_id ,String uri,MqttMessage type) {
		Log.d(TAG, "downloadFile ------uri="+uri+";type="+type);
		// An empty URI shows a toast and returns before any request is built.
		if (TextUtils.isEmpty(uri)) {
			Toast.makeText(context, "uri is empty", Toast.LENGTH_SHORT).show();
			return;
		}
		
		Map<String,String> params = new HashMap<String,String>();
		params.put("fid", conversation.getCurrentClientId());
		params.put("session_id", conversation.getCurrentUserConfig().getSessionId());
		RequestCall call = OkHttpUtils.get().tag("downloadFile").url(uri).params(params).build();
		// The third argument is the received message; its type picks the picture or voice
		// directory, and the file name comes from the URI. Any other type starts no request.
		switch (type.getType()) {
		case IMAGE:
			call.execute(new FileDownloadCallback(seq_id ,IMFileHelper.getPictureDir(context).getAbsolutePath(), IMFileHelper.getFileNameByUri(uri),type));
			break;
		case VOICE:
			call.execute(new FileDownloadCallback(seq_id ,IMFileHelper.getVoiceDir(context).getAbsolutePath(), IMFileHelper.getFileNameByUri(uri),type));	
			break;
		default:
			break;
		}
	}
	

	/**
	 * The parent FileCallBack is given the target directory and file name and hands the saved File
	 * to onResponse; this subclass then links the file to the message, shows it and acknowledges
	 * its seq id.
	 */
	protected class FileDownloadCallback extends  FileCallBack{
		/**
		 * Received message that onResponse updates and adds to the list once the file is saved.
		 */
		private MqttMessage  message;
		/**
		 * Server sequence id to acknowledge after a download succeeds.
		 */
		private long seq_id;
		
		public FileDownloadCallback(long seq_id,String destFileDir, String destFileName,MqttMessage message) {
			super(destFileDir, destFileName);
			this.seq_id = seq_id;
			this.message = message;
		}

		@Override
		public void onBefore(Request request) {
			super.onBefore(request);
		}

		@Override
		public void inProgress(float progress, long total) {
			
		}

		@Override
		public void onError(Call call, Exception e) {
			// A failed download only logs: the message is not added and no ack is sent for its seq
			// id.
			Log.e(TAG, "onError :" + e.getMessage());
		}

		@Override
		public void onResponse(File file) {
			Log.e(TAG, "onResponse :" + file.getAbsolutePath());
			// Only IMAGE and VOICE messages get a source Uri; other types are still added and
			// acknowledged.
			switch (message.getType()) {
			case IMAGE:
				message.setSourceUri(Uri.fromFile(file));
				break;
			case VOICE:
				message.setSourceUri(Uri.fromFile(file));
				// Voice messages also take their duration, in seconds, from the saved AMR file.
				message.setVoiceLength(IMVoiceHelper.getAmrDuration(file)/1000);
				break;
			default:
				break;
			}
			// The message is shown only after its file is saved, and the ack goes out last, so
			// only media that was written and added gets acknowledged.
			adapter.addMessage(message);
			adapter.notifyDataSetChanged();
			sendMessageAck(seq_id);
		}
	}
	
	/**
	 * Builds a protobuf ChatMessageAck holding this one seq id, the conversation header and the
	 * session id, wraps its bytes in a bare MqttMessage and sends it on the message-ack topic
	 * through the conversation's client handle.
	 */
	private void sendMessageAck(long seq_id){
		ChatMessageAck ack = ChatMessageAck.newBuilder().
				setHeader(conversation.getHeader()).
				setSessionId(conversation.getCurrentUserConfig().getSessionId()).
				addSeqIds(seq_id).build();
		MqttMessage message = new MqttMessage();
		message.setPayload(ack.toByteArray());
		LanveriaConversation.getInstance().sendMessage(context, conversation.getClientHandle() , conversation.getMessageAckTopic(), message, null);
	}
	/**
	 * The string argument is a file path for IMAGE and VOICE and the text body for TXT and other
	 * types. Every call adds the new message to the adapter at once and returns it with SEND
	 * direction and the current time.
	 */
	public MqttMessage createPublishMessage(String message, Status status, Type type) {
		Log.d(TAG, "createPublishMessage publish message: " + message);
		MqttMessage mqttMessage = new MqttMessage();
		switch (type) {
		case IMAGE:
			mqttMessage.setSourceUri(Uri.fromFile(new File(message)));
			break;
		case VOICE:
			File tmpFile = new File(message);
			mqttMessage.setSourceUri(Uri.fromFile(tmpFile));
			// The voice length is read from the host's recorder, so a VOICE message here needs a
			// VipChatActivity host.
			mqttMessage.setVoiceLength(((VipChatActivity)context).getRecordedVoiceLength());
			break;
		case TXT:
			mqttMessage.setTextMessageBody(message);
			break;
		default:
			mqttMessage.setType(Type.TXT);
			mqttMessage.setTextMessageBody(message);
			break;
		}
		
		// This runs after the switch, so the message always ends up with the passed type, even in
		// the default branch that set TXT first.
		mqttMessage.setType(type);
		mqttMessage.setStatus(status);
		mqttMessage.setMsgTime(System.currentTimeMillis());
		mqttMessage.direct = MqttMessage.Direct.SEND;
		adapter.addMessage(mqttMessage);
		adapter.notifyDataSetChanged();
		return mqttMessage;
	}
	
	/**
	 * Fills an outgoing message's payload: a protobuf ChatMessage with the conversation header,
	 * the type's numeric value as a string, the given text and the session id. The current time in
	 * milliseconds is used as both seq id and message time; e.g. a time of 12345 gives seqId 12345
	 * and msgTime 12345.
	 */
	public MqttMessage publish(MqttMessage mqttMessage, String message){
		Log.d(TAG, "publish message: " + message+";adapter="+adapter);
		BoyimProto.Header header = conversation.getHeader();
		long timestamp = System.currentTimeMillis();
		ChatMessage chatMessage = ChatMessage
				.newBuilder().setHeader(header)
				.setSeqId(timestamp).setType(""+mqttMessage.getType().getValue())
				.setMsg(message)
				.setSessionId(conversation.getCurrentUserConfig().getSessionId())
				.build();

		// CREATE replaces the INPROGRESS status set during the upload; this method itself puts
		// nothing on the network.
		mqttMessage.setStatus(MqttMessage.Status.CREATE);
		mqttMessage.setPayload(chatMessage.toByteArray());
		mqttMessage.setMsgTime(timestamp);
		mqttMessage.direct = MqttMessage.Direct.SEND;
		mqttMessage.setFrom(conversation.getCurrentUserIdentity());
		adapter.notifyDataSetChanged();
		return mqttMessage;
	}
	/**
	 * 获取离线消息数量
	 */
	public void getOfflineMsgNum(){
		OkHttpUtils
		.get().url(Constant.HTTP_OBTAIN_OFFLINE_MESSAGES)
		.addParams("fid", conversation.getCurrentClientId())
		.build()
		.execute(new StringCallback() {

			@Override
			public void onResponse(String response) {
				Log.d(TAG, "getOfflineMsgNum onResponse:" + response);
				try {
					JSONObject jobj = new JSONObject(response);
					int code = jobj.optInt("code", -1);
					String desc = jobj.optString("desc");
					Log.d(TAG, "getOfflineMsgNum onResponse desc:" + desc);
					if (code == 0) {
						int offlineMsgNum = jobj.optInt("num", 0);
						Log.d(TAG, "getOfflineMsgNum onResponse offlineMsgNum:" + offlineMsgNum);
					}
				} catch (Exception e) {
					e.printStackTrace();
				}
			}

			@Override
			public void onError(Call call, Exception e) {
				Log.d(TAG, "getOfflineMsgNum onError:" + e);
			}
		});
	}
	/**
	 * Builds the fid as gid/sid/stationId, e.g. "g1", "s2", "t3" give "g1/s2/t3", instead of
	 * reading the conversation's client id, so it needs no helper instance.
	 */
	public static void getOfflineMsgNum(String gid, String sid ,String stationId, StringCallback callback){
		StringBuilder sb = new StringBuilder();
		sb.append(gid).append("/").append(sid).append("/").append(stationId);
		StringCallback callback1 = (callback != null) ? callback : new StringCallback() {
			
			@Override
			public void onResponse(String response) {
				Log.d(TAG, "getOfflineMsgNum onResponse:" + response);
				try {
					JSONObject jobj = new JSONObject(response);
					int code = jobj.optInt("code", -1);
					String desc = jobj.optString("desc");
					Log.d(TAG, "getOfflineMsgNum onResponse desc:" + desc);
					if (code == 0) {
						int offlineMsgNum = jobj.optInt("num", 0);
						Log.d(TAG, "getOfflineMsgNum onResponse offlineMsgNum:" + offlineMsgNum);
					}
				} catch (Exception e) {
					e.printStackTrace();
				}
			}
			
			@Override
			public void onError(Call call, Exception e) {
				Log.d(TAG, "getOfflineMsgNum onError:" + e);
			}
		};
		OkHttpUtils
		.get().url(Constant.HTTP_OBTAIN_OFFLINE_MESSAGES)
		.addParams("fid", sb.toString())
		.build()
		.execute(callback1);
	}
	
	/**
	 * Same request as the static overload, but the fid is the conversation's current client id,
	 * and a null callback gets the logging-only default.
	 */
	public void getOfflineMsgNum(StringCallback callback){
		StringCallback callback1 = (callback != null) ? callback : new StringCallback() {
			
			@Override
			public void onResponse(String response) {
				Log.d(TAG, "getOfflineMsgNum onResponse:" + response);
				try {
					JSONObject jobj = new JSONObject(response);
					int code = jobj.optInt("code", -1);
					String desc = jobj.optString("desc");
					Log.d(TAG, "getOfflineMsgNum onResponse desc:" + desc);
					if (code == 0) {
						int offlineMsgNum = jobj.optInt("num", 0);
						Log.d(TAG, "getOfflineMsgNum onResponse offlineMsgNum:" + offlineMsgNum);
					}
				} catch (Exception e) {
					e.printStackTrace();
				}
			}
			
			@Override
			public void onError(Call call, Exception e) {
				Log.d(TAG, "getOfflineMsgNum onError:" + e);
			}
		};
		OkHttpUtils
		.get().url(Constant.HTTP_OBTAIN_OFFLINE_MESSAGES)
		.addParams("fid", conversation.getCurrentClientId())
		.build()
		.execute(callback1);
	}
	/**
	 * 提交用户评价
	 */
	public void submitUserRating(IMUserRateDomain domain,StringCallback callback){
		// Posts a JSON body with the user's ids, session id, the serving agent's fid and three
		// ratings; a null callback gets one that only logs the result.
		Log.d(TAG, "submitUserRating ready config:"
				+conversation.getCurrentUserConfig());
		try {
			JSONObject jobj = new JSONObject();
			jobj.put("gid", conversation.getCurrentUserConfig().getGameId());
			jobj.put("site_id", conversation.getCurrentUserConfig().getSiteId());
			jobj.put("client_id", conversation.getCurrentUserConfig().getStationId());
			jobj.put("session_id", conversation.getCurrentUserConfig().getSessionId());
			jobj.put("service_fid", conversation.getCurrentServiceFid());
			jobj.put("respond_rating", domain.getRespond_rating());
			jobj.put("attitude_rating", domain.getAttitude_rating());
			jobj.put("experience_rating", domain.getExperience_rating());
			
			StringCallback callback1 = (callback != null) ? callback : new StringCallback() {

				@Override
				public void onResponse(String response) {
					Log.d(TAG, "submitUserRating onResponse:" + response);
					try {
						JSONObject jobj = new JSONObject(response);
						int code = jobj.optInt("code", -1);
						String desc = jobj.optString("desc");
						Log.d(TAG, "submitUserRating onResponse desc:" + desc);
						if (code == 0) {
							Log.d(TAG, "submitUserRating success");
						}
					} catch (Exception e) {
						e.printStackTrace();
					}
				}

				@Override
				public void onError(Call call, Exception e) {
					Log.d(TAG, "submitUserRating onError:" + e);
				}
			};
			OkHttpUtils
			.postString()
			.url(Constant.HTTP_SUBMIT_RATING_URI)
			.mediaType(MediaType.parse("application/json; charset=utf-8"))
			.content(jobj.toString())
			.build()
			.execute(callback1);
		} catch (JSONException e) {
			e.printStackTrace();
		}
	}
	
	/**
	 * 提交会话气泡评价
	 */
	public void submitUserCommentRating(int rate,Bundle bundle,StringCallback callback){
		Log.d(TAG, "submitUserCommentRating ready infos:"
				+bundle.toString() + ",rate: "+rate);
		// Bundle.getInt gives 0 for a missing key, so a bundle without reply_id or advise_id puts
		// 0 into the URL.
		int replyId = bundle.getInt("reply_id");
		int adviseId = bundle.getInt("advise_id");
		try {
			JSONObject jobj = new JSONObject();
			// The body always marks the reply as resolved and adds the given rating.
			jobj.put("is_resolved", 1);
			jobj.put("rating", rate);
			
			StringCallback callback1 = (callback != null) ? callback : new StringCallback() {

				@Override
				public void onResponse(String response) {
					Log.d(TAG, "submitUserRating onResponse:" + response);
					try {
						JSONObject jobj = new JSONObject(response);
						int code = jobj.optInt("code", -1);
						String desc = jobj.optString("desc");
						Log.d(TAG, "submitUserRating onResponse desc:" + desc);
						if (code == 0) {
							Log.d(TAG, "submitUserRating success");
						}
					} catch (Exception e) {
						e.printStackTrace();
					}
				}

				@Override
				public void onError(Call call, Exception e) {
					Log.d(TAG, "submitUserRating onError:" + e);
				}
			};
			// Both ids and the security token go in the URL and the body is sent with PUT, e.g.
			// advise 12 and reply 34 give HTTP_SUBMIT_COMMENT_RATING_URI/12/34?token=....
			String url = Constant.HTTP_SUBMIT_COMMENT_RATING_URI + "/" + adviseId + "/" + replyId + "?token=" + conversation.getCurrentUserConfig().getSecurity_token();
			OkHttpUtils
			.put()
			.url(url)
			.mediaType(MediaType.parse("application/json; charset=utf-8"))
			.requestBody(jobj.toString())
			.build()
			.execute(callback1);
		} catch (JSONException e) {
			e.printStackTrace();
		}
	}
	
	/**
	 * 提交追加气泡评论
	 */
	public void submitUserAddtionComment(IMUserCommentAdditionDomain domain,String feedback,StringCallback callback){
		Log.d(TAG, "submitUserCommentRating ready IMUserCommentAdditionDomain:"
				+domain.toString() + ",feedback: "+feedback);
		// Only the reply id goes into the URL; the advise id goes in the body with the feedback
		// text and from_client set to 1.
		int replyId = domain.getReply_id();
		int adviseId = domain.getAdvise_id();
		try {
			JSONObject jobj = new JSONObject();
			jobj.put("reply", feedback);
			jobj.put("advise_id", adviseId);
			jobj.put("from_client", 1);
			
			StringCallback callback1 = (callback != null) ? callback : new StringCallback() {

				@Override
				public void onResponse(String response) {
					Log.d(TAG, "submitAdditionalComment onResponse:" + response);
					try {
						JSONObject jobj = new JSONObject(response);
						int code = jobj.optInt("code", -1);
						String desc = jobj.optString("desc");
						Log.d(TAG, "submitAdditionalComment onResponse desc:" + desc);
						if (code == 0) {
							Log.d(TAG, "submitAdditionalComment success");
						}
					} catch (Exception e) {
						e.printStackTrace();
					}
				}

				@Override
				public void onError(Call call, Exception e) {
					Log.d(TAG, "submitAdditionalComment onError:" + e);
				}
			};
			String url = Constant.HTTP_SUBMIT_ADDITION_COMMENT_URI + "/" + replyId+ "?token=" + conversation.getCurrentUserConfig().getSecurity_token();
			OkHttpUtils
			.postString()
			.url(url)
			.mediaType(MediaType.parse("application/json; charset=utf-8"))
			.content(jobj.toString())
			.build()
			.execute(callback1);
		} catch (JSONException e) {
			e.printStackTrace();
		}
	}
	
	/**
	 * 提交用户申诉
	 */
	public void submitUserAppeal(IMComplainItem domain,boolean isReAppeal,StringCallback callback,Context mContext){
		try {
			JSONObject jobj = new JSONObject();
			jobj.put("gid", conversation.getCurrentUserConfig().getGameId());
			jobj.put("site_id", conversation.getCurrentUserConfig().getSiteId());
			jobj.put("client_id", conversation.getCurrentUserConfig().getStationId());
			// device_type is always sent as 2 for appeals from this client.
			jobj.put("device_type", 2);
			jobj.put("lost_mid",domain.getLost_mid());
			jobj.put("lost_time",domain.getLost_time());
			jobj.put("lost_chip",domain.getLost_chip());
			jobj.put("first_login_time",domain.getFirst_login_time());
			jobj.put("last_login_time",domain.getLast_login_time());
			jobj.put("ip", domain.getIp());
			jobj.put("last_chip", domain.getLast_chip());
			jobj.put("bank", domain.getBank());
			// generateClientInfo gets an empty first argument and the context passed in, not the
			// helper's own activity.
			jobj.put("client_info", conversation.generateClientInfo("",mContext));
			// A new appeal posts to the appeal URI; a re-appeal posts the same body to that URI
			// plus the appeal's id, e.g. id 7 gives HTTP_SUBMIT_APPEAL_URI/7?token=.... The
			// callback is passed on as given, with no logging-only default.
			if(!isReAppeal){ //添加新的申诉
				OkHttpUtils
						.postString()
						.url(Constant.HTTP_SUBMIT_APPEAL_URI + "?token=" + conversation.getCurrentUserConfig().getSecurity_token())
						.mediaType(MediaType.parse("application/json; charset=utf-8"))
						.content(jobj.toString())
						.build()
						.execute(callback);
			}else{ //添加申诉回复
				OkHttpUtils
						.postString()
						.url(Constant.HTTP_SUBMIT_APPEAL_URI + "/" + domain.getId() + "?token=" + conversation.getCurrentUserConfig().getSecurity_token())
						.mediaType(MediaType.parse("application/json; charset=utf-8"))
						.content(jobj.toString())
						.build()
						.execute(callback);
			}
		} catch (JSONException e) {
			e.printStackTrace();
		}
	}
	
	/**
	 * 提交用户爆料
	 */
	public void submitUserInform(IMUserInformDomain domain,StringCallback callback,Context mContext){
		// Posts the report fields and client info as JSON; the response goes only to the caller's
		// callback, and a JSONException while building the body skips the request.
		try {
			JSONObject jobj = new JSONObject();
			jobj.put("gid", conversation.getCurrentUserConfig().getGameId());
			jobj.put("site_id", conversation.getCurrentUserConfig().getSiteId());
			jobj.put("client_id", conversation.getCurrentUserConfig().getStationId());
			jobj.put("report_mid", domain.getReport_mid());
			jobj.put("report_data",domain.getReport_data());
			jobj.put("report_type", domain.getReport_type());
			jobj.put("report_content", domain.getReport_content());
			jobj.put("report_pics", domain.getReport_pics());
			
			jobj.put("client_info", conversation.generateClientInfo("",mContext));
			
			OkHttpUtils
			.postString()
			.url(Constant.HTTP_SUBMIT_REPORT_URI)
			.mediaType(MediaType.parse("application/json; charset=utf-8"))
			.content(jobj.toString())
			.build()
			.execute(callback);
		} catch (JSONException e) {
			e.printStackTrace();
		}
	}
	
	/**
	 * 提交用户建议
	 */
	public void submitUserAdvise(IMUserAdviceDomain domain,StringCallback callback,Context mContext){
		try {
			JSONObject jobj = new JSONObject();
			jobj.put("gid", conversation.getCurrentUserConfig().getGameId());
			jobj.put("site_id", conversation.getCurrentUserConfig().getSiteId());
			jobj.put("client_id", conversation.getCurrentUserConfig().getStationId());
			jobj.put("content", domain.getContent());
			jobj.put("phone", domain.getPhone());
			jobj.put("advise_type",domain.getAdvise_type());
			jobj.put("mail", domain.getMail());
			// The advice pictures are sent under the key "pic", and the whole body is logged
			// before it is posted.
			jobj.put("pic", domain.getAdvise_pics());
			jobj.put("client_info", conversation.generateClientInfo("",mContext));
			Log.d(TAG, "submitUserAdvise content:"
					+jobj.toString());
			OkHttpUtils
			.postString()
			.url(Constant.HTTP_SUBMIT_ADVISE_URI)
			.mediaType(MediaType.parse("application/json; charset=utf-8"))
			.content(jobj.toString())
			.build()
			.execute(callback);
		} catch (JSONException e) {
			e.printStackTrace();
		}
	}
	
	/**
	 * 获取用户申诉历史
	 */
	public void obtainUserAppealHistroy(int start,int limit,StringCallback callback){
		// Fetches one page of appeal history using start and limit query params. The default
		// callback turns each entry into an IMComplainItem that is only logged, so a caller that
		// needs the entries has to pass its own callback.
		Log.d(TAG, "obtainUserAppealHistroy ready config:"
				+conversation.getCurrentUserConfig());
		StringCallback callback1 = (callback != null) ? callback : new StringCallback() {
			
			@Override
			public void onResponse(String response) {
				Log.d(TAG, "obtainUserAppealHistroy onResponse:" + response);
				try {
					JSONObject jobj = new JSONObject(response);
					int code = jobj.optInt("code", -1);
					String desc = jobj.optString("desc");
					Log.d(TAG, "obtainUserAppealHistroy onResponse desc:" + desc);
					if (code == 0) {
						JSONArray data = jobj.optJSONArray("data");
						Log.d(TAG, "obtainUserAppealHistroy success data="+data);
						trasformToAppealHistroyDomain(data);
					}
				} catch (Exception e) {
					e.printStackTrace();
				}
			}
			
			@Override
			public void onError(Call call, Exception e) {
				Log.d(TAG, "obtainUserAppealHistroy onError:" + e);
			}
			
			private void trasformToAppealHistroyDomain(JSONArray data){
                // A null or empty data array ends the parsing; each entry has its own try, so one
                // bad entry does not stop the others.
                if (data == null) {
                    return;
                }
                int len = data.length();
                if (len <= 0) {
                    return;
                }
                for(int i=0;i<len;i++){
                    try {
                        JSONObject jobj = data.optJSONObject(i);
                        String gid = jobj.optString("gid");
                        String site_id = jobj.optString("client_id");
						String station_id = jobj.optString("gid");
                        int id = jobj.optInt("id");
                        int device_type = jobj.optInt("device_type");
						int lost_mid = jobj.optInt("lost_mid");
						String lost_time = jobj.optString("lost_time");
						int lost_chip = jobj.optInt("lost_chip");
						String first_login_time = jobj.optString("first_login_time");
						String last_login_time = jobj.optString("last_login_time");
						String ip = jobj.optString("ip");
						int last_chip = jobj.optInt("last_chip");
						int bank = jobj.optInt("bank");
						String reply = jobj.optString("reply");
						IMComplainItem domain = new IMComplainItem();
						domain.setGid(gid);
						domain.setSite_id(site_id);
						domain.setStation_id(station_id);
						domain.setId(id);
						domain.setDevice_type(device_type);
						domain.setLost_mid(lost_mid);
						domain.setLost_time(lost_time);
						domain.setLost_chip(lost_chip);
						domain.setFirst_login_time(first_login_time);
						domain.setLast_login_time(last_login_time);
						domain.setIp(ip);
						domain.setLast_chip(last_chip);
						domain.setBank(bank);
						domain.setReply(reply);
                        Log.d(TAG, "obtainUserAppealHistroy setReply="+domain);
                    } catch (Exception e) {
                        e.printStackTrace();
                    }
                }
            }
		};
		OkHttpUtils
		.get()
		.url(Constant.HTTP_SUBMIT_APPEAL_HISTORY_URI)
		.addParams("gid", conversation.getCurrentUserConfig().getGameId())
		.addParams("site_id", conversation.getCurrentUserConfig().getSiteId())
		.addParams("client_id", conversation.getCurrentUserConfig().getStationId())
		.addParams("start", ""+start)
		.addParams("limit", ""+limit)
		.addParams("token", conversation.getCurrentUserConfig().getSecurity_token())
		.build()
		.execute(callback1);
	}
	
	/**
	 * 获取用户爆料历史
	 */
	public void obtainUserInformHistroy(int start,int limit,StringCallback callback){
		// Same paging as appeal history; the default callback builds an IMUserHistoryInformDomain
		// per entry and only logs it.
		Log.d(TAG, "obtainUserInformHistroy ready config:"
				+conversation.getCurrentUserConfig());
		StringCallback callback1 = (callback != null) ? callback : new StringCallback() {
			
			@Override
			public void onResponse(String response) {
				Log.d(TAG, "obtainUserInformHistroy onResponse:" + response);
				try {
					JSONObject jobj = new JSONObject(response);
					int code = jobj.optInt("code", -1);
					String desc = jobj.optString("desc");
					Log.d(TAG, "obtainUserInformHistroy onResponse desc:" + desc);
					if (code == 0) {
						JSONArray data = jobj.optJSONArray("data");
						Log.d(TAG, "obtainUserInformHistroy success data="+data);
						trasformToAppealHistroyDomain(data);
					}
				} catch (Exception e) {
					e.printStackTrace();
				}
			}
			
			@Override
			public void onError(Call call, Exception e) {
				Log.d(TAG, "obtainUserInformHistroy onError:" + e);
			}
			
			private void trasformToAppealHistroyDomain(JSONArray data){
                // Stops on a null or empty array, and an entry that throws is skipped while the
                // loop goes on.
                if (data == null) {
                    return;
                }
                int len = data.length();
                if (len <= 0) {
                    return;
                }
                for(int i=0;i<len;i++){
                    try {
                        JSONObject jobj = data.optJSONObject(i);
                        String gid = jobj.optString("gid");
                        String site_id = jobj.optString("client_id");
						String station_id = jobj.optString("gid");
                        int id = jobj.optInt("id");
						String report_mid = jobj.optString("report_mid");
						int report_type = jobj.optInt("report_type");
						String report_content = jobj.optString("report_content");
						String report_pics = jobj.optString("report_pics");
						long clock = jobj.optLong("clock");
						String reply = jobj.optString("reply");
						// The report type number is turned into its LanveriaKefuInformType name
						// before it is stored.
						IMUserHistoryInformDomain domain = new IMUserHistoryInformDomain.Builder(gid,site_id,station_id)
						.id(id).mid(report_mid)
						.type(LanveriaKefuInformType.transform(report_type).toString())
						.content(report_content).pics(report_pics)
						.clock(clock).reply(reply).build();
                        Log.d(TAG, "obtainUserInformHistroy domain="+domain);
                    } catch (Exception e) {
                        e.printStackTrace();
                    }
                }
            }
		};
		OkHttpUtils
		.get()
		.url(Constant.HTTP_SUBMIT_REPORT_HISTORY_URI)
		.addParams("gid", conversation.getCurrentUserConfig().getGameId())
		.addParams("site_id", conversation.getCurrentUserConfig().getSiteId())
		.addParams("client_id", conversation.getCurrentUserConfig().getStationId())
		.addParams("start", ""+start)
		.addParams("limit", ""+limit)
		.addParams("token", conversation.getCurrentUserConfig().getSecurity_token())
		.build()
		.execute(callback1);
	}
	
	/**
	 * 获取用户建议历史
	 */
	public void obtainUserAdviceHistroy(int start,int limit,StringCallback callback){
		// Same paging as the other history calls; the default callback builds an
		// IMUserHistoryAdviceDomain per entry, including its reply time, and only logs it.
		Log.d(TAG, "obtainUserAdviceHistroy ready config:"
				+conversation.getCurrentUserConfig());
		StringCallback callback1 = (callback != null) ? callback : new StringCallback() {
			
			@Override
			public void onResponse(String response) {
				Log.d(TAG, "obtainUserAdviceHistroy onResponse:" + response);
				try {
					JSONObject jobj = new JSONObject(response);
					int code = jobj.optInt("code", -1);
					String desc = jobj.optString("desc");
					Log.d(TAG, "obtainUserAdviceHistroy onResponse desc:" + desc);
					if (code == 0) {
						JSONArray data = jobj.optJSONArray("data");
						Log.d(TAG, "obtainUserAdviceHistroy success data="+data);
						trasformToAppealHistroyDomain(data);
					}
				} catch (Exception e) {
					e.printStackTrace();
				}
			}
			
			@Override
			public void onError(Call call, Exception e) {
				Log.d(TAG, "obtainUserAdviceHistroy onError:" + e);
			}
			
			private void trasformToAppealHistroyDomain(JSONArray data){
                // Stops on a null or empty array; each entry is parsed on its own, so one that
                // throws is simply skipped.
                if (data == null) {
                    return;
                }
                int len = data.length();
                if (len <= 0) {
                    return;
                }
                for(int i=0;i<len;i++){
                    try {
                        JSONObject jobj = data.optJSONObject(i);
                        String gid = jobj.optString("gid");
                        String site_id = jobj.optString("client_id");
						String station_id = jobj.optString("gid");
                        int id = jobj.optInt("id");
						String content = jobj.optString("content");
						String phone = jobj.optString("phone");
						String mail = jobj.optString("mail");
						long clock = jobj.optLong("clock");
						String reply = jobj.optString("reply");
						long reply_clock = jobj.optLong("reply_clock");
						IMUserHistoryAdviceDomain domain = new IMUserHistoryAdviceDomain.Builder(gid,site_id,station_id)
						.id(id).content(content).phone(phone)
						.mail(mail).clock(clock).replyClock(reply_clock).reply(reply).build();
                        Log.d(TAG, "obtainUserAdviceHistroy domain="+domain);
                    } catch (Exception e) {
                        e.printStackTrace();
                    }
                }
            }
		};
		OkHttpUtils
		.get()
		.url(Constant.HTTP_SUBMIT_ADVISE_HISTORY_URI)
		.addParams("gid", conversation.getCurrentUserConfig().getGameId())
		.addParams("site_id", conversation.getCurrentUserConfig().getSiteId())
		.addParams("client_id", conversation.getCurrentUserConfig().getStationId())
		.addParams("start", ""+start)
		.addParams("limit", ""+limit)
		.addParams("token", conversation.getCurrentUserConfig().getSecurity_token())
		.build()
		.execute(callback1);
	}
	
	/**
	 * 获取网络消息历史
	 */
	public void obtainNetworkHistroy(String start,int limit,StringCallback callback,int addedSize){
		// Asks for up to limit messages from the seq id given as start; addedSize is passed on
		// unchanged to updateAdapterShow. Every path of the default callback ends in
		// updateAdapterShow: with the parsed list on success, or with no arguments on a bad code,
		// a parse error or a request error.
		Log.d(TAG, "obtainNetworkHistroy ready start:"
				+start+";time="+System.currentTimeMillis());
		StringCallback callback1 = (callback != null) ? callback : new StringCallback() {
			
			@Override
			public void onResponse(String response) {
				try {
					JSONObject jobj = new JSONObject(response);
					int code = jobj.optInt("code", -1);
					String desc = jobj.optString("desc");
					Log.d(TAG, "obtainNetworkHistroy onResponse desc:" + desc);
					if (code == 0) {
						JSONArray data = jobj.optJSONArray("data");
						trasformToNetworkHistroyDomain(data,addedSize);
					}else{
						((BaseActivity)context).updateAdapterShow();
					}
				} catch (Exception e) {
					e.printStackTrace();
					((BaseActivity)context).updateAdapterShow();
				}
			}
			
			@Override
			public void onError(Call call, Exception e) {
				((BaseActivity)context).updateAdapterShow();
				Log.d(TAG, "obtainNetworkHistroy onError:" + e);
			}
			
			// Each non-null entry becomes a MessageNetworkDomain, is converted to an MqttMessage
			// and added to the list; entries that throw are skipped.
			private void trasformToNetworkHistroyDomain(JSONArray data,int addedSize){
				if (data == null) {
					((BaseActivity)context).updateAdapterShow();
					return;
				}
				int len = data.length();
				List<MqttMessage> list = new ArrayList<MqttMessage>();
				// Empty data passes an empty list on to updateAdapterShow.
				if (len > 0) {
					list = new ArrayList<MqttMessage>();
	                for(int i=0;i<len;i++){
	                    try {
	                        JSONObject jobj = data.optJSONObject(i);
	                        if(jobj!=null){
	                        	int id = jobj.optInt("id");
	                            String session_id = jobj.optString("session_id");
	                            String service_id = jobj.optString("service_id");
	                            int from_client = jobj.optInt("from_client");
	                            long seq_id = jobj.optLong("seq_id");
	                            int msg_type = jobj.optInt("msg_type");
	                            String msg = jobj.optString("msg");
				 				long clock = jobj.optLong("clock");
								MessageNetworkDomain domain = new MessageNetworkDomain.Builder().id(id)
								.sessionId(session_id).serviceId(service_id)
								.fromClient(from_client).seqId(seq_id).type(msg_type).msg(msg).clock(clock).build();
								Log.d(TAG, "obtainNetworkHistroy i="+i+"; domain="+domain);
								list.add(MessageUtil.networkMessage2MqttMessage(context, domain));
	    						// A msg_type of 2 also triggers a READ_EXTERNAL_STORAGE permission
	    						// check with request code 101.
	    						if(msg_type==2){
	    							IMPermissionUtils.checkPermission(context, Manifest.permission.READ_EXTERNAL_STORAGE
											, 101, true);
	    						}
	                        }
	                    } catch (Exception e) {
	                        e.printStackTrace();
	                    }
	                }
                	// The start time is taken from the last entry in server order, before sorting,
                	// and stored on the adapter as its msg start time.
                	MqttMessage lastMsg = list.get(list.size()-1);
                	adapter.setMsgStartTime(lastMsg.getMsgTime()+"");
                	// Sorts oldest first by message time, e.g. times 300, 100, 200 become 100,
                	// 200, 300.
                	Collections.sort(list, new Comparator<MqttMessage>() {

						@Override
						public int compare(MqttMessage lhs, MqttMessage rhs) {
							return Long.valueOf(lhs.getMsgTime()).compareTo(Long.valueOf(rhs.getMsgTime()));
						}
					});
				}
                ((BaseActivity)context).updateAdapterShow(list,addedSize);
            }
		};
		OkHttpUtils
		.get()
		.url(Constant.HTTP_NETWORK_HISTORY_MESSAGE_URI)
		.addParams("gid", conversation.getCurrentUserConfig().getGameId())
		.addParams("site_id", conversation.getCurrentUserConfig().getSiteId())
		.addParams("client_id", conversation.getCurrentUserConfig().getStationId())
		.addParams("seq_id", start)  //上次获取消息列表时最小的消息id
		.addParams("limit", ""+limit)
		.addParams("token", conversation.getCurrentUserConfig().getSecurity_token())
		.build()
		.execute(callback1);
	}
	
	/**
	 * 提交统计数据
	 * @param domain
	 * @param callback
	 */
	public void submitStatisticsInfo(IMUserConnStatisticalDomain domain,StringCallback callback){
		// Builds one record for the current connection, adds it to any batch saved in preferences
		// under conn_log, saves the whole batch, then posts it. The default callback clears the
		// saved history only on code 0, so after a failed post the next call sends the old records
		// plus a new one.
		JSONObject mConnEntity = null;
		try {
			mConnEntity = new JSONObject();
			    //记录时间
			    mConnEntity.put("clock", System.currentTimeMillis()/1000);
			    //游戏帐号
			    mConnEntity.put("gid", conversation.getCurrentUserConfig().getGameId());
			    //站号
			    mConnEntity.put("sid", conversation.getCurrentUserConfig().getSiteId());
			    //用户标识
			    mConnEntity.put("mid", conversation.getCurrentUserConfig().getStationId());
			    //网络环境
			    mConnEntity.put("connectivity", NetworkUtils.getNetworkType(context));
			    //用户IP
			    mConnEntity.put("ip", NetworkUtils.getHostIp());
			    //Android
			    mConnEntity.put("deviceType", "Android");
			    //设备型号
			    mConnEntity.put("deviceDetail", IMDeviceInfo.getPhoneBrand() +" "+IMDeviceInfo.getPhoneModel());
			    //系统版本
				mConnEntity.put("osVersion", IMDeviceInfo.getPhoneBuildVersion());
			    //kefu版本
			    mConnEntity.put("sdkVersion", conversation.getSDKVersion());
			    //本次连接是否成功
			    mConnEntity.put("success", conversation.isMqttConnSuccess()?1:0);
			    //失败重试次数
			    mConnEntity.put("retries", conversation.getRetries());
			    //异常信息
			    mConnEntity.put("exceptionInfo", conversation.getExceptionInfo());
		} catch (Exception e1) {
			Log.d(TAG, "------submitStatisticsInfo create current Conn Entiry error:"+e1.getMessage());
			// If the current record cannot be built it is dropped, and only the saved history, if
			// any, is sent.
			mConnEntity = null;
		}
		
		//读取本地保存的统计数据
		String statisticHistory = IMSharedPreferencesUtils.getCurConnStatisticalHistory(context);
		Log.d(TAG, "------submitStatisticsInfo statisticHistory:" + statisticHistory);
		JSONObject jobj = null;
		JSONArray mConnArray = null;
		boolean isHasRecordHistory = false;
		try {
			if(!TextUtils.isEmpty(statisticHistory)){
				// Saved history that cannot be read is thrown away and a fresh batch is started.
				jobj = new JSONObject(statisticHistory);
				mConnArray = jobj.getJSONArray("conn_log");
				if(mConnArray==null){
					mConnArray = new JSONArray();
				}  else {
					isHasRecordHistory = true;
				}
			} else {
				jobj = new JSONObject();
				mConnArray = new JSONArray();
			}
		} catch (Exception e) {
			Log.d(TAG, "------submitStatisticsInfo obtain history record error:"+e.getMessage());
			jobj = new JSONObject();
			mConnArray = new JSONArray();
		}
		// With no current record and no usable saved history there is nothing to send, so the
		// method returns.
		if (mConnEntity == null && !isHasRecordHistory) { //没有记录数据
			Log.d(TAG, "------submitStatisticsInfo excetpion sence,no history and current ocure excetption");
			return;
		} else if(mConnEntity != null){
			mConnArray.put(mConnEntity);
		}

		try {
			jobj.put("conn_log", mConnArray);
			String content = jobj.toString();
			
			// A caller's callback replaces this one, so it then decides whether the saved history
			// is ever cleared.
			if(callback == null){
				callback = new StringCallback() {
				
				@Override
				public void onResponse(final String response) {
					Log.d(TAG, "submitStatisticsInfo onResponse:" + response);
					try {
						JSONObject jobj = new JSONObject(response);
						int code = jobj.optInt("code", -1);
						String desc = jobj.optString("desc");
						Log.d(TAG, "submitStatisticsInfo onResponse desc:" + desc);
						if (code == 0) {
							Log.d(TAG, "submitStatisticsInfo success");
							IMSharedPreferencesUtils.clearStatisticalHistory(context);
						} else {
							Log.d(TAG, "submitStatisticsInfo failed");
						}
					} catch (Exception e) {
						Log.d(TAG, "submitStatisticsInfo onResponse exception:"+e.getMessage());
					}
				}
				
				@Override
				public void onError(Call call, Exception e) {
					Log.d(TAG, "submitStatisticsInfo onError:" + e);
					
				}
				};
			}
			Log.d(TAG, "submitStatisticsInfo ready json:" + content);
			//保存当前上传内容到本地
			IMSharedPreferencesUtils.saveCurConnStatisticalHistory(context,content);
			//上传统计数据
			
			OkHttpUtils
			.postString()
			.url(Constant.HTTP_SUBMIT_STATISTICAL_MESSAGE_URI)
			.mediaType(MediaType.parse("application/json; charset=utf-8"))
			.content(content)
			.build()
			.execute(callback);
		} catch (JSONException e) {
			e.printStackTrace();
		}
	}
	/**
	 * get Security Token
	 * @param callback
	 */
	public void getSecurityToken(StringCallback callback){
		// Posts the current user's gid, site id and station id to the auth URL; reading the token
		// out of the reply is left to the caller's callback.
		String gid = conversation.getCurrentUserConfig().getGameId();
		String site_id = conversation.getCurrentUserConfig().getSiteId();
		String station_id = conversation.getCurrentUserConfig().getStationId();
		Log.d(TAG, "gid: "+gid+";site_id: "+site_id+";station_id: "+station_id);
		OkHttpUtils
		.post()
		.url(Constant.HTTPS_AUTH_URL)
		.addParams("gid", gid)
		.addParams("site_id", site_id)
		.addParams("station_id", station_id)
		.build()
		.execute(callback);
	}
	
	/**
	 * Same auth request as the instance method, but with ids passed in, so it works without a
	 * conversation.
	 */
	public static void getSecurityToken(String gid, String siteId, String stationId, StringCallback callback){
		Log.d(TAG, "gid: "+gid+";siteId: "+siteId+";stationId: "+stationId);
		OkHttpUtils
		.post()
		.url(Constant.HTTPS_AUTH_URL)
		.addParams("gid", gid)
		.addParams("site_id", siteId)
		.addParams("station_id", stationId)
		.build()
		.execute(callback);
	}
	public static boolean alreadyGetToken(){
		// True when Constant.token holds a non-empty value, such as the one parseToken stores.
		return !TextUtils.isEmpty(Constant.token) ? true : false;
	}
	/**
	 * fid = gid/sid/station_id
	 * @param gid
	 * @param siteId
	 * @param stationId
	 * @param callback
	 */
	public static void getDynamicInfo(String gid, String siteId ,String stationId, StringCallback callback){
		// Over HTTPS the request needs a token: with a cached Constant.token it goes straight out;
		// otherwise the auth call runs first and parseToken sends the dynamic-info request once it
		// has stored the token. Over HTTP only the fid is sent. If the auth call fails or returns
		// no token, callback is never called.
		Log.d(TAG, "getDynamicInfo, gid: "+gid+";site_id: "+siteId+";station_id: "+stationId);
		// The fid has the form gid/siteId/stationId, e.g. "g1", "s2", "t3" give "g1/s2/t3"; sb is
		// final because the auth callback reads it after the response arrives.
		final StringBuilder sb = new StringBuilder();
		sb.append(gid).append("/").append(siteId).append("/").append(stationId);
		if (Constant.isHttps) {//https
			if (alreadyGetToken()) {//already get token
				OkHttpUtils.get().url(Constant.HTTP_GET_DYNAMIC_INFO_URI)
				.addParams("fid", sb.toString())
				.addParams("token", Constant.token)
				.build().execute(callback);
			} else {//get token then get dynamicinfo
				OkHttpUtils
				.post()
				.url(Constant.HTTPS_AUTH_URL)
				.addParams("gid", gid)
				.addParams("site_id", siteId)
				.addParams("station_id", stationId)
				.build().execute(new StringCallback() {

					@Override
					public void onError(Call call, Exception e) {
						Log.e(TAG, "getDynamicInfo, getToken onError");
					}

					@Override
					public void onResponse(String response) {
						parseToken(response, sb, callback);
					}
				});
			}
		} else {//http
			OkHttpUtils.get().url(Constant.HTTP_GET_DYNAMIC_INFO_URI)
			.addParams("fid", sb.toString())
			.build().execute(callback);
		}
	}
	
	/**
	 * Uses the token given, without checking isHttps or the cached token.
	 */
	public static void getDynamicInfo(String gid, String siteId ,String stationId, String token, StringCallback callback){
		Log.d(TAG, "gid: "+gid+";site_id: "+siteId+";station_id: "+stationId);
		OkHttpUtils.get().url(Constant.HTTP_GET_DYNAMIC_INFO_URI)
		.addParams("fid", gid+"/"+siteId+"/"+stationId)
		.addParams("token", token)
		.build().execute(callback);
	}
	
	/**
	 * A missing token reads as empty and counts as failure, and the token is masked in the log. On
	 * success it is cached in Constant.token and through setSecurityAccessToken before the
	 * dynamic-info GET is sent with it.
	 */
	private static void parseToken(String response, StringBuilder sb, StringCallback callback) {
		Log.d(TAG, "getSecretToken onResponse");
		try {
			JSONObject resJobj = new JSONObject(response);
			String token = resJobj.optString("token", "");
			Log.d(TAG, "getSecretToken onResponse token:" + ("".equals(token) ? "" : "***"));
			if (!"".equals(token)) {
				Log.d(TAG, "getSecretToken success");
				Constant.token = token;
				Constant.setSecurityAccessToken(token);
				OkHttpUtils.get().url(Constant.HTTP_GET_DYNAMIC_INFO_URI)
						.addParams("fid", sb.toString())
						.addParams("token", Constant.token)
						.build().execute(callback);
			} else {
				Log.d(TAG, "getSecretToken failed");
			}
		} catch (Exception e) {
			Log.d(TAG, "getSecretToken onResponse exception:"+e.getMessage());
		}
	}
	
	/**
	 * 申诉投诉回复列表
	 * @param stringCallback
	 */
	public void getServiceComplainReply(StringCallback stringCallback) {
		// The token query param is added only when the user config is marked SSL; gid and site_id
		// are sent in both cases.
		if(conversation.getCurrentUserConfig().isSsl()){
			OkHttpUtils
			.get()
			.url(Constant.HTTP_GET_SERVICE_COMPLAIN_REPLY)
			.addParams("gid", conversation.getCurrentUserConfig().getGameId())
			.addParams("site_id", conversation.getCurrentUserConfig().getSiteId())
			.addParams("token", conversation.getCurrentUserConfig().getSecurity_token())
			.build()
			.execute(stringCallback);
		}else{
			OkHttpUtils
			.get()
			.url(Constant.HTTP_GET_SERVICE_COMPLAIN_REPLY)
			.addParams("gid", conversation.getCurrentUserConfig().getGameId())
			.addParams("site_id", conversation.getCurrentUserConfig().getSiteId())
			.build()
			.execute(stringCallback);
		}
	}
	
}
