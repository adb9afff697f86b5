/*
 * Launcher activity that first sets up the app's controllers and then builds a React Native
 * instance manager, which starts the "MECContainer" component in a root view. Successful AppsFlyer
 * conversion data is turned into a JSONObject and passed on for attribution; the other listener
 * callbacks only log. Each lifecycle override and the activity-result override forwards its event
 * to the instance manager. That manager is built in onCreate, so every forward depends on onCreate
 * having run first.
 */
package com.dalnolix.android;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.util.Log;

import com.appsflyer.AppsFlyerConversionListener;
import com.dalnolix.android.bridge.MECContainerPackage;
import com.dalnolix.android.utils.AppsFlyerController;
import com.dalnolix.android.utils.MECController;
import com.dalnolix.android.view.CustomWebViewPackage;
import com.facebook.react.ReactInstanceManager;
import com.facebook.react.ReactRootView;

import java.util.Map;

import org.json.JSONObject;

/**
 * The launcher activity. It hosts the React app and starts AppsFlyer, whose conversion data goes
 * on to attribution.
 */
public class MECContainerActivity extends Activity {
    private static final String TAG = MECContainerActivity.class.getSimpleName();
    private ReactInstanceManager mReactInstanceManager;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // MECController keeps the first context it is given and reads this activity's intent.
        MECController.getInstance(this);
        AppsFlyerController.getInstance(this, null, new AppsFlyerConversionListener() {
            @Override
            public void onConversionDataSuccess(Map<String, Object> conversionData) {
                // The JSONObject(Map) constructor wraps nested maps and lists as JSON as well. The
                // application context is passed rather than the activity.
                AppsFlyerController.processAppsflyerAttributionResults(getApplicationContext(), new JSONObject(conversionData));
            }

            @Override
            public void onConversionDataFail(String error) {
                Log.e(TAG, "onConversionDataFail: " + error);
            }

            @Override
            public void onAppOpenAttribution(Map<String, String> attributionData) {
                Log.i(TAG, "onAppOpenAttribution: " + attributionData);
            }

            @Override
            public void onAttributionFailure(String error) {
                Log.e(TAG, "onAttributionFailure: " + error);
            }
        });
        ReactRootView reactRootView = new ReactRootView(this);
        // The manager is kept in a field because the lifecycle overrides below reach it there.
        // CustomWebViewPackage provides the web view, and MECContainerPackage provides the native
        // modules.
        mReactInstanceManager = ReactInstanceManager.builder()
                .setApplication(getApplication())
                .setCurrentActivity(this)
                .addPackage(new CustomWebViewPackage())
                .addPackage(new MECContainerPackage())
                .build();
        // This component name has to match the one registered on the JS side, or nothing is shown.
        reactRootView.startReactApplication(mReactInstanceManager, "MECContainer");
        setContentView(reactRootView);
    }

    public ReactInstanceManager getReactInstanceManager() {
        return mReactInstanceManager;
    }

    @Override
    protected void onResume() {
        super.onResume();
        // onHostResume is given this activity so the React instance knows the current foreground
        // activity.
        mReactInstanceManager.onHostResume(this);
    }

    @Override
    protected void onPause() {
        super.onPause();
        mReactInstanceManager.onHostPause();
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        mReactInstanceManager.onHostDestroy();
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // Forwarding the result lets listening modules, such as the web view's file picker,
        // receive it.
        mReactInstanceManager.onActivityResult(this, requestCode, resultCode, data);
    }
}
