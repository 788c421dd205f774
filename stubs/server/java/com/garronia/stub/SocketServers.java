// Stand-in backend: the socket.io servers (netty-socketio, Engine.IO v3 as io.socket client 1.0.0 speaks it):
// chat on 18081 (events text, image, location, read_all_messages, get_previous_messages, delete_message) and
// LetzQ on 18082 (user_mobile_initial on connect; print_queue, call_queue, finish_queue pushed to a queue's room).
package com.garronia.stub;

import com.corundumstudio.socketio.Configuration;
import com.corundumstudio.socketio.SocketConfig;
import com.corundumstudio.socketio.SocketIOClient;
import com.corundumstudio.socketio.SocketIOServer;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonPrimitive;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

public class SocketServers {
    private final StubServer s;
    private final SocketIOServer chat, letzq;

    @SuppressWarnings("unchecked")
    SocketServers(StubServer s, int chatPort, int letzqPort) {
        this.s = s;
        chat = new SocketIOServer(config(chatPort));
        letzq = new SocketIOServer(config(letzqPort));
        chat.addConnectListener(this::chatConnect);
        chat.addEventListener("text", Map.class, (c, m, ack) -> userMessage(c, 1, new JsonPrimitive(String.valueOf(m.get("text"))), m));
        chat.addEventListener("image", Map.class, (c, m, ack) -> userMessage(c, 2,
                ChatRoutes.body(m, "original_path", "large_path", "medium_path", "small_path", "image_width", "image_height"), m));
        chat.addEventListener("location", Map.class, (c, m, ack) -> userMessage(c, 3, ChatRoutes.body(m, "address", "latitude", "longitude"), m));
        chat.addEventListener("read_all_messages", Object.class, (c, m, ack) -> {
            if (user(c) != null) s.chat.markRead(user(c), "shop");
        });
        chat.addEventListener("get_previous_messages", Map.class, (c, m, ack) -> {
            if (user(c) == null) return;
            long before = m == null || m.get("timestamp") == null ? 0 : ((Number) m.get("timestamp")).longValue();
            c.sendEvent("previous_messages", plain(s.chat.messages(user(c), 0, before, ChatRoutes.HISTORY_PAGE)));
        });
        chat.addEventListener("delete_message", Map.class, (c, m, ack) -> {
            String id = m == null ? "" : String.valueOf(m.get("id"));
            if (user(c) != null && s.chat.delete(user(c), id)) {
                JsonObject ev = new JsonObject();
                ev.addProperty("id", id);
                chat.getRoomOperations("user:" + user(c)).sendEvent("notify_message_was_deleted", plain(ev));
            }
        });
        letzq.addConnectListener(this::letzqConnect);
    }

    private static Configuration config(int port) {
        Configuration c = new Configuration();
        c.setHostname("127.0.0.1");
        c.setPort(port);
        // The client's long-polls give up after 10 s without data (OkHttp's read timeout), losing what was in flight:
        // pinging every 5 s keeps a poll from idling that long before the transport turns to a websocket.
        c.setPingInterval(5000);
        SocketConfig sc = new SocketConfig();
        sc.setReuseAddress(true);
        c.setSocketConfig(sc);
        return c;
    }

    void start() {
        chat.start();
        letzq.start();
    }

    void stop() {
        chat.stop();
        letzq.stop();
    }

    // ---- chat ----

    private static String header(SocketIOClient c, String name) {
        String v = c.getHandshakeData().getHttpHeaders().get(name);
        return v == null ? "" : v;
    }

    /** The uuid of the chat client's user (set when its handshake passed). */
    private static String user(SocketIOClient c) {
        return c.get("user");
    }

    private void chatConnect(SocketIOClient c) {
        JsonObject u = s.userByToken(header(c, "Token"));
        if (!header(c, "Authorization").equals(Data.s(s.data.shop(), "api_key")) || u == null || Data.i(s.data.shop(), "active") != 1) {
            c.sendEvent("authentication_failed");
            return;
        }
        String uuid = Data.s(u, "uuid");
        c.set("user", uuid);
        c.joinRoom("user:" + uuid);
        long last = 0;
        try {
            last = Long.parseLong(header(c, "LastTimestamp").trim());
        } catch (NumberFormatException ignored) {
        }
        c.sendEvent("notify_unreceived_messages", plain(s.chat.messages(uuid, last, 0, Integer.MAX_VALUE)));
    }

    private void userMessage(SocketIOClient c, int type, JsonElement body, Map<?, ?> m) {
        if (user(c) == null) {
            c.sendEvent("authentication_failed");
            return;
        }
        JsonObject msg = s.chat.add(user(c), "user", type, body, m == null || m.get("msg_id") == null ? "" : String.valueOf(m.get("msg_id")));
        chat.getRoomOperations("user:" + user(c)).sendEvent("notify_message_send", plain(msg));
    }

    /** Pushes a stored shop message to the user's connected chat clients. */
    void chatEvent(String userUuid, String event, JsonElement payload) {
        if (payload == null) chat.getRoomOperations("user:" + userUuid).sendEvent(event);
        else chat.getRoomOperations("user:" + userUuid).sendEvent(event, plain(payload));
    }

    // ---- LetzQ ----

    private void letzqConnect(SocketIOClient c) {
        String key = Data.s(s.data.shop(), "letzq_api_key");
        if (!header(c, "authorization").startsWith(key + ":")) {
            c.sendEvent("authentication_failed");
            return;
        }
        String bqt = header(c, "branch_queue_type");
        JsonObject sum;
        synchronized (s.data) {
            if (s.letzq.queueType(bqt) == null) {
                JsonObject err = new JsonObject();
                JsonObject e = new JsonObject();
                e.addProperty("code", "6002");
                e.addProperty("detail", "No such queue.");
                err.add("error", e);
                c.sendEvent("error_service", plain(err));
                return;
            }
            sum = LetzqRoutes.counts(s.letzq.summary(bqt), "current", "maximum", "cancelled", "finished");
        }
        c.joinRoom("bqt:" + bqt);
        c.sendEvent("user_mobile_initial", plain(sum));
    }

    void letzqEvent(String bqt, String event, JsonObject payload) {
        letzq.getRoomOperations("bqt:" + bqt).sendEvent(event, plain(payload));
    }

    /** gson -> plain Java values (Map, List, Long/Double, String, Boolean) that netty-socketio writes as JSON. */
    static Object plain(Object e) {
        if (e instanceof List) {
            List<Object> out = new ArrayList<>();
            for (Object x : (List<?>) e) out.add(plain(x));
            return out;
        }
        JsonElement j = (JsonElement) e;
        if (j == null || j.isJsonNull()) return null;
        if (j.isJsonArray()) {
            List<Object> out = new ArrayList<>();
            for (JsonElement x : j.getAsJsonArray()) out.add(plain(x));
            return out;
        }
        if (j.isJsonObject()) {
            Map<String, Object> out = new LinkedHashMap<>();
            for (Map.Entry<String, JsonElement> en : j.getAsJsonObject().entrySet()) out.put(en.getKey(), plain(en.getValue()));
            return out;
        }
        JsonPrimitive p = j.getAsJsonPrimitive();
        if (p.isBoolean()) return p.getAsBoolean();
        if (p.isNumber()) {
            double v = p.getAsDouble();
            return v == Math.rint(v) && Math.abs(v) < 9e15 ? (Object) p.getAsLong() : (Object) v;
        }
        return p.getAsString();
    }
}
