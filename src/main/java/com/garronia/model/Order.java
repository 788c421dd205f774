/*
 * Holds one order's data, filled from the shopping API's JSON and passed between Android
 * components as a Parcelable, together with static calls that list, load, reorder, pay for and
 * cancel orders. Every network method follows one sequence: check for a signed-in member (all
 * except fetchHowToPayment), switch on the calling screen's loading indicator, queue an uncached
 * Volley StringRequest with Authorization and Token headers, then on reply switch the indicator
 * off, read the integer "status" and give the callback either parsed data or an ApiError. A status
 * of 0, a missing status, unparseable JSON and transport failures all reach the callback as an
 * ApiError. Host, keys and device id come from MyApplication, and the member and its session token
 * come from the static ModuleResolver.currentMember.
 */
package com.garronia.model;

import android.content.Context;
import android.os.Parcel;
import android.os.Parcelable;
import android.util.Log;

import com.android.volley.Response;
import com.android.volley.VolleyError;
import com.android.volley.toolbox.StringRequest;
import com.garronia.app30f680c63faeca6a0752efc356bd758bd830e164.R;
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

/**
 * Plain public fields with no validation; fromJson fills them from the API, and the Parcel
 * constructor and writeToParcel copy them in a fixed order.
 */
public class Order implements Parcelable {

    /**
     * String fields read with optString become "" when their key is missing, except channel,
     * trackingCode and shippingMessage, which stay null in that case.
     */
    public String userName;
    public String userLastname;
    public int orderId;
    public String uuid;
    public int orderNumber;
    /**
     * Stays 0 when the JSON "user" value is null or absent, so 0 here means the order came without
     * a user id.
     */
    public int userId;
    public String created;
    public String updated;
    /**
     * Like userAddressId below, this stays 0 when the JSON value is null, because fromJson only
     * assigns it behind an isNull check.
     */
    public int shippingMethod;
    public int userAddressId;
    public int totalQuantity;
    /**
     * Read with optDouble and no fallback, so a missing "total_price" leaves NaN here rather than
     * 0. Check with Double.isNaN before doing arithmetic or formatting.
     */
    public double totalPrice;
    public int totalWeight;
    public int shippingCost;
    public String message;
    public int shopId;
    public int status;
    public String channel;
    public String trackingCode;
    public String shippingMessage;
    /**
     * This field and the three below it are read with an explicit fallback (0 or 0.0), so older
     * payloads without these keys still give usable numbers.
     */
    public int point;
    public int pointRedeem;
    public int discount;
    /**
     * Unlike totalPrice, a missing "fee" gives 0.0 rather than NaN because fromJson passes an
     * explicit default.
     */
    public double fee;

    /**
     * Used by fromJson, which then sets each field; a bare instance keeps Java defaults (null
     * strings, zero numbers).
     */
    public Order() {}

    /**
     * Reads the fields in exactly the order writeToParcel writes them; Parcel values carry no
     * names, so adding, removing or reordering a field in one method without the other shifts
     * every later value.
     */
    protected Order(Parcel in) {
        userName = in.readString();
        userLastname = in.readString();
        orderId = in.readInt();
        uuid = in.readString();
        orderNumber = in.readInt();
        userId = in.readInt();
        created = in.readString();
        updated = in.readString();
        shippingMethod = in.readInt();
        userAddressId = in.readInt();
        totalQuantity = in.readInt();
        totalPrice = in.readDouble();
        totalWeight = in.readInt();
        shippingCost = in.readInt();
        message = in.readString();
        shopId = in.readInt();
        status = in.readInt();
        channel = in.readString();
        trackingCode = in.readString();
        shippingMessage = in.readString();
        point = in.readInt();
        pointRedeem = in.readInt();
        discount = in.readInt();
        fee = in.readDouble();
    }

    /**
     * Android needs this static CREATOR field, under this exact name, to rebuild Order objects,
     * and arrays of them, from a Parcel.
     */
    public static final Creator<Order> CREATOR = new Creator<Order>() {
        @Override
        public Order createFromParcel(Parcel in) {
            // Hands the parcel to the protected constructor, which consumes the values in write
            // order.
            return new Order(in);
        }

        @Override
        public Order[] newArray(int size) {
            // Returns an array of nulls; the framework fills the slots itself.
            return new Order[size];
        }
    };

    /**
     * Maps one API order object to an Order by key name, returning null for a null input so list
     * and detail parsing can skip or pass on a missing object. It never throws: every read uses
     * opt*, so wrong types or missing keys fall back to defaults rather than failing.
     */
    public static Order fromJson(JSONObject jsonObject) {

        if (jsonObject == null) return null;

        Order order = new Order();
        // optString gives "" for a missing key, so userName, userLastname, uuid, created, updated
        // and message are never null after parsing.
        order.userName = jsonObject.optString("user_name");
        order.userLastname = jsonObject.optString("user_lastname");
        order.orderId = jsonObject.optInt("id");
        order.uuid = jsonObject.optString("uuid");
        order.orderNumber = jsonObject.optInt("order_number");
        // isNull is true for both a missing key and an explicit JSON null, so either case leaves
        // userId at 0.
        if (!jsonObject.isNull("user")) {
            order.userId = jsonObject.optInt("user");
        }
        order.created = jsonObject.optString("created");
        order.updated = jsonObject.optString("updated");
        if (!jsonObject.isNull("shipping_method")) {
            order.shippingMethod = jsonObject.optInt("shipping_method");
        }
        // Same guard as "user": a null address leaves userAddressId at 0.
        if (!jsonObject.isNull("user_address")) {
            order.userAddressId = jsonObject.optInt("user_address");
        }
        order.totalQuantity = jsonObject.optInt("total_quantity");
        // With no default, optDouble returns NaN when "total_price" is absent or not numeric, so
        // {"total_price": null} gives totalPrice = NaN.
        order.totalPrice = jsonObject.optDouble("total_price");
        order.totalWeight = jsonObject.optInt("total_weight");
        order.shippingCost = jsonObject.optInt("shipping_cost");
        order.message = jsonObject.optString("message");
        order.shopId = jsonObject.optInt("shop");
        order.status = jsonObject.optInt("status");
        // The isNull guard matters for strings: Android's optString on a JSON null returns the
        // text "null", so without it {"tracking_code": null} would store "null" rather than
        // leaving the field null.
        if (!jsonObject.isNull("tracking_code")) {
            order.trackingCode = jsonObject.optString("tracking_code");
        }

        // Same reason as tracking_code: keeps shippingMessage null instead of the text "null" when
        // the server sends null or leaves the key out.
        if (!jsonObject.isNull("shipping_message")) {
            order.shippingMessage = jsonObject.optString("shipping_message");
        }

        // The explicit 0 only restates optInt's own default; a missing or non-numeric "point"
        // gives 0.
        order.point = jsonObject.optInt("point", 0);

        // Channel is read later than the fields beside it in the class, but read order here has no
        // effect because each key is looked up independently.
        if (!jsonObject.isNull("channel")) {
            order.channel = jsonObject.optString("channel");
        }

        order.pointRedeem = jsonObject.optInt("point_redeem", 0);
        order.discount = jsonObject.optInt("discount", 0);
        // Explicit 0.0 default, so {"id": 5} with no "fee" gives fee = 0.0, whereas totalPrice in
        // the same payload would be NaN.
        order.fee = jsonObject.optDouble("fee", 0.0d);

        return order;
    }

