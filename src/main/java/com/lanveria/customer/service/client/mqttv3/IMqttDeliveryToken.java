package com.lanveria.customer.service.client.mqttv3;

/**
 * A token for tracking the delivery of a published message.
 */
public interface IMqttDeliveryToken extends IMqttToken {
	/**
	 * Returns the message being delivered.
	 *
	 * @return the message being delivered.
	 * @throws MqttException
	 *             if the message cannot be obtained
	 */
	MqttMessage getMessage() throws MqttException;
}
