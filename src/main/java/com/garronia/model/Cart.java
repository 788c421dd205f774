/*
 * Models a shopping cart and wraps the server calls that read or change it. `fromJson` maps one
 * JSON object onto the public fields, and the `Parcelable` constructor and `writeToParcel` copy
 * the same fields in the same order. Each static method posts a form to one path under the
 * application's shopping host through the application's Volley queue. It shows a loading indicator
 * on the calling activity before sending and hides it in both the success and error listeners. The
 * result comes back through a callback interface. All of them read shared state from the
 * `MyApplication` singleton and `ModuleResolver.currentMember`, and the cart-returning calls also
 * overwrite that member's point balance.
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
import com.garronia.app30f680c63faeca6a0752efc356bd758bd830e164.R;
import com.garronia.application.MyApplication;
import com.garronia.modules.ModuleResolver;
import com.garronia.single_theme.AbstractActivity;
import com.garronia.single_theme.AbstractFragmentActivity;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Holds one cart's server-side values as plain public fields. The static methods carry the network
 * calls, and they never modify an existing instance; each successful reply builds a fresh `Cart`
 * through `fromJson`.
 */
public class Cart implements Parcelable {

    /**
     * Filled from the JSON key "id".
     */
    public int cartId;
    public String uuid;
    /**
     * Filled from the JSON key "user".
     */
    public int userId;
    public String deviceToken;
    /**
     * Kept as the raw string from the "updated" key; nothing here parses it as a date.
     */
    public String updatedAt;
    public int shippingMethod;
    /**
     * Read as an int from the reply, but `selectShippingMethod` sends it back to the server as a
     * string.
     */
    public String shippingCountry;
    /**
     * Stays null after `fromJson` when the reply has no "shipping_country" key, unlike the other
     * string fields, which become empty strings when absent.
     */
    public int userAddress;
    public int totalQuantity;
    public int shop;
    /**
     * Defaults to 0 when the reply has no "point" key.
     */
    public int point;
    /**
     * Filled from "point_redeem", which defaults to 0 when absent; `redeemPoint` is the call that
     * asks the server to change it.
     */
    public int pointRedeem;

    /**
     * Leaves every int at 0 and every string at null. `fromJson` then fills the fields one by one.
     */
    public Cart(){
    }

    /**
     * Reads the fields back in exactly the order `writeToParcel` wrote them. The `Parcel` has no
     * field names, so adding, removing or reordering a field in one place without the other shifts
     * every later value into the wrong field.
     */
    protected Cart(Parcel in) {
        cartId = in.readInt();
        uuid = in.readString();
        userId = in.readInt();
        deviceToken = in.readString();
        updatedAt = in.readString();
        shippingMethod = in.readInt();
        shippingCountry = in.readString();
        userAddress = in.readInt();
        totalQuantity = in.readInt();
        shop = in.readInt();
        point = in.readInt();
        pointRedeem = in.readInt();
    }

    /**
     * Lets Android rebuild a `Cart` from a `Parcel`, for example when one is passed through an
     * `Intent` extra or saved instance state.
     */
    public static final Creator<Cart> CREATOR = new Creator<Cart>() {
        @Override
        public Cart createFromParcel(Parcel in) {
            // Hands the parcel to the protected constructor, which consumes the fields in write
            // order.
            return new Cart(in);
        }

        @Override
        public Cart[] newArray(int size) {
            // Returns an array of nulls of the requested size, as the `Parcelable.Creator`
            // contract asks.
            return new Cart[size];
        }
    };

    /**
     * Builds a `Cart` from one JSON object using lenient `opt` getters, so a missing key never
     * throws. Missing ints become 0 and missing strings become "". For example, {"id": 5, "user":
     * 9} gives cartId 5, userId 9, uuid "", shop 0 and shippingCountry null. A null argument
     * returns null, which the cart calls pass straight on to their callback as the cart.
     */
    public static Cart fromJson(JSONObject json){
        // The cart calls pass `json.optJSONObject("cart")`, which is null when the key is missing
        // or not an object, so this guard is what turns that case into a null cart.
        if(json == null)
            return null;
        Cart cart = new Cart();
        cart.cartId = json.optInt("id");
        cart.uuid = json.optString("uuid");
        cart.userId = json.optInt("user");
        cart.deviceToken = json.optString("device_token");
        cart.updatedAt = json.optString("updated");
        cart.shippingMethod = json.optInt("shipping_method");
        // The explicit 0 is the same value plain `optInt` would give for a missing key.
        cart.point = json.optInt("point", 0);
        cart.pointRedeem = json.optInt("point_redeem", 0);
        // The `has` check keeps the field null, rather than "", when the key is absent, so callers
        // can tell "not sent" apart from an empty value.
        if(json.has("shipping_country"))
            cart.shippingCountry = json.optString("shipping_country");
        cart.userAddress = json.optInt("user_address");
        cart.totalQuantity = json.optInt("total_quantity");
        cart.shop = json.optInt("shop");
        return cart;
    }

