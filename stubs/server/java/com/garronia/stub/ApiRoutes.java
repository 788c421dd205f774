// Stand-in backend: /api shop, theme, device and member endpoints (login with the salted password hash, sessions,
// registration, profile, password, points), the member QR code and the /images files.
package com.garronia.stub;

import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonNull;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;

import java.awt.image.BufferedImage;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.Path;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.UUID;

public class ApiRoutes {
    static final String A = "/api/";
    /** Uploaded images (profile pictures, chat images), served under /images/. */
    public static final Map<String, byte[]> uploads = new java.util.concurrent.ConcurrentHashMap<>();
    private final StubServer s;
    private final Data d;

    ApiRoutes(StubServer s) {
        this.s = s;
        this.d = s.data;
        s.routes.put(A + "shop", r -> d.out(d.shop()));
        s.routes.put(A + "getTheme", this::theme);
        s.routes.put(A + "setDevice", this::setDevice);
        s.routes.put(A + "login", this::login);
        s.routes.put(A + "userLoginWithFacebook", this::facebook);
        s.routes.put(A + "registerCustomField", this::register);
        s.routes.put(A + "forgotPassword", this::forgot);
        s.routes.put(A + "logout", r -> {
            s.sessions.remove(r.header("Token"));
            return JsonNull.INSTANCE;
        });
        s.routes.put(A + "getUserInfo", r -> {
            JsonObject u = s.needUser(r);
            JsonObject o = user(u, r.header("Token"));
            int orders = 0;
            for (JsonObject x : Data.objects(d.arr("orders"))) if (Data.i(x, "user") == Data.i(u, "id")) orders++;
            o.addProperty("total_order", orders);
            return o;
        });
        s.routes.put(A + "editProfileCustomField", r -> {
            JsonObject u = s.needUser(r);
            fill(u, r);
            return user(u, r.header("Token"));
        });
        s.routes.put(A + "changePassword", this::changePassword);
        s.routes.put(A + "changeUserProfile", this::changePicture);
        s.routes.put(A + "getPoint", this::getPoint);
        s.routes.put(A + "redeemPoint", this::redeemPoint);
        s.routes.put(A + "getPointHistory", r -> {
            JsonObject u = s.needUser(r);
            List<JsonObject> list = new ArrayList<>();
            for (JsonObject h : Data.objects(d.arr("point_history"))) if (Data.i(h, "user") == Data.i(u, "id")) list.add(h);
            Collections.reverse(list);
            return d.out(Data.page(list, r.pInt("page", 1) - 1, 10)); // pages from 1, as the app counts them
        });
        s.routes.put(A + "getPointHistoryRedemptionInfo", r -> {
            s.needUser(r);
            JsonObject h = d.find("point_history", r.p("uuid"));
            JsonObject item = h == null ? null : d.find("point_items", Data.s(h, "ref_item"));
            return item == null ? JsonNull.INSTANCE : d.out(item);
        });
        manager("searchByPreviewCode", r -> !r.p("preview_code").isEmpty() && r.p("preview_code").equals(Data.s(d.shop(), "preview_code")), "4010", "No app has this preview code.");
        manager("loginToShop", r -> Data.findIn(d.arr("managers"), "email", r.p("email").trim()) != null
                && Data.s(Data.findIn(d.arr("managers"), "email", r.p("email").trim()), "password_sha1").equalsIgnoreCase(r.p("password_sha1")),
                "4011", "Invalid e-mail or password.");
        manager("loginWithFacebook", r -> !r.p("fb_id").isEmpty() && Data.findIn(d.arr("managers"), "fb_id", r.p("fb_id")) != null,
                "9003", "This Facebook account is not registered.");
        s.raws.put("/images/", this::image);
        s.raws.put(A + "getUserQRCode/", this::qrCode);
    }

    /** A manager-app call POST /api/<name>/<token> (no Authorization): data = the shop record with its api_key. */
    private void manager(String name, java.util.function.Predicate<Req> ok, String code, String detail) {
        s.open.add(A + name + "/*");
        s.routes.put(A + name + "/*", r -> {
            if (!ok.test(r)) throw new ApiException(code, detail);
            return d.out(d.shop());
        });
    }

    // ---- shop and theme ----

    private JsonElement theme(Req r) {
        JsonObject out = new JsonObject();
        out.add("spec", d.out(d.root.get("theme")));
        out.add("spec_tab", tabs("spec_tab"));
        JsonElement more = d.root.get("spec_more");
        if (more != null && more.isJsonObject()) {
            JsonObject groups = new JsonObject();
            for (Map.Entry<String, JsonElement> e : more.getAsJsonObject().entrySet()) groups.add(e.getKey(), tabs(e.getValue().getAsJsonArray()));
            out.add("spec_more", groups);
        } else {
            out.add("spec_more", tabs("spec_more"));
        }
        out.add("member_menu", tabs("member_menu"));
        return out;
    }

    private JsonArray tabs(String name) {
        return tabs(d.arr(name));
    }

