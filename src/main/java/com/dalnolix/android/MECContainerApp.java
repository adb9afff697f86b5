/*
 * Application startup that gets the Firebase Analytics instance, then sets the Facebook app ID
 * before initialising the Facebook SDK with the application context.
 */
package com.dalnolix.android;

import android.app.Application;

import com.facebook.FacebookSdk;
import com.google.firebase.analytics.FirebaseAnalytics;

public class MECContainerApp extends Application {

    @Override
    public void onCreate() {
        super.onCreate();
        FirebaseAnalytics.getInstance(this);
        FacebookSdk.setApplicationId("YOUR_FACEBOOK_APP_ID");
        FacebookSdk.sdkInitialize(getApplicationContext(), 64206);
    }
}
