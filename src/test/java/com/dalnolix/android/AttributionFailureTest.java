package com.dalnolix.android;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import com.dalnolix.android.utils.AppsFlyerController;
import com.reactlibrary.RNGatekeeperAuthModule;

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
            server.setStatus(500);
            MECContainerActivity activity = JsSide.launch(null);
            RNGatekeeperAuthModule auth = activity.getReactInstanceManager().getCurrentReactContext()
                    .getNativeModule(RNGatekeeperAuthModule.class);
            AtomicInteger callbacks = new AtomicInteger();

            auth.communicate("INIT_ATTRIBUTION", "{\"IS_ATTRIBUTION_ENABLED\":1,\"REVERIE_ATTRIBUTION_URL\":\"" + server.url() + "\"}",
                    args -> callbacks.incrementAndGet(), null);
            AppsFlyerController.processAppsflyerAttributionResults(activity, new JSONObject("{\"is_first_launch\":true}"));

            assertTrue(JsSide.idleUntil(() -> callbacks.get() > 0));
            JsSide.settle();
            assertEquals(1, callbacks.get());
            assertEquals(1, JsSide.count(server, "af_np_ft_install"));
            assertEquals(12, AppsFlyerController.getInstance(activity).getBuildCode());
        }
    }
}
