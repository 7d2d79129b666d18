/*
 * Keeps small pieces of IM client state in one private SharedPreferences file and reads them back:
 * temporary menu history strings, click and rating count strings, the current service fid, integer
 * history counts, avatar URIs keyed by a caller string, a connect-callback flag, and statistical
 * and dynamic tab history strings. Every method opens the same file by TABLE_LANVERIA_IM_CONFIGS
 * and touches a single key, so that file is the only shared state and no call order is required.
 * Getters fall back to "", 0 or false when a key is absent. The three tmp history savers write
 * with apply, while every other writer uses commit.
 */
package com.lanveria.customer.service.utils;

import android.app.Activity;
import android.content.Context;
import android.content.SharedPreferences;

/**
 * SharedPreferences持久化工具类
 */
public class IMSharedPreferencesUtils {

  /**
   * Name of the one preferences file every method opens with MODE_PRIVATE; renaming it makes all
   * previously saved values unreachable.
   */
  private static final String TABLE_LANVERIA_IM_CONFIGS = "configs_im_lanveria_table";

  private static final String RECORD_DYNAMIC_TABS_HISTORY = "record_dynamic_tabs_history";

  /**
   * These three keys hold ints and are read with getInt, so storing a String or other type under
   * them would make the getters throw ClassCastException.
   */
  private static final String INFORM_HISTORY = "inform_history";
  private static final String COMMENT_HISTORY = "comment_history";
  private static final String COMPLAIN_HISTORY = "complain_history";

  /**
   * The temporary history keys are the only ones written with apply instead of commit.
   */
  private static final String MENU_INFORM_TMP_HISTORY = "tmp_inform_history";
  private static final String MENU_COMMENT_TMP_HISTORY = "tmp_comment_history";
  private static final String MENU_COMPLAIN_TMP_HISTORY = "tmp_complain_history";

  /**
   * Boolean key, read and written only through the two synchronized methods further down.
   */
  private static final String RECORD_CONNECT_CALLBACK = "record_connect_callback";
  private static final String RECORD_CONNECT_STATISTICAL_HISTORY = "record_connect_statistical_history";

  private static final String TAG_SERVICE_FID = "service_fid_tag";//用于记录客服人员的fid

  /* 消息条目的统计点击实现专用 */
  private static final String RECORD_INFORM_CLIEKED_MESSAGE = "msg_inform_clicked_num";
  /**
   * Count values kept as caller-formatted strings rather than ints, so parsing them is left to the
   * caller.
   */
  private static final String RECORD_COMMENT_CLICKED_MESSAGE = "msg_comment_clicked_num";
  private static final String RECORD_COMMENT_SCORED_MESSAGE = "msg_comment_scored_num";
  private static final String RECORD_COMPLAIN_CLICKED_MESSAGE = "msg_complain_clicked_num";


  /**
   * Fixed status strings exposed as a nested holder for callers.
   */
  public static class Status {
    public static final String STATUS_BEFOR = "befor";
    public static final String STATUS_ERROR = "error";
    public static final String STATUS_END = "end";
  }

  /**
   * apply updates the in-memory copy at once and writes to disk in the background, so a following
   * getInformTmpHistory in the same process already sees the new value.
   */
  public static void saveInformTmpHistory(Context activity, String history) {
    SharedPreferences sp = activity.getSharedPreferences(TABLE_LANVERIA_IM_CONFIGS, Context.MODE_PRIVATE);
    SharedPreferences.Editor ed = sp.edit();
    ed.putString(MENU_INFORM_TMP_HISTORY, history);
    ed.apply();
  }

  public static void saveCommentTmpHistory(Context activity, String history) {
    SharedPreferences sp = activity.getSharedPreferences(TABLE_LANVERIA_IM_CONFIGS, Context.MODE_PRIVATE);
    SharedPreferences.Editor ed = sp.edit();
    ed.putString(MENU_COMMENT_TMP_HISTORY, history);
    ed.apply();
  }

  public static void saveComplainTmpHistory(Context activity, String history) {
    SharedPreferences sp = activity.getSharedPreferences(TABLE_LANVERIA_IM_CONFIGS, Context.MODE_PRIVATE);
    SharedPreferences.Editor ed = sp.edit();
    ed.putString(MENU_COMPLAIN_TMP_HISTORY, history);
    ed.apply();
  }

