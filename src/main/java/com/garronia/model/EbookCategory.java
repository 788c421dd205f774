/*
 * Models a category record from the API with an id, uuid, name and two integer fields, item and
 * shop. It can be built from JSON and passed through a Parcel. fetchByUuid posts one category UUID
 * and returns a single category; fetchByIds posts an indexed list of IDs and returns a list. Both
 * show the host activity's loading indicator and queue a non-cached form POST. That POST carries
 * the Authorization and Token headers from the application singleton. Whichever listener runs
 * clears the indicator and reports either parsed data or an ApiError through the callback.
 */
package com.garronia.model;

import android.content.Context;
import android.os.Parcel;
import android.os.Parcelable;

import com.garronia.app30f680c63faeca6a0752efc356bd758bd830e164.R;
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

public class EbookCategory implements Parcelable {
    public int id;
    public String uuid;
    public String name;
    public int item;
    public int shop;

    public EbookCategory() {}

    /**
     * Field order must match writeToParcel exactly; reading id, uuid, name, item, shop in any
     * other order mixes values between fields because the Parcel holds no names.
     */
    public EbookCategory(Parcel in) {
        this.id = in.readInt();
        this.uuid = in.readString();
        this.name = in.readString();
        this.item = in.readInt();
        this.shop = in.readInt();
    }

    // --- Parcelable ---

    @Override
    public int describeContents() {
        // 0 means the parcel carries no file descriptors.
        return 0;
    }

    @Override
    public void writeToParcel(Parcel out, int flags) {
        out.writeInt(this.id);
        out.writeString(this.uuid);
        out.writeString(this.name);
        out.writeInt(this.item);
        out.writeInt(this.shop);
    }

    /**
     * Android uses CREATOR to rebuild categories and category arrays from a Parcel.
     */
    public static final Creator<EbookCategory> CREATOR = new Creator<EbookCategory>() {
        @Override
        public EbookCategory createFromParcel(Parcel in) {
            return new EbookCategory(in);
        }

        @Override
        public EbookCategory[] newArray(int size) {
            return new EbookCategory[size];
        }
    };

    // --- JSON parsing ---

    public static EbookCategory fromJson(JSONObject obj) {
        // A null input gives null, so fromJsonArray can drop array entries that are not objects.
        if (obj == null) return null;
        EbookCategory c = new EbookCategory();
        // Missing keys fall back without throwing: {"uuid":"x"} gives id 0, item 0, shop 0 and an
        // empty name.
        c.id = obj.optInt("id");
        c.uuid = obj.optString("uuid");
        c.name = obj.optString("name");
        c.item = obj.optInt("item");
        c.shop = obj.optInt("shop");
        return c;
    }

    public static List<EbookCategory> fromJsonArray(JSONArray arr) {
        List<EbookCategory> list = new ArrayList<>();
        if (arr == null) return list;
        // Elements that are not JSON objects come back null from optJSONObject and are skipped, so
        // the list can be shorter than the array.
        for (int i = 0, n = arr.length(); i < n; i++) {
            EbookCategory item = fromJson(arr.optJSONObject(i));
            if (item != null) list.add(item);
        }
        return list;
    }

    // --- Static Volley methods ---

    public interface EbookCategoryCallback {
        /**
         * The success path passes a category and a null error, and the failure paths pass a null
         * category and an error. The exception is a success whose data is missing, where both are
         * null.
         */
        void onResult(EbookCategory cat, ApiError error);
    }

    public interface EbookCategoryListCallback {
        /**
         * On success items is non-null, possibly empty, and error is null; on any failure items is
         * null.
         */
        void onListResult(List<EbookCategory> items, ApiError error);
    }

