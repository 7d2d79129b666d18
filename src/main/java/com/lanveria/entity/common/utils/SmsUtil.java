/*
 * Sends SMS through SmsManager, reads phone contacts, and starts messaging or call activities,
 * reporting results to Lua as JSON through CallLuaManager.callLuaEvent. Both sendSms overloads
 * validate their input and return one of the SMS_* codes. The callback overload also registers
 * receivers for the SENT_SMS_ACTION and DELIVERED_SMS_ACTION broadcasts before sending.
 * getContactList queries contacts inside a ThreadTask, saves each photo through getContactHead,
 * and hands the list to a callback or to callLua. sendMultiSms(String, String) parses a JSON
 * request, sends one message per comma-separated address and replies with a result map.
 */
package com.lanveria.entity.common.utils;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.app.PendingIntent;
import android.content.BroadcastReceiver;
import android.content.ContentResolver;
import android.content.ContentUris;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.net.Uri;
import android.os.Build;
import android.provider.ContactsContract;
import android.telephony.SmsManager;
import android.text.TextUtils;
import android.util.Log;

import com.lanveria.activity.Game;
import com.lanveria.entity.common.OnThreadTask;
import com.lanveria.entity.common.ThreadTask;
import com.lanveria.entity.encry.Md5;
import com.lanveria.entity.file.FileUtil;
import com.lanveria.entity.luaManager.CallLuaManager;
import com.lanveria.entity.sysInfo.PermissionUtil;

import java.io.IOException;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.TreeMap;

import org.json.JSONException;
import org.json.JSONObject;

public class SmsUtil {

    /**
     * Action strings for the broadcasts the system fires through the PendingIntents given to
     * sendTextMessage; the receivers registered in this class filter on them.
     */
    public static final String SENT_SMS_ACTION = "LANVERIA_SENT_SMS_ACTION";
    public static final String DELIVERED_SMS_ACTION = "LANVERIA_DELIVERED_SMS_ACTION";

    /**
     * Return codes of the sendSms methods. sendMultiSms(String, String) reports SMS_FAIL and
     * SEND_SMS_INVITE_FAIL as well.
     */
    public static final int SMS_SUCCESS = 0;
    public static final int SMS_TEXT_IS_EMPTY = 1;
    public static final int SMS_DEST_ADDRESS_IS_EMPTY = 2;
    public static final int SMS_FAIL = 4;
    public static final int SMS_NOT_PERMISSION = 5;
    /**
     * Used by sendMultiSms(String, String) for empty content or when no recipient was accepted, in
     * contrast to SMS_FAIL for a missing SIM.
     */
    public static final int SEND_SMS_INVITE_FAIL = 10;

    /**
     * 发送短信callback
     */
    public interface SendSmsCallBack {
        /**
         * Called for any sent-broadcast result other than RESULT_OK.
         */
        public void sendFailed();

        public void sendCancel();

        /**
         * Called when the first sent broadcast that arrives carries RESULT_OK.
         */
        public void sendSuccesfully();
    }

    /**
     * Checks the SIM and airplane mode before the inputs, so a missing SIM yields SMS_FAIL even
     * for empty text. SMS_SUCCESS only means the text was handed to SmsManager. No receiver is
     * registered here, so the sent and delivered broadcasts reach only receivers registered
     * elsewhere, such as in sendBindSms.
     */
    public static int sendSms(Context context, String destinationAddress, String smsText) {
        // 无SIM卡或处于飞行模式时不发送
        if (!SimUtil.haveSimCard()
                || SimUtil.getAirplaneMode(context)) {
            return SMS_FAIL;
        }
        if (TextUtils.isEmpty(destinationAddress)) {
            return SMS_DEST_ADDRESS_IS_EMPTY;

        }
        if (TextUtils.isEmpty(smsText)) {
            return SMS_TEXT_IS_EMPTY;

        }

        SmsManager smsManager = SmsManager.getDefault();
        // Every part of a split text reuses these two intents, so the sent broadcast fires once
        // per part.
        PendingIntent mSentPI = PendingIntent.getBroadcast(context, 0,
                new Intent(SENT_SMS_ACTION), 0);
        PendingIntent mDeliverPI = PendingIntent.getBroadcast(context, 0,
                new Intent(DELIVERED_SMS_ACTION), 0);

        // Texts longer than 70 characters are split with divideMessage and each part goes out as
        // its own sendTextMessage call; texts of 70 characters or fewer go out in one call.
        if (smsText.length() > 70) {
            List<String> smsTextList = smsManager.divideMessage(smsText);
            for (String text : smsTextList) {
                smsManager.sendTextMessage(destinationAddress, null, text, mSentPI, mDeliverPI);
            }
        } else {
            smsManager.sendTextMessage(destinationAddress, null, smsText, mSentPI, mDeliverPI);
        }
        return SMS_SUCCESS;
    }

