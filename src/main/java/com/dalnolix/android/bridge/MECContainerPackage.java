/*
 * Gives the React Native bridge three native modules, all built on the same application context,
 * and no view managers.
 */
package com.dalnolix.android.bridge;

import com.facebook.react.ReactPackage;
import com.facebook.react.bridge.NativeModule;
import com.facebook.react.bridge.ReactApplicationContext;
import com.facebook.react.uimanager.ViewManager;
import com.lanlavex.OtpVerify.RNOtpVerifyModule;
import com.reactlibrary.RNGatekeeperAuthModule;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

public class MECContainerPackage implements ReactPackage {

    @Override
    public List<NativeModule> createNativeModules(ReactApplicationContext reactContext) {
        // Each call makes a new list and new modules. NativeCommunicationModule's constructor also
        // replaces its static context with this one.
        List<NativeModule> modules = new ArrayList<>();
        modules.add(new NativeCommunicationModule(reactContext));
        modules.add(new RNGatekeeperAuthModule(reactContext));
        modules.add(new RNOtpVerifyModule(reactContext));
        return modules;
    }

    @Override
    public List<ViewManager> createViewManagers(ReactApplicationContext reactContext) {
        return Collections.emptyList();
    }
}
