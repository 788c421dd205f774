/*
 * Models one bank account used for shopping payments. An account is built from server JSON, passed
 * between Android components as a Parcelable, and fetched in bulk from the shopping API.
 * fetchShoppingBanks sends an uncached GET with Authorization and Token headers and shows the
 * caller's progress indicator while it waits. On success it turns the response's data array into
 * accounts through listFromJson and fromJson. The Parcel constructor and writeToParcel must handle
 * the same fields in the same order.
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
import com.garronia.manager.LoginManagerUserPasswordActivity;
import com.garronia.single_theme.AbstractActivity;
import com.garronia.single_theme.AbstractFragmentActivity;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class BankAccount implements Parcelable {
    public String bankName;
    public int bankId;
    public String uuid;
    public String branch;
    public String accountName;
    public String accountNumber;
    public int bankCode;
    public int shopId;
    public String bankImage;

    public BankAccount() {

    }

    /**
     * Reads fields in exactly the order writeToParcel writes them. Adding, removing or reordering
     * a field on only one side would scramble every value after it.
     */
    public BankAccount(Parcel in) {
        bankName = in.readString();
        bankId = in.readInt();
        uuid = in.readString();
        branch = in.readString();
        accountName = in.readString();
        accountNumber = in.readString();
        bankCode = in.readInt();
        shopId = in.readInt();
        bankImage = in.readString();
    }

    /**
     * Android uses this to rebuild accounts, and arrays of them, from a Parcel.
     */
    public static final Creator<BankAccount> CREATOR = new Creator<BankAccount>() {
        @Override
        public BankAccount createFromParcel(Parcel in) {
            return new BankAccount(in);
        }

        @Override
        public BankAccount[] newArray(int size) {
            return new BankAccount[size];
        }
    };

    /**
     * Returns null for null input. Server keys map as "id" to bankId, "name" to accountName,
     * "number" to accountNumber, "bank" to bankCode and "shop" to shopId. Absent numbers become 0
     * and absent strings become "".
     */
    public static BankAccount fromJson(JSONObject json) {
        if (json == null) {
            return null;
        }
        BankAccount account = new BankAccount();
        account.bankName = json.optString("bank_name");
        account.bankId = json.optInt("id");
        account.uuid = json.optString("uuid");
        account.branch = json.optString("branch");
        account.accountName = json.optString("name");
        account.accountNumber = json.optString("number");
        account.bankCode = json.optInt("bank");
        account.shopId = json.optInt("shop");
        account.bankImage = json.optString("bank_image");

        return account;
    }

    /**
     * Never returns null: a null array yields an empty list.
     */
    public static List<BankAccount> listFromJson(JSONArray jsonArray) {
        List<BankAccount> bankAccounts = new ArrayList<>();

        if (jsonArray == null) {
            return bankAccounts ;
        }

        int count = jsonArray.length();
        // Entries that are not JSON objects give null from optJSONObject, which fromJson passes
        // through and the loop skips. For example, [object, "x", object] yields two accounts.
        for (int i=0; i<count; i++) {
            BankAccount bankAccount = BankAccount.fromJson(jsonArray.optJSONObject(i));
            if (bankAccount != null) {
                bankAccounts.add(bankAccount);
            }
        }

        return bankAccounts ;
    }

    public interface BankAccountsCallback {
        void onResult(List<BankAccount> bankAccounts, ApiError error);
    }

    /**
     * Calls getShoppingBank on apiHostnameShopping instead of the config API host. Results and
     * errors reach the callback with the same rules as AppConfig2's fetches.
     */
    public static void fetchShoppingBanks(final Context context, final String tag, final BankAccountsCallback callback) {
        MyApplication gApp = MyApplication.getInstance();
        String url = String.format("%s/getShoppingBank", gApp.apiHostnameShopping);
        if (context instanceof AbstractFragmentActivity) {
            ((AbstractFragmentActivity) context).setLoadingVisible(true);
        }
        else if (context instanceof AbstractActivity) {
            ((AbstractActivity) context).setLoading(true);
        }
        else if (context instanceof LoginManagerUserPasswordActivity) {
            ((LoginManagerUserPasswordActivity) context).toggleProgress(true);
        }
        StringRequest jsObjRequest = new StringRequest(Request.Method.GET, url, new Response.Listener<String>() {
            @Override
            public void onResponse(String response) {
                if (context instanceof AbstractFragmentActivity) {
                    ((AbstractFragmentActivity) context).setLoadingVisible(false);
                }
                else if (context instanceof AbstractActivity) {
                    ((AbstractActivity) context).setLoading(false);
                }
                else if (context instanceof LoginManagerUserPasswordActivity) {
                    ((LoginManagerUserPasswordActivity) context).toggleProgress(false);
                }

                try {
                    JSONObject json = new JSONObject(response);
                    int status = json.optInt("status");
                    if (status == 0) {
                        ApiError error = new ApiError(context, json);
                        if (callback != null) {
                            callback.onResult(null, error);
                        }
                    }
                    else {
                        // A missing "data" array gives the callback an empty list, not null.
                        List<BankAccount> resultConfig = BankAccount.listFromJson(json.optJSONArray("data"));
                        if (callback != null) {
                            callback.onResult(resultConfig, null);
                        }
                    }

                }
                catch (JSONException exp) {
                    exp.printStackTrace();
                    ApiError error = new ApiError(context.getString(R.string.json_parse_error));
                    if (callback != null) {
                        callback.onResult(null, error);
                    }
                }
            }
        }, new Response.ErrorListener() {
            @Override
            public void onErrorResponse(VolleyError error) {
                if (context instanceof AbstractFragmentActivity) {
                    ((AbstractFragmentActivity) context).setLoadingVisible(false);
                }
                else if (context instanceof AbstractActivity) {
                    ((AbstractActivity) context).setLoading(false);
                }
                else if (context instanceof LoginManagerUserPasswordActivity) {
                    ((LoginManagerUserPasswordActivity) context).toggleProgress(false);
                }
                ApiError apiError = new ApiError(context, error);
                if (callback != null) {
                    callback.onResult(null, apiError);
                }
            }
        }) {
            @Override
            public Map<String, String> getHeaders() {
                HashMap<String, String> params = new HashMap<String, String>();
                MyApplication gApp = MyApplication.getInstance();
                params.put("Authorization", gApp.apiKey);
                params.put("Token", gApp.tokenKey);
                return params;
            }
        };

        jsObjRequest.setShouldCache(false);
        // The request is queued under the caller's tag.
        MyApplication.getInstance().addToRequestQueue(jsObjRequest, tag);
    }

    @Override
    public int describeContents() {
        // Returns 0 because the parcel holds only strings and ints, with no file descriptors.
        return 0;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        dest.writeString(bankName);
        dest.writeInt(bankId);
        dest.writeString(uuid);
        dest.writeString(branch);
        dest.writeString(accountName);
        dest.writeString(accountNumber);
        dest.writeInt(bankCode);
        dest.writeInt(shopId);
        dest.writeString(bankImage);
    }
}
