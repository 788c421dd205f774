/*
 * Models a contact-us category and moves it between three forms: JSON from the API, an Android
 * Parcel, and plain public fields. fromJson and fromJsonArray build instances from server replies.
 * getByUuid and getByIds post form fields to the API host held by MyApplication, show the calling
 * activity's loading indicator while the request runs, and hand either a parsed result or an
 * ApiError to a callback. The Parcel constructor and writeToParcel must keep the same field order,
 * because a Parcel is read back by position.
 */
package com.garronia.model;

import android.content.Context;
import android.os.Parcel;
import android.os.Parcelable;

import com.android.volley.AuthFailureError;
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

/**
 * Fields are public and filled directly by fromJson and the Parcel constructor, with no setters or
 * validation. An instance made by the no-argument constructor has 0 in its int fields and null in
 * its object fields.
 */
public class ContactUsCategory implements Parcelable{
    public int id;
    public String uuid;
    public String name;
    public String detail;
    public int shop;
    /**
     * image stays null when the JSON has no image object, and writeParcelable and readParcelable
     * carry that null through a Parcel.
     */
    public Image image;
    /**
     * Taken from "fit_image", and 0 when that key is absent.
     */
    public int fitImage;


    public ContactUsCategory(){

    }

    /**
     * Reads fields in exactly the order writeToParcel writes them: id, uuid, name, detail, image,
     * shop, fitImage. Moving or adding a read here without the matching write shifts every later
     * value.
     */
    public ContactUsCategory(Parcel in) {
        this.id = in.readInt();
        this.uuid = in.readString();
        this.name = in.readString();
        this.detail = in.readString();
        // Image's class loader is passed so the nested Parcelable class can be found and rebuilt.
        this.image = in.readParcelable(Image.class.getClassLoader());
        this.shop = in.readInt();
        fitImage = in.readInt();
    }

    /**
     * Required by the Parcelable contract: Android uses it to rebuild single instances and arrays
     * when a category is read back from a Parcel, for example out of an Intent or Bundle.
     */
    public static final Creator<ContactUsCategory> CREATOR = new Creator<ContactUsCategory>() {
        @Override
        public ContactUsCategory createFromParcel(Parcel in) {
            return new ContactUsCategory(in);
        }

        @Override
        public ContactUsCategory[] newArray(int size) {
            return new ContactUsCategory[size];
        }
    };

    /**
     * Returns null only for a null argument. Missing keys do not fail: optInt gives 0 and
     * optString gives an empty string, so {"id":7} yields id 7, name "" and shop 0.
     */
    public static ContactUsCategory fromJson(JSONObject json){
        if(json == null) return null;
        ContactUsCategory conCat = new ContactUsCategory();
        conCat.id = json.optInt("id");
        conCat.uuid = json.optString("uuid");
        conCat.name = json.optString("name");
        conCat.detail = json.optString("detail");
        JSONObject imageJson = json.optJSONObject("image");
        if(imageJson != null){
            conCat.image = Image.fromJson(imageJson);
        }
        conCat.shop = json.optInt("shop");
        conCat.fitImage = json.optInt("fit_image" , 0);
        return conCat;
    }


    /**
     * Never returns null, because a null array gives an empty list. Elements that are not JSON
     * objects come back from optJSONObject as null, fromJson returns null for them, and they are
     * skipped. So [{"id":1}, 5, {"id":2}] gives two categories.
     */
    public static List<ContactUsCategory> fromJsonArray(JSONArray jsonArray){
        List<ContactUsCategory> conCatList = new ArrayList<>();
        if(jsonArray == null) return conCatList;
        ContactUsCategory conCat;
        JSONObject jsonObject;
        for (int i = 0; i < jsonArray.length(); i++) {
            jsonObject = jsonArray.optJSONObject(i);
            conCat = ContactUsCategory.fromJson(jsonObject);
            if(conCat != null) conCatList.add(conCat);
        }

        return conCatList;
    }

    public interface CategoryListCallback{
        void onResult(List<ContactUsCategory> categoryList, ApiError error);
    }

