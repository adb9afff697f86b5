/*
 * Reads an Action from a JSON number by finding the constant whose key matches, so 1 gives shown
 * and 2 gives closed. A number matching no constant yields null rather than an error.
 */
package com.bralanor.nativenotifierClient.util;

import com.google.gson.JsonDeserializationContext;
import com.google.gson.JsonDeserializer;
import com.google.gson.JsonElement;
import com.google.gson.JsonParseException;

import java.lang.reflect.Type;

class ActionDeserializer implements JsonDeserializer<NotifierSendData.Message.Value.Action> {
	@Override
	public NotifierSendData.Message.Value.Action deserialize(JsonElement jsonElement, Type type, JsonDeserializationContext jsonDeserializationContext)
			throws JsonParseException {
		return NotifierSendData.Message.Value.Action.fromKey(jsonElement.getAsInt());
	}
}
