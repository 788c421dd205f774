/*
 * Holds one point item parsed from API JSON and carries it between Android components as a
 * Parcelable. fromJson and listFromJson turn JSON objects and arrays into instances. The two fetch
 * methods post a form request through the application's Volley queue and hand the parsed result,
 * or an ApiError, to a callback. Each fetch shows the activity's loading indicator before queuing
 * and hides it in both the success and the error listener, so whichever listener Volley calls also
 * ends the loading state. Writing to and reading from a Parcel must keep the same field order.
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

public class PointItem implements Parcelable {
    /**
     * Lets Android rebuild instances from a Parcel; createFromParcel delegates to the Parcel
     * constructor, so that constructor defines the read side of the format.
     */
    public static final Creator<PointItem> CREATOR =
            new Creator<PointItem>() {
                @Override
                public PointItem[] newArray(int size) {
                    return new PointItem[size];
                }
                @Override
                public PointItem createFromParcel(Parcel source) {
                    return new PointItem(source);
                }
            };
    /**
     * Leaves every field at its Java default, 0 or null; fromJson fills them in afterwards.
     */
    public PointItem() { }

    public int id;
    public String uuid;
    public String name;
    public String detail;
    /**
     * Stays null when the JSON holds no object under image.
     */
    public Image image;
    public int point;
    public String create;
    public String dateUseStart;
    public String dateUseExpire;
    public int status;
    public int shop;
    public int fitImage;

    /**
     * Reads the fields in exactly the order writeToParcel writes them, ending with isScanUse.
     * Adding, removing or reordering a field on one side without the other shifts every later read
     * and corrupts the rebuilt item.
     */
    public PointItem(Parcel in) {
        this.id = in.readInt();
        this.uuid = in.readString();
        this.name = in.readString();
        this.detail = in.readString();
        // Uses Image's class loader so the nested parcelable can be instantiated; a null image
        // written by writeToParcel reads back as null.
        this.image = in.readParcelable(Image.class.getClassLoader());
        this.point = in.readInt();
        this.create = in.readString();
        this.dateUseStart = in.readString();
        this.dateUseExpire = in.readString();
        this.status = in.readInt();
        this.shop = in.readInt();
        this.fitImage = in.readInt();
        this.isScanUse = in.readInt();
    }

    /**
     * Declared after the constructor but still parceled, as the last value in both directions.
     */
    public int isScanUse;

    /**
     * Returns null only for a null object. Otherwise missing keys fall back to opt defaults, 0 for
     * ints and an empty string for strings, so an absent field cannot be told apart from a zero or
     * empty one. Snake-case keys map to camel-case fields, e.g. date_use_start to dateUseStart.
     */
    public static PointItem fromJson(JSONObject o) {
        if (o == null)
            return null;
        PointItem smva = new PointItem();
        smva.id = o.optInt("id");
        smva.uuid = o.optString("uuid");
        smva.name = o.optString("name");
        smva.detail = o.optString("detail");
        JSONObject jImage = o.optJSONObject("image");
        // Only a JSON object under image is parsed; a missing key, JSON null or a non-object value
        // leaves image null.
        if (jImage != null) {
            smva.image = Image.fromJson(jImage);
        }

        smva.create = o.optString("create");

        smva.dateUseStart = o.optString("date_use_start");
        smva.dateUseExpire = o.optString("date_use_expire");

        smva.status = o.optInt("status");

        smva.shop = o.optInt("shop");

        smva.fitImage = o.optInt("fit_image", 0);
        smva.isScanUse = o.optInt("is_scan_use", 0);
        smva.point = o.optInt("point", 0);

        return smva;
    }

    /**
     * Never returns null: a null array yields an empty list. Elements that are not JSON objects
     * become null through optJSONObject and fromJson and are dropped, so [{...}, 5, {...}] gives
     * two items, in their original order.
     */
    public static List<PointItem> listFromJson(JSONArray ja) {
        List<PointItem> items = new ArrayList<>();
        if (ja == null) {
            return items;
        }
        int n = ja.length();
        for (int i = 0; i < n; i++) {
            JSONObject o = ja.optJSONObject(i);
            PointItem item = fromJson(o);
            if (item != null) {
                items.add(item);
            }
        }
        return items;
    }

    /**
     * On failure item is null and error is set. On success error is null, and item is null as well
     * when the response carries no data object.
     */
    public interface ItemCallback {
        void onResult(PointItem item, ApiError error);
    }

    /**
     * Posts pointItem as the form field point_item to {apiHostname}/pointItemByID, and passes
     * tagRequest with the request to the application queue. callback may be null; the response
     * then still clears the loading indicator but is otherwise discarded.
     */
    public static void fetchById(final Context context, String pointItem, String tagRequest, final ItemCallback callback) {
        String url = String.format("%s/pointItemByID", MyApplication.getInstance().apiHostname);
        // Only these two activity types get a loading indicator, with AbstractFragmentActivity
        // tested first; for any other Context the request runs without one.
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
                        // Clears the indicator before parsing, so it goes away even when the body
                        // turns out not to be JSON.
                        if (context instanceof AbstractFragmentActivity) {
                            ((AbstractFragmentActivity) context).setLoadingVisible(false);
                        } else if (context instanceof AbstractActivity) {
                            ((AbstractActivity) context).setLoading(false);
                        }
                        JSONObject jObj;
                        try {
                            jObj = new JSONObject(response);
                            // A missing or non-numeric status reads as 0 and is treated as an API
                            // error; any other value counts as success.
                            if (jObj.optInt("status") == 0) {
                                ApiError error = new ApiError(context, jObj);
                                if (callback != null) {
                                    callback.onResult(null, error);
                                }
                            } else {
                                JSONObject d = jObj.optJSONObject("data");
                                // If data is absent or not an object, fromJson returns null and
                                // the callback gets a null item together with a null error.
                                PointItem item = PointItem.fromJson(d);
                                if (callback != null) {
                                    callback.onResult(item, null);
                                }
                            }
                        } catch (JSONException e) {
                            e.printStackTrace();
                            // Reached only when the body is not valid JSON; the error carries the
                            // localized json_parse_error string rather than anything from the
                            // server.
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
                        // Volley calls this for transport failures, timeouts and non-2xx HTTP
                        // statuses; the loading indicator is cleared the same way as on success.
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
                // Volley calls this when it performs the request, so apiKey and tokenKey are read
                // at that moment, not when fetchById ran.
                HashMap<String, String> headers = new HashMap<>();
                headers.put("Authorization", MyApplication.getInstance().apiKey);
                headers.put("Token", MyApplication.getInstance().tokenKey);
                return headers;
            }

            @Override
            protected Map<String, String> getParams() {
                Map<String, String> params = new HashMap<String, String>();
                params.put("point_item", pointItem);

                return params;
            }
        };

        // Turns off Volley's response cache so every call reaches the server.
        request.setShouldCache(false);
        MyApplication.getInstance().addToRequestQueue(request, tagRequest);
    }

    public interface ItemListCallback {
        void onResult(List<PointItem> items, ApiError error);
    }

    /**
     * Same flow as fetchById, but posts category to {apiHostname}/pointItem and reads data as an
     * array.
     */
    public static void fetchByCategory(final Context context, String category, String tagRequest, final ItemListCallback callback) {
        String url = String.format("%s/pointItem", MyApplication.getInstance().apiHostname);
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
                                // A missing or non-array data gives null here, which listFromJson
                                // turns into an empty list, so on success the callback always gets
                                // a non-null list.
                                JSONArray da = jObj.optJSONArray("data");
                                List<PointItem> items = PointItem.listFromJson(da);
                                if (callback != null) {
                                    callback.onResult(items, null);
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
                params.put("category", category);

                return params;
            }
        };

        request.setShouldCache(false);
        MyApplication.getInstance().addToRequestQueue(request, tagRequest);
    }

    /**
     * Returns 0 because the parcel holds no file descriptors.
     */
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
        dest.writeInt(this.point);
        dest.writeString(this.create);
        dest.writeString(this.dateUseStart);
        dest.writeString(this.dateUseExpire);
        dest.writeInt(this.status);
        dest.writeInt(this.shop);
        dest.writeInt(this.fitImage);
        dest.writeInt(this.isScanUse);
    }
}
