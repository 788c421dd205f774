/*
 * Holds a poster's id, uuid, name and optional image parsed from API JSON, and fetches a single
 * poster by key. fetchById posts the key through the application's Volley queue, shows the calling
 * activity's loading indicator until either listener runs, and hands a parsed Poster or an
 * ApiError to an optional callback.
 */
package com.garronia.model;

import android.content.Context;

import com.android.volley.Request;
import com.android.volley.Response;
import com.android.volley.VolleyError;
import com.android.volley.toolbox.StringRequest;
import com.garronia.app.R;
import com.garronia.application.MyApplication;
import com.garronia.single_theme.AbstractActivity;
import com.garronia.single_theme.AbstractFragmentActivity;

import java.util.HashMap;
import java.util.Map;

import org.json.JSONException;
import org.json.JSONObject;

public class Poster {
    public int id;
    public String uuid;
    public String name;
    public Image image;

    /**
     * Returns null for a null object. name falls back to an empty string explicitly, while id
     * becomes 0 and uuid takes the opt default when missing.
     */
    public static Poster fromJson(JSONObject o) {
        if (o == null)
            return null;
        Poster smva = new Poster();
        smva.id = o.optInt("id");
        smva.uuid = o.optString("uuid");
        smva.name = o.optString("name", "");
        // isNull is true both for a missing key and for JSON null, so image stays null in either
        // case; any other value goes through optJSONObject to Image.fromJson.
        if (!o.isNull("image"))
            smva.image = Image.fromJson(o.optJSONObject("image"));
        return smva;
    }

    /**
     * obj is set with a null error on success, or null with an error on failure; a success without
     * a data object gives null for both.
     */
    public interface PosterCallback {
        public void onResult(Poster obj, ApiError error);
    }
    /**
     * Sends posterId as the poster form field in a POST to {apiHostname}/posterByID, queued with
     * tagRequest.
     */
    public static void fetchById(final Context context, String posterId, String tagRequest, final PosterCallback callback) {
        String url = String.format("%s/posterByID", MyApplication.getInstance().apiHostname);
        // Shows a loading indicator only for the two activity base types, AbstractFragmentActivity
        // first.
        if (context instanceof AbstractFragmentActivity) {
            ((AbstractFragmentActivity) context).setLoadingVisible(true);
        } else if (context instanceof AbstractActivity) {
            ((AbstractActivity) context).setLoading(true);
        }

        StringRequest request = new StringRequest(
                Request.Method.POST,
                url,
                new Response.Listener<String>() {
                    @Override
                    public void onResponse(String response) {
                        // Hidden before parsing so a malformed body still ends the loading state.
                        if (context instanceof AbstractFragmentActivity) {
                            ((AbstractFragmentActivity) context).setLoadingVisible(false);
                        } else if (context instanceof AbstractActivity) {
                            ((AbstractActivity) context).setLoading(false);
                        }
                        JSONObject jObj;
                        try {
                            jObj = new JSONObject(response);
                            // Missing or non-numeric status reads as 0 and is treated as an API
                            // error.
                            if (jObj.optInt("status") == 0) {
                                ApiError error = new ApiError(context, jObj);
                                if (callback != null) {
                                    callback.onResult(null, error);
                                }
                            } else {
                                JSONObject d = jObj.optJSONObject("data");
                                // Null when data is absent or not an object.
                                Poster item = Poster.fromJson(d);
                                if (callback != null) {
                                    callback.onResult(item, null);
                                }
                            }
                        } catch (JSONException e) {
                            e.printStackTrace();
                            // Only invalid JSON lands here; the error text is the localized
                            // json_parse_error string.
                            ApiError error = new ApiError(context.getString(R.string.json_parse_error));
                            if (callback != null) {
                                callback.onResult(null, error);
                            }
                        }
                    }
                },
                new Response.ErrorListener() {
                    @Override
                    public void onErrorResponse(VolleyError e) {
                        // Covers network failures, timeouts and non-2xx statuses, clearing the
                        // indicator as the success path does.
                        if (context instanceof AbstractFragmentActivity) {
                            ((AbstractFragmentActivity) context).setLoadingVisible(false);
                        } else if (context instanceof AbstractActivity) {
                            ((AbstractActivity) context).setLoading(false);
                        }
                        ApiError error = new ApiError(context, e);
                        if (callback != null) {
                            callback.onResult(null, error);
                        }
                    }
                }
        ) {
            @Override
            public Map<String, String> getHeaders() {
                // Read by Volley at send time, so the current keys are used.
                HashMap<String, String> headers = new HashMap<>();
                headers.put("Authorization", MyApplication.getInstance().apiKey);
                headers.put("Token", MyApplication.getInstance().tokenKey);
                return headers;
            }

            @Override
            protected Map<String, String> getParams() {
                Map<String, String> params = new HashMap<String, String>();
                params.put("poster", posterId);

                return params;
            }
        };

        // Disables caching so each fetch reaches the server.
        request.setShouldCache(false);
        MyApplication.getInstance().addToRequestQueue(request, tagRequest);
    }
}
