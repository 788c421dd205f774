/*
 * Models a category that can be built from API JSON, passed between Android components as a
 * Parcelable, and fetched over HTTP through the application's Volley request queue. Both fetch
 * methods follow one pattern: show a loading indicator on the hosting activity, then POST with
 * Authorization and Token headers read from MyApplication. When the response arrives, or the error
 * listener fires, they hide the indicator and hand the callback either a result or an ApiError.
 * Server data is parsed through fromJson and fromJsonArray. The parcel constructor must read
 * fields in exactly the order writeToParcel writes them.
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

public class Category2 implements Parcelable {
    /**
     * Filled from the JSON key "id", not "categoryId"; it is 0 when that key is absent.
     */
    public int categoryId;
    public String uuid;
    public String name;
    public String detail;
    /**
     * Stays null when the JSON has no "image" object, and a null image also goes through the
     * parcel as null.
     */
    public Image image;
    /**
     * Read from the JSON key "shop"; 0 when absent.
     */
    public int shopFlag;
    public int fitImage;

    public Category2() {
    }

    /**
     * Reads fields in the same order writeToParcel writes them. The int fields categoryId,
     * shopFlag and fitImage could be swapped by a reordering without any error, only wrong values.
     */
    public Category2(Parcel in) {
        this.categoryId = in.readInt();
        this.uuid = in.readString();
        this.name = in.readString();
        this.detail = in.readString();
        // Image's class loader is passed so the nested Parcelable class can be resolved when the
        // parcel is read in another component.
        this.image = in.readParcelable(Image.class.getClassLoader());
        this.shopFlag = in.readInt();
        this.fitImage = in.readInt();
    }

    /**
     * Returns null only for null input. Missing keys fall back to optInt's 0 and optString's empty
     * string, so an empty object {} yields a category with id 0 and empty uuid, name and detail.
     */
    public static Category2 fromJson(JSONObject json) {
        if(json == null) return null;
        Category2 obj = new Category2();
        obj.categoryId = json.optInt("id");
        obj.uuid = json.optString("uuid");
        obj.name = json.optString("name");
        obj.detail = json.optString("detail");
        JSONObject imageJson = json.optJSONObject("image");
        if (imageJson != null) {
            obj.image = Image.fromJson(imageJson);
        }
        obj.shopFlag = json.optInt("shop");
        // The explicit 0 is the same as optInt's own default, so absent and zero mean the same
        // thing.
        obj.fitImage = json.optInt("fit_image", 0);

        return obj;
    }

    /**
     * Never returns null: a null array gives an empty list. Entries that are not JSON objects are
     * skipped, because optJSONObject returns null for them and fromJson passes that null through.
     * For [{"id":3}, 5] the result holds one category with id 3.
     */
    public static List<Category2> fromJsonArray(JSONArray json) {
        List<Category2> objs = new ArrayList<>();
        if (json == null) return objs;
        int n = json.length();
        for (int i = 0; i < n; i++) {
            Category2 category = Category2.fromJson(json.optJSONObject(i));
            if (category != null) {
                objs.add(category);
            }
        }

        return objs;
    }

    /**
     * Fetches one category by UUID, sent as the form field "category". The loading indicator
     * switched on below is switched off in both listeners, so it stays visible until the request
     * ends either way.
     */
    public static void fetchCategoryByUuid(final Context context, String categoryUuid, String tag, final CategoryCallback callback) {
        String url = String.format("%s/newsCategoryByUUID", MyApplication.getInstance().apiHostname);
        // The parameter is copied into a final local so the anonymous getParams override can
        // capture it.
        final String _categoryUuid = categoryUuid;
        // Only these two activity types get a loading indicator; any other Context skips it with
        // no error, and the same check runs again when the request ends.
        if (context instanceof AbstractFragmentActivity) {
            ((AbstractFragmentActivity) context).setLoadingVisible(true);
        } else if (context instanceof AbstractActivity) {
            ((AbstractActivity) context).setLoading(true);
        }
        StringRequest stringRequest = new StringRequest(Request.Method.POST, url, new Response.Listener<String>() {
            @Override
            public void onResponse(String response) {
                if (context instanceof AbstractFragmentActivity) {
                    ((AbstractFragmentActivity) context).setLoadingVisible(false);
                } else if (context instanceof AbstractActivity) {
                    ((AbstractActivity) context).setLoading(false);
                }
                try {
                    JSONObject json = new JSONObject(response);
                    // A status of 0, or a missing status key since optInt defaults to 0, counts as
                    // an API failure, and ApiError is built from the whole response object.
                    if (json.optInt("status") == 0) {
                        ApiError error = new ApiError(context, json);
                        if (callback != null) {
                            callback.onResult(null, error);
                        }
                    } else {
                        // Any nonzero status counts as success. A missing or non-object "data"
                        // makes fromJson return null, so the callback can receive null for both
                        // category and error.
                        Category2 cats = Category2.fromJson(json.optJSONObject("data"));
                        if (callback != null) {
                            callback.onResult(cats, null);
                        }
                    }
                } catch (JSONException e) {
                    e.printStackTrace();
                    // A response body that is not valid JSON becomes a generic parse error taken
                    // from the string resource.
                    ApiError error = new ApiError(context.getString(R.string.json_parse_error));
                    if (callback != null) {
                        callback.onResult(null, error);
                    }
                }
            }
        }, new Response.ErrorListener() {
            @Override
            public void onErrorResponse(VolleyError error) {
                if (context instanceof AbstractFragmentActivity) {
                    ((AbstractFragmentActivity) context).setLoadingVisible(false);
                } else if (context instanceof AbstractActivity) {
                    ((AbstractActivity) context).setLoading(false);
                }
                // Network and HTTP failures reported by Volley arrive here instead of onResponse.
                ApiError err_ = new ApiError(context, error);
                if (callback != null) {
                    callback.onResult(null, err_);
                }
            }
        }) {
            @Override
            public Map<String, String> getHeaders() {
                HashMap<String, String> headers = new HashMap<>();
                // The headers are built when Volley asks for them, so they carry the key values
                // held by MyApplication at send time.
                headers.put("Authorization", MyApplication.getInstance().apiKey);
                headers.put("Token", MyApplication.getInstance().tokenKey);
                return headers;
            }

            @Override
            protected Map<String, String> getParams() {
                Map<String, String> params = new HashMap<>();
                params.put("category", _categoryUuid);
                return params;
            }
        };

        // With caching turned off, every call goes to the server instead of reusing an earlier
        // response.
        stringRequest.setShouldCache(false);

        MyApplication.getInstance().addToRequestQueue(stringRequest, tag);
    }

    /**
     * Fetches several categories in one POST. The returned list follows the server's "data" array,
     * and a missing array yields an empty list rather than null.
     */
    public static void fetchCategoriesByIds(final Context context, final String[] ids, String tag, final CategoryListCallback callback) {
        String url = String.format("%s/newsCategoryByIDs", MyApplication.getInstance().apiHostname);
        if (context instanceof AbstractFragmentActivity) {
            ((AbstractFragmentActivity) context).setLoadingVisible(true);
        } else if (context instanceof AbstractActivity) {
            ((AbstractActivity) context).setLoading(true);
        }
        StringRequest stringRequest = new StringRequest(Request.Method.POST, url, new Response.Listener<String>() {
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
                        if (callback != null) {
                            callback.onResult(null, error);
                        }
                    } else {
                        List<Category2> cats = Category2.fromJsonArray(json.optJSONArray("data"));
                        if (callback != null) {
                            callback.onResult(cats, null);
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
            public void onErrorResponse(VolleyError error) {
                if (context instanceof AbstractFragmentActivity) {
                    ((AbstractFragmentActivity) context).setLoadingVisible(false);
                } else if (context instanceof AbstractActivity) {
                    ((AbstractActivity) context).setLoading(false);
                }
                ApiError err_ = new ApiError(context, error);
                if (callback != null) {
                    callback.onResult(null, err_);
                }
            }
        }) {
            @Override
            public Map<String, String> getHeaders() {
                HashMap<String, String> headers = new HashMap<>();
                headers.put("Authorization", MyApplication.getInstance().apiKey);
                headers.put("Token", MyApplication.getInstance().tokenKey);
                return headers;
            }

            @Override
            protected Map<String, String> getParams() {
                Map<String, String> params = new HashMap<>();
                // Encodes the array as indexed form fields; for example {"7","9"} becomes ids[0]=7
                // and ids[1]=9. An empty array sends no parameters at all.
                for (int i = 0, l = ids.length; i < l; i++) {
                    String id = ids[i];
                    params.put("ids[" + i + "]", id);
                }
                return params;
            }
        };

        stringRequest.setShouldCache(false);

        MyApplication.getInstance().addToRequestQueue(stringRequest, tag);
    }

    @Override
    public int describeContents() {
        // 0 declares no special contents such as file descriptors.
        return 0;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        dest.writeInt(this.categoryId);
        dest.writeString(this.uuid);
        dest.writeString(this.name);
        dest.writeString(this.detail);
        // flags is passed through so the nested Image follows the same write conventions as its
        // parent.
        dest.writeParcelable(this.image, flags);
        dest.writeInt(this.shopFlag);
        dest.writeInt(this.fitImage);
    }

    /**
     * Android uses this creator to rebuild single instances and arrays from a parcel.
     */
    public static final Creator<Category2> CREATOR = new Creator<Category2>() {
        @Override
        public Category2 createFromParcel(Parcel source) {
            return new Category2(source);
        }

        @Override
        public Category2[] newArray(int size) {
            return new Category2[size];
        }
    };

    /**
     * Receives either a category with a null error, or null with an ApiError. The category can
     * also be null with no error when the server sent no data object.
     */
    public interface CategoryCallback {
        void onResult(Category2 category, ApiError error);
    }

    /**
     * Receives either a list, possibly empty, with a null error, or null with an ApiError.
     */
    public interface CategoryListCallback {
        void onResult(List<Category2> categories, ApiError error);
    }
}
