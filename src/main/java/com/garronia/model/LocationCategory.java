/*
 * Models a category of map locations built from API JSON or from a Parcel, and offers two network
 * lookups. fetchCategoryByUuid posts one uuid and hands a single parsed object to a
 * LocationCategoryCallback. fetchCategoriesByIds posts an array of ids and hands a list built by
 * fromJsonArray to a LocationCategoryListCallback. Both lookups show a loading indicator on known
 * activity types, add the key headers from the application singleton, and clear the indicator in
 * whichever listener Volley calls. The Parcel constructor and writeToParcel share one field order
 * that must stay in step.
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
 * Represents Map Location's category.
 */
public class LocationCategory implements Parcelable {

    public int id;
    public String uuid;
    public String name;
    public String detail;
    /**
     * Stays null when the JSON holds no object under image.
     */
    public Image image;
    public int shop;
    /**
     * Defaults to 0 when fit_image is absent.
     */
    public int fitImage;

    /** Default constructor. */
    public LocationCategory() {
    }

    /**
     * Reads in the same order writeToParcel writes: id, uuid, name, detail, image, shop, fitImage.
     * Adding a field means adding it at the same position on both sides.
     */
    public LocationCategory(Parcel in) {
        id = in.readInt();
        uuid = in.readString();
        name = in.readString();
        detail = in.readString();
        image = in.readParcelable(Image.class.getClassLoader());
        shop = in.readInt();
        fitImage = in.readInt();
    }

    /** Create LocationCategory from a JSONObject. */
    public static LocationCategory fromJson(JSONObject json) {
        // Returns null for a null object so that fromJsonArray can skip it.
        if (json == null) {
            return null;
        }
        LocationCategory loc = new LocationCategory();
        loc.id = json.optInt("id");
        loc.uuid = json.optString("uuid");
        loc.name = json.optString("name");
        loc.detail = json.optString("detail");
        // optJSONObject returns null for a missing key, for JSON null and for a non-object value,
        // so Image.fromJson only ever receives an object here.
        JSONObject imgJson = json.optJSONObject("image");
        if (imgJson != null) {
            loc.image = Image.fromJson(imgJson);
        }
        loc.shop = json.optInt("shop");
        // A missing fit_image gives 0.
        loc.fitImage = json.optInt("fit_image", 0);
        return loc;
    }

    /**
     * Builds the list in array order and skips entries that fromJson rejects; a null array yields
     * an empty list, never null.
     */
    public static List<LocationCategory> fromJsonArray(JSONArray array) {
        List<LocationCategory> list = new ArrayList<>();
        if (array == null) {
            return list;
        }
        int size = array.length();
        for (int i = 0; i < size; i++) {
            // Non-object elements come back from optJSONObject as null and are dropped, so the
            // list can be shorter than the array.
            LocationCategory category = fromJson(array.optJSONObject(i));
            if (category != null) {
                list.add(category);
            }
        }
        return list;
    }

    /**
     * Get location category by uuid.
     *
     * @param context  the context
     * @param uuid     of the category
     * @param tag      for pending request
     * @param callback for result
     */
    public static void fetchCategoryByUuid(final Context context, final String uuid, String tag,
            final LocationCategoryCallback callback) {
        // With an apiHostname value H, the request goes to H/locationCategoryByUUID.
        String endpoint = "locationCategoryByUUID";
        String url = String.format("%s/" + endpoint,
                MyApplication.getInstance().apiHostname);

        // Shows the loading indicator only on these two activity types, checking
        // AbstractFragmentActivity first; other contexts get no indicator.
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
                        // Cleared before parsing, so every outcome of the reply hides the
                        // indicator.
                        if (context instanceof AbstractFragmentActivity) {
                            ((AbstractFragmentActivity) context).setLoadingVisible(false);
                        } else if (context instanceof AbstractActivity) {
                            ((AbstractActivity) context).setLoading(false);
                        }
                        try {
                            JSONObject json = new JSONObject(response);

                            // Handle API error response
                            if (json.optInt("status") == 0) {
                                // A missing or non-numeric status also reads as 0 through optInt,
                                // so such replies are reported as API errors.
                                ApiError apiError = new ApiError(context, json);
                                if (callback != null) {
                                    callback.onResult(null, apiError);
                                }
                                return;
                            }

                            // A success reply without a data object passes a null category
                            // together with a null error, so callers must check both values.
                            LocationCategory category = null;
                            JSONObject dataJson = json.optJSONObject("data");
                            if (dataJson != null) {
                                category = LocationCategory.fromJson(dataJson);
                            }
                            if (callback != null) {
                                callback.onResult(category, null);
                            }

                        } catch (JSONException e) {
                            e.printStackTrace();
                            // Malformed JSON becomes an ApiError carrying a localized message, not
                            // an exception.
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
                        // Volley's network or HTTP failure is wrapped in an ApiError, and the
                        // callback is skipped when it is null.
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
                // Header values come from the application singleton at the moment Volley builds
                // the request.
                headers.put("Authorization", MyApplication.getInstance().apiKey);
                headers.put("Token", MyApplication.getInstance().tokenKey);

                return headers;
            }

            @Override
            protected Map<String, String> getParams() {
                Map<String, String> params = new HashMap<String, String>();
                // The uuid is sent under the form key category, not uuid.
                params.put("category", uuid);
                return params;
            }
        };

