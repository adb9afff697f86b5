/*
 * Stand-in for React Native's NativeModule (React Native is the host program; it cannot run on a
 * JVM). Only the members that the project calls.
 */
package com.facebook.react.bridge;

public interface NativeModule {

    String getName();
}
