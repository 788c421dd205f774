// Stand-in backend: /shopping endpoints: cart (items, totals, shipping, points), addresses, attentions, orders and
// their states, payments (bank transfer, Omise stand-in), quotations; and /report/quotation.jsp.
package com.garronia.stub;

import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonNull;
import com.google.gson.JsonObject;

import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;

/**
 * Order states (as OrderDetailFragment shows them): 0 waiting for stock check, 1 unpaid, 2 payment rejected,
 * 3 payment being reviewed, 4 preparing shipping, 5 shipped, 6 cancelled, 8 expired, 9 processing payment, 99 ordered.
 * Cart totals: unit price = price_promotion when set, else price; shipping = the chosen choice's cost; point
 * discount = point_redeem / point_rate, at most discount_percent % of subtotal + shipping; the order earns
 * floor(total / 100) * point_value points when it is paid (state 4).
 */
public class ShoppingRoutes {
    static final String S = "/shopping/";
    /** Carts by owner: "user:<id>" for a session, else "device:<device_token>". */
    static final Map<String, JsonObject> carts = new ConcurrentHashMap<>();
    private final StubServer s;
    private final Data d;

    ShoppingRoutes(StubServer s) {
        this.s = s;
        this.d = s.data;
        carts.clear();
        s.routes.put(S + "getCart", r -> cartAnswer(cart(r), null));
        s.routes.put(S + "addToCart", this::addToCart);
        s.routes.put(S + "selectShippingMethod", r -> {
            JsonObject c = cart(r);
            JsonObject m = Data.find(d.arr("shipping_choices"), r.p("shipping_method"));
            if (m == null) m = Data.findIn(d.arr("shipping_choices"), "code", r.p("shipping_method")); // the app sends the code from API version 6
            if (m == null) throw new ApiException("5002", "No such shipping method.");
            c.addProperty("shipping_method", Data.i(m, "id"));
            return cartAnswer(c, null);
        });
        s.routes.put(S + "changeShippingCountry", r -> {
            JsonObject c = cart(r);
            if (d.findBy("shipping_countries", "code", r.p("shipping_country")) == null) throw new ApiException("5003", "We do not ship there.");
            c.addProperty("shipping_country", r.p("shipping_country"));
            return cartAnswer(c, null);
        });
        s.routes.put(S + "redeemPointForCart", this::redeemPoints);
        s.routes.put(S + "checkout", this::checkout);
        s.routes.put(S + "confirmOrder", this::confirmOrder);
        s.routes.put(S + "requestQuotation", this::requestQuotation);
        s.routes.put(S + "getUserAddress", r -> mine("addresses", s.needUser(r)));
        s.routes.put(S + "addUserAddress", r -> add("addresses", r, "name", "email", "telephone", "address", "latitude", "longitude"));
        s.routes.put(S + "deleteUserAddress", r -> delete("addresses", r, "user_address"));
        s.routes.put(S + "getUserAttentionList", r -> mine("attentions", s.needUser(r)));
        s.routes.put(S + "addUserAttention", r -> add("attentions", r, "name", "email", "telephone", "address", "tax_id"));
        s.routes.put(S + "deleteUserAttention", r -> delete("attentions", r, "user_quotation_attention"));
        s.routes.put(S + "getOrderList", r -> {
            JsonObject u = s.needUser(r);
            JsonArray a = new JsonArray();
            List<JsonObject> list = Data.objects(d.arr("orders"));
            for (int i = list.size() - 1; i >= 0; i--) if (Data.i(list.get(i), "user") == Data.i(u, "id")) a.add(order(list.get(i), false));
            return a;
        });
        s.routes.put(S + "getOrderDetail", r -> order(myOrder(r), true));
        s.routes.put(S + "getOrderDetailAndCheckDeviceToken", r -> order(myOrder(r), true));
        s.routes.put(S + "cancelOrder", r -> {
            JsonObject o = myOrder(r);
            int st = Data.i(o, "status");
            if (st != 0 && st != 1 && st != 2) throw new ApiException("5010", "This order can no longer be cancelled.");
            setStatus(o, 6);
            return order(o, true);
        });
        s.routes.put(S + "cancelPayment", r -> {
            JsonObject o = myOrder(r);
            if (Data.i(o, "status") != 3) throw new ApiException("5011", "There is no payment to cancel.");
            o.remove("payment");
            setStatus(o, 1);
            return order(o, true);
        });
        s.routes.put(S + "confirmPayment", this::confirmPayment);
        s.routes.put(S + "payWithOmise", r -> {
            JsonObject o = unpaid(myOrder(r));
            if (r.p("card_token").isEmpty()) throw new ApiException("5013", "card_token is required.");
            return order(o, true); // the card service is not here: the order stays unpaid
        });
        s.routes.put(S + "chargeWith3DCreditCardByOmise", r -> charge(r, "card_token"));
        s.routes.put(S + "chargeWithInternetBankingByOmise", r -> charge(r, "ib_parameter"));
        s.routes.put(S + "checkStockReorderItems", r -> {
            JsonObject o = myOrder(r, "order");
            JsonArray all = new JsonArray(); // every line with its product's current stock
            for (JsonObject line : Data.objects(o.getAsJsonArray("items"))) all.add(line(line));
            return all;
        });
        s.routes.put(S + "reorderItems", r -> {
            JsonObject o = myOrder(r, "order");
            JsonObject c = cart(r);
            for (JsonObject line : Data.objects(o.getAsJsonArray("items"))) {
                JsonObject p = d.find("products", Data.s(line, "product"));
                if (p != null && Data.i(p, "stock") > 0) setQuantity(c, p, Math.min(Data.i(p, "stock"), Data.i(line, "quantity")), true);
            }
            return cartAnswer(c, null);
        });
        s.routes.put(S + "getHowToPayment", r -> new com.google.gson.JsonPrimitive(Data.s(d.shop(), "howto_payment")));
        s.routes.put(S + "getAdditionalPaymentMethod", r -> { // the Omise internet-banking methods (the app lists each as one)
            List<JsonObject> ib = new ArrayList<>();
            for (JsonObject m : Data.objects(d.arr("payment_methods"))) if (Data.i(m, "internet_banking_omise") == 1) ib.add(m);
            return d.out(ib);
        });
        s.routes.put(S + "getShoppingBank", r -> d.out(d.arr("banks")));
        s.routes.put(S + "getQuotationList", r -> {
            JsonObject u = s.needUser(r);
            JsonArray a = new JsonArray();
            List<JsonObject> list = Data.objects(d.arr("quotations"));
            for (int i = list.size() - 1; i >= 0; i--) if (Data.i(list.get(i), "user") == Data.i(u, "id")) a.add(quotation(list.get(i), false));
            return a;
        });
        s.routes.put(S + "getQuotationDetail", r -> {
            JsonObject u = s.needUser(r);
            JsonObject q = d.find("quotations", r.p("quotation_id"));
            if (q == null || Data.i(q, "user") != Data.i(u, "id")) throw new ApiException("5020", "No such quotation.");
            return quotation(q, true);
        });
        s.raws.put("/report/quotation.jsp", this::report);
        // Payment pages of services that are not here: they answer unpaid and never change the order.
        s.raws.put("/payment/omise/complete", r -> unpaidPage(r, "Online payment is not available here.", "about:blank"));
        s.raws.put("/paypal_payment_url", r -> unpaidPage(r, "PayPal is not available here.", "https://www.paypal.com/webapps/hermes/undefined"));
    }

