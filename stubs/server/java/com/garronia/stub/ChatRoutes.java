// Stand-in backend: chat with the shop: /chat/uploadImage and /chat/deleteImage over REST, and the message store
// (text, image, location; read marks, history paging, delete) that the chat socket server (SocketServers) works on.
package com.garronia.stub;

import com.google.gson.JsonElement;
import com.google.gson.JsonNull;
import com.google.gson.JsonObject;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.UUID;

public class ChatRoutes {
    static final String C = "/chat/";
    static final int HISTORY_PAGE = 20;
    private final StubServer s;
    private final Data d;

    ChatRoutes(StubServer s) {
        this.s = s;
        this.d = s.data;
        s.routes.put(C + "uploadImage", r -> {
            s.needUser(r);
            byte[] img = r.files.get("image");
            if (img == null || img.length == 0) throw new ApiException("7001", "image is required.");
            String name = "chat-" + UUID.randomUUID() + ".jpg";
            ApiRoutes.uploads.put(name, img);
            return d.image(name);
        });
        s.routes.put(C + "deleteImage", r -> {
            s.needUser(r);
            if (ApiRoutes.uploads.remove(r.p("filename")) == null) throw new ApiException("7002", "No such image.");
            return JsonNull.INSTANCE;
        });
    }

    /** Stores a message; sender "user" or "shop"; body is a string (text) or an object (image / location). */
    JsonObject add(String userUuid, String sender, int type, JsonElement body, String msgId) {
        JsonObject m = new JsonObject();
        m.addProperty("_id", "m-" + UUID.randomUUID());
        m.addProperty("user", userUuid);
        m.addProperty("msg_id", msgId == null || msgId.isEmpty() ? "shop-" + UUID.randomUUID() : msgId);
        m.addProperty("message_type", type);
        m.addProperty("created", System.currentTimeMillis());
        m.addProperty("is_read", 0);
        m.add(sender + "_message", body);
        synchronized (d) {
            d.arr("chat_messages").add(m);
        }
        return m;
    }

    /** The user's messages, newest first, created after "after" (ms) and before "before" (0 = no limit). */
    List<JsonObject> messages(String userUuid, long after, long before, int max) {
        List<JsonObject> out = new ArrayList<>();
        synchronized (d) {
            List<JsonObject> all = Data.objects(d.arr("chat_messages"));
            for (int i = all.size() - 1; i >= 0 && out.size() < max; i--) {
                JsonObject m = all.get(i);
                long created = m.get("created").getAsLong();
                if (userUuid.equals(Data.s(m, "user")) && created > after && (before == 0 || created < before)) out.add(m);
            }
        }
        return out;
    }

    /** Marks the messages of one side ("user" or "shop") as read. */
    void markRead(String userUuid, String sender) {
        synchronized (d) {
            for (JsonObject m : Data.objects(d.arr("chat_messages"))) {
                if (userUuid.equals(Data.s(m, "user")) && m.has(sender + "_message")) m.addProperty("is_read", 1);
            }
        }
    }

    /** Deletes one of the user's own messages; false when there is none with that id. */
    boolean delete(String userUuid, String id) {
        synchronized (d) {
            for (JsonObject m : Data.objects(d.arr("chat_messages"))) {
                if (id.equals(Data.s(m, "_id")) && userUuid.equals(Data.s(m, "user")) && m.has("user_message")) {
                    d.arr("chat_messages").remove(m);
                    return true;
                }
            }
        }
        return false;
    }

    /** The message body of a client "image" or "location" event. */
    static JsonObject body(Map<String, Object> data, String... keys) {
        JsonObject o = new JsonObject();
        for (String k : keys) {
            Object v = data.get(k);
            if (v instanceof Number) o.addProperty(k, (Number) v);
            else if (v != null) o.addProperty(k, String.valueOf(v));
        }
        return o;
    }
}
