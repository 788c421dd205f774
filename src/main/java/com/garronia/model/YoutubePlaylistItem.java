/*
 * Maps the items of a playlist-items response in the YouTube Data API's JSON shape into parcelable
 * entries and loads one page of them. loadPlaylistItems issues a GET on a URL the caller builds
 * and toggles the calling activity's loading indicator. It then passes the parsed items and the
 * next page token to the callback, so the caller can request the following page. fromJson reads
 * each item's snippet and returns null for private videos, and fromJsonArray drops those nulls.
 * The parcel constructor and writeToParcel keep one shared field order.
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
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class YoutubePlaylistItem implements Parcelable {


    public String etag;
    public String channelId;
    public String videoId;
    public String publishedAt;
    public String title;
    public String description;
    public Image thumbnails;
    public String publishedDate;
    public String id;
    public int position;

    /**
     * Reads in exactly the order writeToParcel writes, from videoId first to id last. Both methods
     * must change together.
     */
    public YoutubePlaylistItem(Parcel in) {
        this.videoId = in.readString();
        this.etag = in.readString();
        this.channelId = in.readString();
        this.publishedAt = in.readString();
        this.title = in.readString();
        this.description = in.readString();
        this.publishedDate = in.readString();
        this.position = in.readInt();
        this.thumbnails = in.readParcelable(Image.class.getClassLoader());
        this.id = in.readString();
    }

    public YoutubePlaylistItem() {

    }

    /**
     * Returns null for a null argument and for items whose title is exactly Private video. The
     * snippet, its resourceId and its thumbnails object are read without null checks, so each item
     * must contain them.
     */
    public static YoutubePlaylistItem fromJson(JSONObject jsonObject) {

        if (jsonObject == null) {
            return null;
        }

        YoutubePlaylistItem obj = new YoutubePlaylistItem();

        JSONObject snippetJson = jsonObject.optJSONObject("snippet");
        JSONObject resourceId = snippetJson.optJSONObject("resourceId");
        obj.videoId = resourceId.optString("videoId");

        obj.publishedAt = snippetJson.optString("publishedAt");
        // publishedDate starts as the same raw publishedAt string as publishedAt.
        obj.publishedDate = snippetJson.optString("publishedAt");
        obj.title = snippetJson.optString("title");

        // private videos are left out of the list
        if (obj.title.equals("Private video")) {
            return null;
        }

        obj.description = snippetJson.optString("description");

        JSONObject imagesJsonObject = snippetJson.optJSONObject("thumbnails");
        obj.thumbnails = new Image();
        // Each thumbnail size is optional. isNull covers both absent keys and JSON null, so a
        // missing size leaves that URL unset by this method.
        if (!imagesJsonObject.isNull("default")) {
            obj.thumbnails.smallUrl = imagesJsonObject.optJSONObject("default").optString("url");
        }
        if (!imagesJsonObject.isNull("medium")) {
            obj.thumbnails.mediumUrl = imagesJsonObject.optJSONObject("medium").optString("url");
        }
        if (!imagesJsonObject.isNull("high")) {
            obj.thumbnails.largeUrl = imagesJsonObject.optJSONObject("high").optString("url");
        }
        // id mirrors videoId, so code that keys items by id gets the video id.
        obj.id = obj.videoId;

        return obj;
    }

    /**
     * Never returns null. Private videos and non-object slots are skipped, so a page can yield
     * fewer items than it contains.
     */
    public static List<YoutubePlaylistItem> fromJsonArray(JSONArray jsonArray) {
        List<YoutubePlaylistItem> data = new ArrayList<>();
        if (jsonArray == null) {
            return data;
        }
        int len = jsonArray.length();
        for (int i = 0; i < len; ++i) {
            YoutubePlaylistItem youtubePlaylistItem = fromJson(jsonArray.optJSONObject(i));
            if (youtubePlaylistItem != null) {
                data.add(youtubePlaylistItem);
            }
        }
        return data;
    }

    public interface PlaylistItemsCallback {
        /**
         * hasNextPage is true only when pageToken is non-empty. On errors the list is null,
         * hasNextPage is false and pageToken is empty.
         */
        void onResult(List<YoutubePlaylistItem> playlistItems, boolean hasNextPage, String pageToken, ApiError err);
    }

    /**
     * url must be the complete request URL, including any page token. Unlike the app's own API
     * loaders, no headers or form body are added.
     */
    public static void loadPlaylistItems(final Context context, String url, String tag, final PlaylistItemsCallback callback) {
        if (context instanceof AbstractFragmentActivity) {
            ((AbstractFragmentActivity) context).setLoadingVisible(true);
        } else if (context instanceof AbstractActivity) {
            ((AbstractActivity) context).setLoading(true);
        }

        StringRequest request = new StringRequest(Request.Method.GET, url, new Response.Listener<String>() {
            @Override
            public void onResponse(String response) {
                if (context instanceof AbstractFragmentActivity) {
                    ((AbstractFragmentActivity) context).setLoadingVisible(false);
                } else if (context instanceof AbstractActivity) {
                    ((AbstractActivity) context).setLoading(false);
                }

                try {
                    JSONObject responseJson = new JSONObject(response);
                    // getJSONArray throws when items is missing or not an array, which sends the
                    // response into the parse-error path instead of returning an empty list.
                    JSONArray youtubeJsonArray = responseJson.getJSONArray("items");
                    String nextPageToken = "";
                    // isNull is true for a missing token or JSON null, so the last page leaves
                    // nextPageToken empty. For example, a token abc gives canLoadMore true and
                    // passes abc back, while no token gives false and an empty string.
                    if (!responseJson.isNull("nextPageToken")) {
                        nextPageToken = responseJson.optString("nextPageToken");
                    }
                    boolean canLoadMore = (nextPageToken == null || nextPageToken.equals("")) ? false : true;
                    List<YoutubePlaylistItem> youtubeList = YoutubePlaylistItem.fromJsonArray(youtubeJsonArray);
                    if (callback != null) {
                        callback.onResult(youtubeList, canLoadMore, nextPageToken, null);
                    }
                } catch (JSONException e) {
                    e.printStackTrace();
                    ApiError apiError = new ApiError(context.getString(R.string.json_parse_error));
                    if (callback != null) {
                        callback.onResult(null, false, "", apiError);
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

                // Network and HTTP failures end here, with no list and no next page.
                ApiError apiError = new ApiError(context, error);
                if (callback != null) {
                    callback.onResult(null, false, "", apiError);
                }
            }
        });

        // Caching is off, so reloading a page URL fetches it again.
        request.setShouldCache(false);
        MyApplication.getInstance().addToRequestQueue(request, tag);
    }

    @Override
    public int describeContents() {
        return 0;
    }

    /**
     * Writes in the same order the parcel constructor reads, with thumbnails second to last and id
     * last.
     */
    @Override
    public void writeToParcel(Parcel dest, int flags) {
        dest.writeString(this.videoId);
        dest.writeString(this.etag);
        dest.writeString(this.channelId);
        dest.writeString(this.publishedAt);
        dest.writeString(this.title);
        dest.writeString(this.description);
        dest.writeString(this.publishedDate);
        dest.writeInt(this.position);
        dest.writeParcelable(this.thumbnails, flags);
        dest.writeString(this.id);
    }

    /**
     * Android uses this to rebuild items and item arrays from a parcel.
     */
    public static final Creator<YoutubePlaylistItem> CREATOR = new Creator<YoutubePlaylistItem>() {
        public YoutubePlaylistItem createFromParcel(Parcel source) {
            return new YoutubePlaylistItem(source);
        }

        public YoutubePlaylistItem[] newArray(int size) {
            return new YoutubePlaylistItem[size];
        }
    };

}