    // ---- cart ----

    /** The cart of the request's owner (created empty on first use); a user's takes in the items of the device's cart. */
    JsonObject cart(Req r) {
        JsonObject u = s.user(r);
        String key = u != null ? "user:" + Data.i(u, "id") : "device:" + r.p("device_token");
        JsonObject cart = carts.computeIfAbsent(key, k -> {
            JsonObject c = new JsonObject();
            c.addProperty("id", carts.size() + 1);
            c.addProperty("uuid", "cart-" + UUID.randomUUID());
            c.addProperty("user", u == null ? 0 : Data.i(u, "id"));
            c.addProperty("device_token", r.p("device_token"));
            c.addProperty("shipping_method", 0);
            c.addProperty("point_redeem", 0);
            c.addProperty("shipping_country", "TH");
            c.add("items", new JsonArray());
            return c;
        });
        JsonObject guest = u == null ? null : carts.remove("device:" + r.p("device_token"));
        for (JsonObject it : guest == null ? new ArrayList<JsonObject>() : Data.objects(guest.getAsJsonArray("items"))) {
            JsonObject p = d.find("products", Data.s(it, "product"));
            if (p != null) setQuantity(cart, p, Data.i(it, "quantity"), true);
        }
        return cart;
    }

    private JsonElement addToCart(Req r) throws ApiException {
        JsonObject c = cart(r);
        JsonObject p = d.find("products", r.p("product"));
        if (p == null) p = d.findBy("products", "code", r.p("product")); // the cart screen names products by code
        if (p == null) throw new ApiException("5001", "This product is no longer available.");
        boolean add = !r.params.containsKey("quantity");
        int q = add ? 1 : r.pInt("quantity", 1);
        int have = 0;
        for (JsonObject it : Data.objects(c.getAsJsonArray("items"))) if (Data.i(it, "product") == Data.i(p, "id")) have = Data.i(it, "quantity");
        int want = add ? have + q : q;
        if (Data.i(d.shop(), "stock_type") == 1 && want > Data.i(p, "stock")) {
            throw new ApiException("5004", "Only " + Data.i(p, "stock") + " of " + Data.s(p, "name") + " left in stock.");
        }
        setQuantity(c, p, want, false);
        return cartAnswer(c, null);
    }

