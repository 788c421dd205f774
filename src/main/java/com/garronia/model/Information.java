/*
 * Models an information entry with an image gallery and fetches entries from the API host by
 * category page, by id, or by search text. Each loader posts form parameters with auth headers
 * through the application's Volley queue and toggles the host activity's loading indicator around
 * the call. The callback then gets either an ApiError or data produced by fromJson or
 * fromJsonArray. fromJson builds the gallery so that the main image, when present, becomes its
 * first banner. The Parcel constructor and writeToParcel must keep the same field order, with the
 * gallery handled last as a typed list.
 */
package com.garronia.model;

import android.content.Context;
import android.os.Parcel;
import android.os.Parcelable;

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
 * Fields start with explicit defaults, so an instance made with the no-arg constructor has a null
 * gallery until fromJson, the Parcel constructor or a caller sets one.
 */
public class Information implements Parcelable {

    public int id = 0;
    public String uuid = null;

    public String name = null;
    public String detail = null;

    public Image image = null;

    /**
     * Holds the numeric value of the JSON category key; 0 when absent.
     */
    public int category = 0;
    public int fitImage;

    public List<Banner> gallery= null;

    public Information() {
        super();
    }

    /**
     * Reads in writeToParcel's order. gallery is created here and filled in place by
     * readTypedList, so a restored object always has a non-null list. The banner prepended by
     * fromJson was written with the rest and is not added again, so a round trip keeps the gallery
     * size.
     */
    public Information(Parcel in) {
        this.id = in.readInt();
        this.uuid = in.readString();
        this.name = in.readString();
        this.detail = in.readString();
        this.image = in.readParcelable(Image.class.getClassLoader());
        this.category = in.readInt();
        this.fitImage = in.readInt();
        this.gallery = new ArrayList<>();
        in.readTypedList(gallery, Banner.CREATOR);
    }

    /**
     * Returns null only for null input; missing keys become 0 or an empty string through optInt
     * and optString.
     */
    public static Information fromJson(JSONObject jsonObject) {
        if (jsonObject == null) return null;

        Information object = new Information();
        object.id = jsonObject.optInt("id");
        object.uuid = jsonObject.optString("uuid");
        object.name = jsonObject.optString("name");
        object.detail = jsonObject.optString("detail");

        // image is set only when the key holds a JSON object.
        JSONObject imageObject = jsonObject.optJSONObject("image");
        if (imageObject != null) {
            object.image = Image.fromJson(imageObject);
        }

        object.category = jsonObject.optInt("category");
        object.fitImage = jsonObject.optInt("fit_image", 0);

        // isNull is true both for a missing key and for an explicit JSON null, and either case
        // gives an empty list. Otherwise the value is handed to Banner.fromJsonArray.
        object.gallery = jsonObject.isNull("gallery") ? new ArrayList<Banner>() : Banner.fromJsonArray(jsonObject.optJSONArray("gallery"));
        // Prepends the main image as a banner with only its image set. Example: an image plus two
        // gallery entries gives three banners with the image at index 0; with no image the gallery
        // holds only the parsed entries.
        if (object.image != null) {
            Banner banner = new Banner();
            banner.image = object.image;
            object.gallery.add(0, banner);
        }

        return object;
    }

    /**
     * Never returns null. A null input gives an empty list, and non-object elements are skipped,
     * so the result can be shorter than the array.
     */
    public static List<Information> fromJsonArray(JSONArray array) {
        List<Information> objects = new ArrayList<>();
        if (array == null) return objects;

        for (int i = 0, c = array.length(); i < c; i++) {
            Information object = fromJson(array.optJSONObject(i));
            if (object == null) continue;
            objects.add(object);
        }

        return objects;
    }

