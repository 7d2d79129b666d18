/*
 * Wraps a Paho MqttAsyncClient with in-memory persistence behind the project's own MQTT types.
 * Every Paho callback and action result is posted to the main-thread Handler and then forwarded to
 * the registered MqttCallback or to the per-call IMqttActionListener, so application code never
 * runs on Paho's threads. Each operation returns a local Token, which Paho also carries as its
 * user context, so the same object comes back in listeners and in deliveryComplete. connect stores
 * its options and listener for reConnect, and unregisterResources detaches the callback and closes
 * the client.
 */
package com.lanveria.customer.service.service;

import android.content.Context;
import android.os.Handler;
import android.os.Looper;

import com.lanveria.customer.service.client.mqttv3.IMqttActionListener;
import com.lanveria.customer.service.client.mqttv3.IMqttDeliveryToken;
import com.lanveria.customer.service.client.mqttv3.IMqttToken;
import com.lanveria.customer.service.client.mqttv3.MqttCallback;
import com.lanveria.customer.service.client.mqttv3.MqttConnectOptions;
import com.lanveria.customer.service.client.mqttv3.MqttException;
import com.lanveria.customer.service.client.mqttv3.MqttMessage;
import com.lanveria.customer.service.client.mqttv3.MqttSecurityException;

import org.eclipse.paho.client.mqttv3.MqttAsyncClient;
import org.eclipse.paho.client.mqttv3.persist.MemoryPersistence;

/**
 * MQTT 客户端,基于 Paho 的 MqttAsyncClient.收发的是本项目的 {@link MqttMessage}(载荷、qos、retained),
 * 所有回调(消息到达、连接断开、操作成功/失败)都在主线程执行.
 */
public class MqttAndroidClient {

    private static final String TAG = "MqttAndroidClient";

    /**
     * Posts go through one main-looper queue, so Paho events reach the application in the order
     * they were posted.
     */
    private final Handler handler = new Handler(Looper.getMainLooper());
    private final MqttAsyncClient client;
    /**
     * Read inside the posted runnables when they run, so clearing it also drops events already
     * queued. It is volatile because setCallback may be called from any thread.
     */
    private volatile MqttCallback callback;
    private MqttTraceHandler traceCallback;
    private MqttConnectOptions connectOptions;
    private IMqttActionListener connectListener;

    /**
     * 一次操作的令牌;发布时带着发出的消息
     */
    private static class Token implements IMqttDeliveryToken {
        /**
         * Null for connect, subscribe and disconnect tokens; for publish tokens it is the
         * published message.
         */
        private final MqttMessage message;

        Token(MqttMessage message) {
            this.message = message;
        }

        @Override
        public MqttMessage getMessage() {
            return message;
        }
    }

    public MqttAndroidClient(Context context, String serverURI, String clientId) {
        try {
            // MemoryPersistence keeps in-flight QoS 1 and 2 state only in memory, so that state is
            // lost when the process ends. An invalid URI or client id surfaces from this
            // constructor as an IllegalArgumentException.
            client = new MqttAsyncClient(serverURI, clientId, new MemoryPersistence());
        } catch (org.eclipse.paho.client.mqttv3.MqttException e) {
            throw new IllegalArgumentException(e);
        }
        client.setCallback(new org.eclipse.paho.client.mqttv3.MqttCallback() {
            @Override
            public void connectionLost(final Throwable cause) {
                handler.post(new Runnable() {
                    @Override
                    public void run() {
                        if (callback != null) {
                            callback.connectionLost(cause);
                        }
                    }
                });
            }

            @Override
            public void messageArrived(final String topic, org.eclipse.paho.client.mqttv3.MqttMessage message) {
                // The payload and flags are copied into the project's message type on the Paho
                // thread, before posting.
                final MqttMessage msg = new MqttMessage(message.getPayload());
                msg.setQos(message.getQos());
                msg.setRetained(message.isRetained());
                msg.setDup(message.isDuplicate());
                handler.post(new Runnable() {
                    @Override
                    public void run() {
                        if (callback == null) {
                            return;
                        }
                        // Exceptions from the application callback are caught on the main thread
                        // and only traced. Paho's own messageArrived has already returned normally
                        // by then, so Paho never sees them.
                        try {
                            callback.messageArrived(topic, msg);
                        } catch (Exception e) {
                            if (traceCallback != null) {
                                traceCallback.traceException(TAG, "messageArrived " + topic, e);
                            }
                        }
                    }
                });
            }

            @Override
            public void deliveryComplete(final org.eclipse.paho.client.mqttv3.IMqttDeliveryToken token) {
                handler.post(new Runnable() {
                    @Override
                    public void run() {
                        if (callback != null) {
                            // The cast holds because every publish passes its Token as Paho's user
                            // context.
                            callback.deliveryComplete((Token) token.getUserContext());
                        }
                    }
                });
            }
        });
    }

