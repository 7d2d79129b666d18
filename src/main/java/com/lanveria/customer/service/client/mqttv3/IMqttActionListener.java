package com.lanveria.customer.service.client.mqttv3;

/**
 * Implementors of this interface will be notified when an asynchronous action completes.
 */
public interface IMqttActionListener {

	/**
	 * This method is invoked when an action has completed successfully.
	 */
	public void onSuccess(IMqttToken asyncActionToken);

	/**
	 * This method is invoked when an action fails. The token may be null.
	 */
	public void onFailure(IMqttToken asyncActionToken, Throwable exception);
}
