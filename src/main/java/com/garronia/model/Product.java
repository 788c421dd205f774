/*
 * Models a catalogue product and fetches products from the shop API. fromJson and fromJsonArray
 * turn server JSON into Product objects. The Parcel constructor and writeToParcel let a Product be
 * passed between Android components. Each static loader sends a form-encoded POST with the
 * application's Authorization and Token headers and shows the calling activity's loading indicator
 * until the reply arrives. It then reads a {status, data} reply and reports to a two-argument
 * callback, which gets a result on success or an ApiError otherwise.
 */
package com.garronia.model;

import android.content.Context;
import android.os.Parcel;
import android.os.Parcelable;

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

import com.android.volley.Request;
import com.android.volley.Response;
import com.android.volley.VolleyError;
import com.android.volley.toolbox.StringRequest;

/**
 * Fields are public and set directly by fromJson and the Parcel constructor. There are no setters
 * or validation, so any field may hold a default such as 0 or an empty string when the server left
 * it out.
 */
public class Product implements Parcelable {

    /**
     * Read from the JSON key "id". optInt gives 0 when the key is missing or not numeric.
     */
    public int productId;
    /**
     * uuid, code and name come from keys of the same name. optString gives an empty string when a
     * key is missing.
     */
    public String uuid;
    public String code;
    public String name;
    /**
     * Filled from the JSON key "detail", not "description".
     */
    public String description;
    /**
     * Stays null when the JSON has no "image" object. When set, fromJson also puts it at the front
     * of gallery.
     */
    public Image image;
    /**
     * price and pricePromotion are kept as the strings the server sent. Nothing here parses them
     * as numbers, so formatting and comparison are left to the code that reads them.
     */
    public String price;
    public String pricePromotion;
    /**
     * Category id from the "category" key, or 0 when absent.
     */
    public int category;
    /**
     * From "fit_image", defaulting to 0. Within this class it is only stored and parcelled.
     */
    public int fitImage;
    /**
     * weight, quantity and stock are read with optInt, so each is 0 when the server omits it.
     */
    public int weight;
    public int quantity;
    public int stock;
    /**
     * After fromJson, holds the main image (if any) as its first entry, followed by the server's
     * "gallery" entries in order.
     */
    public List<Banner> gallery;

    /**
     * Leaves every field at its Java default. fromJson starts from this and fills the fields.
     */
    public Product() {
    }

    /**
     * Reads fields in exactly the order writeToParcel writes them. A Parcel has no field names, so
     * a new field must go at the same position in both methods, or every later field would read
     * the wrong bytes.
     */
    public Product(Parcel in) {
        this.productId = in.readInt();
        this.uuid = in.readString();
        this.code = in.readString();
        this.name = in.readString();
        this.description = in.readString();
        // Image's class loader lets the framework find Image's CREATOR. A null image written by
        // writeParcelable comes back as null.
        this.image = in.readParcelable(Image.class.getClassLoader());
        this.price = in.readString();
        this.pricePromotion = in.readString();
        this.category = in.readInt();
        this.fitImage = in.readInt();
        this.weight = in.readInt();
        this.quantity = in.readInt();
        this.stock = in.readInt();
        // readTypedList appends into an existing list, so a fresh list is made first. Each element
        // is rebuilt through Banner.CREATOR.
        this.gallery = new ArrayList<>();
        in.readTypedList(this.gallery, Banner.CREATOR);
    }

