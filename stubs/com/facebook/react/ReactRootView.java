/*
 * Stand-in for React Native's ReactRootView: the view that an activity shows and that starts the
 * JS application. Here starting it creates the host's ReactApplicationContext at once.
 */
package com.facebook.react;

import android.content.Context;
import android.widget.FrameLayout;

public class ReactRootView extends FrameLayout {

    public ReactRootView(Context context) {
        super(context);
    }

    public void startReactApplication(ReactInstanceManager reactInstanceManager, String moduleName) {
        reactInstanceManager.createReactContext();
    }
}
