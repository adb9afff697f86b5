/*
 * Stand-in for React Native's ReactContext: the context that modules share with the host. It
 * keeps the current activity, the modules and the listeners that modules add. getJSModule hands
 * out a JS module that records each call with its arguments, which the JS side (the start
 * example, the tests) reads with getJSCalls().
 */
package com.facebook.react.bridge;

import android.app.Activity;
import android.content.Context;
import android.content.ContextWrapper;
import android.content.Intent;

import java.lang.reflect.Proxy;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

public class ReactContext extends ContextWrapper {
    private final List<LifecycleEventListener> mLifecycleEventListeners = new CopyOnWriteArrayList<>();
    private final List<ActivityEventListener> mActivityEventListeners = new CopyOnWriteArrayList<>();
    private final List<NativeModule> mNativeModules = new CopyOnWriteArrayList<>();
    private final List<Object[]> mJSCalls = Collections.synchronizedList(new ArrayList<>());
    private Activity mCurrentActivity;
    private boolean mActive;

    public ReactContext(Context base) {
        super(base);
    }

    public void addLifecycleEventListener(LifecycleEventListener listener) {
        mLifecycleEventListeners.add(listener);
    }

    public void addActivityEventListener(ActivityEventListener listener) {
        mActivityEventListeners.add(listener);
    }

    public Activity getCurrentActivity() {
        return mCurrentActivity;
    }

    /**
     * Reports only the flag set by setActive, which the stub host sets after adding modules; a
     * context built directly stays false.
     */
    public boolean hasActiveCatalystInstance() {
        return mActive;
    }

    public void setActive(boolean active) {
        mActive = active;
    }

    public void addNativeModule(NativeModule module) {
        mNativeModules.add(module);
    }

    public <T extends NativeModule> T getNativeModule(Class<T> moduleClass) {
        for (NativeModule module : mNativeModules) {
            if (moduleClass.isInstance(module)) {
                return moduleClass.cast(module);
            }
        }
        return null;
    }

    public <T> T getJSModule(Class<T> jsModuleClass) {
        return jsModuleClass.cast(Proxy.newProxyInstance(jsModuleClass.getClassLoader(), new Class<?>[]{jsModuleClass},
                (proxy, method, args) -> {
                    Object[] call = new Object[(args == null ? 0 : args.length) + 1];
                    call[0] = method.getName();
                    if (args != null) {
                        System.arraycopy(args, 0, call, 1, args.length);
                    }
                    mJSCalls.add(call);
                    return null;
                }));
    }

    /** Each call that Java made on a JS module: the method name, then its arguments. */
    public List<Object[]> getJSCalls() {
        synchronized (mJSCalls) {
            return new ArrayList<>(mJSCalls);
        }
    }

    public void onHostResume(Activity activity) {
        mCurrentActivity = activity;
        for (LifecycleEventListener listener : mLifecycleEventListeners) {
            listener.onHostResume();
        }
    }

    public void onHostPause() {
        for (LifecycleEventListener listener : mLifecycleEventListeners) {
            listener.onHostPause();
        }
    }

    public void onHostDestroy() {
        for (LifecycleEventListener listener : mLifecycleEventListeners) {
            listener.onHostDestroy();
        }
        mCurrentActivity = null;
    }

    public void onActivityResult(Activity activity, int requestCode, int resultCode, Intent data) {
        for (ActivityEventListener listener : mActivityEventListeners) {
            listener.onActivityResult(activity, requestCode, resultCode, data);
        }
    }
}
