// Stand-in backend: the demo shop held in memory (loaded from data/shop.json), with lookups, category filters, paging and rendering.
package com.garronia.stub;

import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import com.google.gson.JsonPrimitive;

import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;

public class Data {
    public final Path file;
    public final String base;
    public JsonObject root;

    public Data(Path file, String base) throws IOException {
        this.file = file;
        this.base = base;
        reload();
    }

    public synchronized void reload() throws IOException {
        root = JsonParser.parseString(new String(Files.readAllBytes(file), StandardCharsets.UTF_8)).getAsJsonObject();
    }

    public JsonObject shop() {
        return root.getAsJsonObject("shop");
    }

    public JsonArray arr(String name) {
        if (!root.has(name) || !root.get(name).isJsonArray()) root.add(name, new JsonArray());
        return root.getAsJsonArray(name);
    }

    public static List<JsonObject> objects(JsonArray a) {
        List<JsonObject> out = new ArrayList<>();
        for (JsonElement e : a) out.add(e.getAsJsonObject());
        return out;
    }

    public static String s(JsonObject o, String k) {
        return o.has(k) && !o.get(k).isJsonNull() ? o.get(k).getAsString() : "";
    }

    public static int i(JsonObject o, String k) {
        try {
            return o.has(k) && !o.get(k).isJsonNull() ? o.get(k).getAsInt() : 0;
        } catch (NumberFormatException e) {
            return 0;
        }
    }

    /** The element of a collection whose id or uuid equals the key (null when none). */
    public JsonObject find(String coll, String key) {
        return find(arr(coll), key);
    }

    public static JsonObject find(JsonArray a, String key) {
        if (key == null || key.isEmpty()) return null;
        for (JsonElement e : a) {
            JsonObject o = e.getAsJsonObject();
            if (key.equals(s(o, "id")) || key.equals(s(o, "uuid"))) return o;
        }
        return null;
    }

    public JsonObject findBy(String coll, String field, String value) {
        return findIn(arr(coll), field, value);
    }

    public static JsonObject findIn(JsonArray a, String field, String value) {
        for (JsonElement e : a) {
            if (value.equals(s(e.getAsJsonObject(), field))) return e.getAsJsonObject();
        }
        return null;
    }

    /** Items of a collection in a category; "0", "" or "all" mean every item. The category is named by id or uuid. */
    public List<JsonObject> inCategory(String coll, String field, String catColl, String category) {
        List<JsonObject> all = objects(arr(coll));
        if (category == null || category.isEmpty() || category.equals("0")) return all;
        JsonObject cat = find(catColl, category);
        List<JsonObject> out = new ArrayList<>();
        if (cat == null) return out;
        for (JsonObject o : all) {
            if (s(o, field).equals(s(cat, "id"))) out.add(o);
        }
        return out;
    }

    /** Categories named by the ids (ids or uuids); "0" alone or no ids mean every category. */
    public List<JsonObject> categories(String catColl, List<String> ids) {
        List<JsonObject> all = objects(arr(catColl));
        if (ids.isEmpty() || (ids.size() == 1 && (ids.get(0).equals("0") || ids.get(0).isEmpty()))) return all;
        List<JsonObject> out = new ArrayList<>();
        for (String id : ids) {
            JsonObject o = find(catColl, id.trim());
            if (o != null) out.add(o);
        }
        return out;
    }

    /** Page "page" (0-based) of the list, "size" items a page. */
    public static <T> List<T> page(List<T> list, int page, int size) {
        int from = Math.max(0, page) * size;
        if (from >= list.size()) return new ArrayList<>();
        return new ArrayList<>(list.subList(from, Math.min(list.size(), from + size)));
    }

    public int nextId(String coll) {
        int max = 0;
        for (JsonElement e : arr(coll)) max = Math.max(max, i(e.getAsJsonObject(), "id"));
        return max + 1;
    }

    public JsonObject image(String name) {
        JsonObject img = new JsonObject();
        String url = base + "/images/" + (name.contains(".") ? name : name + ".png");
        for (String k : new String[]{"s", "m", "l", "o"}) img.addProperty(k, url);
        return img;
    }

    /** A deep copy for the wire: "@name" becomes an image object, "/images/x" a full URL; shop id is added to objects. */
    public JsonElement out(JsonElement e) {
        if (e == null || e.isJsonNull()) return com.google.gson.JsonNull.INSTANCE;
        if (e.isJsonArray()) {
            JsonArray a = new JsonArray();
            for (JsonElement x : e.getAsJsonArray()) a.add(out(x));
            return a;
        }
        if (e.isJsonObject()) {
            JsonObject o = new JsonObject();
            for (Map.Entry<String, JsonElement> en : e.getAsJsonObject().entrySet()) o.add(en.getKey(), out(en.getValue()));
            return o;
        }
        JsonPrimitive p = e.getAsJsonPrimitive();
        if (p.isString()) {
            String v = p.getAsString();
            if (v.startsWith("@")) return image(v.substring(1));
            if (v.startsWith("/images/")) return new JsonPrimitive(base + v);
        }
        return p;
    }

    public JsonArray out(List<JsonObject> list) {
        JsonArray a = new JsonArray();
        for (JsonObject o : list) a.add(out(o));
        return a;
    }
}