    /**
     * Posts page and category to the information endpoint and reports one page of entries through
     * the list callback.
     */
    public static void loadByCategory(final Context context, final String category, final int page, final String tag, final InformationListCallback callback) {
        String url = String.format("%s/information", MyApplication.getInstance().apiHostname);
        // A context of neither activity type gets no indicator, but the request is still sent.
        if (context instanceof AbstractFragmentActivity) {
            ((AbstractFragmentActivity) context).setLoadingVisible(true);
        } else {
            if (context instanceof AbstractActivity) {
                ((AbstractActivity) context).setLoading(true);
            }
        }
        // Method 1 is Volley's POST, so getParams supplies the form body.
        StringRequest request = new StringRequest(1, url, new Response.Listener<String>() {
            @Override
            public void onResponse(String response) {
                // Cleared before parsing, so every outcome of the success branch leaves the
                // indicator hidden.
                if (context instanceof AbstractFragmentActivity) {
                    ((AbstractFragmentActivity) context).setLoadingVisible(false);
                } else {
                    if (context instanceof AbstractActivity) {
                        ((AbstractActivity) context).setLoading(false);
                    }
                }
                try {
                    JSONObject jsonObject = new JSONObject(response);
                    // A missing or non-numeric status reads as 0 and is reported as an error; any
                    // other number is success.
                    int status = jsonObject.optInt("status");
                    if (status == 0) {
                        ApiError error = new ApiError(context, jsonObject);
                        if (callback != null) {
                            callback.onResultList(null, error);
                        }
                    } else {
                        // Missing or non-array data produces an empty list, so success hands over
                        // a non-null list.
                        List<Information> objects = Information.fromJsonArray(jsonObject.optJSONArray("data"));
                        if (callback != null) {
                            callback.onResultList(objects, null);
                        }
                    }
                } catch (JSONException e) {
                    // A body that is not a JSON object lands here. The caller gets a generic
                    // parse-error message from resources.
                    e.printStackTrace();
                    ApiError error = new ApiError(context.getString(R.string.json_parse_error));
                    if (callback != null) {
                        callback.onResultList(null, error);
                    }
                }
            }
        }, new Response.ErrorListener() {
            @Override
            public void onErrorResponse(VolleyError volleyError) {
                if (context instanceof AbstractFragmentActivity) {
                    ((AbstractFragmentActivity) context).setLoadingVisible(false);
                } else {
                    if (context instanceof AbstractActivity) {
                        ((AbstractActivity) context).setLoading(false);
                    }
                }
                // Transport failures, including HTTP error statuses, arrive here instead of
                // onResponse, and Volley's error is wrapped in an ApiError.
                ApiError error = new ApiError(context, volleyError);
                if (callback != null) {
                    callback.onResultList(null, error);
                }
            }
        }) {

            @Override
            public Map<String, String> getHeaders() {
                Map<String, String> headers = new HashMap<>();
                // Read from the application singleton when Volley asks for headers, not when the
                // loader is called.
                headers.put("Authorization", MyApplication.getInstance().apiKey);
                headers.put("Token", MyApplication.getInstance().tokenKey);
                return headers;
            }

            // Form fields: page as decimal text, so 3 is sent as "3", and the category string as
            // given.
            @Override
            protected Map<String, String> getParams() {
                //Creating parameters
                Map<String, String> params = new HashMap<>();

                //Adding parameters
                params.put("page", String.valueOf(page));
                params.put("category", category);

                //returning parameters
                return params;
            }
        };
        // With caching off, a repeated call with the same parameters is sent to the server again
        // rather than answered from Volley's cache.
        request.setShouldCache(false);

        // The tag is passed with the request to the application's queue helper.
        MyApplication.getInstance().addToRequestQueue(request, tag);

    }

    /**
     * Posts the id string as the information form field to informationByID and reports a single
     * entry.
     */
    public static void loadById(final Context context, final String information, final String tag, final InformationCallback callback) {
        String url = String.format("%s/informationByID", MyApplication.getInstance().apiHostname);
        if (context instanceof AbstractFragmentActivity) {
            ((AbstractFragmentActivity) context).setLoadingVisible(true);
        } else {
            if (context instanceof AbstractActivity) {
                ((AbstractActivity) context).setLoading(true);
            }
        }
        StringRequest request = new StringRequest(1, url, new Response.Listener<String>() {
            @Override
            public void onResponse(String response) {
                if (context instanceof AbstractFragmentActivity) {
                    ((AbstractFragmentActivity) context).setLoadingVisible(false);
                } else {
                    if (context instanceof AbstractActivity) {
                        ((AbstractActivity) context).setLoading(false);
                    }
                }
                try {
                    JSONObject jsonObject = new JSONObject(response);
                    int status = jsonObject.optInt("status");
                    if (status == 0) {
                        ApiError error = new ApiError(context, jsonObject);
                        if (callback != null) {
                            callback.onResult(null, error);
                        }
                    } else {
                        // A missing or non-object data gives a null entry together with a null
                        // error; a present object has its gallery built by fromJson.
                        Information object = Information.fromJson(jsonObject.optJSONObject("data"));
                        if (callback != null) {
                            callback.onResult(object, null);
                        }
                    }
                } catch (JSONException e) {
                    e.printStackTrace();
                    ApiError error = new ApiError(context.getString(R.string.json_parse_error));
                    if (callback != null) {
                        callback.onResult(null, error);
                    }
                }
            }
        }, new Response.ErrorListener() {
            @Override
            public void onErrorResponse(VolleyError volleyError) {
                if (context instanceof AbstractFragmentActivity) {
                    ((AbstractFragmentActivity) context).setLoadingVisible(false);
                } else {
                    if (context instanceof AbstractActivity) {
                        ((AbstractActivity) context).setLoading(false);
                    }
                }
                // Same error path as the list loaders, but reported through onResult.
                ApiError error = new ApiError(context, volleyError);
                if (callback != null) {
                    callback.onResult(null, error);
                }
            }
        }) {

            @Override
            public Map<String, String> getHeaders() {
                Map<String, String> headers = new HashMap<>();
                headers.put("Authorization", MyApplication.getInstance().apiKey);
                headers.put("Token", MyApplication.getInstance().tokenKey);
                return headers;
            }

            // A single form field: information carries the id string supplied by the caller.
            @Override
            protected Map<String, String> getParams() {
                //Creating parameters
                Map<String, String> params = new HashMap<>();

                //Adding parameters
                params.put("information", information);

                //returning parameters
                return params;
            }
        };
        request.setShouldCache(false);

        MyApplication.getInstance().addToRequestQueue(request, tag);

    }

