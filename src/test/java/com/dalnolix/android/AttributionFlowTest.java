/*
 * Follows the attribution flow from launch and shows that INIT_ATTRIBUTION alone sends nothing.
 * Reports to the local AttributionServer start only after conversion data arrives through
 * processAppsflyerAttributionResults. The test then reads back the install and app-launch POSTs
 * and checks fields taken from the conversion data, the display, the deep link and fixed values.
 * It also checks that the build code and version are stored afterwards.
 */
package com.dalnolix.android;

import static com.dalnolix.android.JsSide.awaitPost;
import static com.dalnolix.android.JsSide.count;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import com.dalnolix.android.utils.AppsFlyerController;

import java.util.concurrent.atomic.AtomicInteger;

import nae.AttributionServer;

import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class AttributionFlowTest {

    @Test
    public void initAttributionWaitsForConversionDataThenReportsInstallAndLaunch() throws Exception {
        try (AttributionServer server = new AttributionServer()) {
            MECContainerActivity activity = JsSide.launch("https://www.primary.example/lobby?utm_source=mail");
            AtomicInteger callbacks = JsSide.initAttribution(activity, server);
            // Runs the looper for 1.5 s so anything INIT_ATTRIBUTION would send on its own has
            // come due before the empty-requests check.
            JsSide.settle();
            assertTrue("the OEM path waits for AppsFlyer", server.requests().isEmpty());
            assertEquals(0, callbacks.get());

            AppsFlyerController.processAppsflyerAttributionResults(activity,
                    new JSONObject("{\"is_first_launch\":true,\"media_source\":\"mail\"}"));
            // awaitPost returns the last matching POST. media_source from the conversion data must
            // come back nested under utmParams.reqQueryParams.
            JSONObject install = new JSONObject(awaitPost(server, "af_np_ft_install").body.toString());
            assertEquals("mail", install.getJSONObject("utmParams").getJSONObject("reqQueryParams").getString("media_source"));
            assertEquals("Android", install.getString("os"));
            // dpi must equal the activity's own display density, not a fixed value.
            assertEquals(activity.getResources().getDisplayMetrics().densityDpi, install.getInt("dpi"));
            assertEquals("2003", install.getString("channelId"));
            assertEquals("LANDING_PAGE", install.getString("distribution_medium"));

            AttributionServer.Request launch = awaitPost(server, "af_np_ft_appLaunch");
            assertNotNull(launch);
            // The launch report carries the full deep link the activity was started with, query
            // string included.
            assertEquals("https://www.primary.example/lobby?utm_source=mail", launch.body.get("intentUrl").getAsString());
            assertEquals("origin-b.example", launch.headers.getFirst("origin"));
            // Settling again lets a duplicate install POST or a second callback show up in the
            // counts.
            JsSide.settle();
            assertEquals(1, callbacks.get());
            assertEquals(1, count(server, "af_np_ft_install"));
            assertEquals(12, AppsFlyerController.getInstance(activity).getBuildCode());
            assertEquals("5100.5", AppsFlyerController.getInstance(activity).getBuildVersion());
        }
    }
}