    private void setQuantity(JsonObject c, JsonObject p, int quantity, boolean add) {
        JsonArray items = c.getAsJsonArray("items");
        for (int i = 0; i < items.size(); i++) {
            JsonObject it = items.get(i).getAsJsonObject();
            if (Data.i(it, "product") == Data.i(p, "id")) {
                int q = add ? Data.i(it, "quantity") + quantity : quantity;
                if (q <= 0) items.remove(i);
                else it.addProperty("quantity", q);
                return;
            }
        }
        if (quantity <= 0) return;
        JsonObject it = new JsonObject();
        it.addProperty("uuid", "cartitem-" + UUID.randomUUID());
        it.addProperty("product", Data.i(p, "id"));
        it.addProperty("quantity", quantity);
        items.add(it);
    }

    static String money(double v) {
        return v == Math.rint(v) ? String.valueOf((long) v) : String.format(java.util.Locale.ROOT, "%.2f", v);
    }

    static double unitPrice(JsonObject p) {
        String promo = Data.s(p, "price_promotion");
        try {
            return Double.parseDouble(promo.isEmpty() ? Data.s(p, "price") : promo);
        } catch (NumberFormatException e) {
            return 0;
        }
    }

    /** Totals of a list of {product, quantity, price?} lines under the cart's shipping and point choices. */
    private JsonObject totals(JsonArray lines, int shippingMethod, int pointRedeem) {
        double subtotal = 0;
        int quantity = 0, weight = 0;
        for (JsonObject it : Data.objects(lines)) {
            JsonObject p = d.find("products", Data.s(it, "product"));
            if (p == null) continue;
            double price = it.has("price") ? Double.parseDouble(Data.s(it, "price")) : unitPrice(p);
            subtotal += price * Data.i(it, "quantity");
            quantity += Data.i(it, "quantity");
            weight += Data.i(p, "weight") * Data.i(it, "quantity");
        }
        JsonObject ship = Data.find(d.arr("shipping_choices"), String.valueOf(shippingMethod));
        int shipping = ship == null ? 0 : Data.i(ship, "cost");
        JsonObject ps = d.root.getAsJsonObject("point_setting");
        int rate = Math.max(1, Data.i(ps, "point_rate"));
        double discount = Math.min((double) pointRedeem / rate, (subtotal + shipping) * Data.i(ps, "discount_percent") / 100.0);
        JsonObject t = new JsonObject();
        t.addProperty("total_quantity", quantity);
        t.addProperty("total_weight", weight);
        t.addProperty("subtotal", subtotal);
        t.addProperty("shipping_cost", shipping);
        t.addProperty("discount", discount);
        t.addProperty("total_price", subtotal);
        t.addProperty("grand_total", subtotal + shipping - discount);
        t.addProperty("point", (int) ((subtotal + shipping - discount) / 100) * Data.i(ps, "point_value"));
        return t;
    }