    /** Menu items as TabItem.create reads them: the "icon" picture becomes inactive_image/active_image URLs. */
    private JsonArray tabs(JsonArray items) {
        JsonArray a = new JsonArray();
        for (JsonObject t : Data.objects(items)) {
            JsonObject o = d.out(t).getAsJsonObject();
            o.addProperty("shop", Data.i(d.shop(), "id"));
            if (!o.has("tab_modify")) o.addProperty("tab_modify", Data.s(d.root.getAsJsonObject("theme").getAsJsonObject("tab"), "modify"));
            String icon = Data.s(t, "icon");
            if (!icon.isEmpty()) {
                JsonObject img = new JsonObject();
                for (String k : new String[]{"square120", "retina", "normal", "square90"}) img.addProperty(k, d.base + "/images/" + icon + ".png");
                o.add("inactive_image", img);
                o.add("active_image", img);
                if (!o.has("tab_active_icon_image")) o.addProperty("tab_active_icon_image", Data.s(t, "tab_inactive_icon_image"));
            }
            o.remove("icon");
            a.add(o);
        }
        return a;
    }

    private JsonElement setDevice(Req r) throws ApiException {
        if (r.p("device_token").isEmpty()) throw new ApiException("1002", "device_token is required.");
        s.devices.put(r.p("device_token"), new HashMap<>(r.params));
        return JsonNull.INSTANCE;
    }

    // ---- member ----

    /** The user as the app reads it (no password), with the session token. */
    JsonObject user(JsonObject u, String token) {
        JsonObject o = d.out(u).getAsJsonObject();
        o.remove("password");
        o.remove("used_codes");
        JsonObject session = new JsonObject();
        session.addProperty("session_token", token);
        o.add("session", session);
        return o;
    }

    private JsonElement login(Req r) throws ApiException {
        JsonObject u = d.findBy("users", "email", r.p("email").trim());
        if (u == null || !Data.s(u, "password").equalsIgnoreCase(r.p("password"))) {
            throw new ApiException("2001", "Invalid e-mail or password.");
        }
        if (Data.i(u, "status") != 1) throw new ApiException("2004", "This account is suspended.");
        u.addProperty("last_login", now());
        return user(u, s.newSession(u));
    }

    private JsonElement facebook(Req r) {
        JsonObject u = r.p("fb_id").isEmpty() ? null : d.findBy("users", "fb_id", r.p("fb_id"));
        if (u == null) return JsonNull.INSTANCE; // not registered: the app opens the sign-up form
        u.addProperty("last_login", now());
        return user(u, s.newSession(u));
    }

    private JsonElement register(Req r) throws ApiException {
        String email = r.p("email").trim();
        if (email.isEmpty() || !email.contains("@")) throw new ApiException("2005", "A valid e-mail is required.");
        if (d.findBy("users", "email", email) != null) throw new ApiException("2002", "This e-mail is already registered.");
        if (r.p("password").isEmpty() && r.p("fb_id").isEmpty()) throw new ApiException("2006", "A password is required.");
        JsonObject u = new JsonObject();
        int id = d.nextId("users");
        u.addProperty("id", id);
        u.addProperty("uuid", "user-" + UUID.randomUUID());
        u.addProperty("code", String.format("M%04d", id));
        u.addProperty("email", email);
        u.addProperty("password", r.p("password"));
        u.addProperty("fb_id", r.p("fb_id"));
        u.addProperty("point", 0);
        u.addProperty("status", 1);
        u.addProperty("created", now());
        u.addProperty("last_login", now());
        u.addProperty("image", "@user");
        u.addProperty("fields", "{}");
        fill(u, r);
        d.arr("users").add(u);
        return user(u, s.newSession(u));
    }

    /** Profile fields from a register/edit form; the shop's custom member_fields go into the "fields" JSON text. */
    private void fill(JsonObject u, Req r) {
        for (String k : new String[]{"name", "lastname", "telephone", "sex", "dob"}) {
            if (r.params.containsKey(k)) u.addProperty(k, r.p(k));
        }
        JsonObject fields = Data.s(u, "fields").isEmpty() ? new JsonObject() : JsonParser.parseString(Data.s(u, "fields")).getAsJsonObject();
        JsonArray defs = JsonParser.parseString(Data.s(d.shop(), "member_fields")).getAsJsonArray();
        for (JsonObject f : Data.objects(defs)) {
            String k = Data.s(f, "key");
            if (r.params.containsKey(k)) fields.addProperty(k, r.p(k));
        }
        u.addProperty("fields", fields.toString());
    }

    private JsonElement forgot(Req r) throws ApiException {
        if (d.findBy("users", "email", r.p("email").trim()) == null) throw new ApiException("2003", "No member has this e-mail.");
        return JsonNull.INSTANCE;
    }

    private JsonElement changePassword(Req r) throws ApiException {
        JsonObject u = s.needUser(r);
        if (!Data.s(u, "password").equalsIgnoreCase(r.p("old_password"))) throw new ApiException("2007", "The old password is wrong.");
        if (r.p("new_password").isEmpty() || !r.p("new_password").equals(r.p("conf_password"))) {
            throw new ApiException("2008", "The new passwords do not match.");
        }
        u.addProperty("password", r.p("new_password"));
        return user(u, r.header("Token"));
    }

