/*
 * Calls Lua-facing utility jobs through Start.lua, with the same class, method and parameter
 * strings Lua uses, and then checks what they did. That means results written to the engine dict,
 * awaited through Start.await or read through Engine, and also intents started on Game.mGame,
 * texts sent through SmsManager, and files written. start brings the engine up before each test.
 * Permissions and telephony state are set before the call they should affect, and some tests call
 * a job twice, before and after granting, to show both answers. A dict group is named after the
 * job's class and method, with dots turned into underscores.
 */
package com.lanveria.entity.common.utils;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.content.ContentProvider;
import android.content.ContentValues;
import android.content.Context;
import android.content.Intent;
import android.database.Cursor;
import android.database.MatrixCursor;
import android.graphics.Bitmap;
import android.net.Uri;
import android.provider.ContactsContract;
import android.telephony.SmsManager;
import android.telephony.TelephonyManager;

import com.lanveria.activity.Game;
import com.lanveria.entity.encry.Md5;
import com.lanveria.entity.file.FileUtil;
import com.lanveria.stubs.engine.Engine;
import com.lanveria.stubs.engine.Start;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.nio.file.Files;
import java.text.SimpleDateFormat;
import java.util.Date;

/** Lua-callable jobs of SimUtil, SmsUtil, BitmapUtil, LogUtil and GameSetting, called as Lua calls them. */
@RunWith(RobolectricTestRunner.class)
public class UtilsJobsTest {
    private static final String SIM = "com.lanveria.entity.common.utils.SimUtil";
    private static final String SMS = "com.lanveria.entity.common.utils.SmsUtil";

    @Before
    public void start() throws Exception {
        Start.start(null);
    }

    /**
     * Grants on the application, which is where permission checks are answered.
     */
    private static void grant(String... permissions) {
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(permissions);
    }

    /**
     * The READ_PHONE_STATE permission and a ready SIM, which the SIM and SMS jobs need.
     */
    private static TelephonyManager simReady() {
        grant(Manifest.permission.READ_PHONE_STATE);
        TelephonyManager tm = (TelephonyManager) Game.mGame.getSystemService(Context.TELEPHONY_SERVICE);
        shadowOf(tm).setSimState(TelephonyManager.SIM_STATE_READY);
        return tm;
    }

    /**
     * Makes the expected log prefix for a string result. The group and its key are both the
     * class-and-method name with dots replaced, and callers append the value.
     */
    private static String dictOf(String method) {
        String group = method.replace(".", "_");
        return "dict_set_string " + group + " " + group + " ";
    }

    @Test
    public void simStatusImsiAndPhoneNumberGoToDict() throws Exception {
        TelephonyManager tm = simReady();
        shadowOf(tm).setSubscriberId("460001234567890");
        shadowOf(tm).setLine1Number("+8613800138000");
        Start.lua(SIM, "getSimStatus", "", false);
        // Status 1 means a ready SIM with phone permission.
        Start.await("dict_set_int com_lanveria_entity_common_utils_SimUtil_getSimStatus com_lanveria_entity_common_utils_SimUtil_getSimStatus 1");
        Start.lua(SIM, "getImsi", "", false);
        Start.await(dictOf(SIM + ".getImsi") + "460001234567890");
        Start.lua(SIM, "getPhoneNo", "", false);
        // The number comes back without its leading +86.
        Start.await(dictOf(SIM + ".getPhoneNo") + "13800138000");
    }

    @Test
    public void simStatusIsZeroWithoutPhonePermission() throws Exception {
        TelephonyManager tm = (TelephonyManager) Game.mGame.getSystemService(Context.TELEPHONY_SERVICE);
        shadowOf(tm).setSimState(TelephonyManager.SIM_STATE_READY);
        Start.lua(SIM, "getSimStatus", "", false);
        // The SIM is ready but the permission is missing, so the status is 0.
        Start.await("dict_set_int com_lanveria_entity_common_utils_SimUtil_getSimStatus com_lanveria_entity_common_utils_SimUtil_getSimStatus 0");
    }

    /** Contacts provider stand-in for the test: two phone rows (one nameless) and one photo. */
    public static class Contacts extends ContentProvider {
        @Override
        public boolean onCreate() {
            return true;
        }

        @Override
        public Cursor query(Uri uri, String[] projection, String selection, String[] args, String order) {
            // A query on a photo path returns one PNG-bytes row. Any other query returns the phone
            // rows.
            if (uri.getPath().endsWith(ContactsContract.Contacts.Photo.CONTENT_DIRECTORY)) {
                MatrixCursor photo = new MatrixCursor(new String[] {ContactsContract.Contacts.Photo.PHOTO});
                ByteArrayOutputStream png = new ByteArrayOutputStream();
                Bitmap.createBitmap(4, 4, Bitmap.Config.ARGB_8888).compress(Bitmap.CompressFormat.PNG, 100, png);
                photo.addRow(new Object[] {png.toByteArray()});
                return photo;
            }
            MatrixCursor rows = new MatrixCursor(new String[] {ContactsContract.CommonDataKinds.Phone.DISPLAY_NAME,
                    ContactsContract.CommonDataKinds.Phone.NUMBER, ContactsContract.CommonDataKinds.Phone.CONTACT_ID});
            rows.addRow(new Object[] {"Ann", "10086", "7"});
            // A row with an empty name, which the contact list must leave out.
            rows.addRow(new Object[] {"", "10010", "8"});
            return rows;
        }

