/*
 * Models a video category from the server and fetches categories either singly by uuid or in bulk
 * by ids, passing the result or an ApiError to a callback. Both loaders follow the same shape.
 * They switch on the calling activity's loading indicator, post a form request with the app's key
 * headers, switch the indicator off first in each listener, then parse the response and call back.
 * fromJson and fromJsonArray do the mapping. The Parcelable members let a category be handed
 * between Android components, with the constructor and writeToParcel sharing one field order.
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

public class VideoCategory implements Parcelable {
    public int id;
    public String uuid;
    public String name;
    public String detail;
    public Image image;
    public int shop;
    public int fitImage;

    public VideoCategory() {

    }

    /**
     * Field order must mirror writeToParcel exactly: id, uuid, name, detail, image, shop,
     * fitImage.
     */
    public VideoCategory(Parcel in) {
        this.id = in.readInt();
        this.uuid = in.readString();
        this.name = in.readString();
        this.detail = in.readString();
        this.image = in.readParcelable(Image.class.getClassLoader());
        this.shop = in.readInt();
        this.fitImage = in.readInt();
    }

    /**
     * Returns null only for a null argument. Absent keys become 0 or empty strings, so a sparse
     * object still yields a category.
     */
    public static VideoCategory fromJson(JSONObject jsonObject) {
        if (jsonObject == null) {
            return null;
        }
        VideoCategory obj = new VideoCategory();
        obj.id = jsonObject.optInt("id");
        obj.uuid = jsonObject.optString("uuid");
        obj.name = jsonObject.optString("name");
        obj.detail = jsonObject.optString("detail");
        // optJSONObject returns null for a missing key, a JSON null or a non-object value, and in
        // each of those cases image stays null.
        JSONObject image = jsonObject.optJSONObject("image");
        if (image != null) {
            obj.image = Image.fromJson(image);
        }
        obj.shop = jsonObject.optInt("shop");
        // The explicit fallback gives 0 when fit_image is absent or not numeric.
        obj.fitImage = jsonObject.optInt("fit_image", 0);
        return obj;
    }

    /**
     * Never returns null. Non-object slots are skipped, so the list can be shorter than the array.
     */
    public static List<VideoCategory> fromJsonArray(JSONArray jsonArray) {
        List<VideoCategory> data = new ArrayList<>();
        if (jsonArray == null) {
            return data;
        }
        int len = jsonArray.length();
        for (int i = 0; i < len; ++i) {
            VideoCategory videoCategory = fromJson(jsonArray.optJSONObject(i));
            if (videoCategory != null) {
                data.add(videoCategory);
            }
        }
        return data;
    }


    /**
     * Used by loadByUuid. On success the category can still be null when the response has no data
     * object.
     */
    public interface VideoCategoryCallback {
        void onResult(VideoCategory videoCategory, ApiError apiError);
    }

    /**
     * Posts the uuid as the form field category to the category-by-uuid endpoint and reports a
     * single VideoCategory.
     */
    public static void loadByUuid(final Context context, final String uuid, String tag, final VideoCategoryCallback videoCategoryCallback) {
        String url = String.format("%s/videoCategoryByUUID", MyApplication.getInstance().apiHostname);

        // The indicator goes on before the request is queued. The fragment-activity check comes
        // first, and a context of neither type shows no indicator.
        if (context instanceof AbstractFragmentActivity) {
            ((AbstractFragmentActivity) context).setLoadingVisible(true);
        } else if (context instanceof AbstractActivity) {
            ((AbstractActivity) context).setLoading(true);
        }

        StringRequest request = new StringRequest(Request.Method.POST, url, new Response.Listener<String>() {
            @Override
            public void onResponse(String response) {
                // The indicator is cleared before parsing, so it turns off even when parsing
                // throws.
                if (context instanceof AbstractFragmentActivity) {
                    ((AbstractFragmentActivity) context).setLoadingVisible(false);
                } else if (context instanceof AbstractActivity) {
                    ((AbstractActivity) context).setLoading(false);
                }

                try {
                    JSONObject responseJson = new JSONObject(response);
                    // status 0 means the server reported an error
                    if (responseJson.optInt("status") == 0) {
                        ApiError apiError = new ApiError(context, responseJson);
                        if (videoCategoryCallback != null) {
                            videoCategoryCallback.onResult(null, apiError);
                        }
                    } else {
                        // If data is absent or not an object, jsonObject is null and fromJson
                        // returns null. The callback then receives a null category with a null
                        // error.
                        JSONObject jsonObject = responseJson.optJSONObject("data");
                        VideoCategory category = fromJson(jsonObject);
                        if (videoCategoryCallback != null) {
                            videoCategoryCallback.onResult(category, null);
                        }
                    }
                } catch (JSONException e) {
                    e.printStackTrace();
                    ApiError apiError = new ApiError(context.getString(R.string.json_parse_error));
                    if (videoCategoryCallback != null) {
                        videoCategoryCallback.onResult(null, apiError);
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
                // Network and HTTP failures come here, and the ApiError is built from the Volley
                // error.
                ApiError apiError = new ApiError(context, error);
                if (videoCategoryCallback != null) {
                    videoCategoryCallback.onResult(null, apiError);
                }
            }
        }) {
            @Override
            public Map<String, String> getHeaders() {
                // Same two headers as the other loaders, read from the application singleton.
                Map<String, String> params = new HashMap<>();
                params.put("Authorization", MyApplication.getInstance().apiKey);
                params.put("Token", MyApplication.getInstance().tokenKey);
                return params;
            }

            @Override
            protected Map<String, String> getParams() {
                Map<String, String> params = new HashMap<>();
                params.put("category", uuid);
                return params;
            }
        };

        // Caching is off, so a repeated lookup of the same uuid still goes to the server.
        request.setShouldCache(false);
        MyApplication.getInstance().addToRequestQueue(request, tag);
    }

    /**
     * Used by loadByIds. The list is non-null on success and null on every error path.
     */
    public interface VideoCategoryListCallback {
        void onResult(List<VideoCategory> videoCategoryList, ApiError apiError);
    }

    /**
     * Fetches several categories in one request. ids must not be null, because getParams reads its
     * length when Volley builds the body. An empty array posts no fields at all.
     */
    public static void loadByIds(final Context context, final String[] ids, String tag, final VideoCategoryListCallback videoListCallback) {
        String url = String.format("%s/videoCategoryByIDs", MyApplication.getInstance().apiHostname);

        if (context instanceof AbstractFragmentActivity) {
            ((AbstractFragmentActivity) context).setLoadingVisible(true);
        } else if (context instanceof AbstractActivity) {
            ((AbstractActivity) context).setLoading(true);
        }

        StringRequest request = new StringRequest(Request.Method.POST, url, new Response.Listener<String>() {
            @Override
            public void onResponse(String response) {
                if (context instanceof AbstractFragmentActivity) {
                    ((AbstractFragmentActivity) context).setLoadingVisible(false);
                } else if (context instanceof AbstractActivity) {
                    ((AbstractActivity) context).setLoading(false);
                }

                try {
                    JSONObject responseJson = new JSONObject(response);
                    // As in the other loaders, an absent or non-numeric status reads as 0 and is
                    // treated as a server error.
                    if (responseJson.optInt("status") == 0) {
                        ApiError apiError = new ApiError(context, responseJson);
                        if (videoListCallback != null) {
                            videoListCallback.onResult(null, apiError);
                        }
                    } else {
                        JSONArray videoJsonArray = responseJson.optJSONArray("data");
                        // A missing or non-array data field gives an empty list and no error.
                        List<VideoCategory> videoList = fromJsonArray(videoJsonArray);
                        if (videoListCallback != null) {
                            videoListCallback.onResult(videoList, null);
                        }
                    }
                } catch (JSONException e) {
                    e.printStackTrace();
                    ApiError apiError = new ApiError(context.getString(R.string.json_parse_error));
                    if (videoListCallback != null) {
                        videoListCallback.onResult(null, apiError);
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
                ApiError apiError = new ApiError(context, error);
                if (videoListCallback != null) {
                    videoListCallback.onResult(null, apiError);
                }
            }
        }) {
            @Override
            public Map<String, String> getHeaders() {
                Map<String, String> params = new HashMap<>();
                params.put("Authorization", MyApplication.getInstance().apiKey);
                params.put("Token", MyApplication.getInstance().tokenKey);
                return params;
            }

            @Override
            protected Map<String, String> getParams() {
                Map<String, String> params = new HashMap<>();
                // sent as indexed form fields: ids[0], ids[1], ...
                for (int i = 0, len = ids.length; i < len; ++i) {
                    params.put("ids[" + i + "]", ids[i]);
                }
                return params;
            }
        };

        // Caching is off for this request as well.
        request.setShouldCache(false);
        MyApplication.getInstance().addToRequestQueue(request, tag);
    }

    /**
     * No file descriptors are written, so no content flags are reported.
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
        // image sits between detail and shop here as it does in the parcel constructor. Moving it
        // in only one of the two places misreads every later field.
        dest.writeParcelable(this.image, flags);
        dest.writeInt(this.shop);
        dest.writeInt(this.fitImage);
    }

    /**
     * Required by Parcelable to rebuild VideoCategory objects and arrays from a parcel.
     */
    public static final Creator<VideoCategory> CREATOR = new Creator<VideoCategory>() {
        public VideoCategory createFromParcel(Parcel source) {
            return new VideoCategory(source);
        }

        public VideoCategory[] newArray(int size) {
            return new VideoCategory[size];
        }
    };
}
