package com.dalnolix.android.bridge;

import com.facebook.react.bridge.ReactApplicationContext;
import com.facebook.react.bridge.ReactContextBaseJavaModule;
import com.facebook.react.modules.core.DeviceEventManagerModule.RCTDeviceEventEmitter;

/**
 * Hands native events to the React layer. The context of the latest module is kept so that
 * native code without one can send through Companion.
 */
public class NativeCommunicationModule extends ReactContextBaseJavaModule {
    private static ReactApplicationContext reactContext;

    public NativeCommunicationModule(ReactApplicationContext reactContext) {
        super(reactContext);
        NativeCommunicationModule.reactContext = reactContext;
    }

    @Override
    public String getName() {
        return "NativeCommunicationModule";
    }

    public static class Companion {

        /**
         * Emits the event with its data while the JS side is active; otherwise it is dropped.
         */
        public static void sendInformationToReactLayer(String event, String data) {
            if (reactContext != null && reactContext.hasActiveCatalystInstance()) {
                reactContext.getJSModule(RCTDeviceEventEmitter.class).emit(event, data);
            }
        }
    }
}
