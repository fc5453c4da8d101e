// Stand-in for the maker's HTTP library (Ion): real HTTP requests over HttpURLConnection on a background
// thread, whose futures complete on the main looper. The system property "ion.hosts"
// (host=ADDRESS:PORT,...) sends a named host to a local address over plain HTTP.
package com.koushikdutta.ion;

import android.content.Context;
import android.os.Handler;
import android.os.Looper;

import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import com.koushikdutta.async.future.Future;
import com.koushikdutta.async.future.SimpleFuture;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.net.URLEncoder;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.function.Function;

public class Ion {
    static {
        // HttpURLConnection drops some headers (Origin among them) unless this is set before its first use.
        System.setProperty("sun.net.http.allowRestrictedHeaders", "true");
    }

    private static Ion instance;
    private final ConscryptMiddleware conscryptMiddleware = new ConscryptMiddleware();

    public static synchronized Ion getDefault(Context context) {
        if (instance == null)
            instance = new Ion();
        return instance;
    }

    public ConscryptMiddleware getConscryptMiddleware() {
        return conscryptMiddleware;
    }

    public static Builder with(Context context) {
        return new Builder();
    }

    // There is no TLS provider to switch here: requests go through the platform's HttpURLConnection.
    public static class ConscryptMiddleware {
        public void enable(boolean enabled) {
        }
    }

    public static class Builder {
        private String url;
        private final ArrayList<String[]> query = new ArrayList<>();
        private final LinkedHashMap<String, String> headers = new LinkedHashMap<>();
        private JsonObject body;

        public Builder load(String url) {
            this.url = url;
            return this;
        }

        public Builder addQuery(String name, String value) {
            query.add(new String[] { name, value });
            return this;
        }

        public Builder setHeader(String name, String value) {
            headers.put(name, value);
            return this;
        }

        // Makes the request a POST of this JSON.
        public Builder setJsonObjectBody(JsonObject body) {
            this.body = body;
            return this;
        }

        // Fails if the reply is not a JSON object.
        public Future<JsonObject> asJsonObject() {
            return request(text -> JsonParser.parseString(text).getAsJsonObject());
        }

        public Future<String> asString() {
            return request(text -> text);
        }

        // An I/O error, a status outside 2xx, or a reply that does not parse completes the future with an error.
        private <T> Future<T> request(Function<String, T> parse) {
            SimpleFuture<T> ret = new SimpleFuture<>();
            Handler main = new Handler(Looper.getMainLooper());
            Thread thread = new Thread(() -> {
                T value = null;
                Exception error = null;
                try {
                    value = parse.apply(fetch());
                }
                catch (Exception e) {
                    error = e;
                }
                T v = value;
                Exception e = error;
                main.post(() -> ret.setComplete(e, v));
            }, "Ion");
            thread.setDaemon(true);
            thread.start();
            return ret;
        }

        private String fetch() throws IOException {
            String full = url;
            for (String[] q : query) {
                full += (full.contains("?") ? "&" : "?")
                        + URLEncoder.encode(q[0], StandardCharsets.UTF_8) + "=" + URLEncoder.encode(q[1], StandardCharsets.UTF_8);
            }
            URL target = new URL(full);
            String address = mappedAddress(target.getHost());
            if (address != null)
                target = new URL("http://" + address + target.getFile());

            HttpURLConnection conn = (HttpURLConnection) target.openConnection();
            for (Map.Entry<String, String> header : headers.entrySet())
                conn.setRequestProperty(header.getKey(), header.getValue());
            if (body != null) {
                conn.setRequestMethod("POST");
                conn.setDoOutput(true);
                conn.setRequestProperty("Content-Type", "application/json");
                try (OutputStream out = conn.getOutputStream()) {
                    out.write(body.toString().getBytes(StandardCharsets.UTF_8));
                }
            }
            int code = conn.getResponseCode();
            if (code < 200 || code >= 300)
                throw new IOException("HTTP " + code + " from " + full);
            try (InputStream in = conn.getInputStream()) {
                return new String(in.readAllBytes(), StandardCharsets.UTF_8);
            }
        }
    }

    // The "ion.hosts" entry for host, as ADDRESS:PORT, or null. Read on every request.
    private static String mappedAddress(String host) {
        String hosts = System.getProperty("ion.hosts");
        if (hosts == null)
            return null;
        for (String entry : hosts.split(",")) {
            int eq = entry.indexOf('=');
            if (eq > 0 && entry.substring(0, eq).equals(host))
                return entry.substring(eq + 1);
        }
        return null;
    }
}
