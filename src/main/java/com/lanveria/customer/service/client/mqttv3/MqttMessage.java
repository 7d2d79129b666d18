package com.lanveria.customer.service.client.mqttv3;

import android.content.Context;
import android.database.Cursor;
import android.net.Uri;
import android.provider.MediaStore;
import android.text.TextUtils;

import com.lanveria.customer.service.domain.LanveriaContact;
import com.lanveria.customer.service.main.Constant;

import java.util.Arrays;
import java.util.Hashtable;
import java.util.LinkedList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * A class representing an application message to be sent or received.
 */
public class MqttMessage {
    /**
     * 消息id
     */
    private long id;
    /**
     * 离线消息
     */
    private boolean isOffline;
    /**
     * Several constants share getValue() 0 (VIDEO, LOCATION, FILE, CMD), so their value does not
     * identify them, and getType(0) gives TXT. A VIDEO stored as its value reads back as TXT.
     */
    public enum Type {
        TXT {
            public int getValue() {return 1;}
        },
        IMAGE {
            public int getValue() {return 2;}
        },
        VOICE {
            public int getValue() {return 3;}
        },
        ROBOT {
            public int getValue() {return 4;}
        },
        SHIFT {
            public int getValue() {return 5;}
        },
        VIDEO {
            public int getValue() {return 0;}
        },
        LOCATION {
            public int getValue() {return 0;}
        },
        FILE {
            public int getValue() {return 0;}
        },
        CMD {
            public int getValue() {return 0;}
        },
        //提示消息
        HINT {
            public int getValue() {return 9;}
        },
        //分割线
        SPLIT {
            public int getValue() {return 10;}
        };

        public abstract int getValue();

        /**
         * Maps the stored int back to a Type. Only 1 to 5, 9 and 10 have cases; anything else,
         * including 0, 6 to 8 and negatives, falls back to TXT rather than failing.
         */
        public static Type getType(int type) {
            switch (type) {
                case 1:
                    return TXT;
                case 2:
                    return IMAGE;
                case 3:
                    return VOICE;
                case 4:
                    return ROBOT;
                case 5:
                    return SHIFT;
                case 9:
                    return HINT;
                case 10:
                    return SPLIT;
            }
            return TXT;
        }
    }

    public enum ChatType {
        Chat, GroupChat, ChatRoom
    }

    public enum Status {
        SUCCESS, FAIL, INPROGRESS, CREATE, RESEND;

        //成功、失败、在传输、刚创建、重发
        public static Status getStatus(int status) {
            // The ints follow the declaration order, so getStatus(s.ordinal()) returns s. Any
            // other value falls back to SUCCESS, so an unknown stored status reads as delivered.
            switch (status) {
                case 0:
                    return SUCCESS;
                case 1:
                    return FAIL;
                case 2:
                    return INPROGRESS;
                case 3:
                    return CREATE;
                case 4:
                    return RESEND;
            }
            return SUCCESS;
        }
    }

    String from;
    LanveriaContact to;
    private byte[] payload;

    /**
     * Only setPayload, clearPayload, setRetained and setQos check this flag. Every other setter
     * still works on an immutable message.
     */
    private boolean mutable = true;

    /**
     * New messages default to QoS 1 until setQos is called.
     */
    private int qos = 1;
    private boolean retained = false;
    private boolean dup = false;
    long msgTime;
    private long pullmsgTime;
    public Direct direct;
    public enum Direct {
        RECEIVE, SEND;

        /**
         * 0 is RECEIVE and 1 is SEND; any other value is treated as SEND.
         */
        public static Direct getDirect(int direct) {
            switch (direct) {
                case 0:
                    return RECEIVE;
                case 1:
                    return SEND;
            }
            return SEND;
        }
    }
    Type type;
    public Status status = Status.CREATE;
    public boolean isAcked = false;
    private ChatType chatType = ChatType.Chat;
    /**
     * A Hashtable rejects null keys and values, so every setAttribute overload throws
     * NullPointerException when given a null name. The String, JSONObject and JSONArray overloads
     * also throw when given a null value.
     */
    Hashtable<String, Object> attributes = new Hashtable<String, Object>();
    /**
     * 本地音频的时间长度
     */
    private long voiceLength;
    /**
     * 本地资源的地址
     */
    private Uri sourceUri;
    private String sourceRealPath;
    /**
     * 消息体
     */
    private String textMessageBody;
    /**
     * 当前上传到的位置
     */
    private int curUploadLenght;
    /**
     * 保存上传url
     */
    private String uploadUrl;
    /**
     * 消息复制的内容
     */
    private String copyContent;
    /**
     * message所属于的view的item的索引
     */
    private List<Integer> indexs = new LinkedList<Integer>();