    /** The cart shape: {cart, items, shipping_choices, point_setting, current_user_point, shipping_countries[, message]}. */
    JsonObject cartAnswer(JsonObject c, String message) {
        JsonObject cart = new JsonObject();
        for (Map.Entry<String, JsonElement> e : c.entrySet()) if (!e.getKey().equals("items")) cart.add(e.getKey(), e.getValue());
        for (Map.Entry<String, JsonElement> e : totals(c.getAsJsonArray("items"), Data.i(c, "shipping_method"), Data.i(c, "point_redeem")).entrySet()) {
            cart.add(e.getKey(), e.getValue());
        }
        cart.addProperty("updated", ApiRoutes.now());
        cart.addProperty("shop", Data.i(d.shop(), "id"));
        JsonArray items = new JsonArray();
        for (JsonObject it : Data.objects(c.getAsJsonArray("items"))) {
            JsonObject o = new JsonObject();
            o.addProperty("uuid", Data.s(it, "uuid"));
            o.addProperty("quantity", Data.i(it, "quantity"));
            JsonObject p = ContentRoutes.product(d.out(d.find("products", Data.s(it, "product"))).getAsJsonObject());
            p.addProperty("price", money(unitPrice(p))); // the unit price the cart charges (the app totals "price")
            o.add("product", p);
            items.add(o);
        }
        JsonObject out = new JsonObject();
        out.add("cart", cart);
        out.add("items", items);
        out.add("shipping_choices", d.out(d.arr("shipping_choices")));
        out.add("point_setting", d.out(d.root.get("point_setting")));
        JsonObject u = Data.i(c, "user") == 0 ? null : d.find("users", Data.s(c, "user"));
        out.addProperty("current_user_point", u == null ? 0 : Data.i(u, "point"));
        out.add("shipping_countries", d.out(d.arr("shipping_countries")));
        if (message != null) out.addProperty("message", message);
        return out;
    }

    private JsonElement redeemPoints(Req r) throws ApiException {
        JsonObject u = s.needUser(r);
        JsonObject c = cart(r);
        int points = r.pInt("point", -1);
        if (points < 0 || points > Data.i(u, "point")) throw new ApiException("5005", "You do not have enough points.");
        JsonObject t = totals(c.getAsJsonArray("items"), Data.i(c, "shipping_method"), 0);
        JsonObject ps = d.root.getAsJsonObject("point_setting");
        double max = (t.get("subtotal").getAsDouble() + t.get("shipping_cost").getAsDouble()) * Data.i(ps, "discount_percent") / 100.0;
        if ((double) points / Math.max(1, Data.i(ps, "point_rate")) > max + 1e-9) throw new ApiException("5006", "Too many points for this order.");
        c.addProperty("point_redeem", points);
        return cartAnswer(c, null);
    }