    /**
     * Posts search text and page to searchInfo; results come back through the same list callback
     * type as loadByCategory.
     */
    public static void search(final Context context, final String search, final int page, final String tag, final InformationListCallback callback) {
        String url = String.format("%s/searchInfo", MyApplication.getInstance().apiHostname);
        if (context instanceof AbstractFragmentActivity) {
            ((AbstractFragmentActivity) context).setLoadingVisible(true);
        } else {
            if (context instanceof AbstractActivity) {
                ((AbstractActivity) context).setLoading(true);
            }
        }
        StringRequest request = new StringRequest(1, url, new Response.Listener<String>() {
            @Override
            public void onResponse(String response) {
                if (context instanceof AbstractFragmentActivity) {
                    ((AbstractFragmentActivity) context).setLoadingVisible(false);
                } else {
                    if (context instanceof AbstractActivity) {
                        ((AbstractActivity) context).setLoading(false);
                    }
                }
                try {
                    JSONObject jsonObject = new JSONObject(response);
                    int status = jsonObject.optInt("status");
                    if (status == 0) {
                        ApiError error = new ApiError(context, jsonObject);
                        if (callback != null) {
                            callback.onResultList(null, error);
                        }
                    } else {
                        // Parsed the same way as loadByCategory, so each hit gets its gallery
                        // built with the image first.
                        List<Information> objects = Information.fromJsonArray(jsonObject.optJSONArray("data"));
                        if (callback != null) {
                            callback.onResultList(objects, null);
                        }
                    }
                } catch (JSONException e) {
                    e.printStackTrace();
                    ApiError error = new ApiError(context.getString(R.string.json_parse_error));
                    if (callback != null) {
                        callback.onResultList(null, error);
                    }
                }
            }
        }, new Response.ErrorListener() {
            @Override
            public void onErrorResponse(VolleyError volleyError) {
                if (context instanceof AbstractFragmentActivity) {
                    ((AbstractFragmentActivity) context).setLoadingVisible(false);
                } else {
                    if (context instanceof AbstractActivity) {
                        ((AbstractActivity) context).setLoading(false);
                    }
                }
                ApiError error = new ApiError(context, volleyError);
                if (callback != null) {
                    callback.onResultList(null, error);
                }
            }
        }) {

            @Override
            public Map<String, String> getHeaders() {
                Map<String, String> headers = new HashMap<>();
                headers.put("Authorization", MyApplication.getInstance().apiKey);
                headers.put("Token", MyApplication.getInstance().tokenKey);
                return headers;
            }

            // Form fields page and search; Volley form-encodes the search text when it builds the
            // body.
            @Override
            protected Map<String, String> getParams() {
                //Creating parameters
                Map<String, String> params = new HashMap<>();

                //Adding parameters
                params.put("page", String.valueOf(page));
                params.put("search", search);

                //returning parameters
                return params;
            }
        };
        // Caching is off, so identical searches are sent to the server again.
        request.setShouldCache(false);

        MyApplication.getInstance().addToRequestQueue(request, tag);

    }

    /**
     * Parcelable factory; createFromParcel delegates to the Parcel constructor, which rebuilds the
     * gallery list.
     */
    public static final Creator<Information> CREATOR = new Creator<Information>() {
        @Override
        public Information createFromParcel(Parcel in) {
            return new Information(in);
        }

        @Override
        public Information[] newArray(int size) {
            return new Information[size];
        }
    };

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        dest.writeInt(this.id);
        dest.writeString(this.uuid);
        dest.writeString(this.name);
        dest.writeString(this.detail);
        // A null image is allowed and reads back as null.
        dest.writeParcelable(this.image, flags);
        dest.writeInt(this.category);
        dest.writeInt(this.fitImage);
        // Written last, matching the constructor's final readTypedList with Banner.CREATOR.
        dest.writeTypedList(this.gallery);
    }

    /**
     * Success passes the entry with a null error, though the entry is null when data was absent;
     * failure passes null with the error.
     */
    public interface InformationCallback {
        void onResult(Information result, ApiError error);
    }

    /**
     * On success the list is non-null and possibly empty; on failure it is null and error is set.
     */
    public interface InformationListCallback {
        void onResultList(List<Information> result, ApiError error);
    }

}
