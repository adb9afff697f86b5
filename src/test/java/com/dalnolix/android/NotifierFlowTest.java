/*
 * Runs the NOTIFIER command against a local NotifierServer and checks traffic in both directions.
 * The client's init and heartbeat messages must reach the server, and messages queued on the
 * server must reach JS as "EDS" events emitted under NativeToJSHandler. A second
 * NotifierRequestHandler then plays another device of the same user and sends feedback on the
 * delivered message. JS must then get a delete event for that message id, with no error callback
 * along the way.
 */
package com.dalnolix.android;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import com.bralanor.nativenotifierClient.config.ConfigProps;
import com.bralanor.nativenotifierClient.handlers.NotifierRequestHandler;
import com.dalnolix.android.utils.EDSMessageHandler;
import com.facebook.react.bridge.ReactContext;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import com.reactlibrary.RNGatekeeperAuthModule;

import java.util.ArrayList;
import java.util.List;
import java.util.stream.Collectors;

import notifier.NotifierServer;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class NotifierFlowTest {

    /**
     * Each datum emitted under NativeToJSHandler is cast to String and parsed as JSON; a
     * non-string datum would throw ClassCastException here.
     */
    private static List<JsonObject> edsEvents(ReactContext js) {
        return JsSide.emitted(js, "NativeToJSHandler").stream()
                .map(data -> JsonParser.parseString((String) data).getAsJsonObject()).collect(Collectors.toList());
    }

    @Test
    public void zoneDataAndDeletesReachJs() throws Exception {
        NotifierServer server = new NotifierServer(100).startListening();
        try {
            // m1 is queued for zone 104 before the client connects, so it has to arrive in the
            // first delivery.
            server.putMessage("104", "m1", "{\"title\":\"Winter offer\"}");
            MECContainerActivity activity = JsSide.launch(null);
            ReactContext js = activity.getReactInstanceManager().getCurrentReactContext();
            List<Object> errors = new ArrayList<>();

            // errors collects whatever the failure callback receives, and the test ends by
            // requiring it to be empty.
            js.getNativeModule(RNGatekeeperAuthModule.class).communicate("NOTIFIER",
                    "{\"url\":\"" + server.url() + "\",\"userId\":37913061,\"channel\":4}", args -> { }, errors::add);

            assertTrue(JsSide.idleUntil(() -> !server.received().isEmpty()));
            // The init message is the first thing received. userId and channel are sent as numbers
            // but are read back as strings.
            JsonObject init = server.received().get(0);
            assertEquals("initMessage", init.get("messageType").getAsString());
            assertEquals("37913061", init.get("userId").getAsString());
            assertEquals("4", init.get("channel").getAsString());
            assertTrue(JsSide.idleUntil(() -> edsEvents(js).size() == 1));
            JsonObject added = edsEvents(js).get(0);
            assertEquals("EDS", added.get("type").getAsString());
            // The EDS data field is itself a JSON string, and zoneDataList[0].dataList[0].message
            // must hold the queued text unchanged.
            assertEquals("{\"title\":\"Winter offer\"}", JsonParser.parseString(added.get("data").getAsString()).getAsJsonObject()
                    .getAsJsonArray("zoneDataList").get(0).getAsJsonObject().getAsJsonArray("dataList").get(0)
                    .getAsJsonObject().get("message").getAsString());
            // At least two heartbeats show that the connection stays open after the first
            // delivery.
            assertTrue(JsSide.idleUntil(() -> JsSide.count(server, "heartbeat") >= 2));

            // The same user closes the message on another device.
            NotifierRequestHandler otherDevice = new NotifierRequestHandler();
            // The second handler uses the same URL, user 37913061 and channel 4 as the NOTIFIER
            // call above.
            otherDevice.initNotifierConn(server.url(), 37913061, 4, new EDSMessageHandler(), new ConfigProps());
            // Feedback with action 2 for m1 in zone 104, which the test expects to end in a delete
            // event on the first client.
            otherDevice.sendMessage("feedback", "{\"id\":\"m1\",\"zoneId\":104,\"action\":2,\"eventType\":\"feedbackevent\"}");
            assertTrue(JsSide.idleUntil(() -> edsEvents(js).size() >= 2));
            // The delete is the last event emitted, and its data names zone "104" as a string
            // together with id "m1".
            JsonObject deleted = edsEvents(js).get(edsEvents(js).size() - 1);
            assertEquals("EDS", deleted.get("type").getAsString());
            assertEquals("{\"zone\":\"104\",\"id\":\"m1\"}", deleted.get("data").getAsString());
            assertTrue(errors.isEmpty());
        } finally {
            // The server is stopped in finally so a failed assertion does not leave it listening.
            server.stop();
        }
    }
}
