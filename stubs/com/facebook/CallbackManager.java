/* 替身(stand-in): Facebook Android SDK 的一部分,只有本项目调用的成员;见 com.lanveria.stubs.facebook.FacebookApp */
package com.facebook;

import android.content.Intent;

import com.lanveria.stubs.facebook.FacebookApp;

public interface CallbackManager {
    boolean onActivityResult(int requestCode, int resultCode, Intent data);

    class Factory {
        public static CallbackManager create() {
            // Returns this project's FacebookApp.Callbacks, where the SDK returns its own
            // CallbackManagerImpl.
            return new FacebookApp.Callbacks();
        }
    }
}
