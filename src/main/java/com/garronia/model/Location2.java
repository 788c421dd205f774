/*
 * Holds one map location, converts it from API JSON and to and from an Android Parcel, and fetches
 * lists of locations from the server. fetchLocations posts a category to the location endpoint.
 * Its response listener parses the returned data array through fromJsonArray, which calls fromJson
 * for each element, then hands either the list or an ApiError to a LocationListCallback. The
 * Parcel constructor and writeToParcel must keep the same field order, since a Parcel stores
 * values by position rather than by name.
 */
package com.garronia.model;

import android.content.Context;
import android.os.Parcel;
import android.os.Parcelable;

import com.android.volley.Request;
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

/**
 * Represents a map location entry.
 */
public class Location2 implements Parcelable {

    /**
     * Numeric server id; fromJson leaves it at 0 when the key is missing or not numeric.
     */
    public int id;
    public String uuid;
    public String name;
    public String detail;
    public String telephone;
    public Image image;
    /**
     * Coordinates are kept as the strings the server sends and are never parsed into numbers here;
     * a missing key yields an empty string.
     */
    public String latitude;
    public String longitude;
    public String address;
    /**
     * shop and fitImage are read with optInt, so both fall back to 0 when absent from the JSON.
     */
    public int shop;
    public int fitImage;

    /** Default constructor. */
    public Location2() {
    }

    /**
     * Reads fields in exactly the order writeToParcel wrote them; reordering either side would
     * shift every later value. The Image class loader lets the nested Parcelable be resolved when
     * it is unmarshalled.
     */
    public Location2(Parcel in) {
        id = in.readInt();
        uuid = in.readString();
        name = in.readString();
        detail = in.readString();
        telephone = in.readString();
        image = in.readParcelable(Image.class.getClassLoader());
        latitude = in.readString();
        longitude = in.readString();
        address = in.readString();
        shop = in.readInt();
        fitImage = in.readInt();
    }

    /** Create Location from a JSONObject. */
    public static Location2 fromJson(JSONObject json) {
        // A null object maps to null, which fromJsonArray uses to skip array elements that are not
        // objects.
        if (json == null) {
            return null;
        }
        Location2 loc = new Location2();
        loc.id = json.optInt("id");
        loc.uuid = json.optString("uuid");
        loc.name = json.optString("name");
        loc.detail = json.optString("detail");
        loc.telephone = json.optString("telephone");
        // isNull is true both for a missing key and for JSON null, so image stays null in those
        // cases and Image.fromJson is reached only when some value is present.
        if (!json.isNull("image")) {
            loc.image = Image.fromJson(json.optJSONObject("image"));
        }
        loc.latitude = json.optString("latitude");
        loc.longitude = json.optString("longitude");
        loc.address = json.optString("address");
        loc.shop = json.optInt("shop");
        // A missing fit_image gives 0, the same value as the explicit fallback.
        loc.fitImage = json.optInt("fit_image", 0);
        return loc;
    }

    /** Create a list of Locations from JSONArray. */
    public static List<Location2> fromJsonArray(JSONArray array) {
        // A null array gives an empty list rather than null, so callers can iterate the result
        // directly.
        List<Location2> list = new ArrayList<>();
        if (array == null) {
            return list;
        }
        for (int i = 0, length = array.length(); i < length; i++) {
            // optJSONObject returns null for elements that are not objects, and those are dropped;
            // for an array of object, number, object the list holds two locations in their
            // original order.
            Location2 location = fromJson(array.optJSONObject(i));
            if (location != null) {
                list.add(location);
            }
        }
        return list;
    }

