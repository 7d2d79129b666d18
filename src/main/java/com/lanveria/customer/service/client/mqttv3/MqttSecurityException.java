/*
 * Subclass of MqttException that only wraps a cause, so a handler that catches MqttException also
 * catches this one.
 */
package com.lanveria.customer.service.client.mqttv3;

/**
 * Thrown when a client is not authorized to perform an operation, or if there is a problem with
 * the security configuration.
 */
public class MqttSecurityException extends MqttException {

	private static final long serialVersionUID = 300L;

	public MqttSecurityException(Throwable cause) {
		super(cause);
	}
}
