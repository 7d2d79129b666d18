/* 替身(stand-in): Facebook Android SDK 的一部分,只有本项目调用的成员;见 com.lanveria.stubs.facebook.FacebookApp */
package com.facebook;

public enum HttpMethod {
    GET, POST, DELETE
}
