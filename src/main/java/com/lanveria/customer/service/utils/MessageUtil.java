/*
 * Converts chat messages between three forms: the stored Message row, the in-memory MqttMessage
 * and the server's MessageNetworkDomain. Rows go to MqttMessage and back through the paired
 * single-item methods, and the list methods apply them in input order. Network messages convert
 * one way only, with bracketed emoticon descriptions turned into codes by KFEmotionMaps.CNtoFace.
 */
package com.lanveria.customer.service.utils;

import android.Manifest;
import android.content.Context;
import android.net.Uri;

import com.lanveria.customer.service.bean.MessageNetworkDomain;
import com.lanveria.customer.service.client.mqttv3.MqttMessage;
import com.lanveria.customer.service.domain.Message;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONException;
import org.json.JSONObject;

public class MessageUtil {

    /**
     * An id of 0 is treated as unset and left at the MqttMessage default. Type, direction and
     * status are decoded from the integers that MqttMessage2DBMessage stores.
     */
    public static MqttMessage DBMessage2MqttMessage(Message dbMessage,Context context){
        MqttMessage retMessage = new MqttMessage();
        if(dbMessage.getId() != 0)
            retMessage.setId(dbMessage.getId());
        retMessage.setType(MqttMessage.Type.getType(dbMessage.getType()));
        retMessage.setMsgTime(dbMessage.getMsgTime());
        retMessage.setDirect(MqttMessage.Direct.getDirect(dbMessage.getDirect()));
        retMessage.setStatus(MqttMessage.Status.getStatus(dbMessage.getStatus()));
        retMessage.setTextMessageBody(dbMessage.getTextMessageBody());
        if(dbMessage.getUri() != null){
            retMessage.setSourceUri(Uri.parse(dbMessage.getUri()));
        }else{
            retMessage.setSourceUri(null);
        }
        retMessage.setVoiceLength(dbMessage.getVoiceLength());
        // Image messages need storage access
        if(dbMessage.getType() == 2){
            // Runs for every type-2 row, so converting a list can trigger it once per such row.
            // Its result is not used, and conversion continues either way.
            IMPermissionUtils.checkPermission(context, Manifest.permission.READ_EXTERNAL_STORAGE, 0x65, true);
        }
        return retMessage;
    }

    public static MqttMessage networkMessage2MqttMessage(Context context,MessageNetworkDomain networkMessage){
        MqttMessage retMessage = new MqttMessage();
        if(networkMessage.getId() != 0)
            retMessage.setId(networkMessage.getId());
        retMessage.setType(MqttMessage.Type.getType(networkMessage.getMsg_type()));
        // The server's seq_id stands in as the message time.
        retMessage.setMsgTime(networkMessage.getSeq_id());
        retMessage.setDirect(MqttMessage.Direct.getDirect(networkMessage.getFrom_client()));
        retMessage.setStatus(MqttMessage.Status.SUCCESS);
        // The raw msg becomes the body even when it is a JSON media payload.
        retMessage.setTextMessageBody(KFEmotionMaps.CNtoFace(context, networkMessage.getMsg()));
        try {
            // Plain text fails to parse, and the empty catch leaves the media fields unset.
            // getString and getLong throw on a missing key, and the setters run only after all
            // three reads, so the three fields are set together or not at all.
            JSONObject jsonMsg = new JSONObject(networkMessage.getMsg());
            String uri = jsonMsg.getString("localUri");
            String uploadurl = jsonMsg.getString("remoteUrl");
            long voiceLength = jsonMsg.getLong("voiceLength");
            retMessage.setSourceUri(Uri.parse(uri));
            retMessage.setUploadUrl(uploadurl);
            retMessage.setVoiceLength(voiceLength);
        } catch (JSONException e) {
        }
        return retMessage;
    }

    /**
     * Keeps input order; an empty list gives an empty list.
     */
    public static List<MqttMessage> DBMessageList2MqttMessageList(List<Message> dbMessageList,Context context){
        List<MqttMessage> retMessageList = new ArrayList<>();
        for(Message message : dbMessageList){
            retMessageList.add(DBMessage2MqttMessage(message,context));
        }
        return retMessageList;
    }

    /**
     * Direct and status are stored as enum ordinals and type as its getValue(), which
     * Type.getType reads back. Reordering Direct or Status changes the meaning of rows already stored.
     */
    public static Message MqttMessage2DBMessage(MqttMessage mqttMessage){
        Message retMessage = new Message();
        if(mqttMessage.getId() != 0L)
            retMessage.setId(mqttMessage.getId());
        retMessage.setDirect(mqttMessage.getDirect().ordinal());
        retMessage.setMsgTime(mqttMessage.getMsgTime());
        retMessage.setStatus(mqttMessage.getStatus().ordinal());
        retMessage.setTextMessageBody(mqttMessage.getTextMessageBody());
        retMessage.setType(mqttMessage.getType().getValue());
        if(mqttMessage.getSourceUri() == null){
            retMessage.setUri(null);
        }else{
            retMessage.setUri(mqttMessage.getSourceUri().toString());
        }
        retMessage.setVoiceLength(mqttMessage.getVoiceLength());
        retMessage.setFrom(mqttMessage.getFrom());
        // The recipient is always stored as an empty string, while the sender is copied from the
        // MqttMessage.
        retMessage.setTo("");
        return retMessage;
    }

    /**
     * One row per message in input order; ids of 0 stay unset on the rows.
     */
    public static List<Message> MqttMessageList2DBMessageList(List<MqttMessage> mqttMessageList){
        List<Message> retMessageList = new ArrayList<>();
        for(MqttMessage message : mqttMessageList){
            retMessageList.add(MqttMessage2DBMessage(message));
        }
        return retMessageList;
    }


}