    /**
     * Posts the category string to contactUsCategoryByUUID and reports one category or an
     * ApiError. The callback may be null, and every path checks it before calling.
     */
    public static void getByUuid(final Context context, final String category, String tag, final CategoryCallback callback){
        final AbstractActivity abstractActivity;
        final AbstractFragmentActivity abstractFragmentActivity;
        String path;
        // AbstractFragmentActivity is tested first, so a context that matches both kinds is driven
        // through setLoadingVisible. Any other context, such as an application context, shows no
        // loading indicator.
        if(context instanceof AbstractFragmentActivity){
            abstractActivity = null;
            abstractFragmentActivity = (AbstractFragmentActivity) context;
        }else if(context instanceof AbstractActivity){
            abstractActivity = (AbstractActivity) context;
            abstractFragmentActivity = null;
        }else{
            abstractActivity = null;
            abstractFragmentActivity = null;
        }

        path = String.format("%s/contactUsCategoryByUUID",
                MyApplication.getInstance().apiHostname);
        int httpMethod = Request.Method.POST;

        // The indicator is switched on before the request is queued. It is switched off in both
        // the response and error listeners, before the callback runs, so the UI is restored
        // whichever way the request ends.
        if(abstractFragmentActivity != null){
            abstractFragmentActivity.setLoadingVisible(true);
        }else if(abstractActivity != null){
            abstractActivity.setLoading(true);
        }

        StringRequest getReq = new StringRequest(httpMethod, path, new Response.Listener<String>() {
            @Override
            public void onResponse(String response) {
                if(abstractFragmentActivity != null){
                    abstractFragmentActivity.setLoadingVisible(false);
                }else if(abstractActivity != null){
                    abstractActivity.setLoading(false);
                }
                try {
                    JSONObject json = new JSONObject(response);
                    // optInt returns 0 when "status" is missing, so a reply without it is treated
                    // as a failure, just like an explicit 0.
                    int status = json.optInt("status");
                    //status failed
                    if (status == 0) {
                        ApiError apiError;
                        apiError = new ApiError(context, json);
                        if(callback != null) callback.onResult(null, apiError);
                    } else {
                        ContactUsCategory category;
                        // If "data" is absent or not an object, fromJson returns null and the
                        // callback receives (null, null), a success with no category.
                        JSONObject dataObj = json.optJSONObject("data");
                        category = ContactUsCategory.fromJson(dataObj);
                        if(callback != null) callback.onResult(category, null);
                    }
                } catch (JSONException e) {
                    e.printStackTrace();
                    ApiError apiError = new ApiError(context.getString(R.string.json_parse_error));
                    if(callback != null) callback.onResult(null, apiError);
                }
            }
        }, new Response.ErrorListener() {
            @Override
            public void onErrorResponse(VolleyError error) {
                if(abstractFragmentActivity != null){
                    abstractFragmentActivity.setLoadingVisible(false);
                }else if(abstractActivity != null){
                    abstractActivity.setLoading(false);
                }
                // Network failures and HTTP error responses reach this listener, and the ApiError
                // is built from the VolleyError instead of a JSON body.
                ApiError apiError = new ApiError(context, error);
                if(callback != null) callback.onResult(null, apiError);
            }
        }){
            @Override
            public Map<String, String> getHeaders() throws AuthFailureError {
                Map<String, String> headers = new HashMap<>();
                headers.put("Authorization", MyApplication.getInstance().apiKey);
                headers.put("Token", MyApplication.getInstance().tokenKey);

                return headers;
            }

            @Override
            protected Map<String, String> getParams() throws AuthFailureError {
                Map<String, String> params = new HashMap<>();
                params.put("category", category);

                return params;
            }
        };
        // Turns off Volley's response cache so each call goes to the server.
        getReq.setShouldCache(false);
        MyApplication.getInstance().addToRequestQueue(getReq, tag);
    }