    private boolean isRobotMenuMessage;

    /**
     * Starts with an empty array, so getPayload never returns null.
     */
    public MqttMessage() {
        setPayload(new byte[0]);
    }

    /**
     * Creates a message with the given payload.
     * @param payload the message payload
     */
    public MqttMessage(byte[] payload) {
        setPayload(payload);
    }

    /**
     * Verifies that the QoS value supplied is valid
     * @throws IllegalArgumentException If the QoS is invalid
     */
    public static void validateQos(int qos) {
        // QoS must be 0, 1 or 2. For example, 3 or -1 throws.
        if ((qos < 0)||(qos > 2)) {
            throw new IllegalArgumentException();
        }
    }

    public long getId() {
        return id;
    }

    public void setId(long id) {
        this.id = id;
    }

    public boolean isOffline() {
        return isOffline;
    }

    public void setOffline(boolean isOffline) {
        this.isOffline = isOffline;
    }
    /**
     * Returns the byte array used as the payload
     * @return the byte array used as the payload
     */
    public byte[] getPayload() {
        return payload;
    }

    /**
     * Clears the payload for the message.
     */
    public void clearPayload() {
        checkMutable();
        payload = new byte[0];
    }

    /**
     * Sets the message payload to the specified byte array
     * <p><strong>Note:</strong> The byte array is not copied. This means that if
     * you use this method any changes you make to the byte array after calling
     * this method will change the payload.</p>
     * @param payload the byte array to use as the payload
     * @throws IllegalStateException if the message is immutable
     */
    public void setPayload(byte[] payload) {
        // The mutability check runs before the null check, so an immutable message throws
        // IllegalStateException even for a null argument. The array is kept as given, not copied.
        checkMutable();
        if (payload != null) {
            this.payload = payload;
        }
        else {
            throw new NullPointerException();
        }
    }
    /**
     * Returns whether or not this message should be/was retained by the server.
     * @return whether or not this message should be/was retained by the server.
     */
    public boolean isRetained() {
        return retained;
    }

    /**
     * Whether or not to set the retained flag when publishing this message.
     * @param retained whether this messsage should be retained
     * @throws IllegalStateException if the message is immutable
     * @see #isRetained()
     */
    public void setRetained(boolean retained) {
        checkMutable();
        this.retained = retained;
    }

    /**
     * Returns the Quality of Service for this message.
     * @return the Quality of Service for this message.
     */
    public int getQos() {
        return qos;
    }

    /**
     * Sets the quality of service for this message.
     * Valid values are 0, 1 or 2.
     * @param qos the Quality of Service to use for the message
     * @throws IllegalStateException if the message is immutable
     * @throws IllegalArgumentException if the value passed is not 0,1, or 2.
     */
    public void setQos(int qos) {
        checkMutable();
        validateQos(qos);
        this.qos = qos;
    }

    /**
     * Return a printable representation of this message
     */
    public String toString() {
        // The JSONObject is created before any put, so if a put throws, jobj is non-null and the
        // fields added so far are still returned.
        JSONObject jobj = null;
        try {
            jobj = new JSONObject();
            jobj.put("id", getId());
            jobj.put("time", getMsgTime());
            jobj.put("pullmsgTime", getPullmsgTime());
            jobj.put("type", getType());
            jobj.put("content", getTextMessageBody());
        } catch (JSONException e) {
            e.printStackTrace();
        }
        return jobj.toString();
    }

    /**
     * Sets whether this message can be changed or not.
     * This can be used to ensure messages are immutable
     * @param mutable Whether to make this message mutable or not
     */
    protected void setMutable(boolean mutable){
        this.mutable = mutable;
    }


    /**
     * Used by the API to ensure messages are not altered when immutable
     * @throws IllegalStateException if the message is immutable
     */
    protected void checkMutable() throws IllegalStateException {
        if (!mutable) throw new IllegalStateException();
    }

