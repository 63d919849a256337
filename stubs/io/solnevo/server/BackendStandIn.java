package io.solnevo.server;

import com.google.gson.JsonArray;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpsConfigurator;
import com.sun.net.httpserver.HttpsServer;

import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.net.URI;
import java.nio.charset.StandardCharsets;
import java.security.KeyStore;
import java.util.ArrayList;
import java.util.Base64;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

import javax.net.ssl.KeyManagerFactory;
import javax.net.ssl.SSLContext;

/**
 * Stand-in for the app's own backend, which can't be had here: a small HTTPS server on
 * 127.0.0.1:443 with accounts and boxes in memory. It answers the account API (users/*, boxes/,
 * addbox, add/{box}, stream/{box}, dbox/{box}) and the site's app/lastversion. It commands no box:
 * a pushed link is only kept. Its key is the PKCS12 named by javax.net.ssl.keyStore.
 */
public class BackendStandIn {
    private static BackendStandIn instance;

    public static class Account {
        final String password;
        public final List<JsonObject> boxes = new ArrayList<>();
        /** What was pushed, as "add/0 URL" or "stream/0 URL". */
        public final List<String> pushed = new ArrayList<>();

        Account(String password) {
            this.password = password;
        }
    }

    /** Accounts by e-mail, and Google accounts by their ID token. */
    private HttpsServer server;
    private final Map<String, Account> accounts = new ConcurrentHashMap<>();
    /** The app's expiry check: newer than the app's 51 unless a test sets another. */
    public volatile String lastVersion = "52";

    /** Starts the server once per process; later calls give the running one. */
    public static synchronized BackendStandIn start() throws Exception {
        if (instance == null) {
            instance = new BackendStandIn();
            instance.listen();
        }
        return instance;
    }

    /** Stops the server, as when the backend can't be reached; start() runs a new one. */
    public static synchronized void stop() {
        if (instance != null) {
            instance.server.stop(0);
            instance = null;
        }
    }

    private void listen() throws Exception {
        char[] password = System.getProperty("javax.net.ssl.keyStorePassword").toCharArray();
        KeyStore keyStore = KeyStore.getInstance("PKCS12");
        try (FileInputStream in = new FileInputStream(System.getProperty("javax.net.ssl.keyStore"))) {
            keyStore.load(in, password);
        }
        KeyManagerFactory keys = KeyManagerFactory.getInstance(KeyManagerFactory.getDefaultAlgorithm());
        keys.init(keyStore, password);
        SSLContext tls = SSLContext.getInstance("TLS");
        tls.init(keys.getKeyManagers(), null, null);

        server = HttpsServer.create(new InetSocketAddress("127.0.0.1", 443), 0);
        server.setHttpsConfigurator(new HttpsConfigurator(tls));
        server.createContext("/", exchange -> {
            try {
                handle(exchange);
            } catch (Exception e) {
                reply(exchange, 500, "text/plain", String.valueOf(e));
            }
        });
        server.start();
    }

    /** Clears every account, as a new server would have none. */
    public void reset() {
        accounts.clear();
        lastVersion = "52";
    }

    public Account account(String user) {
        return accounts.get(user);
    }

    /** Makes an account; false when the e-mail is taken. */
    public boolean register(String email, String password) {
        return accounts.putIfAbsent(email, new Account(password)) == null;
    }