    /**
     * Fetches the current cart for this device and delivers it with its items, shipping choices,
     * shipping countries, message and point settings through `callback`. It is the only call here
     * whose loading indicator can be turned off, through `showLoading`; the others always show it.
     * `TAG_REQUEST` is passed with the request to the application queue.
     */
    public static void getCart(final Context context, final boolean showLoading, String TAG_REQUEST, final CartCallback callback){
        // Every endpoint here is the shared shopping host followed by a fixed path, so changing
        // `apiHostnameShopping` moves all of these calls at once.
        String url = String.format("%s/getCart", MyApplication.getInstance().apiHostnameShopping);
        if(showLoading) {
            // Only these two activity base classes get a loading indicator. Any other `Context`,
            // such as a service or the application context, sends the request with no visible
            // progress.
            if (context instanceof AbstractFragmentActivity) {
                ((AbstractFragmentActivity) context).setLoadingVisible(true);
            } else if (context instanceof AbstractActivity) {
                ((AbstractActivity) context).setLoading(true);
            }
        }
        // Sends a POST whose body is the map from `getParams` and whose headers come from
        // `getHeaders`. Exactly one of the two listeners below runs for each request.
        StringRequest request = new StringRequest(Request.Method.POST, url, new Response.Listener<String>() {

            @Override
            public void onResponse(String data) {
                // Hides the indicator before parsing starts, so it is already hidden even when
                // parsing fails and the catch block runs.
                if(showLoading) {
                    if (context instanceof AbstractFragmentActivity) {
                        ((AbstractFragmentActivity) context).setLoadingVisible(false);
                    } else if (context instanceof AbstractActivity) {
                        ((AbstractActivity) context).setLoading(false);
                    }
                }
                try {
                    // Throws `JSONException` when the body is not a JSON object, for example an
                    // HTML error page; the catch below turns that into an `ApiError`.
                    JSONObject jsonObject = new JSONObject(data);
                    // A missing "status" key also reads as 0 through `optInt`, so a reply without
                    // a status is treated as a failure, not a success.
                    if(jsonObject.optInt("status") == 0){
                        // Builds the error from the reply object itself, so the server's own error
                        // content reaches the callback.
                        ApiError error = new ApiError(context, jsonObject);
                        if(callback != null)
                            callback.onCart(null, null, null, null, null, null, error);
                    }else{
                        // The "data" object carries every part of a successful reply. Each part
                        // below is read from it independently, so one missing key does not stop
                        // the others from being read.
                        JSONObject json = jsonObject.optJSONObject("data");
                        if(json != null){
                            // Yields a null cart when "cart" is absent, through the null guard in
                            // `fromJson`.
                            Cart cart = Cart.fromJson(json.optJSONObject("cart"));
                            List<CartItem> items = CartItem.fromJsonArray(json.optJSONArray("items"));
                            List<Promotion> promotions = Promotion.fromJsonArray(json.optJSONArray("shipping_choices"));
                            AppConfig pointSetting = AppConfig.fromJson(json.optJSONObject("point_setting"));
                            // Changes shared state: the logged-in member's point balance is
                            // replaced on every successful cart reply. A reply without
                            // "current_user_point" sets it to 0, because `optInt` defaults to 0.
                            if(ModuleResolver.currentMember != null)
                                ModuleResolver.currentMember.point = json.optInt("current_user_point");
                            // Starts as an empty list, so callers receive an empty list, not null,
                            // when the server omits "shipping_countries".
                            List<ShippingCountry> countries = new ArrayList<ShippingCountry>();
                            if(json.has("shipping_countries"))
                                countries = ShippingCountry.fromJsonArray(json.optJSONArray("shipping_countries"));
                            // Stays null unless the reply has a "message" key. The callback
                            // therefore gets null, not "", when there is no message.
                            String message = null;
                            if(json.has("message"))
                                message = json.optString("message");
                            // On success the error argument is null, and the other six arguments
                            // carry whatever was parsed.
                            callback.onCart(cart, items, promotions, countries, message, pointSetting, null);
                        }else{
                            // A success status with no "data" object reaches the callback with
                            // every argument null, including the error, so callers see neither a
                            // cart nor a failure.
                            callback.onCart(null, null, null, null, null, null, null);
                        }
                    }

                } catch (JSONException e) {
                    e.printStackTrace();
                    // Parse failures lose the server body and report a fixed localized string
                    // resource.
                    ApiError error = new ApiError(context.getString(R.string.json_parse_error));
                    if(callback != null)
                        callback.onCart(null, null, null, null, null, null, error);
                }
            }
        }, new Response.ErrorListener() {

            @Override
            public void onErrorResponse(VolleyError volleyError){
                // Hides the indicator on transport or HTTP failure, mirroring the success path, so
                // it is cleared whichever listener runs.
                if(showLoading) {
                    if (context instanceof AbstractFragmentActivity) {
                        ((AbstractFragmentActivity) context).setLoadingVisible(false);
                    } else if (context instanceof AbstractActivity) {
                        ((AbstractActivity) context).setLoading(false);
                    }
                }
                // Builds the error from Volley's error, which covers timeouts, no connection and
                // non-2xx HTTP replies.
                ApiError error = new ApiError(context, volleyError);
                if(callback != null)
                    callback.onCart(null, null, null, null, null, null, error);
            }
        }) {

            @Override
            public Map<String, String> getHeaders() {
                Map<String, String> params = new HashMap<>();
                params.put("Authorization", MyApplication.getInstance().apiKey);
                String userToken = MyApplication.getInstance().tokenKey;
                if(ModuleResolver.currentMember != null)
                    userToken = ModuleResolver.currentMember.sessionToken;
                params.put("Token", userToken);
                return params;
            }

            @Override
            protected Map<String,String> getParams() {
                Map<String, String> params = new HashMap<>();
                // The cast requires the app's `Application` class to be `MyApplication`.
                MyApplication myApplication = (MyApplication)context.getApplicationContext();
                // The device's registration id is sent as "device_token" with each call in this
                // class. It appears to be how the server links a cart to the device when nobody is
                // signed in.
                params.put("device_token", myApplication.registrationId);
                return params;
            }
        };
        // Turns off Volley's response cache for this request, so each call reaches the server.
        request.setShouldCache(false);
        // Passes the caller's tag along with the request to the application's queue helper.
        MyApplication.getInstance().addToRequestQueue(request, TAG_REQUEST);
    }