    /**
     * This and setDup write the same field, and isDuplicate and isDup read it. Neither setter
     * checks mutability.
     */
    protected void setDuplicate(boolean dup) {
        this.dup = dup;
    }

    /**
     * Indicates whether or not this message might be a duplicate.
     * @return whether or not this message might be a duplicate.
     */
    public boolean isDuplicate() {
        return dup;
    }

    public boolean isDup() {
        return dup;
    }

    public void setDup(boolean dup) {
        this.dup = dup;
    }

    public Type getType() {
        return type;
    }

    public void setType(Type type) {
        this.type = type;
    }

    public long getMsgTime() {
        return msgTime;
    }

    public void setMsgTime(long msgTime) {
        this.msgTime = msgTime;
    }

    public long getPullmsgTime() {
        return pullmsgTime;
    }

    public void setPullmsgTime(long pullmsgTime) {
        this.pullmsgTime = pullmsgTime;
    }

    public Direct getDirect() {
        return direct;
    }

    public void setDirect(Direct direct) {
        this.direct = direct;
    }

    public Status getStatus() {
        return status;
    }

    public void setStatus(Status status) {
        this.status = status;
    }

    public boolean isMutable() {
        return mutable;
    }

    public boolean isRobotMenuMessage() {
        return isRobotMenuMessage;
    }

    public void setRobotMenuMessage(boolean isRobotMenuMessage) {
        this.isRobotMenuMessage = isRobotMenuMessage;
    }

    public ChatType getChatType() {
        return chatType;
    }

    public void setChatType(ChatType chatType) {
        this.chatType = chatType;
    }

    public boolean isAcked() {
        return isAcked;
    }

    public void setAcked(boolean isAcked) {
        this.isAcked = isAcked;
    }

    /**
     * 返回message所属于的view的item的索引
     * */
    public List<Integer> getViewIndexs() {
        // Returns the live list, so callers that change it change this message's indexes.
        return this.indexs;
    }

    /**
     * 传入indexs
     * */
    public void setViewIndexs(Integer... viewIndexs) {
        // Appends to the indexes already present rather than replacing them. A null array is
        // ignored, but a null element is added as is.
        if (viewIndexs != null) {
            this.indexs.addAll(Arrays.asList(viewIndexs));
        }
    }

    public String getFrom() {
        return from;
    }

    public void setFrom(String from) {
        this.from = from;
    }

    public LanveriaContact getTo() {
        return to;
    }

    public void setTo(LanveriaContact to) {
        this.to = to;
    }

    /**
     * 设置Attribute
     */
    public void setAttribute(String name, boolean value) {
        if(attributes == null){
            attributes = new Hashtable<String, Object>();
        }
        attributes.put(name, value);
    }

    /**
     * 设置Attribute
     */
    public void setAttribute(String name, int value) {
        if(attributes == null){
            attributes = new Hashtable<String, Object>();
        }
        attributes.put(name, value);
    }

    /**
     * 设置Attribute
     */
    public void setAttribute(String name, JSONObject value) {
        if(attributes == null){
            attributes = new Hashtable<String, Object>();
        }
        attributes.put(name, value);
    }
    /**
     * 设置Attribute
     */
    public void setAttribute(String name, JSONArray value) {
        if(attributes == null){
            attributes = new Hashtable<String, Object>();
        }
        attributes.put(name, value);
    }

    /**
     * 设置String，取出的时候还是返回String类型
     */
    public void setAttribute(String name, String value) {
        if(attributes == null){
            attributes = new Hashtable<String, Object>();
        }
        attributes.put(name, value);
    }

    /**
     * 获取设置的Boolean 或int 类型的Property
     *
     * @param name
     *            -attribute's name
     * @throws IllegalArgumentException 指定的属性不存在时
     */
    public boolean getBooleanAttribute(String name) throws IllegalArgumentException {
        Boolean localBoolean = null;
        if(attributes != null){
            Object attribute = attributes.get(name);
            if(attribute instanceof Boolean){
                localBoolean = (Boolean) attribute;
            }else if(attribute instanceof Integer){
                int i = (Integer) attribute;
                if(i > 0)
                    localBoolean = true;
                else
                    localBoolean = false;
            }
        }
        if(localBoolean == null){
            throw new IllegalArgumentException("attribute " + name + " not found");
        }
        return localBoolean;
    }

