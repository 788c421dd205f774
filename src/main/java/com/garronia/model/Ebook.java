/*
 * Holds one e-book record from the API and moves it two ways: parsed from JSON by fromJson and
 * fromJsonArray, and passed between Android components as a Parcelable. fetchList and fetchById
 * each send a form POST through the application's Volley queue. While the request runs they show
 * the host activity's loading indicator, and they hand either parsed Ebook data or an ApiError to
 * the caller's callback. Both fetch methods follow one sequence. They switch loading on, build the
 * request with auth headers and form params, and queue it. Whichever listener fires then switches
 * loading off before reporting the result.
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

public class Ebook implements Parcelable {
    public int id;
    public String uuid;
    public String name;
    public String detail;
    public String link;
    public Image image;
    public int category;
    /**
     * Comes from the fit_image key and is 0 when that key is absent.
     */
    public int fitImage;
    public String modified;

    public Ebook() {}

    /**
     * Reads fields in exactly the order writeToParcel writes them. A Parcel stores no field names,
     * so reordering or adding a field on one side only shifts every later value onto the wrong
     * field.
     */
    public Ebook(Parcel in) {
        this.id = in.readInt();
        this.uuid = in.readString();
        this.name = in.readString();
        this.detail = in.readString();
        this.link = in.readString();
        // Image's own class loader is passed so the stored Image class can be resolved when
        // unparceling; a null image written by writeToParcel reads back as null.
        this.image = in.readParcelable(Image.class.getClassLoader());
        this.category = in.readInt();
        this.fitImage = in.readInt();
        this.modified = in.readString();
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
        out.writeString(this.detail);
        out.writeString(this.link);
        out.writeParcelable(this.image, flags);
        out.writeInt(this.category);
        out.writeInt(this.fitImage);
        out.writeString(this.modified);
    }

    /**
     * Android uses CREATOR to rebuild Ebook objects and arrays from a Parcel, for example when one
     * travels in an Intent extra or a Bundle.
     */
    public static final Creator<Ebook> CREATOR = new Creator<Ebook>() {
        @Override
        public Ebook createFromParcel(Parcel in) {
            return new Ebook(in);
        }

        @Override
        public Ebook[] newArray(int size) {
            return new Ebook[size];
        }
    };

    // --- JSON parsing ---

    public static Ebook fromJson(JSONObject obj) {
        // A null input gives null, which fromJsonArray relies on to skip array entries that are
        // not objects.
        if (obj == null) return null;
        Ebook e = new Ebook();
        // The opt getters never throw. A missing id or category becomes 0 and a missing string key
        // becomes an empty string, so a partial object still yields an Ebook.
        e.id = obj.optInt("id");
        e.uuid = obj.optString("uuid");
        e.name = obj.optString("name");
        e.detail = obj.optString("detail");
        e.link = obj.optString("link");
        JSONObject imgJson = obj.optJSONObject("image");
        // image stays null when the key is missing or does not hold a JSON object.
        if (imgJson != null) {
            e.image = Image.fromJson(imgJson);
        }
        e.category = obj.optInt("category");
        e.fitImage = obj.optInt("fit_image", 0);
        e.modified = obj.optString("modified");
        return e;
    }

    public static List<Ebook> fromJsonArray(JSONArray arr) {
        List<Ebook> list = new ArrayList<>();
        if (arr == null) return list;
        // The length is read once. Each element that is not a JSON object gives null from
        // optJSONObject and is dropped, so for [{"id":1}, 5] the list holds one Ebook.
        for (int i = 0, n = arr.length(); i < n; i++) {
            Ebook item = fromJson(arr.optJSONObject(i));
            if (item != null) list.add(item);
        }
        return list;
    }

    // --- Static Volley methods ---

    public interface EbookListCallback {
        void onListResult(List<Ebook> items, ApiError error);
    }

    public interface EbookCallback {
        void onResult(Ebook item, ApiError error);
    }

    public static void fetchList(final Context context, final String categoryUUID,
                                 final int page, String requestTag, final EbookListCallback callback) {
        // The endpoint is the configured API host followed by /ebook.
        String url = String.format("%s/ebook", MyApplication.getInstance().apiHostname);
        // Only these two activity types get a loading indicator; any other Context, such as an
        // application context, just sends the request. The same check is repeated in both
        // listeners to switch it off again.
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
                        // Loading is cleared before parsing, so a malformed body still leaves the
                        // indicator off.
                        if (context instanceof AbstractFragmentActivity) {
                            ((AbstractFragmentActivity) context).setLoadingVisible(false);
                        } else if (context instanceof AbstractActivity) {
                            ((AbstractActivity) context).setLoading(false);
                        }
                        try {
                            JSONObject json = new JSONObject(response);
                            // A status of 0 counts as a server-side error, and so does a missing
                            // or non-numeric status, which optInt also reads as 0; the whole body
                            // goes to ApiError. Any other number counts as success.
                            if (json.optInt("status") == 0) {
                                ApiError error = new ApiError(context, json);
                                if (callback != null) callback.onListResult(null, error);
                            } else {
                                // A missing or non-array data key yields an empty list from
                                // fromJsonArray, not null, so the success path always delivers a
                                // list.
                                JSONArray arr = json.optJSONArray("data");
                                List<Ebook> list = fromJsonArray(arr);
                                if (callback != null) callback.onListResult(list, null);
                            }
                        } catch (JSONException e) {
                            // Only the JSONObject constructor can throw here, when the body is not
                            // a JSON object. The caller then gets the localized parse-error
                            // string.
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
                        // Network failures, timeouts and HTTP error statuses arrive here instead
                        // of onResponse.
                        ApiError apiError = new ApiError(context, error);
                        if (callback != null) callback.onListResult(null, apiError);
                    }
                }) {
            @Override
            public Map<String, String> getHeaders() {
                // Volley calls getHeaders when it sends the request, so both values are read from
                // the application singleton at send time, not when fetchList was called.
                HashMap<String, String> params = new HashMap<>();
                params.put("Authorization", MyApplication.getInstance().apiKey);
                params.put("Token", MyApplication.getInstance().tokenKey);
                return params;
            }

            @Override
            protected Map<String, String> getParams() {
                HashMap<String, String> params = new HashMap<>();
                // Volley encodes these pairs as the form-encoded POST body; page is sent as
                // decimal text, so page 2 becomes "2".
                params.put("page", String.valueOf(page));
                params.put("category", categoryUUID);
                return params;
            }
        };

        // Responses are kept out of Volley's cache, so each call reaches the server.
        request.setShouldCache(false);
        // The request runs asynchronously; fetchList returns before either listener fires.
        MyApplication.getInstance().addToRequestQueue(request, requestTag);
    }

    public static void fetchById(final Context context, final String ebookUUID,
                                 String requestTag, final EbookCallback callback) {
        // Same flow as fetchList but against /ebookByID, posting one UUID under the key ebook and
        // expecting a single data object.
        String url = String.format("%s/ebookByID", MyApplication.getInstance().apiHostname);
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
                                if (callback != null) callback.onResult(null, error);
                            } else {
                                JSONObject dataObj = json.optJSONObject("data");
                                // If data is missing or not an object, fromJson returns null and
                                // the callback receives a null item together with a null error.
                                Ebook item = fromJson(dataObj);
                                if (callback != null) callback.onResult(item, null);
                            }
                        } catch (JSONException e) {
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
                        // As in fetchList, the error is built from the context and the Volley
                        // error.
                        ApiError apiError = new ApiError(context, error);
                        if (callback != null) callback.onResult(null, apiError);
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
                HashMap<String, String> params = new HashMap<>();
                params.put("ebook", ebookUUID);
                return params;
            }
        };

        request.setShouldCache(false);
        MyApplication.getInstance().addToRequestQueue(request, requestTag);
    }
}