  /**
   * Returns "" until a value has been saved, so callers must treat the empty string as "no
   * history".
   */
  public static String getInformTmpHistory(Context activity) {
    SharedPreferences sp = activity.getSharedPreferences(TABLE_LANVERIA_IM_CONFIGS, Context.MODE_PRIVATE);
    String history = sp.getString(MENU_INFORM_TMP_HISTORY, "");
    return history;
  }

  public static String getCommentTmpHistory(Context activity) {
    SharedPreferences sp = activity.getSharedPreferences(TABLE_LANVERIA_IM_CONFIGS, Context.MODE_PRIVATE);
    String history = sp.getString(MENU_COMMENT_TMP_HISTORY, "");
    return history;
  }

  public static String getComplainTmpHistory(Context activity) {
    SharedPreferences sp = activity.getSharedPreferences(TABLE_LANVERIA_IM_CONFIGS, Context.MODE_PRIVATE);
    String history = sp.getString(MENU_COMPLAIN_TMP_HISTORY, "");
    return history;
  }

  /**
   * commit writes to disk before returning, which blocks the calling thread, unlike the apply used
   * by the tmp history savers.
   */
  public static void saveInformMessageClickedNums(Context activity, String nums) {
    SharedPreferences sp = activity.getSharedPreferences(TABLE_LANVERIA_IM_CONFIGS, Context.MODE_PRIVATE);
    SharedPreferences.Editor ed = sp.edit();
    ed.putString(RECORD_INFORM_CLIEKED_MESSAGE, nums);
    ed.commit();
  }

  public static void saveCommentMessageClickedNums(Context activity, String nums) {
    SharedPreferences sp = activity.getSharedPreferences(TABLE_LANVERIA_IM_CONFIGS, Context.MODE_PRIVATE);
    SharedPreferences.Editor ed = sp.edit();
    ed.putString(RECORD_COMMENT_CLICKED_MESSAGE, nums);
    ed.commit();
  }

  /**
   * Stored under RECORD_COMMENT_SCORED_MESSAGE, the same key that getCommentMessageScoreNums
   * reads.
   */
  public static void saveCommentMessageRatedNums(Context activity, String nums) {
    SharedPreferences sp = activity.getSharedPreferences(TABLE_LANVERIA_IM_CONFIGS, Context.MODE_PRIVATE);
    SharedPreferences.Editor ed = sp.edit();
    ed.putString(RECORD_COMMENT_SCORED_MESSAGE, nums);
    ed.commit();
  }

  public static void saveComplainMessageClickedNums(Context activity, String nums) {
    SharedPreferences sp = activity.getSharedPreferences(TABLE_LANVERIA_IM_CONFIGS, Context.MODE_PRIVATE);
    SharedPreferences.Editor ed = sp.edit();
    ed.putString(RECORD_COMPLAIN_CLICKED_MESSAGE, nums);
    ed.commit();
  }

  /**
   * Gives back the string exactly as saveInformMessageClickedNums stored it, or "" if nothing was
   * saved.
   */
  public static String getInformMessageClickedNums(Context activity) {
    SharedPreferences sp = activity.getSharedPreferences(TABLE_LANVERIA_IM_CONFIGS, Context.MODE_PRIVATE);
    String history = sp.getString(RECORD_INFORM_CLIEKED_MESSAGE, "");
    return history;
  }

  public static String getCommentMessageClickedNums(Context activity) {
    SharedPreferences sp = activity.getSharedPreferences(TABLE_LANVERIA_IM_CONFIGS, Context.MODE_PRIVATE);
    String history = sp.getString(RECORD_COMMENT_CLICKED_MESSAGE, "");
    return history;
  }

  public static String getCommentMessageScoreNums(Context activity) {
    SharedPreferences sp = activity.getSharedPreferences(TABLE_LANVERIA_IM_CONFIGS, Context.MODE_PRIVATE);
    String history = sp.getString(RECORD_COMMENT_SCORED_MESSAGE, "");
    return history;
  }

