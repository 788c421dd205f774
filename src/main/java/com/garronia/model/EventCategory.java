/*
 * Models an event category (ids, name, detail, image, two counters and an image-fit flag), decodes
 * it from the server's JSON and parcels it for passing between Android components. Two network
 * helpers POST to the API host through the application's request queue: one fetches a single
 * category by uuid, the other a list by ids. Each shows the calling activity's loading indicator
 * before sending and hides it in both the success and error listener. Each then unwraps a
 * status/data envelope and hands either a parsed result or an ApiError to the caller's callback.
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

public class EventCategory implements Parcelable {
    /**
     * Receives either a parsed category with a null error, or a null category with an ApiError; a
     * success response without a data object yields null for both.
     */
    public interface EventCategoryCallback {
        void onResult(EventCategory eventCategory, ApiError error);
    }

    public int id;
    public String uuid;
    public String name;
    public String detail;
    public Image image;
    public int fitImage;

    public int item;
    public int shop;

    public EventCategory() {
    }

    /**
     * Field order here must mirror writeToParcel exactly, with fitImage read last.
     */
    public EventCategory(Parcel in) {
        id = in.readInt();
        uuid = in.readString();
        name = in.readString();
        detail = in.readString();
        image = in.readParcelable(Image.class.getClassLoader());
        item = in.readInt();
        shop = in.readInt();
        fitImage=in.readInt();
    }

    public static final Creator<EventCategory> CREATOR = new Creator<EventCategory>() {
        @Override
        public EventCategory createFromParcel(Parcel in) {
            return new EventCategory(in);
        }

        @Override
        public EventCategory[] newArray(int size) {
            return new EventCategory[size];
        }
    };

    public static EventCategory fromJson(JSONObject json) {
        if(json==null) return null;

        EventCategory c = new EventCategory();
        c.id = json.optInt("id");
        c.uuid = json.optString("uuid");
        c.name = json.optString("name");
        c.detail = json.optString("detail");
        // Left null when image is missing or not an object, so code using a category has to handle
        // one without an image.
        JSONObject objec_image = json.optJSONObject("image");
        if (objec_image != null) {
            c.image = Image.fromJson(objec_image);
        }
        c.item = json.optInt("item");
        c.shop = json.optInt("shop");
        // fit_image becomes 0 when the key is missing or not numeric.
        c.fitImage= json.optInt("fit_image", 0);


        return c;
    }

    public static List<EventCategory> fromJsonArray(JSONArray jsonArray) {
        List<EventCategory> list = new ArrayList<>();
        if(jsonArray==null) return list;

        int count = jsonArray.length();
        for(int i = 0; i < count; i++) {
            // Non-object elements decode to null and are skipped, so the list may be shorter than
            // the array.
            EventCategory t = fromJson(jsonArray.optJSONObject(i));
            if(t!=null) list.add(t);
        }
        return list;
    }

    /**
     * Queues a form POST to the eventCategoryByUUID endpoint, sending the uuid under the key
     * category; the result arrives later through callback, which may be null. tag is handed to the
     * queue together with the request.
     */
    public static void fetchByUuid(final Context context, final String uuid, String tag, final EventCategoryCallback callback) {
        MyApplication app = MyApplication.getInstance();

        String url = String.format("%s/eventCategoryByUUID", app.apiHostname);
        // Only the two activity base types get an indicator; with any other Context nothing is
        // shown. AbstractFragmentActivity is tested first, so it takes precedence if a context is
        // both.
        if(context instanceof AbstractFragmentActivity) {
            ((AbstractFragmentActivity) context).setLoadingVisible(true);
        } else if(context instanceof AbstractActivity) {
            ((AbstractActivity) context).setLoading(true);
        }
        StringRequest request = new StringRequest(Request.Method.POST, url, new Response.Listener<String>() {
            @Override
            public void onResponse(String response) {
                // The indicator is hidden before parsing so it clears even when the body is not
                // valid JSON.
                if(context instanceof AbstractFragmentActivity) {
                    ((AbstractFragmentActivity) context).setLoadingVisible(false);
                } else if(context instanceof AbstractActivity) {
                    ((AbstractActivity) context).setLoading(false);
                }
                try {
                    JSONObject jsonObject = new JSONObject(response);
                    // A missing status key also reads as 0 and is treated as an error. For a body
                    // like {"status":1,"data":{...}} parsing continues, while with status 0
                    // ApiError is built from the whole object.
                    int status = jsonObject.optInt("status");
                    // status 0 means the server reported an error
                    if(status==0) {
                        ApiError error = new ApiError(context, jsonObject);
                        if(callback!=null) callback.onResult(null, error);
                        return;
                    }
                    JSONObject data = jsonObject.optJSONObject("data");

                    EventCategory model = fromJson(data);
                    if(callback!=null) callback.onResult(model, null);
                } catch (JSONException e) {
                    e.printStackTrace();
                    ApiError error = new ApiError(context.getString(R.string.json_parse_error));
                    if(callback!=null) callback.onResult(null, error);
                }
            }
        }, new Response.ErrorListener() {
            @Override
            public void onErrorResponse(VolleyError error) {
                if(context instanceof AbstractFragmentActivity) {
                    ((AbstractFragmentActivity) context).setLoadingVisible(false);
                } else if(context instanceof AbstractActivity) {
                    ((AbstractActivity) context).setLoading(false);
                }
                // Transport failures such as timeouts or non-success HTTP codes arrive here
                // instead of in onResponse.
                ApiError e = new ApiError(context, error);
                if(callback!=null) callback.onResult(null, e);
            }
        }) {
            @Override
            public Map<String, String> getHeaders() {
                MyApplication application = MyApplication.getInstance();
                Map<String, String> params = new HashMap();
                params.put("Authorization", application.apiKey);
                params.put("Token", application.tokenKey);
                return params;
            }

            @Override
            protected Map<String, String> getParams() {
                Map<String, String> params = new HashMap<>();
                params.put("category", uuid);
                return params;
            }
        };

        // Disables Volley's response cache so every call goes to the server.
        request.setShouldCache(false);
        app.addToRequestQueue(request, tag);
    }

    /**
     * Follows the same flow as fetchByUuid, but posts to the eventCategoryByIDs endpoint and
     * delivers a list.
     */
    public static void fetchByIds(final Context context, final String[] ids, String tag, final EventCategoryListCallback callback) {
        MyApplication app = MyApplication.getInstance();

        String url = String.format("%s/eventCategoryByIDs", app.apiHostname);
        if(context instanceof AbstractFragmentActivity) {
            ((AbstractFragmentActivity) context).setLoadingVisible(true);
        } else if(context instanceof AbstractActivity) {
            ((AbstractActivity) context).setLoading(true);
        }
        StringRequest request = new StringRequest(Request.Method.POST, url, new Response.Listener<String>() {
            @Override
            public void onResponse(String response) {
                if(context instanceof AbstractFragmentActivity) {
                    ((AbstractFragmentActivity) context).setLoadingVisible(false);
                } else if(context instanceof AbstractActivity) {
                    ((AbstractActivity) context).setLoading(false);
                }
                try {
                    JSONObject jsonObject = new JSONObject(response);
                    int status = jsonObject.optInt("status");
                    // status 0 means the server reported an error
                    if(status==0) {
                        ApiError error = new ApiError(context, jsonObject);
                        if(callback!=null) callback.onResult(null, error);
                        return;
                    }
                    // A missing or non-array data value gives an empty list through fromJsonArray
                    // rather than null.
                    JSONArray data = jsonObject.optJSONArray("data");

                    List<EventCategory> list = fromJsonArray(data);
                    if(callback!=null) callback.onResult(list, null);
                } catch (JSONException e) {
                    e.printStackTrace();
                    ApiError error = new ApiError(context.getString(R.string.json_parse_error));
                    if(callback!=null) callback.onResult(null, error);
                }
            }
        }, new Response.ErrorListener() {
            @Override
            public void onErrorResponse(VolleyError error) {
                if(context instanceof AbstractFragmentActivity) {
                    ((AbstractFragmentActivity) context).setLoadingVisible(false);
                } else if(context instanceof AbstractActivity) {
                    ((AbstractActivity) context).setLoading(false);
                }
                ApiError e = new ApiError(context, error);
                if(callback!=null) callback.onResult(null, e);
            }
        }) {
            @Override
            public Map<String, String> getHeaders() {
                MyApplication application = MyApplication.getInstance();
                Map<String, String> params = new HashMap();
                params.put("Authorization", application.apiKey);
                params.put("Token", application.tokenKey);
                return params;
            }

            @Override
            protected Map<String, String> getParams() {
                // Ids are sent as indexed keys: {"7","9"} becomes ids[0]=7 and ids[1]=9. An empty
                // array sends no parameters at all.
                Map params = new HashMap();
                int count = ids.length;
                for (int i = 0; i < count; i++) {
                    String s = ids[i];
                    params.put("ids[" + i + "]", s);
                }
                return params;
            }
        };

        request.setShouldCache(false);
        app.addToRequestQueue(request, tag);
    }

    /**
     * Receives either the decoded list with a null error, or a null list with an ApiError.
     */
    public interface EventCategoryListCallback {
        void onResult(List<EventCategory> eventCategories, ApiError error);
    }

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel parcel, int i) {
        // The write order must match the Parcel constructor; image is written with the caller's
        // flags.
        parcel.writeInt(id);
        parcel.writeString(uuid);
        parcel.writeString(name);
        parcel.writeString(detail);
        parcel.writeParcelable(image, i);
        parcel.writeInt(item);
        parcel.writeInt(shop);
        parcel.writeInt(fitImage);

    }
}
