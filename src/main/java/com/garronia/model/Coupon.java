/*
 * Models a coupon and the API calls that list, look up, receive and redeem coupons. JSON replies
 * are turned into Coupon objects by fromJson and fromJsonArray. Each network method shows the
 * caller's loading indicator, queues a non-cached Volley request through MyApplication, and
 * delivers either data or an ApiError to its own callback interface. getUserCoupons, receiveCoupon
 * and useCoupon depend on the shared static ModuleResolver.currentMember: they refuse to start
 * without it, send its session token, and clear it together with the stored login when the server
 * answers with error code 3500.
 */
package com.garronia.model;

import android.content.Context;
import android.os.Parcel;
import android.os.Parcelable;
import android.util.Log;

import com.android.volley.AuthFailureError;
import com.android.volley.Request;
import com.android.volley.Response;
import com.android.volley.VolleyError;
import com.android.volley.toolbox.StringRequest;
import com.garronia.app30f680c63faeca6a0752efc356bd758bd830e164.R;
import com.garronia.application.MyApplication;
import com.garronia.model.db.LoginDao;
import com.garronia.modules.ModuleResolver;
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
 * Dates are kept as the strings the server sends and are not parsed here. status holds the
 * coupon's own "status" value, which is separate from the status field of an API reply.
 */
public class Coupon implements Parcelable {
    public int id;
    public String uuid;
    public String name;
    public String detail;
    public Image image;
    public String code;
    public int quantity;
    public int used;
    public String dateUseStart;
    public String dateUseExpire;
    public int oneTimeUse;
    public int status;
    public String message;
    /**
     * receivedDate and usedDate stay null when their JSON key is missing or JSON null. The other
     * strings become empty text in that case.
     */
    public String receivedDate;
    public String usedDate;
    public int shop;
    public int fitImage;
    public int isScanReceive;
    /**
     * Left null unless the reply carries a non-null "transaction_code".
     */
    public String transactionCode;


    public Coupon(){
    }

    /**
     * Reads in the same order writeToParcel writes. Int and string fields interleave, so a single
     * misplaced read corrupts every field after it.
     */
    public Coupon(Parcel in) {
        id = in.readInt();
        uuid = in.readString();
        name = in.readString();
        detail = in.readString();
        // Image's class loader lets the nested Image be rebuilt, and a null image written by
        // writeToParcel reads back as null.
        image = in.readParcelable(Image.class.getClassLoader());
        code = in.readString();
        quantity = in.readInt();
        used = in.readInt();
        dateUseStart = in.readString();
        dateUseExpire = in.readString();
        oneTimeUse = in.readInt();
        status = in.readInt();
        message = in.readString();
        receivedDate = in.readString();
        usedDate = in.readString();
        shop = in.readInt();
        fitImage = in.readInt();
        // transactionCode is read last, after isScanReceive, matching writeToParcel.
        isScanReceive = in.readInt();
        transactionCode = in.readString();
    }

    /**
     * Parcelable factory Android uses to recreate coupons and coupon arrays from a Parcel.
     */
    public static final Creator<Coupon> CREATOR = new Creator<Coupon>() {
        @Override
        public Coupon createFromParcel(Parcel in) {
            return new Coupon(in);
        }

        @Override
        public Coupon[] newArray(int size) {
            return new Coupon[size];
        }
    };

    /**
     * Returns null only for null input. Ints missing from the JSON default to 0 through optInt,
     * including fitImage and isScanReceive, whose 0 default is written out. Plain strings such as
     * code and message default to an empty string.
     */
    public static Coupon fromJson(JSONObject json){
        if(json == null) return null;
        Coupon coupon = new Coupon();
        coupon.id = json.optInt("id");
        coupon.uuid = json.optString("uuid");
        coupon.name = json.optString("name");
        coupon.detail = json.optString("detail");
        JSONObject imageObject = json.optJSONObject("image");
        if(imageObject != null){
            coupon.image = Image.fromJson(imageObject);
        }
        coupon.code = json.optString("code");
        coupon.quantity = json.optInt("quantity");
        coupon.used = json.optInt("used");
        coupon.dateUseStart = json.optString("date_use_start");
        coupon.dateUseExpire = json.optString("date_use_expire");
        coupon.oneTimeUse = json.optInt("one_time_use");
        coupon.status = json.optInt("status");
        coupon.message = json.optString("message");
        // isNull is checked first because optString on a JSON null would turn it into text instead
        // of leaving the field null. {"used_date": null} therefore leaves usedDate null.
        if(!json.isNull("used_date")){
            coupon.usedDate = json.optString("used_date");
        }
        if(!json.isNull("received_date")){
            coupon.receivedDate = json.optString("received_date");
        }
        coupon.shop = json.optInt("shop");
        coupon.fitImage = json.optInt("fit_image" , 0);
        coupon.isScanReceive = json.optInt("is_scan_receive" , 0);
        if(json.has("transaction_code") && !json.isNull("transaction_code")){
            coupon.transactionCode = json.optString("transaction_code");
        }
        return coupon;
    }


