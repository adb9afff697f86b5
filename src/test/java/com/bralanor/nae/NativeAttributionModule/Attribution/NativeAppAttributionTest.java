/*
 * Robolectric tests of the attribution entry point against a local AttributionServer. The first
 * checks URL building. The second is one long run through the install post, the AppsFlyer step,
 * events with params, the enable switch and clearing of params.
 */
package com.bralanor.nae.NativeAttributionModule.Attribution;

import static com.dalnolix.android.JsSide.awaitPost;
import static com.dalnolix.android.JsSide.count;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.app.Application;
import android.net.Uri;
import android.os.Bundle;

import com.bralanor.nae.NativeAttributionModule.Attribution.state.AttributionState;
import com.bralanor.nae.NativeAttributionModule.Attribution.state.AttributionStateMachine;
import com.bralanor.nae.NativeAttributionModule.Storage.Storage;
import com.bralanor.nae.NativeAttributionModule.util.UserUtils;
import com.bralanor.nae.NativeAttributionModule.util.Utils;
import com.dalnolix.android.JsSide;

import java.util.concurrent.atomic.AtomicInteger;

import nae.AttributionServer;

import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class NativeAppAttributionTest {

    @Test
    public void eventNameBecomesTheLastPathSegmentAndTheQueryIsKept() {
        // The event name is added as a new last path segment after "nae", and the query k=v stays
        // at the end.
        assertEquals("http://127.0.0.1:9/nae/ft_login?k=v",
                Utils.getURIWithAdditionalParams(Uri.parse("http://127.0.0.1:9/nae?k=v"), "ft_login", null).toString());
    }

    @Test
    public void fingerprintInstallThenAppsFlyerStepThenEventsAndParams() throws Exception {
        Application app = RuntimeEnvironment.getApplication();
        try (AttributionServer server = new AttributionServer()) {
            NativeAppAttribution nae = NativeAppAttribution.getInstance(app);
            AtomicInteger completed = new AtomicInteger();
            nae.setParam("channelId", "2003");
            nae.initialize(server.url(), new NativeAppAttributionCallback() {
                @Override
                public void onAttributionCompleted() {
                    completed.incrementAndGet();
                }

                @Override
                public void onAttributionFailed() {
                }
            });

            // The install post comes first. Its body has an empty fingerprint and install_flag 0.
            AttributionServer.Request install = awaitPost(server, "ft_install");
            assertEquals("", install.body.get("fingerprint").getAsString());
            assertEquals(0, install.body.get("install_flag").getAsInt());
            AttributionStateMachine machine = AttributionStateMachine.getInstance(app);
            // The machine has to reach the waiting state before AppsFlyer data is given. By then
            // the stored response reads organic, and the callback has not fired yet.
            assertTrue(JsSide.idleUntil(() -> machine.getCurrentAttributionState() == AttributionState.STATE_WAITING_FOR_APPSFLYER_ATTRIBUTION));
            JSONObject stored = Storage.getInstance(app).fetchNAEResponse();
            assertEquals(0, stored.getInt("install_flag"));
            assertEquals("organic", stored.getString("attribution_type"));
            assertEquals(0, completed.get());

            // First-launch conversion data causes an af_np_ft_install post and completes the run
            // exactly once.
            nae.onAppsflyerAttributionDataAvailable(new JSONObject("{\"is_first_launch\":true,\"campaign\":\"winter\"}"));
            awaitPost(server, "af_np_ft_install");
            assertTrue(JsSide.idleUntil(() -> completed.get() == 1));

            // The login body merges the persistent userId, the event's key/value pair, the stored
            // attribution_type and os "Android". The same pair also goes out under the af_np_
            // prefix.
            nae.setPersistantParam("userId", "7");
            nae.sendEvent("ft_login", "login_method", "form");
            AttributionServer.Request login = awaitPost(server, "ft_login");
            assertEquals("form", login.body.get("login_method").getAsString());
            assertEquals("7", login.body.get("userId").getAsString());
            assertEquals("organic", login.body.get("attribution_type").getAsString());
            assertEquals("Android", login.body.get("os").getAsString());
            assertEquals("form", awaitPost(server, "af_np_ft_login").body.get("login_method").getAsString());

            // Events can also take their values as a Bundle.
            Bundle deposit = new Bundle();
            deposit.putString("amount", "10");
            nae.sendEvent("ft_deposit_success", deposit);
            assertEquals("10", awaitPost(server, "ft_deposit_success").body.get("amount").getAsString());

            // While disabled, sendEvent posts nothing. After settle there is still only the one
            // earlier ft_login post.
            nae.setEnabled(false);
            nae.sendEvent("ft_login");
            nae.setEnabled(true);
            JsSide.settle();
            assertEquals(1, count(server, "ft_login"));

            // getNAEData holds the last event's values. clearParams empties the params and also
            // removes the persistent data.
            assertEquals("10", nae.getNAEData().getString("amount"));
            nae.removeParam("attribution_type");
            assertFalse(nae.fetchData().has("attribution_type"));
            nae.clearParams();
            assertTrue(nae.getParams().isEmpty());
            assertNull(UserUtils.getPersistantData(app));
            assertTrue(nae.getAssetList().startsWith("["));
        }
    }
}
