package com.dalnolix.android;

import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.net.Uri;
import android.os.Looper;

import com.facebook.react.bridge.ReactContext;
import com.reactlibrary.RNGatekeeperAuthModule;

import java.time.Duration;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.atomic.AtomicInteger;
import java.util.function.BooleanSupplier;

import nae.AttributionServer;
import notifier.NotifierServer;

import org.robolectric.Robolectric;

/**
 * Test helper that plays the JS app's part: launches the app and waits while background work posts
 * to the main looper.
 */
public final class JsSide {

    private JsSide() {
    }

    public static MECContainerActivity launch(String deepLink) {
        Intent intent = deepLink == null ? new Intent(Intent.ACTION_MAIN) : new Intent(Intent.ACTION_VIEW, Uri.parse(deepLink));
        return Robolectric.buildActivity(MECContainerActivity.class, intent).setup().get();
    }

    /** Calls INIT_ATTRIBUTION against the server as the JS app does at launch; counts the callbacks. */
    public static AtomicInteger initAttribution(MECContainerActivity activity, AttributionServer server) {
        AtomicInteger callbacks = new AtomicInteger();
        activity.getReactInstanceManager().getCurrentReactContext().getNativeModule(RNGatekeeperAuthModule.class)
                .communicate("INIT_ATTRIBUTION", "{\"IS_ATTRIBUTION_ENABLED\":1,\"REVERIE_ATTRIBUTION_URL\":\"" + server.url() + "\"}",
                        args -> callbacks.incrementAndGet(), null);
        return callbacks;
    }

    /** Runs the main looper until the condition holds, for ten seconds at most. */
    public static boolean idleUntil(BooleanSupplier condition) {
        return idleUntil(condition, 10000);
    }

    /** Runs the main looper for a while, so that what would follow has had its chance. */
    public static void settle() {
        idleUntil(() -> false, 1500);
    }

    private static boolean idleUntil(BooleanSupplier condition, long millis) {
        long deadline = System.currentTimeMillis() + millis;
        while (!condition.getAsBoolean() && System.currentTimeMillis() < deadline) {
            // The main looper's clock moves on too, so that delayed posts come due.
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100));
            try {
                Thread.sleep(20);
            } catch (InterruptedException e) {
                Thread.currentThread().interrupt();
                return false;
            }
        }
        shadowOf(Looper.getMainLooper()).idle();
        return condition.getAsBoolean();
    }

    /** The last POST for the event that the attribution server received, waiting for it first. */
    public static AttributionServer.Request awaitPost(AttributionServer server, String event) {
        idleUntil(() -> lastPost(server, event) != null);
        return lastPost(server, event);
    }

    public static AttributionServer.Request lastPost(AttributionServer server, String event) {
        AttributionServer.Request found = null;
        for (AttributionServer.Request request : server.requests()) {
            if (request.event().equals(event)) {
                found = request;
            }
        }
        return found;
    }

    public static long count(AttributionServer server, String event) {
        return server.requests().stream().filter(request -> request.event().equals(event)).count();
    }

    public static long count(NotifierServer server, String messageType) {
        return server.received().stream().filter(m -> m.get("messageType").getAsString().equals(messageType)).count();
    }

    /** The data of each event that Java emitted to JS under this name, in order. */
    public static List<Object> emitted(ReactContext js, String event) {
        List<Object> data = new ArrayList<>();
        for (Object[] call : js.getJSCalls()) {
            if (event.equals(call[1])) {
                data.add(call[2]);
            }
        }
        return data;
    }
}
