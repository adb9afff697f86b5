/*
 * Launches the app under Robolectric with a deep link and checks that the React host is live,
 * registers the native modules the JS app calls, builds the custom web view and answers a JS
 * callback. Every later step reads the ReactInstanceManager from the launched activity and its
 * current ReactContext, so the launch has to come first.
 */
package com.dalnolix.android;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import android.webkit.WebView;

import com.dalnolix.android.bridge.NativeCommunicationModule;
import com.dalnolix.android.view.CustomWebViewModule;
import com.facebook.react.ReactInstanceManager;
import com.facebook.react.bridge.ReactContext;
import com.lanlavex.OtpVerify.RNOtpVerifyModule;
import com.reactlibrary.RNGatekeeperAuthModule;

import java.util.concurrent.atomic.AtomicInteger;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class AppStartTest {

    @Test
    public void launchedAppHostsItsModulesAndAnswersJs() {
        assertTrue(RuntimeEnvironment.getApplication() instanceof MECContainerApp);
        MECContainerActivity activity = JsSide.launch("https://www.primary.example/lobby?utm_source=mail");
        ReactInstanceManager host = activity.getReactInstanceManager();
        ReactContext reactContext = host.getCurrentReactContext();

        // Without an active catalyst instance the module lookups below would not show that the
        // bridge works, so this is checked first.
        assertTrue(reactContext.hasActiveCatalystInstance());
        assertNotNull(reactContext.getNativeModule(NativeCommunicationModule.class));
        assertNotNull(reactContext.getNativeModule(RNGatekeeperAuthModule.class));
        assertNotNull(reactContext.getNativeModule(RNOtpVerifyModule.class));
        assertNotNull(reactContext.getNativeModule(CustomWebViewModule.class));
        // "RCTCustomWebView" is the view name passed to createView, and the host must build an
        // Android WebView for it.
        assertTrue(host.createView("RCTCustomWebView") instanceof WebView);

        AtomicInteger calls = new AtomicInteger();
        // The count is read straight after the call with no looper run, so startScan has to invoke
        // its callback synchronously, and exactly once.
        reactContext.getNativeModule(RNGatekeeperAuthModule.class).startScan(args -> calls.incrementAndGet());
        assertEquals(1, calls.get());
    }
}
