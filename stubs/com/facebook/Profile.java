/* 替身(stand-in): Facebook Android SDK 的一部分,只有本项目调用的成员;见 com.lanveria.stubs.facebook.FacebookApp */
package com.facebook;

public final class Profile {
    private static Profile current;

    private final String id;
    private final String name;

    public Profile(String id, String name) {
        this.id = id;
        this.name = name;
    }

    public static Profile getCurrentProfile() {
        return current;
    }

    /**
     * Only stores the profile, while the SDK also caches and broadcasts it.
     */
    public static void setCurrentProfile(Profile profile) {
        current = profile;
    }
}
