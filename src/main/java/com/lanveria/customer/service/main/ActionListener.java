/*
 * Each instance is bound to one action kind and one connection handle when it is created, and the
 * MQTT client calls onSuccess or onFailure when that action completes. Both methods switch on the
 * stored action and either change the connection's status or just log an action line. The
 * connection is looked up by handle in the Connections singleton at callback time. A handle that
 * was never added therefore turns every outcome into a no-op, apart from the failure log.
 */
package com.lanveria.customer.service.main;

import android.content.Context;
import android.util.Log;

import com.lanveria.customer.service.client.mqttv3.IMqttActionListener;
import com.lanveria.customer.service.client.mqttv3.IMqttToken;

/**
 * 一次 MQTT 操作(连接、断开、订阅、发布)的结果回调.onSuccess/onFailure 按 {@link Action} 分发到
 * 可覆写的 connect()/connect(Throwable)/disconnect()/subscribe()/publish()/publish(Throwable),
 * 默认实现维护 {@link Connection} 的状态.
 */
public class ActionListener implements IMqttActionListener {

    private static final String TAG = "ActionListener";

    public enum Action {
        CONNECT, DISCONNECT, SUBSCRIBE, PUBLISH
    }

    private Action action;
    private String clientHandle;
    private Context context;

    public ActionListener(Context context, Action action, String clientHandle) {
        this.context = context;
        this.action = action;
        this.clientHandle = clientHandle;
    }

    @Override
    public void onSuccess(IMqttToken asyncActionToken) {
        switch (action) {
            case CONNECT:
                connect();
                break;
            case DISCONNECT:
                disconnect();
                break;
            case SUBSCRIBE:
                subscribe();
                break;
            case PUBLISH:
                publish();
                break;
        }
    }

    @Override
    public void onFailure(IMqttToken asyncActionToken, Throwable exception) {
        // Every failure is logged here with its exception; the status changes below record only a
        // fixed message.
        Log.e(TAG, action + " failed, handle=" + clientHandle, exception);
        switch (action) {
            case CONNECT:
                connect(exception);
                break;
            case DISCONNECT:
                // A failed disconnect still marks the connection DISCONNECTED.
                changeStatus(Connection.ConnectionStatus.DISCONNECTED, "Client failed to disconnect");
                break;
            case SUBSCRIBE:
                // A failed subscribe leaves the status alone and only logs through the connection.
                addAction("Client failed to subscribe");
                break;
            case PUBLISH:
                publish(exception);
                break;
        }
    }

    /**
     * 连接成功:连接状态置为 CONNECTED
     */
    public void connect() {
        changeStatus(Connection.ConnectionStatus.CONNECTED, "Client connected");
    }

    /**
     * 连接失败:连接状态置为 ERROR
     */
    public void connect(Throwable exception) {
        // The exception is not stored; onFailure has already logged it.
        changeStatus(Connection.ConnectionStatus.ERROR, "Client failed to connect");
    }

    public void disconnect() {
        changeStatus(Connection.ConnectionStatus.DISCONNECTED, "Client disconnected");
    }

    public void subscribe() {
        addAction("Client subscribed");
    }

    public void publish() {
        addAction("Client published");
    }

    public void publish(Throwable exception) {
        addAction("Client failed to publish");
    }

    private void changeStatus(Connection.ConnectionStatus status, String action) {
        // Status and log line are applied together; an unknown handle changes nothing.
        Connection c = Connections.getInstance(context).getConnection(clientHandle);
        if (c != null) {
            c.changeConnectionStatus(status);
            c.addAction(action);
        }
    }

    private void addAction(String action) {
        Connection c = Connections.getInstance(context).getConnection(clientHandle);
        if (c != null) {
            c.addAction(action);
        }
    }
}
