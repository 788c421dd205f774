/*
 * Models a category record and fetches categories from the app's API host. Each of the two loaders
 * builds a Volley POST, shows the host activity's loading indicator and queues the request through
 * the application singleton. Anonymous overrides supply the form parameters and auth headers. When
 * a response arrives, the indicator is hidden first. The JSON envelope's status then decides
 * between an ApiError and data parsed by fromJson or fromJsonArray, and that goes to the caller's
 * callback. The Parcel constructor and writeToParcel must handle fields in the same order.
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
 * Fields are filled by fromJson, by the Parcel constructor, or directly by callers, since all of
 * them are public.
 */
public class InfoCategory implements Parcelable {

    public int id;
    public String uuid;

    public String name;
    public String detail;

    public Image image;

    /**
     * Copied from the JSON keys of the same names, defaulting to 0 when a key is absent.
     */
    public int item, shop;
    /**
     * Read from the fit_image key; 0 when the key is missing or not convertible to an int.
     */
    public int fitImage;

    public InfoCategory() {
        super();
    }

    /**
     * Reads fields in exactly the order writeToParcel writes them. Reordering either side without
     * the other makes every later field read the wrong data. image may come back null, since
     * writeParcelable accepts a null value.
     */
    public InfoCategory(Parcel in) {
        this.id = in.readInt();
        this.uuid = in.readString();
        this.name = in.readString();
        this.detail = in.readString();
        this.image = in.readParcelable(Image.class.getClassLoader());
        this.item = in.readInt();
        this.shop = in.readInt();
        this.fitImage = in.readInt();
    }

    /**
     * Returns null only for a null input. Otherwise every field gets a value: optInt gives 0 and
     * optString gives an empty string for missing keys, so an empty JSON object yields a category
     * with id 0.
     */
    public static InfoCategory fromJson(JSONObject jsonObject) {
        if (jsonObject == null) return null;

        InfoCategory object = new InfoCategory();
        object.id = jsonObject.optInt("id");
        object.uuid = jsonObject.optString("uuid");
        object.name = jsonObject.optString("name");
        object.detail = jsonObject.optString("detail");

        // image stays null unless the key holds a JSON object; a string or array there is ignored.
        JSONObject imageObject = jsonObject.optJSONObject("image");
        if (imageObject != null) {
            object.image = Image.fromJson(imageObject);
        }

        object.item = jsonObject.optInt("item");
        object.shop = jsonObject.optInt("shop");
        object.fitImage = jsonObject.optInt("fit_image", 0);

        return object;
    }

    /**
     * Never returns null: a null array gives an empty list. Elements that are not JSON objects
     * make fromJson return null and are skipped, so an array of object, number, object yields two
     * categories.
     */
    public static List<InfoCategory> fromJsonArray(JSONArray array) {
        List<InfoCategory> objects = new ArrayList<>();
        if (array == null) return objects;

        for (int i = 0, c = array.length(); i < c; i++) {
            InfoCategory object = fromJson(array.optJSONObject(i));
            if (object == null) continue;
            objects.add(object);
        }

        return objects;
    }

