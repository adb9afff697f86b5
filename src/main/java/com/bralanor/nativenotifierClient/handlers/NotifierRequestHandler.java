/*
 * Implements the notifier contract over a WebsocketClientEndpoint. initNotifierConn creates the
 * endpoint and records the channel. The two senders hand payloads to MessagePublisher only when
 * the endpoint's socket is non-null, and they log failures instead of throwing them. closeSession
 * marks the adapter logged out and then disconnects.
 */
package com.bralanor.nativenotifierClient.handlers;

import com.bralanor.nativenotifierClient.config.ConfigProps;
import com.bralanor.nativenotifierClient.util.MessagePublisher;
import com.bralanor.nativenotifierClient.util.NotifierSendData;
import com.bralanor.nativenotifierClient.websocket.WebsocketClientEndpoint;
import com.google.gson.Gson;

import java.util.Date;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class NotifierRequestHandler implements INotifierRequestHandler {


	private final Logger logger = LoggerFactory.getLogger(NotifierRequestHandler.class);

	/**
	 * This field is null until initNotifierConn has constructed the endpoint.
	 */
	WebsocketClientEndpoint clientEndPoint;
	private int channel;

	@Override
	public void initNotifierConn(String url, long userId, int channelId,
			INotifierMessageHandler msgHandler, ConfigProps config) throws Exception {
		logger.info("UserId is {}", userId);
		// Construction failures, and a connection that no attempt could open, are logged and
		// rethrown to the caller.
		try {
			clientEndPoint = new WebsocketClientEndpoint(url, userId, channelId, msgHandler, config);
			// The channel is recorded only after construction succeeds, and it is the one sent
			// with zone requests.
			this.channel = channelId;
			if (clientEndPoint.getWs() == null) {
				throw new Exception("Notifier connection to " + url + " failed");
			}
		}catch(Exception e) {
			logger.error(e.getMessage(), e);
			throw e;
		}

	}

	/**
	 * If init has not run, the NullPointerException from the null endpoint is caught and logged,
	 * and the request is dropped.
	 */
	public void sendRequestForZone(long userId, int zoneId) {
		try {
			if (clientEndPoint.getWs() != null) {
				MessagePublisher.sendRequestForZone(clientEndPoint.getWs(), userId, zoneId, channel);
			}
		}catch(Exception e) {
			logger.error(e.getMessage(), e);
		}

	}
	
	/**
	 * Parses messageJson into a Value and fills a zero timestamp with the current epoch
	 * milliseconds. It wraps the Value in a Message under its event type and serializes that. The
	 * resulting JSON string is then nested as a field in NotifierSendData. The payload is built
	 * before the socket check, so malformed JSON is logged even when there is no connection.
	 */
	public void sendMessage(String notificationId, String messageJson) {
		try{

			Gson gson = NotifierSendData.getGson();
			NotifierSendData.Message.Value valueData = gson.fromJson(messageJson, NotifierSendData.Message.Value.class);

			if (valueData.getTimestamp() == 0) {
				valueData.setTimestamp(new Date().getTime());
			}

			NotifierSendData.Message messageData = new NotifierSendData.Message(valueData.getEventType(), valueData);
			String msg = gson.toJson(new NotifierSendData(notificationId, gson.toJson(messageData)));

			if (clientEndPoint.getWs() != null) {
				logger.info("Notifier:::::::sendMessage: " + msg);
				MessagePublisher.sendMessage(clientEndPoint.getWs(), msg);
			}
		}catch(Exception e) {
			logger.error(e.getMessage(),e);
		}
	}

	public void closeSession() {
		// Unlike the senders, this method lets exceptions propagate. If init never succeeded,
		// clientEndPoint or its socket may be null here.
		clientEndPoint.getNotifierAdapter().setLoggedOut(true);
		clientEndPoint.getWs().disconnect();
	}

}
