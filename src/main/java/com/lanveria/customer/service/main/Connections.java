/*
 * Process-wide registry of connections keyed by handle. It is created lazily on the first
 * getInstance call, and setInstance can swap or reset the shared instance.
 */
package com.lanveria.customer.service.main;

import android.content.Context;

import com.lanveria.customer.service.service.MqttAndroidClient;

import java.util.HashMap;
import java.util.Map;

/**
 * 以句柄保存所有 {@link Connection} 的单例
 */
public class Connections {

    private static Connections instance = null;
    private Map<String, Connection> connections = new HashMap<String, Connection>();

    private Connections(Context context) {
    }

    /**
     * Only the first call creates the instance; arguments passed to later calls have no effect.
     */
    public synchronized static Connections getInstance(Context context) {
        if (instance == null) {
            instance = new Connections(context);
        }
        return instance;
    }

    public static synchronized void setInstance(Connections connections) {
        instance = connections;
    }

    public Connection getConnection(String handle) {
        return connections.get(handle);
    }

    public void addConnection(Connection connection) {
        // A second connection with the same handle replaces the first.
        connections.put(connection.handle(), connection);
    }

    public MqttAndroidClient createClient(Context context, String serverURI, String clientId) {
        return new MqttAndroidClient(context, serverURI, clientId);
    }

    public Map<String, Connection> getConnections() {
        // Returns the live map, so changes made by callers affect the registry.
        return connections;
    }
}
