/*
 * Models a contact entry parsed from server JSON and loads the list of entries from the app's API.
 * fromJson maps one object, and fromJsonArray maps an array, dropping slots that do not map.
 * loadContactUs posts a request, shows the calling activity's loading indicator while it runs, and
 * hands either the parsed list or an ApiError to the callback. The indicator is switched on before
 * the request is queued and switched off first in both the success and the error listener, so
 * every completion path clears it.
 */
package com.garronia.model;

import android.content.Context;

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

public class ContactUs {
    public int id;
    public String uuid;
    public String name;
    public Image image;
    public String value;
    public String type;



    public ContactUs() {

    }

    /**
     * Returns null only for a null argument. Missing string keys become empty strings and a
     * missing id becomes 0 through org.json's opt accessors, so even an empty JSON object yields
     * an object.
     */
    public static ContactUs fromJson(JSONObject jsonObject) {

        if (jsonObject == null) {
            return null;
        }

        ContactUs obj = new ContactUs();
        obj.id = jsonObject.optInt("id");
        obj.uuid = jsonObject.optString("uuid");
        obj.name = jsonObject.optString("name");
        obj.value = jsonObject.optString("value");
        obj.type = jsonObject.optString("type");


        // isNull is true both for an absent key and for an explicit JSON null, so either case
        // leaves image null without calling Image.fromJson.
        if (jsonObject.isNull("image")) {
            obj.image = null;
        } else {
            obj.image = Image.fromJson(jsonObject.optJSONObject("image"));
        }

        return obj;
    }

    /**
     * Never returns null. A null array gives an empty list, and slots that are not JSON objects
     * map to null in fromJson and are skipped, so the result can be shorter than the array.
     */
    public static List<ContactUs> fromJsonArray(JSONArray jsonArray) {
        List<ContactUs> data = new ArrayList<>();
        if (jsonArray == null) {
            return data;
        }
        int len = jsonArray.length();
        for (int i = 0; i < len; ++i) {
            ContactUs contactUs = fromJson(jsonArray.optJSONObject(i));
            if (contactUs != null) {
                data.add(contactUs);
            }
        }
        return data;
    }

    /**
     * In every path of loadContactUs exactly one argument is non-null: the list on success, the
     * error otherwise.
     */
    public interface ContactUsCallback {
        void onResult(List<ContactUs> contactUsList, ApiError apiError);
    }

    /**
     * uuid is posted as the form field named category, and tag goes to MyApplication's queue with
     * the request. context must be non-null, because the parse-error path calls getString on it.
     */
    public static void loadContactUs(final Context context, final String uuid, String tag, final ContactUsCallback contactUsCallback) {
        String url = String.format("%s/getContactUs", MyApplication.getInstance().apiHostname);

        if (context instanceof AbstractFragmentActivity) {
            ((AbstractFragmentActivity) context).setLoadingVisible(true);
        } else if (context instanceof AbstractActivity) {
            ((AbstractActivity) context).setLoading(true);
        }

        StringRequest request = new StringRequest(Request.Method.POST, url, new Response.Listener<String>() {
            @Override
            public void onResponse(String response) {
                if (context instanceof AbstractFragmentActivity) {
                    ((AbstractFragmentActivity) context).setLoadingVisible(false);
                } else if (context instanceof AbstractActivity) {
                    ((AbstractActivity) context).setLoading(false);
                }

                try {
                    JSONObject responseJson = new JSONObject(response);
                    // optInt yields 0 for an absent or non-numeric status, so such responses also
                    // take the error branch.
                    if (responseJson.optInt("status") == 0) {
                        ApiError apiError = new ApiError(context, responseJson);
                        if (contactUsCallback != null) {
                            contactUsCallback.onResult(null, apiError);
                        }
                    } else {
                        // If data is missing or not an array, optJSONArray yields null and the
                        // callback still gets an empty list, not an error.
                        JSONArray contactUsJsonArray = responseJson.optJSONArray("data");
                        List<ContactUs> contactUsList = fromJsonArray(contactUsJsonArray);
                        if (contactUsCallback != null) {
                            contactUsCallback.onResult(contactUsList, null);
                        }
                    }
                } catch (JSONException e) {
                    e.printStackTrace();
                    ApiError apiError = new ApiError(context.getString(R.string.json_parse_error));
                    if (contactUsCallback != null) {
                        contactUsCallback.onResult(null, apiError);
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
                ApiError apiError = new ApiError(context, error);
                if (contactUsCallback != null) {
                    contactUsCallback.onResult(null, apiError);
                }
            }
        }) {
            @Override
            public Map<String, String> getHeaders() {
                Map<String, String> params = new HashMap<>();
                // Both headers are read from the application singleton each time this runs, not
                // captured when loadContactUs was called.
                params.put("Authorization", MyApplication.getInstance().apiKey);
                params.put("Token", MyApplication.getInstance().tokenKey);
                return params;
            }

            @Override
            protected Map<String, String> getParams() {
                Map<String, String> params = new HashMap<>();
                params.put("category", uuid);
                return params;
            }
        };

        // Volley's response cache is turned off, so each call goes to the server.
        request.setShouldCache(false);
        MyApplication.getInstance().addToRequestQueue(request, tag);
    }




}
