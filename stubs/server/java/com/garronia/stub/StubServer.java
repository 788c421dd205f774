// Stand-in backend: the HTTP server (127.0.0.1:18080) for /api, /shopping, /chat, /payment, /report, /letzq and /images,
// plus the socket.io servers for chat (18081) and LetzQ (18082). Tests start it in-process with StubServer.start(...).
package com.garronia.stub;

import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.IOException;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.util.HashMap;
import java.util.Map;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.Executors;

public class StubServer {
    public static final int PORT = 18080, CHAT_PORT = 18081, LETZQ_PORT = 18082;

    /** A JSON endpoint: returns the "data" of a status-1 answer, or throws ApiException for a status-0 answer. */
    public interface Route {
        JsonElement handle(Req r) throws ApiException;
    }

    /** A raw endpoint that writes its own answer (images). */
    public interface Raw {
        void handle(Req r) throws IOException;
    }

    private static StubServer running;

    public final Data data;
    public final Map<String, Route> routes = new HashMap<>();
    public final Map<String, Raw> raws = new HashMap<>();
    /** Routes that need no Authorization header (the manager calls). A route key ending in "/*" takes one more path segment. */
    public final java.util.Set<String> open = new java.util.HashSet<>();
    /** Session token -> user id. */
    public final Map<String, Integer> sessions = new ConcurrentHashMap<>();
    /** Path -> how many requests it had (tests tell from it what the app fetched). */
    public final Map<String, Integer> hits = new ConcurrentHashMap<>();
    /** Device token -> the last setDevice parameters. */
    public final Map<String, Map<String, String>> devices = new ConcurrentHashMap<>();
    public final Path imageDir;
    private final HttpServer http;
    private SocketServers sockets;
    private final ApiRoutes api;
    private final ShoppingRoutes shopping;
    final ChatRoutes chat;
    final LetzqRoutes letzq;

    private StubServer(Path dataFile, int port) throws IOException {
        data = new Data(dataFile, "http://127.0.0.1:" + port);
        imageDir = dataFile.toAbsolutePath().getParent().resolve("images");
        api = new ApiRoutes(this);
        new ContentRoutes(this);
        shopping = new ShoppingRoutes(this);
        chat = new ChatRoutes(this);
        letzq = new LetzqRoutes(this);
        http = HttpServer.create(new InetSocketAddress("127.0.0.1", port), 50);
        http.createContext("/", this::serve);
        http.setExecutor(Executors.newFixedThreadPool(8));
    }

    /** Starts the HTTP server on 18080 and the socket servers; stops a server this class started before. */
    public static synchronized StubServer start(Path dataFile) throws IOException {
        return start(dataFile, true);
    }

    public static synchronized StubServer start(Path dataFile, boolean withSockets) throws IOException {
        return start(dataFile, PORT, withSockets ? CHAT_PORT : 0, LETZQ_PORT);
    }

    /** Starts on other ports (the data's image URLs follow the HTTP port); chatPort 0 = no socket servers. */
    public static synchronized StubServer start(Path dataFile, int port, int chatPort, int letzqPort) throws IOException {
        if (running != null) running.stop();
        StubServer s = new StubServer(dataFile, port);
        s.http.start();
        if (chatPort > 0) {
            s.sockets = new SocketServers(s, chatPort, letzqPort);
            s.sockets.start();
        }
        running = s;
        return s;
    }

    /** Starts with stubs/server/data/shop.json, found from the working directory (the project root or stubs/server). */
    public static StubServer start() throws IOException {
        return start(defaultDataFile());
    }

    public static Path defaultDataFile() {
        Path p = Paths.get("stubs/server/data/shop.json");
        return Files.exists(p) ? p : Paths.get("data/shop.json");
    }

    public static synchronized StubServer current() {
        return running;
    }

    public synchronized void stop() {
        http.stop(0);
        ((java.util.concurrent.ExecutorService) http.getExecutor()).shutdownNow();
        if (sockets != null) sockets.stop();
        if (running == this) running = null;
    }

    // ---- steering for tests ----

    /** Re-reads the data file: every change made in memory (orders, carts, logins...) is dropped. */
    public synchronized void reload() throws IOException {
        data.reload();
        sessions.clear();
        ShoppingRoutes.carts.clear();
    }

    /** Sets the theme's spec.alias (the menu layout: TAB, DASHBOARD, LINE, ...). */
    public void setThemeAlias(String alias) {
        data.root.getAsJsonObject("theme").addProperty("alias", alias);
    }

    /** Switches the shop on or off; while off every call answers status 0 with error code 9999. */
    public void setShopActive(boolean active) {
        data.shop().addProperty("active", active ? 1 : 0);
    }

    /** Sets one key of the shop record (e.g. "enable_cart", 0). */
    public void setShopValue(String key, Object value) {
        data.shop().add(key, new com.google.gson.Gson().toJsonTree(value));
    }

    /** Moves an order (by id, uuid or order number) to a state as the shop would (4 = payment approved, 5 = shipped...). */
    public void setOrderStatus(String order, int status) {
        synchronized (data) {
            JsonObject o = data.find("orders", order);
            if (o == null) o = data.findBy("orders", "order_number", order);
            if (o == null) throw new IllegalArgumentException("no order " + order);
            shopping.setStatus(o, status);
        }
    }