    /**
     * Asks the server to add a product to a cart and returns the updated cart state through
     * `callback`, parsed the same way as `getCart`. The cart and product ids are sent as the
     * strings the caller supplies. A `quantity` of -1 leaves the "quantity" field out of the form.
     */
    public static void addToCart(final Context context, final String cart, final String product, final int quantity, String TAG_REQUEST, final CartCallback callback){
        String url = String.format("%s/addToCart", MyApplication.getInstance().apiHostnameShopping);
        // Unlike `getCart`, this call always shows the indicator when the context is one of the
        // two activity types.
        if(context instanceof AbstractFragmentActivity) {
            ((AbstractFragmentActivity) context).setLoadingVisible(true);
        }else if(context instanceof AbstractActivity){
            ((AbstractActivity) context).setLoading(true);
        }
        StringRequest request = new StringRequest(Request.Method.POST, url, new Response.Listener<String>() {

            @Override
            public void onResponse(String data) {
                // Clears the indicator first, before any branch that could throw during parsing.
                if(context instanceof AbstractFragmentActivity) {
                    ((AbstractFragmentActivity) context).setLoadingVisible(false);
                }else if(context instanceof AbstractActivity){
                    ((AbstractActivity) context).setLoading(false);
                }
                try {
                    JSONObject jsonObject = new JSONObject(data);
                    // Any reply whose status is 0 or missing is a failure; the error is built from
                    // the whole reply object.
                    if(jsonObject.optInt("status") == 0){
                        ApiError error = new ApiError(context, jsonObject);
                        if(callback != null)
                            callback.onCart(null, null, null, null, null, null, error);
                    }else{
                        JSONObject json = jsonObject.optJSONObject("data");
                        // A success reply without a "data" object falls through to the all-null
                        // callback below.
                        if(json != null){
                            Cart cart = Cart.fromJson(json.optJSONObject("cart"));
                            List<CartItem> items = CartItem.fromJsonArray(json.optJSONArray("items"));
                            List<Promotion> promotions = Promotion.fromJsonArray(json.optJSONArray("shipping_choices"));
                            AppConfig pointSetting = AppConfig.fromJson(json.optJSONObject("point_setting"));
                            // Adding to the cart also overwrites the member's point balance, to 0
                            // if the key is absent.
                            if(ModuleResolver.currentMember != null)
                                ModuleResolver.currentMember.point = json.optInt("current_user_point");
                            List<ShippingCountry> countries = new ArrayList<ShippingCountry>();
                            // When the key is absent, the empty list from the line above is kept.
                            if(json.has("shipping_countries"))
                                countries = ShippingCountry.fromJsonArray(json.optJSONArray("shipping_countries"));
                            String message = null;
                            if(json.has("message"))
                                message = json.optString("message");
                            // On success the error is null; "message" may still carry server text
                            // for the user.
                            callback.onCart(cart, items, promotions, countries, message, pointSetting, null);
                        }else{
                            callback.onCart(null, null, null, null, null, null, null);
                        }
                    }

                } catch (JSONException e) {
                    e.printStackTrace();
                    // Any malformed JSON in the body reports the same fixed localized parse-error
                    // string.
                    ApiError error = new ApiError(context.getString(R.string.json_parse_error));
                    if(callback != null)
                        callback.onCart(null, null, null, null, null, null, error);
                }
            }
        }, new Response.ErrorListener() {

            @Override
            public void onErrorResponse(VolleyError volleyError){
                // The error path also clears the indicator, keeping show and hide paired.
                if (context instanceof AbstractFragmentActivity) {
                    ((AbstractFragmentActivity) context).setLoadingVisible(false);
                }else if(context instanceof AbstractActivity){
                    ((AbstractActivity) context).setLoading(false);
                }
                ApiError error = new ApiError(context, volleyError);
                if(callback != null)
                    callback.onCart(null, null, null, null, null, null, error);
            }
        }) {

            @Override
            public Map<String, String> getHeaders() {
                // Same header rule as every other call in this class: the member's session token
                // wins over the application's `tokenKey` when a member is signed in.
                Map<String, String> params = new HashMap<>();
                params.put("Authorization", MyApplication.getInstance().apiKey);
                String userToken = MyApplication.getInstance().tokenKey;
                if(ModuleResolver.currentMember != null)
                    userToken = ModuleResolver.currentMember.sessionToken;
                params.put("Token", userToken);
                return params;
            }

            @Override
            protected Map<String,String> getParams() {
                Map<String, String> params = new HashMap<>();
                MyApplication myApplication = (MyApplication)context.getApplicationContext();
                // Both ids go in as given; the server interprets them.
                params.put("cart", cart);
                params.put("product", product);
                // -1 leaves the quantity to the server
                if(quantity != -1)
                    params.put("quantity", String.valueOf(quantity));
                // The device registration id goes with the add, as it does for every call in this
                // class.
                params.put("device_token", myApplication.registrationId);
                return params;
            }
        };
        // No caching, so a repeated add always reaches the server.
        request.setShouldCache(false);
        MyApplication.getInstance().addToRequestQueue(request, TAG_REQUEST);
    }

