/*
 * Checks that a registration event sent through MECController before any conversion data still
 * releases the attribution reports. It also checks that the user and session ids from these events
 * reach later reports and AppsFlyer event maps. Each fireMECUTMEvent call takes a JSON string:
 * loginRegType 1 leads to af_np_ft_register with method "form", and 2 leads to af_np_ft_login with
 * method "fb". State lives in the singletons of MECController, AppsFlyerController and
 * NativeAppAttribution, so the steps must run in this order.
 */
package com.dalnolix.android;

import static com.dalnolix.android.JsSide.awaitPost;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import com.bralanor.nae.NativeAttributionModule.Attribution.NativeAppAttribution;
import com.dalnolix.android.utils.AppsFlyerController;
import com.dalnolix.android.utils.MECController;

import java.util.HashMap;
import java.util.concurrent.atomic.AtomicInteger;

import nae.AttributionServer;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class MECControllerEventsTest {

    @Test
    public void registrationBeforeConversionDataReleasesAttributionAndEventsCarryTheUser() throws Exception {
        try (AttributionServer server = new AttributionServer()) {
            MECContainerActivity activity = JsSide.launch(null);
            AtomicInteger callbacks = JsSide.initAttribution(activity, server);

            // No conversion data is supplied in this test, so this registration alone is what must
            // trigger the install POST.
            MECController.getInstance(activity).fireMECUTMEvent("{\"loginRegType\":1,\"userId\":\"42\",\"ssid\":\"s-1\"}", activity);

            AttributionServer.Request install = awaitPost(server, "af_np_ft_install");
            // dataSent is false because the install went out without conversion data.
            assertFalse(install.body.getAsJsonObject("utmParams").get("dataSent").getAsBoolean());
            AttributionServer.Request register = awaitPost(server, "af_np_ft_register");
            assertEquals("form", register.body.get("registration_method").getAsString());
            assertEquals("42", register.body.get("userId").getAsString());
            assertEquals("s-1", register.body.get("sessionId").getAsString());
            // The INIT_ATTRIBUTION callback fires exactly once after the reports are released.
            assertTrue(JsSide.idleUntil(() -> callbacks.get() == 1));

            MECController.getInstance(activity).fireMECUTMEvent("{\"loginRegType\":2,\"userId\":\"42\",\"ssid\":\"s-1\"}", activity);
            assertEquals("fb", awaitPost(server, "af_np_ft_login").body.get("login_method").getAsString());
            assertEquals("2003", NativeAppAttribution.getInstance(activity).getParams().getString("channelId"));

            HashMap<String, Object> eventData = new HashMap<>();
            // sendEvent fills the caller's map in place, which is why the ids are read from
            // eventData after the call.
            AppsFlyerController.sendEvent("af_purchase", eventData);
            assertEquals("42", eventData.get("user_id"));
            assertEquals("s-1", eventData.get("session_id"));
            assertTrue(eventData.containsKey("device_id"));

            // A login for another user must replace the stored user and session ids rather than
            // keep the first ones.
            MECController.getInstance(activity).fireMECUTMEvent("{\"loginRegType\":2,\"userId\":\"43\",\"ssid\":\"s-2\"}", activity);
            HashMap<String, Object> nextUser = new HashMap<>();
            AppsFlyerController.sendEvent("af_purchase", nextUser);
            assertEquals("43", nextUser.get("user_id"));
            assertEquals("s-2", nextUser.get("session_id"));
        }
    }
}
