/*
 * Models a video entry from the server, builds its cover image from the YouTube key, and can be
 * passed between Android components as a Parcelable. fromJson and fromJsonArray map server JSON.
 * loadVideo posts a request for the videos of one category and reports a list or an ApiError to a
 * callback, toggling the calling activity's loading indicator around the request. The parcel
 * constructor and writeToParcel must read and write fields in the same order, and CREATOR links
 * the two when Android rebuilds a Video.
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

public class Video implements Parcelable {
    public int id;
    public String uuid;
    public String name;
    public String detail;
    public Image image;
    public String youtubeKey;
    public String created;
    public int status;
    public int shop;



    public Video() {

    }

    /**
     * Reads fields in exactly the order writeToParcel writes them, with image last. A new field
     * must be inserted at the same position in both methods, or every later field is read wrongly.
     */
    public Video(Parcel in) {
        this.id = in.readInt();
        this.uuid = in.readString();
        this.name = in.readString();
        this.detail = in.readString();
        this.youtubeKey = in.readString();
        this.created = in.readString();
        this.status = in.readInt();
        this.shop = in.readInt();
        this.image = in.readParcelable(Image.class.getClassLoader());
    }

    /**
     * Returns null only for a null argument. Absent keys fall back to 0 or an empty string, and no
     * image key is read from the JSON.
     */
    public static Video fromJson(JSONObject jsonObject) {
        if (jsonObject == null) {
            return null;
        }
        Video obj = new Video();
        obj.id = jsonObject.optInt("id");
        obj.uuid = jsonObject.optString("uuid");
        obj.name = jsonObject.optString("name");
        obj.detail = jsonObject.optString("detail");
        obj.youtubeKey = jsonObject.optString("youtube_key");
        obj.created = jsonObject.optString("created");
        obj.status = jsonObject.optInt("status");
        obj.shop = jsonObject.optInt("shop");
        // the cover image is the video's YouTube thumbnail
        obj.image = new Image();
        // Runs after youtubeKey is set, so the URL uses the parsed key. With no youtube_key the
        // key part is an empty string and the URL is still built.
        obj.image.largeUrl = "http://img.youtube.com/vi/"+obj.youtubeKey+"/hqdefault.jpg";
        return obj;
    }

    /**
     * Never returns null. Slots that are not JSON objects give null from fromJson and are skipped,
     * so the list can be shorter than the array.
     */
    public static List<Video> fromJsonArray(JSONArray jsonArray) {
        List<Video> data = new ArrayList<>();
        if (jsonArray == null) {
            return data;
        }
        int len = jsonArray.length();
        for (int i = 0; i < len; ++i) {
            Video video = fromJson(jsonArray.optJSONObject(i));
            if (video != null) {
                data.add(video);
            }
        }
        return data;
    }

    public interface VideoCallback {
        void onResult(List<Video> videoList, ApiError apiError);
    }

    /**
     * The category uuid is posted as the form field category. A status of 0 reports an empty list
     * rather than null together with the ApiError. Parse and network failures report a null list.
     */
    public static void loadVideo(final Context context, final String uuid, String tag, final VideoCallback videoCallback) {
        String url = String.format("%s/getVideo", MyApplication.getInstance().apiHostname);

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
                    // optInt yields 0 for an absent or non-numeric status, so those responses land
                    // here too.
                    if (responseJson.optInt("status") == 0) {
                        ApiError apiError = new ApiError(context, responseJson);
                        if (videoCallback != null) {
                            videoCallback.onResult(new ArrayList<Video>(), apiError);
                        }
                    } else {
                        // A missing or non-array data field produces an empty list with a null
                        // error.
                        JSONArray videoJsonArray = responseJson.optJSONArray("data");
                        List<Video> videoList = fromJsonArray(videoJsonArray);
                        if (videoCallback != null) {
                            videoCallback.onResult(videoList, null);
                        }
                    }
                } catch (JSONException e) {
                    e.printStackTrace();
                    ApiError apiError = new ApiError(context.getString(R.string.json_parse_error));
                    if (videoCallback != null) {
                        videoCallback.onResult(null, apiError);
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
                // Network and HTTP failures arrive here, and the ApiError is built from the Volley
                // error.
                ApiError apiError = new ApiError(context, error);
                if (videoCallback != null) {
                    videoCallback.onResult(null, apiError);
                }
            }
        }) {
            @Override
            public Map<String, String> getHeaders() {
                // Header values come from the application singleton each time Volley asks for
                // them.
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

        // Caching is disabled, so every load is a fresh server round trip.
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
        dest.writeString(this.youtubeKey);
        dest.writeString(this.created);
        dest.writeInt(this.status);
        dest.writeInt(this.shop);

        // flags are passed on so that Image writes itself under the same parcel flags. The parcel
        // constructor reads it back last, using Image's class loader.
        dest.writeParcelable(this.image, flags);
    }

    /**
     * Android uses this to rebuild Video objects and arrays from a parcel, which is why it must
     * stay public, static, final and named CREATOR.
     */
    public static final Creator<Video> CREATOR = new Creator<Video>() {
        public Video createFromParcel(Parcel source) {
            return new Video(source);
        }

        public Video[] newArray(int size) {
            return new Video[size];
        }
    };
}
