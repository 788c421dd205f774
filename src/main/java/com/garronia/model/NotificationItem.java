/*
 * Models one notification record, builds it from JSON, passes it between Android components as a
 * Parcelable, and loads a page of notification history from the API. fetchHistory turns on the
 * host activity's loading indicator and posts the page number with the application's auth headers.
 * When the response or an error arrives, it turns the indicator off before reporting to the
 * listener. The parsing methods feed that response handler: fromJsonArray calls fromJson for each
 * element of the data array.
 */
package com.garronia.model;

import android.content.Context;
import android.os.Parcel;
import android.os.Parcelable;

import com.android.volley.Request.Method;
import com.android.volley.Response;
import com.android.volley.VolleyError;
import com.android.volley.toolbox.StringRequest;
import com.garronia.app.R;
import com.garronia.application.MyApplication;
import com.garronia.single_theme.AbstractActivity;
import com.garronia.single_theme.AbstractFragmentActivity;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class NotificationItem implements Parcelable {

    public int id;
    public String uuid;
    public String itemUuid;
    public int type;
    public int refId;
    public String message;
    public Image image;

    public NotificationItem() {

    }

    /**
     * Reads the fields in exactly the order writeToParcel writes them; changing the order on one
     * side but not the other corrupts every field after the change.
     */
    public NotificationItem(Parcel in) {
        id = in.readInt();
        uuid = in.readString();
        itemUuid = in.readString();
        type = in.readInt();
        refId = in.readInt();
        message = in.readString();
        image = in.readParcelable(Image.class.getClassLoader());
    }

    /**
     * Missing keys fall back to the org.json defaults, 0 for numbers and an empty string for text,
     * so a partial object still yields an item; only a null object yields null.
     */
    public static NotificationItem fromJson(JSONObject json) {
        if (json == null) {
            return null;
        }

        NotificationItem item = new NotificationItem();
        item.id = json.optInt("id");
        item.uuid = json.optString("uuid");
        item.itemUuid = json.optString("item_uuid");
        item.type = json.optInt("type");
        item.refId = json.optInt("ref_id");
        item.message = json.optString("message");
        item.image = Image.fromJson(json.optJSONObject("image"));

        return item;
    }

    public static List<NotificationItem> fromJsonArray(JSONArray json) {
        if (json == null) {
            return new ArrayList<>();
        }

        List<NotificationItem> items = new ArrayList<>();
        // Elements that are not JSON objects come back as null from optJSONObject, so fromJson
        // returns null and they are skipped; the result can be shorter than the array.
        for (int idx = 0; idx < json.length(); idx++) {
            NotificationItem item = fromJson(json.optJSONObject(idx));
            if (item != null) {
                items.add(item);
            }
        }

        return items;
    }

    public static void fetchHistory(final Context context, final int page, String tag, final OnNotificationsListener listener) {
        String url = String.format("%s/getNotificationHistory", MyApplication.getInstance().apiHostname);
        // Only the two activity base classes get a loading indicator; any other context skips it
        // but still receives the callback.
        if (context instanceof AbstractFragmentActivity) {
            ((AbstractFragmentActivity)context).setLoadingVisible(true);
        } else if (context instanceof AbstractActivity) {
            ((AbstractActivity) context).setLoading(true);
        }
        StringRequest request = new StringRequest(Method.POST, url, new Response.Listener<String>() {
            @Override
            public void onResponse(String response) {
                if (context instanceof AbstractFragmentActivity) {
                    ((AbstractFragmentActivity)context).setLoadingVisible(false);
                } else if (context instanceof AbstractActivity) {
                    ((AbstractActivity) context).setLoading(false);
                }
                try {
                    JSONObject json = new JSONObject(response);
                    int status = json.optInt("status");
                    // A status of 0, which is also what a missing status reads as, is treated as a
                    // server-side failure and built into an error from the response body; any
                    // other value counts as success.
                    if (status == 0) {
                        ApiError error = new ApiError(context, json);
                        if (listener != null) {
                            listener.onResult(null, error);
                        }
                    } else {
                        // A missing or non-array data field yields an empty list, not an error.
                        List<NotificationItem> items = NotificationItem.fromJsonArray(json.optJSONArray("data"));
                        if (listener != null) {
                            listener.onResult(items, null);
                        }
                    }
                } catch (JSONException e) {
                    e.printStackTrace();
                    // A body that cannot be parsed is reported with a localized message instead of
                    // an error from the server.
                    ApiError error = new ApiError(context.getString(R.string.json_parse_error));
                    if (listener != null) {
                        listener.onResult(null, error);
                    }
                }
            }
        }, new Response.ErrorListener() {
            @Override
            public void onErrorResponse(VolleyError error) {
                if (context instanceof AbstractFragmentActivity) {
                    ((AbstractFragmentActivity)context).setLoadingVisible(false);
                } else if (context instanceof AbstractActivity) {
                    ((AbstractActivity) context).setLoading(false);
                }
                ApiError apiError = new ApiError(context, error);
                if (listener != null) {
                    listener.onResult(null, apiError);
                }
            }
        }) {
            @Override
            public Map<String, String> getHeaders() {
                Map<String, String> map = new HashMap<String, String>();
                map.put("Authorization", MyApplication.getInstance().apiKey);
                map.put("Token", MyApplication.getInstance().tokenKey);
                return map;
            }

            // Volley sends these as a form-encoded POST body, and the page number is the only
            // parameter.
            @Override
            protected Map<String, String> getParams() {
                Map<String, String> map = new HashMap<String, String>();
                map.put("page", String.valueOf(page));
                return map;
            }
        };
        // Turns off Volley's response cache so every call reaches the server and returns fresh
        // history.
        request.setShouldCache(false);

        MyApplication.getInstance().addToRequestQueue(request, tag);
    }

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        dest.writeInt(id);
        dest.writeString(uuid);
        dest.writeString(itemUuid);
        dest.writeInt(type);
        dest.writeInt(refId);
        dest.writeString(message);
        // Writes the nested image with the same flags; the constructor reads it back using Image's
        // class loader.
        dest.writeParcelable(image, flags);
    }

    public static final Parcelable.Creator<NotificationItem> CREATOR = new Parcelable.Creator<NotificationItem>() {
        @Override
        public NotificationItem createFromParcel(Parcel in) {
            return new NotificationItem(in);
        }

        @Override
        public NotificationItem[] newArray(int size) {
            return new NotificationItem[size];
        }
    };

    /**
     * Exactly one argument is non-null: the list on success, the error on any failure.
     */
    public interface OnNotificationsListener {
        void onResult(List<NotificationItem> items, ApiError error);
    }
}
