// Stand-in for FCM's send endpoint (https://fcm.googleapis.com/fcm/send): a local HTTP server that
// delivers each push to the device holding the token, by starting that app's messaging service.
package standin;

import android.content.Context;
import android.content.Intent;
import android.os.Handler;

import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.IOException;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.atomic.AtomicLong;

public class FcmServer {
    private final HttpServer server;
    private final Map<String, Context> devices = new ConcurrentHashMap<>();
    private final AtomicLong messageIds = new AtomicLong();

    public FcmServer(int port) throws IOException {
        server = HttpServer.create(new InetSocketAddress("127.0.0.1", port), 0);
        server.createContext("/fcm/send", this::handle);
        server.start();
    }

    public int getPort() {
        return server.getAddress().getPort();
    }

    public void stop() {
        server.stop(0);
    }

    public void addDevice(String token, Context context) {
        devices.put(token, context);
    }

    private void handle(HttpExchange exchange) throws IOException {
        String authorization = exchange.getRequestHeaders().getFirst("Authorization");
        // Any header starting with key= is accepted and the key itself is never checked, whereas
        // FCM answers an unknown server key with 401.
        if (authorization == null || !authorization.startsWith("key=")) {
            respond(exchange, 401, "Unauthorized");
            return;
        }

        JsonObject body = JsonParser.parseReader(new InputStreamReader(exchange.getRequestBody(), StandardCharsets.UTF_8)).getAsJsonObject();
        // Only a single "to" token is read; registration_ids and other targets that FCM accepts
        // are not handled.
        String to = body.get("to").getAsString();
        Context context = devices.get(to);
        if (context == null) {
            respond(exchange, 200, "{\"success\":0,\"failure\":1,\"results\":[{\"error\":\"NotRegistered\"}]}");
            return;
        }

        final Intent intent = new Intent("com.google.firebase.MESSAGING_EVENT").setPackage(context.getPackageName());
        // Only the data object becomes intent extras; a notification payload is not read and no
        // notification is shown, unlike FCM.
        JsonObject data = body.has("data") ? body.getAsJsonObject("data") : new JsonObject();
        for (Map.Entry<String, JsonElement> entry : data.entrySet()) {
            JsonElement value = entry.getValue();
            if (value.isJsonNull())
                continue;
            intent.putExtra(entry.getKey(), value.isJsonPrimitive() ? value.getAsString() : value.toString());
        }
        new Handler(context.getMainLooper()).post(() -> context.startService(intent));

        respond(exchange, 200, "{\"success\":1,\"failure\":0,\"results\":[{\"message_id\":\"0:" + messageIds.incrementAndGet() + "\"}]}");
    }

    private static void respond(HttpExchange exchange, int status, String text) throws IOException {
        byte[] bytes = text.getBytes(StandardCharsets.UTF_8);
        exchange.getResponseHeaders().set("Content-Type", status == 200 ? "application/json" : "text/plain");
        exchange.sendResponseHeaders(status, bytes.length);
        try (OutputStream out = exchange.getResponseBody()) {
            out.write(bytes);
        }
    }
}
