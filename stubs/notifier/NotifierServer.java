/*
 * Stand-in for the notifier server, which can't be had here: a small WebSocket server on a loopback
 * port that speaks the protocol of the notifier client (NotifierConstants, MessagePublisher,
 * NotifierAdapter). On initMessage it sets up heartbeats and pushes the zone data it holds;
 * heartbeat gets heartbeatres; notifierRequest gets that zone's data; a sent message whose action
 * is closed (2) removes that message and sends its delete to every connection. Its messages per
 * zone come from whoever starts it; it records every text it receives. It can refuse new
 * handshakes, as a server that is down would.
 */
package notifier;

import com.google.gson.JsonArray;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;

import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.CountDownLatch;

import org.java_websocket.WebSocket;
import org.java_websocket.drafts.Draft;
import org.java_websocket.exceptions.InvalidDataException;
import org.java_websocket.framing.CloseFrame;
import org.java_websocket.handshake.ClientHandshake;
import org.java_websocket.handshake.ServerHandshakeBuilder;
import org.java_websocket.server.WebSocketServer;

public class NotifierServer extends WebSocketServer {
    private static final int ACTION_CLOSED = 2;
    private final long heartbeatIntervalMillis;
    private final Map<String, Map<String, String>> zones = new LinkedHashMap<>();
    private final List<JsonObject> received = new ArrayList<>();
    private final CountDownLatch listening = new CountDownLatch(1);
    private boolean refusing;
    private int refused;

    public NotifierServer(long heartbeatIntervalMillis) {
        super(new InetSocketAddress(InetAddress.getLoopbackAddress(), 0));
        this.heartbeatIntervalMillis = heartbeatIntervalMillis;
        setReuseAddr(true);
    }

    /** Starts the server and waits until it listens. */
    public NotifierServer startListening() throws InterruptedException {
        start();
        listening.await();
        return this;
    }

    public String url() {
        return "ws://127.0.0.1:" + getPort() + "/notifier";
    }

    public synchronized void putMessage(String zone, String id, String message) {
        zones.computeIfAbsent(zone, z -> new LinkedHashMap<>()).put(id, message);
    }

    /** Every message received, in order. */
    public synchronized List<JsonObject> received() {
        return new ArrayList<>(received);
    }

    /** Drops every connection, as a server restart would. */
    public void dropConnections() {
        for (WebSocket connection : getConnections()) {
            connection.closeConnection(1001, "going away");
        }
    }

    /** Refuses every handshake from now on. */
    public synchronized void refuseConnections() {
        refusing = true;
    }

    /** How many handshakes were refused. */
    public synchronized int refused() {
        return refused;
    }

    @Override
    public synchronized ServerHandshakeBuilder onWebsocketHandshakeReceivedAsServer(WebSocket connection, Draft draft,
            ClientHandshake request) throws InvalidDataException {
        if (refusing) {
            refused++;
            throw new InvalidDataException(CloseFrame.POLICY_VALIDATION, "refused");
        }
        return super.onWebsocketHandshakeReceivedAsServer(connection, draft, request);
    }

    @Override
    public void onMessage(WebSocket connection, String text) {
        JsonObject message = JsonParser.parseString(text).getAsJsonObject();
        synchronized (this) {
            received.add(message);
        }
        String type = message.get("messageType").getAsString();
        if (type.equals("initMessage")) {
            JsonObject setup = new JsonObject();
            setup.addProperty("messageType", "heartBeatSetup");
            setup.addProperty("heartBeatIntervalInMilliSeconds", heartbeatIntervalMillis);
            connection.send(setup.toString());
            connection.send(zoneData(null));
        } else if (type.equals("heartbeat")) {
            connection.send("{\"messageType\":\"heartbeatres\"}");
        } else if (type.equals("notifierRequest")) {
            connection.send(zoneData(message.get("zone").getAsString()));
        } else {
            // Feedback: messageType is the notification id, message the encoded feedback.
            JsonObject value = JsonParser.parseString(message.get("message").getAsString()).getAsJsonObject()
                    .getAsJsonObject("value");
            if (value.get("action").getAsInt() == ACTION_CLOSED && removeMessage(value.get("zoneId").getAsString(), value.get("id").getAsString())) {
                JsonObject delete = new JsonObject();
                delete.addProperty("zone", value.get("zoneId").getAsString());
                delete.addProperty("id", value.get("id").getAsString());
                broadcast(delete.toString());
            }
        }
    }

    private synchronized boolean removeMessage(String zone, String id) {
        Map<String, String> messages = zones.get(zone);
        return messages != null && messages.remove(id) != null;
    }

    /** The zone data message for one zone, or for all zones when zone is null. */
    private synchronized String zoneData(String zone) {
        JsonArray zoneDataList = new JsonArray();
        for (Map.Entry<String, Map<String, String>> entry : zones.entrySet()) {
            if (zone != null && !zone.equals(entry.getKey())) {
                continue;
            }
            JsonArray dataList = new JsonArray();
            for (Map.Entry<String, String> data : entry.getValue().entrySet()) {
                JsonObject item = new JsonObject();
                item.addProperty("id", data.getKey());
                item.addProperty("message", data.getValue());
                dataList.add(item);
            }
            JsonObject zoneData = new JsonObject();
            zoneData.addProperty("zone", entry.getKey());
            zoneData.add("dataList", dataList);
            zoneDataList.add(zoneData);
        }
        JsonObject message = new JsonObject();
        message.add("zoneDataList", zoneDataList);
        return message.toString();
    }

    @Override
    public void onOpen(WebSocket connection, ClientHandshake handshake) {
    }

    @Override
    public void onClose(WebSocket connection, int code, String reason, boolean remote) {
    }

    @Override
    public void onError(WebSocket connection, Exception ex) {
    }

    @Override
    public void onStart() {
        listening.countDown();
    }
}