    /**
     * Sends the chosen shipping method and returns the recalculated cart, items, shipping choices,
     * countries, message and point settings through `callback`.
     */
    public static void selectShippingMethod(final Context context, final String shippingMethod, String TAG_REQUEST, final CartCallback callback){
        String url = String.format("%s/selectShippingMethod", MyApplication.getInstance().apiHostnameShopping);
        // Always shows the indicator for the two supported activity types.
        if(context instanceof AbstractFragmentActivity) {
            ((AbstractFragmentActivity) context).setLoadingVisible(true);
        }else if(context instanceof AbstractActivity){
            ((AbstractActivity) context).setLoading(true);
        }
        StringRequest request = new StringRequest(Request.Method.POST, url, new Response.Listener<String>() {

            @Override
            public void onResponse(String data) {
                // Hidden before parsing, so a parse failure cannot leave it on screen.
                if(context instanceof AbstractFragmentActivity) {
                    ((AbstractFragmentActivity) context).setLoadingVisible(false);
                }else if(context instanceof AbstractActivity){
                    ((AbstractActivity) context).setLoading(false);
                }
                try {
                    JSONObject jsonObject = new JSONObject(data);
                    // A missing status reads as 0 through `optInt` and is reported as a server
                    // error.
                    if(jsonObject.optInt("status") == 0){
                        ApiError error = new ApiError(context, jsonObject);
                        if(callback != null)
                            callback.onCart(null, null, null, null, null, null, error);
                    }else{
                        JSONObject json = jsonObject.optJSONObject("data");
                        // The all-null branch runs only when "data" is missing or is not an
                        // object.
                        if(json != null){
                            Cart cart = Cart.fromJson(json.optJSONObject("cart"));
                            List<CartItem> items = CartItem.fromJsonArray(json.optJSONArray("items"));
                            List<Promotion> promotions = Promotion.fromJsonArray(json.optJSONArray("shipping_choices"));
                            AppConfig pointSetting = AppConfig.fromJson(json.optJSONObject("point_setting"));
                            // Changing the shipping method also refreshes the shared member's
                            // point balance.
                            if(ModuleResolver.currentMember != null)
                                ModuleResolver.currentMember.point = json.optInt("current_user_point");
                            List<ShippingCountry> countries = new ArrayList<ShippingCountry>();
                            if(json.has("shipping_countries"))
                                countries = ShippingCountry.fromJsonArray(json.optJSONArray("shipping_countries"));
                            String message = null;
                            if(json.has("message"))
                                message = json.optString("message");
                            // On success the error argument is null.
                            callback.onCart(cart, items, promotions, countries, message, pointSetting, null);
                        }else{
                            // No data object: every argument is null, including the error.
                            callback.onCart(null, null, null, null, null, null, null);
                        }
                    }

                } catch (JSONException e) {
                    e.printStackTrace();
                    // A body that is not valid JSON becomes a fixed localized error.
                    ApiError error = new ApiError(context.getString(R.string.json_parse_error));
                    if(callback != null)
                        callback.onCart(null, null, null, null, null, null, error);
                }
            }
        }, new Response.ErrorListener() {

            @Override
            public void onErrorResponse(VolleyError volleyError){
                // Clears the indicator on network or HTTP failure.
                if (context instanceof AbstractFragmentActivity) {
                    ((AbstractFragmentActivity) context).setLoadingVisible(false);
                }else if(context instanceof AbstractActivity){
                    ((AbstractActivity) context).setLoading(false);
                }
                ApiError error = new ApiError(context,volleyError);
                if(callback != null)
                    callback.onCart(null, null, null, null, null, null, error);
            }
        }) {

            @Override
            public Map<String, String> getHeaders() {
                // Authorization holds the app key, and Token holds the session token or the app
                // token.
                Map<String, String> params = new HashMap<>();
                params.put("Authorization", MyApplication.getInstance().apiKey);
                String userToken = MyApplication.getInstance().tokenKey;
                if(ModuleResolver.currentMember != null)
                    userToken = ModuleResolver.currentMember.sessionToken;
                params.put("Token", userToken);
                return params;
            }

            @Override
            protected Map<String,String> getParams() {
                Map<String, String> params = new HashMap<>();
                MyApplication myApplication = (MyApplication)context.getApplicationContext();
                // Sent as the caller's string unchanged; `Cart.shippingMethod` itself is an int.
                params.put("shipping_method", shippingMethod);
                params.put("device_token", myApplication.registrationId);
                return params;
            }
        };
        // Each selection reaches the server uncached.
        request.setShouldCache(false);
        MyApplication.getInstance().addToRequestQueue(request, TAG_REQUEST);
    }

