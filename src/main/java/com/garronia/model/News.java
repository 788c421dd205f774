/*
 * Models a news post built from API JSON or a Parcel, and fetches either a page of posts for a
 * category or a single post by id. fromJson merges the main image into the gallery as its first
 * Banner, so code that reads gallery sees every picture in one list. fetchNewsPage and
 * fetchNewsById post form parameters to their endpoints, parse the data field of a successful
 * reply with fromJsonArray or fromJson, and deliver the result or an ApiError to a
 * NewsListCallback or NewsCallback. The Parcel constructor and writeToParcel share one field
 * order, ending with the gallery list.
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

/**
 * Represents the news posts.
 */
public class News implements Parcelable {

    public int id;
    public String uuid;
    public String name;
    public String detail;
    public Image image;
    /**
     * Raw string from the JSON key create; no date parsing happens here.
     */
    public String createdAt;
    public int shop;
    public int fitImage;
    /**
     * After fromJson this starts with the main image when one exists, followed by the entries from
     * the gallery array.
     */
    public List<Banner> gallery;

    /** Default constructor. */
    public News() {
    }

    /**
     * Reads fields in writeToParcel's order. The gallery list is created before readTypedList
     * fills it, and the main image is not prepended again here because the parcelled gallery
     * already contains it.
     */
    public News(Parcel in) {
        id = in.readInt();
        uuid = in.readString();
        name = in.readString();
        detail = in.readString();
        // The Image class loader lets the nested Parcelable be resolved; a null image written
        // earlier comes back as null.
        image = in.readParcelable(Image.class.getClassLoader());
        createdAt = in.readString();
        shop = in.readInt();
        fitImage = in.readInt();
        gallery = new ArrayList<Banner>();
        in.readTypedList(gallery, Banner.CREATOR);
    }

    /** Create News from a JSONObject. */
    public static News fromJson(JSONObject json) {
        // Returns null for a null object, which fromJsonArray uses to skip non-object elements.
        if (json == null) {
            return null;
        }
        News news = new News();
        news.id = json.optInt("id");
        news.uuid = json.optString("uuid");
        news.name = json.optString("name");
        news.detail = json.optString("detail");
        // optJSONObject is null for a missing key, JSON null or a non-object value, so image stays
        // null in those cases.
        JSONObject imgJson = json.optJSONObject("image");
        if (imgJson != null) {
            news.image = Image.fromJson(imgJson);
        }
        // The timestamp is read from create, not from a key named createdAt.
        news.createdAt = json.optString("create");
        news.shop = json.optInt("shop");
        // A missing fit_image gives 0.
        news.fitImage = json.optInt("fit_image", 0);
        // The gallery array is parsed first; the main image is inserted at the front afterwards.
        news.gallery = Banner.fromJsonArray(json.optJSONArray("gallery"));
        // Example: an image plus a two-entry gallery array gives three Banners, with a new Banner
        // holding only the main image at index 0. Without an image the gallery is the parsed array
        // alone.
        if (news.image != null) {
            // Add the image as the first element of gallery
            Banner banner = new Banner();
            banner.image = news.image;
            news.gallery.add(0, banner);
        }
        return news;
    }

    /** Create list of News from JSONArray. */
    public static List<News> fromJsonArray(JSONArray array) {
        // A null array yields an empty list, never null.
        List<News> list = new ArrayList<News>();
        if (array == null) {
            return list;
        }
        int size = array.length();
        for (int i = 0; i < size; i++) {
            // Elements that are not objects come back null from optJSONObject and are skipped, so
            // order is kept but the count can shrink.
            News news = News.fromJson(array.optJSONObject(i));
            if (news != null) {
                list.add(news);
            }
        }
        return list;
    }

