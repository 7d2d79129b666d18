/*
 * 替身(stand-in): Facebook 这边(登录服务)。不是 SDK,也不连网:
 * - 一张内存里的小 graph:本机用户 me、好友、可邀请好友、发出的 apprequests、帖子、授予过的权限、有效 token;
 * - SDK 替身的登录/分享/邀请对话框 startActivityForResult 后在这里挂起,由"对话框前的人"回答:
 *   控制台(或测试)输入一行 Lua 调用 `com.lanveria.stubs.facebook.FacebookApp answer {"choice":"ok"|"cancel"|"error"}`,
 *   结果像真流程一样回到发起 Activity 的 onActivityResult,再由它交给 CallbackManager.onActivityResult。
 */
package com.lanveria.stubs.facebook;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.util.SparseArray;

import com.facebook.CallbackManager;
import com.facebook.FacebookCallback;
import com.facebook.FacebookException;
import com.facebook.FacebookRequestError;
import com.facebook.GraphResponse;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import java.lang.reflect.Method;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.Set;
import java.util.UUID;

public class FacebookApp {
    public static final String ACTION_DIALOG = "com.lanveria.stubs.facebook.DIALOG";
    public static final int REQUEST_LOGIN = 64100;
    public static final int REQUEST_SHARE = 64101;
    public static final int REQUEST_GAME_REQUEST = 64102;
    private static final long TOKEN_LIFE = 60L * 24 * 3600 * 1000;

    public static final String ME_ID = "100001";
    public static final String ME_NAME = "Lanveria Player";
    private static final String[][] FRIENDS = {{"100002", "Amy"}, {"100003", "Ben"}, {"100004", "Chen"}};
    private static final String[][] INVITABLE = {{"AVkq01", "Dora"}, {"AVkq02", "Emil"}};

    private static final Set<String> granted = new HashSet<String>();
    private static final Set<String> tokens = new HashSet<String>();
    private static final Map<String, JSONObject> appRequests = new LinkedHashMap<String, JSONObject>();
    private static final Map<String, String> posts = new LinkedHashMap<String, String>();
    private static int nextId = 1;

    private static Activity pendingActivity;
    private static int pendingCode;
    private static Intent pendingRequest;

    /** 对话框结果交给 FacebookCallback:取消、出错,或由 result() 从结果 Intent 得出的成功结果 */
    public abstract static class ResultHandler<R> {
        private final FacebookCallback<R> callback;

        protected ResultHandler(FacebookCallback<R> callback) {
            this.callback = callback;
        }

        void onResult(int resultCode, Intent data) {
            if (resultCode != Activity.RESULT_OK) {
                callback.onCancel();
            } else if (data.hasExtra("error")) {
                callback.onError(new FacebookException(data.getStringExtra("error")));
            } else {
                callback.onSuccess(result(data));
            }
        }

        protected abstract R result(Intent data);
    }

    /** CallbackManager.Factory.create() 的实现:按请求码分发 onActivityResult */
    public static class Callbacks implements CallbackManager {
        private final SparseArray<ResultHandler<?>> handlers = new SparseArray<ResultHandler<?>>();

        public void register(int requestCode, ResultHandler<?> handler) {
            handlers.put(requestCode, handler);
        }

        @Override
        public boolean onActivityResult(int requestCode, int resultCode, Intent data) {
            ResultHandler<?> handler = handlers.get(requestCode);
            if (handler == null) {
                return false;
            }
            handler.onResult(resultCode, data);
            return true;
        }
    }

    /** 打开对话框:和真 SDK 一样 startActivityForResult,等人回答 */
    public static synchronized void startDialog(Activity activity, int requestCode, Intent request) {
        pendingActivity = activity;
        pendingCode = requestCode;
        pendingRequest = request.setAction(ACTION_DIALOG);
        activity.startActivityForResult(request, requestCode);
    }

    /** 对话框前的人回答(控制台一行 / 测试):param {"choice":"ok"|"cancel"|"error", "message", "to":"id,id"} */
    public void answer(String key, String param) {
        final Activity activity;
        final int code;
        final Intent result = new Intent();
        int resultCode = Activity.RESULT_OK;
        synchronized (FacebookApp.class) {
            if (pendingRequest == null) {
                return;
            }
            JSONObject choice;
            try {
                choice = new JSONObject(param);
            } catch (JSONException e) {
                choice = new JSONObject();
            }
            String what = choice.optString("choice", "ok");
            if ("cancel".equals(what)) {
                resultCode = Activity.RESULT_CANCELED;
            } else if ("error".equals(what)) {
                result.putExtra("error", choice.optString("message", "stand-in dialog error"));
            } else {
                fill(pendingCode, pendingRequest, choice, result);
            }
            activity = pendingActivity;
            code = pendingCode;
            pendingRequest = null;
            pendingActivity = null;
        }
        final int rc = resultCode;
        new Handler(Looper.getMainLooper()).post(new Runnable() {
            @Override
            public void run() {
                deliver(activity, code, rc, result);
            }
        });
    }

