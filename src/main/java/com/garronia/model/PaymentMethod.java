/*
 * Models a payment option returned by the shopping API, builds it from JSON and passes it between
 * Android components as a Parcelable. fetchPaymentMethods shows the host activity's loading
 * indicator and posts to the shopping host with the application's auth headers. When a response or
 * error arrives, it hides the indicator and hands the listener either the parsed list or an
 * ApiError. Parsing goes through fromJsonArray, which calls fromJson for each element of the data
 * array.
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
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class PaymentMethod implements Parcelable {

    /**
     * Fields are private and are filled only by fromJson or the Parcel constructor; only name,
     * image and omiseParameter have getters.
     */
    private int id;
    private String uuid;
    private String name;
    private String image;
    private int internetBankingOmise;
    private String omiseParameter;

    public PaymentMethod() {

    }

    /**
     * Must read in the same order and with the same types as writeToParcel, or later fields get
     * the wrong values.
     */
    protected PaymentMethod(Parcel in) {
        id = in.readInt();
        uuid = in.readString();
        name = in.readString();
        image = in.readString();
        internetBankingOmise = in.readInt();
        omiseParameter = in.readString();
    }

    /**
     * Absent keys become 0 or an empty string; internetBankingOmise is kept as a raw int, not
     * turned into a boolean.
     */
    public static PaymentMethod fromJson(JSONObject json) {
        if (json == null) {
            return null;
        }

        PaymentMethod item = new PaymentMethod();
        item.id = json.optInt("id");
        item.uuid = json.optString("uuid");
        item.name = json.optString("name");
        item.image = json.optString("image");
        item.internetBankingOmise = json.optInt("internet_banking_omise");
        item.omiseParameter = json.optString("omise_internet_banking_parameter");
        return item;
    }

    public static List<PaymentMethod> fromJsonArray(JSONArray json) {
        if (json == null) {
            return new ArrayList<>();
        }

        List<PaymentMethod> items = new ArrayList<PaymentMethod>();
        // The length is read once before the loop. Elements that are not objects parse to null and
        // are dropped, so indexes in the result may not match those in the array.
        for (int idx = 0, len = json.length(); idx < len; idx++) {
            PaymentMethod item = fromJson(json.optJSONObject(idx));
            if (item != null) {
                items.add(item);
            }
        }
        return items;
    }

    public static void fetchPaymentMethods(final Context context, String tag, final OnPaymentMethodsListener listener) {
        String url = String.format("%s/getAdditionalPaymentMethod", MyApplication.getInstance().apiHostnameShopping);
        // Activities derived from neither base class, and any context that is not an activity, get
        // no loading indicator but still receive the callback.
        if (context instanceof AbstractFragmentActivity) {
            ((AbstractFragmentActivity) context).setLoadingVisible(true);
        } else if (context instanceof AbstractActivity) {
            ((AbstractActivity) context).setLoading(true);
        }
        // A POST with no body parameters; only the headers carry the authorization and token
        // values.
        StringRequest request = new StringRequest(Method.POST, url, new Response.Listener<String>() {
            @Override
            public void onResponse(String response) {
                if (context instanceof AbstractFragmentActivity) {
                    ((AbstractFragmentActivity) context).setLoadingVisible(false);
                } else if (context instanceof AbstractActivity) {
                    ((AbstractActivity) context).setLoading(false);
                }

                try {
                    JSONObject json = new JSONObject(response);
                    int status = json.optInt("status");
                    // A status of 0, or no status at all, is reported as an ApiError built from
                    // the response JSON; any other value counts as success.
                    if (status == 0) {
                        ApiError error = new ApiError(context, json);
                        if (listener != null) {
                            listener.onResult(null, error);
                        }
                    } else {
                        // A missing data array gives an empty list, which reaches the listener as
                        // a success with no methods.
                        List<PaymentMethod> methods = PaymentMethod.fromJsonArray(json.optJSONArray("data"));
                        if (listener != null) {
                            listener.onResult(methods, null);
                        }
                    }
                } catch (JSONException e) {
                    e.printStackTrace();
                    // Malformed JSON is reported with the localized parse-error string from
                    // resources.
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
                    ((AbstractFragmentActivity) context).setLoadingVisible(false);
                } else if (context instanceof AbstractActivity) {
                    ((AbstractActivity) context).setLoading(false);
                }

                // Network and HTTP failures from Volley are wrapped in an ApiError, so the
                // listener sees one error type.
                ApiError apiError = new ApiError(context, error);
                if (listener != null) {
                    listener.onResult(null, apiError);
                }
            }
        }) {
            @Override
            public Map<String, String> getHeaders() {
                HashMap<String, String> map = new HashMap<String, String>();
                map.put("Authorization", MyApplication.getInstance().apiKey);
                map.put("Token", MyApplication.getInstance().tokenKey);

                return map;
            }
        };
        // Turns off Volley's cache so the list is fetched fresh on every call.
        request.setShouldCache(false);

        MyApplication.getInstance().addToRequestQueue(request, tag);
    }

    public interface OnPaymentMethodsListener {
        void onResult(List<PaymentMethod> methods, ApiError error);
    }

    public String getName() {
        return name;
    }

    public String getImage() {
        return image;
    }

    public String getOmiseParameter() { return omiseParameter; }

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        dest.writeInt(id);
        dest.writeString(uuid);
        dest.writeString(name);
        dest.writeString(image);
        dest.writeInt(internetBankingOmise);
        dest.writeString(omiseParameter);
    }

    /**
     * Lets Android rebuild PaymentMethod objects and arrays from a Parcel, using the protected
     * constructor.
     */
    public static final Creator<PaymentMethod> CREATOR = new Creator<PaymentMethod>() {
        @Override
        public PaymentMethod createFromParcel(Parcel in) {
            return new PaymentMethod(in);
        }

        @Override
        public PaymentMethod[] newArray(int size) {
            return new PaymentMethod[size];
        }
    };
}