        // Disables Volley's response cache, so repeated lookups always reach the server.
        req.setShouldCache(false);

        // Adding request to request queue
        MyApplication.getInstance().addToRequestQueue(req, tag);
    }

    /**
     * Get location category by ids.
     *
     * @param context  the context
     * @param ids      of the category
     * @param tag      for pending request
     * @param callback for result
     */
    public static void fetchCategoriesByIds(final Context context, final String[] ids, String tag,
            final LocationCategoryListCallback callback) {
        // With an apiHostname value H, the request goes to H/locationCategoryByIDs.
        String endpoint = "locationCategoryByIDs";
        String url = String.format("%s/" + endpoint,
                MyApplication.getInstance().apiHostname);

        // Same indicator rule as the uuid lookup: only the two activity types show it.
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
                        // Hidden first, so parse errors and API errors also clear the indicator.
                        if (context instanceof AbstractFragmentActivity) {
                            ((AbstractFragmentActivity) context).setLoadingVisible(false);
                        } else if (context instanceof AbstractActivity) {
                            ((AbstractActivity) context).setLoading(false);
                        }
                        try {
                            JSONObject json = new JSONObject(response);

                            // Handle API error response
                            if (json.optInt("status") == 0) {
                                // status missing, non-numeric or 0 all take this error path.
                                ApiError apiError = new ApiError(context, json);
                                if (callback != null) {
                                    callback.onResult(null, apiError);
                                }
                                return;
                            }

                            // A success reply without a data array gives an empty list and a null
                            // error.
                            List<LocationCategory> list = LocationCategory.fromJsonArray(json.optJSONArray("data"));
                            if (callback != null) {
                                callback.onResult(list, null);
                            }

                        } catch (JSONException e) {
                            e.printStackTrace();
                            // Invalid JSON is reported through the callback with a localized
                            // message.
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
                        // Volley failures are passed on as an ApiError with a null list.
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
                headers.put("Authorization", MyApplication.getInstance().apiKey);
                headers.put("Token", MyApplication.getInstance().tokenKey);

                return headers;
            }

            @Override
            protected Map<String, String> getParams() {
                Map<String, String> params = new HashMap<String, String>();
                // Each id becomes an indexed key, so for the ids 4 and 9 the body carries ids[0]=4
                // and ids[1]=9, with the brackets percent-escaped by form encoding. An empty array
                // sends no parameters at all.
                for (int i = 0, ids_length = ids.length; i < ids_length; i++) {
                    params.put("ids[" + i + "]", ids[i]);
                }
                return params;
            }
        };

        // Turns off Volley's response cache for this request.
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
        // A null image is written as a null marker and is read back as null.
        dest.writeParcelable(image, flags);
        dest.writeInt(shop);
        dest.writeInt(fitImage);
    }

    /**
     * Used by the Parcel framework to rebuild instances and typed arrays.
     */
    public static final Creator<LocationCategory> CREATOR = new Creator<LocationCategory>() {
        @Override
        public LocationCategory createFromParcel(Parcel in) {
            return new LocationCategory(in);
        }

        @Override
        public LocationCategory[] newArray(int size) {
            return new LocationCategory[size];
        }
    };

    public interface LocationCategoryCallback {

        /**
         * On success result may still be null when the reply had no data object; on failure result
         * is null and error is set.
         */
        void onResult(LocationCategory result, ApiError error);
    }

    public interface LocationCategoryListCallback {

        /**
         * On success the list is non-null but may be empty; on any failure it is null and error is
         * set.
         */
        void onResult(List<LocationCategory> result, ApiError error);
    }
}
