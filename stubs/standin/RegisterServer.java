// Stand-in for the register server (https://api.example/register): a local HTTP server that hands out
// 12-character keys for push registration ids and looks them up again.
package standin;

import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.IOException;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.security.SecureRandom;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

/**
 * Serves /register on loopback from construction until stop: a POST stores the body's
 * registrationId in memory under a fresh random 12-character key and returns {"key": ...}; any
 * other method looks up the key query parameter and returns {"data": {"registrationId": ...}}, or
 * data null when unknown or absent.
 */
public class RegisterServer {
    private static final String KEY_CHARS = "abcdefghijklmnopqrstuvwxyz0123456789";

    private final HttpServer server;
    private final Map<String, String> registrations = new ConcurrentHashMap<>();
    private final SecureRandom random = new SecureRandom();

    public RegisterServer(int port) throws IOException {
        server = HttpServer.create(new InetSocketAddress("127.0.0.1", port), 0);
        server.createContext("/register", this::handle);
        server.start();
    }

    public int getPort() {
        return server.getAddress().getPort();
    }

    public void stop() {
        server.stop(0);
    }

    private void handle(HttpExchange exchange) throws IOException {
        JsonObject response = new JsonObject();
        if ("POST".equals(exchange.getRequestMethod())) {
            JsonObject body = JsonParser.parseReader(new InputStreamReader(exchange.getRequestBody(), StandardCharsets.UTF_8)).getAsJsonObject();
            StringBuilder key = new StringBuilder();
            for (int i = 0; i < 12; i++)
                key.append(KEY_CHARS.charAt(random.nextInt(KEY_CHARS.length())));
            registrations.put(key.toString(), body.get("registrationId").getAsString());
            response.addProperty("key", key.toString());
        }
        else {
            String registrationId = registrations.get(queryParameter(exchange, "key"));
            if (registrationId == null) {
                response.add("data", null);
            }
            else {
                JsonObject data = new JsonObject();
                data.addProperty("registrationId", registrationId);
                response.add("data", data);
            }
        }
        byte[] bytes = response.toString().getBytes(StandardCharsets.UTF_8);
        exchange.getResponseHeaders().set("Content-Type", "application/json");
        exchange.sendResponseHeaders(200, bytes.length);
        try (OutputStream out = exchange.getResponseBody()) {
            out.write(bytes);
        }
    }

    private static String queryParameter(HttpExchange exchange, String name) {
        String query = exchange.getRequestURI().getRawQuery();
        if (query == null)
            return "";
        for (String pair : query.split("&")) {
            int eq = pair.indexOf('=');
            if (eq >= 0 && name.equals(URLDecoder.decode(pair.substring(0, eq), StandardCharsets.UTF_8)))
                return URLDecoder.decode(pair.substring(eq + 1), StandardCharsets.UTF_8);
        }
        return "";
    }
}
