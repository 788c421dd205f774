/*
 * Represents a quotation with its totals, shipping fields and attention contact, parsed from JSON
 * and passed between components as a Parcelable. Two fetch methods call the shopping API host.
 * fetchQuotationDetail posts a quotation id and returns the quotation, its items and an optional
 * shipping promotion, while fetchQuotationList GETs the list. Both need
 * ModuleResolver.currentMember set before they are called: without it they return a session error
 * at once, and with it they send its sessionToken as the Token header. The loading indicator is
 * shown before queuing and hidden in each listener, and the Parcel constructor mirrors
 * writeToParcel field for field.
 */
package com.garronia.model;

import android.content.Context;
import android.os.Parcel;
import android.os.Parcelable;
import android.util.Log;

import com.android.volley.Request;
import com.android.volley.Response;
import com.android.volley.VolleyError;
import com.android.volley.toolbox.StringRequest;
import com.garronia.app.R;
import com.garronia.application.MyApplication;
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

public class Quotation implements Parcelable{

    public String userName;
    public String userLastname;
    public int quotationId;
    public String uuid;
    public String quotationPrefix;
    public int quotationNumber;
    /**
     * Stays 0 when "user" is absent or JSON null.
     */
    public int userId;
    public String created;
    public String updated;
    /**
     * Stays 0 when "shipping_method" is absent or JSON null.
     */
    public int shippingMethod;
    public int totalQuantity;
    /**
     * The only floating-point total; it is NaN rather than 0 when "total_price" is missing.
     */
    public double totalPrice;
    public int totalWeight;
    public int shippingCost;
    public int shop;
    public int status;
    /**
     * Left null, not a string, when "channel" is absent or JSON null.
     */
    public String channel;

    public String attentionName;
    public String attentionTaxId;
    public String attentionEmail;
    public String attentionTelephone;
    public String attentionAddress;
    public String name;

    public Quotation(){

    }

    /**
     * Used by CREATOR. It reads the 23 fields in the exact order writeToParcel writes them, so the
     * two must change together.
     */
    protected Quotation(Parcel in) {
        userName = in.readString();
        userLastname = in.readString();
        quotationId = in.readInt();
        uuid = in.readString();
        quotationPrefix = in.readString();
        quotationNumber = in.readInt();
        userId = in.readInt();
        created = in.readString();
        updated = in.readString();
        shippingMethod = in.readInt();
        totalQuantity = in.readInt();
        totalPrice = in.readDouble();
        totalWeight = in.readInt();
        shippingCost = in.readInt();
        shop = in.readInt();
        status = in.readInt();
        channel = in.readString();
        attentionName = in.readString();
        attentionTaxId = in.readString();
        attentionEmail = in.readString();
        attentionTelephone = in.readString();
        attentionAddress = in.readString();
        name = in.readString();
    }

    /**
     * Returns null for a null object; otherwise it copies each key, with missing ints becoming 0
     * and missing strings becoming empty strings.
     */
    public static Quotation fromJson(JSONObject jsonObject){

        if(jsonObject == null){
            return null;
        }

        Quotation obj = new Quotation();
        obj.quotationPrefix = jsonObject.optString("q_prefix");
        obj.userName = jsonObject.optString("user_name");
        obj.userLastname = jsonObject.optString("user_lastname");
        obj.quotationId = jsonObject.optInt("id");
        obj.uuid = jsonObject.optString("uuid");
        obj.quotationNumber = jsonObject.optInt("q_number");

        // isNull is true both for an absent key and for JSON null, and in either case userId keeps
        // its default of 0.
        if(!jsonObject.isNull("user")) {
            obj.userId = jsonObject.optInt("user");
        }
        obj.created = jsonObject.optString("created");
        obj.updated = jsonObject.optString("updated");

        if(!jsonObject.isNull("shipping_method")) {
            obj.shippingMethod = jsonObject.optInt("shipping_method");
        }
        obj.totalQuantity = jsonObject.optInt("total_quantity");
        // optDouble falls back to NaN, so a quotation without "total_price" carries NaN, and any
        // arithmetic on it also gives NaN.
        obj.totalPrice = jsonObject.optDouble("total_price");
        obj.totalWeight = jsonObject.optInt("total_weight");
        obj.shippingCost = jsonObject.optInt("shipping_cost");
        obj.shop = jsonObject.optInt("shop");
        obj.status = jsonObject.optInt("status");
        // The guard keeps channel null when the server sends nothing usable.
        if(!jsonObject.isNull("channel")) {
            obj.channel = jsonObject.optString("channel");
        }

        obj.attentionName = jsonObject.optString("attention_name");
        obj.attentionTaxId = jsonObject.optString("attention_tax_id");
        obj.attentionAddress = jsonObject.optString("attention_address");
        obj.attentionEmail = jsonObject.optString("attention_email");
        obj.attentionTelephone = jsonObject.optString("attention_telephone");

        obj.name = jsonObject.optString("name");

        return obj;
    }