    /**
     * Places an order for the current cart with the given shipping address and message. It
     * delivers the created `Order`, or an `ApiError`, through `OrderCallback`.
     */
    public static void confirmOrder(final Context context, final String shippingAddress, final String message, String TAG_REQUEST, final OrderCallback callback){
        String url = String.format("%s/confirmOrder", MyApplication.getInstance().apiHostnameShopping);
        // Shows the indicator only for the two activity base classes.
        if(context instanceof AbstractFragmentActivity) {
            ((AbstractFragmentActivity) context).setLoadingVisible(true);
        }else if(context instanceof AbstractActivity){
            ((AbstractActivity) context).setLoading(true);
        }
        StringRequest request = new StringRequest(Request.Method.POST, url, new Response.Listener<String>() {

            @Override
            public void onResponse(String data) {
                // The indicator is cleared before the body is parsed.
                if(context instanceof AbstractFragmentActivity) {
                    ((AbstractFragmentActivity) context).setLoadingVisible(false);
                }else if(context instanceof AbstractActivity){
                    ((AbstractActivity) context).setLoading(false);
                }
                try {
                    JSONObject jsonObject = new JSONObject(data);
                    // Status 0, or no status at all, is reported as an error built from the reply.
                    if(jsonObject.optInt("status") == 0){
                        ApiError error = new ApiError(context, jsonObject);
                        if(callback != null)
                            callback.onResult(null, error);
                    }else{
                        // Unlike the cart calls, this passes "data" to `Order.fromJson` with no
                        // null check of its own. A reply without "data" hands `Order.fromJson` a
                        // null argument.
                        JSONObject json = jsonObject.optJSONObject("data");
                        Order order = Order.fromJson(json);
                        // On success the error is null.
                        callback.onResult(order, null);
                    }

                } catch (JSONException e) {
                    e.printStackTrace();
                    // A body that is not JSON reports the fixed localized parse-error string.
                    ApiError error = new ApiError(context.getString(R.string.json_parse_error));
                    if(callback != null)
                        callback.onResult(null, error);
                }
            }
        }, new Response.ErrorListener() {

            @Override
            public void onErrorResponse(VolleyError volleyError){
                // Clears the indicator when the request fails at the network or HTTP level.
                if (context instanceof AbstractFragmentActivity) {
                    ((AbstractFragmentActivity) context).setLoadingVisible(false);
                }else if(context instanceof AbstractActivity){
                    ((AbstractActivity) context).setLoading(false);
                }
                ApiError error = new ApiError(context,volleyError);
                if(callback != null)
                    callback.onResult(null, error);
            }
        }) {

            @Override
            public Map<String, String> getHeaders() {
                // Uses the same header rule as the cart calls.
                Map<String, String> params = new HashMap<>();
                params.put("Authorization", MyApplication.getInstance().apiKey);
                String userToken = MyApplication.getInstance().tokenKey;
                if(ModuleResolver.currentMember != null)
                    userToken = ModuleResolver.currentMember.sessionToken;
                params.put("Token", userToken);
                return params;
            }

            @Override
            protected Map<String,String> getParams() {
                Map<String, String> params = new HashMap<>();
                MyApplication myApplication = (MyApplication)context.getApplicationContext();
                // Sent as the caller's string; the server interprets it.
                params.put("shipping_address", shippingAddress);
                params.put("message", message);
                // Fixed value marking the order as coming from the Android client.
                params.put("channel", "android");
                // The device token is sent with the order, as with the cart calls.
                params.put("device_token", myApplication.registrationId);
                return params;
            }
        };
        // Not cached, so the order request reaches the server each time it is made.
        request.setShouldCache(false);
        MyApplication.getInstance().addToRequestQueue(request, TAG_REQUEST);
    }

    /**
     * Asks the server for a quotation instead of an order, sending the attention line and a name.
     * It delivers the parsed `Quotation`, or an `ApiError`, through `QuotationCallback`.
     */
    public static void requestQuotation(final Context context, final String quotationAttention, final String name, String TAG_REQUEST, final QuotationCallback callback){
        String url = String.format("%s/requestQuotation", MyApplication.getInstance().apiHostnameShopping);
        // Shows the indicator only for the two supported activity types.
        if(context instanceof AbstractFragmentActivity) {
            ((AbstractFragmentActivity) context).setLoadingVisible(true);
        }else if(context instanceof AbstractActivity){
            ((AbstractActivity) context).setLoading(true);
        }
        StringRequest request = new StringRequest(Request.Method.POST, url, new Response.Listener<String>() {

            @Override
            public void onResponse(String data) {
                // Hidden before parsing, on the same pattern as every other call.
                if(context instanceof AbstractFragmentActivity) {
                    ((AbstractFragmentActivity) context).setLoadingVisible(false);
                }else if(context instanceof AbstractActivity){
                    ((AbstractActivity) context).setLoading(false);
                }
                try {
                    JSONObject jsonObject = new JSONObject(data);
                    // A missing or zero status gives an error built from the reply.
                    if(jsonObject.optInt("status") == 0){
                        ApiError error = new ApiError(context, jsonObject);
                        if(callback != null)
                            callback.onResult(null, error);
                    }else{
                        // As in `confirmOrder`, "data" goes to `Quotation.fromJson` with no null
                        // check of its own.
                        JSONObject json = jsonObject.optJSONObject("data");
                        Quotation quotation = Quotation.fromJson(json);
                        callback.onResult(quotation, null);
                    }

                } catch (JSONException e) {
                    e.printStackTrace();
                    // A body that is not JSON reports the fixed localized parse-error string.
                    ApiError error = new ApiError(context.getString(R.string.json_parse_error));
                    if(callback != null)
                        callback.onResult(null, error);
                }
            }
        }, new Response.ErrorListener() {

            @Override
            public void onErrorResponse(VolleyError volleyError){
                // Clears the indicator on network or HTTP failure.
                if (context instanceof AbstractFragmentActivity) {
                    ((AbstractFragmentActivity) context).setLoadingVisible(false);
                }else if(context instanceof AbstractActivity){
                    ((AbstractActivity) context).setLoading(false);
                }
                ApiError error = new ApiError(context,volleyError);
                if(callback != null)
                    callback.onResult(null, error);
            }
        }) {

            @Override
            public Map<String, String> getHeaders() {
                // Uses the same header rule as every other call.
                Map<String, String> params = new HashMap<>();
                params.put("Authorization", MyApplication.getInstance().apiKey);
                String userToken = MyApplication.getInstance().tokenKey;
                if(ModuleResolver.currentMember != null)
                    userToken = ModuleResolver.currentMember.sessionToken;
                params.put("Token", userToken);
                return params;
            }

            @Override
            protected Map<String,String> getParams() {
                Map<String, String> params = new HashMap<>();
                MyApplication myApplication = (MyApplication)context.getApplicationContext();
                params.put("quotation_attention", quotationAttention);
                // The same fixed channel value as `confirmOrder`.
                params.put("channel", "android");
                params.put("name", name);
                params.put("device_token", myApplication.registrationId);
                return params;
            }
        };
        // Not cached.
        request.setShouldCache(false);
        MyApplication.getInstance().addToRequestQueue(request, TAG_REQUEST);
    }

