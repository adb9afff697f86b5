/*
 * Walks through a start-up as a runnable example that prints results instead of asserting them. It
 * launches with a deep link carrying two utm parameters and calls startScan, ACCOUNT_EMAIL and
 * isFileExist on RNGatekeeperAuthModule. It then runs INIT_ATTRIBUTION against a local
 * AttributionServer, feeding in conversion data. Last, it runs NOTIFIER against a local
 * NotifierServer that holds two queued messages. Each server is closed before the next section
 * starts, and every result goes to standard output.
 */
package com.dalnolix.android;

import com.dalnolix.android.utils.AppsFlyerController;
import com.facebook.react.ReactInstanceManager;
import com.facebook.react.bridge.PromiseImpl;
import com.facebook.react.bridge.ReactContext;
import com.reactlibrary.RNGatekeeperAuthModule;

import java.util.Arrays;
import java.util.concurrent.atomic.AtomicBoolean;

import nae.AttributionServer;
import notifier.NotifierServer;

import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/**
 * The start example (see README): launches the app with a deep link and then plays the JS app's
 * part, calling the native modules and printing what comes back.
 */
@RunWith(RobolectricTestRunner.class)
public class StartExample {

    @Test
    public void run() throws Exception {
        MECContainerActivity activity = JsSide.launch("https://www.primary.example/lobby?utm_source=mail&utm_medium=promo");
        ReactInstanceManager host = activity.getReactInstanceManager();
        ReactContext js = host.getCurrentReactContext();
        // getDataString prints the deep link that the activity received.
        System.out.println("launched " + activity.getClass().getSimpleName() + " with " + activity.getIntent().getDataString());

        RNGatekeeperAuthModule auth = js.getNativeModule(RNGatekeeperAuthModule.class);
        auth.startScan(args -> System.out.println("JS: startScan callback " + Arrays.toString(args)));
        // The payload is empty JSON, and the callback prints its first argument in quotes.
        auth.communicate("ACCOUNT_EMAIL", "{}", args -> System.out.println("JS: ACCOUNT_EMAIL -> \"" + args[0] + "\""), null);
        // Mode 0 is Context.MODE_PRIVATE. This creates an empty offline.json in the app's files so
        // isFileExist has something to find, and the promise prints either the resolved or the
        // rejected value.
        activity.openFileOutput("offline.json", 0).close();
        auth.isFileExist("offline.json", new PromiseImpl(
                args -> System.out.println("JS: isFileExist(offline.json) -> " + args[0]),
                args -> System.out.println("JS: isFileExist rejected " + args[0])));

        try (AttributionServer nae = new AttributionServer()) {
            AtomicBoolean attributed = new AtomicBoolean();
            auth.communicate("INIT_ATTRIBUTION", "{\"IS_ATTRIBUTION_ENABLED\":1,\"REVERIE_ATTRIBUTION_URL\":\"" + nae.url() + "\"}",
                    args -> attributed.set(true), null);
            // AppsFlyer's conversion listener hands its data on like this.
            AppsFlyerController.processAppsflyerAttributionResults(activity,
                    new JSONObject("{\"is_first_launch\":true,\"media_source\":\"mail\",\"campaign\":\"winter\"}"));
            // idleUntil gives up after 10 s and returns false. The outcome is printed rather than
            // asserted, so the example carries on either way.
            JsSide.idleUntil(attributed::get);
            System.out.println("JS: INIT_ATTRIBUTION callback invoked: " + attributed.get());
            // Waits for at least two POSTs before listing them; if 10 s pass first, fewer are
            // printed.
            JsSide.idleUntil(() -> nae.requests().size() >= 2);
            for (AttributionServer.Request request : nae.requests()) {
                System.out.println("NAE server received POST " + request.path + " " + request.body);
            }
        }

        NotifierServer notifier = new NotifierServer(1000).startListening();
        try {
            notifier.putMessage("104", "m1", "{\"title\":\"Winter offer\"}");
            notifier.putMessage("104", "m2", "{\"title\":\"Daily bonus\"}");
            auth.communicate("NOTIFIER", "{\"url\":\"" + notifier.url() + "\",\"userId\":37913061,\"channel\":4}",
                    args -> { }, args -> System.out.println("JS: NOTIFIER error " + args[0]));
            // Waits only until the first JS call; events emitted after this point are not printed.
            JsSide.idleUntil(() -> !js.getJSCalls().isEmpty());
            for (Object[] call : js.getJSCalls()) {
                System.out.println("JS received event " + call[1] + ": " + call[2]);
            }
            System.out.println("notifier server received " + notifier.received());
        } finally {
            // The server is stopped in finally so it is closed even if a call above throws.
            notifier.stop();
        }
    }
}
