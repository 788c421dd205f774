/*
 * Models a radio station record with a URL, an image and a category id, parses it from API JSON,
 * passes it between components as a Parcelable, and loads stations from the server. Both fetch
 * methods show the calling screen's loading indicator, then POST form parameters with the
 * application's Authorization and Token headers. They hide the indicator again when Volley
 * answers. A reply with status 0 becomes an ApiError built from its error object, other statuses
 * are parsed into stations, and network or HTTP failures become an ApiError from the Volley error.
 * Outcomes are delivered only through the optional callback.
 */
package com.garronia.model;

import android.content.Context;
import android.os.Parcel;
import android.os.Parcelable;

import com.android.volley.Request;
import com.android.volley.Response;
import com.android.volley.VolleyError;
import com.android.volley.toolbox.StringRequest;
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

public class RadioStation implements Parcelable {
    public int id;
    public String uuid;
    public String name;
    public String subtitle;
    public String url;
    public Image image;
    public int seq;
    /**
     * This is the station's own status, parsed from the item JSON, and is separate from the
     * reply-level status checked in the fetch methods.
     */
    public int status;
    /**
     * Filled from the radio_category key, not from a key named categoryId.
     */
    public int categoryId;
    public int fitImage;
    public String modified;

    /**
     * Unlike RadioCategory.fromJson, this method also reads modified. A null object gives null,
     * absent keys give 0 or an empty string, and image stays null without an image object.
     */
    public static RadioStation fromJson(JSONObject json) {
        if (json == null) return null;
        RadioStation item = new RadioStation();
        item.id = json.optInt("id");
        item.uuid = json.optString("uuid");
        item.name = json.optString("name");
        item.subtitle = json.optString("subtitle");
        item.url = json.optString("url");
        JSONObject imageJson = json.optJSONObject("image");
        if (imageJson != null) {
            item.image = Image.fromJson(imageJson);
        }
        item.seq = json.optInt("seq");
        item.status = json.optInt("status");
        item.categoryId = json.optInt("radio_category");
        item.fitImage = json.optInt("fit_image", 0);
        item.modified = json.optString("modified");
        return item;
    }

    /**
     * Never returns null: a null array gives an empty list, and entries that are not objects are
     * dropped rather than added as nulls.
     */
    public static List<RadioStation> fromJsonArray(JSONArray data) {
        List<RadioStation> list = new ArrayList<>();
        if (data == null) return list;
        int len = data.length();
        for (int i = 0; i < len; i++) {
            RadioStation item = fromJson(data.optJSONObject(i));
            if (item != null) {
                list.add(item);
            }
        }
        return list;
    }

    public RadioStation() {

    }

