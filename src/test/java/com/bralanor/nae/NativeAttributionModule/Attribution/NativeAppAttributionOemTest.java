/*
 * Robolectric test that calls initialize twice while no AppsFlyer conversion data has arrived.
 */
package com.bralanor.nae.NativeAttributionModule.Attribution;

import static com.dalnolix.android.JsSide.awaitPost;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;

import android.app.Application;

import com.bralanor.nae.NativeAttributionModule.Attribution.state.AttributionState;
import com.bralanor.nae.NativeAttributionModule.Attribution.state.AttributionStateMachine;

import java.util.concurrent.atomic.AtomicInteger;

import nae.AttributionServer;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class NativeAppAttributionOemTest {

    @Test
    public void repeatedInitializeWithoutAppsFlyerDataSendsTheWaitingEvents() throws Exception {
        Application app = RuntimeEnvironment.getApplication();
        try (AttributionServer server = new AttributionServer()) {
            NativeAppAttribution nae = NativeAppAttribution.getInstance(app);
            AtomicInteger completed = new AtomicInteger();
            NativeAppAttributionCallback callback = new NativeAppAttributionCallback() {
                @Override
                public void onAttributionCompleted() {
                    completed.incrementAndGet();
                }

                @Override
                public void onAttributionFailed() {
                }
            };
            // After the first initialize the machine stands in the waiting state. An event sent at
            // that point is still expected to reach the server.
            nae.initialize(server.url(), callback, true);
            assertEquals(AttributionState.STATE_WAITING_FOR_APPSFLYER_ATTRIBUTION,
                    AttributionStateMachine.getInstance(app).getCurrentAttributionState());
            nae.sendEvent("ft_switchapp");

            // The second initialize completes the run. The callback fires exactly once, and both
            // ft_switchapp and its af_-prefixed form are posted.
            nae.initialize(server.url(), callback, true);
            assertEquals(1, completed.get());
            assertNotNull(awaitPost(server, "ft_switchapp"));
            assertNotNull(awaitPost(server, "af_ft_switchapp"));
        }
    }
}
