/*
 * Stand-in for React Native's PromiseImpl: the JS side's promise, settled through two callbacks.
 */
package com.facebook.react.bridge;

public class PromiseImpl implements Promise {
    private final Callback mResolve;
    private final Callback mReject;

    public PromiseImpl(Callback resolve, Callback reject) {
        mResolve = resolve;
        mReject = reject;
    }

    @Override
    public void resolve(Object value) {
        mResolve.invoke(value);
    }

    @Override
    public void reject(Throwable throwable) {
        mReject.invoke(throwable);
    }
}
