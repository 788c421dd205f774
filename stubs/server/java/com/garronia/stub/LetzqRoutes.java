// Stand-in backend: /letzq endpoints (branches, queue types, taking and cancelling queue tickets, the user's active
// ticket) and the queue state per branch queue type that the LetzQ socket server (SocketServers) reports.
package com.garronia.stub;

import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonNull;
import com.google.gson.JsonObject;

import java.util.UUID;

/**
 * Per branch queue type a summary {_id, current, maximum, cancelled, finished}; tickets {_id, branch_queue_type,
 * number, user, status: waiting | called | cancelled | finished}. Taking a ticket raises maximum; the shop side
 * (StubServer.letzqCallNext) finishes the ticket being served and calls the next waiting number.
 */
public class LetzqRoutes {
    static final String L = "/letzq/";
    private final StubServer s;
    private final Data d;

    LetzqRoutes(StubServer s) {
        this.s = s;
        this.d = s.data;
        s.routes.put(L + "getBranchByUUID", r -> {
            JsonObject b = Data.find(q().getAsJsonArray("branches"), r.p("uuid"));
            if (b == null) throw new ApiException("6004", "No such branch.");
            return d.out(b);
        });
        s.routes.put(L + "getBranchByUUIDs", r -> {
            JsonArray a = new JsonArray();
            for (String u : r.list("uuids")) {
                JsonObject b = Data.find(q().getAsJsonArray("branches"), u);
                if (b != null) a.add(d.out(b));
            }
            return a;
        });
        s.routes.put(L + "getQueueTypes", r -> {
            JsonArray a = new JsonArray();
            for (JsonObject t : Data.objects(q().getAsJsonArray("queue_types"))) if (Data.s(t, "branch").equals(r.p("branch"))) a.add(d.out(t));
            return a;
        });
        s.routes.put(L + "getCurrentActiveQueueForUser", r -> {
            JsonObject t = activeTicket(r.p("user"));
            if (t == null) return JsonNull.INSTANCE;
            JsonObject type = queueType(Data.s(t, "branch_queue_type"));
            JsonObject out = new JsonObject();
            out.add("branch", d.out(Data.find(q().getAsJsonArray("branches"), Data.s(type, "branch"))));
            out.add("queue_type", d.out(type));
            out.add("active_queue", ticketView(t));
            return out;
        });
        s.routes.put(L + "getQueue", this::take);
        s.routes.put(L + "cancelQueue", this::cancel);
    }

    private JsonObject q() {
        return d.root.getAsJsonObject("letzq");
    }

    JsonObject queueType(String branchQueueType) {
        return Data.findIn(q().getAsJsonArray("queue_types"), "branch_queue_type", branchQueueType);
    }

    /** The summary of a branch queue type (created at 0/0 on first use). */
    JsonObject summary(String bqt) {
        if (!q().has("summaries")) q().add("summaries", new JsonObject());
        JsonObject all = q().getAsJsonObject("summaries");
        if (!all.has(bqt)) {
            JsonObject sum = new JsonObject();
            sum.addProperty("_id", "summary-" + bqt);
            for (String k : new String[]{"current", "maximum", "cancelled", "finished"}) sum.addProperty(k, 0);
            all.add(bqt, sum);
        }
        return all.getAsJsonObject(bqt);
    }

    JsonArray tickets() {
        if (!q().has("tickets")) q().add("tickets", new JsonArray());
        return q().getAsJsonArray("tickets");
    }

    JsonObject activeTicket(String user) {
        for (JsonObject t : Data.objects(tickets())) {
            String st = Data.s(t, "status");
            if (Data.s(t, "user").equals(user) && (st.equals("waiting") || st.equals("called"))) return t;
        }
        return null;
    }

    JsonObject ticketView(JsonObject t) {
        JsonObject sum = summary(Data.s(t, "branch_queue_type"));
        JsonObject o = new JsonObject();
        o.addProperty("queue_number", Data.i(t, "number"));
        o.addProperty("current", Data.i(sum, "current"));
        o.addProperty("maximum", Data.i(sum, "maximum"));
        o.addProperty("queue_id", Data.s(sum, "_id"));
        o.addProperty("transaction_id", Data.s(t, "_id"));
        return o;
    }

