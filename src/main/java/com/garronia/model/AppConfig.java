package com.garronia.model;

import org.json.JSONObject;

/**
 * The cart's point setting ("point_setting"): how many points make one currency unit of discount,
 * and the largest share of the total that points may pay. Not the shop config (that is AppConfig2).
 */
public class AppConfig {
    private int pointRate;
    private int pointValue;
    private int discountPercent;

    public AppConfig() {
    }

    /**
     * A missing object gives a setting of zeros (no point redemption), so readers never get null.
     */
    public static AppConfig fromJson(JSONObject json) {
        AppConfig config = new AppConfig();
        if (json == null) {
            return config;
        }
        config.pointRate = json.optInt("point_rate");
        config.pointValue = json.optInt("point_value");
        config.discountPercent = json.optInt("discount_percent");
        return config;
    }

    /** Points per currency unit when choosing how much to redeem. */
    public int getPointRate() {
        return pointRate;
    }

    /** Points per currency unit when turning redeemed points into a discount. */
    public int getPointValue() {
        return pointValue;
    }

    /** Largest share (0-100) of the total that points may pay; 0 and 100 mean no cap. */
    public int getDiscountPercent() {
        return discountPercent;
    }
}
