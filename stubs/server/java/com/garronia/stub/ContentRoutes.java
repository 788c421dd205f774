// Stand-in backend: /api content endpoints (news, information, events, ebooks, gallery, posters, locations, products,
// contact, point items, videos, radio, live stream, notifications, coupons): lists by category with paging, lookups, search.
package com.garronia.stub;

import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonNull;
import com.google.gson.JsonObject;

import java.util.ArrayList;
import java.util.List;
import java.util.UUID;

public class ContentRoutes {
    static final String A = "/api/";
    static final int PAGE = 10;
    private final StubServer s;
    private final Data d;

    ContentRoutes(StubServer s) {
        this.s = s;
        this.d = s.data;
        // list path, collection, category field, category collection, by-id path, by-id param, category path prefix
        kind("news", "news", "category", "news_categories", "newsByID", "news", "newsCategory");
        kind("product", "products", "category", "product_categories", "productByID", "product", "category");
        kind("information", "information", "category", "info_categories", "informationByID", "information", "infoCategory");
        kind("event", "events", "category", "event_categories", "eventByID", "event", "eventCategory");
        kind("ebook", "ebooks", "category", "ebook_categories", "ebookByID", "ebook", "ebookCategory");
        kind("gallery", "gallery", "gallery_category", "gallery_categories", null, null, "galleryCategory");
        kind("location", "locations", "category", "location_categories", null, null, "locationCategory");
        kind("getContactUs", "contacts", "category", "contact_categories", null, null, "contactUsCategory");
        kind("pointItem", "point_items", "category", "point_item_categories", "pointItemByID", "point_item", "pointItemCategory");
        kind("radioStation", "radio_stations", "radio_category", "radio_categories", "radioStationByID", "radio", "radioCategory");
        kind("getVideo", "videos", "category", "video_categories", null, null, "videoCategory");
        byId("posterByID", "posters", "poster");
        flagged("bestSellerProduct", "best_seller");
        flagged("newArrivalProduct", "new_arrival");
        flagged("recommendProduct", "recommend");
        search("searchProduct", "products");
        search("searchInfo", "information");
        s.routes.put(A + "scanToGetInformation", r -> {
            String q = r.p("qrcode_content").trim();
            for (JsonObject p : Data.objects(d.arr("products"))) {
                if (q.equals(Data.s(p, "qrcode")) || q.equals(Data.s(p, "code")) || q.equals(Data.s(p, "uuid"))) return item(p);
            }
            throw new ApiException("4004", "Nothing is linked to this code.");
        });
        s.routes.put(A + "getLiveStream", r -> d.out(d.root.get("live_stream")));
        s.routes.put(A + "getNotificationHistory", r -> items(Data.page(Data.objects(d.arr("notifications")), r.pInt("page", 0), PAGE)));
        s.routes.put(A + "coupon", r -> {
            List<JsonObject> out = new ArrayList<>();
            for (JsonObject c : Data.objects(d.arr("coupons"))) if (Data.i(c, "status") == 1 && inDates(c) && received(c) < Data.i(c, "quantity")) out.add(c);
            return couponList(out);
        });
        s.routes.put(A + "couponByID", this::couponById);
        s.routes.put(A + "myCoupon", this::myCoupons);
        s.routes.put(A + "receiveCoupon", this::receiveCoupon);
        s.routes.put(A + "useCoupon", this::useCoupon);
        s.raws.put("/youtube/v3/", this::youtube);
        s.raws.put("/radio/", r -> StubServer.send(r.ex, 200, "audio/wav", tone()));
        s.raws.put("/files/", r -> StubServer.send(r.ex, 200, "application/pdf", // an e-book: a one-page placeholder PDF
                ("%PDF-1.4\n1 0 obj<</Type/Catalog/Pages 2 0 R>>endobj 2 0 obj<</Type/Pages/Kids[3 0 R]/Count 1>>endobj\n"
                        + "3 0 obj<</Type/Page/Parent 2 0 R/MediaBox[0 0 200 200]>>endobj\ntrailer<</Root 1 0 R>>\n%%EOF\n")
                        .getBytes(java.nio.charset.StandardCharsets.US_ASCII)));
        s.raws.put("/website", r -> StubServer.send(r.ex, 200, "text/html; charset=utf-8",
                ("<html><body><h1>" + Data.s(d.shop(), "name") + "</h1><p>" + Data.s(d.shop(), "detail") + "</p></body></html>")
                        .getBytes(java.nio.charset.StandardCharsets.UTF_8)));
    }

