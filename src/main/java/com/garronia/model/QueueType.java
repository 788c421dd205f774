/*
 * Parses the queue types of a branch from JSON and passes them between components as a Parcelable.
 * fromJsonArray delegates each entry to fromJson, which returns null for a non-object entry, so
 * that entry is dropped. An object with missing keys still gives a record, with empty strings in
 * those fields. The JSON keys queue_type and branch_queue_type fill queueTypeCode and
 * branchQueueTypeCode.
 */
package com.garronia.model;

import android.os.Parcel;
import android.os.Parcelable;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * A LetzQ queue type of a branch: its name, the ticket prefix, and the two codes sent as
 * queue_type and branch_queue_type.
 */
public class QueueType implements Parcelable {
    public String name;
    public String prefix;
    public String queueTypeCode;
    public String branchQueueTypeCode;

    public QueueType() {
    }

    /**
     * Reads the four strings back in the order writeToParcel writes them: name, prefix, then the
     * two codes.
     */
    public QueueType(Parcel in) {
        name = in.readString();
        prefix = in.readString();
        queueTypeCode = in.readString();
        branchQueueTypeCode = in.readString();
    }

    /**
     * Returns null for a null object.
     */
    public static QueueType fromJson(JSONObject json) {
        if (json == null) {
            return null;
        }
        QueueType type = new QueueType();
        type.name = json.optString("name");
        type.prefix = json.optString("prefix");
        type.queueTypeCode = json.optString("queue_type");
        type.branchQueueTypeCode = json.optString("branch_queue_type");
        return type;
    }

    /**
     * Never returns null; entries that are not objects are skipped.
     */
    public static List<QueueType> fromJsonArray(JSONArray jsonArray) {
        List<QueueType> list = new ArrayList<>();
        if (jsonArray == null) {
            return list;
        }
        for (int i = 0; i < jsonArray.length(); i++) {
            // optJSONObject yields null for an entry that is not an object, and fromJson maps that
            // null to null, so this check is what skips the entry.
            QueueType type = fromJson(jsonArray.optJSONObject(i));
            if (type != null) {
                list.add(type);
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
        dest.writeString(name);
        dest.writeString(prefix);
        dest.writeString(queueTypeCode);
        dest.writeString(branchQueueTypeCode);
    }

    public static final Creator<QueueType> CREATOR = new Creator<QueueType>() {
        @Override
        public QueueType createFromParcel(Parcel in) {
            return new QueueType(in);
        }

        @Override
        public QueueType[] newArray(int size) {
            return new QueueType[size];
        }
    };
}
