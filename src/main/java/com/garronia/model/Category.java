/*
 * Holds one catalog category parsed from server JSON, carries it between Android components as a
 * Parcelable, and fetches categories over HTTP with Volley. fromJson maps one JSON object onto the
 * fields, listFromJson applies it to each array element, and the two fetch methods feed the
 * response's "data" member through those parsers. Each fetch shows the caller's loading indicator
 * before queuing a POST and hides it in both the success and the error listener. It then reports
 * through a callback that gets a result or an ApiError. The Parcel constructor must read fields in
 * exactly the order writeToParcel writes them.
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

public class Category implements Parcelable{

    /**
     * Filled from the JSON key "id"; 0 when the key is missing.
     */
    public int categoryId;
    public String uuid;
    public String name;
    public String detail;
    /**
     * Stays null when the JSON has no "image" object.
     */
    public Image image;
    /**
     * Read from the "item" key, and shopFlag from the "shop" key; both are 0 when absent.
     */
    public int itemFlag;
    public int shopFlag;
    public int fitImage;

    public Category(){

    }

    /**
     * Reads in the same order and with the same types as writeToParcel; if a field is added to one
     * but not the other, every later field is read from the wrong position.
     */
    public Category(Parcel in){
        categoryId = in.readInt();
        uuid = in.readString();
        name = in.readString();
        detail = in.readString();
        // Uses Image's class loader so the nested Parcelable can be rebuilt; a null written by
        // writeParcelable comes back as null.
        image = in.readParcelable(Image.class.getClassLoader());
        itemFlag = in.readInt();
        shopFlag = in.readInt();
        fitImage = in.readInt();
    }

    /**
     * Returns null for a null object. Missing int keys become 0 and missing string keys become
     * empty strings, so a partial object still yields a Category.
     */
    public static Category fromJson(JSONObject jsonObject){
        if(jsonObject == null){
            return null;
        }

        Category obj = new Category();
        obj.categoryId = jsonObject.optInt("id");
        obj.uuid = jsonObject.optString("uuid");
        obj.name = jsonObject.optString("name");
        obj.detail = jsonObject.optString("detail");

        // optJSONObject returns null when the key is absent or holds a non-object, which leaves
        // image null.
        JSONObject imageJsonObject = jsonObject.optJSONObject("image");
        if(imageJsonObject != null){
            obj.image = Image.fromJson(imageJsonObject);
        }

        obj.itemFlag = jsonObject.optInt("item");
        obj.shopFlag = jsonObject.optInt("shop");
        obj.fitImage = jsonObject.optInt("fit_image", 0);

        return obj;
    }

    /**
     * Never returns null: a null array gives an empty list. Elements that are not objects are
     * dropped, because optJSONObject yields null and fromJson then returns null; for example
     * [{...}, 5, {...}] gives two categories.
     */
    public static List<Category> listFromJson(JSONArray jsonArray){
        List<Category> categories = new ArrayList<>();

        if(jsonArray == null){
            return categories;
        }

        Category temp;
        for(int i=0; i<jsonArray.length(); i++){
            temp = fromJson(jsonArray.optJSONObject(i));
            if(temp != null){
                categories.add(temp);
            }
        }

        return categories;
    }

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        dest.writeInt(categoryId);
        dest.writeString(uuid);
        dest.writeString(name);
        dest.writeString(detail);
        // Writes the Image's class name and contents, or a null marker, which the constructor's
        // readParcelable reverses.
        dest.writeParcelable(image, flags);
        dest.writeInt(itemFlag);
        dest.writeInt(shopFlag);
        dest.writeInt(fitImage);
    }

    /**
     * The Parcelable contract needs this static CREATOR so the system can rebuild Category
     * instances and arrays from a Parcel.
     */
    public static final Creator<Category> CREATOR = new Creator<Category>() {
        @Override
        public Category createFromParcel(Parcel in) {
            return new Category(in);
        }

        @Override
        public Category[] newArray(int size) {
            return new Category[size];
        }
    };

    // api
    public interface CategoryCallback{
        /**
         * On failure category is null and apiError is set. On success apiError is null, but
         * category can still be null when the response has no "data" object.
         */
        public void onResult(Category category, ApiError apiError);
    }

    /**
     * Posts the form field "category" with the given uuid to the categoryByUUID endpoint on the
     * application's API host. The tag is passed along with the request to the application's
     * request queue. The context serves both the loading indicator and the error messages.
     */
    public static void fetchCategoryByUuid(final Context context, final String categoryUuid
            , String tag, final CategoryCallback callback){

        String url = String.format("%s/categoryByUUID"
                , MyApplication.getInstance().apiHostname);

        // Only these two activity types get an indicator, and the fragment activity is checked
        // first; any other context sends the request without one.
        if(context instanceof AbstractFragmentActivity){
            ((AbstractFragmentActivity) context).setLoadingVisible(true);
        } else if (context instanceof AbstractActivity){
            ((AbstractActivity) context).setLoading(true);
        }

        StringRequest request = new StringRequest(Request.Method.POST
                , url
                , new Response.Listener<String>() {
            @Override
            public void onResponse(String response) {

                // The indicator is hidden before parsing, so it clears even when the body is not
                // valid JSON.
                if(context instanceof AbstractFragmentActivity){
                    ((AbstractFragmentActivity) context).setLoadingVisible(false);
                } else if (context instanceof AbstractActivity){
                    ((AbstractActivity) context).setLoading(false);
                }

                try {

                    JSONObject jsonResponse = new JSONObject(response);

                    // A missing "status" also reads as 0, so a body without it is treated as an
                    // error. The ApiError is built from the whole response object.
                    if(jsonResponse.optInt("status") == 0){
                        ApiError apiError = new ApiError(context, jsonResponse);
                        if(callback != null){
                            callback.onResult(null, apiError);
                        }
                    } else {

                        // A missing or non-object "data" makes fromJson return null, and the
                        // callback then gets a null category with no error.
                        Category obj = Category.fromJson(jsonResponse.optJSONObject("data"));

                        if(callback != null){
                            callback.onResult(obj, null);
                        }
                    }
                } catch (JSONException e) {
                    e.printStackTrace();
                    // Only new JSONObject(response) throws here; the error text comes from the
                    // json_parse_error string resource.
                    ApiError apiError = new ApiError(context.getString(R.string.json_parse_error));
                    if(callback != null){
                        callback.onResult(null, apiError);
                    }
                }
            }
        }, new Response.ErrorListener() {
            @Override
            public void onErrorResponse(VolleyError error) {

                if(context instanceof AbstractFragmentActivity){
                    ((AbstractFragmentActivity) context).setLoadingVisible(false);
                } else if (context instanceof AbstractActivity){
                    ((AbstractActivity) context).setLoading(false);
                }

                // Covers Volley-level failures such as no connection, timeouts or non-2xx HTTP
                // responses, which never reach onResponse.
                ApiError apiError = new ApiError(context, error);
                if(callback != null){
                    callback.onResult(null, apiError);
                }
            }
        }){
            @Override
            public Map<String, String> getHeaders() {
                // Built each time Volley asks for headers, so the current apiKey and tokenKey
                // values are read when the request is sent.
                HashMap<String, String> headers = new HashMap<>();
                headers.put("Authorization", MyApplication.getInstance().apiKey);
                headers.put("Token", MyApplication.getInstance().tokenKey);
                return headers;
            }

            @Override
            protected Map<String, String> getParams() {
                // Volley encodes this map as the form body of the POST.
                Map<String, String> params = new HashMap<>();
                params.put("category", categoryUuid);
                return params;
            }
        };

        // Keeps Volley from storing the response in its cache.
        request.setShouldCache(false);
        MyApplication.getInstance().addToRequestQueue(request, tag);
    }

    // api
    public interface CategoryListCallback{
        /**
         * On success categoryList is non-null (empty when "data" is missing or not an array) and
         * apiError is null; on failure the list is null.
         */
        public void onResult(List<Category> categoryList, ApiError apiError);
    }

    /**
     * Posts a list of category ids to the categoryByIDs endpoint and returns the parsed array.
     * Loading, error and header handling follow fetchCategoryByUuid.
     */
    public static void fetchCategoriesByIds(final Context context, final String[] ids, String tag
            , final CategoryListCallback callback){

        String url = String.format("%s/categoryByIDs"
                , MyApplication.getInstance().apiHostname);

        if(context instanceof AbstractFragmentActivity){
            ((AbstractFragmentActivity) context).setLoadingVisible(true);
        } else if (context instanceof AbstractActivity){
            ((AbstractActivity) context).setLoading(true);
        }

        StringRequest request = new StringRequest(Request.Method.POST
                , url
                , new Response.Listener<String>() {
            @Override
            public void onResponse(String response) {

                if(context instanceof AbstractFragmentActivity){
                    ((AbstractFragmentActivity) context).setLoadingVisible(false);
                } else if (context instanceof AbstractActivity){
                    ((AbstractActivity) context).setLoading(false);
                }

                try {

                    JSONObject jsonResponse = new JSONObject(response);

                    if(jsonResponse.optInt("status") == 0){
                        ApiError apiError = new ApiError(context, jsonResponse);
                        if(callback != null){
                            callback.onResult(null, apiError);
                        }
                    } else {

                        // listFromJson turns a missing "data" array into an empty list, never
                        // null.
                        List<Category> categories = Category.listFromJson(jsonResponse.optJSONArray("data"));

                        if(callback != null){
                            callback.onResult(categories, null);
                        }
                    }
                } catch (JSONException e) {
                    e.printStackTrace();
                    ApiError apiError = new ApiError(context.getString(R.string.json_parse_error));
                    if(callback != null){
                        callback.onResult(null, apiError);
                    }
                }
            }
        }, new Response.ErrorListener() {
            @Override
            public void onErrorResponse(VolleyError error) {

                if(context instanceof AbstractFragmentActivity){
                    ((AbstractFragmentActivity) context).setLoadingVisible(false);
                } else if (context instanceof AbstractActivity){
                    ((AbstractActivity) context).setLoading(false);
                }

                ApiError apiError = new ApiError(context, error);
                if(callback != null){
                    callback.onResult(null, apiError);
                }
            }
        }){
            @Override
            public Map<String, String> getHeaders() {
                HashMap<String, String> headers = new HashMap<>();
                headers.put("Authorization", MyApplication.getInstance().apiKey);
                headers.put("Token", MyApplication.getInstance().tokenKey);
                return headers;
            }

            @Override
            protected Map<String, String> getParams() {
                // Each id becomes an indexed form key: ids {"4", "9"} produce ids[0]=4 and
                // ids[1]=9, and an empty array sends no fields.
                Map map = new HashMap();
                int length = ids.length;
                for(int i=0; i<length; i++){
                    map.put("ids[" + i + "]", ids[i]);
                }
                return map;
            }
        };

        // As in fetchCategoryByUuid, the response is not cached and goes to the shared queue under
        // the caller's tag.
        request.setShouldCache(false);
        MyApplication.getInstance().addToRequestQueue(request, tag);
    }
}
