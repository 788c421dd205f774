package com.garronia.model;

import android.os.Parcel;
import android.os.Parcelable;

import org.json.JSONObject;

/**
 * The addresses of one picture in its sizes, from the server's image object {"s","m","l","o"}.
 * url is the address to show: the large one, else the next size that is there.
 */
public class Image implements Parcelable {
    public String url;
    public String smallUrl;
    public String mediumUrl;
    public String largeUrl;
    public String originalUrl;

    public Image() {
    }

    public Image(Parcel in) {
        url = in.readString();
        smallUrl = in.readString();
        mediumUrl = in.readString();
        largeUrl = in.readString();
        originalUrl = in.readString();
    }

    /**
     * Returns null for a null object; missing sizes become empty strings.
     */
    public static Image fromJson(JSONObject json) {
        if (json == null) {
            return null;
        }
        Image image = new Image();
        image.smallUrl = json.optString("s");
        image.mediumUrl = json.optString("m");
        image.largeUrl = json.optString("l");
        image.originalUrl = json.optString("o");
        image.url = firstNonEmpty(image.largeUrl, image.mediumUrl, image.originalUrl, image.smallUrl);
        return image;
    }

    private static String firstNonEmpty(String... values) {
        for (String value : values) {
            if (value != null && !value.isEmpty()) {
                return value;
            }
        }
        return "";
    }

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        dest.writeString(url);
        dest.writeString(smallUrl);
        dest.writeString(mediumUrl);
        dest.writeString(largeUrl);
        dest.writeString(originalUrl);
    }

    public static final Creator<Image> CREATOR = new Creator<Image>() {
        @Override
        public Image createFromParcel(Parcel in) {
            return new Image(in);
        }

        @Override
        public Image[] newArray(int size) {
            return new Image[size];
        }
    };
}