    private JsonElement changePicture(Req r) throws ApiException {
        JsonObject u = s.needUser(r);
        byte[] img = r.files.get("profile_image");
        if (img == null || img.length == 0) throw new ApiException("2009", "profile_image is required.");
        String name = "profile-" + Data.i(u, "id") + "-" + System.currentTimeMillis() + ".jpg";
        uploads.put(name, img);
        u.addProperty("image", "@" + name);
        return user(u, r.header("Token"));
    }

    // ---- points ----

    private JsonElement getPoint(Req r) throws ApiException {
        JsonObject u = s.needUser(r);
        JsonObject code = d.findBy("point_codes", "code", r.p("code").trim());
        if (code == null) throw new ApiException("3002", "This code is not valid.");
        JsonArray used = u.has("used_codes") ? u.getAsJsonArray("used_codes") : new JsonArray();
        for (JsonElement e : used) if (e.getAsString().equals(Data.s(code, "code"))) throw new ApiException("3003", "You have used this code already.");
        used.add(Data.s(code, "code"));
        u.add("used_codes", used);
        addPoints(u, Data.i(code, "point"), "Code " + Data.s(code, "code"), 0);
        return user(u, r.header("Token"));
    }

    private JsonElement redeemPoint(Req r) throws ApiException {
        JsonObject u = s.needUser(r);
        JsonObject item = d.find("point_items", r.p("point_item"));
        if (item == null || Data.i(item, "status") != 1) throw new ApiException("3004", "No such reward.");
        if (!ContentRoutes.inDates(item)) throw new ApiException("3006", "This reward is not valid today.");
        // a scan-use reward needs the shop's redeem code (the code shown at the counter, as for coupons)
        if (Data.i(item, "is_scan_use") == 1 && !r.p("code").trim().equals(Data.s(d.shop(), "coupon_passcode"))) {
            throw new ApiException("3005", "The redeem code is wrong.");
        }
        int cost = Data.i(item, "point");
        if (Data.i(u, "point") < cost) throw new ApiException("3001", "You do not have enough points.");
        addPoints(u, -cost, "Redeemed " + Data.s(item, "name"), Data.i(item, "id"));
        return user(u, r.header("Token"));
    }

    /** Changes the user's balance and writes a point_history row. */
    void addPoints(JsonObject u, int points, String note, int refItem) {
        u.addProperty("point", Data.i(u, "point") + points);
        JsonObject h = new JsonObject();
        h.addProperty("id", d.nextId("point_history"));
        h.addProperty("uuid", "ph-" + UUID.randomUUID());
        h.addProperty("user", Data.i(u, "id"));
        h.addProperty("point", points);
        h.addProperty("note", note);
        h.addProperty("ref_item", refItem);
        h.addProperty("created", now());
        d.arr("point_history").add(h);
    }

    static String now() {
        return new SimpleDateFormat("yyyy-MM-dd HH:mm:ss").format(new Date());
    }

    // ---- raw: images and QR code ----

    private void image(Req r) throws IOException {
        String name = r.path.substring("/images/".length());
        byte[] body = uploads.get(name);
        Path f = s.imageDir.resolve(name).normalize();
        if (body == null && f.startsWith(s.imageDir) && Files.isRegularFile(f)) body = Files.readAllBytes(f);
        if (body == null) {
            StubServer.send(r.ex, 404, "text/plain", "not found".getBytes());
            return;
        }
        StubServer.send(r.ex, 200, name.endsWith(".png") ? "image/png" : "image/jpeg", body);
    }

    /** GET /api/getUserQRCode/{apiKey}/{token}: a PNG QR code of the member code. */
    private void qrCode(Req r) throws IOException {
        String[] parts = r.path.substring((A + "getUserQRCode/").length()).split("/");
        JsonObject u = parts.length == 2 && parts[0].equals(Data.s(d.shop(), "api_key")) ? s.userByToken(parts[1]) : null;
        if (u == null) {
            StubServer.send(r.ex, 403, "text/plain", "unknown key or token".getBytes());
            return;
        }
        try {
            com.google.zxing.common.BitMatrix m = new com.google.zxing.qrcode.QRCodeWriter()
                    .encode(Data.s(u, "code"), com.google.zxing.BarcodeFormat.QR_CODE, 240, 240);
            BufferedImage img = new BufferedImage(m.getWidth(), m.getHeight(), BufferedImage.TYPE_INT_RGB);
            for (int y = 0; y < m.getHeight(); y++) {
                for (int x = 0; x < m.getWidth(); x++) img.setRGB(x, y, m.get(x, y) ? 0x000000 : 0xFFFFFF);
            }
            ByteArrayOutputStream out = new ByteArrayOutputStream();
            javax.imageio.ImageIO.write(img, "png", out);
            StubServer.send(r.ex, 200, "image/png", out.toByteArray());
        } catch (com.google.zxing.WriterException e) {
            StubServer.send(r.ex, 500, "text/plain", e.toString().getBytes());
        }
    }
}