    /**
     * Registers a priority-333 receiver for the sent broadcast that unregisters itself on the
     * first broadcast it sees, whatever the result, and then sends through sendSms. The result of
     * sendSms is not passed on: SMS_SUCCESS is returned in every case.
     */
    public static int sendBindSms(Context context, String destinationAddress, String smsText) {
        IntentFilter smsfilter = new IntentFilter(SENT_SMS_ACTION);
        smsfilter.setPriority(333);
        context.registerReceiver(new BroadcastReceiver() {
            public void onReceive(Context _context, Intent _intent) {
                switch (getResultCode()) {
                    default:
                        context.unregisterReceiver(this);
                        break;
                }
            }
        }, smsfilter);
        sendSms(context, destinationAddress, smsText);
        return SMS_SUCCESS;
    }

//    发送一个短信给联系人
    public static void sendMultiSms(Context context, Map<Integer, String> destinationAddress,
            String smsText) {
        for (Integer i : destinationAddress.keySet()) {
            sendSms(context, destinationAddress.get(i), smsText);
        }
    }

    /**
     * @param context
     * @param address 收件人地址
     * @param smsText 内容
     */
    public static void toSms(Context context, String address, String smsText) {
        // Opens the default messaging app with the address and text prefilled through an smsto:
        // URI and the sms_body extra; the user sends the message from that screen.
        Intent intent = new Intent(Intent.ACTION_SENDTO, Uri.parse("smsto:" + address));
        intent.putExtra("sms_body", smsText);
        context.startActivity(intent);
    }

    /**
     * @param context
     * @param destinationAddress 收件人地址
     * @param smsText 内容
     * @param cb 发送成功回调
     * @return
     */
    public static int sendSms(Context context, String destinationAddress, String smsText,
            final SendSmsCallBack cb) {

        // Unlike the three-argument overload, this one validates the inputs before checking SMS
        // permission and does not look at SIM state or airplane mode. cb is reached only if the
        // message is handed to SmsManager and a sent broadcast later arrives.
        if (TextUtils.isEmpty(destinationAddress)) {
            return SMS_DEST_ADDRESS_IS_EMPTY;
        }
        if (TextUtils.isEmpty(smsText)) {
            return SMS_TEXT_IS_EMPTY;
        }
        if(!PermissionUtil.checkSmsPermissions("SmsUtil.sendSms")){
            return SMS_NOT_PERMISSION;
        }

        SmsManager smsManager = SmsManager.getDefault();
        Intent smsSentIntent = new Intent(SENT_SMS_ACTION);
        PendingIntent mSentPI = PendingIntent.getBroadcast(context, 0, smsSentIntent, 0);
        // Delivery reports are ignored.
        final BroadcastReceiver deliverReceiver = new BroadcastReceiver() {
            public void onReceive(Context _context, Intent _intent) {
            }
        };
        // Each call registers a new receiver, removed together with the delivery receiver on the
        // first SENT_SMS_ACTION broadcast, so a split text reports once. Every result other than
        // RESULT_OK counts as a failure.
        context.registerReceiver(new BroadcastReceiver() {
            public void onReceive(Context _context, Intent _intent) {
                context.unregisterReceiver(this);
                context.unregisterReceiver(deliverReceiver);
                switch (getResultCode()) {
                    case Activity.RESULT_OK:// 发送成功
                        cb.sendSuccesfully();
                        break;
                    case SmsManager.RESULT_ERROR_GENERIC_FAILURE:// 发送失败
                    case SmsManager.RESULT_ERROR_RADIO_OFF:
                    case SmsManager.RESULT_ERROR_NULL_PDU:
                        cb.sendFailed();
                        break;
                    default:
                        cb.sendFailed();
                        break;
                }
            }
        }, new IntentFilter(SENT_SMS_ACTION));
        // ---when the SMS has been delivered---
        Intent smsDeliverIntent = new Intent(DELIVERED_SMS_ACTION);
        PendingIntent mDeliverPI = PendingIntent.getBroadcast(context, 0, smsDeliverIntent, 0);
        // Both receivers are registered before any sendTextMessage call, so neither broadcast can
        // fire before a receiver is listening.
        context.registerReceiver(deliverReceiver, new IntentFilter(DELIVERED_SMS_ACTION));

        // SMS_SUCCESS here only means the parts were queued; the actual outcome arrives later
        // through cb.
        if (smsText.length() > 70) {
            List<String> smsTextList = smsManager.divideMessage(smsText);
            for (String text : smsTextList) {
                smsManager.sendTextMessage(destinationAddress, null, text, mSentPI, mDeliverPI);
            }
        } else {
            smsManager.sendTextMessage(destinationAddress, null, smsText, mSentPI, mDeliverPI);
        }
        return SMS_SUCCESS;
    }