    /**
     * Maps one server object to a Product, filling any missing key with a default instead of
     * failing. For example, {"id":7,"name":"Tea","image":{...},"gallery":[{...}]} gives productId
     * 7, name "Tea" and a gallery of two Banners with the main image first. Quantity, weight and
     * stock stay 0.
     */
    public static Product fromJson(JSONObject json) {
        // A null object gives null, and fromJsonArray relies on that to skip array items that are
        // not objects.
        if (json == null)
            return null;

        Product product = new Product();
        product.productId = json.optInt("id");
        product.uuid = json.optString("uuid");
        product.code = json.optString("code");
        product.name = json.optString("name");
        product.description = json.optString("detail");
        // optJSONObject returns null both when "image" is missing and when it is not an object, so
        // image stays null in either case.
        JSONObject jsonImage = json.optJSONObject("image");
        if (jsonImage != null) {
            product.image = Image.fromJson(jsonImage);
        }
        product.price = json.optString("price");
        product.pricePromotion = json.optString("price_promotion");
        product.category = json.optInt("category");
        // The explicit 0 matches optInt's own default. It is kept only to make the default
        // visible.
        product.fitImage = json.optInt("fit_image", 0);
        // isNull is true for a missing key as well as for a JSON null, so both cases take the
        // branch that sets an empty list.
        if (!json.isNull("gallery")) {
            product.gallery = Banner.fromJsonArray(json.optJSONArray("gallery"));
        } else {
            product.gallery = new ArrayList<>();
        }

        // The main image is shown first in the gallery
        if (product.image != null) {
            // Only the image is set on this Banner. Its other fields keep whatever defaults Banner
            // gives them.
            Banner mainImage = new Banner();
            mainImage.image = product.image;
            // Inserting at index 0 shifts the server entries right. For example, two gallery
            // Banners plus a main image give three entries, with the main image at position 0.
            product.gallery.add(0, mainImage);
        }

        // These reads do not depend on the gallery work above, so their position after it has no
        // effect on the result.
        product.weight = json.optInt("weight");
        product.quantity = json.optInt("quantity");
        product.stock = json.optInt("stock");
        return product;
    }

    /**
     * Builds a list of products from an array, dropping items that are not objects. For example,
     * [{...}, 5, {...}] gives two products.
     */
    public static List<Product> fromJsonArray(JSONArray array) {
        List<Product> products = new ArrayList<>();
        // A null array gives an empty list rather than null, so callers can iterate without a null
        // check.
        if (array == null) {
            return products;
        }
        // The length is read once. The array is not changed inside the loop.
        for (int i = 0, length = array.length(); i < length; i++) {
            // optJSONObject returns null for a non-object item, fromJson turns that into null, and
            // the check below drops it.
            Product product = Product.fromJson(array.optJSONObject(i));
            if (product != null) {
                products.add(product);
            }
        }
        return products;
    }

    /**
     * Fetches one page of best sellers. It follows the same steps as every loader here: show the
     * loading indicator, send a POST, and on any outcome hide the indicator before calling the
     * callback once. The context must not be null, because the parse-error path calls
     * context.getString and both ApiError paths receive it.
     */
    public static void loadBestSellers(final Context context, final int page, String tag, final ProductListCallback callback) {
        // apiHostname is read when the method is called, so a hostname changed later does not
        // affect a request already built.
        String url = String.format("%s/bestSellerProduct", MyApplication.getInstance().apiHostname);
        // Only the first matching activity type is used. Any other Context, such as a Service,
        // shows no indicator but still gets the callback.
        if (context instanceof AbstractFragmentActivity) {
            ((AbstractFragmentActivity) context).setLoadingVisible(true);
        } else if (context instanceof AbstractActivity) {
            ((AbstractActivity) context).setLoading(true);
        }
        // Volley encodes the map from getParams as the form body of this POST. Response listeners
        // run on Volley's delivery thread, which is the main thread by default, so they may touch
        // the UI.
        StringRequest request = new StringRequest(Request.Method.POST, url,
                new Response.Listener<String>() {
                    @Override
                    public void onResponse(String response) {
                        // The indicator is hidden before parsing, so it is already off when the
                        // callback runs on every path, including a parse failure.
                        if (context instanceof AbstractFragmentActivity) {
                            ((AbstractFragmentActivity) context).setLoadingVisible(false);
                        } else if (context instanceof AbstractActivity) {
                            ((AbstractActivity) context).setLoading(false);
                        }
                        try {
                            // A body that is not a JSON object throws JSONException and goes to
                            // the parse-error path below.
                            JSONObject json = new JSONObject(response);
                            // A missing "status" also reads as 0, so a reply such as
                            // {"data":[...]} with no status counts as an error. Only a non-zero
                            // status, such as {"status":1,"data":[...]}, reaches the success
                            // branch.
                            if (json.optInt("status") == 0) {
                                ApiError error = new ApiError(context, json);
                                if (callback != null) {
                                    callback.onResult(null, error);
                                }
                            } else {
                                // If "data" is missing or not an array, fromJsonArray returns an
                                // empty list, and the callback reports success with no products.
                                List<Product> products = Product.fromJsonArray(json.optJSONArray("data"));
                                if (callback != null) {
                                    callback.onResult(products, null);
                                }
                            }
                        } catch (JSONException e) {
                            e.printStackTrace();
                            // When the body cannot be parsed, the error message comes from a
                            // string resource, not from the response.
                            ApiError error = new ApiError(context.getString(R.string.json_parse_error));
                            if (callback != null) {
                                callback.onResult(null, error);
                            }
                        }
                    }
                }, new Response.ErrorListener() {
            @Override
            public void onErrorResponse(VolleyError volleyError) {
                // Called by Volley for network failures and error HTTP statuses. It hides the
                // indicator the same way the success path does.
                if (context instanceof AbstractFragmentActivity) {
                    ((AbstractFragmentActivity) context).setLoadingVisible(false);
                } else if (context instanceof AbstractActivity) {
                    ((AbstractActivity) context).setLoading(false);
                }
                // The ApiError is built from the VolleyError, not from a JSON body.
                ApiError error = new ApiError(context, volleyError);
                if (callback != null) {
                    callback.onResult(null, error);
                }
            }
        }) {
            @Override
            public Map<String, String> getHeaders() {
                Map<String, String> headers = new HashMap<>();
                headers.put("Authorization", MyApplication.getInstance().apiKey);
                headers.put("Token", MyApplication.getInstance().tokenKey);
                return headers;
            }

            @Override
            protected Map<String, String> getParams() {
                Map<String, String> params = new HashMap<>();
                params.put("page", String.valueOf(page));
                return params;
            }
        };
        // Turning off caching means Volley neither stores nor serves a cached reply, so each call
        // goes to the server.
        request.setShouldCache(false);
        // The tag is passed along with the request to the application's queue.
        MyApplication.getInstance().addToRequestQueue(request, tag);
    }