    /**
     * Sends a new shipping country and returns the recalculated cart state through `callback`,
     * parsed exactly as in `getCart`.
     */
    public static void changeShippingCountry(final Context context, final String shippingCountry, String TAG_REQUEST, final CartCallback callback){
        String url = String.format("%s/changeShippingCountry", MyApplication.getInstance().apiHostnameShopping);
        // Always shows the indicator for the two supported activity types.
        if(context instanceof AbstractFragmentActivity) {
            ((AbstractFragmentActivity) context).setLoadingVisible(true);
        }else if(context instanceof AbstractActivity){
            ((AbstractActivity) context).setLoading(true);
        }
        StringRequest request = new StringRequest(Request.Method.POST, url, new Response.Listener<String>() {

            @Override
            public void onResponse(String data) {
                // Cleared before parsing.
                if(context instanceof AbstractFragmentActivity) {
                    ((AbstractFragmentActivity) context).setLoadingVisible(false);
                }else if(context instanceof AbstractActivity){
                    ((AbstractActivity) context).setLoading(false);
                }
                try {
                    JSONObject jsonObject = new JSONObject(data);
                    // A missing status reads as 0 and counts as a failure.
                    if(jsonObject.optInt("status") == 0){
                        ApiError error = new ApiError(context, jsonObject);
                        if(callback != null)
                            callback.onCart(null, null, null, null, null, null, error);
                    }else{
                        JSONObject json = jsonObject.optJSONObject("data");
                        // Without "data", the all-null branch below runs.
                        if(json != null){
                            Cart cart = Cart.fromJson(json.optJSONObject("cart"));
                            List<CartItem> items = CartItem.fromJsonArray(json.optJSONArray("items"));
                            List<Promotion> promotions = Promotion.fromJsonArray(json.optJSONArray("shipping_choices"));
                            AppConfig pointSetting = AppConfig.fromJson(json.optJSONObject("point_setting"));
                            // Also overwrites the shared member's point balance, to 0 if the key
                            // is absent.
                            if(ModuleResolver.currentMember != null)
                                ModuleResolver.currentMember.point = json.optInt("current_user_point");
                            List<ShippingCountry> countries = new ArrayList<ShippingCountry>();
                            // Countries default to the empty list when the reply omits them.
                            if(json.has("shipping_countries"))
                                countries = ShippingCountry.fromJsonArray(json.optJSONArray("shipping_countries"));
                            String message = null;
                            if(json.has("message"))
                                message = json.optString("message");
                            // On success the error is null.
                            callback.onCart(cart, items, promotions, countries, message, pointSetting, null);
                        }else{
                            callback.onCart(null, null, null, null, null, null, null);
                        }
                    }

                } catch (JSONException e) {
                    e.printStackTrace();
                    // A body that is not JSON reports the fixed localized error.
                    ApiError error = new ApiError(context.getString(R.string.json_parse_error));
                    if(callback != null)
                        callback.onCart(null, null, null, null, null, null, error);
                }
            }
        }, new Response.ErrorListener() {

            @Override
            public void onErrorResponse(VolleyError volleyError){
                // Clears the indicator on failure.
                if (context instanceof AbstractFragmentActivity) {
                    ((AbstractFragmentActivity) context).setLoadingVisible(false);
                }else if(context instanceof AbstractActivity){
                    ((AbstractActivity) context).setLoading(false);
                }
                ApiError error = new ApiError(context,volleyError);
                if(callback != null)
                    callback.onCart(null, null, null, null, null, null, error);
            }
        }) {

            @Override
            public Map<String, String> getHeaders() {
                // Uses the same header rule as the other calls.
                Map<String, String> params = new HashMap<>();
                params.put("Authorization", MyApplication.getInstance().apiKey);
                String userToken = MyApplication.getInstance().tokenKey;
                if(ModuleResolver.currentMember != null)
                    userToken = ModuleResolver.currentMember.sessionToken;
                params.put("Token", userToken);
                return params;
            }

            @Override
            protected Map<String,String> getParams() {
                Map<String, String> params = new HashMap<>();
                MyApplication myApplication = (MyApplication)context.getApplicationContext();
                params.put("device_token", myApplication.registrationId);
                // Sent as the caller's string unchanged.
                params.put("shipping_country", shippingCountry);
                return params;
            }
        };
        // Not cached.
        request.setShouldCache(false);
        MyApplication.getInstance().addToRequestQueue(request, TAG_REQUEST);
    }