    /**
     * @Description: 系统获取联系人实现
     */

    public interface SmsCallBack {
        /**
         * Receives the list built by getContactList, from the ThreadTask step that follows the
         * query.
         */
        public void onResponse(ArrayList<Map<String, String>> contacts);

        public void onFaild();
    }

    /**
     * Passes a null callback, so the contact list is delivered to Lua through callLua under key.
     */
    public void getContactList(final String key, final String path) {
        getContactList(key, path, null);
    }

//    获取通信录
    public void getContactList(final String key, final String path, final SmsCallBack callBack) {
        PermissionUtil.checkContactsPermissions("smsUtil.getContactList");
        // Filled in onThreadRun and handed on in onAfterUIRun; rows are appended only from the
        // query loop.
        final ArrayList<Map<String, String>> friendList = new ArrayList<Map<String, String>>();
        ThreadTask.start(Game.mGame, "", false, new OnThreadTask() {
            @Override
            public void onUIBackPressed() {
            }
            @Override
            public void onThreadRun() {
                
                ContentResolver resolver = Game.mGame.getContentResolver();
                // Queries every phone-number row sorted by display name, so a contact with several
                // numbers yields one entry per number.
                Cursor phoneCursor = resolver
                        .query(ContactsContract.CommonDataKinds.Phone.CONTENT_URI, null, null, null,
                                ContactsContract.CommonDataKinds.Phone.DISPLAY_NAME);
                if (phoneCursor != null) {

                    while (phoneCursor.moveToNext()) {

                        // 得到联系人名称
                        int nameFieldColumnIndex = phoneCursor
                                .getColumnIndex(ContactsContract.CommonDataKinds.Phone.DISPLAY_NAME);

                        String contactName = phoneCursor.getString(nameFieldColumnIndex);
                        // 得到手机号码
                        String phoneNum = phoneCursor
                                .getString(phoneCursor
                                        .getColumnIndex(ContactsContract.CommonDataKinds.Phone.NUMBER));

                        String contactId = phoneCursor
                                .getString(phoneCursor
                                        .getColumnIndex(ContactsContract.CommonDataKinds.Phone.CONTACT_ID));

                        // Runs for every row, including rows the empty-name check below then
                        // drops, so a contact's photo is saved once per number.
                        String contactHead = getContactHead(contactId, contactName);

                        TreeMap<String, String> map = new TreeMap<String, String>();
                        map.put("name", contactName);
                        map.put("mobile", phoneNum);
                        map.put("id", contactId);
                        map.put("headPic", contactHead);
                        // Rows with a null or empty display name are dropped.
                        if(!TextUtils.isEmpty(contactName)){
                            friendList.add(map);
                        }
                    }

                    phoneCursor.close();
                }
            }

            @Override
            public void onAfterUIRun() {
                // With no callback the list goes to Lua under key; otherwise only the callback
                // receives it.
                if (callBack == null) {
                    callLua(key, friendList);
                } else {
                    callBack.onResponse(friendList);
                }
            }
        });

    }

//    同步到LUA
    public void callLua(String key, ArrayList<Map<String, String>> result) {
        // Puts the list under contactList in a map that JsonUtil turns into the string sent to
        // Lua; a null list becomes an empty one. The full JSON, contact names and numbers
        // included, is written to the info log.
        ArrayList<Map<String, String>> data = result;
        if (data == null) {
            data = new ArrayList<Map<String, String>>();
        }
        HashMap<String, Object> hashMap = new HashMap<String, Object>();
        hashMap.put("contactList", data);

        JsonUtil informationMap = new JsonUtil(hashMap);

        String resultStr = informationMap.toString();

        Log.i("resultStr", "**************************resultStr = " + resultStr);
        CallLuaManager.callLuaEvent(key, resultStr);
    }

//    批量发短信
    public void sendMultiSms(String key, String paraStr) {
        // Expects JSON with content (the text) and contactList (comma-separated addresses);
        // missing fields default to empty strings. For example, three addresses of which sendSms
        // accepts two give result SMS_SUCCESS with succCount 2.
        PermissionUtil.checkSmsPermissions("SmsUtil.sendMultiSms");
        int succCount = 0;
        // Raw TreeMap because the values are Integers, while callLua is declared for Map<String,
        // String>.
        TreeMap map = new TreeMap();
        try { 
            JSONObject obj = new JSONObject(paraStr);
            String smsText = obj.optString("content", "");
            String mobileAddress = obj.optString("contactList", "");

            // split does not trim, so spaces around commas stay part of each address.
            String[] con = mobileAddress.split(",");

            if (!SimUtil.haveSimCard()) {
                map.put("result", SMS_FAIL); // 无sim卡
                callLua(key, map);

            } else {
                if (smsText.equals("")) {
                    map.put("result", SEND_SMS_INVITE_FAIL); // 内容为空，发送失败
                    callLua(key, map);

                } else {
                    // An empty contactList splits into one empty address, which sendSms rejects,
                    // so the result is SEND_SMS_INVITE_FAIL. Airplane mode likewise fails every
                    // recipient.
                    for (int i = 0; i < con.length; i++) {
                        String address = con[i];
                        // Uses the three-argument sendSms, so no callback is registered and
                        // success only means the text was queued.
                        int result = SmsUtil.sendSms(Game.mGame, address, smsText);
                        if (result == SMS_SUCCESS) {
                            succCount++;
                        }
                    }
                    if (succCount > 0) {
                        map.put("result", SMS_SUCCESS);
                        map.put("succCount", succCount); // 返回实际发送成功的短信条数
                        callLua(key, map);

                    } else {
                        map.put("result", SEND_SMS_INVITE_FAIL);
                        callLua(key, map);
                    }
                }
            }
        } catch (JSONException e) {
            // Malformed paraStr only prints a stack trace; Lua receives no reply for key.
            e.printStackTrace();
        }

    }

