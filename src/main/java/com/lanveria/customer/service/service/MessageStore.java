package com.lanveria.customer.service.service;

import com.lanveria.customer.service.client.mqttv3.MqttMessage;

import java.util.Iterator;

/**
 * Arrived messages are kept per client handle. The id returned by storeArrived is the one
 * discardArrived later takes, together with the same handle.
 */
interface MessageStore {
	/**
	 * Stores details about a message held by the store
	 */
	interface StoredMessage {
		String getClientHandle();
		String getTopic();
		MqttMessage getMessage();
		String getMessageId();
	}
	/**
	 * Store an arrived message
	 * @param clientHandle the client which received the message
	 * @param topic
	 * @param message
	 * @return a string identifier for the message, that can later be used to discard it when {@link #discardArrived(String, String)} is called.
	 */
	String storeArrived(String clientHandle,String topic, MqttMessage message);
	/**
	 * Get an iterator for all arrived messages held in this store.
	 * The iterator provides access to all messages received on all clients
	 * @return Iterator for all messages in this store.
	 */
	Iterator<StoredMessage> getAllArrivedMessages(String clientHandle);
	/**
	 * Discard a message that has been delivered
	 * @param messageId
	 */
	boolean discardArrived(String clientHandle,String messageId);
	/**
	 * Clean up any resources used by the message store.
	 */
	void close();
	void clearArrivedMessages(String clientHandle);
}
