package com.bralanor.nativenotifierClient.handlers;

import com.bralanor.nativenotifierClient.util.NotifierAddObject;
import com.bralanor.nativenotifierClient.util.NotifierDeleteObject;

/**
 * Receives what the notifier connection delivers: zone data, deletes and errors.
 */
public interface INotifierMessageHandler {

	public void addMessages(NotifierAddObject ntfrAddObj);

	public void deleteMessages(NotifierDeleteObject ntfrDeleteObj);

	public void errorCallback(Throwable throwable);

}