    /**
     * Follows the same flow as getByUuid, but posts a list of ids and returns a list built by
     * fromJsonArray. A successful reply without a "data" array yields an empty list, not null.
     */
    public static void getByIds(final Context context, final String[] ids, String tag, final CategoryListCallback callback){
        final AbstractActivity abstractActivity;
        final AbstractFragmentActivity abstractFragmentActivity;
        String path;
        if(context instanceof AbstractFragmentActivity){
            abstractActivity = null;
            abstractFragmentActivity = (AbstractFragmentActivity) context;
        }else if(context instanceof AbstractActivity){
            abstractActivity = (AbstractActivity) context;
            abstractFragmentActivity = null;
        }else{
            abstractActivity = null;
            abstractFragmentActivity = null;
        }

        path = String.format("%s/contactUsCategoryByIDs",
                MyApplication.getInstance().apiHostname);
        int httpMethod = Request.Method.POST;

        if(abstractFragmentActivity != null){
            abstractFragmentActivity.setLoadingVisible(true);
        }else if(abstractActivity != null){
            abstractActivity.setLoading(true);
        }

        StringRequest getReq = new StringRequest(httpMethod, path, new Response.Listener<String>() {
            @Override
            public void onResponse(String response) {
                if(abstractFragmentActivity != null){
                    abstractFragmentActivity.setLoadingVisible(false);
                }else if(abstractActivity != null){
                    abstractActivity.setLoading(false);
                }
                try {
                    JSONObject json = new JSONObject(response);
                    int status = json.optInt("status");
                    //status failed
                    if (status == 0) {
                        ApiError apiError;
                        apiError = new ApiError(context, json);
                        if(callback != null) callback.onResult(null, apiError);
                    } else {
                        List<ContactUsCategory> categoryList;
                        JSONArray dataObj = json.optJSONArray("data");
                        categoryList = ContactUsCategory.fromJsonArray(dataObj);
                        if(callback != null) callback.onResult(categoryList, null);
                    }
                } catch (JSONException e) {
                    e.printStackTrace();
                    ApiError apiError = new ApiError(context.getString(R.string.json_parse_error));
                    if(callback != null) callback.onResult(null, apiError);
                }
            }
        }, new Response.ErrorListener() {
            @Override
            public void onErrorResponse(VolleyError error) {
                if(abstractFragmentActivity != null){
                    abstractFragmentActivity.setLoadingVisible(false);
                }else if(abstractActivity != null){
                    abstractActivity.setLoading(false);
                }
                ApiError apiError = new ApiError(context, error);
                if(callback != null) callback.onResult(null, apiError);
            }
        }){
            @Override
            public Map<String, String> getHeaders() throws AuthFailureError {
                Map<String, String> headers = new HashMap<>();
                headers.put("Authorization", MyApplication.getInstance().apiKey);
                headers.put("Token", MyApplication.getInstance().tokenKey);

                return headers;
            }

            @Override
            protected Map<String, String> getParams() throws AuthFailureError {
                Map<String, String> params = new HashMap<>();
                // Ids are sent as indexed form keys, so ids {"4","9"} become ids[0]=4 and
                // ids[1]=9. An empty array sends no fields at all.
                for (int i = 0, len = ids.length; i < len; i++) {
                    params.put("ids["+i+"]", ids[i]);
                }
                return params;
            }
        };
        getReq.setShouldCache(false);
        MyApplication.getInstance().addToRequestQueue(getReq, tag);
    }

    public interface CategoryCallback{
        void onResult(ContactUsCategory category, ApiError error);
    }


    @Override
    public int describeContents() {
        return 0;
    }

    /**
     * Write order must mirror the Parcel constructor exactly, and flags is passed on to the nested
     * Image.
     */
    @Override
    public void writeToParcel(Parcel dest, int flags) {
        dest.writeInt(this.id);
        dest.writeString(this.uuid);
        dest.writeString(this.name);
        dest.writeString(this.detail);
        dest.writeParcelable(this.image, flags);
        dest.writeInt(this.shop);
        dest.writeInt(fitImage);
    }
}