    public static void fetchByUuid(final Context context, final String categoryUUID,
                                   String requestTag, final EbookCategoryCallback callback) {
        // The endpoint is the configured API host followed by /ebookCategoryByUUID.
        String url = String.format("%s/ebookCategoryByUUID", MyApplication.getInstance().apiHostname);
        // Only these two activity types get a loading indicator; other Context types just send the
        // request.
        if (context instanceof AbstractFragmentActivity) {
            ((AbstractFragmentActivity) context).setLoadingVisible(true);
        } else if (context instanceof AbstractActivity) {
            ((AbstractActivity) context).setLoading(true);
        }

        com.android.volley.toolbox.StringRequest request = new com.android.volley.toolbox.StringRequest(
                com.android.volley.toolbox.StringRequest.Method.POST, url,
                new com.android.volley.Response.Listener<String>() {
                    @Override
                    public void onResponse(String response) {
                        // The indicator is turned off before parsing, so a bad body cannot leave
                        // it showing.
                        if (context instanceof AbstractFragmentActivity) {
                            ((AbstractFragmentActivity) context).setLoadingVisible(false);
                        } else if (context instanceof AbstractActivity) {
                            ((AbstractActivity) context).setLoading(false);
                        }
                        try {
                            JSONObject json = new JSONObject(response);
                            // A status of 0, or a status that is missing or non-numeric and so
                            // read as 0, routes the whole body to ApiError; any other number
                            // counts as success.
                            if (json.optInt("status") == 0) {
                                ApiError error = new ApiError(context, json);
                                if (callback != null) callback.onResult(null, error);
                            } else {
                                JSONObject dataObj = json.optJSONObject("data");
                                // A missing or non-object data key makes fromJson return null, and
                                // the callback then receives null for both arguments.
                                EbookCategory cat = fromJson(dataObj);
                                if (callback != null) callback.onResult(cat, null);
                            }
                        } catch (JSONException e) {
                            // Reached only when the body is not a JSON object; the caller gets the
                            // localized parse-error string.
                            e.printStackTrace();
                            ApiError error = new ApiError(context.getString(R.string.json_parse_error));
                            if (callback != null) callback.onResult(null, error);
                        }
                    }
                },
                new com.android.volley.Response.ErrorListener() {
                    @Override
                    public void onErrorResponse(com.android.volley.VolleyError error) {
                        if (context instanceof AbstractFragmentActivity) {
                            ((AbstractFragmentActivity) context).setLoadingVisible(false);
                        } else if (context instanceof AbstractActivity) {
                            ((AbstractActivity) context).setLoading(false);
                        }
                        // Network failures, timeouts and HTTP error statuses land here instead of
                        // onResponse.
                        ApiError apiError = new ApiError(context, error);
                        if (callback != null) callback.onResult(null, apiError);
                    }
                }) {
            @Override
            public Map<String, String> getHeaders() {
                // Volley calls getHeaders at send time, so the application's current key and token
                // are used.
                Map<String, String> headers = new HashMap<>();
                headers.put("Authorization", MyApplication.getInstance().apiKey);
                headers.put("Token", MyApplication.getInstance().tokenKey);
                return headers;
            }

            @Override
            protected Map<String, String> getParams() {
                Map<String, String> params = new HashMap<>();
                params.put("category", categoryUUID);
                return params;
            }
        };

        // Keeps responses out of Volley's cache so each call reaches the server.
        request.setShouldCache(false);
        // Queued asynchronously; fetchByUuid returns before any callback runs.
        MyApplication.getInstance().addToRequestQueue(request, requestTag);
    }

    public static void fetchByIds(final Context context, final String[] ids,
                                  String requestTag, final EbookCategoryListCallback callback) {
        // Same flow as fetchByUuid against /ebookCategoryByIDs, but the data key is read as an
        // array.
        String url = String.format("%s/ebookCategoryByIDs", MyApplication.getInstance().apiHostname);
        if (context instanceof AbstractFragmentActivity) {
            ((AbstractFragmentActivity) context).setLoadingVisible(true);
        } else if (context instanceof AbstractActivity) {
            ((AbstractActivity) context).setLoading(true);
        }

        com.android.volley.toolbox.StringRequest request = new com.android.volley.toolbox.StringRequest(
                com.android.volley.toolbox.StringRequest.Method.POST, url,
                new com.android.volley.Response.Listener<String>() {
                    @Override
                    public void onResponse(String response) {
                        if (context instanceof AbstractFragmentActivity) {
                            ((AbstractFragmentActivity) context).setLoadingVisible(false);
                        } else if (context instanceof AbstractActivity) {
                            ((AbstractActivity) context).setLoading(false);
                        }
                        try {
                            JSONObject json = new JSONObject(response);
                            if (json.optInt("status") == 0) {
                                ApiError error = new ApiError(context, json);
                                if (callback != null) callback.onListResult(null, error);
                            } else {
                                JSONArray arr = json.optJSONArray("data");
                                // A missing or non-array data key gives an empty list rather than
                                // null.
                                List<EbookCategory> list = fromJsonArray(arr);
                                if (callback != null) callback.onListResult(list, null);
                            }
                        } catch (JSONException e) {
                            e.printStackTrace();
                            ApiError error = new ApiError(context.getString(R.string.json_parse_error));
                            if (callback != null) callback.onListResult(null, error);
                        }
                    }
                },
                new com.android.volley.Response.ErrorListener() {
                    @Override
                    public void onErrorResponse(com.android.volley.VolleyError error) {
                        if (context instanceof AbstractFragmentActivity) {
                            ((AbstractFragmentActivity) context).setLoadingVisible(false);
                        } else if (context instanceof AbstractActivity) {
                            ((AbstractActivity) context).setLoading(false);
                        }
                        ApiError apiError = new ApiError(context, error);
                        if (callback != null) callback.onListResult(null, apiError);
                    }
                }) {
            @Override
            public Map<String, String> getHeaders() {
                Map<String, String> headers = new HashMap<>();
                headers.put("Authorization", MyApplication.getInstance().apiKey);
                headers.put("Token", MyApplication.getInstance().tokenKey);
                return headers;
            }

            @Override
            protected Map<String, String> getParams() {
                Map<String, String> params = new HashMap<>();
                // Each ID gets its own key with a bracketed index, so ids {"7","9"} send ids[0]=7
                // and ids[1]=9; an empty array sends no parameters at all.
                for (int i = 0; i < ids.length; i++) {
                    params.put("ids[" + i + "]", ids[i]);
                }
                return params;
            }
        };

        request.setShouldCache(false);
        MyApplication.getInstance().addToRequestQueue(request, requestTag);
    }
}
