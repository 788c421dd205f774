/*
 * Turns each object in a JSON array into one address record and passes records between Android
 * components as a Parcelable. fromJsonArray reads every key with optInt or optString, so a missing
 * key leaves 0 or an empty string instead of throwing. The Parcel constructor and writeToParcel
 * handle the six fields in one fixed order, and CREATOR depends on that order to rebuild an
 * instance.
 */
package com.garronia.model;

import android.os.Parcel;
import android.os.Parcelable;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * A shipping address of the member: id, uuid, name, email, telephone and the address text.
 */
public class Address2 implements Parcelable {
    public int id;
    public String uuid;
    public String name;
    public String email;
    public String telephone;
    public String address;

    public Address2() {
    }

    /**
     * Reads the values in exactly the order writeToParcel writes them. Changing one side alone
     * would shift every later value into the wrong field.
     */
    public Address2(Parcel in) {
        id = in.readInt();
        uuid = in.readString();
        name = in.readString();
        email = in.readString();
        telephone = in.readString();
        address = in.readString();
    }

    /**
     * Never returns null; entries that are not objects are skipped.
     */
    public static List<Address2> fromJsonArray(JSONArray jsonArray) {
        List<Address2> list = new ArrayList<>();
        if (jsonArray == null) {
            return list;
        }
        for (int i = 0; i < jsonArray.length(); i++) {
            // optJSONObject gives null for a number, a string or a JSON null entry, so that entry
            // adds nothing. For example, an array of three whose middle entry is a string yields
            // two records.
            JSONObject json = jsonArray.optJSONObject(i);
            if (json != null) {
                Address2 a = new Address2();
                a.id = json.optInt("id");
                a.uuid = json.optString("uuid");
                a.name = json.optString("name");
                a.email = json.optString("email");
                a.telephone = json.optString("telephone");
                a.address = json.optString("address");
                list.add(a);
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
        dest.writeInt(id);
        dest.writeString(uuid);
        dest.writeString(name);
        dest.writeString(email);
        dest.writeString(telephone);
        dest.writeString(address);
    }

    public static final Creator<Address2> CREATOR = new Creator<Address2>() {
        @Override
        public Address2 createFromParcel(Parcel in) {
            return new Address2(in);
        }

        @Override
        public Address2[] newArray(int size) {
            return new Address2[size];
        }
    };
}
