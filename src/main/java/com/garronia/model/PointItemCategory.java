/*
 * Models a category of point items with the same JSON parsing, Parcelable round trip and Volley
 * fetch pattern as the item model, but without point, dates or status. fetchByUuid posts one
 * category key and yields a single category, while fetchByIds posts a list of keys and yields a
 * list. Both show the calling activity's loading indicator while the request is in flight, clear
 * it in whichever listener Volley invokes, and report either a parsed result or an ApiError to an
 * optional callback. The Parcel constructor and writeToParcel share one field order.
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

public class PointItemCategory implements Parcelable {
    /**
     * Android uses this to recreate categories from a Parcel; createFromParcel goes through the
     * Parcel constructor below.
     */
    public static final Creator<PointItemCategory> CREATOR =
            new Creator<PointItemCategory>() {
                @Override
                public PointItemCategory[] newArray(int size) {
                    return new PointItemCategory[size];
                }
                @Override
                public PointItemCategory createFromParcel(Parcel source) {
                    return new PointItemCategory(source);
                }
            };
    /**
     * Fields keep Java defaults until fromJson or the Parcel constructor sets them.
     */
    public PointItemCategory() { }

    public int id;
    public String uuid;
    public String name;
    public String detail;
    /**
     * Null unless the JSON held an object under image.
     */
    public Image image;
    public int shop;
    public int fitImage;

    /**
     * Reads the seven values in writeToParcel's order: id, uuid, name, detail, image, shop,
     * fitImage. Both sides must change together or every later value is read into the wrong field.
     */
    public PointItemCategory(Parcel in) {
        this.id = in.readInt();
        this.uuid = in.readString();
        this.name = in.readString();
        this.detail = in.readString();
        this.image = in.readParcelable(Image.class.getClassLoader());
        this.shop = in.readInt();
        this.fitImage = in.readInt();
    }

    /**
     * Returns null only for a null object; absent keys become 0 or an empty string, and fit_image
     * defaults to 0 explicitly.
     */
    public static PointItemCategory fromJson(JSONObject o) {
        if (o == null)
            return null;
        PointItemCategory smva = new PointItemCategory();
        smva.id = o.optInt("id");
        smva.uuid = o.optString("uuid");
        smva.name = o.optString("name");
        smva.detail = o.optString("detail");
        JSONObject jImage = o.optJSONObject("image");
        // A missing key, JSON null or non-object image all leave image null, since optJSONObject
        // returns null for each.
        if (jImage != null) {
            smva.image = Image.fromJson(jImage);
        }

        smva.shop = o.optInt("shop");

        smva.fitImage = o.optInt("fit_image", 0);

        return smva;
    }

    /**
     * Always returns a list, empty for a null array. Non-object elements are skipped, so an array
     * of three entries where the middle one is a number yields two categories.
     */
    public static List<PointItemCategory> listFromJson(JSONArray ja) {
        List<PointItemCategory> items = new ArrayList<>();
        if (ja == null) {
            return items;
        }
        int n = ja.length();
        for (int i = 0; i < n; i++) {
            JSONObject o = ja.optJSONObject(i);
            PointItemCategory item = fromJson(o);
            if (item != null) {
                items.add(item);
            }
        }
        return items;
    }

    /**
     * Either category is set and error is null, or category is null and error is set; a success
     * response without a data object gives null for both.
     */
    public interface CategoryCallback {
        void onResult(PointItemCategory item, ApiError error);
    }

    /**
     * Posts cat under the form field category to {apiHostname}/pointItemCategoryByUUID and queues
     * the request with tagRequest; callback may be null.
     */
    public static void fetchByUuid(final Context context, String cat, String tagRequest, final CategoryCallback callback) {
        String url = String.format("%s/pointItemCategoryByUUID", MyApplication.getInstance().apiHostname);
        // Only the two activity base types show a loading indicator; other contexts get none.
        if (context instanceof AbstractFragmentActivity) {
            ((AbstractFragmentActivity) context).setLoadingVisible(true);
        } else if (context instanceof AbstractActivity) {
            ((AbstractActivity) context).setLoading(true);
        }

        StringRequest request = new StringRequest(
                Request.Method.POST,
                url,
                new Response.Listener<String>() {
                    @Override
                    public void onResponse(String response) {
                        // Hides the indicator first so it is cleared even if parsing throws below.
                        if (context instanceof AbstractFragmentActivity) {
                            ((AbstractFragmentActivity) context).setLoadingVisible(false);
                        } else if (context instanceof AbstractActivity) {
                            ((AbstractActivity) context).setLoading(false);
                        }
                        JSONObject jObj;
                        try {
                            jObj = new JSONObject(response);
                            // A status that is missing or not a number reads as 0 and is reported
                            // as an error; every non-zero value is success.
                            if (jObj.optInt("status") == 0) {
                                ApiError error = new ApiError(context, jObj);
                                if (callback != null) {
                                    callback.onResult(null, error);
                                }
                            } else {
                                // Absent or non-object data makes fromJson return null.
                                JSONObject d = jObj.optJSONObject("data");
                                PointItemCategory category = PointItemCategory.fromJson(d);
                                if (callback != null) {
                                    callback.onResult(category, null);
                                }
                            }
                        } catch (JSONException e) {
                            e.printStackTrace();
                            // Invalid JSON in the body produces an error with the localized
                            // json_parse_error text.
                            ApiError error = new ApiError(context.getString(R.string.json_parse_error));
                            if (callback != null) {
                                callback.onResult(null, error);
                            }
                        }
                    }
                },
                new Response.ErrorListener() {
                    @Override
                    public void onErrorResponse(VolleyError e) {
                        // Volley routes network failures, timeouts and non-2xx statuses here; the
                        // indicator is hidden as in the success path.
                        if (context instanceof AbstractFragmentActivity) {
                            ((AbstractFragmentActivity) context).setLoadingVisible(false);
                        } else if (context instanceof AbstractActivity) {
                            ((AbstractActivity) context).setLoading(false);
                        }
                        ApiError error = new ApiError(context, e);
                        if (callback != null) {
                            callback.onResult(null, error);
                        }
                    }
                }
        ) {
            @Override
            public Map<String, String> getHeaders() {
                // Called by Volley at send time, so the current apiKey and tokenKey are used.
                HashMap<String, String> headers = new HashMap<>();
                headers.put("Authorization", MyApplication.getInstance().apiKey);
                headers.put("Token", MyApplication.getInstance().tokenKey);
                return headers;
            }

            @Override
            protected Map<String, String> getParams() {
                Map<String, String> params = new HashMap<String, String>();
                params.put("category", cat);

                return params;
            }
        };

        // Bypasses Volley's cache so the list is fetched fresh on every call.
        request.setShouldCache(false);
        MyApplication.getInstance().addToRequestQueue(request, tagRequest);
    }
    /**
     * On success cats is a non-null list, possibly empty; on failure it is null and error is set.
     */
    public interface CategoryListCallback {
        void onResult(List<PointItemCategory> cats, ApiError error);
    }

    /**
     * Posts every key in cats to {apiHostname}/pointItemCategoryByIDs and passes the parsed list
     * to callback. cats is read inside getParams when Volley builds the body, so it must not be
     * null, and changes made to the array before the request is sent are included.
     */
    public static void fetchByIds(final Context context, String[] cats, String tagRequest, final CategoryListCallback callback) {
        String url = String.format("%s/pointItemCategoryByIDs", MyApplication.getInstance().apiHostname);
        if (context instanceof AbstractFragmentActivity) {
            ((AbstractFragmentActivity) context).setLoadingVisible(true);
        } else if (context instanceof AbstractActivity) {
            ((AbstractActivity) context).setLoading(true);
        }

        StringRequest request = new StringRequest(
                Request.Method.POST,
                url,
                new Response.Listener<String>() {
                    @Override
                    public void onResponse(String response) {
                        if (context instanceof AbstractFragmentActivity) {
                            ((AbstractFragmentActivity) context).setLoadingVisible(false);
                        } else if (context instanceof AbstractActivity) {
                            ((AbstractActivity) context).setLoading(false);
                        }
                        JSONObject jObj;
                        try {
                            jObj = new JSONObject(response);
                            if (jObj.optInt("status") == 0) {
                                ApiError error = new ApiError(context, jObj);
                                if (callback != null) {
                                    callback.onResult(null, error);
                                }
                            } else {
                                // A missing or non-array data gives null, which listFromJson turns
                                // into an empty list.
                                JSONArray da = jObj.optJSONArray("data");
                                List<PointItemCategory> cats = PointItemCategory.listFromJson(da);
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
                },
                new Response.ErrorListener() {
                    @Override
                    public void onErrorResponse(VolleyError e) {
                        if (context instanceof AbstractFragmentActivity) {
                            ((AbstractFragmentActivity) context).setLoadingVisible(false);
                        } else if (context instanceof AbstractActivity) {
                            ((AbstractActivity) context).setLoading(false);
                        }
                        ApiError error = new ApiError(context, e);
                        if (callback != null) {
                            callback.onResult(null, error);
                        }
                    }
                }
        ) {
            @Override
            public Map<String, String> getHeaders() {
                HashMap<String, String> headers = new HashMap<>();
                headers.put("Authorization", MyApplication.getInstance().apiKey);
                headers.put("Token", MyApplication.getInstance().tokenKey);
                return headers;
            }

            @Override
            protected Map<String, String> getParams() {
                Map<String, String> params = new HashMap<String, String>();
                // Encodes the array as indexed form keys: {"a7", "b2"} becomes ids[0]=a7 and
                // ids[1]=b2. An empty array sends no parameters at all.
                for (int i = 0, n = cats.length; i < n; i++) {
                    params.put("ids[" + i + "]", cats[i]);
                }

                return params;
            }
        };

        request.setShouldCache(false);
        MyApplication.getInstance().addToRequestQueue(request, tagRequest);
    }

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
        dest.writeParcelable(this.image, flags);
        dest.writeInt(this.shop);
        dest.writeInt(this.fitImage);
    }
}