    /**
     * 获取设置的Boolean属性
     *
     * @param name
     *            -attribute's name
     * @param defaultValue - default value
     * @return 返回默认值，如果指定的属性不存在时
     */
    public boolean getBooleanAttribute(String name, boolean defaultValue) {
        if (attributes != null) {
            Boolean localBoolean = null;
            try {
                // A missing or non-boolean attribute throws here, and the throw is swallowed so
                // the default is returned instead.
                localBoolean = getBooleanAttribute(name);
            } catch (IllegalArgumentException ex) { }
            if (localBoolean != null)
                defaultValue = localBoolean;
        }
        return defaultValue;
    }

    /**
     * 获取设置的int属性
     *
     * @param name
     *            -attribute's name
     * @param defaultValue - default value
     * @return 返回默认值，如果指定的属性不存在时
     */
    public int getIntAttribute(String name, int defaultValue) {
        Integer localInteger = null;
        if(attributes != null){
            localInteger = (Integer) attributes.get(name);
        }
        return localInteger != null ? localInteger: defaultValue;

    }
    /**
     * 获取设置的int属性
     *
     * @param name
     *            -attribute's name
     * @return int
     * @throws IllegalArgumentException 指定的属性不存在时
     */
    public int getIntAttribute(String name) throws IllegalArgumentException {
        Integer localInteger = null;
        if(attributes != null){
            localInteger = (Integer) attributes.get(name);
        }
        if(localInteger == null){
            throw new IllegalArgumentException("attribute " + name + " not found");
        }
        return localInteger;
    }

    /**
     * 获取设置的String属性
     *
     * @param name
     *            -attribute's name
     * @return String
     * @throws IllegalArgumentException 指定的属性不存在时
     */
    public String getStringAttribute(String name) throws IllegalArgumentException {
        if(attributes == null || !attributes.containsKey(name)){
            throw new IllegalArgumentException("attribute " + name + " not found");
        }
        Object attribute = attributes.get(name);
        String value = null;
        // JSON values are returned as their text. A Boolean or Integer value is present but
        // rejected with a "not String type" error.
        if(attribute instanceof String){
            value = (String) attribute;
        }else if(attribute instanceof JSONObject){
            value = ((JSONObject)attribute).toString();
        }else if(attribute instanceof JSONArray){
            value = ((JSONArray)attribute).toString();
        }else{
            throw new IllegalArgumentException("attribute " + name + " not String type");
        }
        return value;
    }

    /**
     * 获取设置的String属性
     *
     * @param name
     *            -attribute's name
     * @param defaultValue - default value
     * @return String
     */
    public String getStringAttribute(String name, String defaultValue) {
        // Unlike the one-argument form, a value of any other type yields the default rather than
        // an exception.
        if(attributes != null && attributes.containsKey(name)){
            Object attribute = attributes.get(name);
            if(attribute instanceof String){
                return (String) attribute;
            }else if(attribute instanceof JSONObject){
                return ((JSONObject)attribute).toString();
            }else if(attribute instanceof JSONArray){
                return ((JSONArray)attribute).toString();
            }
        }
        return defaultValue;
    }

    /**
     * 取出Json对象,JSON字符串会被转换为对象
     *
     * @return JSONObject
     * @throws IllegalArgumentException 指定的属性不存在或类型不符时
     */
    public JSONObject getJSONObjectAttribute(String name) throws IllegalArgumentException {
        if(attributes == null || !attributes.containsKey(name)){
            throw new IllegalArgumentException("attribute " + name + " not found");
        }
        Object attribute = attributes.get(name);
        JSONObject jsonObject = null;
        if(attribute instanceof JSONObject){
            jsonObject = (JSONObject) attribute;
        }else if(attribute instanceof String){
            try {
                // A JSON string is parsed on every call into a new object. Edits to the returned
                // object are not written back to the attribute, and unparsable text is reported as
                // the wrong type.
                jsonObject = new JSONObject((String)attribute);
            } catch (JSONException ex) {}
        }
        if(jsonObject == null){
            throw new IllegalArgumentException("attribute " + name + " not JSONObject type");
        }
        return jsonObject;
    }

