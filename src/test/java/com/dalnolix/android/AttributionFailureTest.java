/*
 * Checks that when the attribution server answers with HTTP 500, INIT_ATTRIBUTION still calls its
 * JS callback, and only once. The order matters: INIT_ATTRIBUTION starts first, then conversion
 * data is fed in, then the main looper runs until the callback fires.
 */
package com.dalnolix.android;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import com.dalnolix.android.utils.AppsFlyerController;

import java.util.concurrent.atomic.AtomicInteger;

import nae.AttributionServer;

import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class AttributionFailureTest {

    @Test
    public void failingServerStillInvokesTheCallbackOnce() throws Exception {
        try (AttributionServer server = new AttributionServer()) {
            // Every request to the local server now gets status 500.
            server.setStatus(500);
            MECContainerActivity activity = JsSide.launch(null);
            AtomicInteger callbacks = JsSide.initAttribution(activity, server);
            AppsFlyerController.processAppsflyerAttributionResults(activity, new JSONObject("{\"is_first_launch\":true}"));

            assertTrue(JsSide.idleUntil(() -> callbacks.get() > 0));
            // settle gives any retry or second callback time to come due, so a repeat would break
            // the counts of 1 below.
            JsSide.settle();
            assertEquals(1, callbacks.get());
            assertEquals(1, JsSide.count(server, "af_np_ft_install"));
            assertEquals(12, AppsFlyerController.getInstance(activity).getBuildCode());
        }
    }
}
