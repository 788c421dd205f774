/*
 * Models a radio category, parses it from API JSON, carries it between components as a Parcelable,
 * and fetches categories from the server. Each fetch method marks the calling screen as loading,
 * then POSTs form parameters with authorization headers to an endpoint under the application's API
 * host. On a reply it clears the loading state before parsing. A status of 0 becomes an ApiError
 * built from the error object, any other status is parsed with fromJson or fromJsonArray, and
 * transport failures become an ApiError from the Volley error. Results reach the caller only
 * through the callback, which may be null.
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

public class RadioCategory implements Parcelable {
    public int id;
    public String uuid;
    public String name;
    public String detail;
    public Image image;
    /**
     * fromJson never sets sortOrder, pageIndex or modified, so parsed categories keep 0, 0 and
     * null for them; the parcel still carries all three.
     */
    public int sortOrder;
    public int pageIndex;
    public int shop;
    public int fitImage;
    public String modified;

    /**
     * Returns null only for a null object. Missing keys give 0 for ints and an empty string for
     * strings, and image stays null unless an image object is present.
     */
    public static RadioCategory fromJson(JSONObject json) {
        if (json == null) return null;
        RadioCategory item = new RadioCategory();
        item.id = json.optInt("id");
        item.uuid = json.optString("uuid");
        item.name = json.optString("name");
        item.detail = json.optString("detail");
        JSONObject imageJson = json.optJSONObject("image");
        if (imageJson != null) {
            item.image = Image.fromJson(imageJson);
        }
        item.shop = json.optInt("shop");
        item.fitImage = json.optInt("fit_image", 0);
        return item;
    }

    /**
     * A null array yields an empty list rather than null. Elements that are not JSON objects are
     * skipped, because optJSONObject returns null for them and fromJson then returns null.
     */
    public static List<RadioCategory> fromJsonArray(JSONArray data) {
        List<RadioCategory> list = new ArrayList<>();
        if (data == null) return list;
        int len = data.length();
        for (int i = 0; i < len; i++) {
            RadioCategory item = fromJson(data.optJSONObject(i));
            if (item != null) {
                list.add(item);
            }
        }
        return list;
    }

    public RadioCategory() {    }

    /**
     * Reads fields in exactly the order writeToParcel writes them; changing one side without the
     * other shifts every later value. The Image class loader is needed so the nested Parcelable
     * can be recreated.
     */
    public RadioCategory(Parcel in){
        id = in.readInt();
        uuid = in.readString();
        name = in.readString();
        detail = in.readString();
        image = in.readParcelable(Image.class.getClassLoader());
        sortOrder = in.readInt();
        pageIndex = in.readInt();
        shop = in.readInt();
        fitImage = in.readInt();
        modified = in.readString();
    }

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        // Writes ten values, and any field added here needs a matching read at the same position
        // in the Parcel constructor.
        dest.writeInt(id);
        dest.writeString(uuid);
        dest.writeString(name);
        dest.writeString(detail);
        dest.writeParcelable(image,flags);
        dest.writeInt(sortOrder);
        dest.writeInt(pageIndex);
        dest.writeInt(shop);
        dest.writeInt(fitImage);
        dest.writeString(modified);
    }

    public static final Parcelable.Creator<RadioCategory> CREATOR = new Parcelable.Creator<RadioCategory>() {
        @Override
        public RadioCategory createFromParcel(Parcel source) {
            return new RadioCategory(source);
        }

        @Override
        public RadioCategory[] newArray(int size) {
            return new RadioCategory[size];
        }
    };

    /////////////////////// API action
    public interface RadioCategoryCallback {
        /**
         * Receives either a category or an error. On a successful status with no data object, both
         * arguments are null, because fromJson returns null for a missing object.
         */
        void onCategory(RadioCategory item, ApiError error);
    }

    /**
     * POSTs categoryUUID to radioCategoryByUUID and reports the single category through the
     * callback. Volley runs the request asynchronously, so this method returns before any result
     * arrives.
     */
    public static void fetchCategory(final Context context, final String categoryUUID, final String requestTag,
                                     final RadioCategoryCallback callback) {
        final String text = MyApplication.getInstance().apiHostname + "/radioCategoryByUUID";
        // Only the two activity base classes get a loading indicator. Any other Context, such as
        // an application context, starts the request with none shown.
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
                        // The indicator is cleared before parsing so that it is hidden on every
                        // outcome, including a parse failure.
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
                            // optInt returns 0 when status is missing or not numeric, so such
                            // replies are also treated as errors.
                            if (status == 0) {
                                ApiError error = new ApiError(context, response_json);
                                if (callback != null) callback.onCategory(null, error);
                            } else {
                                // Any non-zero status, for example 1, counts as success.
                                RadioCategory item = fromJson(response_json.optJSONObject("data"));
                                if (callback != null) {
                                    callback.onCategory(item, null);
                                }
                            }
                        } catch (JSONException e) {
                            // Reached when the body is not a JSON object, such as a plain-text
                            // page. The message comes from the json_parse_error string and no code
                            // is set.
                            e.printStackTrace();
                            ApiError error = new ApiError(context.getString(R.string.json_parse_error));
                            if (callback != null) callback.onCategory(null, error);
                        }
                    }
                },
                new Response.ErrorListener() {
                    @Override
                    public void onErrorResponse(VolleyError error) {
                        // Transport failures, including HTTP error statuses that Volley reports as
                        // errors, also clear the indicator first.
                        if (context instanceof AbstractFragmentActivity) {
                            AbstractFragmentActivity activity = (AbstractFragmentActivity) context;
                            activity.setLoadingVisible(false);
                        } else if (context instanceof AbstractActivity) {
                            AbstractActivity activity = (AbstractActivity) context;
                            activity.setLoading(false);
                        }

                        // Converts the Volley exception into a localized message; error types that
                        // ApiError does not map give an empty message.
                        ApiError _error = new ApiError(context, error);
                        if (callback != null) callback.onCategory(null, _error);
                    }
                }
        ) {
            @Override
            public Map<String, String> getHeaders() {
                // Volley builds these headers when it sends the request, so they use the API key
                // and token that the application holds at that moment.
                HashMap<String, String> headers = new HashMap<String, String>();
                headers.put("Authorization", MyApplication.getInstance().apiKey);
                headers.put("Token", MyApplication.getInstance().tokenKey);
                return headers;
            }

            @Override
            protected Map<String, String> getParams() {
                // Volley sends these values as a URL-encoded form body for the POST, for example
                // category followed by the UUID.
                Map<String, String> params = new HashMap<String, String>();
                params.put("category", categoryUUID);
                return params;
            }
        };
        request.setShouldCache(false);   // turn off cache
        MyApplication.getInstance().addToRequestQueue(request, requestTag);
    }

    public interface RadioCategoryListCallback {
        /**
         * Receives a list or an error. On success the list is never null but may be empty.
         */
        void onCategories(List<RadioCategory> categories, ApiError error);
    }

    /**
     * Fetches several categories in one POST to radioCategoryByIDs, passing the ids as an indexed
     * array. Loading, status and error handling work the same way as in fetchCategory.
     */
    public static void fetchCategoriesByIds(final Context context, final String[] categoryIds, final String requestTag,
                                     final RadioCategoryListCallback callback) {
        final String text = MyApplication.getInstance().apiHostname + "/radioCategoryByIDs";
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
                                if (callback != null) callback.onCategories(null, error);
                            } else {
                                // A missing or non-array data field gives an empty list, so the
                                // caller sees success with no categories.
                                List<RadioCategory> items = fromJsonArray(response_json.optJSONArray("data"));
                                if (callback != null) {
                                    callback.onCategories(items, null);
                                }
                            }
                        } catch (JSONException e) {
                            e.printStackTrace();
                            ApiError error = new ApiError(context.getString(R.string.json_parse_error));
                            if (callback != null) callback.onCategories(null, error);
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
                        if (callback != null) callback.onCategories(null, _error);
                    }
                }
        ) {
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
                // Encodes the ids as indexed form keys, so {"7","12"} becomes ids[0]=7 and
                // ids[1]=12. An empty array sends a request with no parameters.
                for (int i = 0; i < categoryIds.length; ++i) {
                    params.put("ids["+i+"]", categoryIds[i]);
                }
                return params;
            }
        };
        request.setShouldCache(false);   // turn off cache
        MyApplication.getInstance().addToRequestQueue(request, requestTag);
    }
}
