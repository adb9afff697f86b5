/*
 * Stand-in for React Native's Promise: the JS promise that a module method settles.
 */
package com.facebook.react.bridge;

public interface Promise {

    void resolve(Object value);

    void reject(Throwable throwable);
}
