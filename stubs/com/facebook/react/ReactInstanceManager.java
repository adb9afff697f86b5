/*
 * Stand-in for React Native's ReactInstanceManager, the host that loads the packages of an app.
 * Creating the context asks each package for its modules and view managers; the JS side (the
 * start example, the tests) reaches modules through getCurrentReactContext() and creates views by
 * name with createView(). Lifecycle and activity results go on to the context's listeners.
 */
package com.facebook.react;

import android.app.Activity;
import android.app.Application;
import android.content.Intent;
import android.view.View;

import com.facebook.react.bridge.NativeModule;
import com.facebook.react.bridge.ReactApplicationContext;
import com.facebook.react.bridge.ReactContext;
import com.facebook.react.uimanager.ThemedReactContext;
import com.facebook.react.uimanager.ViewManager;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class ReactInstanceManager {
    private final Application mApplication;
    private final List<ReactPackage> mPackages;
    private final Map<String, ViewManager> mViewManagers = new HashMap<>();
    private Activity mCurrentActivity;
    private ReactApplicationContext mCurrentReactContext;

    private ReactInstanceManager(Builder builder) {
        mApplication = builder.mApplication;
        mCurrentActivity = builder.mCurrentActivity;
        mPackages = builder.mPackages;
    }

    public static Builder builder() {
        return new Builder();
    }

    void createReactContext() {
        ReactApplicationContext reactContext = new ReactApplicationContext(mApplication);
        // Resumes the context before any package has made its modules, so a listener that a module
        // adds while being created gets no onHostResume for this start; React Native resumes the
        // context after its modules are set up.
        reactContext.onHostResume(mCurrentActivity);
        for (ReactPackage reactPackage : mPackages) {
            for (NativeModule module : reactPackage.createNativeModules(reactContext)) {
                reactContext.addNativeModule(module);
            }
            for (ViewManager viewManager : reactPackage.createViewManagers(reactContext)) {
                mViewManagers.put(viewManager.getName(), viewManager);
            }
        }
        reactContext.setActive(true);
        mCurrentReactContext = reactContext;
    }

    public ReactContext getCurrentReactContext() {
        return mCurrentReactContext;
    }

    /** Creates a view of the named manager as the JS side's UI would. */
    public View createView(String viewManagerName) {
        ViewManager viewManager = mViewManagers.get(viewManagerName);
        return viewManager.createView(new ThemedReactContext(mCurrentReactContext, mCurrentActivity));
    }

    public void onHostResume(Activity activity) {
        mCurrentActivity = activity;
        // This and the other forwarding methods throw when no context has been created yet,
        // whereas React Native's skip a missing context.
        mCurrentReactContext.onHostResume(activity);
    }

    public void onHostPause() {
        mCurrentReactContext.onHostPause();
    }

    public void onHostDestroy() {
        mCurrentActivity = null;
        mCurrentReactContext.onHostDestroy();
    }

    public void onActivityResult(Activity activity, int requestCode, int resultCode, Intent data) {
        mCurrentReactContext.onActivityResult(activity, requestCode, resultCode, data);
    }

    public static class Builder {
        private final List<ReactPackage> mPackages = new ArrayList<>();
        private Application mApplication;
        private Activity mCurrentActivity;

        public Builder setApplication(Application application) {
            mApplication = application;
            return this;
        }

        public Builder setCurrentActivity(Activity activity) {
            mCurrentActivity = activity;
            return this;
        }

        public Builder addPackage(ReactPackage reactPackage) {
            mPackages.add(reactPackage);
            return this;
        }

        public ReactInstanceManager build() {
            return new ReactInstanceManager(this);
        }
    }
}