    /**
     * Builds a list from a JSON array, never returning null: a null array gives an empty list, and
     * entries that are not objects are skipped. Example: [{"id":1}, 7, null, {"id":2}] gives two
     * orders, with orderId 1 and 2, in array order.
     */
    public static List<Order> listFromJson(JSONArray jsonArray) {

        if (jsonArray == null) return new ArrayList<Order>();

        List<Order> orders = new ArrayList<>();
        // The length is read once before the loop; the array is not changed during parsing, so
        // caching it is enough.
        for (int i = 0, count = jsonArray.length(); i < count; i++) {

            // optJSONObject returns null for a number, string or JSON null entry; fromJson then
            // returns null and the next line drops it.
            JSONObject jsonObject = jsonArray.optJSONObject(i);
            Order order = fromJson(jsonObject);
            if (order != null) orders.add(order);
        }

        return orders;
    }

    /**
     * Gets a non-null list and null error on success, or null list and an ApiError on failure; a
     * successful empty result is an empty list, not null.
     */
    public interface OrderListCallback {
        void onOrderListLoaded(List<Order> orders, ApiError error);
    }

    /**
     * Fetches payment instructions as one string. Unlike every other network call here, it needs
     * no signed-in member and sends MyApplication.tokenKey in the Token header rather than a
     * member session token, so it can run before login.
     */
    public static void fetchHowToPayment(final Context context, String tag, final HowToPaymentCallback callback) {

        // Builds the endpoint from the shopping host; apiHostnameShopping must already hold a base
        // URL without a trailing slash, since the path is joined with a single "/".
        String url = String.format("%s/getHowToPayment", MyApplication.getInstance().apiHostnameShopping);

        //show loading
        if (context instanceof AbstractFragmentActivity) {
            ((AbstractFragmentActivity)context).setLoadingVisible(true);
        } else if (context instanceof AbstractActivity) {
            ((AbstractActivity) context).setLoading(true);
        }

        // GET request with no body; getParams is not overridden because Volley only sends form
        // parameters for POST and PUT.
        StringRequest request = new StringRequest(com.android.volley.Request.Method.GET, url, new Response.Listener<String>() {
                @Override
                public void onResponse(String response) {
                    // Hide loading
                    if (context instanceof AbstractFragmentActivity) {
                        ((AbstractFragmentActivity) context).setLoadingVisible(false);
                    } else if (context instanceof AbstractActivity) {
                        ((AbstractActivity) context).setLoading(false);
                    }

                    try {
                        JSONObject jsonObject = new JSONObject(response);
                        // optInt falls back to 0, so a reply with no "status", or a non-numeric
                        // one, takes the error branch the same way as an explicit 0.
                        int status = jsonObject.optInt("status");
                        if (status == 0) {

                            // The ApiError is built from the whole response object, so whatever
                            // error fields the server returned go to the callback.
                            ApiError error = new ApiError(context, jsonObject);
                            if (callback != null) {
                                callback.onHowToPaymentResult(null, error);
                            }

                        } else {

                            // optString turns a missing "data" into "" and an object or array into
                            // its JSON text, so a successful callback always receives a non-null
                            // string.
                            String data = jsonObject.optString("data");

                            if (callback != null) {
                                callback.onHowToPaymentResult(data, null);
                            }
                        }

                    } catch (JSONException e) {
                        // Reached when the reply body is not a JSON object, for example an HTML
                        // error page served with HTTP 200.
                        e.printStackTrace();

                        // The message comes from a string resource; this ApiError constructor
                        // takes only text, with no server payload.
                        ApiError error = new ApiError(context.getString(R.string.json_parse_error));
                        if (callback != null) {
                            callback.onHowToPaymentResult(null, error);
                        }
                    }
                }
            }, new Response.ErrorListener() {
                @Override
                public void onErrorResponse(VolleyError error) {
                    // Hide loading
                    if (context instanceof AbstractFragmentActivity) {
                        ((AbstractFragmentActivity) context).setLoadingVisible(false);
                    } else if (context instanceof AbstractActivity) {
                        ((AbstractActivity) context).setLoading(false);
                    }

                    // Volley reaches this listener for timeouts, no connection and non-2xx HTTP
                    // codes; the VolleyError goes into ApiError unchanged.
                    ApiError apiError = new ApiError(context, error);
                    if (callback != null) {
                        callback.onHowToPaymentResult(null, apiError);
                    }
                }
            }
        ) {

            @Override
            public Map<String, String> getHeaders() {
                Map<String, String> params = new HashMap<String, String>();
                // Volley calls getHeaders when it sends the request, not when it is built, so
                // these values are read at send time from the application singleton.
                params.put("Authorization", MyApplication.getInstance().apiKey);
                params.put("Token", MyApplication.getInstance().tokenKey);
                return params;
            }
        };

        // Disables Volley's response cache, so each call hits the server; payment instructions and
        // the order data in the other calls can change between requests.
        request.setShouldCache(false);
        // The tag goes to the application's queue helper together with the request; callers pick
        // it per call.
        MyApplication.getInstance().addToRequestQueue(request, tag);
    }

    /**
     * description is the raw "data" string on success and null on error; error is null on success.
     */
    public interface HowToPaymentCallback {
        void onHowToPaymentResult(String description, ApiError error);
    }

    /**
     * Loads the signed-in user's orders. Requires ModuleResolver.currentMember; without it the callback
     * gets a session-timeout error at once.
     */
    public static void fetchOrderList(final Context context, String tag, final OrderListCallback callback) {

        // The early return comes before the loading indicator is shown, so this path has nothing
        // to switch off. The callback is invoked directly here, at once and on the caller's
        // thread.
        if (ModuleResolver.currentMember == null) {

            //Expired session
            ApiError error = new ApiError(context, MyApplication.getInstance().memberErrorCode, "Session timeout! Please re-login again");
            callback.onOrderListLoaded(null, error);
            return;
        }

        // Same shopping host as the other calls; this list call needs no body because the Token
        // header identifies the member.
        String url = String.format("%s/getOrderList", MyApplication.getInstance().apiHostnameShopping);

        //show loading
        if (context instanceof AbstractFragmentActivity) {
            ((AbstractFragmentActivity)context).setLoadingVisible(true);
        } else if (context instanceof AbstractActivity) {
            ((AbstractActivity) context).setLoading(true);
        }

        // Logs the full URL under a fixed tag; the response is logged the same way in the listener
        // below.
        Log.i("TAG_DEBUG_ORDER", "URL: " + url);

        // GET, like fetchHowToPayment, but with the member's session token instead of the
        // application token key.
        StringRequest request = new StringRequest(com.android.volley.Request.Method.GET, url, new Response.Listener<String>() {
            @Override
            public void onResponse(String response) {

                // The raw body is logged before parsing, so it also shows when the JSON later
                // fails to parse.
                Log.i("TAG_DEBUG_ORDER", response);

                // Hide loading
                if (context instanceof AbstractFragmentActivity) {
                    ((AbstractFragmentActivity)context).setLoadingVisible(false);
                } else if (context instanceof AbstractActivity) {
                    ((AbstractActivity) context).setLoading(false);
                }

                try {
                    JSONObject jsonObject = new JSONObject(response);
                    int status = jsonObject.optInt("status");
                    // A missing "status" also lands here, because optInt returns 0 when the key is
                    // absent.
                    if (status == 0) {

                        ApiError error = new ApiError(context, jsonObject);
                        if (callback != null) {
                            callback.onOrderListLoaded(null, error);
                        }

                    } else {

                        // optJSONArray returns null when "data" is missing or not an array;
                        // listFromJson turns that into an empty list, so a status-1 reply without
                        // data still reports success with zero orders.
                        JSONArray jsonArray = jsonObject.optJSONArray("data");
                        List<Order> orders = Order.listFromJson(jsonArray);
                        if (callback != null) {
                            callback.onOrderListLoaded(orders, null);
                        }
                    }

                } catch (JSONException e) {
                    // Parse errors come only from the JSONObject constructor above, since the code
                    // after it uses opt* reads that do not throw.
                    e.printStackTrace();

                    ApiError error = new ApiError(context.getString(R.string.json_parse_error));
                    if (callback != null) {
                        callback.onOrderListLoaded(null, error);
                    }
                }
            }
        }, new Response.ErrorListener() {
            @Override
            public void onErrorResponse(VolleyError error) {
                // Hide loading
                if (context instanceof AbstractFragmentActivity) {
                    ((AbstractFragmentActivity)context).setLoadingVisible(false);
                } else if (context instanceof AbstractActivity) {
                    ((AbstractActivity) context).setLoading(false);
                }

                // Shares the ApiError(Context, VolleyError) mapping with the other calls, so
                // network failures look the same to every screen.
                ApiError apiError = new ApiError(context, error);
                if (callback != null) {
                    callback.onOrderListLoaded(null, apiError);
                }
            }
        }
        ) {

            @Override
            public Map<String, String> getHeaders() {
                Map<String, String> params = new HashMap<String, String>();
                // The Authorization header uses the same application-wide apiKey in every request
                // in this class.
                params.put("Authorization", MyApplication.getInstance().apiKey);
                // The session token comes from ModuleResolver.currentMember at send time.
                params.put("Token", ModuleResolver.currentMember.sessionToken);

                return params;
            }
        };

        request.setShouldCache(false);
        MyApplication.getInstance().addToRequestQueue(request, tag);
    }