    /**
     * Sends only the device token and returns the cart state the server reports for checkout
     * through `callback`, parsed exactly as in `getCart`.
     */
    public static void checkout(final Context context, String TAG_REQUEST, final CartCallback callback){
        String url = String.format("%s/checkout", MyApplication.getInstance().apiHostnameShopping);
        // Always shows the indicator for the two supported activity types.
        if(context instanceof AbstractFragmentActivity) {
            ((AbstractFragmentActivity) context).setLoadingVisible(true);
        }else if(context instanceof AbstractActivity){
            ((AbstractActivity) context).setLoading(true);
        }
        StringRequest request = new StringRequest(Request.Method.POST, url, new Response.Listener<String>() {

            @Override
            public void onResponse(String data) {
                // Hidden before parsing.
                if(context instanceof AbstractFragmentActivity) {
                    ((AbstractFragmentActivity) context).setLoadingVisible(false);
                }else if(context instanceof AbstractActivity){
                    ((AbstractActivity) context).setLoading(false);
                }
                try {
                    JSONObject jsonObject = new JSONObject(data);
                    // A zero or missing status becomes an error built from the reply.
                    if(jsonObject.optInt("status") == 0){
                        ApiError error = new ApiError(context, jsonObject);
                        if(callback != null)
                            callback.onCart(null, null, null, null, null, null, error);
                    }else{
                        JSONObject json = jsonObject.optJSONObject("data");
                        // A success reply without "data" falls through to the all-null callback.
                        if(json != null){
                            Cart cart = Cart.fromJson(json.optJSONObject("cart"));
                            List<CartItem> items = CartItem.fromJsonArray(json.optJSONArray("items"));
                            List<Promotion> promotions = Promotion.fromJsonArray(json.optJSONArray("shipping_choices"));
                            AppConfig pointSetting = AppConfig.fromJson(json.optJSONObject("point_setting"));
                            // Checkout also refreshes the shared member's point balance.
                            if(ModuleResolver.currentMember != null)
                                ModuleResolver.currentMember.point = json.optInt("current_user_point");
                            List<ShippingCountry> countries = new ArrayList<ShippingCountry>();
                            if(json.has("shipping_countries"))
                                countries = ShippingCountry.fromJsonArray(json.optJSONArray("shipping_countries"));
                            String message = null;
                            if(json.has("message"))
                                message = json.optString("message");
                            // The error is null on success.
                            callback.onCart(cart, items, promotions, countries, message, pointSetting, null);
                        }else{
                            callback.onCart(null, null, null, null, null, null, null);
                        }
                    }

                } catch (JSONException e) {
                    e.printStackTrace();
                    // A body that is not JSON reports the fixed localized error.
                    ApiError error = new ApiError(context.getString(R.string.json_parse_error));
                    if(callback != null)
                        callback.onCart(null, null, null, null, null, null, error);
                }
            }
        }, new Response.ErrorListener() {

            @Override
            public void onErrorResponse(VolleyError volleyError){
                // Clears the indicator on network or HTTP failure.
                if (context instanceof AbstractFragmentActivity) {
                    ((AbstractFragmentActivity) context).setLoadingVisible(false);
                }else if(context instanceof AbstractActivity){
                    ((AbstractActivity) context).setLoading(false);
                }
                ApiError error = new ApiError(context,volleyError);
                if(callback != null)
                    callback.onCart(null, null, null, null, null, null, error);
            }
        }) {

            @Override
            public Map<String, String> getHeaders() {
                // Uses the same header rule as the other calls.
                Map<String, String> params = new HashMap<>();
                params.put("Authorization", MyApplication.getInstance().apiKey);
                String userToken = MyApplication.getInstance().tokenKey;
                if(ModuleResolver.currentMember != null)
                    userToken = ModuleResolver.currentMember.sessionToken;
                params.put("Token", userToken);
                return params;
            }

            @Override
            protected Map<String,String> getParams() {
                Map<String, String> params = new HashMap<>();
                MyApplication myApplication = (MyApplication)context.getApplicationContext();
                // The device token is the only form field, so the server has to identify the cart
                // from it or from the Token header.
                params.put("device_token", myApplication.registrationId);
                return params;
            }
        };
        // Not cached.
        request.setShouldCache(false);
        MyApplication.getInstance().addToRequestQueue(request, TAG_REQUEST);
    }

