/*
 * Represents one broker connection, identified by its handle. It holds the client and connection
 * options and tracks a status that starts as NONE. changeConnectionStatus records the new status
 * and fires a property-change event with the old and new values to listeners added through
 * registerChangeListener. isConnected is true only in CONNECTED. addAction only writes a debug log
 * line prefixed with the handle.
 */
package com.lanveria.customer.service.main;

import android.content.Context;
import android.util.Log;

import com.lanveria.customer.service.client.mqttv3.MqttConnectOptions;
import com.lanveria.customer.service.service.MqttAndroidClient;

import java.beans.PropertyChangeEvent;
import java.beans.PropertyChangeListener;
import java.beans.PropertyChangeSupport;

/**
 * 一条到 broker 的连接:客户端、连接参数和状态.状态每次改变都以
 * {@link ActivityConstants#ConnectionStatusProperty} 通知已注册的监听者.
 */
public class Connection {

    public enum ConnectionStatus {
        CONNECTING, CONNECTED, DISCONNECTING, DISCONNECTED, ERROR, NONE
    }

    private String clientHandle;
    private String clientId;
    private String host;
    private int port;
    private boolean sslConnection;
    private Context context;
    private MqttAndroidClient client;
    private MqttConnectOptions mqttConnectOptions;
    private ConnectionStatus status = ConnectionStatus.NONE;
    /**
     * PropertyChangeSupport skips firing when the old and new values are equal and non-null, so
     * setting the same status twice notifies only once.
     */
    private final PropertyChangeSupport changeSupport = new PropertyChangeSupport(this);

    public Connection(String clientHandle, String clientId, String host, int port, Context context,
                      MqttAndroidClient client, boolean sslConnection) {
        this.clientHandle = clientHandle;
        this.clientId = clientId;
        this.host = host;
        this.port = port;
        this.context = context;
        this.client = client;
        this.sslConnection = sslConnection;
    }

    public void registerChangeListener(PropertyChangeListener listener) {
        changeSupport.addPropertyChangeListener(listener);
    }

    public void changeConnectionStatus(ConnectionStatus connectionStatus) {
        ConnectionStatus old = status;
        status = connectionStatus;
        changeSupport.firePropertyChange(new PropertyChangeEvent(this, ActivityConstants.ConnectionStatusProperty, old, status));
    }

    public void addConnectionOptions(MqttConnectOptions connectOptions) {
        mqttConnectOptions = connectOptions;
    }

    public MqttAndroidClient getClient() {
        return client;
    }

    public boolean isConnected() {
        // CONNECTING, ERROR and every other status count as not connected.
        return status == ConnectionStatus.CONNECTED;
    }

    public void addAction(String action) {
        Log.d(ActivityConstants.TAG, handle() + ": " + action);
    }

    public String handle() {
        return clientHandle;
    }
}
