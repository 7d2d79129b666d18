package com.lanveria.customer.service.client.mqttv3;

/**
 * Provides a mechanism for tracking the completion of an asynchronous action.
 */
public interface IMqttToken {
}
