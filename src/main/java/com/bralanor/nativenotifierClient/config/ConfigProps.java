/*
 * Mutable settings for notifier reconnects. They default to 5 attempts and a retryDelay of 30000,
 * and either can be changed with the setters before the object is passed to initNotifierConn.
 */
package com.bralanor.nativenotifierClient.config;

public class ConfigProps {
	private int numberOfReconnectAttempts = 5;
	private long retryDelay = 30000;

	public long getRetryDelay() {
		return retryDelay;
	}

	public void setRetryDelay(long retryDelay) {
		this.retryDelay = retryDelay;
	}

	public int getNumberOfReconnectAttempts() {
		return numberOfReconnectAttempts;
	}

	public void setNumberOfReconnectAttempts(int numberOfReconnectAttempts) {
		this.numberOfReconnectAttempts = numberOfReconnectAttempts;
	}

}