    /**
     * 连接;已经连上时直接以成功回调 listener
     */
    public IMqttToken connect(MqttConnectOptions options, Object userContext, IMqttActionListener callback) throws MqttException {
        connectOptions = options;
        connectListener = callback;
        Token token = new Token(null);
        // When already connected, the listener still gets onSuccess, but it is posted to the main
        // thread and so runs after connect has returned.
        if (client.isConnected()) {
            listener(token, callback).onSuccess(null);
            return token;
        }
        try {
            client.connect(options, token, listener(token, callback));
        } catch (org.eclipse.paho.client.mqttv3.MqttSecurityException e) {
            throw new MqttSecurityException(e);
        } catch (org.eclipse.paho.client.mqttv3.MqttException e) {
            throw new MqttException(e);
        }
        return token;
    }

    /**
     * 用上次连接的参数和 listener 再连一次,连上后 listener 会照常订阅、登录
     */
    public void reConnect() {
        try {
            // Reuses the stored options and listener, so connect must have been called once
            // before. If connect throws synchronously, the failure goes to the same listener on
            // the main thread with a null token.
            connect(connectOptions, null, connectListener);
        } catch (MqttException e) {
            listener(null, connectListener).onFailure(null, e);
        }
    }

    public IMqttToken subscribe(String topic, int qos, Object userContext, IMqttActionListener callback) throws MqttException {
        Token token = new Token(null);
        try {
            client.subscribe(topic, qos, token, listener(token, callback));
        } catch (org.eclipse.paho.client.mqttv3.MqttException e) {
            throw new MqttException(e);
        }
        return token;
    }

    public IMqttDeliveryToken publish(String topic, MqttMessage message, Object userContext, IMqttActionListener callback) throws MqttException {
        Token token = new Token(message);
        // Only the payload, QoS and retained flag are copied into the Paho message.
        org.eclipse.paho.client.mqttv3.MqttMessage m = new org.eclipse.paho.client.mqttv3.MqttMessage(message.getPayload());
        m.setQos(message.getQos());
        m.setRetained(message.isRetained());
        try {
            client.publish(topic, m, token, listener(token, callback));
        } catch (org.eclipse.paho.client.mqttv3.MqttException e) {
            throw new MqttException(e);
        }
        return token;
    }

    public IMqttToken disconnect(Object userContext, IMqttActionListener callback) throws MqttException {
        Token token = new Token(null);
        try {
            client.disconnect(token, listener(token, callback));
        } catch (org.eclipse.paho.client.mqttv3.MqttException e) {
            throw new MqttException(e);
        }
        return token;
    }

    public boolean isConnected() {
        return client.isConnected();
    }

    public void setCallback(MqttCallback callback) {
        this.callback = callback;
    }

    public void setTraceCallback(MqttTraceHandler traceCallback) {
        this.traceCallback = traceCallback;
    }

    /**
     * 界面销毁时调用:不再回调,并关掉连接(未注销的会话由 broker 发出遗嘱)
     */
    public void unregisterResources() {
        // Cleared first so that events still queued on the Handler are dropped. Listeners passed
        // to earlier operations are not affected and may still run.
        callback = null;
        try {
            if (client.isConnected()) {
                // Quiesce timeout 0 and disconnect timeout 1000 ms; false skips sending a
                // DISCONNECT packet.
                client.disconnectForcibly(0, 1000, false);
            }
            // A closed Paho client cannot be reused, so connecting again needs a new
            // MqttAndroidClient.
            client.close();
        } catch (org.eclipse.paho.client.mqttv3.MqttException e) {
            // Failures are only traced, and only when a trace handler is set.
            if (traceCallback != null) {
                traceCallback.traceException(TAG, "unregisterResources", e);
            }
        }
    }

    /**
     * 把 Paho 的结果转到主线程上的项目 listener
     */
    private org.eclipse.paho.client.mqttv3.IMqttActionListener listener(final Token token, final IMqttActionListener callback) {
        // Paho's result token is ignored. The listener receives the local Token created by the
        // calling operation, which is null only for reConnect failures.
        return new org.eclipse.paho.client.mqttv3.IMqttActionListener() {
            @Override
            public void onSuccess(org.eclipse.paho.client.mqttv3.IMqttToken asyncActionToken) {
                handler.post(new Runnable() {
                    @Override
                    public void run() {
                        if (callback != null) {
                            callback.onSuccess(token);
                        }
                    }
                });
            }

            @Override
            public void onFailure(org.eclipse.paho.client.mqttv3.IMqttToken asyncActionToken, final Throwable exception) {
                handler.post(new Runnable() {
                    @Override
                    public void run() {
                        if (callback != null) {
                            callback.onFailure(token, exception);
                        }
                    }
                });
            }
        };
    }
}
