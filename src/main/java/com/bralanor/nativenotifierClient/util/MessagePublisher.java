/*
 * Builds the client's outgoing JSON requests and sends each as one text frame on the given socket.
 * Every built request carries a message type, the user id, the channel and a millisecond timestamp
 * read at send time, all written as strings, and the zone request also carries the zone.
 * sendMessage passes already-formed text through unchanged. A JSONException while building is
 * rethrown unchecked through sneakyThrow, so callers need no throws clause.
 */
package com.bralanor.nativenotifierClient.util;

import com.neovisionaries.ws.client.WebSocket;

import java.util.Date;

import org.json.JSONException;
import org.json.JSONObject;

public class MessagePublisher {

	public static void sendRequestForZone(WebSocket ws, long userId, int zone,int channel) {
		JSONObject obj = new JSONObject();
		try {
			obj.put(NotifierConstants.MESSAGE_TYPE, NotifierConstants.ZONE_REQUEST);
			obj.put(NotifierConstants.USER_ID, String.valueOf(userId));
			
			obj.put(NotifierConstants.CHANNEL, String.valueOf(channel));
			obj.put(NotifierConstants.ZONE, String.valueOf(zone));
			obj.put(NotifierConstants.TIME_STAMP, String.valueOf(new Date().getTime()));
			ws.sendText(obj.toString());
		} catch (JSONException e) {
			// Written as a throw so the compiler treats this branch as ending; sneakyThrow itself
			// never returns.
			throw sneakyThrow(e);
		}
			
		
	}
	public static void sendInitMessage(WebSocket ws, long userId,int channelId) {
		JSONObject obj = new JSONObject();
		try {
			
			obj.put(NotifierConstants.MESSAGE_TYPE, NotifierConstants.INIT_REQUEST);
			obj.put(NotifierConstants.USER_ID, String.valueOf(userId));
			obj.put(NotifierConstants.CHANNEL, String.valueOf(channelId));
			obj.put(NotifierConstants.TIME_STAMP, String.valueOf(new Date().getTime()));
			ws.sendText(obj.toString());
		} catch (JSONException e) {
			throw sneakyThrow(e);
		}
			
		
	}
	/**
	 * HeartBeatTask calls this on every tick, so it runs on the timer's background thread rather
	 * than the caller's.
	 */
	public static void sendHeartBeatMessagesToNotifier(WebSocket ws, long userId,int channel) {
		JSONObject obj = new JSONObject();
		
		try {
			obj.put(NotifierConstants.MESSAGE_TYPE,NotifierConstants.HEART_BEAT_REQUEST);
			obj.put(NotifierConstants.USER_ID, String.valueOf(userId));
			obj.put(NotifierConstants.CHANNEL, String.valueOf(channel));
			obj.put(NotifierConstants.TIME_STAMP, String.valueOf(new Date().getTime()));
			ws.sendText(obj.toString());			
		} catch (JSONException e) {
			throw sneakyThrow(e);
		}
	
	}
	public static void sendMessage(WebSocket ws, String message) {
		ws.sendText(message);
		
	}

	// Rethrows the exception unchanged without declaring it
	@SuppressWarnings("unchecked")
	private static <T extends Throwable> RuntimeException sneakyThrow(Throwable thrown) throws T {
		throw (T) thrown;
	}
	
}
