/*
 * Listens on the notifier socket and drives its session. On connect it sends the init request.
 * Incoming text is sorted four ways: heartbeat responses are ignored, a heartbeat setup starts a
 * timer of HeartBeatTask, zone data goes to the handler as added messages, and anything else goes
 * to the handler as a delete. On disconnect it reports to the handler, stops the heartbeat timer
 * and, unless logged out, reconnects with a bounded number of retries. The logged-out flag is
 * volatile so that a logout set from another thread is seen by the socket callbacks.
 */
package com.bralanor.nativenotifierClient.websocket;

import com.bralanor.nativenotifierClient.config.ConfigProps;
import com.bralanor.nativenotifierClient.handlers.INotifierMessageHandler;
import com.bralanor.nativenotifierClient.tasks.HeartBeatTask;
import com.bralanor.nativenotifierClient.util.MessagePublisher;
import com.bralanor.nativenotifierClient.util.NotifierAddObject;
import com.bralanor.nativenotifierClient.util.NotifierConstants;
import com.bralanor.nativenotifierClient.util.NotifierDeleteObject;
import com.neovisionaries.ws.client.WebSocket;
import com.neovisionaries.ws.client.WebSocketAdapter;
import com.neovisionaries.ws.client.WebSocketException;
import com.neovisionaries.ws.client.WebSocketFrame;

import java.io.IOException;
import java.util.List;
import java.util.Map;
import java.util.Timer;

import org.json.JSONObject;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class NotifierAdapter extends WebSocketAdapter {
	private final Logger logger = LoggerFactory.getLogger(NotifierAdapter.class);
	/**
	 * Counts failed reconnect attempts since the last successful connection; onConnected resets it
	 * to 0.
	 */
	private int retryCount =0;
	private long userId;
	private int channel;
	/**
	 * Null until the first heartbeat setup arrives. Each later setup, and each disconnect or
	 * error, cancels it.
	 */
	Timer timer;
	private INotifierMessageHandler notifierMessageHandler;
	private volatile boolean isLoggedOut;
	private int maxAttempCounts;
	private long maxDelay;

	public NotifierAdapter(long userId, int channel, INotifierMessageHandler notifierMessageHandler,ConfigProps props) {
		this.userId = userId;
		this.channel = channel;		
		this.notifierMessageHandler = notifierMessageHandler;
		maxAttempCounts=props.getNumberOfReconnectAttempts();
		this. maxDelay=props.getRetryDelay();
	}

	@Override
	public void onTextMessage(WebSocket websocket, String message) {

		if (!isLoggedOut) {
			System.out.println("Message from Notifier is " + message);
			logger.info("Notifier::::::Message from Notifier Socket is {}", message);
			try {
				JSONObject obj = new JSONObject(message);
				if (obj.has(NotifierConstants.MESSAGE_TYPE)
						&& obj.get(NotifierConstants.MESSAGE_TYPE).toString()
								.equals(NotifierConstants.HEART_BEAT_RESPONSE)) 
				{// Heart beat Response
				} 
				else if (obj.has(NotifierConstants.MESSAGE_TYPE)
						&& obj.get(NotifierConstants.MESSAGE_TYPE).toString()
								.equals(NotifierConstants.HEART_BEAT_SETUP)) {
					//Setting up HeartBeat; a repeated setup replaces the earlier timer
					if (timer != null) {
						timer.cancel();
					}
					timer = new Timer();
					// A non-numeric interval throws here, and an interval of zero or less makes
					// scheduleAtFixedRate throw. Both cases land in the catch below, so no
					// heartbeat runs.
					long interval = Long
							.valueOf(obj.get(NotifierConstants.HEART_BEAT_INTERVAL_IN_MILLISECONDS).toString());
					logger.info("Interval is {}" ,interval);
					// A start delay of 0 sends the first heartbeat at once and then one per
					// interval; for example, 30000 gives one every 30 seconds.
					timer.scheduleAtFixedRate(new HeartBeatTask(websocket,userId,channel), 0, interval);
				} else if (obj.has(NotifierConstants.ZONE_DATA_LIST)) {
					NotifierAddObject nObject = new NotifierAddObject(obj.toString());
					this.notifierMessageHandler.addMessages(nObject);
				} else {
					NotifierDeleteObject nObject = new NotifierDeleteObject(obj.toString());
					this.notifierMessageHandler.deleteMessages(nObject);
				}

			} catch (Exception e) {
				logger.error(e.getMessage(), e);
			}
		} else {
			// After logout, any incoming message closes the socket instead of being handled.
			if (websocket != null) {
				websocket.disconnect();
			}
		}

	}

	@Override
	public void onConnected(WebSocket websocket, Map<String, List<String>> headers) throws Exception {

		try {
			logger.info("Notifier::::::Opened the Websocket Connection Successfully!!!!!!!");
			// Init Variables
			retryCount=0;
			// Send Message
			MessagePublisher.sendInitMessage(websocket, userId, channel);
		} catch (Exception e) {
			logger.error(e.getMessage(), e);
			this.notifierMessageHandler.errorCallback(e);
		}
	}

	@Override
	public void onDisconnected(WebSocket websocket, WebSocketFrame serverCloseFrame, WebSocketFrame clientCloseFrame,
			boolean closedByServer) throws Exception {

		logger.info("Notifier::::::Inside On Disconnected Method");
		logger.info("serverCloseFrame  :: " + serverCloseFrame);
		logger.info("Client Close frame  :: " + clientCloseFrame);
		logger.info("Closed By Server :: " + closedByServer);
		this.notifierMessageHandler.errorCallback(new Exception("NOTIFIER-DIS"));
		if (timer != null) {
			timer.cancel();
		}
		websocket.disconnect();
		if (!isLoggedOut) {
			tryReconnect(websocket, maxDelay);
		}
	}

	@Override
	public void onError(WebSocket websocket, WebSocketException cause) throws Exception {
		logger.info("Notifier::::::Inside On Error Method");
		this.notifierMessageHandler.errorCallback(new Exception("NOTIFIER-SERVER-ERROR"));
		if (timer != null) {
			timer.cancel();
		}
		websocket.disconnect();
	}

	/**
	 * Sleeps for delay, then connects a new socket from recreate(). Each WebSocketException
	 * retries recursively while retryCount is below maxAttempCounts. With a limit of 3 and a
	 * server that stays down, that makes 4 tries, after which it stops with no further callback.
	 * The calling thread is blocked for the whole series.
	 */
	private void tryReconnect(WebSocket websocket, long delay) {
		logger.info(" {} ::: Inside tryReconnect,retryCount {},maxAttempCounts {} ",System.currentTimeMillis(),retryCount,maxAttempCounts);		
		try {
			
			Thread.sleep(delay);
			websocket.recreate().connect();
		} catch (InterruptedException e) {
			// An interrupt during the wait ends reconnection.
			logger.error(e.getMessage(), e);
		} catch (WebSocketException e) 
		{			
			if(this.retryCount < maxAttempCounts)
			{
				this.retryCount++;
				tryReconnect(websocket, maxDelay);
			}						
		} catch (IOException e) {
			logger.error(e.getMessage(), e);
		}
		
	}
	

	public boolean isLoggedOut() {
		return isLoggedOut;
	}

	public void setLoggedOut(boolean isLoggedOut) {
		this.isLoggedOut = isLoggedOut;
	}

	public NotifierAdapter getNotifierAdapterInstance() {
		return this;
	}

}