    /**
     * 取出 JSONArr 对象,JSON字符串会被转换为对象
     *
     * @return JSONArray
     * @throws IllegalArgumentException 指定的属性不存在或类型不符时
     */
    public JSONArray getJSONArrayAttribute(String name) throws IllegalArgumentException {
        if(attributes == null || !attributes.containsKey(name)){
            throw new IllegalArgumentException("attribute " + name + " not found");
        }
        Object attribute = attributes.get(name);
        JSONArray jsonArray = null;
        if(attribute instanceof JSONArray){
            jsonArray = (JSONArray) attribute;
        }else if(attribute instanceof String){
            try {
                // As with JSONObject, a stored string is parsed into a new array each time, and
                // unparsable text is reported as the wrong type.
                jsonArray = new JSONArray((String)attribute);
            } catch (JSONException ex) {}
        }
        if(jsonArray == null){
            throw new IllegalArgumentException("attribute " + name + " not JSONArray type");
        }
        return jsonArray;
    }

    public long getVoiceLength() {
        return voiceLength;
    }

    public void setVoiceLength(long voiceLength) {
        this.voiceLength = voiceLength;
    }

    public Uri getSourceUri() {
        return sourceUri;
    }

    public void setSourceUri(Uri sourceUri) {
        this.sourceUri = sourceUri;
    }

    /**
     * 获取文件地址
     */
    public String getSourceRealPath(Context context) {
        // The resolved path is cached in sourceRealPath. The lookup only runs while that path is
        // empty and a Uri is present, and a failed lookup leaves it empty so the next call tries
        // again.
        if (TextUtils.isEmpty(sourceRealPath) && sourceUri != null) {
            // The scheme is lower-cased so that "FILE" and "Content" match too.
            String scheme = sourceUri.getScheme().toLowerCase();
            if (scheme.equals("file")) {
                sourceRealPath = sourceUri.getPath();
            } else if (scheme.equals("content")) {
                // Only the DATA column is read, from the first row. No row, no cursor or no DATA
                // column leaves the path unset.
                Cursor cursor = context.getContentResolver().query(sourceUri,
                        new String[]{MediaStore.Images.ImageColumns.DATA, MediaStore.Images.ImageColumns.ORIENTATION},
                        null, null, null);
                if (cursor != null) {
                    if (cursor.moveToFirst()) {
                        int index = cursor.getColumnIndex(MediaStore.Images.ImageColumns.DATA);
                        if (index > -1) {
                            sourceRealPath = cursor.getString(index);
                        }
                    }
                    // Closed on every path once the cursor exists, whether or not a row was found.
                    cursor.close();
                }
            }
        }
        return sourceRealPath;
    }

    public void setSourceRealPath(String sourceRealPath) {
        this.sourceRealPath = sourceRealPath;
    }

    public String getTextMessageBody() {
        return textMessageBody;
    }

    public void setTextMessageBody(String textMessageBody) {
        this.textMessageBody = textMessageBody;
    }

    public int getCurUploadLenght() {
        return curUploadLenght;
    }

    public void setCurUploadLenght(int curUploadLenght) {
        this.curUploadLenght = curUploadLenght;
    }

    public String getUploadUrl() {
        return uploadUrl;
    }

    public void setUploadUrl(String uploadUrl) {
        this.uploadUrl = uploadUrl;
    }

    public String getCopyContent() {
        try {
            // Only TXT and ROBOT recompute the copy text. For other types, the value last passed
            // to setCopyContent or computed earlier is returned unchanged.
            if (getType() == Type.TXT) {
                copyContent = getTextMessageBody();
            } else if (getType() == Type.ROBOT) {
                    // A ROBOT body must be a JSON object. The footer text is preferred and the
                    // header is used when the footer is empty or missing. A body that fails to
                    // parse gives "" through the catch below.
                    JSONObject jsonObject = new JSONObject(getTextMessageBody());
                    copyContent = jsonObject.optString(Constant.ROBOT_MESSAGE_FOOT);
                    if (TextUtils.isEmpty(copyContent)) {
                        copyContent = jsonObject.optString(Constant.ROBOT_MESSAGE_HEAD);
                    }
            }
            return copyContent;
        } catch (JSONException e) {
            e.printStackTrace();
            return "";
        }
    }

    public void setCopyContent(String copyContent) {
        this.copyContent = copyContent;
    }
}
