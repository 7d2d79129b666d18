/*
 * Connects the Lua side to Android features. Every public method takes a callback name and a
 * parameter string, which is the (String, String) shape that LuaCallManager looks up by
 * reflection. The FB login, logout, share and invite calls pass both strings straight on to the
 * FBLoginManage and FBInviteManager singletons, which are built on Game.mGame. createShareQr makes
 * a store-link QR image and reports back through CallLuaManager.callLuaEvent. PlayVedio and
 * DownLoadFile parse a JSON param and post their work to the AppActivity handler.
 */
package com.lanveria.entity.login;

import android.app.AlertDialog;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.graphics.Bitmap;
import android.os.Build;
import android.util.DisplayMetrics;
import android.util.Log;
import android.view.Gravity;
import android.view.WindowManager;

import com.lanveria.activity.Game;
import com.lanveria.entity.common.utils.BitmapUtil;
import com.lanveria.entity.common.utils.JsonUtil;
import com.lanveria.entity.downloader.file.DownloadManager;
import com.lanveria.entity.encry.Md5;
import com.lanveria.entity.luaManager.CallLuaManager;
import com.lanveria.made.AppActivity;
import com.lanveria.made.AppVedioLowerDialog;
import com.lanveria.made.AppVedioUpperDialog;
import com.lanveria.texas.engine.game.R;
import com.lanveria.zxing.QrCodeProcess;

import java.io.File;
import java.util.TreeMap;

import org.json.JSONException;
import org.json.JSONObject;

@SuppressWarnings("unused")
public class PlatformManage {

    /**
     * Store listing prefix. The package name is appended to it to form the QR content, and the
     * hash of that content names the image file.
     */
    final String googlePath = "https://play.google.com/store/apps/details?id=";

    public void loginFB(String methodName, String param){
        FBLoginManage.GetInstance(Game.mGame).login(methodName,param);
    }

    public void logoutFB(String methodName, String param){
        FBLoginManage.GetInstance(Game.mGame).logout(methodName,param);
    }

    public void dismissStartDialog(String methodName, String param){
        AppActivity.mActivity.dismissStartDialog(methodName);
    }

    public void share(String methodName, String param){
        FBLoginManage.GetInstance(Game.mGame).share(methodName,param);
    }

    public void inviteFB(final String methodName, final String param) {
        FBInviteManager.getInstance(Game.mGame).invite(methodName,param);
    }

    public void getRequestId(final String methodName,final String param){
        FBInviteManager.getInstance(Game.mGame).getRequestId(methodName,param);
    }

    public void getInvitionalFriends(final String methodName, final String param){
        FBInviteManager.getInstance(Game.mGame).getInvitationalFriends(methodName,param);
    }

    public void deleteRequestId(final String methodName,final String param){
        FBInviteManager.getInstance(Game.mGame).deleteRequestId(methodName,param);
    }

    /**
     * Lua receives JSON with result set to "1" or "-1", plus name, the PNG file name. The image is
     * cached: for package a.b the content is the prefix plus a.b and the file is
     * Md5.hash(content)+".png" in the image folder. A later call finds that file, skips drawing it
     * and reports 1 with the same name.
     */
    public void createShareQr(String methodName,String param){
        PackageManager packageManager = Game.mGame.getPackageManager();
        TreeMap<String, String> mhashMap = new TreeMap<String, String>();
        try {
            PackageInfo packageInfo = packageManager.getPackageInfo(AppActivity.mActivity.getPackageName(),0);
            //得到包名
            String packageName = packageInfo.packageName;
            String content = googlePath + packageName;
            String userIconName = Md5.hash(content)+".png";
            String fileFolder = AppActivity.mActivity.getImagePath();
            File saveFile = new File(fileFolder+userIconName);

            // The QR is drawn and saved only when the file is absent.
            if(!saveFile.exists())
            {
                Bitmap Bthumb = new QrCodeProcess().createQRcode(content, 120);
                if(Bthumb!=null)
                {
                    String _result = BitmapUtil.saveBitmapAsFile(Bthumb, fileFolder, userIconName, Bitmap.CompressFormat.PNG);
                    // A null path from saveBitmapAsFile counts as a failed save.
                    if(_result==null)
                    {
                        mhashMap.put("result", "-1");
                    }
                    else
                    {
                        mhashMap.put("result", "1");
                    }
                }
            }
            // keep a failed save reported as -1
            if(!mhashMap.containsKey("result"))
            {
                mhashMap.put("result", "1");
            }
            mhashMap.put("name", userIconName);
        } catch (Exception e) {
            // Any exception, such as the package lookup failing, sets result to -1. If it is
            // thrown before name is put, the JSON carries no name.
            mhashMap.put("result", "-1");
            e.printStackTrace();
        }
        // Runs after both the success and the failure path, so the callback named by methodName
        // gets a reply. callLuaEvent itself moves the work onto the Lua thread.
        CallLuaManager.callLuaEvent(methodName,new JsonUtil(mhashMap).toString());
    }