    /** Checks stock: quantities over stock are cut down and answered with a message; otherwise no message. */
    private JsonElement checkout(Req r) throws ApiException {
        s.needUser(r);
        JsonObject c = cart(r);
        if (c.getAsJsonArray("items").size() == 0) throw new ApiException("5007", "Your cart is empty.");
        List<String> cut = new ArrayList<>();
        for (JsonObject it : Data.objects(c.getAsJsonArray("items"))) {
            JsonObject p = d.find("products", Data.s(it, "product"));
            if (Data.i(d.shop(), "stock_type") == 1 && Data.i(it, "quantity") > Data.i(p, "stock")) {
                cut.add(Data.s(p, "name"));
                setQuantity(c, p, Data.i(p, "stock"), false);
            }
        }
        return cartAnswer(c, cut.isEmpty() ? null : "Not enough stock, quantities changed: " + String.join(", ", cut));
    }

    private JsonElement confirmOrder(Req r) throws ApiException {
        JsonObject u = s.needUser(r);
        JsonObject c = cart(r);
        JsonArray items = c.getAsJsonArray("items");
        if (items.size() == 0) throw new ApiException("7003", "Your cart has changed: it is empty.");
        if (d.arr("shipping_choices").size() > 0 && Data.i(c, "shipping_method") == 0) throw new ApiException("5008", "Please select a shipping method.");
        JsonObject addr = d.find("addresses", r.p("shipping_address"));
        if (addr == null || Data.i(addr, "user") != Data.i(u, "id")) throw new ApiException("5009", "Please choose a shipping address.");
        for (JsonObject it : Data.objects(items)) {
            JsonObject p = d.find("products", Data.s(it, "product"));
            if (Data.i(d.shop(), "stock_type") == 1 && Data.i(it, "quantity") > Data.i(p, "stock")) throw new ApiException("7004", "Not enough stock of " + Data.s(p, "name") + ".");
        }
        int redeem = Math.min(Data.i(c, "point_redeem"), Data.i(u, "point"));
        JsonObject o = new JsonObject();
        int id = d.nextId("orders");
        o.addProperty("id", id);
        o.addProperty("uuid", "order-" + UUID.randomUUID());
        o.addProperty("order_number", id);
        o.addProperty("user", Data.i(u, "id"));
        o.addProperty("created", ApiRoutes.now());
        o.addProperty("updated", ApiRoutes.now());
        o.addProperty("shipping_method", Data.i(c, "shipping_method"));
        o.addProperty("user_address", Data.i(addr, "id"));
        o.addProperty("message", r.p("message"));
        o.addProperty("channel", r.p("channel"));
        o.addProperty("status", 1);
        o.addProperty("tracking_code", "");
        o.addProperty("shipping_message", "");
        o.addProperty("point_redeem", redeem);
        o.addProperty("fee", 0);
        JsonArray lines = new JsonArray();
        for (JsonObject it : Data.objects(items)) {
            JsonObject p = d.find("products", Data.s(it, "product"));
            p.addProperty("stock", Data.i(p, "stock") - Data.i(it, "quantity"));
            JsonObject line = new JsonObject();
            line.addProperty("product", Data.i(p, "id"));
            line.addProperty("quantity", Data.i(it, "quantity"));
            line.addProperty("price", money(unitPrice(p)));
            lines.add(line);
        }
        o.add("items", lines);
        d.arr("orders").add(o);
        if (redeem > 0) s.apiRoutes().addPoints(u, -redeem, "Discount on order " + id, 0);
        carts.values().remove(c);
        return order(o, true);
    }

    // ---- orders ----

    private JsonObject myOrder(Req r) throws ApiException {
        return myOrder(r, "order_id");
    }

    private JsonObject myOrder(Req r, String param) throws ApiException {
        JsonObject u = s.needUser(r);
        JsonObject o = d.find("orders", r.p(param));
        if (o == null || Data.i(o, "user") != Data.i(u, "id")) throw new ApiException("5012", "No such order.");
        return o;
    }