    /** A YouTube Data API v3 stand-in (channels, playlists, playlistItems) over data.youtube; pages of maxResults (default 5), pageToken "page-<offset>". */
    private void youtube(Req r) throws java.io.IOException {
        JsonObject y = d.root.getAsJsonObject("youtube");
        JsonObject out = new JsonObject();
        JsonArray items = new JsonArray();
        // Only channels, playlists and playlistItems are recognised, and neither the API key nor
        // the part parameter is checked, whereas the real YouTube Data API v3 rejects a request
        // that lacks part or has no valid key.
        String what = r.path.substring("/youtube/v3/".length());
        if (what.equals("channels")) {
            boolean hit = r.p("forUsername").equals(Data.s(y, "username"));
            JsonObject info = new JsonObject();
            info.addProperty("totalResults", hit ? 1 : 0);
            out.add("pageInfo", info);
            if (hit) {
                JsonObject ch = new JsonObject();
                ch.addProperty("id", Data.s(y, "channel"));
                items.add(ch);
            }
        } else if (what.equals("playlists") && r.p("channelId").equals(Data.s(y, "channel"))) {
            for (JsonObject p : Data.objects(y.getAsJsonArray("playlists"))) {
                JsonObject it = new JsonObject();
                it.addProperty("id", Data.s(p, "id"));
                it.add("snippet", snippet(p, "banner"));
                items.add(it);
            }
        } else if (what.equals("playlistItems")) {
            JsonObject p = Data.find(y.getAsJsonArray("playlists"), r.p("playlistId"));
            for (JsonObject v : p == null ? new ArrayList<JsonObject>() : Data.objects(p.getAsJsonArray("items"))) {
                JsonObject it = new JsonObject();
                it.addProperty("id", Data.s(p, "id") + "-" + Data.s(v, "videoId"));
                JsonObject sn = snippet(v, "news1");
                JsonObject res = new JsonObject();
                res.addProperty("kind", "youtube#video");
                res.addProperty("videoId", Data.s(v, "videoId"));
                sn.add("resourceId", res);
                sn.addProperty("publishedAt", Data.s(v, "publishedAt"));
                it.add("snippet", sn);
                items.add(it);
            }
        }
        // Page tokens here are plain offsets such as page-10, parsed as numbers, where the real
        // API hands out opaque tokens; maxResults is also not capped here, while the real API
        // allows only 0 to 50.
        int from = r.p("pageToken").startsWith("page-") ? Integer.parseInt(r.p("pageToken").substring(5)) : 0;
        int size = r.pInt("maxResults", 5);
        JsonArray page = new JsonArray();
        for (int i = from; i < Math.min(items.size(), from + size); i++) page.add(items.get(i));
        if (from + size < items.size()) out.addProperty("nextPageToken", "page-" + (from + size));
        out.add("items", page);
        StubServer.send(r.ex, 200, "application/json; charset=utf-8", out.toString().getBytes(java.nio.charset.StandardCharsets.UTF_8));
    }

    /** The radio stations' stream: one second of a 440 Hz tone, 8 kHz 16-bit mono WAV. */
    static byte[] tone() {
        int n = 8000;
        java.nio.ByteBuffer b = java.nio.ByteBuffer.allocate(44 + 2 * n).order(java.nio.ByteOrder.LITTLE_ENDIAN);
        b.put("RIFF".getBytes()).putInt(36 + 2 * n).put("WAVEfmt ".getBytes()).putInt(16).putShort((short) 1).putShort((short) 1)
                .putInt(8000).putInt(16000).putShort((short) 2).putShort((short) 16).put("data".getBytes()).putInt(2 * n);
        for (int i = 0; i < n; i++) b.putShort((short) (8000 * Math.sin(2 * Math.PI * 440 * i / 8000)));
        return b.array();
    }

