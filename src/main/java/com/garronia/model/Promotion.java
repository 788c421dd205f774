package com.garronia.model;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * A shipping choice of the cart, an order or a quotation: id, code, name, detail, duration (null
 * when the server gives none) and its cost.
 */
public class Promotion {
    public int id;
    public String code;
    public String name;
    public String detail;
    public String duration;
    public int cost;

    public Promotion() {
    }

    /**
     * Returns null for a null object.
     */
    public static Promotion fromJson(JSONObject json) {
        if (json == null) {
            return null;
        }
        Promotion promotion = new Promotion();
        promotion.id = json.optInt("id");
        promotion.code = json.optString("code");
        promotion.name = json.optString("name");
        promotion.detail = json.optString("detail");
        promotion.duration = json.isNull("duration") ? null : json.optString("duration");
        promotion.cost = json.optInt("cost");
        return promotion;
    }

    /**
     * Never returns null; entries that are not objects are skipped.
     */
    public static List<Promotion> fromJsonArray(JSONArray jsonArray) {
        List<Promotion> list = new ArrayList<>();
        if (jsonArray == null) {
            return list;
        }
        for (int i = 0; i < jsonArray.length(); i++) {
            Promotion promotion = fromJson(jsonArray.optJSONObject(i));
            if (promotion != null) {
                list.add(promotion);
            }
        }
        return list;
    }
}
