/*
 * Holds one event record from the API, covering its dates and times, location, coordinates,
 * registration link, price text and optional image. It is parsed from JSON and passed between
 * Android components as a Parcelable. fetchList posts a page number and a category UUID to get a
 * list, and fetchById posts one event UUID to get a single event. Both show the host activity's
 * loading indicator and queue a non-cached form POST with Authorization and Token headers. The
 * indicator is cleared in whichever listener runs, and the callback gets parsed data or an
 * ApiError. Dates, times and coordinates stay as the raw strings the server sends.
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

public class Event implements Parcelable {
    public int id;
    public String uuid;
    public String name;
    public String detail;
    public String eventDate;
    public String eventEndDate;
    public String startTime;
    public String endTime;
    public String locationName;
    public String latitude;
    public String longitude;
    public String registerLink;
    public String priceDetail;
    public Image image;
    public int fitImage;

    public Event() {}

    /**
     * Fifteen fields are read in exactly the order writeToParcel writes them. Adding or moving one
     * on only one side shifts every later value, for example longitude into registerLink.
     */
    public Event(Parcel in) {
        this.id = in.readInt();
        this.uuid = in.readString();
        this.name = in.readString();
        this.detail = in.readString();
        this.eventDate = in.readString();
        this.eventEndDate = in.readString();
        this.startTime = in.readString();
        this.endTime = in.readString();
        this.locationName = in.readString();
        this.latitude = in.readString();
        this.longitude = in.readString();
        this.registerLink = in.readString();
        this.priceDetail = in.readString();
        // Image's class loader lets the parcel resolve the stored Image class; a null image
        // round-trips as null.
        this.image = in.readParcelable(Image.class.getClassLoader());
        this.fitImage = in.readInt();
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
        out.writeString(this.eventDate);
        out.writeString(this.eventEndDate);
        out.writeString(this.startTime);
        out.writeString(this.endTime);
        out.writeString(this.locationName);
        out.writeString(this.latitude);
        out.writeString(this.longitude);
        out.writeString(this.registerLink);
        out.writeString(this.priceDetail);
        out.writeParcelable(this.image, flags);
        out.writeInt(this.fitImage);
    }

    /**
     * Android uses CREATOR to rebuild events and event arrays from a Parcel.
     */
    public static final Creator<Event> CREATOR = new Creator<Event>() {
        @Override
        public Event createFromParcel(Parcel in) {
            return new Event(in);
        }

        @Override
        public Event[] newArray(int size) {
            return new Event[size];
        }
    };

    // --- JSON parsing ---

    public static Event fromJson(JSONObject obj) {
        // A null input gives null, which fromJsonArray uses to skip non-object entries.
        if (obj == null) return null;
        Event e = new Event();
        e.id = obj.optInt("id");
        e.uuid = obj.optString("uuid");
        e.name = obj.optString("name");
        e.detail = obj.optString("detail");
        // isNull is true both for a missing key and for an explicit JSON null, and either way the
        // field becomes an empty string. Android's optString alone would turn a JSON null into the
        // text "null". The other string fields use optString directly, so for them a JSON null
        // arrives as "null".
        e.priceDetail = obj.isNull("price_detail") ? "" : obj.optString("price_detail");
        // The date and time fields are stored as text without any parsing or validation.
        e.eventDate = obj.optString("event_date");
        e.eventEndDate = obj.optString("event_end_date");
        e.startTime = obj.optString("start_time");
        e.endTime = obj.optString("end_time");
        e.locationName = obj.isNull("location_name") ? "" : obj.optString("location_name");
        // Coordinates stay strings; a numeric JSON value becomes its text, so 13.75 is stored as
        // "13.75", and a missing key gives an empty string.
        e.latitude = obj.optString("latitude");
        e.longitude = obj.optString("longitude");
        e.registerLink = obj.optString("register_link");
        JSONObject imgJson = obj.optJSONObject("image");
        // image stays null when the key is missing or does not hold a JSON object.
        if (imgJson != null) {
            e.image = Image.fromJson(imgJson);
        }
        // A missing fit_image yields 0.
        e.fitImage = obj.optInt("fit_image", 0);
        return e;
    }

    public static List<Event> fromJsonArray(JSONArray arr) {
        List<Event> list = new ArrayList<>();
        if (arr == null) return list;
        // Elements that are not JSON objects come back null from optJSONObject and are dropped.
        for (int i = 0, n = arr.length(); i < n; i++) {
            Event item = fromJson(arr.optJSONObject(i));
            if (item != null) list.add(item);
        }
        return list;
    }

    // --- Static Volley methods ---

    public interface EventListCallback {
        /**
         * On success items is non-null, possibly empty, and error is null; on any failure items is
         * null.
         */
        void onListResult(List<Event> items, ApiError error);
    }

    public interface EventCallback {
        /**
         * The success path passes an event with a null error, and the failure paths pass a null
         * event with an error. A success without a data object passes null for both.
         */
        void onResult(Event item, ApiError error);
    }

    public static void fetchList(final Context context, final String categoryUUID,
                                 final int page, String requestTag, final EventListCallback callback) {
        // The endpoint is the configured API host followed by /event.
        String url = String.format("%s/event", MyApplication.getInstance().apiHostname);
        // Only these two activity types show a loading indicator; any other Context just sends the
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
                        // Cleared before parsing so a malformed body cannot leave the indicator
                        // on.
                        if (context instanceof AbstractFragmentActivity) {
                            ((AbstractFragmentActivity) context).setLoadingVisible(false);
                        } else if (context instanceof AbstractActivity) {
                            ((AbstractActivity) context).setLoading(false);
                        }
                        try {
                            JSONObject json = new JSONObject(response);
                            // A status of 0, or a status that is missing or non-numeric and so
                            // read by optInt as 0, is treated as an error and the whole body goes
                            // to ApiError; any other number counts as success.
                            if (json.optInt("status") == 0) {
                                ApiError error = new ApiError(context, json);
                                if (callback != null) callback.onListResult(null, error);
                            } else {
                                JSONArray arr = json.optJSONArray("data");
                                // A missing or non-array data key yields an empty list, never
                                // null.
                                List<Event> list = fromJsonArray(arr);
                                if (callback != null) callback.onListResult(list, null);
                            }
                        } catch (JSONException e) {
                            // Only the JSONObject constructor throws here, when the body is not a
                            // JSON object; the caller gets the localized parse-error string.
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
                // Volley calls getHeaders when sending, so the application's key and token are
                // read at that moment.
                HashMap<String, String> params = new HashMap<>();
                params.put("Authorization", MyApplication.getInstance().apiKey);
                params.put("Token", MyApplication.getInstance().tokenKey);
                return params;
            }

            @Override
            protected Map<String, String> getParams() {
                HashMap<String, String> params = new HashMap<>();
                // Sent as a form-encoded POST body, with page as decimal text, so page 3 becomes
                // "3".
                params.put("page", String.valueOf(page));
                params.put("category", categoryUUID);
                return params;
            }
        };

        // Keeps responses out of Volley's cache so each call reaches the server.
        request.setShouldCache(false);
        // Queued asynchronously; fetchList returns before either listener fires.
        MyApplication.getInstance().addToRequestQueue(request, requestTag);
    }

    public static void fetchById(final Context context, final String eventUUID,
                                 String requestTag, final EventCallback callback) {
        // Same flow as fetchList against /eventByID, but the data key is read as a single object.
        String url = String.format("%s/eventByID", MyApplication.getInstance().apiHostname);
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
                                // the callback receives null for both the event and the error.
                                Event item = fromJson(dataObj);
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
                        // Network failures, timeouts and HTTP error statuses arrive here, with
                        // loading already cleared above.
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
                // The server receives the single UUID under the key event.
                params.put("event", eventUUID);
                return params;
            }
        };

        request.setShouldCache(false);
        MyApplication.getInstance().addToRequestQueue(request, requestTag);
    }
}