    /**
     * Fetch locations belonging to given category.
     *
     * @param context  the context
     * @param category for whom the locations should be fetched.
     * @param callback for result.
     */
    public static void fetchLocations(Context context, String category,
            String tag, final LocationListCallback callback) {

        // With an apiHostname value H, the request goes to H/location.
        String endpoint = "location";
        String url = String.format("%s/" + endpoint,
                MyApplication.getInstance().apiHostname);

        // Only these two activity types get a loading indicator, and AbstractFragmentActivity is
        // tested first; any other Context sends the request without one. Both listeners below turn
        // the indicator off again.
        if (context instanceof AbstractFragmentActivity) {
            ((AbstractFragmentActivity) context).setLoadingVisible(true);
        } else if (context instanceof AbstractActivity) {
            ((AbstractActivity) context).setLoading(true);
        }

        // Post params to be sent to the server
        final StringRequest req = new StringRequest(Request.Method.POST,
                url,
                new Response.Listener<String>() {
                    @Override
                    public void onResponse(String response) {
                        // The indicator is cleared before parsing, so it goes away whether the
                        // reply succeeds, reports an error or fails to parse.
                        if (context instanceof AbstractFragmentActivity) {
                            ((AbstractFragmentActivity) context).setLoadingVisible(false);
                        } else if (context instanceof AbstractActivity) {
                            ((AbstractActivity) context).setLoading(false);
                        }
                        try {
                            JSONObject json = new JSONObject(response);

                            // Handle API error response
                            if (json.optInt("status") == 0) {
                                // optInt returns 0 when status is missing or not numeric, so such
                                // a reply is also reported as an API error and no data is parsed.
                                ApiError apiError = new ApiError(context, json);
                                if (callback != null) {
                                    callback.onResult(null, apiError);
                                }
                                return;
                            }

                            // A success reply without a data array yields an empty list with a
                            // null error.
                            List<Location2> list = fromJsonArray(json.optJSONArray("data"));
                            if (callback != null) {
                                callback.onResult(list, null);
                            }

                        } catch (JSONException e) {
                            e.printStackTrace();
                            // A reply that is not valid JSON is turned into an ApiError with a
                            // localized message instead of reaching the caller as an exception.
                            ApiError apiError = new ApiError(context.getString(R.string.json_parse_error));
                            if (callback != null) {
                                callback.onResult(null, apiError);
                            }
                        }
                    }
                },
                new Response.ErrorListener() {
                    @Override
                    public void onErrorResponse(VolleyError volleyError) {
                        if (context instanceof AbstractFragmentActivity) {
                            ((AbstractFragmentActivity) context).setLoadingVisible(false);
                        } else if (context instanceof AbstractActivity) {
                            ((AbstractActivity) context).setLoading(false);
                        }
                        // Network and HTTP failures reported by Volley are wrapped the same way,
                        // so the callback sees one error type for every failure path.
                        ApiError apiError = new ApiError(context, volleyError);
                        if (callback != null) {
                            callback.onResult(null, apiError);
                        }
                    }
                }
        ) {
            /** Passing some request headers * */
            @Override
            public Map<String, String> getHeaders() {
                HashMap<String, String> headers = new HashMap<String, String>();
                // Both header values are read from the application singleton each time Volley asks
                // for headers, so the current values are sent.
                headers.put("Authorization", MyApplication.getInstance().apiKey);
                headers.put("Token", MyApplication.getInstance().tokenKey);

                return headers;
            }

            @Override
            protected Map<String, String> getParams() {
                Map<String, String> params = new HashMap<String, String>();
                // Volley encodes this map as the form body of the POST; the category is the only
                // parameter.
                params.put("category", category);
                return params;
            }
        };

        // Disables Volley's response cache so each call goes to the server.
        req.setShouldCache(false);

        // Adding request to request queue
        MyApplication.getInstance().addToRequestQueue(req, tag);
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
        dest.writeString(detail);
        dest.writeString(telephone);
        // image may be null; writeParcelable writes a null marker that readParcelable turns back
        // into null.
        dest.writeParcelable(image, flags);
        dest.writeString(latitude);
        dest.writeString(longitude);
        dest.writeString(address);
        dest.writeInt(shop);
        dest.writeInt(fitImage);
    }

    /**
     * Used by the Parcel framework to rebuild instances and typed arrays from marshalled data.
     */
    public static final Creator<Location2> CREATOR = new Creator<Location2>() {

        @Override
        public Location2 createFromParcel(Parcel in) {
            return new Location2(in);
        }

        @Override
        public Location2[] newArray(int size) {
            return new Location2[size];
        }
    };

    /**
     * Each call receives either a non-null list, possibly empty, with a null error, or a null list
     * with an error.
     */
    public interface LocationListCallback {

        void onResult(List<Location2> result, ApiError error);
    }
}