    /**
     * Get news of the given category.
     *
     * @param context  current context
     * @param category category to whom the news belong
     * @param page     number of the page to get
     * @param tag      tag used to identify the pending response
     * @param callback to return the result data to the caller
     */
    public static void fetchNewsPage(Context context, final String category,
            final int page, String tag, final NewsListCallback callback) {
        // With an apiHostname value H, the request goes to H/news.
        String endpoint = "news";
        String url = String.format("%s/" + endpoint, MyApplication.getInstance().apiHostname);

        // The loading indicator appears only on the two activity types, and
        // AbstractFragmentActivity is checked first.
        if (context instanceof AbstractFragmentActivity) {
            ((AbstractFragmentActivity) context).setLoadingVisible(true);
        } else if (context instanceof AbstractActivity) {
            ((AbstractActivity) context).setLoading(true);
        }
        
        // Post params to be sent to the server
        final StringRequest req = new StringRequest(Request.Method.POST,
                url,
                new Response.Listener<String>() {
                    @Override
                    public void onResponse(String response) {
                        // Hidden before parsing, so every kind of reply clears it.
                        if (context instanceof AbstractFragmentActivity) {
                            ((AbstractFragmentActivity) context).setLoadingVisible(false);
                        } else if (context instanceof AbstractActivity) {
                            ((AbstractActivity) context).setLoading(false);
                        }
                        try {
                            JSONObject json = new JSONObject(response);
                            // Handle API error response
                            if (json.optInt("status") == 0) {
                                // A missing or non-numeric status reads as 0 through optInt and is
                                // treated as an API error.
                                ApiError apiError = new ApiError(context, json);
                                if (callback != null) {
                                    callback.onResult(null, apiError);
                                }
                                return;
                            }

                            // A success reply without a data array gives an empty list with a null
                            // error, which a caller can read as a page with no posts.
                            List<News> newsList = News.fromJsonArray(json.optJSONArray("data"));
                            if (callback != null) {
                                callback.onResult(newsList, null);
                            }

                        } catch (JSONException e) {
                            e.printStackTrace();
                            // Invalid JSON becomes an ApiError with a localized message.
                            ApiError apiError = new ApiError(context.getString(R.string.json_parse_error));
                            if (callback != null) {
                                callback.onResult(null, apiError);
                            }
                        }
                    }
                },
                new Response.ErrorListener() {
                    @Override
                    public void onErrorResponse(VolleyError volleyError) {
                        if (context instanceof AbstractFragmentActivity) {
                            ((AbstractFragmentActivity) context).setLoadingVisible(false);
                        } else if (context instanceof AbstractActivity) {
                            ((AbstractActivity) context).setLoading(false);
                        }
                        // Network and HTTP failures reach the callback as an ApiError with a null
                        // list.
                        ApiError apiError = new ApiError(context, volleyError);
                        if (callback != null) {
                            callback.onResult(null, apiError);
                        }
                    }
                }
        ) {
            /** Passing some request headers  **/
            @Override
            public Map<String, String> getHeaders() {
                HashMap<String, String> headers = new HashMap<String, String>();
                // Both header values are read from the application singleton when Volley builds
                // the request.
                headers.put("Authorization", MyApplication.getInstance().apiKey);
                headers.put("Token", MyApplication.getInstance().tokenKey);

                return headers;
            }

            @Override
            protected Map<String, String> getParams() {
                Map<String, String> params = new HashMap<String, String>();
                // page is sent as decimal text, so page 2 becomes "2"; both parameters go in the
                // form-encoded body.
                params.put("page", String.valueOf(page));
                params.put("category", category);
                return params;
            }
        };

        // Disables Volley's response cache so each page request reaches the server.
        req.setShouldCache(false);

        // Adding request to request queue
        MyApplication.getInstance().addToRequestQueue(req, tag);
    }

