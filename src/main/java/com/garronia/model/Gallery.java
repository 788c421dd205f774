/*
 * Represents one gallery item belonging to a gallery category, decoded from JSON and parcelable
 * for passing between Android components. fetchByCategory posts a category id to the gallery
 * endpoint and shows the calling activity's loading indicator while the request is pending. It
 * then unwraps the status/data envelope and returns either the decoded list or an ApiError to the
 * callback. All fields are private, and getImage is the only accessor.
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

public class Gallery implements Parcelable {
    /**
     * Receives either the decoded list with a null error, or a null list with an ApiError.
     */
    public interface GalleryListCallback {
        void onResult(List<Gallery> galleries, ApiError error);
    }
    
    private int id;
    private String uuid;
    private Image image;
    private String title;
    private String detail;
    /**
     * Read from the gallery_category key as an int; 0 when absent.
     */
    private int galleryCategory;
    /**
     * Kept as the raw JSON string; nothing here parses it.
     */
    private String modified;

    public Gallery() {
    }

    /**
     * Field order must mirror writeToParcel exactly, or later fields receive the wrong values.
     */
    public Gallery(Parcel in) {
        id = in.readInt();
        uuid = in.readString();
        image = in.readParcelable(Image.class.getClassLoader());
        title = in.readString();
        detail = in.readString();
        galleryCategory = in.readInt();
        modified = in.readString();
    }

    public static final Creator<Gallery> CREATOR = new Creator<Gallery>() {
        @Override
        public Gallery createFromParcel(Parcel in) {
            return new Gallery(in);
        }

        @Override
        public Gallery[] newArray(int size) {
            return new Gallery[size];
        }
    };

    public static Gallery fromJson(JSONObject json) {
        if(json==null) return null;

        Gallery g = new Gallery();
        g.id = json.optInt("id");
        g.uuid = json.optString("uuid");
        // The image object is passed straight to Image.fromJson, so a null argument reaches it
        // when the key is missing.
        g.image = Image.fromJson(json.optJSONObject("image"));
        g.title = json.optString("title");
        g.detail = json.optString("detail");
        g.galleryCategory = json.optInt("gallery_category");
        g.modified = json.optString("modified");
        return g;
    }

    public static List<Gallery> fromJsonArray(JSONArray jsonArray) {
        // A null array yields a new empty list, never null.
        if(jsonArray==null) return new ArrayList<Gallery>();

        List<Gallery> list = new ArrayList<>();
        for(int i = 0; i < jsonArray.length(); i++) {
            // Non-object elements decode to null and are skipped.
            Gallery g = fromJson(jsonArray.optJSONObject(i));
            if(g!=null) list.add(g);
        }
        return list;
    }

    /**
     * Posts categoryId under the key category; the result arrives asynchronously through callback,
     * which may be null. tag is handed to the queue with the request.
     */
    public static void fetchByCategory(final Context context, final String categoryId, String tag, final GalleryListCallback callback) {
        MyApplication app = MyApplication.getInstance();
        String url = String.format("%s/gallery", app.apiHostname);
        // Only the two activity base types get an indicator, and the fragment variant is checked
        // first.
        if(context instanceof AbstractFragmentActivity) {
            ((AbstractFragmentActivity) context).setLoadingVisible(true);
        } else if(context instanceof AbstractActivity) {
            ((AbstractActivity) context).setLoading(true);
        }
        StringRequest request = new StringRequest(Request.Method.POST, url, new Response.Listener<String>() {
            @Override
            public void onResponse(String response) {
                // The indicator is hidden before parsing, so it clears even if the body is
                // malformed.
                if(context instanceof AbstractFragmentActivity) {
                    ((AbstractFragmentActivity) context).setLoadingVisible(false);
                } else if(context instanceof AbstractActivity) {
                    ((AbstractActivity) context).setLoading(false);
                }
                try {

                    JSONObject jsonObject = new JSONObject(response);
                    // A missing status also reads as 0, so any envelope without a nonzero status
                    // is reported as an error.
                    int status = jsonObject.optInt("status");
                    // status 0 means the server reported an error
                    if(status==0) {
                        ApiError apiError = new ApiError(context, jsonObject);
                        if(callback!=null) callback.onResult(null, apiError);
                        return;
                    }
                    // A missing or non-array data value becomes an empty list, not null.
                    JSONArray data = jsonObject.optJSONArray("data");
                    List<Gallery> list = fromJsonArray(data);
                    if(callback!=null) callback.onResult(list, null);
                } catch (JSONException e) {
                    e.printStackTrace();
                    ApiError apiError = new ApiError(context.getString(R.string.json_parse_error));
                    if(callback!=null) callback.onResult(null, apiError);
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
                // Network failures and non-success HTTP responses arrive here instead of in
                // onResponse.
                ApiError apiError = new ApiError(context, error);
                if(callback!=null) callback.onResult(null, apiError);
            }
        }) {
            @Override
            public Map<String, String> getHeaders() {
                MyApplication app = MyApplication.getInstance();
                Map<String, String> params = new HashMap();
                params.put("Authorization", app.apiKey);
                params.put("Token", app.tokenKey);
                return params;
            }

            @Override
            protected Map<String, String> getParams() {
                Map<String, String> params = new HashMap<>();
                params.put("category", categoryId);
                return params;
            }
        };
        // Volley's cache is bypassed so every call reaches the server.
        request.setShouldCache(false);
        app.addToRequestQueue(request, tag);
    }

    public Image getImage() {
        return image;
    }

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel parcel, int i) {
        parcel.writeInt(id);
        parcel.writeString(uuid);
        parcel.writeParcelable(image, i);
        parcel.writeString(title);
        parcel.writeString(detail);
        parcel.writeInt(galleryCategory);
        parcel.writeString(modified);
    }
}
