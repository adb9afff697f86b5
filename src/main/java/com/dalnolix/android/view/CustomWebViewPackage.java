/*
 * Registers the custom web view manager and its native module with React Native and links both
 * back to this package, so the manager can reach the module. Each create call replaces the stored
 * instance, and each getter returns null until its create call has run.
 */
package com.dalnolix.android.view;

import com.facebook.react.ReactPackage;
import com.facebook.react.bridge.NativeModule;
import com.facebook.react.bridge.ReactApplicationContext;
import com.facebook.react.uimanager.ViewManager;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

public class CustomWebViewPackage implements ReactPackage {
    private CustomWebViewModule module;
    private CustomWebViewManager manager;

    @Override
    public List<ViewManager> createViewManagers(ReactApplicationContext reactContext) {
        manager = new CustomWebViewManager();
        // This back link is how the manager's file chooser reaches the module built in
        // createNativeModules.
        manager.setPackage(this);
        return Arrays.<ViewManager>asList(manager);
    }

    @Override
    public List<NativeModule> createNativeModules(ReactApplicationContext reactContext) {
        List<NativeModule> modules = new ArrayList<>();
        this.module = new CustomWebViewModule(reactContext);
        this.module.setPackage(this);
        modules.add(this.module);
        return modules;
    }

    public CustomWebViewManager getManager() {
        return this.manager;
    }

    public CustomWebViewModule getModule(){
        return this.module;
    }
}
