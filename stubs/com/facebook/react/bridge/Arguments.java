/*
 * Stand-in for React Native's Arguments: the real one needs the bridge's native library.
 */
package com.facebook.react.bridge;

public class Arguments {

    public static WritableArray createArray() {
        return new WritableArray();
    }
}