  public static String getComplainMessageClickedNums(Context activity) {
    SharedPreferences sp = activity.getSharedPreferences(TABLE_LANVERIA_IM_CONFIGS, Context.MODE_PRIVATE);
    String history = sp.getString(RECORD_COMPLAIN_CLICKED_MESSAGE, "");
    return history;
  }

  /*
  以下为SDK需要用到的持久化字段的get和save方法
   */

  public static void saveCurrentServiceFid(Context activity, String sfid) {
    // The fid replaces any previous value; getCurrentServiceFid reads it back.
    SharedPreferences sp = activity.getSharedPreferences(TABLE_LANVERIA_IM_CONFIGS, Context.MODE_PRIVATE);
    SharedPreferences.Editor ed = sp.edit();
    ed.putString(TAG_SERVICE_FID, sfid);
    ed.commit();
  }

  /**
   * Returns "" both before any save and after removeCurentServiceFid has removed the key.
   */
  public static String getCurrentServiceFid(Context activity) {
    SharedPreferences sp = activity.getSharedPreferences(TABLE_LANVERIA_IM_CONFIGS, Context.MODE_PRIVATE);
    String fid = sp.getString(TAG_SERVICE_FID, "");
    return fid;
  }

  /**
   * Unlike its siblings, this method requires an Activity, though it only uses it as a Context.
   */
  public static void removeCurentServiceFid(Activity activity) {
    SharedPreferences sp = activity.getSharedPreferences(TABLE_LANVERIA_IM_CONFIGS, Context.MODE_PRIVATE);
    SharedPreferences.Editor ed = sp.edit();
    // A null put removes only the fid key; the rest of the shared file is left intact.
    ed.putString(TAG_SERVICE_FID, null);
    ed.commit();
  }

  /**
   * Returns 0 when no count has been saved or after cleanComplainHistoryCount has removed the key.
   */
  public static int getComplainHistoryCount(Context context) {
    SharedPreferences sp = context.getSharedPreferences(TABLE_LANVERIA_IM_CONFIGS, Context.MODE_PRIVATE);
    return sp.getInt(COMPLAIN_HISTORY, 0);
  }

  /**
   * Overwrites the stored count; any increment has to be done by the caller from
   * getComplainHistoryCount.
   */
  public static void saveComplainHistoryCount(Context context, int count) {
    SharedPreferences sp = context.getSharedPreferences(TABLE_LANVERIA_IM_CONFIGS, Context.MODE_PRIVATE);
    SharedPreferences.Editor ed = sp.edit();
    ed.putInt(COMPLAIN_HISTORY, count);
    ed.commit();
  }

  public static int getCommentHistoryCount(Context context) {
    SharedPreferences sp = context.getSharedPreferences(TABLE_LANVERIA_IM_CONFIGS, Context.MODE_PRIVATE);
    return sp.getInt(COMMENT_HISTORY, 0);
  }

  /**
   * Paired with getInformHistoryCount, which returns 0 until this method has been called.
   */
  public static void saveInformHistoryCount(Context context, int count) {
    SharedPreferences sp = context.getSharedPreferences(TABLE_LANVERIA_IM_CONFIGS, Context.MODE_PRIVATE);
    SharedPreferences.Editor ed = sp.edit();
    ed.putInt(INFORM_HISTORY, count);
    ed.commit();
  }

  public static int getInformHistoryCount(Context context) {
    SharedPreferences sp = context.getSharedPreferences(TABLE_LANVERIA_IM_CONFIGS, Context.MODE_PRIVATE);
    return sp.getInt(INFORM_HISTORY, 0);
  }

  public static void saveCommentHistoryCount(Context context, int count) {
    SharedPreferences sp = context.getSharedPreferences(TABLE_LANVERIA_IM_CONFIGS, Context.MODE_PRIVATE);
    SharedPreferences.Editor ed = sp.edit();
    ed.putInt(COMMENT_HISTORY, count);
    ed.commit();
  }

  /**
   * The md5 argument itself is used as the key, in the same file as the fixed keys, so each
   * distinct string maps to one stored URI and a repeated md5 overwrites the earlier URI.
   */
  public static String getAvatarUri(Context context, String md5) {
    SharedPreferences sp = context.getSharedPreferences(TABLE_LANVERIA_IM_CONFIGS, Context.MODE_PRIVATE);
    return sp.getString(md5, "");
  }