    /**
     * Asks the server to apply `point` loyalty points to the cart and returns the updated cart
     * state through `callback`, parsed exactly as in `getCart`.
     */
    public static void redeemPoint(final Context context, final int point, String TAG_REQUEST, final CartCallback callback){
        String url = String.format("%s/redeemPointForCart", MyApplication.getInstance().apiHostnameShopping);
        // Always shows the indicator for the two supported activity types.
        if(context instanceof AbstractFragmentActivity) {
            ((AbstractFragmentActivity) context).setLoadingVisible(true);
        }else if(context instanceof AbstractActivity){
            ((AbstractActivity) context).setLoading(true);
        }
        StringRequest request = new StringRequest(Request.Method.POST, url, new Response.Listener<String>() {

            @Override
            public void onResponse(String data) {
                // Cleared before parsing.
                if(context instanceof AbstractFragmentActivity) {
                    ((AbstractFragmentActivity) context).setLoadingVisible(false);
                }else if(context instanceof AbstractActivity){
                    ((AbstractActivity) context).setLoading(false);
                }
                try {
                    // The body is parsed before it is logged, so a body that is not JSON goes to
                    // the catch block without reaching the log line.
                    JSONObject jsonObject = new JSONObject(data);
                    // Writes the whole raw reply to the info log on every call that parses as
                    // JSON.
                    Log.i("TAG_DEBUG", "RESPONSE REDEEM POINT: " + data);
                    // A missing or zero status gives an error built from the reply.
                    if(jsonObject.optInt("status") == 0){
                        ApiError error = new ApiError(context, jsonObject);
                        if(callback != null)
                            callback.onCart(null, null, null, null, null, null, error);
                    }else{
                        JSONObject json = jsonObject.optJSONObject("data");
                        // Without "data", every callback argument is null.
                        if(json != null){
                            Cart cart = Cart.fromJson(json.optJSONObject("cart"));
                            List<CartItem> items = CartItem.fromJsonArray(json.optJSONArray("items"));
                            List<Promotion> promotions = Promotion.fromJsonArray(json.optJSONArray("shipping_choices"));
                            AppConfig pointSetting = AppConfig.fromJson(json.optJSONObject("point_setting"));
                            // The new balance replaces the member's points after redemption, or
                            // becomes 0 if the reply omits it.
                            if(ModuleResolver.currentMember != null)
                                ModuleResolver.currentMember.point = json.optInt("current_user_point");
                            List<ShippingCountry> countries = new ArrayList<ShippingCountry>();
                            if(json.has("shipping_countries"))
                                countries = ShippingCountry.fromJsonArray(json.optJSONArray("shipping_countries"));
                            String message = null;
                            if(json.has("message"))
                                message = json.optString("message");
                            // On success the error is null, and the returned cart's `pointRedeem`
                            // carries the server's value.
                            callback.onCart(cart, items, promotions, countries, message, pointSetting, null);
                        }else{
                            callback.onCart(null, null, null, null, null, null, null);
                        }
                    }

                } catch (JSONException e) {
                    e.printStackTrace();
                    // A body that is not JSON reports the fixed localized error.
                    ApiError error = new ApiError(context.getString(R.string.json_parse_error));
                    if(callback != null)
                        callback.onCart(null, null, null, null, null, null, error);
                }
            }
        }, new Response.ErrorListener() {

            @Override
            public void onErrorResponse(VolleyError volleyError){
                // Clears the indicator on failure.
                if (context instanceof AbstractFragmentActivity) {
                    ((AbstractFragmentActivity) context).setLoadingVisible(false);
                }else if(context instanceof AbstractActivity){
                    ((AbstractActivity) context).setLoading(false);
                }
                ApiError error = new ApiError(context,volleyError);
                if(callback != null)
                    callback.onCart(null, null, null, null, null, null, error);
            }
        }) {

            @Override
            public Map<String, String> getHeaders() {
                // Uses the same header rule as the other calls.
                Map<String, String> params = new HashMap<>();
                params.put("Authorization", MyApplication.getInstance().apiKey);
                String userToken = MyApplication.getInstance().tokenKey;
                if(ModuleResolver.currentMember != null)
                    userToken = ModuleResolver.currentMember.sessionToken;
                params.put("Token", userToken);
                return params;
            }

            @Override
            protected Map<String,String> getParams() {
                Map<String, String> params = new HashMap<>();
                MyApplication myApplication = (MyApplication)context.getApplicationContext();
                params.put("device_token", myApplication.registrationId);
                // Sent as a decimal string, for example 150 becomes "150". The value is not
                // range-checked here, so 0 or a negative number goes to the server as given.
                params.put("point", String.valueOf(point));
                return params;
            }
        };
        // Not cached.
        request.setShouldCache(false);
        MyApplication.getInstance().addToRequestQueue(request, TAG_REQUEST);
    }

    /**
     * Returns 0 because no field is a file descriptor.
     */
    @Override
    public int describeContents() {
        return 0;
    }

    /**
     * Writes the twelve fields in the order the `Parcel` constructor reads them. Keep both lists
     * in step.
     */
    @Override
    public void writeToParcel(Parcel dest, int flags) {
        dest.writeInt(this.cartId);
        dest.writeString(this.uuid);
        dest.writeInt(this.userId);
        dest.writeString(this.deviceToken);
        dest.writeString(this.updatedAt);
        dest.writeInt(this.shippingMethod);
        // `writeString` accepts null, so a cart without a shipping country survives the round trip
        // as null.
        dest.writeString(this.shippingCountry);
        dest.writeInt(this.userAddress);
        dest.writeInt(this.totalQuantity);
        dest.writeInt(this.shop);
        dest.writeInt(this.point);
        dest.writeInt(this.pointRedeem);
    }

    /**
     * Receives every cart-returning call. On failure only `error` is set and the rest are null. On
     * success `error` is null. When a success reply has no data object, all seven arguments are
     * null.
     */
    public interface CartCallback{
        void onCart(Cart result, List<CartItem> items, List<Promotion> shippingChoices, List<ShippingCountry> shippingCountries, String message, AppConfig pointSetting, ApiError error);
    }

    /**
     * Receives the `confirmOrder` outcome: an order with a null error, or a null order with an
     * error.
     */
    public interface OrderCallback{
        void onResult(Order result, ApiError error);
    }

    /**
     * Receives the `requestQuotation` outcome in the same result-or-error shape as
     * `OrderCallback`.
     */
    public interface QuotationCallback{
        void onResult(Quotation result, ApiError error);
    }
}