    /**
     * Fetches one page of products in a category. The category string is sent as given, with the
     * same status and data handling as loadBestSellers.
     */
    public static void loadProductsByCategory(final Context context, final String category, final int page, String tag, final ProductListCallback callback) {
        String url = String.format("%s/product", MyApplication.getInstance().apiHostname);
        if (context instanceof AbstractFragmentActivity) {
            ((AbstractFragmentActivity) context).setLoadingVisible(true);
        } else if (context instanceof AbstractActivity) {
            ((AbstractActivity) context).setLoading(true);
        }
        StringRequest request = new StringRequest(Request.Method.POST, url,
                new Response.Listener<String>() {
                    @Override
                    public void onResponse(String response) {
                        if (context instanceof AbstractFragmentActivity) {
                            ((AbstractFragmentActivity) context).setLoadingVisible(false);
                        } else if (context instanceof AbstractActivity) {
                            ((AbstractActivity) context).setLoading(false);
                        }
                        try {
                            JSONObject json = new JSONObject(response);
                            // Same envelope rule: a status of 0 or a missing status is treated as
                            // an error.
                            if (json.optInt("status") == 0) {
                                ApiError error = new ApiError(context, json);
                                if (callback != null) {
                                    callback.onResult(null, error);
                                }
                            } else {
                                // A missing "data" array again gives an empty list and a success
                                // callback.
                                List<Product> products = Product.fromJsonArray(json.optJSONArray("data"));
                                if (callback != null) {
                                    callback.onResult(products, null);
                                }
                            }
                        } catch (JSONException e) {
                            e.printStackTrace();
                            ApiError error = new ApiError(context.getString(R.string.json_parse_error));
                            if (callback != null) {
                                callback.onResult(null, error);
                            }
                        }
                    }
                }, new Response.ErrorListener() {
            @Override
            public void onErrorResponse(VolleyError volleyError) {
                // Network failures hide the indicator before the callback, as in the other
                // loaders.
                if (context instanceof AbstractFragmentActivity) {
                    ((AbstractFragmentActivity) context).setLoadingVisible(false);
                } else if (context instanceof AbstractActivity) {
                    ((AbstractActivity) context).setLoading(false);
                }
                ApiError error = new ApiError(context, volleyError);
                if (callback != null) {
                    callback.onResult(null, error);
                }
            }
        }) {
            @Override
            public Map<String, String> getHeaders() {
                Map<String, String> headers = new HashMap<>();
                headers.put("Authorization", MyApplication.getInstance().apiKey);
                headers.put("Token", MyApplication.getInstance().tokenKey);
                return headers;
            }

            @Override
            protected Map<String, String> getParams() {
                Map<String, String> params = new HashMap<>();
                params.put("page", String.valueOf(page));
                // Sent alongside page, so the server receives two form fields, for example page=1
                // and category=12.
                params.put("category", category);
                return params;
            }
        };
        // No caching, so a category reopened later is fetched fresh.
        request.setShouldCache(false);
        MyApplication.getInstance().addToRequestQueue(request, tag);
    }