    /**
     * items is the list parsed from the reply's "data" array on success, or null when error is
     * set.
     */
    public interface StockCheckCallback {
        void onStockChecked(List<OrderItem> items, ApiError error);
    }

    /**
     * Asks the server about stock for the items of an earlier order, identified by orderId, before
     * reordering. The session check and header handling match fetchOrderList, but the order is
     * sent as a POST form field.
     */
    public static void checkStockReorder(final Context context, final String orderId, String tag, final StockCheckCallback callback) {

        if (ModuleResolver.currentMember == null) {

            //Expired session
            ApiError error = new ApiError(context, MyApplication.getInstance().memberErrorCode, "Session timeout! Please re-login again");
            callback.onStockChecked(null, error);
            return;
        }

        // Endpoint path only; which order is meant travels in the request body from getParams.
        String url = String.format("%s/checkStockReorderItems", MyApplication.getInstance().apiHostnameShopping);

        // Show loading
        if (context instanceof AbstractFragmentActivity) {
            ((AbstractFragmentActivity)context).setLoadingVisible(true);
        } else if (context instanceof AbstractActivity) {
            ((AbstractActivity) context).setLoading(true);
        }

        // POST, so Volley encodes the map from getParams as a form body.
        StringRequest request = new StringRequest(com.android.volley.Request.Method.POST, url, new Response.Listener<String>() {
            @Override
            public void onResponse(String response) {
                Log.i("TAG_DEBUG_ORDER", response);

                // Hide loading
                if (context instanceof AbstractFragmentActivity) {
                    ((AbstractFragmentActivity)context).setLoadingVisible(false);
                } else if (context instanceof AbstractActivity) {
                    ((AbstractActivity) context).setLoading(false);
                }

                try {
                    JSONObject jsonObject = new JSONObject(response);
                    // Same status rule as the other calls: 0 or absent is a failure, any other
                    // integer is success.
                    int status = jsonObject.optInt("status");
                    if (status == 0) {
                        ApiError error = new ApiError(context, jsonObject);
                        if (callback != null) {
                            callback.onStockChecked(null, error);
                        }
                    }
                    else {
                        // The extra parentheses around "data" have no effect; this is a plain key
                        // lookup returning null if the key is missing or not an array.
                        JSONArray jsonArray = jsonObject.optJSONArray(("data"));

                        // What OrderItem.fromJsonArray returns for a null array is decided in
                        // OrderItem; this call passes it through unchanged.
                        List<OrderItem> failedItems = OrderItem.fromJsonArray(jsonArray);
                        if (callback != null) {
                            callback.onStockChecked(failedItems, null);
                        }
                    }

                } catch (JSONException e) {
                    // Prints the stack trace and then, like the other handlers, reports the parse
                    // failure through the callback.
                    e.printStackTrace();

                    ApiError error = new ApiError(context.getString(R.string.json_parse_error));
                    if (callback != null) {
                        callback.onStockChecked(null, error);
                    }
                }
            }
        }, new Response.ErrorListener() {
            @Override
            public void onErrorResponse(VolleyError error) {

                // Hide loading
                if (context instanceof AbstractFragmentActivity) {
                    ((AbstractFragmentActivity)context).setLoadingVisible(false);
                } else if (context instanceof AbstractActivity) {
                    ((AbstractActivity) context).setLoading(false);
                }

                // Handle error case
                ApiError apiError = new ApiError(context, error);
                // The loading indicator has already been switched off above, so the callback may
                // show its own error UI right away.
                if (callback != null) {
                    callback.onStockChecked(null, apiError);
                }
            }
        }
        ) {

            @Override
            public Map<String, String> getHeaders() {
                Map<String, String> params = new HashMap<String, String>();
                params.put("Authorization", MyApplication.getInstance().apiKey);
                // Reads currentMember when Volley sends the request; the null check at the top of
                // the method ran earlier, at call time.
                params.put("Token", ModuleResolver.currentMember.sessionToken);
                return params;
            }

            @Override
            protected Map<String, String> getParams() {
                Map<String, String> paramsMap = new HashMap<String, String>();
                // This endpoint takes the id under "order", as reorderItems does; the detail,
                // charge, pay and cancel endpoints use "order_id" instead. Keep each key as it is
                // when editing.
                paramsMap.put("order", orderId);
                return paramsMap;
            }
        };

        request.setShouldCache(false);
        MyApplication.getInstance().addToRequestQueue(request, tag);
    }


    /**
     * Shared by fetchOrderDetail, payWithOmise, fetchOrderDetailAndCheckDeviceToken, cancelOrder
     * and cancelPayment, which all parse the reply into the same three results.
     */
    public interface OrderDetailCallback {

        /**
         * shippingChoice is null when the order's "shipping" value is null or missing, even on
         * success; all four are null with an error.
         */
        void onOrderDetailLoaded(Order order, List<OrderItem> orderItems, Promotion shippingChoice, ApiError error);
    }