    private JsonObject checked(Req r) throws ApiException {
        if (!"GARRONIA".equals(r.p("user_third_party")) || r.p("user").isEmpty()) throw new ApiException("6001", "Please log in first.");
        JsonObject type = queueType(r.p("branch_queue_type"));
        if (type == null || !Data.s(type, "branch").equals(r.p("branch")) || !Data.s(type, "queue_type").equals(r.p("queue_type"))) {
            throw new ApiException("6002", "No such queue.");
        }
        return type;
    }

    private JsonElement take(Req r) throws ApiException {
        checked(r);
        JsonObject t = activeTicket(r.p("user"));
        if (t != null) {
            if (!Data.s(t, "branch_queue_type").equals(r.p("branch_queue_type"))) throw new ApiException("6003", "You already have a queue ticket.");
            return ticketView(t);
        }
        JsonObject sum = summary(r.p("branch_queue_type"));
        sum.addProperty("maximum", Data.i(sum, "maximum") + 1);
        t = new JsonObject();
        t.addProperty("_id", "ticket-" + UUID.randomUUID());
        t.addProperty("branch_queue_type", r.p("branch_queue_type"));
        t.addProperty("number", Data.i(sum, "maximum"));
        t.addProperty("user", r.p("user"));
        t.addProperty("status", "waiting");
        tickets().add(t);
        s.letzqEvent(r.p("branch_queue_type"), "print_queue", counts(sum, "current", "maximum"));
        return ticketView(t);
    }

    private JsonElement cancel(Req r) throws ApiException {
        checked(r);
        JsonObject t = activeTicket(r.p("user"));
        if (t == null || Data.i(t, "number") != r.pInt("queue_number", -1) || !Data.s(t, "branch_queue_type").equals(r.p("branch_queue_type"))) {
            throw new ApiException("6005", "You have no such queue ticket.");
        }
        if (Data.s(t, "status").equals("called")) throw new ApiException("6006", "Your number has been called already.");
        t.addProperty("status", "cancelled");
        JsonObject sum = summary(r.p("branch_queue_type"));
        sum.addProperty("cancelled", Data.i(sum, "cancelled") + 1);
        return counts(sum, "current", "maximum");
    }

    static JsonObject counts(JsonObject sum, String... keys) {
        JsonObject o = new JsonObject();
        for (String k : keys) o.addProperty(k, Data.i(sum, k));
        return o;
    }

    /** Shop side: finishes the ticket being served (finish_queue) and calls the next waiting number (call_queue). */
    void callNext(String bqt) {
        JsonObject sum = summary(bqt);
        for (JsonObject t : Data.objects(tickets())) {
            if (Data.s(t, "branch_queue_type").equals(bqt) && Data.s(t, "status").equals("called")) {
                t.addProperty("status", "finished");
                sum.addProperty("finished", Data.i(sum, "finished") + 1);
                JsonObject ev = new JsonObject();
                ev.add("summary", counts(sum, "current", "maximum"));
                ev.getAsJsonObject("summary").addProperty("_id", Data.s(sum, "_id"));
                JsonObject tr = new JsonObject();
                tr.addProperty("_id", Data.s(t, "_id"));
                ev.add("transaction", tr);
                s.letzqEvent(bqt, "finish_queue", ev);
            }
        }
        for (JsonObject t : Data.objects(tickets())) {
            if (Data.s(t, "branch_queue_type").equals(bqt) && Data.s(t, "status").equals("waiting")) {
                t.addProperty("status", "called");
                sum.addProperty("current", Data.i(t, "number"));
                JsonObject ev = new JsonObject();
                ev.addProperty("number", Data.i(t, "number"));
                ev.addProperty("maximum_queue", Data.i(sum, "maximum"));
                s.letzqEvent(bqt, "call_queue", ev);
                return;
            }
        }
    }
}
