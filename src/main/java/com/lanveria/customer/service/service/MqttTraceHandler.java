/*
 * Declares callbacks for debug, error and exception trace output, each keyed by a tag string.
 */
package com.lanveria.customer.service.service;

public interface MqttTraceHandler {

	public void traceDebug(String tag, String message);

	public void traceError(String tag, String message);

	public void traceException(String tag, String message, Exception e);

}