    /**
     * Loads one order with its items and shipping choice. The server's reply puts the order
     * fields, the "items" array and the "shipping" object together inside "data", and the four
     * other methods on this callback parse their replies the same way.
     */
    public static void fetchOrderDetail(final Context context, final String orderId, String tag, final OrderDetailCallback callback) {
        if (ModuleResolver.currentMember == null) {

            //Expired session
            ApiError error = new ApiError(context, MyApplication.getInstance().memberErrorCode, "Session timeout! Please re-login again");
            callback.onOrderDetailLoaded(null, null, null, error);
            return;
        }

        // POST endpoint; the order id goes in the form body under "order_id".
        String url = String.format("%s/getOrderDetail", MyApplication.getInstance().apiHostnameShopping);

        // Show loading
        if (context instanceof AbstractFragmentActivity) {
            ((AbstractFragmentActivity)context).setLoadingVisible(true);
        } else if (context instanceof AbstractActivity) {
            ((AbstractActivity) context).setLoading(true);
        }

        StringRequest request = new StringRequest(com.android.volley.Request.Method.POST, url, new Response.Listener<String>() {
                @Override
                public void onResponse(String response) {

                    // Hide loading
                    if (context instanceof AbstractFragmentActivity) {
                        ((AbstractFragmentActivity)context).setLoadingVisible(false);
                    } else if (context instanceof AbstractActivity) {
                        ((AbstractActivity) context).setLoading(false);
                    }

                    try {
                        JSONObject jsonObject = new JSONObject(response);
                        int status = jsonObject.optInt("status");
                        // Status 0 or absent: all three data slots go to the callback as null
                        // along with the error.
                        if (status == 0) {

                            ApiError error = new ApiError(context, jsonObject);
                            if (callback != null) {
                                callback.onOrderDetailLoaded(null, null, null, error);
                            }

                        } else {

                            // The same "data" object supplies the Order fields, so id, totals and
                            // status are read from the level that also holds "items" and
                            // "shipping".
                            Order order = Order.fromJson(jsonObject.optJSONObject("data"));

                            // "data" is looked up again here; each optJSONObject call returns the
                            // same nested object, so this dataObject is the one fromJson just
                            // read.
                            JSONObject dataObject = jsonObject.optJSONObject("data");
                            // optJSONArray returns null if "items" is missing or not an array;
                            // that null goes to OrderItem.fromJsonArray as it is.
                            JSONArray jsonArray = dataObject.optJSONArray("items");
                            List<OrderItem> orderItems = OrderItem.fromJsonArray(jsonArray);

                            // isNull covers both a missing "shipping" key and a JSON null, and
                            // either takes the else branch with a null shippingChoice.
                            if (!jsonObject.optJSONObject("data").isNull("shipping")) {
                                // Parsed only when shipping is present, so Promotion.fromJson gets
                                // the nested object, or null if "shipping" exists but is not an
                                // object.
                                Promotion shippingChoice = Promotion.fromJson(jsonObject.optJSONObject("data").optJSONObject("shipping"));

                                if (callback != null) {
                                    callback.onOrderDetailLoaded(order, orderItems, shippingChoice, null);
                                }
                            } else {
                                if (callback != null) {
                                    callback.onOrderDetailLoaded(order, orderItems, null, null);
                                }
                            }
                        }

                    } catch (JSONException e) {
                        e.printStackTrace();

                        // Whatever was partly parsed is discarded; the callback receives only the
                        // error.
                        ApiError error = new ApiError(context.getString(R.string.json_parse_error));
                        if (callback != null) {
                            callback.onOrderDetailLoaded(null, null, null, error);
                        }
                    }
                }
            }, new Response.ErrorListener() {
                @Override
                public void onErrorResponse(VolleyError error) {
                    // Hide loading
                    if (context instanceof AbstractFragmentActivity) {
                        ((AbstractFragmentActivity)context).setLoadingVisible(false);
                    } else if (context instanceof AbstractActivity) {
                        ((AbstractActivity) context).setLoading(false);
                    }

                    // Handle error case
                    ApiError apiError = new ApiError(context, error);
                    if (callback != null) {
                        // All four arguments except the error are null, the same shape as the
                        // status-0 path.
                        callback.onOrderDetailLoaded(null, null, null, apiError);
                    }
                }
            }
        ) {

            @Override
            public Map<String, String> getHeaders() {
                Map<String, String> params = new HashMap<String, String>();
                params.put("Authorization", MyApplication.getInstance().apiKey);
                params.put("Token", ModuleResolver.currentMember.sessionToken);
                return params;
            }

            @Override
            protected Map<String, String> getParams() {
                Map<String, String> paramsMap = new HashMap<String, String>();
                // "order_id" here versus "order" in checkStockReorder; the server expects
                // different keys per endpoint.
                paramsMap.put("order_id", orderId);
                return paramsMap;
            }
        };

        request.setShouldCache(false);
        MyApplication.getInstance().addToRequestQueue(request, tag);
    }

    /**
     * Asks the server to rebuild a cart from an earlier order and reports it through
     * Cart.CartCallback's seven-argument onCart: cart, cart items, shipping choices, shipping
     * countries, message, point settings, error. As a side effect it updates the signed-in
     * member's point balance from the reply.
     */
    public static void reorderItems(final Context context, final String orderId, String tag, final Cart.CartCallback callback) {
        if (ModuleResolver.currentMember == null) {

            ApiError error = new ApiError(context, MyApplication.getInstance().memberErrorCode, "Session timeout! Please re-login again");
            // The session-expired path fills all six data slots with null and sets only the error.
            callback.onCart(null, null, null, null, null, null, error);
            return;
        }

        String url = String.format("%s/reorderItems", MyApplication.getInstance().apiHostnameShopping);

        // Show loading
        if (context instanceof AbstractFragmentActivity) {
            ((AbstractFragmentActivity)context).setLoadingVisible(true);
        } else if (context instanceof AbstractActivity) {
            ((AbstractActivity) context).setLoading(true);
        }

        // POST with "order" and "device_token" form fields from getParams.
        StringRequest stringRequest = new StringRequest(com.android.volley.Request.Method.POST, url, new Response.Listener<String>() {

            @Override
            public void onResponse(String response) {

                // Hide loading
                if (context instanceof AbstractFragmentActivity) {
                    ((AbstractFragmentActivity)context).setLoadingVisible(false);
                } else if (context instanceof AbstractActivity) {
                    ((AbstractActivity) context).setLoading(false);
                }

                try {
                    // Logging sits inside the try, before parsing, so the raw body is logged even
                    // when parsing then fails.
                    Log.i("TAG_DEBUG_ORDER", response);

                    JSONObject jsonObject = new JSONObject(response);
                    // optInt defaults to 0, so a reply with no status takes the error branch.
                    int stauts = jsonObject.optInt("status");

                    if (stauts == 0) {

                        ApiError error = new ApiError(context, jsonObject);
                        if (callback != null) {
                            callback.onCart(null, null, null, null, null, null, error);
                        }

                    } else {
                        // Only a JSON object under "data" counts; a missing key or an array here
                        // takes the else branch further down.
                        JSONObject dataObject = jsonObject.optJSONObject("data");
                        if (dataObject != null) {
                            // The cart comes from data.cart; what Cart.fromJson does with a
                            // missing "cart" is decided in Cart.
                            Cart cart = Cart.fromJson(dataObject.optJSONObject("cart"));

                            JSONArray itemsArray = dataObject.optJSONArray("items");
                            // Items sit next to "cart" inside data, not inside the cart object.
                            List<CartItem> itemList = CartItem.fromJsonArray(itemsArray);

                            JSONArray shippingChoicesArray = dataObject.optJSONArray("shipping_choices");
                            // Every shipping option the server returns for the rebuilt cart,
                            // parsed into Promotion objects, as opposed to the single "shipping"
                            // object in order details.
                            List<Promotion> shippingChoices = Promotion.fromJsonArray(shippingChoicesArray);

                            JSONObject pointSettingObject = dataObject.optJSONObject("point_setting");
                            // Point settings are parsed into an AppConfig and passed on to the
                            // callback as pointSetting.
                            AppConfig pointSetting = AppConfig.fromJson(pointSettingObject);

                            //set current point
                            if (ModuleResolver.currentMember != null) {
                                // optInt gives 0 when "current_user_point" is missing, so a reply
                                // without it sets the member's points to 0 rather than leaving the
                                // old balance.
                                ModuleResolver.currentMember.point = dataObject.optInt("current_user_point");
                            }

                            // Starts empty so the callback gets an empty list, not null, when the
                            // reply has no "shipping_countries" key.
                            List<ShippingCountry> shippingCountries = new ArrayList<ShippingCountry>();
                            // has() is true even when the value is JSON null; optJSONArray then
                            // returns null and that goes to ShippingCountry.fromJsonArray as it
                            // is.
                            if (dataObject.has("shipping_countries")) {
                                shippingCountries = ShippingCountry.fromJsonArray(dataObject.optJSONArray("shipping_countries"));
                            }

                            // Stays null unless the key exists; a present JSON null would come
                            // through as the text "null", because optString is not behind isNull
                            // here.
                            String message = null;
                            if (dataObject.has("message")) {
                                message = dataObject.optString("message");
                            }

                            // Success: the error slot is null and the others hold what was parsed
                            // above.
                            callback.onCart(cart, itemList, shippingChoices, shippingCountries, message, pointSetting, null);
                        }
                        else {
                            // "data" missing or not an object: all seven arguments, including the
                            // error, are null, so the callback cannot tell this case from an empty
                            // success by the error alone.
                            callback.onCart(null, null, null, null, null, null, null);
                        }
                    }

                } catch (JSONException e) {
                    e.printStackTrace();

                    ApiError error = new ApiError(context.getString(R.string.json_parse_error));
                    if (callback != null) {
                        // A parse failure of the reply body goes through the same error-only
                        // onCart shape.
                        callback.onCart(null, null, null, null, null, null, error);
                    }
                }
            }
        }, new Response.ErrorListener() {
            @Override
            public void onErrorResponse(VolleyError error) {

                // Hide loading
                if (context instanceof AbstractFragmentActivity) {
                    ((AbstractFragmentActivity)context).setLoadingVisible(false);
                } else if (context instanceof AbstractActivity) {
                    ((AbstractActivity) context).setLoading(false);
                }

                // Handle error case
                ApiError apiError = new ApiError(context, error);
                if (callback != null) {
                    // Network failure: the six data slots are null and only the ApiError is set.
                    callback.onCart(null, null, null, null, null, null, apiError);
                }

            }
        }
        ) {

            @Override
            public Map<String, String> getHeaders() {
                Map<String, String> params = new HashMap<String, String>();
                params.put("Authorization", MyApplication.getInstance().apiKey);
                // The session token is read from currentMember when Volley builds the headers,
                // after the null check at the top of the method.
                params.put("Token", ModuleResolver.currentMember.sessionToken);
                return params;
            }

            @Override
            protected Map<String, String> getParams() {
                Map<String, String> params = new HashMap<String, String>();
                // The order id goes under "order", matching checkStockReorder rather than the
                // "order_id" used by the detail calls.
                params.put("order", orderId);
                // Sends the device's registration id from MyApplication alongside the order;
                // whatever value registrationId holds at send time is what gets posted.
                params.put("device_token", MyApplication.getInstance().registrationId);
                return params;
            }
        };

        stringRequest.setShouldCache(false);
        MyApplication.getInstance().addToRequestQueue(stringRequest, tag);

    }

