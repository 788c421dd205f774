/*
 * Models a gallery category (ids, name, detail, image, ordering value, status and an image-fit
 * flag), decoded from JSON and parcelable between Android components. fetchByUuid loads one
 * category and fetchByIds loads several by POSTing to the API host through the application's
 * request queue. Both show the calling activity's loading indicator while the request is pending
 * and hide it in both outcomes. Both then unwrap a status/data envelope and pass the result or an
 * ApiError to a callback. Apart from the uuid, fields are only set by fromJson and the Parcel
 * constructor.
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

public class GalleryCategory implements Parcelable {
    /**
     * Receives either the decoded list with a null error, or a null list with an ApiError.
     */
    public interface GalleryCategoryListCallback {
        void onResult(List<GalleryCategory> galleryCategories, ApiError error);
    }

    /**
     * Receives either the parsed category with a null error, or null with an ApiError; a success
     * envelope without a data object yields null for both.
     */
    public interface GalleryCategoryCallback {
        void onResult(GalleryCategory galleryCategory, ApiError error);
    }

    private int id;
    private String uuid;
    private String name;
    private String detail;
    private Image image;
    private int seq;
    /**
     * This is the category's own status from JSON, separate from the response envelope's status
     * that the fetch methods check.
     */
    private int status;
    /**
     * Read from fit_image; 0 when the server omits it.
     */
    private int fitImage;


    public GalleryCategory() {
    }

    /**
     * Field order must mirror writeToParcel exactly, with fitImage read last.
     */
    public GalleryCategory(Parcel in) {
        id = in.readInt();
        uuid = in.readString();
        name = in.readString();
        detail = in.readString();
        image = in.readParcelable(Image.class.getClassLoader());
        seq = in.readInt();
        status = in.readInt();
        fitImage=in.readInt();
    }

    public static final Creator<GalleryCategory> CREATOR = new Creator<GalleryCategory>() {
        @Override
        public GalleryCategory createFromParcel(Parcel in) {
            return new GalleryCategory(in);
        }

        @Override
        public GalleryCategory[] newArray(int size) {
            return new GalleryCategory[size];
        }
    };

    public static GalleryCategory fromJson(JSONObject json) {
        if(json==null) return null;

        GalleryCategory galleryCategory = new GalleryCategory();
        galleryCategory.id = json.optInt("id");
        galleryCategory.uuid = json.optString("uuid");
        galleryCategory.name = json.optString("name");
        galleryCategory.detail = json.optString("detail");
        // The image object is passed straight to Image.fromJson, so a null argument reaches it
        // when the key is missing.
        galleryCategory.image = Image.fromJson(json.optJSONObject("image"));
        galleryCategory.seq = json.optInt("seq");
        galleryCategory.status = json.optInt("status");
        galleryCategory.fitImage=json.optInt("fit_image");
        return galleryCategory;
    }

    public static List<GalleryCategory> fromJsonArray(JSONArray jsonArray) {
        // A null array yields a new empty list, never null.
        if(jsonArray==null) return new ArrayList<GalleryCategory>();

        List<GalleryCategory> list = new ArrayList<GalleryCategory>();
        for(int i = 0; i < jsonArray.length(); i++) {
            // Non-object elements decode to null and are skipped, so the list can be shorter than
            // the array.
            GalleryCategory galleryCategory = fromJson(jsonArray.optJSONObject(i));
            if(galleryCategory!=null) list.add(galleryCategory);
        }
        return list;
    }

    /**
     * Posts to the galleryCategoryByUUID endpoint; the uuid travels under the parameter name
     * category. The result arrives asynchronously through callback, which may be null.
     */
    public static void fetchByUuid(final Context context, final String uuid, String tag, final GalleryCategoryCallback callback) {
        MyApplication app = MyApplication.getInstance();

        String url = String.format("%s/galleryCategoryByUUID", app.apiHostname);
        // Only the two activity base types get an indicator; any other Context shows none.
        if(context instanceof AbstractFragmentActivity) {
            ((AbstractFragmentActivity) context).setLoadingVisible(true);
        } else if(context instanceof AbstractActivity) {
            ((AbstractActivity) context).setLoading(true);
        }
        StringRequest request = new StringRequest(Request.Method.POST, url, new Response.Listener<String>() {
            @Override
            public void onResponse(String response) {
                // The indicator is hidden before parsing so it clears even when the body is not
                // JSON.
                if(context instanceof AbstractFragmentActivity) {
                    ((AbstractFragmentActivity) context).setLoadingVisible(false);
                } else if(context instanceof AbstractActivity) {
                    ((AbstractActivity) context).setLoading(false);
                }
                try {
                    JSONObject jsonObject = new JSONObject(response);
                    // This local status is the envelope flag, not the category's field; a missing
                    // key reads as 0 and is treated as an error.
                    int status = jsonObject.optInt("status");
                    // status 0 means the server reported an error
                    if(status==0) {
                        ApiError error = new ApiError(context, jsonObject);
                        if(callback!=null) callback.onResult(null, error);
                        return;
                    }
                    // When data is missing, fromJson receives null and the callback gets a null
                    // model with no error.
                    JSONObject data = jsonObject.optJSONObject("data");

                    GalleryCategory model = fromJson(data);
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
                // Timeouts, connection failures and non-success HTTP codes arrive here instead of
                // in onResponse.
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
                // Volley form-encodes this map as the POST body.
                Map<String, String> params = new HashMap<>();
                params.put("category", uuid);
                return params;
            }
        };

        // Volley's response cache is bypassed so every call reaches the server.
        request.setShouldCache(false);
        app.addToRequestQueue(request, tag);
    }

    /**
     * Follows the same flow as fetchByUuid, but posts to the galleryCategoryByIDs endpoint and
     * returns a list.
     */
    public static void fetchByIds(final Context context, final String[] ids, String tag, final GalleryCategoryListCallback callback) {
        MyApplication app = MyApplication.getInstance();

        String url = String.format("%s/galleryCategoryByIDs", app.apiHostname);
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
                    // A missing or non-array data value becomes an empty list through
                    // fromJsonArray.
                    JSONArray data = jsonObject.optJSONArray("data");

                    List<GalleryCategory> list = fromJsonArray(data);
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
                // Ids are sent as indexed keys: {"3","5"} becomes ids[0]=3 and ids[1]=5; an empty
                // array sends no parameters.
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

    public String getUuid() {
        return uuid;
    }

    /**
     * This is the only setter; the other fields change only through fromJson and the Parcel
     * constructor.
     */
    public void setUuid(String uuid) {
        this.uuid = uuid;
    }

    public String getName() {
        return name;
    }

    public String getDetail() {
        return detail;
    }

    public Image getImage() {
        return image;
    }

    @Override
    public int describeContents() {
        return 0;
    }

    /**
     * Returns the raw fit_image value, which is 0 when the server omitted it.
     */
    public int getFitImage() {
        return fitImage;
    }

    @Override
    public void writeToParcel(Parcel parcel, int i) {
        parcel.writeInt(id);
        parcel.writeString(uuid);
        parcel.writeString(name);
        parcel.writeString(detail);
        parcel.writeParcelable(image, i);
        parcel.writeInt(seq);
        parcel.writeInt(status);
        parcel.writeInt(fitImage);
    }
}
