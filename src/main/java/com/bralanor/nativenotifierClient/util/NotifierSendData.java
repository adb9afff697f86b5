/*
 * Gson-mapped shape of an outgoing notifier message: a message type and text at the top level,
 * plus nested Message and Value types that describe an action event with ids, channel, tracking
 * identifier and timestamp. getGson returns a Gson that writes and reads Action as its integer key
 * through ActionSerializer and ActionDeserializer.
 */
package com.bralanor.nativenotifierClient.util;

import com.google.gson.Gson;
import com.google.gson.GsonBuilder;

public class  NotifierSendData {
	String messageType;
	String message;

	public NotifierSendData(String messageType, String message) {
		super();
		this.messageType = messageType;
		this.message = message;
	}

	public static Gson getGson() {
		GsonBuilder gsonBuilder = new GsonBuilder();
		gsonBuilder.registerTypeAdapter(Message.Value.Action.class, new ActionDeserializer());
		gsonBuilder.registerTypeAdapter(Message.Value.Action.class, new ActionSerializer());
		return gsonBuilder.create();
	}

	public static class Message {
		String type;
		Value value;

		public Message(String type, Value value) {
			super();
			this.type = type;
			this.value = value;
		}

		public static class Value {
			String id;
			Action action;
			int zoneId;
			int userId;
			String eventType;
			int channelId;
			String trackingIdentifier;

			public long getTimestamp() {
				return timestamp;
			}

			public void setTimestamp(long timestamp) {
				this.timestamp = timestamp;
			}

			public String getEventType() {
				return eventType;
			}

			long timestamp;

			public enum Action {
				shown(1),
				closed(2);

				final int key;

				Action(int key) {
					this.key = key;
				}

				int getKey() {
					return key;
				}

				/**
				 * Scans the two constants in turn and returns null for any other key, so callers
				 * must allow for null.
				 */
				static Action fromKey(int key) {

					for (Action action : Action.values()) {
						if (action.getKey() == key)
							return action;
					}
					return null;
				}
			}
		}
	}
}
