/*
 * Holds a banner's image and title so it can be passed between Android components as a Parcelable.
 */
package com.garronia.model;

import android.os.Parcel;
import android.os.Parcelable;

public class RadioBanner implements Parcelable {
    public Image image;
    public String title;

    public RadioBanner() {

    }

    /**
     * Fields must be read in the same order writeToParcel writes them: the image first, then the
     * title.
     */
    public RadioBanner(Parcel in){
        image = in.readParcelable(Image.class.getClassLoader());
        title = in.readString();
    }

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        dest.writeParcelable(image,flags);
        dest.writeString(title);
    }

    /**
     * Android uses this to rebuild banners, singly or as arrays, from a Parcel.
     */
    public static final Parcelable.Creator<RadioBanner> CREATOR = new Parcelable.Creator<RadioBanner>() {
        @Override
        public RadioBanner createFromParcel(Parcel source) {
            return new RadioBanner(source);
        }

        @Override
        public RadioBanner[] newArray(int size) {
            return new RadioBanner[size];
        }
    };
}