    /** Shop side of the chat: stores a text message from the shop and pushes it ("message") to the user's chat clients. */
    public void sendShopMessage(String userUuid, String text) {
        JsonObject m = chat.add(userUuid, "shop", 1, new com.google.gson.JsonPrimitive(text), null);
        if (sockets != null) sockets.chatEvent(userUuid, "message", m);
    }

    /** Shop side of the chat: the shop reads the user's messages (notify_shop_already_read). */
    public void shopReadsChat(String userUuid) {
        chat.markRead(userUuid, "user");
        if (sockets != null) sockets.chatEvent(userUuid, "notify_shop_already_read", null);
    }

    /** Shop side of LetzQ: finishes the ticket being served and calls the next number of a branch queue type (e.g. "bqt-1-pickup"). */
    public void letzqCallNext(String branchQueueType) {
        synchronized (data) {
            letzq.callNext(branchQueueType);
        }
    }

    void letzqEvent(String bqt, String event, JsonObject payload) {
        if (sockets != null) sockets.letzqEvent(bqt, event, payload);
    }

    ApiRoutes apiRoutes() {
        return api;
    }

    /** Logs the demo member in without the app and returns the session token. */
    public String loginAs(String email) {
        JsonObject u = data.findBy("users", "email", email);
        return u == null ? null : newSession(u);
    }

    public String newSession(JsonObject user) {
        String token = "session-" + UUID.randomUUID();
        sessions.put(token, Data.i(user, "id"));
        return token;
    }

    /** The logged-in user of the request's Token header, or null. */
    public JsonObject user(Req r) {
        Integer id = sessions.get(r.header("Token"));
        return id == null ? null : data.find("users", String.valueOf(id));
    }

    public JsonObject userByToken(String token) {
        Integer id = token == null ? null : sessions.get(token);
        return id == null ? null : data.find("users", String.valueOf(id));
    }

    /** The logged-in user, or ApiException 9004 (session expired). */
    public JsonObject needUser(Req r) throws ApiException {
        JsonObject u = user(r);
        if (u == null) throw new ApiException("9004", "Your session has expired. Please log in again.");
        return u;
    }

    // ---- HTTP ----

    private void serve(HttpExchange ex) throws IOException {
        try {
            Req r = new Req(ex);
            String path = r.path.length() > 1 && r.path.endsWith("/") ? r.path.substring(0, r.path.length() - 1) : r.path;
            hits.merge(path, 1, Integer::sum);
            for (Map.Entry<String, Raw> e : raws.entrySet()) {
                if (path.startsWith(e.getKey())) {
                    e.getValue().handle(r);
                    return;
                }
            }
            JsonObject answer = new JsonObject();
            try {
                String key = routes.containsKey(path) || path.lastIndexOf('/') <= 0 ? path : path.substring(0, path.lastIndexOf('/')) + "/*";
                checkAccess(r, path, open.contains(key));
                Route route = routes.get(key);
                if (route == null) throw new ApiException("404", "No such endpoint: " + path);
                JsonElement d;
                synchronized (data) {
                    d = route.handle(r);
                }
                answer.addProperty("status", 1);
                answer.add("data", d == null ? com.google.gson.JsonNull.INSTANCE : d);
            } catch (ApiException e) {
                answer.addProperty("status", 0);
                JsonObject err = new JsonObject();
                err.addProperty("code", e.code);
                err.addProperty("detail", e.getMessage());
                answer.add("error", err);
            }
            send(ex, 200, "application/json; charset=utf-8", answer.toString().getBytes(StandardCharsets.UTF_8));
        } catch (RuntimeException e) {
            e.printStackTrace();
            send(ex, 500, "text/plain", String.valueOf(e).getBytes(StandardCharsets.UTF_8));
        }
    }

    private void checkAccess(Req r, String path, boolean open) throws ApiException {
        String auth = r.header("Authorization");
        if (open) {
            // no key: the manager app logs in to find the shop's key
        } else if (path.startsWith("/letzq/")) {
            String key = Data.s(data.shop(), "letzq_api_key");
            if (!auth.startsWith(key + ":")) throw new ApiException("1001", "Invalid LetzQ authorization.");
        } else if (!auth.equals(Data.s(data.shop(), "api_key"))) {
            throw new ApiException("1001", "Invalid API key.");
        }
        if (Data.i(data.shop(), "active") != 1) {
            throw new ApiException("9999", "This shop is closed.");
        }
    }

    public static void send(HttpExchange ex, int code, String type, byte[] body) throws IOException {
        ex.getResponseHeaders().set("Content-Type", type);
        ex.sendResponseHeaders(code, body.length == 0 ? -1 : body.length);
        if (body.length > 0) {
            try (OutputStream os = ex.getResponseBody()) {
                os.write(body);
            }
        }
        ex.close();
    }

    /** Arguments: [data file] [http port chat port letzq port]. */
    public static void main(String[] args) throws IOException {
        Path file = args.length > 0 ? Paths.get(args[0]) : defaultDataFile();
        StubServer s = args.length > 3 ? start(file, Integer.parseInt(args[1]), Integer.parseInt(args[2]), Integer.parseInt(args[3])) : start(file);
        System.out.println("Stand-in backend on " + s.data.base + ", data " + file.toAbsolutePath());
    }
}
