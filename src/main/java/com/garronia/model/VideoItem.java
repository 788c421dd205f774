/*
 * Models a video entry from a channel API response, builds it from JSON and passes it between
 * Android components as a Parcelable. It also runs two GET requests: one turns a channel name into
 * a channel id, and one loads a page of videos from a URL the caller supplies. Both requests show
 * the host activity's loading indicator while they are pending, hide it when the response or error
 * arrives, and report through their own listener interface. fetchVideos parses the items array
 * through fromJsonArray and fromJson. It returns the next-page token along with a flag that says
 * whether more pages exist.
 */
package com.garronia.model;

import android.content.Context;
import android.os.Parcel;
import android.os.Parcelable;

import com.android.volley.Request.Method;
import com.android.volley.Response;
import com.android.volley.VolleyError;
import com.android.volley.toolbox.StringRequest;
import com.garronia.app.R;
import com.garronia.application.MyApplication;
import com.garronia.single_theme.AbstractActivity;
import com.garronia.single_theme.AbstractFragmentActivity;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class VideoItem implements Parcelable {

    /**
     * fromJson sets only id, title, description and thumbnails, so the other fields stay null or 0
     * unless assigned directly; all nine fields still go through the Parcel.
     */
    public String id;
    public String channelId;
    public String channelTitle;
    public String title;
    public String description;
    public String publishedAt;
    public String thumbnailUrl;
    public int position;
    public Image thumbnails;

    public VideoItem() {

    }

    /**
     * Reads in writeToParcel's order, and restores the thumbnails Image with Image's class loader.
     */
    public VideoItem(Parcel in) {
        id = in.readString();
        channelId = in.readString();
        channelTitle = in.readString();
        title = in.readString();
        description = in.readString();
        publishedAt = in.readString();
        thumbnailUrl = in.readString();
        position = in.readInt();
        thumbnails = in.readParcelable(Image.class.getClassLoader());
    }

    /**
     * Expects a nested snippet object that holds the title, the description and a thumbnails
     * object; a null top-level object returns null.
     */
    public static VideoItem fromJson(JSONObject json) {
        if (json == null) {
            return null;
        }

        VideoItem item = new VideoItem();
        item.id = json.optString("id");
        JSONObject snippet = json.optJSONObject("snippet");
        item.title = snippet.optString("title");
        // isNull is true for both an absent key and a JSON null, so in either case description
        // stays null instead of becoming text.
        if (!snippet.isNull("description")) {
            item.description = snippet.optString("description");
        }
        JSONObject jsonImage = snippet.optJSONObject("thumbnails");
        // A new Image is always created, so thumbnails is never null after parsing, even when no
        // size is given.
        item.thumbnails = new Image();
        // Each size is copied only when present: default fills smallUrl, medium fills mediumUrl
        // and high fills largeUrl.
        if (!jsonImage.isNull("default")) {
            item.thumbnails.smallUrl = jsonImage.optJSONObject("default").optString("url");
        }
        if (!jsonImage.isNull("medium")) {
            item.thumbnails.mediumUrl = jsonImage.optJSONObject("medium").optString("url");
        }
        if (!jsonImage.isNull("high")) {
            item.thumbnails.largeUrl = jsonImage.optJSONObject("high").optString("url");
        }

        return item;
    }

    /**
     * Returns an empty list for a null array; elements that are not objects are skipped.
     */
    public static List<VideoItem> fromJsonArray(JSONArray json) {
        List<VideoItem> items = new ArrayList<>();

        if (json == null) {
            return items;
        }

        int count = json.length();
        for (int idx = 0; idx < count; idx++) {
            VideoItem item = fromJson(json.optJSONObject(idx));
            if (item != null) {
                items.add(item);
            }
        }

        return items;
    }

    public static void fetchChannelId(final Context context, String channelName, String tag, final OnChannelIdListener listener) {
        if (context instanceof AbstractFragmentActivity) {
            ((AbstractFragmentActivity)context).setLoadingVisible(true);
        } else if (context instanceof AbstractActivity) {
            ((AbstractActivity) context).setLoading(true);
        }
        // The hostname comes from a string resource and the key from the application object;
        // channelName is put into the query as given.
        String url = String.format(context.getString(R.string.youtube_api_hostname) + "/channels?key=%s&forUsername=%s&part=id", ((MyApplication) context.getApplicationContext()).youtubeApiKey, channelName);
        StringRequest request = new StringRequest(Method.GET, url, new Response.Listener<String>() {
            @Override
            public void onResponse(String response) {
                if (context instanceof AbstractFragmentActivity) {
                    ((AbstractFragmentActivity)context).setLoadingVisible(false);
                } else if (context instanceof AbstractActivity) {
                    ((AbstractActivity) context).setLoading(false);
                }
                try {
                    JSONObject json = new JSONObject(response);
                    // A missing totalResults reads as 0 and is treated as no channel found.
                    int totalResults = json.optJSONObject("pageInfo").optInt("totalResults");
                    // No matching channel is reported as an empty id with no error, so callers
                    // must check for an empty string, not only for an error.
                    if (totalResults == 0) {
                        listener.onResult("", null);
                    } else {
                        JSONArray jsonItems = json.optJSONArray("items");
                        // When several channels match, only the first item's id is used.
                        JSONObject jsonItem = jsonItems.optJSONObject(0);
                        String channelId = jsonItem.optString("id");
                        listener.onResult(channelId, null);
                    }
                } catch (JSONException e) {
                    e.printStackTrace();
                    ApiError error = new ApiError(context.getString(R.string.json_parse_error));
                    if (listener != null) {
                        listener.onResult(null, error);
                    }
                }
            }
        }, new Response.ErrorListener() {
            @Override
            public void onErrorResponse(VolleyError error) {
                if (context instanceof AbstractFragmentActivity) {
                    ((AbstractFragmentActivity)context).setLoadingVisible(false);
                } else if (context instanceof AbstractActivity) {
                    ((AbstractActivity) context).setLoading(false);
                }
                ApiError apiError = new ApiError(context, error);
                if (listener != null) {
                    listener.onResult(null, apiError);
                }
            }
        });
        request.setShouldCache(false);

        MyApplication.getInstance().addToRequestQueue(request, tag);
    }

    public static void fetchVideos(final Context context, String url, String tag, final OnVideosListener listener) {
        if (context instanceof AbstractFragmentActivity) {
            ((AbstractFragmentActivity)context).setLoadingVisible(true);
        } else if (context instanceof AbstractActivity) {
            ((AbstractActivity) context).setLoading(true);
        }
        StringRequest request = new StringRequest(Method.GET, url, new Response.Listener<String>() {
            @Override
            public void onResponse(String response) {
                if (context instanceof AbstractFragmentActivity) {
                    ((AbstractFragmentActivity)context).setLoadingVisible(false);
                } else if (context instanceof AbstractActivity) {
                    ((AbstractActivity) context).setLoading(false);
                }
                try {
                    JSONObject json = new JSONObject(response);
                    // getJSONArray throws when items is missing, which leads to the parse-error
                    // branch instead of an empty list.
                    List<VideoItem> items = VideoItem.fromJsonArray(json.getJSONArray("items"));
                    String nextPageToken = "";
                    if (!json.isNull("nextPageToken")) {
                        nextPageToken = json.optString("nextPageToken");
                    }
                    boolean hasMore = false;
                    // hasMore is true only for a non-empty token; for example, a response whose
                    // nextPageToken is null or absent gives an empty token and hasMore false.
                    if (nextPageToken != null && !nextPageToken.equals("")) {
                        hasMore = true;
                    }
                    if (listener != null) {
                        listener.onResult(items, hasMore, nextPageToken, null);
                    }
                } catch (JSONException e) {
                    e.printStackTrace();
                    ApiError error = new ApiError(context.getString(R.string.json_parse_error));
                    if (listener != null) {
                        // On failure the listener gets a null list, no more pages and an empty
                        // token, together with the error.
                        listener.onResult(null, false, "", error);
                    }
                }
            }
        }, new Response.ErrorListener() {
            @Override
            public void onErrorResponse(VolleyError error) {
                if (context instanceof AbstractFragmentActivity) {
                    ((AbstractFragmentActivity)context).setLoadingVisible(false);
                } else if (context instanceof AbstractActivity) {
                    ((AbstractActivity) context).setLoading(false);
                }
                ApiError apiError = new ApiError(context, error);
                if (listener != null) {
                    listener.onResult(null, false, "", apiError);
                }
            }
        });
        // Caching is turned off so every fetch reaches the network.
        request.setShouldCache(false);

        MyApplication.getInstance().addToRequestQueue(request, tag);
    }

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        dest.writeString(id);
        dest.writeString(channelId);
        dest.writeString(channelTitle);
        dest.writeString(title);
        dest.writeString(description);
        dest.writeString(publishedAt);
        dest.writeString(thumbnailUrl);
        dest.writeInt(position);
        dest.writeParcelable(thumbnails, flags);
    }

    public static final Parcelable.Creator<VideoItem> CREATOR = new Parcelable.Creator<VideoItem>() {
        @Override
        public VideoItem createFromParcel(Parcel in) {
            return new VideoItem(in);
        }

        @Override
        public VideoItem[] newArray(int size) {
            return new VideoItem[size];
        }
    };

    /**
     * channelId is the id that was found, an empty string when nothing matched, or null when error
     * is set.
     */
    public interface OnChannelIdListener {
        void onResult(String channelId, ApiError error);
    }

    /**
     * On success error is null and items holds the parsed videos; hasNextPage is true exactly when
     * nextPageToken is non-empty.
     */
    public interface OnVideosListener {
        void onResult(List<VideoItem> items, boolean hasNextPage, String nextPageToken, ApiError error);
    }
}
