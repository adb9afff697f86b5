/*
 * Tests MECController against the Robolectric application through the singleton returned by
 * getInstance. One test drives getNetworkType through shadowed ConnectivityManager and
 * TelephonyManager states. The other seeds shared preferences with a stored attribution response
 * and an older build. It then checks how getNaeData merges params over the stored response, and
 * that updateCheckLogic reports the upgrade to the server once only.
 */
package com.dalnolix.android.utils;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Application;
import android.content.Context;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.telephony.TelephonyManager;

import com.bralanor.nae.NativeAttributionModule.Attribution.NativeAppAttribution;
import com.dalnolix.android.JsSide;

import nae.AttributionServer;

import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowNetworkInfo;

@RunWith(RobolectricTestRunner.class)
public class MECControllerTest {

    @Test
    public void networkTypeFollowsTheActiveNetwork() {
        Application app = RuntimeEnvironment.getApplication();
        MECController controller = MECController.getInstance(app);
        ConnectivityManager cm = (ConnectivityManager) app.getSystemService(Context.CONNECTIVITY_SERVICE);

        shadowOf(cm).setActiveNetworkInfo(ShadowNetworkInfo.newInstance(NetworkInfo.DetailedState.CONNECTED,
                ConnectivityManager.TYPE_WIFI, 0, true, NetworkInfo.State.CONNECTED));
        // With Wi-Fi as the active network the result is the literal "Wifi".
        assertEquals("Wifi", controller.getNetworkType(app));

        // READ_PHONE_STATE is granted and the LTE type is set before mobile becomes the active
        // network. The expected result is then the name of the TelephonyManager constant.
        shadowOf(app).grantPermissions(Manifest.permission.READ_PHONE_STATE);
        shadowOf((TelephonyManager) app.getSystemService(Context.TELEPHONY_SERVICE)).setNetworkType(TelephonyManager.NETWORK_TYPE_LTE);
        shadowOf(cm).setActiveNetworkInfo(ShadowNetworkInfo.newInstance(NetworkInfo.DetailedState.CONNECTED,
                ConnectivityManager.TYPE_MOBILE, 0, true, NetworkInfo.State.CONNECTED));
        assertEquals("NETWORK_TYPE_LTE", controller.getNetworkType(app));

        // A missing active network and a null context must both give "NETWORK_TYPE_UNKNOWN" rather
        // than throwing.
        shadowOf(cm).setActiveNetworkInfo(null);
        assertEquals("NETWORK_TYPE_UNKNOWN", controller.getNetworkType(app));
        assertEquals("NETWORK_TYPE_UNKNOWN", controller.getNetworkType(null));
    }

    @Test
    public void naeDataIsOverlaidWithParamsAndAnUpgradeIsReportedOnce() throws Exception {
        Application app = RuntimeEnvironment.getApplication();
        // Seeds a saved response with campaign "spring" and source "mail", and a previous build of
        // code 11 and version "5000.1". commit() writes synchronously, so the values are in place
        // before the controller is created.
        app.getSharedPreferences("appAttribution", Context.MODE_PRIVATE).edit()
                .putString("response", "{\"campaign\":\"spring\",\"source\":\"mail\"}").commit();
        app.getSharedPreferences("DOCKER_STACK_PREF", Context.MODE_PRIVATE).edit()
                .putInt("BUILD_CODE", 11).putString("BUILD_VERSION", "5000.1").commit();
        MECController controller = MECController.getInstance(app);
        // The param overrides the saved campaign, so getNaeData yields "winter". source, which is
        // not set as a param, keeps the saved "mail".
        NativeAppAttribution.getInstance(app).setParam("campaign", "winter");

        JSONObject naeData = new JSONObject(controller.getNaeData(app));
        assertEquals("winter", naeData.getString("campaign"));
        assertEquals("mail", naeData.getString("source"));

        try (AttributionServer server = new AttributionServer()) {
            NativeAppAttribution.getInstance(app).setUrlStr(server.url(), null);
            MECController.updateCheckLogic(app);
            // previousVersion comes from the seeded preferences and nextVersion from the running
            // build. After the report, the stored build code is updated to 12.
            AttributionServer.Request upgrade = JsSide.awaitPost(server, "ft_upgrade");
            assertEquals("5000.1", upgrade.body.get("previousVersion").getAsString());
            assertEquals("5100.5", upgrade.body.get("nextVersion").getAsString());
            assertEquals(12, AppsFlyerController.getInstance(app).getBuildCode());

            // The stored code now matches the running build, so a second call must not send
            // another ft_upgrade.
            MECController.updateCheckLogic(app);
            JsSide.settle();
            assertEquals(1, JsSide.count(server, "ft_upgrade"));
        }
    }
}