    /**
     * The read order must mirror writeToParcel exactly, eleven values from id to modified. The
     * Image class loader lets the nested image Parcelable be rebuilt.
     */
    public RadioStation(Parcel in){
        id = in.readInt();
        uuid = in.readString();
        name = in.readString();
        subtitle = in.readString();
        url = in.readString();
        image = in.readParcelable(Image.class.getClassLoader());
        seq = in.readInt();
        status = in.readInt();
        categoryId = in.readInt();
        fitImage = in.readInt();
        modified = in.readString();
    }

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        // Defines the parcel layout, so adding, removing or reordering a write here requires the
        // same change in the Parcel constructor.
        dest.writeInt(id);
        dest.writeString(uuid);
        dest.writeString(name);
        dest.writeString(subtitle);
        dest.writeString(url);
        dest.writeParcelable(image,flags);
        dest.writeInt(seq);
        dest.writeInt(status);
        dest.writeInt(categoryId);
        dest.writeInt(fitImage);
        dest.writeString(modified);
    }

    /**
     * Lets Android recreate stations from a Parcel, for example when they are put into an Intent
     * or a Bundle.
     */
    public static final Parcelable.Creator<RadioStation> CREATOR = new Parcelable.Creator<RadioStation>() {
        @Override
        public RadioStation createFromParcel(Parcel source) {
            return new RadioStation(source);
        }

        @Override
        public RadioStation[] newArray(int size) {
            return new RadioStation[size];
        }
    };

    /////////////////////// API action
    public interface RadioStationListCallback {
        /**
         * Receives a list or an error, never both. On success the list is non-null but may be
         * empty.
         */
        void onStations(List<RadioStation> items, ApiError error);
    }

    /**
     * Loads one page of stations in a category from radioStation. The call returns at once, and
     * the callback runs later when Volley delivers the reply.
     */
    public static void fetchStations(final Context context, final String categoryID, final int page, final String requestTag,
                                     final RadioStationListCallback callback) {
        final String text = MyApplication.getInstance().apiHostname + "/radioStation";
        // Only activities extending the two base classes show loading. Other contexts get no
        // indicator but still receive the callback.
        if (context instanceof AbstractFragmentActivity) {
            AbstractFragmentActivity activity = (AbstractFragmentActivity) context;
            activity.setLoadingVisible(true);
        } else if (context instanceof AbstractActivity) {
            AbstractActivity activity = (AbstractActivity) context;
            activity.setLoading(true);
        }

        StringRequest request = new StringRequest(Request.Method.POST, text,
                new Response.Listener<String>() {
                    @Override
                    public void onResponse(String response) {
                        // Clearing the indicator first keeps it from staying visible when the body
                        // fails to parse.
                        if (context instanceof AbstractFragmentActivity) {
                            AbstractFragmentActivity activity = (AbstractFragmentActivity) context;
                            activity.setLoadingVisible(false);
                        } else if (context instanceof AbstractActivity) {
                            AbstractActivity activity = (AbstractActivity) context;
                            activity.setLoading(false);
                        }

                        try {
                            JSONObject response_json = new JSONObject(response);
                            int status = response_json.optInt("status");
                            // A missing or non-numeric status reads as 0, so it is handled as a
                            // server error too.
                            if (status == 0) {
                                ApiError error = new ApiError(context, response_json);
                                if (callback != null) callback.onStations(null, error);
                            } else {
                                // A success reply without a data array yields an empty list rather
                                // than an error.
                                List<RadioStation> items = fromJsonArray(response_json.optJSONArray("data"));
                                if (callback != null) {
                                    callback.onStations(items, null);
                                }
                            }
                        } catch (JSONException e) {
                            // Thrown when the body is not valid JSON. The error text is the app's
                            // json_parse_error string and no code is set.
                            e.printStackTrace();
                            ApiError error = new ApiError(context.getString(R.string.json_parse_error));
                            if (callback != null) callback.onStations(null, error);
                        }
                    }
                },
                new Response.ErrorListener() {
                    @Override
                    public void onErrorResponse(VolleyError error) {
                        if (context instanceof AbstractFragmentActivity) {
                            AbstractFragmentActivity activity = (AbstractFragmentActivity) context;
                            activity.setLoadingVisible(false);
                        } else if (context instanceof AbstractActivity) {
                            AbstractActivity activity = (AbstractActivity) context;
                            activity.setLoading(false);
                        }

                        // Timeouts, lost connections, auth failures, server errors and parse
                        // errors each get their own string; other Volley errors leave the message
                        // empty.
                        ApiError _error = new ApiError(context, error);
                        if (callback != null) callback.onStations(null, _error);
                    }
                }
        ) {
            @Override
            public Map<String, String> getHeaders() {
                // Built at send time from the application singleton, so a token that changes after
                // this call but before sending is the one used.
                HashMap<String, String> headers = new HashMap<String, String>();
                headers.put("Authorization", MyApplication.getInstance().apiKey);
                headers.put("Token", MyApplication.getInstance().tokenKey);
                return headers;
            }

            @Override
            protected Map<String, String> getParams() {
                Map<String, String> params = new HashMap<String, String>();
                // The page number is sent as decimal text alongside the category id, so page 3
                // becomes page=3.
                params.put("page", String.valueOf(page));
                params.put("category", categoryID);
                return params;
            }
        };
        request.setShouldCache(false);   // turn off cache
        MyApplication.getInstance().addToRequestQueue(request, requestTag);
    }

    public interface RadioStationCallback {
        /**
         * On success with no data object, both arguments are null because fromJson(null) returns
         * null.
         */
        void onStation(RadioStation item, ApiError error);
    }

    /**
     * Fetches one station by id from radioStationByID, sending the id as the radio parameter.
     * Loading, status and error handling match fetchStations.
     */
    public static void fetchStationById(final Context context, final String stationId, final String requestTag,
                                            final RadioStationCallback callback) {
        final String text = MyApplication.getInstance().apiHostname + "/radioStationByID";
        if (context instanceof AbstractFragmentActivity) {
            AbstractFragmentActivity activity = (AbstractFragmentActivity) context;
            activity.setLoadingVisible(true);
        } else if (context instanceof AbstractActivity) {
            AbstractActivity activity = (AbstractActivity) context;
            activity.setLoading(true);
        }

        StringRequest request = new StringRequest(Request.Method.POST, text,
                new Response.Listener<String>() {
                    @Override
                    public void onResponse(String response) {
                        if (context instanceof AbstractFragmentActivity) {
                            AbstractFragmentActivity activity = (AbstractFragmentActivity) context;
                            activity.setLoadingVisible(false);
                        } else if (context instanceof AbstractActivity) {
                            AbstractActivity activity = (AbstractActivity) context;
                            activity.setLoading(false);
                        }

                        try {
                            JSONObject response_json = new JSONObject(response);
                            int status = response_json.optInt("status");
                            if (status == 0) {
                                ApiError error = new ApiError(context, response_json);
                                if (callback != null) callback.onStation(null, error);
                            } else {
                                // A non-zero status means success, and the data object is parsed
                                // into a single station.
                                RadioStation item = RadioStation.fromJson(response_json.optJSONObject("data"));
                                if (callback != null) {
                                    callback.onStation(item, null);
                                }
                            }
                        } catch (JSONException e) {
                            e.printStackTrace();
                            ApiError error = new ApiError(context.getString(R.string.json_parse_error));
                            if (callback != null) callback.onStation(null, error);
                        }
                    }
                },
                new Response.ErrorListener() {
                    @Override
                    public void onErrorResponse(VolleyError error) {
                        if (context instanceof AbstractFragmentActivity) {
                            AbstractFragmentActivity activity = (AbstractFragmentActivity) context;
                            activity.setLoadingVisible(false);
                        } else if (context instanceof AbstractActivity) {
                            AbstractActivity activity = (AbstractActivity) context;
                            activity.setLoading(false);
                        }

                        ApiError _error = new ApiError(context, error);
                        if (callback != null) callback.onStation(null, _error);
                    }
                }
        ) {
            @Override
            public Map<String, String> getHeaders() {
                // These are the same two headers every fetch here sends: the application's apiKey
                // as Authorization and tokenKey as Token.
                HashMap<String, String> headers = new HashMap<String, String>();
                headers.put("Authorization", MyApplication.getInstance().apiKey);
                headers.put("Token", MyApplication.getInstance().tokenKey);
                return headers;
            }

            @Override
            protected Map<String, String> getParams() {
                Map<String, String> params = new HashMap<String, String>();
                params.put("radio", stationId);
                return params;
            }
        };
        request.setShouldCache(false);   // turn off cache
        MyApplication.getInstance().addToRequestQueue(request, requestTag);
    }
}