    private static void fill(int code, Intent request, JSONObject choice, Intent result) {
        Bundle in = request.getExtras();
        if (code == REQUEST_LOGIN) {
            granted.addAll(Arrays.asList(in.getStringArray("permissions")));
            String token = UUID.randomUUID().toString().replace("-", "");
            tokens.add(token);
            result.putExtra("token", token);
            result.putExtra("uid", ME_ID);
            result.putExtra("name", ME_NAME);
            result.putExtra("expires", System.currentTimeMillis() + TOKEN_LIFE);
            result.putExtra("permissions", granted.toArray(new String[0]));
        } else if (code == REQUEST_SHARE) {
            String postId = ME_ID + "_" + (nextId++);
            posts.put(postId, in.getString("text", ""));
            result.putExtra("postId", postId);
        } else if (code == REQUEST_GAME_REQUEST) {
            String requestId = String.valueOf(9000 + nextId++);
            ArrayList<String> to = new ArrayList<String>();
            for (String id : choice.optString("to", in.getString("to", "")).split(",")) {
                if (id.trim().length() > 0) {
                    to.add(id.trim());
                }
            }
            for (String id : to) {
                JSONObject item = new JSONObject();
                try {
                    item.put("id", requestId + "_" + id);
                    item.put("message", in.getString("message", ""));
                    item.put("data", in.getString("data", ""));
                    item.put("from", new JSONObject().put("id", ME_ID).put("name", ME_NAME));
                    item.put("to", new JSONObject().put("id", id));
                } catch (JSONException e) {
                    throw new IllegalStateException(e);
                }
                appRequests.put(requestId + "_" + id, item);
            }
            result.putExtra("requestId", requestId);
            result.putStringArrayListExtra("recipients", to);
        }
    }

    /** 相当于系统把结果交回发起的 Activity(它的 onActivityResult 是 protected) */
    private static void deliver(Activity activity, int code, int resultCode, Intent data) {
        try {
            Method m = Activity.class.getDeclaredMethod("onActivityResult", int.class, int.class, Intent.class);
            m.setAccessible(true);
            // Called directly on the main thread, while Android delivers onActivityResult as part
            // of resuming the activity, just before onResume.
            m.invoke(activity, code, resultCode, data);
        } catch (ReflectiveOperationException e) {
            throw new IllegalStateException(e);
        }
    }

    public static synchronized void logOut(String token) {
        tokens.remove(token);
    }

    /** Graph API:只有代码用到的几条路径 */
    public static synchronized GraphResponse graph(String token, String path, Bundle params, String method) {
        if (token == null || !tokens.contains(token)) {
            return error(190, "OAuthException", "An active access token must be used to query information about the current user.");
        }
        path = path.startsWith("/") ? path.substring(1) : path;
        int limit = params == null ? 25 : Integer.parseInt(params.getString("limit", "25"));
        JSONArray data = new JSONArray();
        try {
            if ("DELETE".equals(method)) {
                if (appRequests.remove(path) == null) {
                    return error(100, "GraphMethodException", "Unsupported delete request: " + path);
                }
                return new GraphResponse("{\"success\":true}", null);
            } else if ("me/friends".equals(path)) {
                for (int i = 0; i < FRIENDS.length && i < limit; i++) {
                    data.put(new JSONObject().put("id", FRIENDS[i][0]).put("name", FRIENDS[i][1]));
                }
            } else if ("me/invitable_friends".equals(path)) {
                for (int i = 0; i < INVITABLE.length && i < limit; i++) {
                    data.put(new JSONObject().put("id", INVITABLE[i][0]).put("name", INVITABLE[i][1]));
                }
            } else if ("me/apprequests".equals(path)) {
                for (JSONObject item : appRequests.values()) {
                    if (data.length() < limit) {
                        data.put(item);
                    }
                }
            } else {
                return error(2500, "OAuthException", "Unknown path components: /" + path);
            }
            // Only "data" is returned, while real Graph API list responses also carry a "paging"
            // object.
            return new GraphResponse(new JSONObject().put("data", data).toString(), null);
        } catch (JSONException e) {
            throw new IllegalStateException(e);
        }
    }

    /** ShareApi 直接发帖:token 要有 publish_actions,否则返回 null */
    public static synchronized String post(String token, Set<String> permissions, String text) {
        if (token == null || !tokens.contains(token) || !permissions.contains("publish_actions")) {
            return null;
        }
        String postId = ME_ID + "_" + (nextId++);
        posts.put(postId, text);
        return postId;
    }

    private static GraphResponse error(int code, String type, String message) {
        FacebookRequestError error = new FacebookRequestError(code, type, message);
        return new GraphResponse("{\"error\":" + error + "}", error);
    }
}
