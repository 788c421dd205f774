/*
 * Turns the ways an API call can fail into a code and a message that can be shown to the user.
 * Callers build one from a server error body, a Volley transport exception, an explicit code and
 * detail, or a bare message. The model classes pass it to their callbacks in place of data. When
 * no usable text is given, the explicit-code and bare-message constructors substitute a generic
 * service-unavailable message.
 */
package com.garronia.model;

import android.content.Context;

import com.android.volley.AuthFailureError;
import com.android.volley.NetworkError;
import com.android.volley.NoConnectionError;
import com.android.volley.ParseError;
import com.android.volley.ServerError;
import com.android.volley.TimeoutError;
import com.android.volley.VolleyError;
import com.garronia.app30f680c63faeca6a0752efc356bd758bd830e164.R;

import org.json.JSONObject;

public class ApiError {
    public String code = "";
    public String message = "";

    /**
     * A null or empty detail is replaced by the generic text, while the code is stored exactly as
     * given.
     */
    public ApiError(Context context, String _code, String _detail) {
        code = _code;
        message = _detail;
        if (message == null || message.equals("")) {
            message = "Service Unavailable! Please contact administrator";
        }
    }

    public ApiError(Context context, JSONObject json) {
        JSONObject response = json.optJSONObject("error");
        if (response == null) {
            code = "";
            message = "Service Unavailable! Please contact administrator";
        } else {
            code = response.optString("code");
            // Looks up a string resource named err_ plus the code, so code 404 maps to err_404;
            // getIdentifier returns 0 when no such resource exists.
            int resId = context.getResources().getIdentifier("err_"+code, "string",context.getPackageName());
            if (resId == 0) {
                // Without a matching resource the server's detail text is used, or an empty string
                // if detail is absent.
                message = response.optString("detail");
            } else {
                message = context.getString(resId);
            }
        }
    }

    public ApiError(String _message) {
        message = _message;
        if (message == null || message.equals("")) {
            message = "Service Unavailable! Please contact administrator";
        }
    }

    public ApiError(Context context, VolleyError error) {
        int resId;
        // In Volley, NoConnectionError is a subclass of NetworkError, so this test must come
        // before the NetworkError branch or offline failures would get the generic network text.
        if (error instanceof TimeoutError || error instanceof NoConnectionError) {
            resId = R.string.error_network_timeout;
        }
        else if (error instanceof AuthFailureError) {
            resId = R.string.error_auth_failure;
        }
        else if (error instanceof ServerError) {
            resId = R.string.error_server;
        }
        else if (error instanceof NetworkError) {
            resId = R.string.error_network;
        }
        else if (error instanceof ParseError) {
            resId = R.string.error_json_parse;
        }
        else {
            // other error types leave the message empty
            return;
        }
        message = context.getString(resId);
    }
}