    private void handle(HttpExchange exchange) throws IOException {
        String path = exchange.getRequestURI().getPath();
        if (path.equals("/app/lastversion")) {
            reply(exchange, 200, "text/plain", lastVersion);
            return;
        }
        if (!path.startsWith("/api/v1/")) {
            reply(exchange, 404, "text/plain", "not found");
            return;
        }
        String call = path.substring("/api/v1/".length());
        if (call.equals("users/register")) {
            JsonObject body = body(exchange);
            if (register(body.get("email").getAsString(), body.get("password").getAsString()))
                result(exchange, 200, true, null, null);
            else
                result(exchange, 500, false, "this e-mail already has an account", null);
            return;
        }
        String token = exchange.getRequestHeaders().getFirst("X-SolneVo-GoogleIdToken");
        if (call.equals("users/signin")) {
            if (token == null || token.isEmpty()) {
                reply(exchange, 401, "text/plain", "no token");
                return;
            }
            // Google's check of the token is not rebuilt: a token stands for its Google account.
            accounts.putIfAbsent(token, new Account(null));
            result(exchange, 200, true, null, null);
            return;
        }
        Account account = authenticate(exchange, token);
        if (account == null) {
            reply(exchange, 401, "text/plain", "unauthorized");
            return;
        }
        String[] parts = call.split("/");
        synchronized (account) {
            if (call.equals("users/login")) {
                result(exchange, 200, true, null, null);
            } else if (call.equals("boxes/")) {
                JsonArray boxes = new JsonArray();
                for (JsonObject box : account.boxes) boxes.add(box);
                reply(exchange, 200, "application/json", boxes.toString());
            } else if (call.equals("addbox")) {
                account.boxes.add(body(exchange).getAsJsonObject("box"));
                result(exchange, 200, true, null, null);
            } else if (parts.length == 2 && (parts[0].equals("add") || parts[0].equals("stream"))) {
                int box = Integer.parseInt(parts[1]);
                if (box >= account.boxes.size()) {
                    result(exchange, 200, false, "no box " + box + " on this account", null);
                    return;
                }
                String url = body(exchange).get("url").getAsString();
                account.pushed.add(call + " " + url);
                String name = URI.create(url).getPath();
                name = name.substring(name.lastIndexOf('/') + 1);
                result(exchange, 200, true, null, name);
            } else if (parts.length == 2 && parts[0].equals("dbox")) {
                int box = Integer.parseInt(parts[1]);
                if (box >= account.boxes.size()) {
                    result(exchange, 200, false, "no box " + box + " on this account", null);
                    return;
                }
                account.boxes.remove(box);
                result(exchange, 200, true, null, null);
            } else {
                reply(exchange, 404, "text/plain", "not found");
            }
        }
    }

    /** The account named by the Basic header with its right password, or by a signed-in token. */
    private Account authenticate(HttpExchange exchange, String token) {
        if (token != null)
            return accounts.get(token);
        String basic = exchange.getRequestHeaders().getFirst("Authorization");
        if (basic == null || !basic.startsWith("Basic "))
            return null;
        String[] credentials = new String(Base64.getDecoder().decode(basic.substring(6)),
                StandardCharsets.UTF_8).split(":", 2);
        Account account = accounts.get(credentials[0]);
        if (account == null || account.password == null || credentials.length < 2
                || !account.password.equals(credentials[1]))
            return null;
        return account;
    }

    private static JsonObject body(HttpExchange exchange) throws IOException {
        try (InputStreamReader reader = new InputStreamReader(exchange.getRequestBody(), StandardCharsets.UTF_8)) {
            return JsonParser.parseReader(reader).getAsJsonObject();
        }
    }

    private static void result(HttpExchange exchange, int code, boolean success, String message, String name)
            throws IOException {
        JsonObject result = new JsonObject();
        result.addProperty("success", success);
        if (message != null) result.addProperty("message", message);
        if (name != null) {
            JsonArray names = new JsonArray();
            names.add(name);
            result.add("names", names);
        }
        reply(exchange, code, "application/json", result.toString());
    }

    private static void reply(HttpExchange exchange, int code, String type, String text) throws IOException {
        byte[] bytes = text.getBytes(StandardCharsets.UTF_8);
        exchange.getResponseHeaders().set("Content-Type", type);
        exchange.sendResponseHeaders(code, bytes.length);
        try (OutputStream out = exchange.getResponseBody()) {
            out.write(bytes);
        }
    }
}
