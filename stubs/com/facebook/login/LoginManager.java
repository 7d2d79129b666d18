/* 替身(stand-in): Facebook Android SDK 的一部分,只有本项目调用的成员;见 com.lanveria.stubs.facebook.FacebookApp */
package com.facebook.login;

import android.app.Activity;
import android.content.Intent;

import com.facebook.AccessToken;
import com.facebook.CallbackManager;
import com.facebook.FacebookCallback;
import com.facebook.Profile;
import com.lanveria.stubs.facebook.FacebookApp;

import java.util.Arrays;
import java.util.Collection;
import java.util.Date;
import java.util.HashSet;

public class LoginManager {
    private static LoginManager instance;

    private DefaultAudience defaultAudience = DefaultAudience.FRIENDS;
    private LoginBehavior loginBehavior = LoginBehavior.NATIVE_WITH_FALLBACK;

    public static synchronized LoginManager getInstance() {
        if (instance == null) {
            instance = new LoginManager();
        }
        return instance;
    }

    /** 登录结果:成功时设好当前 AccessToken 和 Profile */
    public void registerCallback(CallbackManager callbackManager, FacebookCallback<LoginResult> callback) {
        ((FacebookApp.Callbacks) callbackManager).register(FacebookApp.REQUEST_LOGIN, new FacebookApp.ResultHandler<LoginResult>(callback) {
            @Override
            protected LoginResult result(Intent data) {
                AccessToken token = new AccessToken(data.getStringExtra("token"), data.getStringExtra("uid"),
                        new HashSet<String>(Arrays.asList(data.getStringArrayExtra("permissions"))),
                        new Date(data.getLongExtra("expires", 0)));
                AccessToken.setCurrentAccessToken(token);
                Profile.setCurrentProfile(new Profile(token.getUserId(), data.getStringExtra("name")));
                return new LoginResult(token);
            }
        });
    }

    public void logOut() {
        AccessToken token = AccessToken.getCurrentAccessToken();
        if (token != null) {
            // Also invalidates the token in FacebookApp, so later graph calls with it get error
            // 190, while the SDK's logOut only clears local state.
            FacebookApp.logOut(token.getToken());
        }
        AccessToken.setCurrentAccessToken(null);
        Profile.setCurrentProfile(null);
    }

    public LoginManager setDefaultAudience(DefaultAudience defaultAudience) {
        this.defaultAudience = defaultAudience;
        return this;
    }

    public LoginManager setLoginBehavior(LoginBehavior loginBehavior) {
        this.loginBehavior = loginBehavior;
        return this;
    }

    public void logInWithReadPermissions(Activity activity, Collection<String> permissions) {
        logIn(activity, permissions, false);
    }

    public void logInWithPublishPermissions(Activity activity, Collection<String> permissions) {
        logIn(activity, permissions, true);
    }

    private void logIn(Activity activity, Collection<String> permissions, boolean publish) {
        // There is no check that read and publish permissions are not mixed, while the SDK throws
        // FacebookException for that.
        Intent request = new Intent()
                .putExtra("permissions", permissions.toArray(new String[0]))
                .putExtra("publish", publish)
                .putExtra("audience", defaultAudience.name())
                .putExtra("behavior", loginBehavior.name());
        FacebookApp.startDialog(activity, FacebookApp.REQUEST_LOGIN, request);
    }
}
