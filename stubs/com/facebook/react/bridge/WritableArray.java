/*
 * Stand-in for React Native's WritableArray: an array that Java hands to JS.
 */
package com.facebook.react.bridge;

import java.util.ArrayList;

public class WritableArray {
    private final ArrayList<Object> mValues = new ArrayList<>();

    public void pushString(String value) {
        mValues.add(value);
    }

    public ArrayList<Object> toArrayList() {
        return new ArrayList<>(mValues);
    }
}