    /**
     * Fetches a single product whose identifier is sent as the "product" form field. Unlike the
     * list loaders, it expects "data" to be one object and reports through ProductCallback.
     */
    public static void loadProductById(final Context context, final String product, String tag, final ProductCallback callback) {
        String url = String.format("%s/productByID", MyApplication.getInstance().apiHostname);
        if (context instanceof AbstractFragmentActivity) {
            ((AbstractFragmentActivity) context).setLoadingVisible(true);
        } else if (context instanceof AbstractActivity) {
            ((AbstractActivity) context).setLoading(true);
        }
        StringRequest request = new StringRequest(Request.Method.POST, url,
                new Response.Listener<String>() {
                    @Override
                    public void onResponse(String response) {
                        if (context instanceof AbstractFragmentActivity) {
                            ((AbstractFragmentActivity) context).setLoadingVisible(false);
                        } else if (context instanceof AbstractActivity) {
                            ((AbstractActivity) context).setLoading(false);
                        }
                        try {
                            JSONObject json = new JSONObject(response);
                            // A missing or zero status reports an error with a null product.
                            if (json.optInt("status") == 0) {
                                ApiError error = new ApiError(context, json);
                                if (callback != null) {
                                    callback.onResult(null, error);
                                }
                            } else {
                                // If "data" is missing or not an object, fromJson receives null
                                // and returns null, so the callback gets a null product and a null
                                // error. The variable holds one product despite its plural name.
                                Product products = Product.fromJson(json.optJSONObject("data"));
                                if (callback != null) {
                                    callback.onResult(products, null);
                                }
                            }
                        } catch (JSONException e) {
                            e.printStackTrace();
                            ApiError error = new ApiError(context.getString(R.string.json_parse_error));
                            if (callback != null) {
                                callback.onResult(null, error);
                            }
                        }
                    }
                }, new Response.ErrorListener() {
            @Override
            public void onErrorResponse(VolleyError volleyError) {
                // The error path hides the indicator and reports a null product with an ApiError.
                if (context instanceof AbstractFragmentActivity) {
                    ((AbstractFragmentActivity) context).setLoadingVisible(false);
                } else if (context instanceof AbstractActivity) {
                    ((AbstractActivity) context).setLoading(false);
                }
                ApiError error = new ApiError(context, volleyError);
                if (callback != null) {
                    callback.onResult(null, error);
                }
            }
        }) {
            @Override
            public Map<String, String> getHeaders() {
                Map<String, String> headers = new HashMap<>();
                headers.put("Authorization", MyApplication.getInstance().apiKey);
                headers.put("Token", MyApplication.getInstance().tokenKey);
                return headers;
            }

            @Override
            protected Map<String, String> getParams() {
                Map<String, String> params = new HashMap<>();
                // The identifier string goes into the form body unchanged.
                params.put("product", product);
                return params;
            }
        };
        // Caching is off here too, so stock and price come straight from the server.
        request.setShouldCache(false);
        MyApplication.getInstance().addToRequestQueue(request, tag);
    }