    /**
     * Never returns null. Array elements that are not JSON objects produce null from fromJson and
     * are dropped, so the list can be shorter than the array.
     */
    public static List<Coupon> fromJsonArray(JSONArray jsonArray){
        List<Coupon> couponList = new ArrayList<>();
        if(jsonArray == null) return couponList;
        Coupon coupon;
        JSONObject jsonObject;
        for (int i = 0; i < jsonArray.length(); i++) {
            jsonObject = jsonArray.optJSONObject(i);
            coupon = Coupon.fromJson(jsonObject);
            if(coupon != null) couponList.add(coupon);
        }

        return couponList;
    }

    /**
     * Fetches the public coupon list with GET. There is no getParams override, and the Token
     * header is the application's tokenKey, so no logged-in member is needed.
     */
    public static void getCoupons(final Context context, String tag, final CouponListCallback callback){
        final AbstractFragmentActivity abstractFragmentActivity;
        final AbstractActivity abstractActivity;
        // AbstractFragmentActivity is matched before AbstractActivity. Any other context gets no
        // loading indicator, but the request still runs.
        if(context instanceof AbstractFragmentActivity){
            abstractFragmentActivity = (AbstractFragmentActivity) context;
            abstractActivity = null;
        }else if(context instanceof AbstractActivity){
            abstractFragmentActivity = null;
            abstractActivity = (AbstractActivity) context;
        }else{
            abstractFragmentActivity = null;
            abstractActivity = null;
        }

        String path = String.format("%s/coupon", MyApplication.getInstance().apiHostname);
        int httpMethod = Request.Method.GET;

        // The loading indicator turned on here is turned off again in whichever listener Volley
        // calls, before the callback.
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
                    // A missing "status" reads as 0, so it takes the failure branch.
                    int status = json.optInt("status");
                    //status failed
                    if (status == 0) {
                        ApiError apiError;
                        apiError = new ApiError(context, json);
                        if(callback != null) callback.onResult(null, apiError);
                    } else {
                        List<Coupon> couponList;
                        JSONArray dataObj = json.optJSONArray("data");
                        // A successful reply without a "data" array gives an empty list rather
                        // than null.
                        couponList = Coupon.fromJsonArray(dataObj);
                        if(callback != null) callback.onResult(couponList, null);
                    }
                } catch (JSONException e) {
                    e.printStackTrace();
                    // Unparseable replies become an ApiError built from the json_parse_error
                    // string resource.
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
                // Reached on network failures and HTTP error responses, where the ApiError is
                // built from the VolleyError.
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
        };
        // The response cache is off, so every call reaches the server.
        getReq.setShouldCache(false);
        MyApplication.getInstance().addToRequestQueue(getReq, tag);
    }

    /**
     * On success the list is non-null but may be empty. On failure the list is null and the
     * ApiError is set.
     */
    public interface CouponListCallback{
        void onResult(List<Coupon> couponList, ApiError error);
    }


    /**
     * Posts page and status to myCoupon and returns the member's coupons. Here status is the
     * filter sent to the server.
     */
    public static void getUserCoupons(final Context context, final int status, final int page, String tag, final UserCouponListCallback callback){
        // Session-bound calls need ModuleResolver.currentMember because getHeaders reads its token.
        // Unlike the other paths, callback is called here without a null check.
        if(ModuleResolver.currentMember == null){
            // The ApiError carries MyApplication's memberErrorCode. The request is never queued
            // and no loading indicator is shown.
            ApiError apiError = new ApiError(context, MyApplication.getInstance().memberErrorCode, "Session timeout! Please re-login again");
            callback.onResult(null, apiError);
            return;
        }
        final AbstractFragmentActivity abstractFragmentActivity;
        final AbstractActivity abstractActivity;
        if(context instanceof AbstractFragmentActivity){
            abstractFragmentActivity = (AbstractFragmentActivity) context;
            abstractActivity = null;
        }else if(context instanceof AbstractActivity){
            abstractFragmentActivity = null;
            abstractActivity = (AbstractActivity) context;
        }else{
            abstractFragmentActivity = null;
            abstractActivity = null;
        }

        String path = String.format("%s/myCoupon", MyApplication.getInstance().apiHostname);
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
                    // This local shadows the status parameter. getParams still reads the
                    // parameter, so the filter that was sent is unaffected.
                    int status = json.optInt("status");
                    //status failed
                    if (status == 0) {
                        ApiError apiError;
                        apiError = new ApiError(context, json);
                        JSONObject errJson = json.optJSONObject("error");
                        int errCode = errJson.optInt("code");
                        // Error code 3500 makes the client drop the in-memory member and delete
                        // the saved login for the current shopId. The next session-bound call then
                        // fails the currentMember check before reaching the network. The ApiError
                        // is still delivered to the callback afterwards.
                        if(errCode == 3500){
                            ModuleResolver.currentMember = null;
                            MyApplication myApplication = (MyApplication) context.getApplicationContext();
                            LoginDao.deleteLogin(context, myApplication.shopId);

                        }
                        if(callback != null) callback.onResult(null, apiError);
                    } else {
                        List<Coupon> couponList;
                        JSONArray dataObj = json.optJSONArray("data");
                        couponList = Coupon.fromJsonArray(dataObj);
                        if(callback != null) callback.onResult(couponList, null);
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
                // currentMember is read again here, when Volley prepares the request, which
                // happens after the check at the top of the method.
                headers.put("Token", ModuleResolver.currentMember.sessionToken);

                return headers;
            }

            @Override
            protected Map<String, String> getParams() throws AuthFailureError {
                Map<String, String> params = new HashMap<>();
                // Both numbers travel as decimal strings, so page 2 with status 1 becomes page=2
                // and status=1.
                params.put("page",String.valueOf(page));
                params.put("status",String.valueOf(status));
                return params;
            }
        };
        getReq.setShouldCache(false);
        MyApplication.getInstance().addToRequestQueue(getReq, tag);
    }


    /**
     * Posts a coupon code to receiveCoupon for the current member and returns the resulting
     * coupon. It uses the same session guard and 3500 handling as getUserCoupons, and its guard
     * also calls the callback without a null check.
     */
    public static void receiveCoupon(final Context context, final String code, String tag, final ReceiveCouponCallback callback){
        if(ModuleResolver.currentMember == null){
            ApiError apiError = new ApiError(context, MyApplication.getInstance().memberErrorCode, "Session timeout! Please re-login again");
            callback.onResult(null, apiError);
            return;
        }
        final AbstractFragmentActivity abstractFragmentActivity;
        final AbstractActivity abstractActivity;
        if(context instanceof AbstractFragmentActivity){
            abstractFragmentActivity = (AbstractFragmentActivity) context;
            abstractActivity = null;
        }else if(context instanceof AbstractActivity){
            abstractFragmentActivity = null;
            abstractActivity = (AbstractActivity) context;
        }else{
            abstractFragmentActivity = null;
            abstractActivity = null;
        }


        String path = String.format("%s/receiveCoupon", MyApplication.getInstance().apiHostname);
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
                        JSONObject errJson = json.optJSONObject("error");
                        int errCode = errJson.optInt("code");
                        if(errCode == 3500){
                            ModuleResolver.currentMember = null;
                            MyApplication myApplication = (MyApplication) context.getApplicationContext();
                            LoginDao.deleteLogin(context, myApplication.shopId);

                        }
                        if(callback != null) callback.onResult(null, apiError);
                    } else {
                        Coupon coupon;
                        JSONObject dataObj = json.optJSONObject("data");
                        // A success reply with no "data" object yields (null, null).
                        coupon = Coupon.fromJson(dataObj);
                        if(callback != null) callback.onResult(coupon, null);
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
                headers.put("Token", ModuleResolver.currentMember.sessionToken);

                return headers;
            }

            @Override
            protected Map<String, String> getParams() throws AuthFailureError {
                Map<String, String> params = new HashMap<>();
                params.put("code",code);

                return params;
            }
        };
        getReq.setShouldCache(false);
        MyApplication.getInstance().addToRequestQueue(getReq, tag);
    }

    /**
     * On success the coupon may still be null when the reply carries no "data" object.
     */
    public interface ReceiveCouponCallback{
        void onResult(Coupon coupon, ApiError error);
    }

    public interface UserCouponListCallback{
        void onResult(List<Coupon> couponList, ApiError error);
    }



    /**
     * Looks up one coupon by id using the application's tokenKey rather than a member session. It
     * therefore works without a login and has no 3500 handling.
     */
    public static void getByIdWithCallback(final Context context, String couponId, String tag, final CouponByIdCallback callback){

        final AbstractFragmentActivity abstractFragmentActivity;
        final AbstractActivity abstractActivity;
        if(context instanceof AbstractFragmentActivity){
            abstractFragmentActivity = (AbstractFragmentActivity) context;
            abstractActivity = null;
        }else if(context instanceof AbstractActivity){
            abstractFragmentActivity = null;
            abstractActivity = (AbstractActivity) context;
        }else{
            abstractFragmentActivity = null;
            abstractActivity = null;
        }


        // Final copy captured by getParams in the anonymous request class.
        final String userCouponId = couponId;

        String path = String.format("%s/couponByID", MyApplication.getInstance().apiHostname);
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
                        Coupon coupon;
                        JSONObject dataObj = json.optJSONObject("data");
                        coupon = Coupon.fromJson(dataObj);
                        if(callback != null) callback.onResult(coupon, null);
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
                // The id is sent under the form key "coupon".
                params.put("coupon",userCouponId);

                return params;
            }
        };
        getReq.setShouldCache(false);
        MyApplication.getInstance().addToRequestQueue(getReq, tag);
    }

    public interface CouponByIdCallback{
        void onResult(Coupon coupon, ApiError error);
    }

    /**
     * Redeems a coupon by posting both the code and the coupon id. Its guard is stricter than the
     * others: it also rejects an empty sessionToken, and it null-checks the callback before
     * reporting.
     */
    public static void useCoupon(final Context context, final String code, final String couponId,
                                 String tag, final UseCouponCallback callback){
        if(ModuleResolver.currentMember == null || ModuleResolver.currentMember.sessionToken.equals("")){
            ApiError error = new ApiError(context, MyApplication.getInstance().memberErrorCode, "Invalid user session! Please re-login again.");
            if(callback != null) callback.onResult(null, error);
            return;
        }

        final AbstractFragmentActivity abstractFragmentActivity;
        final AbstractActivity abstractActivity;
        if(context instanceof AbstractFragmentActivity){
            abstractFragmentActivity = (AbstractFragmentActivity) context;
            abstractActivity = null;
        }else if(context instanceof AbstractActivity){
            abstractFragmentActivity = null;
            abstractActivity = (AbstractActivity) context;
        }else{
            abstractFragmentActivity = null;
            abstractActivity = null;
        }


        String path = String.format("%s/useCoupon", MyApplication.getInstance().apiHostname);
        int httpMethod = Request.Method.POST;

        if(abstractFragmentActivity != null){
            abstractFragmentActivity.setLoadingVisible(true);
        }else if(abstractActivity != null){
            abstractActivity.setLoading(true);
        }

        StringRequest getReq = new StringRequest(httpMethod, path, new Response.Listener<String>() {
            @Override
            public void onResponse(String response) {
                // Logs the raw reply under TAG_DEBUG_COUPON before any parsing, including replies
                // that later fail to parse.
                Log.i("TAG_DEBUG_COUPON", response);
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
                        JSONObject errJson = json.optJSONObject("error");
                        int errCode = errJson.optInt("code");
                        // Uses the same 3500 handling as getUserCoupons: the member and the stored
                        // login are cleared before the error is reported.
                        if(errCode == 3500){
                            ModuleResolver.currentMember = null;
                            MyApplication myApplication = (MyApplication) context.getApplicationContext();
                            LoginDao.deleteLogin(context, myApplication.shopId);

                        }
                        if(callback != null) callback.onResult(null, apiError);
                    } else {
                        Coupon coupon;
                        JSONObject dataObj = json.optJSONObject("data");
                        coupon = Coupon.fromJson(dataObj);
                        if(callback != null) callback.onResult(coupon, null);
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
                headers.put("Token", ModuleResolver.currentMember.sessionToken);

                return headers;
            }

            @Override
            protected Map<String, String> getParams() throws AuthFailureError {
                Map<String, String> params = new HashMap<>();
                // The code and the coupon id go into the same form body.
                params.put("code",code);
                params.put("coupon",couponId);

                return params;
            }
        };
        getReq.setShouldCache(false);
        MyApplication.getInstance().addToRequestQueue(getReq, tag);
    }


    /**
     * Receives the coupon object from the reply's "data" on success, or an ApiError otherwise.
     */
    public interface UseCouponCallback{
        void onResult(Coupon coupon, ApiError error);
    }



    /**
     * 0 means the parcel holds no file descriptors.
     */
    @Override
    public int describeContents() {
        return 0;
    }

    /**
     * Writes fields in the order the Parcel constructor reads them. image goes through
     * writeParcelable, so a null image is recorded and read back as null.
     */
    @Override
    public void writeToParcel(Parcel dest, int flags) {
        dest.writeInt(this.id);
        dest.writeString(this.uuid);
        dest.writeString(this.name);
        dest.writeString(this.detail);
        dest.writeParcelable(this.image, flags);
        dest.writeString(this.code);
        dest.writeInt(this.quantity);
        dest.writeInt(this.used);
        dest.writeString(this.dateUseStart);
        dest.writeString(this.dateUseExpire);
        dest.writeInt(this.oneTimeUse);
        dest.writeInt(this.status);
        dest.writeString(this.message);
        dest.writeString(this.receivedDate);
        dest.writeString(this.usedDate);
        dest.writeInt(this.shop);
        dest.writeInt(fitImage);
        // transactionCode is written last, which keeps this in step with the Parcel constructor.
        dest.writeInt(isScanReceive);
        dest.writeString(transactionCode);
    }
}
