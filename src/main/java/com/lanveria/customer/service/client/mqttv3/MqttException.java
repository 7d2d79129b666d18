/*
 * Checked exception that only wraps a cause; the serial version is fixed so serialized forms stay
 * compatible.
 */
package com.lanveria.customer.service.client.mqttv3;

/**
 * Thrown if an error occurs communicating with the server.
 */
public class MqttException extends Exception {

	private static final long serialVersionUID = 300L;

	public MqttException(Throwable cause) {
		super(cause);
	}
}
