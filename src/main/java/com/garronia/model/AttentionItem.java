/*
 * Builds quotation attention records from a JSON array and passes them between Android components
 * as a Parcelable. Each object's keys are read with optInt and optString, so absent keys give 0 or
 * an empty string. The JSON key tax_id lands in taxId. The seven fields cross the Parcel in one
 * fixed order, shared by writeToParcel and the Parcel constructor that CREATOR calls.
 */
package com.garronia.model;

import android.os.Parcel;
import android.os.Parcelable;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * A quotation attention (the party a quotation is addressed to): id, uuid, name, email,
 * telephone, address and tax id.
 */
public class AttentionItem implements Parcelable {
    public int id;
    public String uuid;
    public String name;
    public String email;
    public String telephone;
    public String address;
    public String taxId;

    public AttentionItem() {
    }

    /**
     * Must read the seven values in the same order writeToParcel writes them, ending with taxId. A
     * new field has to be added at the same position on both sides.
     */
    public AttentionItem(Parcel in) {
        id = in.readInt();
        uuid = in.readString();
        name = in.readString();
        email = in.readString();
        telephone = in.readString();
        address = in.readString();
        taxId = in.readString();
    }

    /**
     * Never returns null; entries that are not objects are skipped.
     */
    public static List<AttentionItem> fromJsonArray(JSONArray jsonArray) {
        List<AttentionItem> list = new ArrayList<>();
        if (jsonArray == null) {
            return list;
        }
        for (int i = 0; i < jsonArray.length(); i++) {
            // A non-object entry, such as a number or JSON null, comes back null here and is left
            // out. The list can therefore be shorter than the array.
            JSONObject json = jsonArray.optJSONObject(i);
            if (json != null) {
                AttentionItem a = new AttentionItem();
                a.id = json.optInt("id");
                a.uuid = json.optString("uuid");
                a.name = json.optString("name");
                a.email = json.optString("email");
                a.telephone = json.optString("telephone");
                a.address = json.optString("address");
                a.taxId = json.optString("tax_id");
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
        dest.writeString(taxId);
    }

    public static final Creator<AttentionItem> CREATOR = new Creator<AttentionItem>() {
        @Override
        public AttentionItem createFromParcel(Parcel in) {
            return new AttentionItem(in);
        }

        @Override
        public AttentionItem[] newArray(int size) {
            return new AttentionItem[size];
        }
    };
}