    /**
     * message is the reply's "data" as a string on success and null on error; error is null on
     * success.
     */
    public interface ChargeCallback {
        void onChargeResult(String message, ApiError error);
    }

    /**
     * Starts an internet-banking charge for an order by posting its id and the ibParameter string,
     * and returns the server's "data" as text. The reply is not parsed as an order;
     * chargeWith3DCreditCard has the same flow with a card token.
     */
    public static void chargeWithInternetBanking(final Context context, final String orderId, final String ibParameter, String tag, final ChargeCallback callback) {

        if (ModuleResolver.currentMember == null) {

            //Expired session
            ApiError error = new ApiError(context, MyApplication.getInstance().memberErrorCode, "Session timeout! Please re-login again");
            callback.onChargeResult(null, error);
            return;
        }

        // Posts to the charge endpoint named in the path on the shopping host; the other charge
        // call uses a separate path.
        String url = String.format("%s/chargeWithInternetBankingByOmise", MyApplication.getInstance().apiHostnameShopping);

        // Show loading
        if (context instanceof AbstractFragmentActivity) {
            ((AbstractFragmentActivity)context).setLoadingVisible(true);
        } else if (context instanceof AbstractActivity) {
            ((AbstractActivity) context).setLoading(true);
        }

        StringRequest request = new StringRequest(com.android.volley.Request.Method.POST, url, new Response.Listener<String>() {
                @Override
                public void onResponse(String response) {

                    // Hide loading
                    if (context instanceof AbstractFragmentActivity) {
                        ((AbstractFragmentActivity)context).setLoadingVisible(false);
                    } else if (context instanceof AbstractActivity) {
                        ((AbstractActivity) context).setLoading(false);
                    }

                    try {
                        JSONObject jsonObject = new JSONObject(response);
                        int stauts = jsonObject.optInt("status");
                        // optInt gives 0 for a missing status, so that case is reported as an
                        // error here too.
                        if (stauts == 0) {

                            ApiError error = new ApiError(context, jsonObject);
                            if (callback != null) {
                                callback.onChargeResult(null, error);
                            }
                        }
                        else {

                            // optString returns "" for a missing key and the JSON text for a
                            // nested object, so the callback's message is never null on success.
                            String data = jsonObject.optString("data");
                            if (callback != null) {
                                callback.onChargeResult(data, null);
                            }
                        }

                    } catch (JSONException e) {
                        e.printStackTrace();

                        // Same parse-error message resource as the other calls, so the UI shows
                        // one text for every malformed reply.
                        ApiError error = new ApiError(context.getString(R.string.json_parse_error));
                        if (callback != null) {
                            callback.onChargeResult(null, error);
                        }
                    }
                }
            }, new Response.ErrorListener() {
                @Override
                public void onErrorResponse(VolleyError error) {

                    // Hide loading
                    if (context instanceof AbstractFragmentActivity) {
                        ((AbstractFragmentActivity)context).setLoadingVisible(false);
                    } else if (context instanceof AbstractActivity) {
                        ((AbstractActivity) context).setLoading(false);
                    }

                    // Handle error case
                    ApiError apiError = new ApiError(context, error);
                    if (callback != null) {
                        // Transport errors reach the callback with a null message.
                        callback.onChargeResult(null, apiError);
                    }
                }
            }
        ) {

            @Override
            public Map<String, String> getHeaders() {
                Map<String, String> params = new HashMap<String, String>();
                params.put("Authorization", MyApplication.getInstance().apiKey);
                // Requires that currentMember is still set when Volley sends the request.
                params.put("Token", ModuleResolver.currentMember.sessionToken);
                return params;
            }

            @Override
            protected Map<String, String> getParams() {
                Map<String, String> paramsMap = new HashMap<String, String>();
                paramsMap.put("order_id", orderId);
                // Sent as given; Volley encodes both form values in the POST body.
                paramsMap.put("ib_parameter", ibParameter);
                return paramsMap;
            }
        };

        request.setShouldCache(false);
        MyApplication.getInstance().addToRequestQueue(request, tag);
    }

