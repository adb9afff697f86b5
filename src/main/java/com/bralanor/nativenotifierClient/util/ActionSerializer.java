/*
 * Writes an Action as its integer key, for example closed as 2, which is the form
 * ActionDeserializer reads back. Both are registered in NotifierSendData.getGson.
 */
package com.bralanor.nativenotifierClient.util;

import com.google.gson.JsonElement;
import com.google.gson.JsonPrimitive;
import com.google.gson.JsonSerializationContext;
import com.google.gson.JsonSerializer;

import java.lang.reflect.Type;

class ActionSerializer implements JsonSerializer<NotifierSendData.Message.Value.Action> {

	@Override
	public JsonElement serialize(NotifierSendData.Message.Value.Action action, Type type,
			JsonSerializationContext jsonSerializationContext) {
		return new JsonPrimitive(action.getKey());
	}

}