  /**
   * A later call with the same md5 replaces the earlier URI.
   */
  public static void saveAvatarUri(Context context, String md5, String uri) {
    SharedPreferences sp = context.getSharedPreferences(TABLE_LANVERIA_IM_CONFIGS, Context.MODE_PRIVATE);
    SharedPreferences.Editor ed = sp.edit();
    ed.putString(md5, uri);
    ed.commit();
  }

  /**
   * Both connect-callback methods synchronize on the class object, so a set and an obtain never
   * run at the same time; no other method here is synchronized.
   */
  public synchronized static void setConnectCallbackStatus(Context context, boolean isCallback) {
    SharedPreferences sp = context.getSharedPreferences(TABLE_LANVERIA_IM_CONFIGS, Context.MODE_PRIVATE);
    SharedPreferences.Editor ed = sp.edit();
    ed.putBoolean(RECORD_CONNECT_CALLBACK, isCallback);
    ed.commit();
  }

  /**
   * Returns false until setConnectCallbackStatus has stored a value.
   */
  public synchronized static boolean obtainConnectCallbackStatus(Context context) {
    SharedPreferences sp = context.getSharedPreferences(TABLE_LANVERIA_IM_CONFIGS, Context.MODE_PRIVATE);
    return sp.getBoolean(RECORD_CONNECT_CALLBACK, false);
  }

  /**
   * After this call, getComplainHistoryCount returns 0 because the key no longer exists.
   */
  public static void cleanComplainHistoryCount(Context context) {
    SharedPreferences sp = context.getSharedPreferences(TABLE_LANVERIA_IM_CONFIGS, Context.MODE_PRIVATE);
    SharedPreferences.Editor ed = sp.edit();
    // As in removeCurentServiceFid, only the complain count key is removed.
    ed.putString(COMPLAIN_HISTORY, null);
    ed.commit();
  }

  /**
   * Returns "" before the first save and after clearStatisticalHistory.
   */
  public static String getCurConnStatisticalHistory(Context context) {
    SharedPreferences sp = context.getSharedPreferences(TABLE_LANVERIA_IM_CONFIGS, Context.MODE_PRIVATE);
    return sp.getString(RECORD_CONNECT_STATISTICAL_HISTORY,"");
  }

  /**
   * Overwrites the whole stored string, so any appending must be done by the caller.
   */
  public static void saveCurConnStatisticalHistory(Context context,String statistical) {
    SharedPreferences sp = context.getSharedPreferences(TABLE_LANVERIA_IM_CONFIGS, Context.MODE_PRIVATE);
    SharedPreferences.Editor ed = sp.edit();
    ed.putString(RECORD_CONNECT_STATISTICAL_HISTORY,statistical);
    ed.commit();
  }
  /**
   * After this call, getCurConnStatisticalHistory returns "".
   */
  public static void clearStatisticalHistory(Context context){
    SharedPreferences sp = context.getSharedPreferences(TABLE_LANVERIA_IM_CONFIGS, Context.MODE_PRIVATE);
    SharedPreferences.Editor ed = sp.edit();
    // remove() drops only this key and leaves the rest of the shared file intact.
    ed.remove(RECORD_CONNECT_STATISTICAL_HISTORY);
    ed.commit();
  }

  /**
   * Returns "" until saveCurDynamicTabsHistory has stored a value.
   */
  public static String getCurDynamicTabsHistory(Context context) {
    SharedPreferences sp = context.getSharedPreferences(TABLE_LANVERIA_IM_CONFIGS, Context.MODE_PRIVATE);
    return sp.getString(RECORD_DYNAMIC_TABS_HISTORY,"");
  }

  /**
   * The parameter named statistical is stored under the dynamic tabs key, not the statistical
   * history key.
   */
  public static void saveCurDynamicTabsHistory(Context context,String statistical) {
    SharedPreferences sp = context.getSharedPreferences(TABLE_LANVERIA_IM_CONFIGS, Context.MODE_PRIVATE);
    SharedPreferences.Editor ed = sp.edit();
    ed.putString(RECORD_DYNAMIC_TABS_HISTORY,statistical);
    ed.commit();
  }
}