    private JsonObject unpaid(JsonObject o) throws ApiException {
        int st = Data.i(o, "status");
        if (st != 1 && st != 2) throw new ApiException("5014", "This order is not waiting for payment.");
        return o;
    }

    /** Moves an order to a state; paying (4) credits the points the order earns, cancelling (6) puts the stock back. */
    void setStatus(JsonObject o, int status) {
        int before = Data.i(o, "status");
        o.addProperty("status", status);
        o.addProperty("updated", ApiRoutes.now());
        if (status == 4 && before != 4 && before != 5) {
            JsonObject t = totals(o.getAsJsonArray("items"), Data.i(o, "shipping_method"), Data.i(o, "point_redeem"));
            JsonObject u = d.find("users", Data.s(o, "user"));
            if (u != null && t.get("point").getAsInt() > 0) s.apiRoutes().addPoints(u, t.get("point").getAsInt(), "Order " + Data.s(o, "order_number"), 0);
        }
        if (status == 6 && before != 6) {
            for (JsonObject line : Data.objects(o.getAsJsonArray("items"))) {
                JsonObject p = d.find("products", Data.s(line, "product"));
                if (p != null) p.addProperty("stock", Data.i(p, "stock") + Data.i(line, "quantity"));
            }
            JsonObject u = d.find("users", Data.s(o, "user"));
            if (u != null && Data.i(o, "point_redeem") > 0) s.apiRoutes().addPoints(u, Data.i(o, "point_redeem"), "Order " + Data.s(o, "order_number") + " cancelled", 0);
        }
    }

    JsonObject line(JsonObject line) {
        JsonObject p = d.find("products", Data.s(line, "product"));
        JsonObject o = p == null ? new JsonObject() : d.out(p).getAsJsonObject();
        o.remove("gallery");
        o.addProperty("product", Data.i(line, "product"));
        o.addProperty("quantity", Data.i(line, "quantity"));
        o.addProperty("stock", p == null ? 0 : Data.i(p, "stock"));
        o.addProperty("price", Data.s(line, "price"));
        return o;
    }

    JsonObject order(JsonObject o, boolean detail) {
        JsonObject out = new JsonObject();
        for (Map.Entry<String, JsonElement> e : o.entrySet()) if (!e.getKey().equals("items") && !e.getKey().equals("payment")) out.add(e.getKey(), d.out(e.getValue()));
        JsonObject t = totals(o.getAsJsonArray("items"), Data.i(o, "shipping_method"), Data.i(o, "point_redeem"));
        for (String k : new String[]{"total_quantity", "total_price", "total_weight", "shipping_cost", "discount", "point"}) out.add(k, t.get(k));
        JsonObject u = d.find("users", Data.s(o, "user"));
        out.addProperty("user_name", u == null ? "" : Data.s(u, "name"));
        out.addProperty("user_lastname", u == null ? "" : Data.s(u, "lastname"));
        out.addProperty("shop", Data.i(d.shop(), "id"));
        if (detail) {
            JsonArray items = new JsonArray();
            for (JsonObject line : Data.objects(o.getAsJsonArray("items"))) items.add(line(line));
            out.add("items", items);
            JsonObject ship = Data.find(d.arr("shipping_choices"), Data.s(o, "shipping_method"));
            out.add("shipping", ship == null ? JsonNull.INSTANCE : d.out(ship));
        }
        return out;
    }

    /** Bank transfer slip (multipart): order_id, shopping_bank_id, payment_date, payment_time, transferring_money, attach_file. */
    private JsonElement confirmPayment(Req r) throws ApiException {
        JsonObject o = unpaid(myOrder(r));
        if (Data.find(d.arr("banks"), r.p("shopping_bank_id")) == null) throw new ApiException("5015", "Please choose the bank you paid to.");
        if (r.p("transferring_money").isEmpty()) throw new ApiException("5016", "Please enter the amount transferred.");
        JsonObject pay = new JsonObject();
        for (String k : new String[]{"shopping_bank_id", "payment_date", "payment_time", "transferring_money"}) pay.addProperty(k, r.p(k));
        pay.addProperty("has_slip", r.files.containsKey("attach_file"));
        o.add("payment", pay);
        setStatus(o, 3);
        return order(o, true);
    }

