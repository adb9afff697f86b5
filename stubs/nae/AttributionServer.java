/*
 * Stand-in for the NAE attribution server, an attribution service that can't be had here: a plain
 * HTTP server on a loopback port. It records every POST (path, headers, JSON body) and answers 200
 * with JSON built from what it received; for an install path (the last segment ends in "install")
 * the answer carries the "data" object that the client stores. setStatus makes it answer another
 * status, and setData puts a given value in place of that "data" object.
 */
package nae;

import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import com.sun.net.httpserver.Headers;
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.IOException;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.List;

public class AttributionServer implements AutoCloseable {

    /** One POST as the server received it. */
    public static class Request {
        public final String path;
        public final Headers headers;
        public final JsonObject body;

        Request(String path, Headers headers, JsonObject body) {
            this.path = path;
            this.headers = headers;
            this.body = body;
        }

        public String event() {
            return path.substring(path.lastIndexOf('/') + 1);
        }
    }

    private final HttpServer server;
    private final List<Request> requests = new ArrayList<>();
    private volatile int status = 200;
    private volatile JsonElement data;

    public AttributionServer() throws IOException {
        server = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), 0), 0);
        server.createContext("/", this::handle);
        server.start();
    }

    /** The base URL that the client appends event names to. */
    public String url() {
        return "http://127.0.0.1:" + server.getAddress().getPort() + "/nae";
    }

    public void setStatus(int status) {
        this.status = status;
    }

    public void setData(JsonElement data) {
        this.data = data;
    }

    public List<Request> requests() {
        synchronized (requests) {
            return new ArrayList<>(requests);
        }
    }

    private void handle(HttpExchange exchange) throws IOException {
        String text = new String(exchange.getRequestBody().readAllBytes(), StandardCharsets.UTF_8);
        JsonObject body = text.isEmpty() ? new JsonObject() : JsonParser.parseString(text).getAsJsonObject();
        Request request = new Request(exchange.getRequestURI().getPath(), exchange.getRequestHeaders(), body);
        int number;
        synchronized (requests) {
            requests.add(request);
            number = requests.size();
        }
        JsonObject answer = new JsonObject();
        answer.addProperty("event", request.event());
        if (request.event().endsWith("install")) {
            JsonObject data = new JsonObject();
            data.addProperty("install_id", number);
            boolean fingerprinted = body.has("fingerprint") && !body.get("fingerprint").getAsString().isEmpty();
            data.addProperty("attribution_type", fingerprinted ? "fingerprint" : "organic");
            if (body.has("deviceId")) {
                data.add("deviceId", body.get("deviceId"));
            }
            answer.add("data", this.data != null ? this.data : data);
        }
        byte[] bytes = answer.toString().getBytes(StandardCharsets.UTF_8);
        exchange.getResponseHeaders().set("Content-Type", "application/json");
        exchange.sendResponseHeaders(status, bytes.length);
        try (OutputStream out = exchange.getResponseBody()) {
            out.write(bytes);
        }
    }

    @Override
    public void close() {
        server.stop(0);
    }
}