    /**
     * Converts the map to JSON with JsonUtil and raises key on the Lua side; a null map becomes an
     * empty one. Unlike the list overload, nothing is wrapped under contactList.
     */
    public static void callLua(String key, Map<String, String> result) {
        Map<String, String> data = result;
        if (data == null) {
            data = new TreeMap<String, String>();
        }
        String resultStr = new JsonUtil(data).toString();
        CallLuaManager.callLuaEvent(key, resultStr);
    }

    /**
     * @return
     * @Description:安卓sdk版本
     */
    private int getAndroidSDKVersion() {
        // Parses the string Build.VERSION.SDK; a non-numeric value leaves 0, which makes
        // getContactHead take the older photo call.
        int version = 0;
        try {
            version = Integer.valueOf(Build.VERSION.SDK);
        }
        catch (NumberFormatException e) {
            e.printStackTrace();
        }
        return version;
    }

    /**
     * @param contactId
     * @param contactName
     * @return
     * @Description:获取联系人头像绝对路经
     */
    @SuppressLint("NewApi")
    public String getContactHead(String contactId, String contactName) {
        // Returns the relative default path when the contact has no photo; otherwise returns
        // whatever FileUtil.saveImage gives for the decoded photo, saved under the MD5 of id plus
        // name.
        String headFileName = "head/default_head.jpg";
        Uri uri = ContentUris.withAppendedId(ContactsContract.Contacts.CONTENT_URI,
                Long.parseLong(contactId));
        ContentResolver resolver = Game.mGame.getContentResolver();
        InputStream input;
        // On ICE_CREAM_SANDWICH and later, the true argument asks for the high-resolution photo
        // when the contact has one.
        if (getAndroidSDKVersion() >= Build.VERSION_CODES.ICE_CREAM_SANDWICH) {
            input = ContactsContract.Contacts.openContactPhotoInputStream(
                    resolver, uri, true);
        } else {
            input = ContactsContract.Contacts.openContactPhotoInputStream(
                    resolver, uri);
        }
        if (input != null) {
            // decodeStream returns null for data it cannot decode, and that null goes on to
            // saveImage.
            Bitmap contactPhoto = BitmapFactory.decodeStream(input);
            try {
                input.close();
            } catch (IOException e) {
                e.printStackTrace();
            }
            headFileName = FileUtil.saveImage(contactPhoto,
                    Md5.hash(contactId + contactName));
        }
        return headFileName;
    }

    /**
     * 打电话
     * 
     * @param key
     * @param paraStr 包含phoneNum的json字符串
     */
    public void phoneCall(String key, String paraStr) {

        // Malformed JSON leaves phoneNum null and a missing field gives an empty string; in either
        // case no call is placed.
        String phoneNum = null;

        try {
            JSONObject obj = new JSONObject(paraStr);
            phoneNum = obj.optString("phoneNum", "");

        } catch (Exception e) {
            e.printStackTrace();
        }

        if (phoneNum != null && phoneNum.length() > 0) {
            // ACTION_CALL dials at once without a confirmation screen, so it is started only when
            // checkCallPhonePermissions returns true; otherwise the request is dropped without a
            // reply.
            boolean bRet = PermissionUtil.checkCallPhonePermissions();
            if (bRet) {
                Intent phoneIntent = new Intent("android.intent.action.CALL",
                        Uri.parse("tel:" + phoneNum));

                Game.mGame.startActivity(phoneIntent);
            }
        }
    }
}
