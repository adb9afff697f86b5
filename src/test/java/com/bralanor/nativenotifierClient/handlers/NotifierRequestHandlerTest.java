/*
 * Robolectric tests of the notifier client against a local NotifierServer. They cover connecting
 * and message flow, the reconnect limit and a failed start, parsing of add and delete payloads,
 * and the logging of the example main. Recorder keeps the objects that the client hands to its
 * handler in copy-on-write lists. The polling waits read those lists while the client may be
 * adding to them from its own thread.
 */
package com.bralanor.nativenotifierClient.handlers;

import static com.dalnolix.android.JsSide.count;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertThrows;
import static org.junit.Assert.assertTrue;

import com.bralanor.nativenotifierClient.config.ConfigProps;
import com.bralanor.nativenotifierClient.util.NotifierAddObject;
import com.bralanor.nativenotifierClient.util.NotifierDeleteObject;
import com.bralanor.nativenotifierClient.websocket.WebsocketClientEndpoint;
import com.dalnolix.android.JsSide;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;

import java.io.ByteArrayOutputStream;
import java.io.PrintStream;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

import notifier.NotifierServer;

import org.json.JSONException;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class NotifierRequestHandlerTest {

    private static class Recorder implements INotifierMessageHandler {
        final List<NotifierAddObject> added = new CopyOnWriteArrayList<>();
        final List<NotifierDeleteObject> deleted = new CopyOnWriteArrayList<>();

        @Override
        public void addMessages(NotifierAddObject ntfrAddObj) {
            added.add(ntfrAddObj);
        }

        @Override
        public void deleteMessages(NotifierDeleteObject ntfrDeleteObj) {
            deleted.add(ntfrDeleteObj);
        }

        @Override
        public void errorCallback(Throwable throwable) {
        }
    }

    @Test
    public void connectRequestFeedbackReconnectAndLogout() throws Exception {
        NotifierServer server = new NotifierServer(100).startListening();
        try {
            server.putMessage("104", "m1", "first");
            server.putMessage("105", "m2", "second");
            Recorder recorder = new Recorder();
            ConfigProps config = new ConfigProps();
            // A short retry delay keeps the automatic reconnect within the test's polling wait.
            config.setRetryDelay(200);
            NotifierRequestHandler handler = new NotifierRequestHandler();
            // The arguments are the URL, user id 7, channel 4, the handler and the config. The ids
            // show up later in the request as userId and channel.
            handler.initNotifierConn(server.url(), 7, 4, recorder, config);

            // On connect, the stored messages for zones 104 and 105 arrive together as one add
            // object, and at least two heartbeats are seen.
            assertTrue(JsSide.idleUntil(() -> recorder.added.size() == 1 && count(server, "heartbeat") >= 2));
            assertTrue(recorder.added.get(0).toString().contains("messages={m1=first, m2=second}"));

            // An explicit zone request goes out as a notifierRequest with the ids as strings and a
            // string timestamp. The reply becomes a second add object, for zone 105.
            handler.sendRequestForZone(7, 105);
            assertTrue(JsSide.idleUntil(() -> recorder.added.size() == 2));
            JsonObject request = server.received().stream().filter(m -> m.get("messageType").getAsString().equals("notifierRequest"))
                    .findFirst().get();
            assertEquals("7", request.get("userId").getAsString());
            assertEquals("105", request.get("zone").getAsString());
            assertEquals("4", request.get("channel").getAsString());
            assertTrue(request.get("timestamp").getAsJsonPrimitive().isString());
            assertEquals("105", recorder.added.get(1).getZone());

            // The sent feedback wraps the payload as a JSON string. Its type is taken from
            // eventType, and its value holds action 2 and a positive timestamp. The server's
            // delete for m2 reaches deleteMessages.
            handler.sendMessage("feedback", "{\"id\":\"m2\",\"zoneId\":105,\"action\":2,\"eventType\":\"feedbackevent\"}");
            assertTrue(JsSide.idleUntil(() -> recorder.deleted.size() == 1));
            assertEquals("m2", recorder.deleted.get(0).getId());
            JsonObject feedback = server.received().stream().filter(m -> m.get("messageType").getAsString().equals("feedback"))
                    .findFirst().get();
            JsonObject value = JsonParser.parseString(feedback.get("message").getAsString()).getAsJsonObject();
            assertEquals("feedbackevent", value.get("type").getAsString());
            assertEquals(2, value.getAsJsonObject("value").get("action").getAsInt());
            assertTrue(value.getAsJsonObject("value").get("timestamp").getAsLong() > 0);

            // After the server drops the link, the client reconnects by itself and sends a second
            // initMessage.
            server.dropConnections();
            assertTrue(JsSide.idleUntil(() -> count(server, "initMessage") == 2));

            // closeSession stops reconnecting, so after settle there is no third initMessage.
            handler.closeSession();
            JsSide.settle();
            assertEquals(2, count(server, "initMessage"));
        } finally {
            server.stop();
        }
    }

    @Test
    public void droppedConnectionGivesUpAfterTheConfiguredAttemptsAndARefusedOneFailsTheStart() throws Exception {
        NotifierServer server = new NotifierServer(1000).startListening();
        try {
            ConfigProps config = new ConfigProps();
            config.setRetryDelay(300);
            // With two reconnect attempts allowed, a dropped connection leads to three refused
            // tries in all and then stops, as the later settle check confirms.
            config.setNumberOfReconnectAttempts(2);
            new NotifierRequestHandler().initNotifierConn(server.url(), 7, 4, new Recorder(), config);
            assertTrue(JsSide.idleUntil(() -> count(server, "initMessage") == 1));

            server.refuseConnections();
            server.dropConnections();
            assertTrue(JsSide.idleUntil(() -> server.refused() == 3));
            JsSide.settle();
            assertEquals(3, server.refused());

            // A fresh start against the refusing server throws with this message after three more
            // refusals, six in total.
            Exception failed = assertThrows(Exception.class,
                    () -> new NotifierRequestHandler().initNotifierConn(server.url(), 7, 4, new Recorder(), config));
            assertEquals("Notifier connection to " + server.url() + " failed", failed.getMessage());
            assertEquals(6, server.refused());
            // Sending through a new endpoint to the refusing server returns without throwing.
            new WebsocketClientEndpoint(server.url(), 7, 4, new Recorder(), config).sendMessage("{}");
        } finally {
            server.stop();
        }
    }

    @Test
    public void zoneDataAndDeleteParsing() {
        // With two zones, getZone reports the last one and getSource gives EDS. The messages shown
        // are a=y and b=z, so x from zone 1 is not kept.
        NotifierAddObject add = new NotifierAddObject("{\"zoneDataList\":[{\"zone\":1,\"dataList\":[{\"id\":\"a\",\"message\":\"x\"}]},"
                + "{\"zone\":2,\"dataList\":[{\"id\":\"a\",\"message\":\"y\"},{\"id\":\"b\",\"message\":\"z\"}]}]}");
        assertEquals("2", add.getZone());
        assertEquals("EDS", add.getSource());
        assertTrue(add.toString().contains("messages={a=y, b=z}"));

        // Without zoneDataList the zone is null and the raw JSON is kept as given.
        NotifierAddObject none = new NotifierAddObject("{\"other\":1}");
        assertNull(none.getZone());
        assertEquals("{\"other\":1}", none.getNtfrMsgsInJsonFmt());

        NotifierDeleteObject delete = new NotifierDeleteObject("{\"zone\":104,\"id\":\"m1\"}");
        assertEquals("104", delete.getZone());
        // A delete payload without an id makes the constructor throw JSONException.
        assertThrows(JSONException.class, () -> new NotifierDeleteObject("{\"zone\":104}"));
    }

    @Test
    public void exampleMainPackagesTheFeedbackAndLogsTheMissingConnection() {
        PrintStream err = System.err;
        ByteArrayOutputStream captured = new ByteArrayOutputStream();
        System.setErr(new PrintStream(captured, true));
        try {
            // Runs the example entry point with System.err captured, and expects an error logged
            // by NotifierRequestHandler. The finally block restores System.err so later output
            // goes to the real stream.
            test.main(new String[0]);
        } finally {
            System.setErr(err);
        }
        assertTrue(captured.toString().contains("ERROR com.bralanor.nativenotifierClient.handlers.NotifierRequestHandler"));
    }
}