    /**
     * Fetches one page of new arrivals. Parsing and callbacks are the same as in loadBestSellers,
     * and only the endpoint differs.
     */
    public static void loadNewArrivals(final Context context, final int page, String tag, final ProductListCallback callback) {
        String url = String.format("%s/newArrivalProduct", MyApplication.getInstance().apiHostname);
        if (context instanceof AbstractFragmentActivity) {
            ((AbstractFragmentActivity) context).setLoadingVisible(true);
        } else if (context instanceof AbstractActivity) {
            ((AbstractActivity) context).setLoading(true);
        }
        StringRequest request = new StringRequest(Request.Method.POST, url,
                new Response.Listener<String>() {
                    @Override
                    public void onResponse(String response) {
                        if (context instanceof AbstractFragmentActivity) {
                            ((AbstractFragmentActivity) context).setLoadingVisible(false);
                        } else if (context instanceof AbstractActivity) {
                            ((AbstractActivity) context).setLoading(false);
                        }
                        try {
                            JSONObject json = new JSONObject(response);
                            // Status 0, or a status missing from the reply, leads to the error
                            // callback.
                            if (json.optInt("status") == 0) {
                                ApiError error = new ApiError(context, json);
                                if (callback != null) {
                                    callback.onResult(null, error);
                                }
                            } else {
                                // Items in "data" that are not objects are skipped by
                                // fromJsonArray.
                                List<Product> products = Product.fromJsonArray(json.optJSONArray("data"));
                                if (callback != null) {
                                    callback.onResult(products, null);
                                }
                            }
                        } catch (JSONException e) {
                            e.printStackTrace();
                            ApiError error = new ApiError(context.getString(R.string.json_parse_error));
                            if (callback != null) {
                                callback.onResult(null, error);
                            }
                        }
                    }
                }, new Response.ErrorListener() {
            @Override
            public void onErrorResponse(VolleyError volleyError) {
                if (context instanceof AbstractFragmentActivity) {
                    ((AbstractFragmentActivity) context).setLoadingVisible(false);
                } else if (context instanceof AbstractActivity) {
                    ((AbstractActivity) context).setLoading(false);
                }
                // The ApiError is built from the VolleyError, with a null product list.
                ApiError error = new ApiError(context, volleyError);
                if (callback != null) {
                    callback.onResult(null, error);
                }
            }
        }) {
            @Override
            public Map<String, String> getHeaders() {
                Map<String, String> headers = new HashMap<>();
                headers.put("Authorization", MyApplication.getInstance().apiKey);
                headers.put("Token", MyApplication.getInstance().tokenKey);
                return headers;
            }

            @Override
            protected Map<String, String> getParams() {
                Map<String, String> params = new HashMap<>();
                // The only form field is the page number as a decimal string.
                params.put("page", String.valueOf(page));
                return params;
            }
        };
        request.setShouldCache(false);
        MyApplication.getInstance().addToRequestQueue(request, tag);
    }

    /**
     * Searches products by free text, one page at a time. The search text goes into the form body
     * as given, and Volley URL-encodes it, so spaces and symbols reach the server intact.
     */
    public static void searchProducts(final Context context, final String search, final int page, String tag, final ProductListCallback callback) {
        String url = String.format("%s/searchProduct", MyApplication.getInstance().apiHostname);
        if (context instanceof AbstractFragmentActivity) {
            ((AbstractFragmentActivity) context).setLoadingVisible(true);
        } else if (context instanceof AbstractActivity) {
            ((AbstractActivity) context).setLoading(true);
        }
        StringRequest request = new StringRequest(Request.Method.POST, url,
                new Response.Listener<String>() {
                    @Override
                    public void onResponse(String response) {
                        if (context instanceof AbstractFragmentActivity) {
                            ((AbstractFragmentActivity) context).setLoadingVisible(false);
                        } else if (context instanceof AbstractActivity) {
                            ((AbstractActivity) context).setLoading(false);
                        }
                        try {
                            JSONObject json = new JSONObject(response);
                            // A reply without a non-zero status becomes an error, even if it
                            // contains data.
                            if (json.optInt("status") == 0) {
                                ApiError error = new ApiError(context, json);
                                if (callback != null) {
                                    callback.onResult(null, error);
                                }
                            } else {
                                // A search with no matches that returns an empty or missing "data"
                                // array yields an empty list, not an error.
                                List<Product> products = Product.fromJsonArray(json.optJSONArray("data"));
                                if (callback != null) {
                                    callback.onResult(products, null);
                                }
                            }
                        } catch (JSONException e) {
                            e.printStackTrace();
                            ApiError error = new ApiError(context.getString(R.string.json_parse_error));
                            if (callback != null) {
                                callback.onResult(null, error);
                            }
                        }
                    }
                }, new Response.ErrorListener() {
            @Override
            public void onErrorResponse(VolleyError volleyError) {
                if (context instanceof AbstractFragmentActivity) {
                    ((AbstractFragmentActivity) context).setLoadingVisible(false);
                } else if (context instanceof AbstractActivity) {
                    ((AbstractActivity) context).setLoading(false);
                }
                // Network and HTTP failures reach the callback as an ApiError.
                ApiError error = new ApiError(context, volleyError);
                if (callback != null) {
                    callback.onResult(null, error);
                }
            }
        }) {
            @Override
            public Map<String, String> getHeaders() {
                Map<String, String> headers = new HashMap<>();
                headers.put("Authorization", MyApplication.getInstance().apiKey);
                headers.put("Token", MyApplication.getInstance().tokenKey);
                return headers;
            }

            @Override
            protected Map<String, String> getParams() {
                Map<String, String> params = new HashMap<>();
                params.put("page", String.valueOf(page));
                // Both page and search are sent. For example, page=0 and search=green tea.
                params.put("search", search);
                return params;
            }
        };
        request.setShouldCache(false);
        MyApplication.getInstance().addToRequestQueue(request, tag);
    }