    /** Omise 3-D Secure / internet banking stand-in: the order stays unpaid; data = the (unpaid) page to open. */
    private JsonElement charge(Req r, String param) throws ApiException {
        JsonObject o = unpaid(myOrder(r));
        if (r.p(param).isEmpty()) throw new ApiException("5013", param + " is required.");
        return new com.google.gson.JsonPrimitive(d.base + "/payment/omise/complete?order=" + Data.s(o, "uuid"));
    }

    /** A stand-in payment page: says the order was not paid and goes on to the URL the app watches for. */
    private void unpaidPage(Req r, String text, String next) throws java.io.IOException {
        String html = "<html><head><meta http-equiv=\"refresh\" content=\"0; url=" + next + "\"></head><body>" + text
                + " The order was not paid.</body></html>";
        StubServer.send(r.ex, 200, "text/html; charset=utf-8", html.getBytes(StandardCharsets.UTF_8));
    }

    // ---- addresses, attentions ----

    private JsonArray mine(String coll, JsonObject u) {
        List<JsonObject> out = new ArrayList<>();
        for (JsonObject o : Data.objects(d.arr(coll))) if (Data.i(o, "user") == Data.i(u, "id")) out.add(o);
        return d.out(out);
    }

    private JsonElement add(String coll, Req r, String... keys) throws ApiException {
        JsonObject u = s.needUser(r);
        if (r.p("name").trim().isEmpty() || r.p("address").trim().isEmpty()) throw new ApiException("5017", "Name and address are required.");
        JsonObject o = new JsonObject();
        o.addProperty("id", d.nextId(coll));
        o.addProperty("uuid", coll + "-" + UUID.randomUUID());
        o.addProperty("user", Data.i(u, "id"));
        for (String k : keys) o.addProperty(k, r.p(k));
        d.arr(coll).add(o);
        return mine(coll, u);
    }

    private JsonElement delete(String coll, Req r, String param) throws ApiException {
        JsonObject u = s.needUser(r);
        JsonObject o = d.find(coll, r.p(param));
        if (o == null || Data.i(o, "user") != Data.i(u, "id")) throw new ApiException("5018", "No such entry.");
        d.arr(coll).remove(o);
        return mine(coll, u);
    }

    // ---- quotations ----

    private JsonElement requestQuotation(Req r) throws ApiException {
        JsonObject u = s.needUser(r);
        JsonObject c = cart(r);
        if (c.getAsJsonArray("items").size() == 0) throw new ApiException("7003", "Your cart has changed: it is empty.");
        JsonObject att = d.find("attentions", r.p("quotation_attention"));
        if (att == null || Data.i(att, "user") != Data.i(u, "id")) throw new ApiException("5019", "Please choose who the quotation is for.");
        JsonObject q = new JsonObject();
        int id = d.nextId("quotations");
        q.addProperty("id", id);
        q.addProperty("uuid", "quotation-" + UUID.randomUUID());
        q.addProperty("q_prefix", "QT");
        q.addProperty("q_number", id);
        q.addProperty("user", Data.i(u, "id"));
        q.addProperty("name", r.p("name"));
        q.addProperty("created", ApiRoutes.now());
        q.addProperty("updated", ApiRoutes.now());
        q.addProperty("shipping_method", Data.i(c, "shipping_method"));
        q.addProperty("status", 1);
        q.addProperty("channel", r.p("channel"));
        for (String k : new String[]{"name", "tax_id", "address", "email", "telephone"}) q.addProperty("attention_" + k, Data.s(att, k));
        JsonArray lines = new JsonArray();
        for (JsonObject it : Data.objects(c.getAsJsonArray("items"))) {
            JsonObject line = new JsonObject();
            line.addProperty("product", Data.i(it, "product"));
            line.addProperty("quantity", Data.i(it, "quantity"));
            line.addProperty("price", money(unitPrice(d.find("products", Data.s(it, "product")))));
            lines.add(line);
        }
        q.add("items", lines);
        d.arr("quotations").add(q);
        carts.values().remove(c);
        return quotation(q, true);
    }