    /**
     * A null array gives an empty list. Non-object elements make fromJson return null and are
     * skipped.
     */
    public static List<Quotation> listFromJson(JSONArray jsonArray){

        if(jsonArray == null){
            return new ArrayList<>();
        }

        List<Quotation> quotations = new ArrayList<>();
        Quotation temp;

        for(int i=0; i<jsonArray.length(); i++){
            temp = Quotation.fromJson(jsonArray.optJSONObject(i));
            if(temp != null){
                quotations.add(temp);
            }
        }

        return quotations;
    }

    public interface QuotationDetailCallback {
        /**
         * On success apiError is null, quotationItemList is non-null, and promotion is null when
         * the response has no shipping object; on any failure the first three arguments are null.
         */
        public void onResult(Quotation quotation, List<QuotationItem> quotationItemList, Promotion promotion, ApiError apiError);
    }

    /**
     * Posts quotation_id to getQuotationDetail. Without a logged-in member it calls the callback
     * synchronously with an ApiError built from memberErrorCode and returns before showing any
     * loading indicator or queuing anything.
     */
    public static void fetchQuotationDetail(final Context context, final String quotationId, final String tag, final QuotationDetailCallback callback){

        if(ModuleResolver.currentMember == null){
            callback.onResult(null, null, null, new ApiError(context, MyApplication.getInstance().memberErrorCode, "Session timeout! Please re-login again"));
            return;
        }

        String url = String.format("%s/getQuotationDetail"
                , MyApplication.getInstance().apiHostnameShopping);

        // Only AbstractFragmentActivity and AbstractActivity contexts show a loading indicator.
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

                // Writes the raw response body to the Android log at info level before parsing.
                Log.i("TAG_DEBUG_RESPONSE", response);

                if(context instanceof AbstractFragmentActivity){
                    ((AbstractFragmentActivity) context).setLoadingVisible(false);
                } else if (context instanceof AbstractActivity){
                    ((AbstractActivity) context).setLoading(false);
                }

                try {

                    JSONObject jsonResponse = new JSONObject(response);

                    // A missing "status" also reads as 0 and is reported as a server error.
                    if(jsonResponse.optInt("status") == 0){
                        ApiError apiError = new ApiError(context, jsonResponse);
                        if(callback != null){
                            callback.onResult(null, null, null, apiError);
                        }
                    } else {

                        // The quotation fields and the items sit side by side in the same "data"
                        // object, which is read twice: once for the quotation and once for its
                        // items and shipping.
                        Quotation obj = Quotation.fromJson(jsonResponse.optJSONObject("data"));

                        JSONObject data = jsonResponse.optJSONObject("data");
                        // A missing "items" array becomes an empty list.
                        List<QuotationItem> quotationItemList = QuotationItem.listFromJson(data.optJSONArray("items"));

                        // The promotion is parsed only when "shipping" is present and not JSON
                        // null; otherwise the callback gets a null promotion.
                        if(!data.isNull("shipping")) {
                            Promotion promotion = Promotion.fromJson(data.optJSONObject("shipping"));
                            if(callback != null){
                                callback.onResult(obj, quotationItemList, promotion, null);
                            }
                        } else {
                            if(callback != null){
                                callback.onResult(obj, quotationItemList, null, null);
                            }
                        }
                    }
                } catch (JSONException e) {
                    e.printStackTrace();
                    // Reached when the body or a required structure is not valid JSON; the message
                    // comes from the json_parse_error resource.
                    ApiError apiError = new ApiError(context.getString(R.string.json_parse_error));
                    if(callback != null){
                        callback.onResult(null, null, null, apiError);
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

                // Network and HTTP failures produce an ApiError from the VolleyError, with all
                // three results null.
                ApiError apiError = new ApiError(context, error);
                if(callback != null){
                    callback.onResult(null, null, null, apiError);
                }
            }
        }){
            @Override
            public Map<String, String> getHeaders() {
                // The headers are built when Volley sends the request, so they use whatever
                // currentMember holds at that moment, not at enqueue time.
                HashMap<String, String> headers = new HashMap<>();
                headers.put("Authorization", MyApplication.getInstance().apiKey);
                headers.put("Token", ModuleResolver.currentMember.sessionToken);
                return headers;
            }

            @Override
            protected Map<String, String> getParams() {
                // Volley sends this as the form-encoded POST body.
                Map<String, String> params = new HashMap<>();
                params.put("quotation_id", quotationId);
                return params;
            }
        };