    /**
     * Looks up a single product from scanned QR text, sent unchanged as "qrcode_content". The
     * result is handled like loadProductById: one object in "data", reported through
     * ProductCallback.
     */
    public static void loadByQrCode(final Context context, final String qrCodeResult, String tag, final ProductCallback callback) {
        String url = String.format("%s/scanToGetInformation", MyApplication.getInstance().apiHostname);
        if (context instanceof AbstractFragmentActivity) {
            ((AbstractFragmentActivity) context).setLoadingVisible(true);
        } else if (context instanceof AbstractActivity) {
            ((AbstractActivity) context).setLoading(true);
        }
        StringRequest request = new StringRequest(Request.Method.POST, url,
                new Response.Listener<String>() {
                    @Override
                    public void onResponse(String response) {
                        if (context instanceof AbstractFragmentActivity) {
                            ((AbstractFragmentActivity) context).setLoadingVisible(false);
                        } else if (context instanceof AbstractActivity) {
                            ((AbstractActivity) context).setLoading(false);
                        }
                        try {
                            JSONObject json = new JSONObject(response);
                            // A status of 0 or a missing status means the scan found no product
                            // and the server's error is reported.
                            if (json.optInt("status") == 0) {
                                ApiError error = new ApiError(context, json);
                                if (callback != null) {
                                    callback.onResult(null, error);
                                }
                            } else {
                                // If "data" is missing, the callback gets (null, null), so callers
                                // should check the product as well as the error.
                                Product product = Product.fromJson(json.optJSONObject("data"));
                                if (callback != null) {
                                    callback.onResult(product, null);
                                }
                            }
                        } catch (JSONException e) {
                            e.printStackTrace();
                            ApiError error = new ApiError(context.getString(R.string.json_parse_error));
                            if (callback != null) {
                                callback.onResult(null, error);
                            }
                        }
                    }
                }, new Response.ErrorListener() {
            @Override
            public void onErrorResponse(VolleyError volleyError) {
                if (context instanceof AbstractFragmentActivity) {
                    ((AbstractFragmentActivity) context).setLoadingVisible(false);
                } else if (context instanceof AbstractActivity) {
                    ((AbstractActivity) context).setLoading(false);
                }
                // Failures in sending or receiving produce an ApiError and a null product.
                ApiError error = new ApiError(context, volleyError);
                if (callback != null) {
                    callback.onResult(null, error);
                }
            }
        }) {
            @Override
            public Map<String, String> getHeaders() {
                Map<String, String> headers = new HashMap<>();
                headers.put("Authorization", MyApplication.getInstance().apiKey);
                headers.put("Token", MyApplication.getInstance().tokenKey);
                return headers;
            }

            @Override
            protected Map<String, String> getParams() {
                Map<String, String> params = new HashMap<>();
                // The raw scanned string is the only form field.
                params.put("qrcode_content", qrCodeResult);
                return params;
            }
        };
        request.setShouldCache(false);
        MyApplication.getInstance().addToRequestQueue(request, tag);
    }

