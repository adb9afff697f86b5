/*
 * Contract for a notifier client. In the implementation, the sending and closing calls depend on
 * the connection that initNotifierConn sets up.
 */
package com.bralanor.nativenotifierClient.handlers;

import com.bralanor.nativenotifierClient.config.ConfigProps;

public interface INotifierRequestHandler {

	public void initNotifierConn(String url, long userId, int channel, INotifierMessageHandler msgHandler, ConfigProps config) throws Exception;

	public void sendRequestForZone(long userId, int zone);

	public void sendMessage(String notificationId, String messageJson);

	public void closeSession();

}