    /**
     * Posts a card token for an order and, unlike chargeWith3DCreditCard, expects the updated
     * order back, so it reuses OrderDetailCallback and the same "data" layout as fetchOrderDetail
     * (order fields, "items" array, "shipping" object).
     */
    public static void payWithOmise(final Context context, final String orderId, final String omiseToken, String tag, final OrderDetailCallback callback) {

        if (ModuleResolver.currentMember == null) {

            //Expired session
            ApiError error = new ApiError(context, MyApplication.getInstance().memberErrorCode, "Session timeout! Please re-login again");
            callback.onOrderDetailLoaded(null, null, null, error);
            return;
        }

        // The pay endpoint path; the order id and token go in the form body, not the URL.
        String url = String.format("%s/payWithOmise", MyApplication.getInstance().apiHostnameShopping);

        // Show loading
        if (context instanceof AbstractFragmentActivity) {
            ((AbstractFragmentActivity)context).setLoadingVisible(true);
        } else if (context instanceof AbstractActivity) {
            ((AbstractActivity) context).setLoading(true);
        }

        StringRequest request = new StringRequest(com.android.volley.Request.Method.POST, url, new Response.Listener<String>() {
                @Override
                public void onResponse(String response) {

                    // Hide loading
                    if (context instanceof AbstractFragmentActivity) {
                        ((AbstractFragmentActivity)context).setLoadingVisible(false);
                    } else if (context instanceof AbstractActivity) {
                        ((AbstractActivity) context).setLoading(false);
                    }

                    try {
                        JSONObject jsonObject = new JSONObject(response);
                        int status = jsonObject.optInt("status");
                        // A missing status counts as 0 and is reported as an error with no order.
                        if (status == 0) {

                            ApiError error = new ApiError(context, jsonObject);
                            if (callback != null) {
                                callback.onOrderDetailLoaded(null, null, null, error);
                            }
                        }
                        else {

                            // The reply's "data" holds the order after payment; if "data" is
                            // missing, fromJson returns null for the order.
                            Order order = Order.fromJson(jsonObject.optJSONObject("data"));

                            JSONObject dataObject = jsonObject.optJSONObject("data");
                            JSONArray jsonArray = dataObject.optJSONArray("items");
                            // Items are parsed from the same nested "data" object as the order.
                            List<OrderItem> orderItems = OrderItem.fromJsonArray(jsonArray);

                            // A null or missing "shipping" leaves the shipping choice null while
                            // the order and items are still delivered.
                            if (!jsonObject.optJSONObject("data").isNull("shipping")) {
                                Promotion shippingChoice = Promotion.fromJson(jsonObject.optJSONObject("data").optJSONObject("shipping"));

                                if (callback != null) {
                                    callback.onOrderDetailLoaded(order, orderItems, shippingChoice, null);
                                }

                            } else {

                                if (callback != null) {
                                    callback.onOrderDetailLoaded(order, orderItems, null, null);
                                }
                            }
                        }

                    } catch (JSONException e) {
                        // The error callback below follows the printed trace, and the indicator is
                        // already off.
                        e.printStackTrace();

                        ApiError error = new ApiError(context.getString(R.string.json_parse_error));
                        if (callback != null) {
                            callback.onOrderDetailLoaded(null, null, null, error);
                        }
                    }
                }
            }, new Response.ErrorListener() {
                @Override
                public void onErrorResponse(VolleyError error) {

                    // Hide loading
                    if (context instanceof AbstractFragmentActivity) {
                        ((AbstractFragmentActivity)context).setLoadingVisible(false);
                    } else if (context instanceof AbstractActivity) {
                        ((AbstractActivity) context).setLoading(false);
                    }

                    // Handle error case
                    ApiError apiError = new ApiError(context, error);
                    if (callback != null) {
                        // Network failure carries only the error, the same shape as a session
                        // timeout.
                        callback.onOrderDetailLoaded(null, null, null, apiError);
                    }
                }
            }
        ) {

            @Override
            public Map<String, String> getHeaders() {
                Map<String, String> params = new HashMap<String, String>();
                params.put("Authorization", MyApplication.getInstance().apiKey);
                // Read at send time from currentMember, like the other POST requests.
                params.put("Token", ModuleResolver.currentMember.sessionToken);
                return params;
            }

            @Override
            protected Map<String, String> getParams() {
                Map<String, String> paramsMap = new HashMap<String, String>();
                paramsMap.put("order_id", orderId);
                // Sent under "card_token", the same key chargeWith3DCreditCard uses for its token.
                paramsMap.put("card_token", omiseToken);
                return paramsMap;
            }
        };

        request.setShouldCache(false);
        MyApplication.getInstance().addToRequestQueue(request, tag);
    }

    /**
     * Works like fetchOrderDetail but also posts the device registration id, so the server
     * receives the device along with the order id. The reply is parsed the same way into order,
     * items and optional shipping choice.
     */
    public static void fetchOrderDetailAndCheckDeviceToken(final Context context, final String orderId, String tag, final OrderDetailCallback callback) {
        if (ModuleResolver.currentMember == null) {

            //Expired session
            ApiError error = new ApiError(context, MyApplication.getInstance().memberErrorCode, "Session timeout! Please re-login again");
            callback.onOrderDetailLoaded(null, null, null, error);
            return;
        }

        // A different endpoint from fetchOrderDetail; the reply layout parsed below is the same.
        String url = String.format("%s/getOrderDetailAndCheckDeviceToken", MyApplication.getInstance().apiHostnameShopping);

        // Show loading
        if (context instanceof AbstractFragmentActivity) {
            ((AbstractFragmentActivity)context).setLoadingVisible(true);
        } else if (context instanceof AbstractActivity) {
            ((AbstractActivity) context).setLoading(true);
        }

        StringRequest request = new StringRequest(com.android.volley.Request.Method.POST, url, new Response.Listener<String>() {
                @Override
                public void onResponse(String response) {

                    // Hide loading
                    if (context instanceof AbstractFragmentActivity) {
                        ((AbstractFragmentActivity)context).setLoadingVisible(false);
                    } else if (context instanceof AbstractActivity) {
                        ((AbstractActivity) context).setLoading(false);
                    }

                    try {
                        JSONObject jsonObject = new JSONObject(response);
                        int status = jsonObject.optInt("status");
                        // Status 0 or missing goes to the error callback with no order data.
                        if (status == 0) {

                            ApiError error = new ApiError(context, jsonObject);
                            if (callback != null) {
                                callback.onOrderDetailLoaded(null, null, null, error);
                            }
                        }
                        else {

                            // The order is built from "data"; the items and shipping below come
                            // from the same object.
                            Order order = Order.fromJson(jsonObject.optJSONObject("data"));

                            JSONObject dataObject = jsonObject.optJSONObject("data");
                            JSONArray jsonArray = dataObject.optJSONArray("items");
                            // A null "items" array is passed to OrderItem.fromJsonArray as it is.
                            List<OrderItem> orderItems = OrderItem.fromJsonArray(jsonArray);

                            // Shipping is optional: null or missing takes the branch that passes a
                            // null shippingChoice.
                            if (!jsonObject.optJSONObject("data").isNull("shipping")) {
                                Promotion shippingChoice = Promotion.fromJson(jsonObject.optJSONObject("data").optJSONObject("shipping"));

                                if (callback != null) {
                                    callback.onOrderDetailLoaded(order, orderItems, shippingChoice, null);
                                }

                            } else {

                                if (callback != null) {
                                    callback.onOrderDetailLoaded(order, orderItems, null, null);
                                }
                            }
                        }

                    } catch (JSONException e) {
                        // Only the JSONObject constructor throws here, so any order data parsed so
                        // far is dropped.
                        e.printStackTrace();

                        ApiError error = new ApiError(context.getString(R.string.json_parse_error));
                        if (callback != null) {
                            callback.onOrderDetailLoaded(null, null, null, error);
                        }
                    }
                }
            }, new Response.ErrorListener() {
                @Override
                public void onErrorResponse(VolleyError error) {

                    // Hide loading
                    if (context instanceof AbstractFragmentActivity) {
                        ((AbstractFragmentActivity)context).setLoadingVisible(false);
                    } else if (context instanceof AbstractActivity) {
                        ((AbstractActivity) context).setLoading(false);
                    }

                    // Handle error case
                    ApiError apiError = new ApiError(context, error);
                    if (callback != null) {
                        // On a network failure only the ApiError is passed, as in the other
                        // detail-style calls.
                        callback.onOrderDetailLoaded(null, null, null, apiError);
                    }
                }
            }
        ) {

            @Override
            public Map<String, String> getHeaders() {
                Map<String, String> params = new HashMap<String, String>();
                params.put("Authorization", MyApplication.getInstance().apiKey);
                // The member token is read when Volley builds the request headers.
                params.put("Token", ModuleResolver.currentMember.sessionToken);
                return params;
            }

            @Override
            protected Map<String, String> getParams() {
                Map<String, String> paramsMap = new HashMap<String, String>();
                // Uses "order_id", the key shared by the detail, pay and cancel endpoints.
                paramsMap.put("order_id", orderId);
                // registrationId is posted as it is held in MyApplication when Volley builds the
                // body; this method does not check it.
                paramsMap.put("device_token", MyApplication.getInstance().registrationId);
                return paramsMap;
            }
        };

        request.setShouldCache(false);
        MyApplication.getInstance().addToRequestQueue(request, tag);
    }