        // The response is not cached, so each call fetches fresh data.
        request.setShouldCache(false);
        MyApplication.getInstance().addToRequestQueue(request, tag);
    }

    public interface QuotationListCallback {
        /**
         * On success quotationList is non-null (empty when "data" is missing or not an array); on
         * failure it is null.
         */
        public void onResult(List<Quotation> quotationList, ApiError apiError);
    }

    /**
     * GETs getQuotationList with only the Authorization and Token headers. The session check,
     * loading indicator and error paths match fetchQuotationDetail.
     */
    public static void fetchQuotationList(final Context context, final String tag, final QuotationListCallback callback){

        if(ModuleResolver.currentMember == null){
            callback.onResult(null, new ApiError(context, MyApplication.getInstance().memberErrorCode, "Session timeout! Please re-login again"));
            return;
        }

        String url = String.format("%s/getQuotationList"
                , MyApplication.getInstance().apiHostnameShopping);

        if(context instanceof AbstractFragmentActivity){
            ((AbstractFragmentActivity) context).setLoadingVisible(true);
        } else if (context instanceof AbstractActivity){
            ((AbstractActivity) context).setLoading(true);
        }

        // No getParams override is needed, since a GET carries no form body here and the member is
        // identified only by the Token header.
        StringRequest request = new StringRequest(Request.Method.GET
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

                        // listFromJson turns a missing "data" array into an empty list.
                        List<Quotation> quotationList = Quotation.listFromJson(jsonResponse.optJSONArray("data"));

                        if(callback != null){
                            callback.onResult(quotationList, null);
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
                // The member's sessionToken is used in place of the application tokenKey that the
                // category requests send.
                headers.put("Token", ModuleResolver.currentMember.sessionToken);
                return headers;
            }
        };

        // As in the detail request, the result is not cached and is queued under the caller's tag.
        request.setShouldCache(false);
        MyApplication.getInstance().addToRequestQueue(request, tag);
    }

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        dest.writeString(userName);
        dest.writeString(userLastname);
        dest.writeInt(quotationId);
        dest.writeString(uuid);
        dest.writeString(quotationPrefix);
        dest.writeInt(quotationNumber);
        dest.writeInt(userId);
        dest.writeString(created);
        dest.writeString(updated);
        dest.writeInt(shippingMethod);
        dest.writeInt(totalQuantity);
        dest.writeDouble(totalPrice);
        dest.writeInt(totalWeight);
        dest.writeInt(shippingCost);
        dest.writeInt(shop);
        dest.writeInt(status);
        dest.writeString(channel);
        dest.writeString(attentionName);
        dest.writeString(attentionTaxId);
        dest.writeString(attentionEmail);
        dest.writeString(attentionTelephone);
        dest.writeString(attentionAddress);
        dest.writeString(name);
    }

    /**
     * Required by Parcelable so the system can recreate Quotation objects and arrays from a
     * Parcel.
     */
    public static final Creator<Quotation> CREATOR = new Creator<Quotation>() {
        @Override
        public Quotation createFromParcel(Parcel in) {
            return new Quotation(in);
        }

        @Override
        public Quotation[] newArray(int size) {
            return new Quotation[size];
        }
    };
}
