/*
 * Opens the notifier socket at construction, with a NotifierAdapter listening and
 * permessage-deflate requested, and retries failed opens. Afterwards it sends raw text over that
 * socket. If every attempt fails, or another error occurs, the error is logged and ws stays null.
 */
package com.bralanor.nativenotifierClient.websocket;

import com.bralanor.nativenotifierClient.config.ConfigProps;
import com.bralanor.nativenotifierClient.handlers.INotifierMessageHandler;
import com.neovisionaries.ws.client.WebSocket;
import com.neovisionaries.ws.client.WebSocketException;
import com.neovisionaries.ws.client.WebSocketFactory;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class WebsocketClientEndpoint {

	private NotifierAdapter notifierAdapter;
	private final Logger logger = LoggerFactory.getLogger(WebsocketClientEndpoint.class);
	/**
	 * Counts failed opens in the current series; it is reset to 0 on success.
	 */
	private int reAtteptcounter = 0;
	private int maxAttemptsCount;
	private long delay;
	WebSocket ws;

	
	public NotifierAdapter getNotifierAdapter() {
		return notifierAdapter;
	}

	public WebSocket getWs() {
		return ws;
	}

	public WebsocketClientEndpoint(String notifierURL, long userId, int channel, INotifierMessageHandler handler, ConfigProps props) 
	{		
		logger.debug("Notifier::::::Opening the Websocket Connection!!!!!!!");
		try {
			this.maxAttemptsCount=props.getNumberOfReconnectAttempts();
			this.delay=props.getRetryDelay();
			ws = connect(notifierURL, userId, channel, handler, props, false);

		} catch (Exception e) {
			logger.error(e.getMessage(), e);

		}
	}

	public void sendMessage(String message) {
		logger.debug("Notifier:::::Sending Message to Server ::: {}", message);
		// Without a connection the message is dropped, as NotifierRequestHandler does.
		if (ws != null) {
			ws.sendText(message);
		}
	}

	/**
	 * Recursive: each WebSocketException sleeps for delay and tries again while the counter is
	 * below maxAttemptsCount. A limit of 2 against a server that stays down gives 3 tries and 2
	 * waits, then returns null. A fresh NotifierAdapter is made for each try, so notifierAdapter
	 * ends as the last try's.
	 */
	private WebSocket connect(String notifierURL, long userId, int channel, INotifierMessageHandler handler,ConfigProps props,boolean isReconnect) throws Exception {
		// Shadows the field; the constructor stores the returned value.
		WebSocket ws=null;
		
		try {
			logger.info("Reattempt counter is {}",reAtteptcounter);
			if(isReconnect) 
			{						
				Thread.sleep(this.delay);
			}
			
				notifierAdapter = new NotifierAdapter(userId, channel, handler, props);
				ws = new WebSocketFactory().createSocket(notifierURL).addListener(notifierAdapter).addExtension("permessage-deflate").connect();
				reAtteptcounter = 0;
		} catch (WebSocketException e) {
			
				logger.info("Inside Connection exception,trying to reconnect",e);
			if(reAtteptcounter < maxAttemptsCount)
			{
				reAtteptcounter++;
				ws = connect(notifierURL, userId, channel, handler,props,true);
			}
			
		} 
		catch (Exception e) 
		{

			logger.error(e.getMessage(), e);
		}
		
		return ws;
	}
}