    /**
     * Posts the uuid as the category form field to infoCategoryByUUID and reports one category.
     * The tag is handed to the application's queue helper along with the request.
     */
    public static void loadByUuid(final Context context, final String uuid, final String tag, final InfoCategoryCallback callback) {
        String url = String.format("%s/infoCategoryByUUID", MyApplication.getInstance().apiHostname);
        // Shows the loading indicator before sending. AbstractFragmentActivity is tested first,
        // and a context of neither type gets no indicator but the request is still sent. Each
        // completion path below hides it again with the same check.
        if (context instanceof AbstractFragmentActivity) {
            ((AbstractFragmentActivity) context).setLoadingVisible(true);
        } else {
            if (context instanceof AbstractActivity) {
                ((AbstractActivity) context).setLoading(true);
            }
        }
        // Method 1 is Volley's POST, so getParams below becomes the form-encoded body.
        StringRequest request = new StringRequest(1, url, new Response.Listener<String>() {
            @Override
            public void onResponse(String response) {
                // Hidden before parsing, so it is cleared on both the success and the JSON-error
                // branches.
                if (context instanceof AbstractFragmentActivity) {
                    ((AbstractFragmentActivity) context).setLoadingVisible(false);
                } else {
                    if (context instanceof AbstractActivity) {
                        ((AbstractActivity) context).setLoading(false);
                    }
                }
                try {
                    JSONObject jsonObject = new JSONObject(response);
                    // optInt yields 0 when status is absent or not numeric, so a reply without
                    // status is treated as an error; any nonzero value, for example 1, counts as
                    // success.
                    int status = jsonObject.optInt("status");
                    if (status == 0) {
                        ApiError error = new ApiError(context, jsonObject);
                        if (callback != null) {
                            callback.onResult(null, error);
                        }
                    } else {
                        // If data is missing or not an object, fromJson returns null and the
                        // callback receives a null result with a null error.
                        InfoCategory object = InfoCategory.fromJson(jsonObject.optJSONObject("data"));
                        if (callback != null) {
                            callback.onResult(object, null);
                        }
                    }
                } catch (JSONException e) {
                    // Reached when the body is not valid JSON. The caller then gets a generic
                    // parse-error ApiError built from a string resource rather than server
                    // details.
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
                // Transport failures such as timeouts or HTTP error statuses come here and never
                // reach the status check above.
                ApiError error = new ApiError(context, volleyError);
                if (callback != null) {
                    callback.onResult(null, error);
                }
            }
        }) {

            @Override
            public Map<String, String> getHeaders() {
                Map<String, String> headers = new HashMap<>();
                // Read from the application singleton when Volley builds the request headers, not
                // when loadByUuid is called.
                headers.put("Authorization", MyApplication.getInstance().apiKey);
                headers.put("Token", MyApplication.getInstance().tokenKey);
                return headers;
            }

            @Override
            protected Map<String, String> getParams() {
                //Creating parameters
                Map<String, String> params = new HashMap<>();

                //Adding parameters
                params.put("category", uuid);

                //returning parameters
                return params;
            }
        };
        // Caching is off, so each call goes to the server rather than reusing an earlier response.
        request.setShouldCache(false);

        MyApplication.getInstance().addToRequestQueue(request, tag);

    }

    /**
     * Posts every string of the array, named uuid here, to infoCategoryByIDs and reports the
     * matching categories as a list.
     */
    public static void loadByIds(final Context context, final String[] uuid, final String tag, final InfoCategoryListCallback callback) {
        String url = String.format("%s/infoCategoryByIDs", MyApplication.getInstance().apiHostname);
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
                        // A missing or non-array data gives an empty list, not null, so the
                        // success branch always passes a non-null list.
                        List<InfoCategory> objects = InfoCategory.fromJsonArray(jsonObject.optJSONArray("data"));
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
                // This path builds ApiError from the Volley error, as the single-item loader does.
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

            @Override
            protected Map<String, String> getParams() {
                //Creating parameters
                Map<String, String> params = new HashMap<>();

                // Keys become indexed form fields in array order: a two-element array a, b is sent
                // as ids[0]=a and ids[1]=b. An empty array sends no parameters.
                int index = 0;
                for (String string : uuid) {
                    params.put("ids[" + index + "]", string);
                    index++;
                }

                //returning parameters
                return params;
            }
        };
        // Caching is off for the same reason as in loadByUuid: every call reaches the server.
        request.setShouldCache(false);

        MyApplication.getInstance().addToRequestQueue(request, tag);

    }

    /**
     * Required by Parcelable; createFromParcel delegates to the Parcel constructor.
     */
    public static final Creator<InfoCategory> CREATOR = new Creator<InfoCategory>() {
        @Override
        public InfoCategory createFromParcel(Parcel in) {
            return new InfoCategory(in);
        }

        @Override
        public InfoCategory[] newArray(int size) {
            return new InfoCategory[size];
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
        // writeParcelable records the class with the object, and the constructor reads it back
        // using Image's class loader; a null image is written as null.
        dest.writeParcelable(this.image, flags);
        dest.writeInt(this.item);
        dest.writeInt(this.shop);
        dest.writeInt(this.fitImage);
    }

    /**
     * Receives either a category with a null error or a null category with the error. The category
     * can also be null on success when data was absent.
     */
    public interface InfoCategoryCallback {
        void onResult(InfoCategory result, ApiError error);
    }

    /**
     * On success result is a list, possibly empty; on failure it is null and error is set.
     */
    public interface InfoCategoryListCallback {
        void onResultList(List<InfoCategory> result, ApiError error);
    }

}