    private JsonObject snippet(JsonObject o, String picture) {
        JsonObject sn = new JsonObject();
        sn.addProperty("title", Data.s(o, "title"));
        sn.addProperty("description", Data.s(o, "description"));
        JsonObject th = new JsonObject();
        for (String k : new String[]{"default", "medium", "high"}) {
            JsonObject u = new JsonObject();
            u.addProperty("url", d.base + "/images/" + picture + ".png");
            th.add(k, u);
        }
        sn.add("thumbnails", th);
        return sn;
    }

    private void kind(String list, String coll, String field, String catColl, String byId, String idParam, String cat) {
        s.routes.put(A + list, r -> {
            List<JsonObject> all = d.inCategory(coll, field, catColl, r.p("category"));
            return items(r.params.containsKey("page") ? Data.page(all, r.pInt("page", 0), PAGE) : all);
        });
        if (byId != null) byId(byId, coll, idParam);
        s.routes.put(A + cat + "ByUUID", r -> {
            JsonObject c = d.find(catColl, r.p("category"));
            if (c == null) throw new ApiException("4004", "No such category.");
            return category(c, coll, field);
        });
        s.routes.put(A + cat + "ByIDs", r -> {
            JsonArray a = new JsonArray();
            for (JsonObject c : d.categories(catColl, r.list("ids"))) a.add(category(c, coll, field));
            return a;
        });
    }

    private void byId(String path, String coll, String param) {
        s.routes.put(A + path, r -> {
            JsonObject o = d.find(coll, r.p(param));
            if (o == null) throw new ApiException("4004", "This item is no longer available.");
            return item(o);
        });
    }

    private void flagged(String path, String flag) {
        s.routes.put(A + path, r -> {
            List<JsonObject> out = new ArrayList<>();
            for (JsonObject p : Data.objects(d.arr("products"))) if (Data.i(p, flag) == 1) out.add(p);
            return items(Data.page(out, r.pInt("page", 0), PAGE));
        });
    }

    private void search(String path, String coll) {
        s.routes.put(A + path, r -> {
            String q = r.p("search").trim().toLowerCase();
            List<JsonObject> out = new ArrayList<>();
            for (JsonObject o : Data.objects(d.arr(coll))) {
                if ((Data.s(o, "name") + " " + Data.s(o, "detail") + " " + Data.s(o, "code")).toLowerCase().contains(q)) out.add(o);
            }
            return items(Data.page(out, r.pInt("page", 0), PAGE));
        });
    }

    JsonObject item(JsonObject o) {
        JsonObject out = d.out(o).getAsJsonObject();
        out.addProperty("shop", Data.i(d.shop(), "id"));
        return d.arr("products").contains(o) ? product(out) : out;
    }

    /** A product as the app reads it: "stock" 2 = limited to "quantity" (the number in stock), 0 = out of stock. */
    static JsonObject product(JsonObject out) {
        int n = Data.i(out, "stock");
        out.addProperty("quantity", n);
        out.addProperty("stock", n > 0 ? 2 : 0);
        return out;
    }

    JsonArray items(List<JsonObject> list) {
        JsonArray a = new JsonArray();
        for (JsonObject o : list) a.add(item(o));
        return a;
    }

    /** A category with "item" = the number of its items. */
    private JsonObject category(JsonObject c, String coll, String field) {
        JsonObject out = item(c);
        out.addProperty("item", d.inCategory(coll, field, null, null).stream().filter(o -> Data.s(o, field).equals(Data.s(c, "id"))).count());
        return out;
    }

    // ---- coupons ----

    /** Today is within the coupon's date_use_start..date_use_expire ("yyyy-MM-dd"). */
    static boolean inDates(JsonObject c) {
        String today = ApiRoutes.now().substring(0, 10);
        return today.compareTo(Data.s(c, "date_use_start")) >= 0 && today.compareTo(Data.s(c, "date_use_expire")) <= 0;
    }

    private int received(JsonObject coupon) {
        int n = 0;
        for (JsonObject uc : Data.objects(d.arr("user_coupons"))) if (Data.i(uc, "coupon") == Data.i(coupon, "id")) n++;
        return n;
    }

    private JsonArray couponList(List<JsonObject> list) {
        JsonArray a = new JsonArray();
        for (JsonObject c : list) {
            JsonObject o = item(c);
            o.addProperty("used", received(c));
            a.add(o);
        }
        return a;
    }