    /**
     * Get news by given id.
     *
     * @param context  current context
     * @param newsId   the news id
     * @param tag      tag used to identify the pending response
     * @param callback to return the result data to the caller
     */
    public static void fetchNewsById(Context context, final String newsId,
            String tag, final NewsCallback callback) {

        // With an apiHostname value H, the request goes to H/newsByID.
        String endpoint = "newsByID";
        String url = String.format("%s/" + endpoint, MyApplication.getInstance().apiHostname);

        // Same indicator rule as fetchNewsPage.
        if (context instanceof AbstractFragmentActivity) {
            ((AbstractFragmentActivity) context).setLoadingVisible(true);
        } else if (context instanceof AbstractActivity) {
            ((AbstractActivity) context).setLoading(true);
        }
        
        // Post params to be sent to the server
        final StringRequest req = new StringRequest(Request.Method.POST,
                url,
                new Response.Listener<String>() {
                    @Override
                    public void onResponse(String response) {
                        // Cleared first so that error and parse paths also hide it.
                        if (context instanceof AbstractFragmentActivity) {
                            ((AbstractFragmentActivity) context).setLoadingVisible(false);
                        } else if (context instanceof AbstractActivity) {
                            ((AbstractActivity) context).setLoading(false);
                        }
                        try {
                            JSONObject json = new JSONObject(response);
                            // Handle API error response
                            if (json.optInt("status") == 0) {
                                // Replies whose status is missing, non-numeric or 0 are reported
                                // as API errors.
                                ApiError apiError = new ApiError(context, json);
                                if (callback != null) {
                                    callback.onResult(null, apiError);
                                }
                                return;
                            }

                            // A success reply without a data object passes a null post with a null
                            // error, so callers must check both values.
                            News news = null;
                            JSONObject dataJson = json.optJSONObject("data");
                            if (dataJson != null) {
                                news = News.fromJson(dataJson);
                            }
                            if (callback != null) {
                                callback.onResult(news, null);
                            }

                        } catch (JSONException e) {
                            e.printStackTrace();
                            // Malformed JSON is reported through the callback rather than thrown.
                            ApiError apiError = new ApiError(context.getString(R.string.json_parse_error));
                            if (callback != null) {
                                callback.onResult(null, apiError);
                            }
                        }
                    }
                },
                new Response.ErrorListener() {
                    @Override
                    public void onErrorResponse(VolleyError volleyError) {
                        if (context instanceof AbstractFragmentActivity) {
                            ((AbstractFragmentActivity) context).setLoadingVisible(false);
                        } else if (context instanceof AbstractActivity) {
                            ((AbstractActivity) context).setLoading(false);
                        }
                        // Volley failures are wrapped in an ApiError and the post is null.
                        ApiError apiError = new ApiError(context, volleyError);
                        if (callback != null) {
                            callback.onResult(null, apiError);
                        }
                    }
                }
        ) {
            /** Passing some request headers  **/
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
                // The id is sent under the form key news.
                params.put("news", newsId);
                return params;
            }
        };

        // Turns off Volley's response cache for this lookup.
        req.setShouldCache(false);

        // Adding request to request queue
        MyApplication.getInstance().addToRequestQueue(req, tag);
    }

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        dest.writeInt(id);
        dest.writeString(uuid);
        dest.writeString(name);
        dest.writeString(detail);
        // A null image is written as a null marker and restored as null.
        dest.writeParcelable(image, flags);
        dest.writeString(createdAt);
        dest.writeInt(shop);
        dest.writeInt(fitImage);
        // Written last, so the Parcel constructor's readTypedList with Banner.CREATOR must also
        // come last.
        dest.writeTypedList(gallery);
    }

    /**
     * Used by the Parcel framework to rebuild News instances and typed arrays.
     */
    public static final Creator<News> CREATOR = new Creator<News>() {
        @Override
        public News createFromParcel(Parcel in) {
            return new News(in);
        }

        @Override
        public News[] newArray(int size) {
            return new News[size];
        }
    };

    /**
     * Defines callback for REST request.
     */
    public interface NewsListCallback {

        /**
         * On success data is a non-null list, possibly empty; on any failure it is null and error
         * is set.
         */
        void onResult(List<News> data, ApiError error);
    }

    /**
     * Defines callback for REST request.
     */
    public interface NewsCallback {

        /**
         * On success data may still be null when the reply had no data object; on failure data is
         * null and error is set.
         */
        void onResult(News data, ApiError error);
    }
}