    /**
     * Starts a 3-D Secure card charge for an order by posting the card token, and hands back the
     * server's "data" as a plain string. It matches chargeWithInternetBanking except for the
     * endpoint and the second form field.
     */
    public static void chargeWith3DCreditCard(final Context context, final String orderId, final String omiseToken, String tag, final ChargeCallback callback) {

        if (ModuleResolver.currentMember == null) {

            //Expired session
            ApiError error = new ApiError(context, MyApplication.getInstance().memberErrorCode, "Session timeout! Please re-login again");
            callback.onChargeResult(null, error);
            return;
        }

        // Endpoint for the 3-D Secure card charge; it shares the ChargeCallback result shape with
        // the internet-banking charge.
        String url = String.format("%s/chargeWith3DCreditCardByOmise", MyApplication.getInstance().apiHostnameShopping);

        // Show loading
        if (context instanceof AbstractFragmentActivity) {
            ((AbstractFragmentActivity)context).setLoadingVisible(true);
        } else if (context instanceof AbstractActivity) {
            ((AbstractActivity) context).setLoading(true);
        }

        StringRequest request = new StringRequest(com.android.volley.Request.Method.POST, url, new Response.Listener<String>() {
                @Override
                public void onResponse(String response) {

                    // Hide loading
                    if (context instanceof AbstractFragmentActivity) {
                        ((AbstractFragmentActivity)context).setLoadingVisible(false);
                    } else if (context instanceof AbstractActivity) {
                        ((AbstractActivity) context).setLoading(false);
                    }

                    try {
                        JSONObject jsonObject = new JSONObject(response);
                        int stauts = jsonObject.optInt("status");
                        // optInt defaults to 0, so a reply without "status" is reported as a
                        // failure.
                        if (stauts == 0) {

                            ApiError error = new ApiError(context, jsonObject);
                            if (callback != null) {
                                callback.onChargeResult(null, error);
                            }
                        }
                        else {

                            // A missing "data" becomes "" and an object becomes its JSON text, so
                            // callers should not expect null on success.
                            String data = jsonObject.optString("data");
                            if (callback != null) {
                                callback.onChargeResult(data, null);
                            }
                        }

                    } catch (JSONException e) {
                        e.printStackTrace();

                        // This ApiError takes only the message string from resources, with no
                        // server payload.
                        ApiError error = new ApiError(context.getString(R.string.json_parse_error));
                        if (callback != null) {
                            callback.onChargeResult(null, error);
                        }
                    }
                }
            }, new Response.ErrorListener() {
                @Override
                public void onErrorResponse(VolleyError error) {

                    // Hide loading
                    if (context instanceof AbstractFragmentActivity) {
                        ((AbstractFragmentActivity)context).setLoadingVisible(false);
                    } else if (context instanceof AbstractActivity) {
                        ((AbstractActivity) context).setLoading(false);
                    }

                    // Handle error case
                    ApiError apiError = new ApiError(context, error);
                    if (callback != null) {
                        // Transport failures give a null message and the ApiError.
                        callback.onChargeResult(null, apiError);
                    }
                }
            }
        ) {

            @Override
            public Map<String, String> getHeaders() {
                Map<String, String> params = new HashMap<String, String>();
                params.put("Authorization", MyApplication.getInstance().apiKey);
                // Depends on currentMember being set when Volley sends the request.
                params.put("Token", ModuleResolver.currentMember.sessionToken);
                return params;
            }

            @Override
            protected Map<String, String> getParams() {
                Map<String, String> paramsMap = new HashMap<String, String>();
                paramsMap.put("order_id", orderId);
                // The token goes under "card_token", the same key payWithOmise posts.
                paramsMap.put("card_token", omiseToken);
                return paramsMap;
            }
        };

        request.setShouldCache(false);
        MyApplication.getInstance().addToRequestQueue(request, tag);
    }

    /**
     * Asks the server to cancel an order and, on success, returns the order as it now stands along
     * with its items and shipping choice. It uses OrderDetailCallback and the same "data" layout
     * as fetchOrderDetail.
     */
    public static void cancelOrder(final Context context, final String orderId, String tag, final OrderDetailCallback callback) {

        if (ModuleResolver.currentMember == null) {

            //Expired session
            ApiError error = new ApiError(context, MyApplication.getInstance().memberErrorCode, "Session timeout! Please re-login again");
            callback.onOrderDetailLoaded(null, null, null, error);
            return;
        }

        // Cancel endpoint; the order id travels in the form body.
        String url = String.format("%s/cancelOrder", MyApplication.getInstance().apiHostnameShopping);

        // Show loading
        if (context instanceof AbstractFragmentActivity) {
            ((AbstractFragmentActivity)context).setLoadingVisible(true);
        } else if (context instanceof AbstractActivity) {
            ((AbstractActivity) context).setLoading(true);
        }

        StringRequest request = new StringRequest(com.android.volley.Request.Method.POST, url, new Response.Listener<String>() {
                @Override
                public void onResponse(String response) {

                    // Hide loading
                    if (context instanceof AbstractFragmentActivity) {
                        ((AbstractFragmentActivity)context).setLoadingVisible(false);
                    } else if (context instanceof AbstractActivity) {
                        ((AbstractActivity) context).setLoading(false);
                    }

                    try {
                        JSONObject jsonObject = new JSONObject(response);
                        int status = jsonObject.optInt("status");
                        // Status 0 or a missing status becomes an error with all three data slots
                        // null.
                        if (status == 0) {

                            ApiError error = new ApiError(context, jsonObject);
                            if (callback != null) {
                                callback.onOrderDetailLoaded(null, null, null, error);
                            }

                        } else {

                            // The order comes from "data", and its status field reads whatever the
                            // server sets after cancelling.
                            Order order = Order.fromJson(jsonObject.optJSONObject("data"));

                            JSONObject dataObject = jsonObject.optJSONObject("data");
                            JSONArray jsonArray = dataObject.optJSONArray("items");
                            List<OrderItem> orderItems = OrderItem.fromJsonArray(jsonArray);

                            // Present shipping gives a Promotion; a null or missing value gives
                            // null.
                            if (!jsonObject.optJSONObject("data").isNull("shipping")) {
                                Promotion shippingChoice = Promotion.fromJson(jsonObject.optJSONObject("data").optJSONObject("shipping"));

                                if (callback != null) {
                                    callback.onOrderDetailLoaded(order, orderItems, shippingChoice, null);
                                }

                            } else {

                                if (callback != null) {
                                    callback.onOrderDetailLoaded(order, orderItems, null, null);
                                }
                            }
                        }

                    } catch (JSONException e) {
                        e.printStackTrace();

                        ApiError error = new ApiError(context.getString(R.string.json_parse_error));
                        if (callback != null) {
                            // A malformed reply is reported without any partly parsed order.
                            callback.onOrderDetailLoaded(null, null, null, error);
                        }
                    }
                }
            }, new Response.ErrorListener() {
                @Override
                public void onErrorResponse(VolleyError error) {

                    // Hide loading
                    if (context instanceof AbstractFragmentActivity) {
                        ((AbstractFragmentActivity)context).setLoadingVisible(false);
                    } else if (context instanceof AbstractActivity) {
                        ((AbstractActivity) context).setLoading(false);
                    }

                    // Handle error case
                    ApiError apiError = new ApiError(context, error);
                    if (callback != null) {
                        // Network errors carry only the ApiError.
                        callback.onOrderDetailLoaded(null, null, null, apiError);
                    }
                }
            }
        ) {

            @Override
            public Map<String, String> getHeaders() {
                Map<String, String> params = new HashMap<String, String>();
                params.put("Authorization", MyApplication.getInstance().apiKey);
                // Read when the headers are built, after the method's session check.
                params.put("Token", ModuleResolver.currentMember.sessionToken);
                return params;
            }

            @Override
            protected Map<String, String> getParams() {
                Map<String, String> paramsMap = new HashMap<String, String>();
                // Same "order_id" key as fetchOrderDetail.
                paramsMap.put("order_id", orderId);
                return paramsMap;
            }
        };

        request.setShouldCache(false);
        MyApplication.getInstance().addToRequestQueue(request, tag);
    }