    JsonObject quotation(JsonObject q, boolean detail) {
        JsonObject out = order(q, detail);
        if (detail) {
            JsonArray items = new JsonArray();
            int n = 0;
            for (JsonObject line : Data.objects(q.getAsJsonArray("items"))) {
                JsonObject o = line(line);
                o.addProperty("id", ++n);
                o.addProperty("uuid", Data.s(q, "uuid") + "-" + n);
                o.addProperty("quotation", Data.i(q, "id"));
                JsonObject p = d.find("products", Data.s(line, "product"));
                o.add("gallery", p == null ? new JsonArray() : d.out(p.get("gallery")));
                items.add(o);
            }
            out.add("items", items);
        }
        return out;
    }

    /** GET /report/quotation.jsp?uuid=..&shop=..: the quotation as a one-page PDF (Helvetica text lines). */
    private void report(Req r) throws java.io.IOException {
        JsonObject q = d.find("quotations", r.p("uuid"));
        if (q == null) {
            StubServer.send(r.ex, 404, "text/plain", "no such quotation".getBytes());
            return;
        }
        JsonObject o = quotation(q, true);
        List<String> lines = new ArrayList<>();
        lines.add(String.format("Quotation %s%05d  %s", Data.s(o, "q_prefix"), Data.i(o, "q_number"), Data.s(o, "name")));
        lines.add("For: " + Data.s(o, "attention_name") + "  Tax ID: " + Data.s(o, "attention_tax_id"));
        for (JsonObject it : Data.objects(o.getAsJsonArray("items"))) {
            lines.add(Data.s(it, "name") + "  x" + Data.s(it, "quantity") + "  @ " + Data.s(it, "price"));
        }
        lines.add("Total " + Data.s(o, "total_price") + "  Shipping " + Data.s(o, "shipping_cost"));
        StringBuilder text = new StringBuilder("BT /F1 12 Tf 50 780 Td 16 TL");
        for (String l : lines) text.append(" (").append(l.replace("\\", "\\\\").replace("(", "\\(").replace(")", "\\)")).append(") '");
        text.append(" ET");
        String[] objs = {"<< /Type /Catalog /Pages 2 0 R >>", "<< /Type /Pages /Kids [3 0 R] /Count 1 >>",
                "<< /Type /Page /Parent 2 0 R /MediaBox [0 0 595 842] /Contents 4 0 R /Resources << /Font << /F1 5 0 R >> >> >>",
                "<< /Length " + text.length() + " >>\nstream\n" + text + "\nendstream", "<< /Type /Font /Subtype /Type1 /BaseFont /Helvetica >>"};
        StringBuilder pdf = new StringBuilder("%PDF-1.4\n");
        StringBuilder xref = new StringBuilder("xref\n0 " + (objs.length + 1) + "\n0000000000 65535 f \n");
        for (int i = 0; i < objs.length; i++) {
            xref.append(String.format("%010d 00000 n \n", pdf.length()));
            pdf.append(i + 1).append(" 0 obj\n").append(objs[i]).append("\nendobj\n");
        }
        int start = pdf.length();
        pdf.append(xref).append("trailer\n<< /Size ").append(objs.length + 1).append(" /Root 1 0 R >>\nstartxref\n").append(start).append("\n%%EOF\n");
        StubServer.send(r.ex, 200, "application/pdf", pdf.toString().getBytes(StandardCharsets.ISO_8859_1));
    }
}