    /** A received coupon: the coupon's fields, with the user-coupon's id, uuid, status, dates and transaction code. */
    private JsonObject userCoupon(JsonObject uc) {
        JsonObject c = d.find("coupons", Data.s(uc, "coupon"));
        JsonObject o = item(c);
        o.addProperty("used", received(c));
        for (String k : new String[]{"id", "uuid", "status", "received_date", "used_date", "transaction_code", "message"}) {
            if (uc.has(k)) o.add(k, uc.get(k));
        }
        return o;
    }

    private JsonObject couponUser(Req r) throws ApiException {
        JsonObject u = s.user(r);
        if (u == null) throw new ApiException("3500", "Please log in as a member first.");
        return u;
    }

    private JsonElement couponById(Req r) throws ApiException {
        JsonObject uc = d.find("user_coupons", r.p("coupon"));
        if (uc != null && uc.get("uuid").getAsString().equals(r.p("coupon"))) return userCoupon(uc);
        JsonObject c = d.find("coupons", r.p("coupon"));
        if (c == null) throw new ApiException("4004", "This coupon is no longer available.");
        return couponList(java.util.Collections.singletonList(c)).get(0);
    }

    /** status 1 = received and not used yet, 0 = used (history). */
    private JsonElement myCoupons(Req r) throws ApiException {
        JsonObject u = couponUser(r);
        List<JsonObject> out = new ArrayList<>();
        for (JsonObject uc : Data.objects(d.arr("user_coupons"))) {
            if (Data.i(uc, "user") == Data.i(u, "id") && Data.i(uc, "status") == r.pInt("status", 1)) out.add(uc);
        }
        JsonArray a = new JsonArray();
        for (JsonObject uc : Data.page(out, r.pInt("page", 0), PAGE)) a.add(userCoupon(uc));
        return a;
    }

    private JsonElement receiveCoupon(Req r) throws ApiException {
        JsonObject u = couponUser(r);
        JsonObject c = d.findBy("coupons", "code", r.p("code").trim());
        if (c == null || Data.i(c, "status") != 1) throw new ApiException("3502", "This coupon code is not valid.");
        for (JsonObject uc : Data.objects(d.arr("user_coupons"))) {
            if (Data.i(uc, "user") == Data.i(u, "id") && Data.i(uc, "coupon") == Data.i(c, "id")) {
                throw new ApiException("3503", "You have received this coupon already.");
            }
        }
        if (!inDates(c)) throw new ApiException("3507", "This coupon is not valid today.");
        if (received(c) >= Data.i(c, "quantity")) throw new ApiException("3504", "This coupon has run out.");
        JsonObject uc = new JsonObject();
        uc.addProperty("id", d.nextId("user_coupons"));
        uc.addProperty("uuid", "usercoupon-" + UUID.randomUUID());
        uc.addProperty("user", Data.i(u, "id"));
        uc.addProperty("coupon", Data.i(c, "id"));
        uc.addProperty("status", 1);
        uc.addProperty("received_date", ApiRoutes.now());
        d.arr("user_coupons").add(uc);
        return userCoupon(uc);
    }

    /** code = the shop's redeem code (shop.coupon_passcode, shown at the counter); coupon = the received coupon's uuid. */
    private JsonElement useCoupon(Req r) throws ApiException {
        JsonObject u = couponUser(r);
        JsonObject uc = d.find("user_coupons", r.p("coupon"));
        if (uc == null || Data.i(uc, "user") != Data.i(u, "id")) throw new ApiException("3505", "You do not have this coupon.");
        if (Data.i(uc, "status") != 1) throw new ApiException("3506", "This coupon has been used already.");
        if (!inDates(d.find("coupons", Data.s(uc, "coupon")))) throw new ApiException("3507", "This coupon is not valid today.");
        if (!r.p("code").trim().equals(Data.s(d.shop(), "coupon_passcode"))) throw new ApiException("3501", "The redeem code is wrong.");
        uc.addProperty("status", 0);
        uc.addProperty("used_date", ApiRoutes.now());
        uc.addProperty("transaction_code", String.format("TX%06d", Data.i(uc, "id")));
        return userCoupon(uc);
    }
}