    /**
     * Fetches one page of recommended products, with the same request and reply handling as the
     * other paged list loaders.
     */
    public static void loadRecommendations(final Context context, final int page, String tag, final ProductListCallback callback) {
        String url = String.format("%s/recommendProduct", MyApplication.getInstance().apiHostname);
        if (context instanceof AbstractFragmentActivity) {
            ((AbstractFragmentActivity) context).setLoadingVisible(true);
        } else if (context instanceof AbstractActivity) {
            ((AbstractActivity) context).setLoading(true);
        }
        StringRequest request = new StringRequest(Request.Method.POST, url,
                new Response.Listener<String>() {
                    @Override
                    public void onResponse(String response) {
                        if (context instanceof AbstractFragmentActivity) {
                            ((AbstractFragmentActivity) context).setLoadingVisible(false);
                        } else if (context instanceof AbstractActivity) {
                            ((AbstractActivity) context).setLoading(false);
                        }
                        try {
                            JSONObject json = new JSONObject(response);
                            // A zero or absent status takes the error branch.
                            if (json.optInt("status") == 0) {
                                ApiError error = new ApiError(context, json);
                                if (callback != null) {
                                    callback.onResult(null, error);
                                }
                            } else {
                                // Recommendations go through the same array parsing, so items that
                                // are not objects are dropped.
                                List<Product> products = Product.fromJsonArray(json.optJSONArray("data"));
                                if (callback != null) {
                                    callback.onResult(products, null);
                                }
                            }
                        } catch (JSONException e) {
                            e.printStackTrace();
                            ApiError error = new ApiError(context.getString(R.string.json_parse_error));
                            if (callback != null) {
                                callback.onResult(null, error);
                            }
                        }
                    }
                }, new Response.ErrorListener() {
            @Override
            public void onErrorResponse(VolleyError volleyError) {
                if (context instanceof AbstractFragmentActivity) {
                    ((AbstractFragmentActivity) context).setLoadingVisible(false);
                } else if (context instanceof AbstractActivity) {
                    ((AbstractActivity) context).setLoading(false);
                }
                // As in the other loaders, the indicator is hidden before this error is reported.
                ApiError error = new ApiError(context, volleyError);
                if (callback != null) {
                    callback.onResult(null, error);
                }
            }
        }) {
            @Override
            public Map<String, String> getHeaders() {
                Map<String, String> headers = new HashMap<>();
                headers.put("Authorization", MyApplication.getInstance().apiKey);
                headers.put("Token", MyApplication.getInstance().tokenKey);
                return headers;
            }

            @Override
            protected Map<String, String> getParams() {
                Map<String, String> params = new HashMap<>();
                // The page number is the only parameter.
                params.put("page", String.valueOf(page));
                return params;
            }
        };
        // No caching, so each call asks the server for fresh recommendations.
        request.setShouldCache(false);
        MyApplication.getInstance().addToRequestQueue(request, tag);
    }

    /**
     * Returns 0 because no field carries a file descriptor.
     */
    @Override
    public int describeContents() {
        return 0;
    }

    /**
     * The order here defines the Parcel layout that the Parcel constructor reads back, field for
     * field.
     */
    @Override
    public void writeToParcel(Parcel dest, int flags) {
        dest.writeInt(this.productId);
        dest.writeString(this.uuid);
        dest.writeString(this.code);
        dest.writeString(this.name);
        dest.writeString(this.description);
        // flags are passed through to Image's own writeToParcel. A null image is written as a null
        // marker.
        dest.writeParcelable(this.image, flags);
        dest.writeString(this.price);
        dest.writeString(this.pricePromotion);
        dest.writeInt(this.category);
        dest.writeInt(this.fitImage);
        dest.writeInt(this.weight);
        dest.writeInt(this.quantity);
        dest.writeInt(this.stock);
        // Each Banner is written by its own writeToParcel. The reader rebuilds them with
        // Banner.CREATOR into a new list.
        dest.writeTypedList(this.gallery);
    }

    /**
     * Parcelable requires this static field by name. The framework calls createFromParcel, which
     * hands off to the Parcel constructor.
     */
    public static final Creator<Product> CREATOR = new Creator<Product>() {
        @Override
        public Product createFromParcel(Parcel source) {
            return new Product(source);
        }

        @Override
        public Product[] newArray(int size) {
            // Returns an array of the given size with every slot null, as the framework expects.
            return new Product[size];
        }
    };

    /**
     * On success, products is non-null (possibly empty) and error is null. On failure, products is
     * null and error describes the server, parse or network problem.
     */
    public interface ProductListCallback {
        void onResult(List<Product> products, ApiError error);
    }

    /**
     * On failure, product is null and error is set. On success, error is null, but product can
     * still be null when the reply's "data" is missing or not an object.
     */
    public interface ProductCallback {
        void onResult(Product product, ApiError error);
    }
}