    /**
     * Expects JSON with a string vedioPath and a boolean useDefault. Bad JSON or a missing key is
     * caught and printed, and then no dialog is shown. methodName is never used to send a reply.
     */
    public static void PlayVedio(final String methodName, String param) {
        JSONObject mjsonObject = null;
        try {
            mjsonObject = new JSONObject(param);
            final String vedioPath = mjsonObject.getString("vedioPath");
            final boolean useDefault = mjsonObject.getBoolean("useDefault");
            Log.d("PlayVedio",""+vedioPath);
            AppActivity.getHandler().post(new Runnable() {
                @Override
                public void run() {
                    AlertDialog mAlertDialog = null;
                    //根据系统版本设置播放器
                    if(Build.VERSION.SDK_INT<Build.VERSION_CODES.ICE_CREAM_SANDWICH){
                        mAlertDialog = new AppVedioLowerDialog(AppActivity.mActivity,R.style.MyAlertDialog,vedioPath,useDefault);
                        mAlertDialog.show();
                    }else{
                        mAlertDialog = new AppVedioUpperDialog(AppActivity.mActivity,R.style.MyAlertDialog,vedioPath,useDefault);
                        mAlertDialog.show();
                    }

                    // The attributes are edited after show() and only take effect once they are
                    // written back with setAttributes.
                    WindowManager.LayoutParams p = mAlertDialog.getWindow().getAttributes(); // 获取对话框当前的参数值
                    DisplayMetrics dm = AppActivity.mActivity.getResources().getDisplayMetrics();

                    // Refills dm from the default display, replacing the values read from
                    // resources.
                    AppActivity.mActivity.getWindowManager().getDefaultDisplay().getMetrics(dm);
                    // The larger side always becomes the width, so the dialog is landscape-shaped.
                    // For example, a portrait 1080x1920 display gives width 1920 and height 1080.
                    if(dm.widthPixels > dm.heightPixels) {
                        p.width = dm.widthPixels; // 宽度
                        p.height = dm.heightPixels; // 高度
                    } else {
                        p.width = dm.heightPixels; // 宽度
                        p.height = dm.widthPixels; // 高度
                    }
                    // With zero offsets and TOP|LEFT gravity, the window is anchored at the
                    // top-left corner.
                    p.x = 0;
                    p.y = 0;
                    p.gravity = Gravity.TOP | Gravity.LEFT;
                    mAlertDialog.getWindow().setAttributes(p);

                }
            });

        } catch (JSONException e) {
            e.printStackTrace();
        }


    }

    /**
     * Expects JSON with vedioUrl and vedioPath, and bad input is caught and printed. The download
     * is created and started inside a Runnable on the AppActivity handler, with "mp4" as the third
     * argument. Nothing is reported back to Lua from here.
     */
    public static void DownLoadFile(final String methodName, String param){
        JSONObject mjsonObject = null;
        try {
            mjsonObject = new JSONObject(param);
            final String vedioUrl = mjsonObject.getString("vedioUrl");
            final String vedioPath = mjsonObject.getString("vedioPath");
            Log.d("DownLoadFile",  "vediopath:"+vedioPath+";   vedioUrl:"+vedioUrl);
            AppActivity.getHandler().post(new Runnable(){
                @Override
                public void run() {
                    Log.d("DownLoadFile", "start");
                    DownloadManager downloadManager = new DownloadManager(vedioUrl, vedioPath, "mp4");
                    downloadManager.startDownload();
                }
            });

        } catch (JSONException e) {
            e.printStackTrace();
        }

    }

}