        @Override
        public String getType(Uri uri) {
            return null;
        }

        @Override
        public Uri insert(Uri uri, ContentValues values) {
            return null;
        }

        @Override
        public int delete(Uri uri, String selection, String[] args) {
            return 0;
        }

        @Override
        public int update(Uri uri, ContentValues values, String selection, String[] args) {
            return 0;
        }
    }

    @Test
    public void getContactListSendsNamedContactsWithSavedHead() throws Exception {
        grant(Manifest.permission.READ_CONTACTS);
        // Registers the provider under the contacts authority, so the job's queries reach it.
        Robolectric.buildContentProvider(Contacts.class).create(ContactsContract.AUTHORITY);
        Start.lua(SMS, "getContactList", "", false);
        String group = "com_lanveria_entity_common_utils_SmsUtil_getContactList";
        // The job signals LuaEventCall with its group name once the result is ready in the dict.
        Start.await("dict_set_string LuaEventCall LuaEventCall " + group);
        JSONArray list = new JSONObject(Engine.getString(group, group + "_result")).getJSONArray("contactList");
        // Only the named row is kept.
        assertEquals(1, list.length());
        JSONObject ann = list.getJSONObject(0);
        assertEquals("10086", ann.getString("mobile"));
        String head = ann.getString("headPic");
        // The head picture is stored under the MD5 of contact id plus name, for example
        // Md5.hash("7Ann") + ".png". The file must exist.
        assertTrue(head, head.endsWith(Md5.hash("7Ann") + ".png") && new File(head).isFile());
    }

    @Test
    public void sendMultiSmsSendsToEachNumberOrAnswersNoSim() throws Exception {
        String group = "com_lanveria_entity_common_utils_SmsUtil_sendMultiSms";
        String param = "{\"content\":\"join me\",\"contactList\":\"10086,10010\"}";
        Start.lua(SMS, "sendMultiSms", param, false);
        // With no ready SIM, the result is 4 and nothing is sent.
        Start.await("dict_set_string " + group + " " + group + "_result {\"result\":4}");
        simReady();
        grant(Manifest.permission.SEND_SMS);
        Start.lua(SMS, "sendMultiSms", param, false);
        // Both numbers succeed, so succCount is 2.
        Start.await("dict_set_string " + group + " " + group + "_result {\"result\":0,\"succCount\":2}");
        // The numbers are sent in list order, so the last one sent is the second number.
        assertEquals("10010", shadowOf(SmsManager.getDefault()).getLastSentTextMessageParams().getDestinationAddress());
    }

    @Test
    public void phoneCallStartsCallOnlyWithPermission() throws Exception {
        Start.lua(SMS, "phoneCall", "{\"phoneNum\":\"10086\"}", false);
        Start.pump();
        // Drains every started intent, since none of them may be a call without CALL_PHONE.
        for (Intent started; (started = shadowOf(Game.mGame).getNextStartedActivity()) != null; ) {
            assertNotEquals(Intent.ACTION_CALL, started.getAction());
        }
        grant(Manifest.permission.CALL_PHONE);
        Start.lua(SMS, "phoneCall", "{\"phoneNum\":\"10086\"}", false);
        Start.pump();
        Intent call = shadowOf(Game.mGame).getNextStartedActivity();
        assertEquals(Intent.ACTION_CALL, call.getAction());
        // The phone number becomes a tel: URI.
        assertEquals("tel:10086", call.getDataString());
    }

    @Test
    public void computeBitmapsizeByPathGivesImageSize() throws Exception {
        // The job resolves its path against Game.mGame.getImagePath().
        File png = new File(Game.mGame.getImagePath(), "size.png");
        png.getParentFile().mkdirs();
        FileOutputStream out = new FileOutputStream(png);
        Bitmap.createBitmap(30, 20, Bitmap.Config.ARGB_8888).compress(Bitmap.CompressFormat.PNG, 100, out);
        out.close();
        Start.lua("com.lanveria.entity.common.utils.BitmapUtil", "computeBitmapsizeByPath", "{\"path\":\"size.png\"}", false);
        // The answer is the real decoded size: width 30 and height 20.
        Start.await(dictOf("com.lanveria.entity.common.utils.BitmapUtil.computeBitmapsizeByPath") + "{\"width\":30,\"height\":20}");
    }

    @Test
    public void saveLogAppendsToDailyLog() throws Exception {
        Start.lua("com.lanveria.entity.common.utils.LogUtil", "saveLog", "table lost", false);
        Start.pump();
        // Today's log is found under the hidden package folder on the SD path, with the date in
        // yyyy_MM_dd format.
        File log = new File(FileUtil.getSDPath() + "/." + Game.mGame.getPackageName() + "/log/log_all_"
                + new SimpleDateFormat("yyyy_MM_dd").format(new Date()) + ".log");
        // The line ends with " : " followed by the message.
        assertTrue(new String(Files.readAllBytes(log.toPath()), "UTF-8").endsWith(" : table lost"));
    }

    @Test
    public void putStringStoresUnderResponseKey() throws Exception {
        Start.lua("com.lanveria.entity.common.utils.GameSetting", "putString", "116.40", false);
        Start.pump();
        // The value is stored under the key named for the class and method.
        assertEquals("116.40", GameSetting.getString("com_lanveria_entity_common_utils_GameSetting_putString", null));
    }
}