    /**
     * Asks the server to cancel payment for an order and returns the order afterwards. Session
     * check, form field, reply parsing and callback shapes match cancelOrder; only the endpoint
     * differs.
     */
    public static void cancelPayment(final Context context, final String orderId, String tag, final OrderDetailCallback callback) {
        if (ModuleResolver.currentMember == null) {

            //Expired session
            ApiError error = new ApiError(context, MyApplication.getInstance().memberErrorCode, "Session timeout! Please re-login again");
            callback.onOrderDetailLoaded(null, null, null, error);
            return;
        }

        // Payment-cancel endpoint on the shopping host.
        String url = String.format("%s/cancelPayment", MyApplication.getInstance().apiHostnameShopping);

        // Show loading
        if (context instanceof AbstractFragmentActivity) {
            ((AbstractFragmentActivity)context).setLoadingVisible(true);
        } else if (context instanceof AbstractActivity) {
            ((AbstractActivity) context).setLoading(true);
        }

        StringRequest request = new StringRequest(com.android.volley.Request.Method.POST, url, new Response.Listener<String>() {
                @Override
                public void onResponse(String response) {

                    // Hide loading
                    if (context instanceof AbstractFragmentActivity) {
                        ((AbstractFragmentActivity)context).setLoadingVisible(false);
                    } else if (context instanceof AbstractActivity) {
                        ((AbstractActivity) context).setLoading(false);
                    }

                    try {
                        JSONObject jsonObject = new JSONObject(response);
                        int status = jsonObject.optInt("status");
                        // Missing or zero status is reported as an error.
                        if (status == 0) {

                            ApiError error = new ApiError(context, jsonObject);
                            if (callback != null) {
                                callback.onOrderDetailLoaded(null, null, null, error);
                            }

                        } else {

                            // The reply's "data" gives the order state after the payment is
                            // cancelled.
                            Order order = Order.fromJson(jsonObject.optJSONObject("data"));

                            JSONObject dataObject = jsonObject.optJSONObject("data");
                            JSONArray jsonArray = dataObject.optJSONArray("items");
                            List<OrderItem> orderItems = OrderItem.fromJsonArray(jsonArray);

                            // Shipping is optional in this reply too; null or missing gives a null
                            // shippingChoice.
                            if (!jsonObject.optJSONObject("data").isNull("shipping")) {
                                Promotion shippingChoice = Promotion.fromJson(jsonObject.optJSONObject("data").optJSONObject("shipping"));

                                if (callback != null) {
                                    callback.onOrderDetailLoaded(order, orderItems, shippingChoice, null);
                                }

                            } else {

                                if (callback != null) {
                                    callback.onOrderDetailLoaded(order, orderItems, null, null);
                                }
                            }
                        }

                    } catch (JSONException e) {
                        e.printStackTrace();

                        // The parse-error message comes from the string resource, like every other
                        // handler here.
                        ApiError error = new ApiError(context.getString(R.string.json_parse_error));
                        if (callback != null) {
                            callback.onOrderDetailLoaded(null, null, null, error);
                        }
                    }
                }
            }, new Response.ErrorListener() {
                @Override
                public void onErrorResponse(VolleyError error) {

                    // Hide loading
                    if (context instanceof AbstractFragmentActivity) {
                        ((AbstractFragmentActivity)context).setLoadingVisible(false);
                    } else if (context instanceof AbstractActivity) {
                        ((AbstractActivity) context).setLoading(false);
                    }

                    // Handle error case
                    ApiError apiError = new ApiError(context, error);
                    if (callback != null) {
                        // Network failure: the callback receives null order data and the ApiError.
                        callback.onOrderDetailLoaded(null, null, null, apiError);
                    }
                }
            }
        ) {

            @Override
            public Map<String, String> getHeaders() {
                Map<String, String> params = new HashMap<String, String>();
                params.put("Authorization", MyApplication.getInstance().apiKey);
                // The member token is read at send time.
                params.put("Token", ModuleResolver.currentMember.sessionToken);
                return params;
            }

            @Override
            protected Map<String, String> getParams() {
                Map<String, String> paramsMap = new HashMap<String, String>();
                // Only the order id is posted; no token or device id is needed for this call.
                paramsMap.put("order_id", orderId);
                return paramsMap;
            }
        };

        request.setShouldCache(false);
        MyApplication.getInstance().addToRequestQueue(request, tag);
    }

    @Override
    public int describeContents() {
        // No file descriptors are written, so 0 is the correct content flag.
        return 0;
    }

    /**
     * Writes every field in the same order the Parcel constructor reads them, mixing writeString,
     * writeInt and writeDouble to match each field's type. A new field must be added at the same
     * position in both methods. writeString accepts null, so the null-able strings (channel,
     * trackingCode, shippingMessage) come back as null after unparceling.
     */
    @Override
    public void writeToParcel(Parcel dest, int flags) {
        dest.writeString(userName);
        dest.writeString(userLastname);
        dest.writeInt(orderId);
        dest.writeString(uuid);
        dest.writeInt(orderNumber);
        dest.writeInt(userId);
        dest.writeString(created);
        dest.writeString(updated);
        dest.writeInt(shippingMethod);
        dest.writeInt(userAddressId);
        dest.writeInt(totalQuantity);
        // Doubles are written with writeDouble, so a NaN totalPrice from a missing "total_price"
        // stays NaN after the round trip.
        dest.writeDouble(totalPrice);
        dest.writeInt(totalWeight);
        dest.writeInt(shippingCost);
        dest.writeString(message);
        dest.writeInt(shopId);
        dest.writeInt(status);
        dest.writeString(channel);
        dest.writeString(trackingCode);
        dest.writeString(shippingMessage);
        dest.writeInt(point);
        dest.writeInt(pointRedeem);
        dest.writeInt(discount);
        // fee is the last value written and must stay the last one read in the Parcel constructor.
        dest.writeDouble(fee);
    }
}
