package standin;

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
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.CopyOnWriteArrayList;

/**
 * Stand-in for the game's config server and the SDK's server, which can't be had here. It
 * answers on localhost:47311, the address the manifest names: GET /config gives
 * {"data":{"game_url":...}}; POST /sdk/login, /sdk/order/create, /sdk/order/verify,
 * /sdk/order/consumed and /sdk/event take JSON and answer {"code":0,"data":{...}}, or
 * {"code":1,"msg":...} when refused. Users, orders and tx ids are made and checked here; tests
 * read what it keeps and may make a path refuse.
 */
public class StandInServer {
    public static final int PORT = 47311;
    /** What GET /config answers. */
    public volatile String config = "{\"data\":{\"game_url\":\"http://localhost:" + PORT + "/game/index.html\"}}";
    public volatile int configRequests;
    /** Users by "loginType:loginId". */
    public final Map<String, JsonObject> users = new ConcurrentHashMap<>();
    /** Orders by tx id; "state" goes created, verified, consumed. */
    public final Map<String, JsonObject> orders = new ConcurrentHashMap<>();
    public final List<JsonObject> events = new CopyOnWriteArrayList<>();
    /** Paths that refuse every request. */
    public final Set<String> refused = ConcurrentHashMap.newKeySet();
    private final HttpServer server;

    public StandInServer() throws IOException {
        server = HttpServer.create(new InetSocketAddress("localhost", PORT), 0);
        server.createContext("/", this::handle);
        server.start();
    }

    public void stop() {
        server.stop(0);
    }

    private void handle(HttpExchange exchange) throws IOException {
        String path = exchange.getRequestURI().getPath();
        String reply;
        if (path.equals("/config")) {
            configRequests++;
            reply = config;
        } else {
            JsonObject answer = new JsonObject();
            try (InputStreamReader in = new InputStreamReader(exchange.getRequestBody(), StandardCharsets.UTF_8)) {
                JsonObject body = JsonParser.parseReader(in).getAsJsonObject();
                if (refused.contains(path)) {
                    throw new IllegalStateException("refused");
                }
                answer.add("data", answer(path, body));
                answer.addProperty("code", 0);
            } catch (RuntimeException e) {
                answer.addProperty("code", 1);
                answer.addProperty("msg", String.valueOf(e.getMessage()));
            }
            reply = answer.toString();
        }
        byte[] bytes = reply.getBytes(StandardCharsets.UTF_8);
        exchange.getResponseHeaders().set("Connection", "close");
        exchange.sendResponseHeaders(200, bytes.length);
        try (OutputStream out = exchange.getResponseBody()) {
            out.write(bytes);
        }
    }

    private synchronized JsonObject answer(String path, JsonObject body) {
        switch (path) {
            case "/sdk/login":
                return login(body);
            case "/sdk/order/create":
                return createOrder(body);
            case "/sdk/order/verify":
                return verify(body);
            case "/sdk/order/consumed":
                JsonObject order = order(body, "verified");
                if (!order.get("purchaseToken").equals(body.get("purchaseToken"))) {
                    throw new IllegalArgumentException("not this order's purchase");
                }
                order.addProperty("state", "consumed");
                return new JsonObject();
            case "/sdk/event":
                events.add(body);
                return new JsonObject();
            default:
                throw new IllegalArgumentException("no such path " + path);
        }
    }

    /** The user of this login, made on its first login; each login gets a fresh token. */
    private JsonObject login(JsonObject body) {
        String loginType = text(body, "loginType");
        String loginId = text(body, "loginId");
        String key = loginType + ":" + loginId;
        JsonObject user = users.get(key);
        if (user == null) {
            String unid = String.valueOf(10001 + users.size());
            user = new JsonObject();
            user.addProperty("unid", unid);
            user.addProperty("loginType", loginType);
            user.addProperty("loginId", loginId);
            user.addProperty("nickName", "Guest" + unid);
            user.addProperty("createTime", System.currentTimeMillis());
            user.addProperty("avatar", "");
            users.put(key, user);
        }
        user.addProperty("accessToken", UUID.randomUUID().toString());
        return user;
    }

    /** An order for a logged-in account: its token comes as extraData, the game's bill as extraInfo. */
    private JsonObject createOrder(JsonObject body) {
        String accountId = text(body, "accountId");
        boolean known = users.values().stream().anyMatch(user -> user.get("unid").getAsString().equals(accountId)
                && user.get("accessToken").equals(body.get("extraData")));
        if (!known) {
            throw new IllegalArgumentException("unknown account");
        }
        JsonObject order = new JsonObject();
        order.addProperty("tx_id", "TX" + (100001 + orders.size()));
        order.addProperty("sku", text(body, "sku"));
        order.addProperty("usermark", accountId);
        order.addProperty("payload", text(body, "extraInfo"));
        order.addProperty("state", "created");
        orders.put(order.get("tx_id").getAsString(), order);
        return order;
    }

    /** Verifies a purchase of the order's SKU that isn't consumed yet. */
    private JsonObject verify(JsonObject body) {
        JsonObject order = order(body, null);
        if ("consumed".equals(order.get("state").getAsString()) || !body.getAsJsonArray("products").contains(order.get("sku"))) {
            throw new IllegalArgumentException("purchase doesn't match the order");
        }
        order.add("purchaseToken", body.get("purchaseToken"));
        order.addProperty("state", "verified");
        return order;
    }

    /** The order body's tx_id names, in state when state isn't null. */
    private JsonObject order(JsonObject body, String state) {
        JsonObject order = orders.get(text(body, "tx_id"));
        if (order == null || state != null && !state.equals(order.get("state").getAsString())) {
            throw new IllegalArgumentException("no such order");
        }
        return order;
    }

    private static String text(JsonObject body, String name) {
        JsonElement value = body.get(name);
        if (value == null || value.isJsonNull() || value.getAsString().isEmpty()) {
            throw new IllegalArgumentException(name + " missing");
        }
        return value.getAsString();
    }
}
