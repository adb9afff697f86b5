package com.dalnolix.android;

import android.content.Intent;
import android.net.Uri;

import com.facebook.react.ReactInstanceManager;
import com.facebook.react.bridge.PromiseImpl;
import com.facebook.react.bridge.ReactContext;
import com.reactlibrary.RNGatekeeperAuthModule;

import java.util.Arrays;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

/**
 * The start example (see README): launches the app with a deep link and then plays the JS app's
 * part, calling the native modules and printing what comes back.
 */
@RunWith(RobolectricTestRunner.class)
public class StartExample {

    @Test
    public void run() throws Exception {
        Intent deepLink = new Intent(Intent.ACTION_VIEW, Uri.parse("https://www.primary.example/lobby?utm_source=mail&utm_medium=promo"));
        MECContainerActivity activity = Robolectric.buildActivity(MECContainerActivity.class, deepLink).setup().get();
        ReactInstanceManager host = activity.getReactInstanceManager();
        ReactContext js = host.getCurrentReactContext();
        System.out.println("launched " + activity.getClass().getSimpleName() + " with " + activity.getIntent().getDataString());

        RNGatekeeperAuthModule auth = js.getNativeModule(RNGatekeeperAuthModule.class);
        auth.startScan(args -> System.out.println("JS: startScan callback " + Arrays.toString(args)));
        auth.communicate("ACCOUNT_EMAIL", "{}", args -> System.out.println("JS: ACCOUNT_EMAIL -> \"" + args[0] + "\""), null);
        activity.openFileOutput("offline.json", 0).close();
        auth.isFileExist("offline.json", new PromiseImpl(
                args -> System.out.println("JS: isFileExist(offline.json) -> " + args[0]),
                args -> System.out.println("JS: isFileExist rejected " + args[0])));
    }
}
