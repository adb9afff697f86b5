/*
 * A timer task that sends one heartbeat request over the given socket each time it runs. The user
 * id and channel are fixed at construction. NotifierAdapter schedules it at the interval the
 * server asks for.
 */
package com.bralanor.nativenotifierClient.tasks;

import com.bralanor.nativenotifierClient.util.MessagePublisher;
import com.neovisionaries.ws.client.WebSocket;

import java.util.TimerTask;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class HeartBeatTask extends TimerTask {

	private final Logger logger = LoggerFactory.getLogger(HeartBeatTask.class);
	private long userId;
	private int channel;
	private WebSocket ws;
	
	public HeartBeatTask(WebSocket ws,long userId,int channel) {
		this.userId = userId;
		this.channel = channel;
		this.ws = ws;
	}
	@Override
	public void run() {
		logger.debug("Sending HeartBeat Task");
		MessagePublisher.sendHeartBeatMessagesToNotifier(ws, userId,channel);
	}

}
