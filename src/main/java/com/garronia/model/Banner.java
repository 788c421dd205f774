/*
 * Holds one banner entry (numeric id, optional image, title and detail text) decoded from a JSON
 * object. It also flattens that entry into an Android Parcel so it can be passed between
 * components. fromJson and fromJsonArray do the decoding, and the Parcel constructor and
 * writeToParcel must handle the four fields in the same order.
 */
package com.garronia.model;

import android.os.Parcel;
import android.os.Parcelable;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONObject;

public class Banner implements Parcelable {
    public int id;
    public Image image;
    public String title;
    public String detail;

    public Banner() {
    }


    /**
     * Reads fields in exactly the order writeToParcel writes them; reordering either side shifts
     * every later value into the wrong field.
     */
    public Banner(Parcel in) {
        id = in.readInt();
        image = in.readParcelable(Image.class.getClassLoader());
        title = in.readString();
        detail = in.readString();
    }

    public static final Creator<Banner> CREATOR = new Creator<Banner>() {
        @Override
        public Banner createFromParcel(Parcel in) {
            return new Banner(in);
        }

        @Override
        public Banner[] newArray(int size) {
            return new Banner[size];
        }
    };

    public static Banner fromJson(JSONObject json) {
        if(json==null) return null;

        Banner b = new Banner();
        // optInt and optString fall back to defaults when a key is missing, so a banner is still
        // built from an incomplete object instead of failing.
        b.id = json.optInt("id");

        JSONObject objectImage = json.optJSONObject("image");
        // image stays null when the key is absent or not an object.
        if (objectImage != null) {
            b.image = Image.fromJson(objectImage);
        }

        b.title = json.optString("title");
        b.detail = json.optString("detail");

        return b;
    }



    public static List<Banner> fromJsonArray(JSONArray jsonArray) {
        List<Banner> banners = new ArrayList<>();
        if(jsonArray==null) return banners;

        int count = jsonArray.length();
        for(int i = 0; i < count; i++) {
            // Elements that are not JSON objects decode to null and are dropped, so the list can
            // be shorter than the array.
            Banner news = fromJson(jsonArray.optJSONObject(i));
            if(news!=null) banners.add(news);
        }

        return banners;
    }

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel parcel, int i) {
        parcel.writeInt(id);
        parcel.writeParcelable(image, i);
        parcel.writeString(title);
        parcel.writeString(detail);
    }
}
