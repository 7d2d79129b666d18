/*
 * Forwards MQTT client trace output to the Android log: debug traces at debug level, errors and
 * exceptions at error level, with the exception's stack trace included.
 */
package com.lanveria.customer.service.main;

import android.util.Log;

import com.lanveria.customer.service.service.MqttTraceHandler;

/**
 * 把 MQTT 客户端的跟踪信息写到日志
 */
public class MqttTraceCallback implements MqttTraceHandler {

    public void traceDebug(String tag, String message) {
        Log.d(tag, message);
    }

    public void traceError(String tag, String message) {
        Log.e(tag, message);
    }

    public void traceException(String tag, String message, Exception e) {
        Log.e(tag, message, e);
    }
}
