/*
 * Stand-in for React Native's DeviceEventManagerModule: only the JS event emitter that the
 * project calls. ReactContext.getJSModule records each emit.
 */
package com.facebook.react.modules.core;

public class DeviceEventManagerModule {

    public interface RCTDeviceEventEmitter {

        void emit(String eventName, Object data);
    }
}
