/*
 * Builds shipping countries from a JSON array and moves them between components as a Parcelable.
 * The fields are private and exposed only through getters. Outside the class, an instance is
 * therefore filled only by fromJsonArray or by unparcelling through CREATOR.
 */
package com.garronia.model;

import android.os.Parcel;
import android.os.Parcelable;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * A country the shop ships to: its code (sent as shipping_country) and its name.
 */
public class ShippingCountry implements Parcelable {
    private String code;
    private String name;

    public ShippingCountry() {
    }

    /**
     * Reads code then name, the same order writeToParcel uses. Swapping either side alone would
     * swap the two values.
     */
    public ShippingCountry(Parcel in) {
        code = in.readString();
        name = in.readString();
    }

    public String getCode() {
        return code;
    }

    public String getName() {
        return name;
    }

    /**
     * Never returns null; entries that are not objects are skipped.
     */
    public static List<ShippingCountry> fromJsonArray(JSONArray jsonArray) {
        List<ShippingCountry> list = new ArrayList<>();
        if (jsonArray == null) {
            return list;
        }
        for (int i = 0; i < jsonArray.length(); i++) {
            JSONObject json = jsonArray.optJSONObject(i);
            // An entry that is not an object is skipped. An object lacking a key gets an empty
            // string for it rather than null.
            if (json != null) {
                ShippingCountry country = new ShippingCountry();
                country.code = json.optString("code");
                country.name = json.optString("name");
                list.add(country);
            }
        }
        return list;
    }

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        dest.writeString(code);
        dest.writeString(name);
    }

    public static final Creator<ShippingCountry> CREATOR = new Creator<ShippingCountry>() {
        @Override
        public ShippingCountry createFromParcel(Parcel in) {
            return new ShippingCountry(in);
        }

        @Override
        public ShippingCountry[] newArray(int size) {
            return new ShippingCountry[size];
        }
    };
}
