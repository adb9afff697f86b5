/*
 * Stand-in for React Native's WritableNativeMap: the real one needs the bridge's native library.
 */
package com.facebook.react.bridge;

import java.util.HashMap;

public class WritableNativeMap {
    private final HashMap<String, Object> mValues = new HashMap<>();

    public void putString(String key, String value) {
        mValues.put(key, value);
    }
}
