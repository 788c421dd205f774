/*
 * Groups tab items by the keys of a JSON object, one TabGroup per key, and can be sent through a
 * Parcel. parseGroups hands each key's array to TabItem.createList with the caller's layout
 * options, then stamps every resulting tab with that key as its groupName.
 */
package com.garronia.model;

import android.content.Context;
import android.os.Parcel;
import android.os.Parcelable;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONObject;

public class TabGroup implements Parcelable{
    public String key;
    public List<TabItem> tabs = new ArrayList<>();

    public TabGroup() {
    }

    public TabGroup(Parcel in) {
        key = in.readString();
        // Reads into the list made by the field initializer, in the order writeToParcel wrote
        // them: key, then tabs.
        in.readTypedList(tabs, TabItem.CREATOR);
    }

    public static final Parcelable.Creator<TabGroup> CREATOR = new Parcelable.Creator<TabGroup>() {
        public TabGroup createFromParcel(Parcel in) {
            return new TabGroup(in);
        }

        public TabGroup[] newArray(int size) {
            return new TabGroup[size];
        }
    };

    public static List<TabGroup> parseGroups(Context context,JSONObject jsonObject, int tabCount, int isIcon, int size,boolean isFourMenu) {
        List<TabGroup> tabGroups = new ArrayList<>();

        Iterator<String> keySet = jsonObject.keys();
        while(keySet.hasNext()) {
            String key = keySet.next();
            // A value that is not an array gives null here, and createList returns an empty list
            // for null, so that key still yields a group with no tabs.
            JSONArray jsonArray = jsonObject.optJSONArray(key);
            TabGroup tabGroup = new TabGroup();
            tabGroup.key = key;
            tabGroup.tabs = TabItem.createList(context,jsonArray, tabCount, isIcon, size,isFourMenu);
            for(int i = 0;i < tabGroup.tabs.size();i++) {
                tabGroup.tabs.get(i).groupName = key;
            }
            tabGroups.add(tabGroup);
        }

        return tabGroups;
    }

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        dest.writeString(this.key);
        dest.writeTypedList(this.tabs);
    }
}
