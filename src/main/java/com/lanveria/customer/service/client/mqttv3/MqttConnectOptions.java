package com.lanveria.customer.service.client.mqttv3;

/**
 * Holds the set of options that control how the client connects to a server (socket factory,
 * clean session, timeouts, credentials and the will message).
 */
public class MqttConnectOptions extends org.eclipse.paho.client.mqttv3.MqttConnectOptions {
}
