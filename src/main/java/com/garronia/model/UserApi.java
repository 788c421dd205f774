/*
 * Converts member account JSON from the server into UserApi objects and back, and wraps each
 * account, address, attention-list, point and session endpoint in a Volley StringRequest. Each
 * request method first checks ModuleResolver.currentMember when the endpoint needs a session,
 * turns on the calling screen's loading indicator, and queues a request whose headers and form
 * parameters Volley asks for only when it sends. A response with status 0 becomes an ApiError;
 * otherwise its data is parsed and handed to one of the nested callback interfaces. Calls that
 * change the stored login write it through LoginDao, either as the raw response or as a body
 * rebuilt by buildSessionJson around the current session token.
 */
package com.garronia.model;

import android.content.Context;
import android.preference.PreferenceManager;
import android.util.Log;

import com.android.volley.Response;
import com.android.volley.VolleyError;
import com.android.volley.toolbox.StringRequest;
import com.google.gson.Gson;
import com.google.gson.JsonObject;
import com.garronia.app.R;
import com.garronia.application.MyApplication;
import com.garronia.model.db.LoginDao;
import com.garronia.modules.ModuleResolver;
import com.garronia.single_theme.AbstractActivity;
import com.garronia.single_theme.AbstractFragmentActivity;

import co.app.common.util.RandomUtil;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Instances are plain mutable records. fromJson fills them from a server object, and the edit and
 * register calls read name, lastname, telephone, sex and dob, plus email, password and fbId for
 * registration, to build the form body. ModuleResolver.currentMember holds the signed-in instance,
 * and the request methods below read its sessionToken and point.
 */
public class UserApi {
    public String code;
    public String lastname;
    /**
     * Never set by fromJson, so parsed users leave it null. registerCustomField sends it as given
     * in the password parameter, and buildSessionJson writes an empty password into stored
     * sessions.
     */
    public String password;
    /**
     * Extra profile values, parsed from the string under the fields key. An absent or unparsable
     * value becomes an empty JSONObject rather than null, so readers can call opt methods on it
     * directly.
     */
    public JSONObject fields;
    public String name;
    public String email;
    public String telephone;
    /**
     * Empty string, not null, when the server omits dob or sends JSON null. The edit and register
     * calls send a dob parameter only when this is non-empty, so an empty value sends no dob key
     * at all.
     */
    public String dob;
    /**
     * Read with optInt, so a missing sex becomes 0. The form bodies send it back as its decimal
     * string, for example 2 becomes "2".
     */
    public int sex;
    /**
     * Point balance from the server. getPoint and redeemPoint compare the balance held by
     * ModuleResolver.currentMember with a fresh one to report how many points changed.
     */
    public int point;
    /**
     * created and lastLogin (from the last_login key) are kept as the server's strings; no date
     * parsing happens in this class.
     */
    public String created;
    public String lastLogin;
    public int status;
    /**
     * Taken from session.session_token, or set to the literal "token" when the session key is
     * missing or null. The copy held by ModuleResolver.currentMember is what session-bound
     * requests send in their Token header.
     */
    public String sessionToken;
    public String uuid;
    public Image image;
    /**
     * Defaults to an empty string when fb_id is absent, so it is not null after fromJson.
     * Registration sends it as fb_id.
     */
    public String fbId;

    /**
     * Builds a UserApi from the data object of a server envelope. Strings come from optString,
     * which yields an empty string for a missing key, and integers come from optInt, which yields
     * 0, so a partial object still gives a fully populated instance. The image, dob and session
     * keys are checked with isNull first because their absence needs a different default. Login,
     * register, edit, change-password and Facebook login hand its result to their callbacks.
     */
    public static UserApi fromJson(JSONObject json) {
        // Null input yields null, so callers that pass optJSONObject("data") get null back when
        // the response has no data object.
        if (json == null)
            return null;
        UserApi model = new UserApi();
        model.code = json.optString("code");
        model.uuid = json.optString("uuid");
        model.name = json.optString("name");
        model.lastname = json.optString("lastname");
        model.email = json.optString("email");
        // isNull is true both when image is missing and when it is JSON null, so in either case
        // image stays null instead of being parsed.
        if (!json.isNull("image")) {
            model.image = Image.fromJson(json.optJSONObject("image"));
        }
        model.telephone = json.optString("telephone");
        // The isNull check keeps a JSON null from reaching optString. A missing or null dob
        // becomes an empty string, which the form builders treat as no date.
        model.dob = (!json.isNull("dob")) ? json.optString("dob") : "";
        model.sex = json.optInt("sex");
        model.point = json.optInt("point");
        model.created = json.optString("created");
        model.lastLogin = json.optString("last_login");
        // The fields value is read as a string and parsed again, so it works whether the server
        // sent a nested object or a JSON-encoded string. When the key is missing, optString
        // returns an empty string, the constructor throws, and the catch installs an empty object.
        // buildSessionJson stores fields as a string, which this parse turns back into an object.
        try {
            model.fields = new JSONObject(json.optString("fields"));
        } catch (JSONException e) {
            model.fields = new JSONObject();
        }
        model.status = json.optInt("status");
        // The token lives in a nested session object. When that key is missing or JSON null, the
        // placeholder string "token" is stored instead.
        model.sessionToken = (!json.isNull("session")) ? json.optJSONObject("session").optString("session_token") : "token";
        model.fbId = json.optString("fb_id", "");
        return model;
    }

    /**
     * Rewrites a server envelope holding status and data into the envelope shape that fromJson
     * reads, with the session token replaced by the one passed in and the password emptied, and
     * returns it as a JSON string. getUserInfo, getPoint and redeemPoint hand this string to
     * LoginDao.saveLogin in place of the raw response, so the stored login keeps the token of
     * ModuleResolver.currentMember.
     */
    public static String buildSessionJson(JSONObject json, String sessionToken) {
        // The envelope must carry a data object; image is optional and may come back null.
        JSONObject model = json.optJSONObject("data");
        JSONObject image = model.optJSONObject("image");
        // The output is built with Gson JsonObject while the input is read with org.json. je is
        // the outer envelope and data is the rebuilt user; the image and session objects are
        // nested into data below.
        JsonObject je = new JsonObject();
        JsonObject data = new JsonObject();

        JsonObject imageModel = new JsonObject();
        JsonObject sessionModel = new JsonObject();
        // The session object holds only session_token, which matches the path fromJson reads the
        // token from.
        sessionModel.addProperty("session_token",sessionToken);
        // When data has no image object, imageModel stays empty and is still added, so the stored
        // JSON always has an image key, holding {} in that case.
        if (image != null) {
            imageModel.addProperty("s", image.optString("s"));
            imageModel.addProperty("m", image.optString("m"));
            imageModel.addProperty("l", image.optString("l"));
            imageModel.addProperty("o", image.optString("o"));
        }

        // Each field is copied with optString or optInt, so a missing string becomes an empty
        // string and a missing number becomes 0. For example, an absent point is stored as 0
        // rather than left out.
        data.addProperty("image_filename", model.optString("image_filename"));
        data.addProperty("shop", model.optInt("shop"));
        data.addProperty("sex", model.optInt("sex"));
        data.addProperty("status", model.optInt("status"));
        data.add("image", imageModel);
        data.add("session", sessionModel);
        data.addProperty("lastname", model.optString("lastname"));
        data.addProperty("code", model.optString("code"));
        // The password is always stored as an empty string, whatever the server returned.
        data.addProperty("password", "");
        data.addProperty("last_login", model.optString("last_login"));
        data.addProperty("id", model.optInt("id"));
        data.addProperty("point", model.optInt("point"));
        data.addProperty("image_size", model.optInt("image_size"));
        data.addProperty("created", model.optString("created"));
        data.addProperty("email", model.optString("email"));
        data.addProperty("dob", model.optString("dob"));
        data.addProperty("name", model.optString("name"));
        data.addProperty("uuid", model.optString("uuid"));
        data.addProperty("telephone", model.optString("telephone"));
        // fields is copied as a string, not as a nested object. fromJson parses that string back
        // into a JSONObject, and an empty string there falls back to an empty object.
        data.addProperty("fields", model.optString("fields"));
        data.addProperty("fb_id", model.optString("fb_id"));

        // The outer status is copied with optInt, so an envelope without status is stored with 0.
        je.addProperty("status", json.optInt("status"));
        je.add("data", data);
        Gson gson = new Gson();
        // Gson's toJson serializes the tree built above, and the order in which properties were
        // added sets the key order in the output.
        String logData = gson.toJson(je);
        return logData;
    }

    /**
     * Sends the signed-in member's profile edits plus any custom fields to editProfileCustomField
     * as a POST form. edit supplies the fixed fields and fields the custom ones. Both are read
     * only when Volley asks for the body, so changes made to them after this call but before
     * sending still go out. On success the raw response is saved as the new login and the parsed
     * user is returned; on any failure the callback gets null and an ApiError.
     */
    public static void  editProfileCustomField(final Context context, final UserApi edit,
                                               final Map<String, Object> fields,
                                               String tag,
                                               final EditProfileCallback callback) {
        // Without a signed-in member no request is made. The callback gets the application's
        // memberErrorCode with a session-timeout message, and the loading indicator is never
        // shown.
        if (ModuleResolver.currentMember == null) {
            ApiError error = new ApiError(context
                    ,MyApplication.getInstance().memberErrorCode
                    ,"Session timeout! Please re-login again");
            callback.onResult(null, error);
            return;
        }
        // String.format adds a slash between the configured apiHostname and the endpoint name, so
        // the hostname is expected without a trailing slash.
        String url = String.format("%s/editProfileCustomField", MyApplication.getInstance().apiHostname);
        // AbstractFragmentActivity is checked first, so a context that is both types uses
        // setLoadingVisible. Any other context, such as an application context, shows no
        // indicator. Both listeners below undo this before calling back.
        if (context instanceof AbstractFragmentActivity) {
            ((AbstractFragmentActivity) context).setLoadingVisible(true);
        } else if (context instanceof AbstractActivity) {
            ((AbstractActivity) context).setLoading(true);
        }
        // Volley's method code 1 is POST; the body is the form built by getParams.
        StringRequest request =
                new StringRequest(1, url
                        , new Response.Listener<String>() {
                    @Override
                    public void onResponse(String response) {
                        // The indicator is hidden before parsing, so it is turned off even when
                        // the body fails to parse.
                        if (context instanceof AbstractFragmentActivity) {
                            ((AbstractFragmentActivity) context).setLoadingVisible(false);
                        } else if (context instanceof AbstractActivity) {
                            ((AbstractActivity) context).setLoading(false);
                        }
                        try {
                            JSONObject json = new JSONObject(response);
                            // optInt returns 0 for status 0 and also for a missing or non-numeric
                            // status, so any of these is reported as a server error built from the
                            // whole response object.
                            if (json.optInt("status") == 0) {
                                ApiError error = new ApiError(context, json);
                                if (callback != null) callback.onResult(null, error);
                            } else {
                                MyApplication myApplication = (MyApplication) context.getApplicationContext();
                                // The unparsed response string is persisted under
                                // myApplication.shopId before the user is parsed, so the saved
                                // login includes the session object exactly as the server sent it.
                                LoginDao.saveLogin(context, response, myApplication.shopId);
                                UserApi result = UserApi.fromJson(json.optJSONObject("data"));
                                if (callback != null) callback.onResult(result, null);
                            }
                        } catch (JSONException e) {
                            // A body that is not a JSON object lands here, and the callback gets
                            // an ApiError carrying the json_parse_error string resource.
                            e.printStackTrace();
                            ApiError error = new ApiError(context.getString(R.string.json_parse_error));
                            if (callback != null) callback.onResult(null, error);
                        }
                    }
                }, new Response.ErrorListener() {
                    @Override
                    public void onErrorResponse(VolleyError error) {
                        // Network failures and HTTP error statuses come here instead of
                        // onResponse, and the indicator is hidden the same way.
                        if (context instanceof AbstractFragmentActivity) {
                            ((AbstractFragmentActivity) context).setLoadingVisible(false);
                        } else if (context instanceof AbstractActivity) {
                            ((AbstractActivity) context).setLoading(false);
                        }
                        // The ApiError is built from the VolleyError, so the callback sees the
                        // transport failure rather than a server status.
                        ApiError apiError = new ApiError(context, error);
                        if (callback != null) callback.onResult(null, apiError);
                    }
                }) {
                    // The headers are built when Volley sends the request, not when it is queued.
                    // ModuleResolver.currentMember is read at that moment, and a logout in between would
                    // leave it null.
                    @Override
                    public Map<String, String> getHeaders() {
                        // Authorization carries the application-wide apiKey. Token carries the
                        // member's own session token, whereas login, register and forgotPassword
                        // send the application's tokenKey.
                        Map<String, String> params = new HashMap<String, String>();
                        params.put("Authorization", MyApplication.getInstance().apiKey);
                        params.put("Token", ModuleResolver.currentMember.sessionToken);
                        return params;
                    }

                    /**
                     * Passing some request params
                     */
                    @Override
                    protected Map<String, String> getParams() {
                        // Volley calls getParams when it encodes the POST body, so every value is
                        // read from edit and fields at that moment.
                        Map<String, String> params = new HashMap<String, String>();
                        MyApplication myApplication = (MyApplication) context.getApplicationContext();
                        // The pattern y-MM-d prints the full year, a two-digit month and an
                        // unpadded day; month three, day five give "-03-5" after the year.
                        SimpleDateFormat format = new SimpleDateFormat("y-MM-d");
                        // name, lastname and telephone are trimmed, so edit must have all three
                        // set when Volley builds the body. Email and password are not part of a
                        // profile edit.
                        params.put("name", edit.name.trim());
                        params.put("lastname", edit.lastname.trim());
                        params.put("telephone", edit.telephone.trim());
                        params.put("type", "android");
                        params.put("device_token", myApplication.registrationId);
                        params.put("sex", String.valueOf(edit.sex));
                        // dob is sent only when set, so an empty dob from fromJson produces no dob
                        // key.
                        if (edit.dob != null && !edit.dob.equals("")) {
                            params.put("dob", edit.dob);
                        }
                        // Custom fields are put after the fixed ones, so a custom key such as name
                        // replaces the fixed value. String arrays are sent as JSON array text,
                        // Date values through the date pattern above, and anything else as its
                        // trimmed toString.
                        for (Map.Entry<String, Object> entry : fields.entrySet()) {
                            // For example, {"red","blue"} becomes the single parameter value
                            // ["red","blue"], since a form parameter holds one string per key.
                            if (entry.getValue() instanceof String[]) {
                                String[] stringArray = (String[]) entry.getValue();
                                JSONArray stringAsJArray = new JSONArray();
                                for(int i=0;i< stringArray.length;i++) stringAsJArray.put(stringArray[i]);
                                params.put(entry.getKey(),stringAsJArray.toString());
                            }else if(entry.getValue() instanceof Date) {
                                Date date = (Date)entry.getValue();
                                if(date == null) params.put(entry.getKey(),"");
                                else params.put(entry.getKey(), (format.format(date)!=null) ? format.format(date) : "");
                            }
                            else
                                params.put(entry.getKey(), entry.getValue().toString().trim());
                        }
                        return params;
                    }
                };
        // Responses are neither stored in nor served from Volley's cache, so each call reaches the
        // server.
        request.setShouldCache(false);
        // The request goes onto the application's shared queue with the caller's tag. This method
        // returns at once, and the callback runs later when Volley delivers the result.
        MyApplication.getInstance().addToRequestQueue(request, tag);
    }

    /**
     * Creates an account at registerCustomField with the same form layout as a profile edit plus
     * email, password and fb_id. No member is needed, so there is no session check and the Token
     * header is the application's tokenKey. A success saves the raw response as the login for
     * myApplication.shopId.
     */
    public static void registerCustomField(final Context context, final UserApi register, final Map<String, Object> fields, String tag, final RegisterCallback callback) {
        String url = String.format("%s/registerCustomField", MyApplication.getInstance().apiHostname);
        if (context instanceof AbstractFragmentActivity) {
            ((AbstractFragmentActivity) context).setLoadingVisible(true);
        } else if (context instanceof AbstractActivity) {
            ((AbstractActivity) context).setLoading(true);
        }

        StringRequest request = new StringRequest(1, url, new Response.Listener<String>() {
            @Override
            public void onResponse(String response) {
                if (context instanceof AbstractFragmentActivity) {
                    ((AbstractFragmentActivity) context).setLoadingVisible(false);
                } else if (context instanceof AbstractActivity) {
                    ((AbstractActivity) context).setLoading(false);
                }

                try {
                    JSONObject json = new JSONObject(response);

                    if (json.optInt("status") == 0) {
                        ApiError error = new ApiError(context, json);
                        if (callback != null) callback.onResult(null, error);
                    } else {

                        MyApplication myApplication = (MyApplication) context.getApplicationContext();
                        LoginDao.saveLogin(context, response, myApplication.shopId);

                        // The user parsed here, not one reloaded from LoginDao, is what the
                        // callback receives.
                        UserApi result = UserApi.fromJson(json.optJSONObject("data"));
                        if (callback != null) callback.onResult(result, null);
                    }
                } catch (JSONException e) {
                    e.printStackTrace();

                    ApiError error = new ApiError(context.getString(R.string.json_parse_error));
                    if (callback != null) callback.onResult(null, error);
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
                if (callback != null) callback.onResult(null, apiError);
            }
        }) {
            @Override
            public Map<String, String> getHeaders() {
                Map<String, String> params = new HashMap<String, String>();
                params.put("Authorization", MyApplication.getInstance().apiKey);
                // tokenKey from the application takes the place of the member session token, since
                // no member exists before registration.
                params.put("Token", MyApplication.getInstance().tokenKey);
                return params;
            }

            /**
             * Passing some request params
             */
            @Override
            protected Map<String, String> getParams() {
                Map<String, String> params = new HashMap<String, String>();
                MyApplication myApplication = (MyApplication) context.getApplicationContext();
                SimpleDateFormat format = new SimpleDateFormat("y-MM-d");

                // name, lastname, telephone and email are trimmed, so register must have all four
                // set when Volley builds the body.
                params.put("name", register.name.trim());
                params.put("lastname", register.lastname.trim());
                params.put("telephone", register.telephone.trim());
                params.put("email", register.email.trim());
                // The password goes out as given, whereas login sends a salted sha1 of it.
                params.put("password", register.password);
                // fbId and password are not trimmed, unlike the four contact fields above.
                params.put("fb_id", register.fbId);
                params.put("type", "android");
                params.put("device_token", myApplication.registrationId);
                params.put("sex", String.valueOf(register.sex));
                if (register.dob != null && !register.dob.equals("")) {
                    params.put("dob", register.dob);
                }

                // Custom fields follow the same conversion as in editProfileCustomField and
                // likewise replace any fixed parameter with the same key.
                for (Map.Entry<String, Object> entry : fields.entrySet()) {
                    if (entry.getValue() instanceof String[]) {
                        String[] stringArray = (String[]) entry.getValue();
                        JSONArray stringAsJArray = new JSONArray();
                        for(int i=0;i< stringArray.length;i++) stringAsJArray.put(stringArray[i]);
                        params.put(entry.getKey(),stringAsJArray.toString());
                    }else if(entry.getValue() instanceof Date) {
                        Date date = (Date)entry.getValue();
                        if(date == null) params.put(entry.getKey(),"");
                        else params.put(entry.getKey(), (format.format(date)!=null) ? format.format(date) : "");
                    }
                    else
                        params.put(entry.getKey(), entry.getValue().toString().trim());
                }

                return params;
            }
        };
        request.setShouldCache(false);
        MyApplication.getInstance().addToRequestQueue(request, tag);
    }

    /**
     * Fetches the member's saved addresses from the shopping host and returns them parsed by
     * Address2.fromJsonArray. There is no body; only the two headers identify the member.
     */
    public static void getUserAddress(final Context context, String tag, final AddressListCallback callback) {
        if (ModuleResolver.currentMember == null) {
            ApiError error = new ApiError(context
                    ,MyApplication.getInstance().memberErrorCode
                    ,"Session timeout! Please re-login again");
            callback.onResult(null, error);
            return;
        }
        // The address and attention endpoints use apiHostnameShopping, while the account and point
        // endpoints use apiHostname.
        String url = String.format("%s/getUserAddress", MyApplication.getInstance().apiHostnameShopping);
        if (context instanceof AbstractFragmentActivity) {
            ((AbstractFragmentActivity) context).setLoadingVisible(true);
        } else if (context instanceof AbstractActivity) {
            ((AbstractActivity) context).setLoading(true);
        }
        // Method code 0 is GET, so no getParams override is needed.
        StringRequest request =
                new StringRequest(0, url
                        , new Response.Listener<String>() {
                    @Override
                    public void onResponse(String response) {
                        if (context instanceof AbstractFragmentActivity) {
                            ((AbstractFragmentActivity) context).setLoadingVisible(false);
                        } else if (context instanceof AbstractActivity) {
                            ((AbstractActivity) context).setLoading(false);
                        }
                        try {
                            JSONObject json = new JSONObject(response);
                            if (json.optInt("status") == 0) {
                                ApiError error = new ApiError(context, json);
                                if (callback != null) callback.onResult(null, error);
                            } else {
                                // optJSONArray gives null when data is missing or is not an array,
                                // and that value is passed to Address2.fromJsonArray as is.
                                List<Address2> result = Address2.fromJsonArray(json.optJSONArray("data"));
                                if (callback != null) callback.onResult(result, null);
                            }
                        } catch (JSONException e) {
                            e.printStackTrace();
                            ApiError error = new ApiError(context.getString(R.string.json_parse_error));
                            if (callback != null) callback.onResult(null, error);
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
                        if (callback != null) callback.onResult(null, apiError);
                    }
                }) {
                    @Override
                    public Map<String, String> getHeaders() {
                        Map<String, String> params = new HashMap<String, String>();
                        params.put("Authorization", MyApplication.getInstance().apiKey);
                        params.put("Token", ModuleResolver.currentMember.sessionToken);
                        return params;
                    }
                };
        request.setShouldCache(false);
        MyApplication.getInstance().addToRequestQueue(request, tag);
    }

    /**
     * Fetches the member's attention entries with a GET on the shopping host and returns them as
     * AttentionItem objects. It differs from getUserAddress only in endpoint, parser and the Log.i
     * trace lines.
     */
    public static void getUserAttentionList(final Context context, String tag, final AttentionListCallback callback){
        if (ModuleResolver.currentMember == null) {
            ApiError error = new ApiError(context
                    ,MyApplication.getInstance().memberErrorCode
                    ,"Session timeout! Please re-login again");
            callback.onResult(null, error);
            return;
        }

        String url = String.format("%s/getUserAttentionList", MyApplication.getInstance().apiHostnameShopping);
        if (context instanceof AbstractFragmentActivity) {
            ((AbstractFragmentActivity) context).setLoadingVisible(true);
        } else if (context instanceof AbstractActivity) {
            ((AbstractActivity) context).setLoading(true);
        }

        // The Log.i calls under the TAG_DEBUG_QUOTATION tag trace the send, the response and the
        // error, for this endpoint only.
        Log.i("TAG_DEBUG_QUOTATION","SERVICE PREPARE SENDING TO URL: "+url);

        StringRequest request =
                new StringRequest(0, url
                        , new Response.Listener<String>() {
                    @Override
                    public void onResponse(String response) {

                        Log.i("TAG_DEBUG_QUOTATION","SERVICE RESPONSE");

                        if (context instanceof AbstractFragmentActivity) {
                            ((AbstractFragmentActivity) context).setLoadingVisible(false);
                        } else if (context instanceof AbstractActivity) {
                            ((AbstractActivity) context).setLoading(false);
                        }
                        try {
                            JSONObject json = new JSONObject(response);
                            if (json.optInt("status") == 0) {
                                ApiError error = new ApiError(context, json);
                                if (callback != null) callback.onResult(null, error);
                            } else {
                                // The list parsed from data goes to the callback with a null
                                // error.
                                List<AttentionItem> result = AttentionItem.fromJsonArray(json.optJSONArray("data"));
                                if (callback != null) callback.onResult(result, null);
                            }
                        } catch (JSONException e) {
                            e.printStackTrace();
                            ApiError error = new ApiError(context.getString(R.string.json_parse_error));
                            if (callback != null) callback.onResult(null, error);
                        }
                    }
                }, new Response.ErrorListener() {
                    @Override
                    public void onErrorResponse(VolleyError error) {

                        Log.i("TAG_DEBUG_QUOTATION","SERVICE ERROR");

                        if (context instanceof AbstractFragmentActivity) {
                            ((AbstractFragmentActivity) context).setLoadingVisible(false);
                        } else if (context instanceof AbstractActivity) {
                            ((AbstractActivity) context).setLoading(false);
                        }
                        ApiError apiError = new ApiError(context, error);
                        if (callback != null) callback.onResult(null, apiError);
                    }
                }) {
                    @Override
                    public Map<String, String> getHeaders() {
                        Map<String, String> params = new HashMap<String, String>();
                        params.put("Authorization", MyApplication.getInstance().apiKey);
                        params.put("Token", ModuleResolver.currentMember.sessionToken);
                        return params;
                    }
                };
        request.setShouldCache(false);
        MyApplication.getInstance().addToRequestQueue(request, tag);
    }

    /**
     * Refreshes the signed-in member from getUserInfo without touching the loading indicator. A
     * successful response is saved through buildSessionJson, which keeps the current session
     * token. The user is then reloaded from LoginDao and passed back with the total_order count
     * from data.
     */
    public static void getUserInfo(final Context context, String tag, final UserInfoCallback callback) {
        if (ModuleResolver.currentMember == null) {
            ApiError error = new ApiError(context
                    ,MyApplication.getInstance().memberErrorCode
                    ,"Session timeout! Please re-login again");
            callback.onResult(null, 0, error);
            return;
        }
        String url = String.format("%s/getUserInfo", MyApplication.getInstance().apiHostname);
        // POST with no body parameters; only the headers identify the member.
        StringRequest request =
                new StringRequest(1, url
                        , new Response.Listener<String>() {
                    @Override
                    public void onResponse(String response) {
                        try {
                            JSONObject json = new JSONObject(response);
                            if (json.optInt("status") == 0) {
                                ApiError error = new ApiError(context, json);
                                if (callback != null) callback.onResult(null, 0, error);
                            } else {
                                // data must be an object here, since total_order is read from it
                                // for the callback.
                                JSONObject data = json.optJSONObject("data");
                                UserApi.fromJson(data);

                                MyApplication myApplication = (MyApplication) context.getApplicationContext();
                                // The stored login is rewritten from this response but with
                                // ModuleResolver.currentMember's session token, which
                                // buildSessionJson places in session.session_token.
                                LoginDao.saveLogin(context, UserApi.buildSessionJson(json,ModuleResolver.currentMember.sessionToken), myApplication.shopId);
                                // The callback receives the user loaded back from LoginDao for
                                // shopInfo.shopId, not a fresh fromJson result.
                                UserApi result = LoginDao.loadLogin(context,myApplication.shopInfo.shopId);
                                // total_order is read with optInt, so a missing count is reported
                                // as 0.
                                if (callback != null)
                                    callback.onResult(result, data.optInt("total_order"), null);
                            }
                        } catch (JSONException e) {
                            e.printStackTrace();
                            ApiError error = new ApiError(context.getString(R.string.json_parse_error));
                            if (callback != null) callback.onResult(null, 0, error);
                        }
                    }
                }, new Response.ErrorListener() {
                    @Override
                    public void onErrorResponse(VolleyError error) {
                        ApiError apiError = new ApiError(context, error);
                        if (callback != null) callback.onResult(null, 0, apiError);
                    }
                }) {
                    @Override
                    public Map<String, String> getHeaders() {
                        Map<String, String> params = new HashMap<String, String>();
                        params.put("Authorization", MyApplication.getInstance().apiKey);
                        params.put("Token", ModuleResolver.currentMember.sessionToken);
                        return params;
                    }
                };
        request.setShouldCache(false);
        MyApplication.getInstance().addToRequestQueue(request, tag);
    }

    /**
     * Ends the member's session. Without a member it only clears local state. Otherwise it posts
     * to logout and, once Volley delivers a response, clears the stored login,
     * ModuleResolver.currentMember and the notification badge. A network or HTTP failure leaves
     * all three as they were and passes the error on.
     */
    public static void logout(final Context context, String tag, final LogoutCallback callback) {
        // Even with no member, the stored login for shopId is deleted and badge_notification is
        // reset to 0, so the device ends up logged out. The callback still receives the
        // session-timeout error.
        if (ModuleResolver.currentMember == null) {
            ApiError error = new ApiError(context
                    ,MyApplication.getInstance().memberErrorCode
                    ,"Session timeout! Please re-login again");
            LoginDao.deleteLogin(context,MyApplication.getInstance().shopId);
            // apply writes the preference asynchronously, so the call does not block on disk.
            PreferenceManager.getDefaultSharedPreferences(context).edit().putInt("badge_notification", 0).apply();
            callback.onResult(error);
            return;
        }
        String url = String.format("%s/logout", MyApplication.getInstance().apiHostname);
        if (context instanceof AbstractFragmentActivity) {
            ((AbstractFragmentActivity) context).setLoadingVisible(true);
        } else if (context instanceof AbstractActivity) {
            ((AbstractActivity) context).setLoading(true);
        }
        // POST whose body carries device_token and type, read from the application when Volley
        // sends.
        StringRequest request =
                new StringRequest(1, url
                        , new Response.Listener<String>() {
                    @Override
                    public void onResponse(String response) {
                        if (context instanceof AbstractFragmentActivity) {
                            ((AbstractFragmentActivity) context).setLoadingVisible(false);
                        } else if (context instanceof AbstractActivity) {
                            ((AbstractActivity) context).setLoading(false);
                        }
                        // The body is not parsed or checked for status, so any response reaching
                        // this listener counts as a successful logout.
                        MyApplication myApplication = (MyApplication) context.getApplicationContext();
                        LoginDao.deleteLogin(context, myApplication.shopId);
                        // currentMember is cleared after the stored login is deleted. Later
                        // session-bound calls then fail their guard with the timeout error instead
                        // of sending a request.
                        ModuleResolver.currentMember = null;
                        PreferenceManager.getDefaultSharedPreferences(context).edit().putInt("badge_notification", 0).apply();
                        if (callback != null) callback.onResult(null);
                    }
                }, new Response.ErrorListener() {
                    // On failure the stored login and currentMember stay in place, so the member
                    // remains signed in.
                    @Override
                    public void onErrorResponse(VolleyError error) {
                        if (context instanceof AbstractFragmentActivity) {
                            ((AbstractFragmentActivity) context).setLoadingVisible(false);
                        } else if (context instanceof AbstractActivity) {
                            ((AbstractActivity) context).setLoading(false);
                        }
                        ApiError apiError = new ApiError(context, error);
                        if (callback != null) callback.onResult(apiError);
                    }
                }) {
                    @Override
                    public Map<String, String> getHeaders() {
                        Map<String, String> params = new HashMap<String, String>();
                        params.put("Authorization", MyApplication.getInstance().apiKey);
                        params.put("Token", ModuleResolver.currentMember.sessionToken);
                        return params;
                    }

                    @Override
                    protected Map<String, String> getParams() {
                        Map<String, String> params = new HashMap<String, String>();
                        MyApplication myApplication = (MyApplication) context.getApplicationContext();
                        // A null registrationId is sent as an empty string.
                        params.put("device_token", (myApplication.registrationId != null) ? myApplication.registrationId : "");
                        params.put("type", "android");
                        return params;
                    }
                };
        request.setShouldCache(false);
        MyApplication.getInstance().addToRequestQueue(request, tag);
    }

    /**
     * Sends a forgotten-password request for email. No member session is involved, so the guard is
     * skipped and tokenKey is sent. The callback receives null on success and an ApiError
     * otherwise.
     */
    public static void forgotPassword(final Context context, final String email, String tag, final ForgotPasswordCallback callback) {
        String url = String.format("%s/forgotPassword", MyApplication.getInstance().apiHostname);
        if (context instanceof AbstractFragmentActivity) {
            ((AbstractFragmentActivity) context).setLoadingVisible(true);
        } else if (context instanceof AbstractActivity) {
            ((AbstractActivity) context).setLoading(true);
        }
        StringRequest request =
                new StringRequest(1, url
                        , new Response.Listener<String>() {
                    @Override
                    public void onResponse(String response) {
                        if (context instanceof AbstractFragmentActivity) {
                            ((AbstractFragmentActivity) context).setLoadingVisible(false);
                        } else if (context instanceof AbstractActivity) {
                            ((AbstractActivity) context).setLoading(false);
                        }

                        try {
                            JSONObject json = new JSONObject(response);
                            // Only the status is inspected; no data is read from a successful
                            // response.
                            if (json.optInt("status") == 0) {
                                ApiError error = new ApiError(context, json);
                                if (callback != null) callback.onResult(error);
                            } else {
                                if (callback != null) callback.onResult(null);
                            }
                        } catch (JSONException e) {
                            e.printStackTrace();
                            ApiError error = new ApiError(context.getString(R.string.json_parse_error));
                            if (callback != null) callback.onResult(error);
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
                        if (callback != null) callback.onResult(apiError);
                    }
                }) {
                    @Override
                    public Map<String, String> getHeaders() {
                        Map<String, String> params = new HashMap<String, String>();
                        params.put("Authorization", MyApplication.getInstance().apiKey);
                        params.put("Token", MyApplication.getInstance().tokenKey);
                        return params;
                    }

                    /**
                     * Passing some request params
                     */
                    @Override
                    protected Map<String, String> getParams() {
                        Map<String, String> params = new HashMap<String, String>();
                        // email is sent untrimmed, exactly as the caller passed it.
                        params.put("email", email);
                        return params;
                    }
                };
        request.setShouldCache(false);
        MyApplication.getInstance().addToRequestQueue(request, tag);
    }

    /**
     * Deletes one saved address by its id and returns the list parsed from the response's data, in
     * the same form as getUserAddress.
     */
    public static void deleteUserAddress(final Context context, String addressId, String tag, final AddressListCallback callback) {
        if (ModuleResolver.currentMember == null) {
            ApiError error = new ApiError(context
                    ,MyApplication.getInstance().memberErrorCode
                    ,"Session timeout! Please re-login again");
            callback.onResult(null, error);
            return;
        }

        String url = String.format("%s/deleteUserAddress", MyApplication.getInstance().apiHostnameShopping);
        if (context instanceof AbstractFragmentActivity) {
            ((AbstractFragmentActivity) context).setLoadingVisible(true);
        } else if (context instanceof AbstractActivity) {
            ((AbstractActivity) context).setLoading(true);
        }
        StringRequest request =
                new StringRequest(1, url
                        , new Response.Listener<String>() {
                    @Override
                    public void onResponse(String response) {
                        if (context instanceof AbstractFragmentActivity) {
                            ((AbstractFragmentActivity) context).setLoadingVisible(false);
                        } else if (context instanceof AbstractActivity) {
                            ((AbstractActivity) context).setLoading(false);
                        }
                        try {
                            JSONObject json = new JSONObject(response);
                            if (json.optInt("status") == 0) {
                                ApiError error = new ApiError(context, json);
                                if (callback != null) callback.onResult(null, error);
                            } else {
                                List<Address2> result = Address2.fromJsonArray(json.optJSONArray("data"));
                                if (callback != null) callback.onResult(result, null);
                            }
                        } catch (JSONException e) {
                            e.printStackTrace();
                            ApiError error = new ApiError(context.getString(R.string.json_parse_error));
                            if (callback != null) callback.onResult(null, error);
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
                        if (callback != null) callback.onResult(null, apiError);
                    }
                }) {
                    @Override
                    public Map<String, String> getHeaders() {
                        Map<String, String> params = new HashMap<String, String>();
                        params.put("Authorization", MyApplication.getInstance().apiKey);
                        params.put("Token", ModuleResolver.currentMember.sessionToken);
                        return params;
                    }

                    @Override
                    protected Map<String, String> getParams() {
                        Map<String, String> params = new HashMap<String, String>();
                        // The id goes in the user_address form field.
                        params.put("user_address", addressId);
                        return params;
                    }
                };
        request.setShouldCache(false);
        MyApplication.getInstance().addToRequestQueue(request, tag);
    }

    /**
     * Deletes one attention entry by id and returns the list parsed from the response's data, the
     * same way getUserAttentionList does.
     */
    public static void deleteUserAttention(final Context context, String attentionId, String tag, final AttentionListCallback callback){
        if (ModuleResolver.currentMember == null) {
            ApiError error = new ApiError(context
                    ,MyApplication.getInstance().memberErrorCode
                    ,"Session timeout! Please re-login again");
            callback.onResult(null, error);
            return;
        }

        String url = String.format("%s/deleteUserAttention", MyApplication.getInstance().apiHostnameShopping);
        if (context instanceof AbstractFragmentActivity) {
            ((AbstractFragmentActivity) context).setLoadingVisible(true);
        } else if (context instanceof AbstractActivity) {
            ((AbstractActivity) context).setLoading(true);
        }
        StringRequest request =
                new StringRequest(1, url
                        , new Response.Listener<String>() {
                    @Override
                    public void onResponse(String response) {
                        if (context instanceof AbstractFragmentActivity) {
                            ((AbstractFragmentActivity) context).setLoadingVisible(false);
                        } else if (context instanceof AbstractActivity) {
                            ((AbstractActivity) context).setLoading(false);
                        }
                        try {
                            JSONObject json = new JSONObject(response);
                            if (json.optInt("status") == 0) {
                                ApiError error = new ApiError(context, json);
                                if (callback != null) callback.onResult(null, error);
                            } else {
                                List<AttentionItem> result = AttentionItem.fromJsonArray(json.optJSONArray("data"));
                                if (callback != null) callback.onResult(result, null);
                            }
                        } catch (JSONException e) {
                            e.printStackTrace();
                            ApiError error = new ApiError(context.getString(R.string.json_parse_error));
                            if (callback != null) callback.onResult(null, error);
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
                        if (callback != null) callback.onResult(null, apiError);
                    }
                }) {
                    @Override
                    public Map<String, String> getHeaders() {
                        Map<String, String> params = new HashMap<String, String>();
                        params.put("Authorization", MyApplication.getInstance().apiKey);
                        params.put("Token", ModuleResolver.currentMember.sessionToken);
                        return params;
                    }

                    @Override
                    protected Map<String, String> getParams() {
                        Map<String, String> params = new HashMap<String, String>();
                        // The id is posted as user_quotation_attention.
                        params.put("user_quotation_attention", attentionId);
                        return params;
                    }
                };
        request.setShouldCache(false);
        MyApplication.getInstance().addToRequestQueue(request, tag);
    }

    /**
     * Submits a scanned code to getPoint and reports the new member state with the number of
     * points gained. The gain is the difference between the balance in
     * ModuleResolver.currentMember before the response and the balance in the response's data. The
     * response is then saved with the current session token, and the user is reloaded from
     * LoginDao.
     */
    public static void getPoint(final Context context, final String barcode, String tag, final PointCallback callback) {
        if (ModuleResolver.currentMember == null) {
            ApiError error = new ApiError(context
                    ,MyApplication.getInstance().memberErrorCode
                    ,"Session timeout! Please re-login again");
            callback.onResult(null, 0, error);
            return;
        }
        String url = String.format("%s/getPoint", MyApplication.getInstance().apiHostname);
        if (context instanceof AbstractFragmentActivity) {
            ((AbstractFragmentActivity) context).setLoadingVisible(true);
        } else if (context instanceof AbstractActivity) {
            ((AbstractActivity) context).setLoading(true);
        }
        // POST whose only body field is the scanned code.
        StringRequest request =
                new StringRequest(1, url
                        , new Response.Listener<String>() {
                    @Override
                    public void onResponse(String response) {
                        if (context instanceof AbstractFragmentActivity) {
                            ((AbstractFragmentActivity) context).setLoadingVisible(false);
                        } else if (context instanceof AbstractActivity) {
                            ((AbstractActivity) context).setLoading(false);
                        }

                        try {
                            JSONObject json = new JSONObject(response);

                            if (json.optInt("status") == 0) {
                                ApiError error = new ApiError(context, json);
                                if (callback != null) callback.onResult(null, 0, error);
                            } else {
                                // The old balance is read from currentMember before anything is
                                // saved, so the gain is measured against the balance held when the
                                // response arrived.
                                int oldPoint = ModuleResolver.currentMember.point;
                                UserApi result = UserApi.fromJson(json.optJSONObject("data"));

                                MyApplication myApplication = (MyApplication) context.getApplicationContext();
                                // Saving goes through buildSessionJson, so the stored login keeps
                                // the session token of currentMember rather than whatever session
                                // the response carries.
                                LoginDao.saveLogin(context, UserApi.buildSessionJson(json,ModuleResolver.currentMember.sessionToken), myApplication.shopId);

                                // The gain is new minus old: with 120 points held and 150 in the
                                // response, the callback receives 30, and a drop would give a
                                // negative number.
                                int point = (result.point - oldPoint);
                                // result is replaced by the stored login for shopInfo.shopId, so
                                // the callback sees the saved user rather than the parsed one.
                                result = LoginDao.loadLogin(context,myApplication.shopInfo.shopId);
                                if (callback != null) callback.onResult(result, point, null);
                            }
                        } catch (JSONException e) {
                            e.printStackTrace();

                            ApiError error = new ApiError(context.getString(R.string.json_parse_error));
                            if (callback != null) callback.onResult(null, 0, error);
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
                        if (callback != null) callback.onResult(null, 0, apiError);
                    }
                }) {
                    @Override
                    public Map<String, String> getHeaders() {
                        Map<String, String> params = new HashMap<String, String>();
                        params.put("Authorization", MyApplication.getInstance().apiKey);
                        params.put("Token", ModuleResolver.currentMember.sessionToken);
                        return params;
                    }

                    /**
                     * Passing some request params
                     */
                    @Override
                    protected Map<String, String> getParams() {
                        Map<String, String> params = new HashMap<String, String>();

                        // The scanned value is posted under the code key.
                        params.put("code", barcode);
                        return params;
                    }
                };
        request.setShouldCache(false);
        MyApplication.getInstance().addToRequestQueue(request, tag);
    }

    /**
     * Signs in with email and password, sending tokenKey because no member exists yet. A success
     * saves the raw response as the login for shopId and returns the parsed user. A status of 0, a
     * parse failure or a network failure returns an ApiError.
     */
    public static void login(final Context context, final String email, final String password, String tag, final LoginCallback callback) {
        String url = String.format("%s/login", MyApplication.getInstance().apiHostname);
        if (context instanceof AbstractFragmentActivity) {
            ((AbstractFragmentActivity) context).setLoadingVisible(true);
        } else if (context instanceof AbstractActivity) {
            ((AbstractActivity) context).setLoading(true);
        }
        StringRequest request =
                new StringRequest(1, url
                        , new Response.Listener<String>() {
                    @Override
                    public void onResponse(String response) {
                        if (context instanceof AbstractFragmentActivity) {
                            ((AbstractFragmentActivity) context).setLoadingVisible(false);
                        } else if (context instanceof AbstractActivity) {
                            ((AbstractActivity) context).setLoading(false);
                        }

                        try {
                            JSONObject json = new JSONObject(response);
                            if (json.optInt("status") == 0) {
                                ApiError error = new ApiError(context, json);
                                if (callback != null) callback.onResult(null, error);
                            } else {
                                MyApplication myApplication = (MyApplication) context.getApplicationContext();
                                // The raw response is saved as received, so the session object
                                // that fromJson reads the token from is stored along with the
                                // user.
                                LoginDao.saveLogin(context, response, myApplication.shopId);
                                UserApi result = UserApi.fromJson(json.optJSONObject("data"));
                                if (callback != null) callback.onResult(result, null);
                            }
                        } catch (JSONException e) {
                            e.printStackTrace();
                            ApiError error = new ApiError(context.getString(R.string.json_parse_error));
                            if (callback != null) callback.onResult(null, error);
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
                        if (callback != null) callback.onResult(null, apiError);
                    }
                }) {
                    @Override
                    public Map<String, String> getHeaders() {
                        Map<String, String> params = new HashMap<String, String>();
                        params.put("Authorization", MyApplication.getInstance().apiKey);
                        params.put("Token", MyApplication.getInstance().tokenKey);
                        return params;
                    }

                    /**
                     * Passing some request params
                     */
                    @Override
                    protected Map<String, String> getParams() {
                        Map<String, String> params = new HashMap<String, String>();
                        MyApplication myApplication = (MyApplication) context.getApplicationContext();
                        params.put("email", email);
                        // The salt is appended to the password before RandomUtil.sha1. Changing
                        // either the order or the salt changes the value the server receives.
                        params.put("password", RandomUtil.sha1(password.concat(myApplication.saltKey)));
                        // A null registrationId is sent as an empty string; the email is not
                        // trimmed.
                        params.put("device_token", (myApplication.registrationId != null)? myApplication.registrationId : "");
                        params.put("type", "android");

                        return params;
                    }
                };
        request.setShouldCache(false);
        MyApplication.getInstance().addToRequestQueue(request, tag);
    }

    /**
     * Redeems points for pointItem with code, and reports the refreshed member and how many points
     * were taken. It follows getPoint step for step, except for the endpoint, the extra point_item
     * field and the sign of the difference.
     */
    public static void redeemPoint(final Context context, final String code, final String pointItem, String tag, final RedeemPointCallback callback) {
        if (ModuleResolver.currentMember == null) {
            ApiError error = new ApiError(context
                    ,MyApplication.getInstance().memberErrorCode
                    ,"Session timeout! Please re-login again");
            callback.onResult(null, 0, error);
            return;
        }
        String url = String.format("%s/redeemPoint", MyApplication.getInstance().apiHostname);
        if (context instanceof AbstractFragmentActivity) {
            ((AbstractFragmentActivity) context).setLoadingVisible(true);
        } else if (context instanceof AbstractActivity) {
            ((AbstractActivity) context).setLoading(true);
        }
        StringRequest request =
                new StringRequest(1, url
                        , new Response.Listener<String>() {
                    @Override
                    public void onResponse(String response) {
                        if (context instanceof AbstractFragmentActivity) {
                            ((AbstractFragmentActivity) context).setLoadingVisible(false);
                        } else if (context instanceof AbstractActivity) {
                            ((AbstractActivity) context).setLoading(false);
                        }

                        try {
                            JSONObject json = new JSONObject(response);

                            if (json.optInt("status") == 0) {
                                ApiError error = new ApiError(context, json);
                                if (callback != null) callback.onResult(null, 0, error);
                            } else {
                                // As in getPoint, the old balance is taken from currentMember
                                // before the response is parsed or saved.
                                int oldPoint = ModuleResolver.currentMember.point;
                                UserApi result = UserApi.fromJson(json.optJSONObject("data"));

                                MyApplication myApplication = (MyApplication) context.getApplicationContext();
                                LoginDao.saveLogin(context, UserApi.buildSessionJson(json,ModuleResolver.currentMember.sessionToken), myApplication.shopId);

                                // The amount spent is old minus new: with 150 held and 100 in the
                                // response, the callback receives 50.
                                int point = (oldPoint - result.point);
                                result = LoginDao.loadLogin(context,myApplication.shopInfo.shopId);
                                if (callback != null) callback.onResult(result, point, null);
                            }
                        } catch (JSONException e) {
                            e.printStackTrace();

                            ApiError error = new ApiError(context.getString(R.string.json_parse_error));
                            if (callback != null) callback.onResult(null, 0, error);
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
                        if (callback != null) callback.onResult(null, 0, apiError);
                    }
                }) {
                    @Override
                    public Map<String, String> getHeaders() {
                        Map<String, String> params = new HashMap<String, String>();
                        params.put("Authorization", MyApplication.getInstance().apiKey);
                        params.put("Token", ModuleResolver.currentMember.sessionToken);
                        return params;
                    }

                    /**
                     * Passing some request params
                     */
                    @Override
                    protected Map<String, String> getParams() {
                        Map<String, String> params = new HashMap<String, String>();

                        params.put("code", code);
                        // pointItem is posted as point_item, next to code.
                        params.put("point_item", pointItem);
                        return params;
                    }
                };
        request.setShouldCache(false);
        MyApplication.getInstance().addToRequestQueue(request, tag);
    }

    /**
     * Posts the old, new and confirmation passwords to changePassword. No check that newPassword
     * equals confNewPassword is made here; both are sent as given. A success returns the parsed
     * user but does not save it through LoginDao, so this call leaves the stored login unchanged.
     */
    public static void changePassword(final Context context, final String oldPassword, String newPassword, String confNewPassword, String tag, final ChangePasswordCallback callback) {
        if (ModuleResolver.currentMember == null) {
            ApiError error = new ApiError(context
                    ,MyApplication.getInstance().memberErrorCode
                    ,"Session timeout! Please re-login again");
            callback.onResult(null, error);
            return;
        }
        String url = String.format("%s/changePassword", MyApplication.getInstance().apiHostname);
        if (context instanceof AbstractFragmentActivity) {
            ((AbstractFragmentActivity) context).setLoadingVisible(true);
        } else if (context instanceof AbstractActivity) {
            ((AbstractActivity) context).setLoading(true);
        }
        StringRequest request =
                new StringRequest(1, url
                        , new Response.Listener<String>() {
                    @Override
                    public void onResponse(String response) {
                        if (context instanceof AbstractFragmentActivity) {
                            ((AbstractFragmentActivity) context).setLoadingVisible(false);
                        } else if (context instanceof AbstractActivity) {
                            ((AbstractActivity) context).setLoading(false);
                        }
                        try {
                            JSONObject json = new JSONObject(response);
                            if (json.optInt("status") == 0) {
                                ApiError error = new ApiError(context, json);
                                if (callback != null) callback.onResult(null, error);
                            } else {
                                // Unlike login and edit, nothing is persisted; only the callback
                                // sees the parsed user.
                                UserApi result = UserApi.fromJson(json.optJSONObject("data"));
                                if (callback != null) callback.onResult(result, null);
                            }
                        } catch (JSONException e) {
                            e.printStackTrace();
                            ApiError error = new ApiError(context.getString(R.string.json_parse_error));
                            if (callback != null) callback.onResult(null, error);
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
                        if (callback != null) callback.onResult(null, apiError);
                    }
                }) {
                    @Override
                    public Map<String, String> getHeaders() {
                        Map<String, String> params = new HashMap<String, String>();
                        params.put("Authorization", MyApplication.getInstance().apiKey);
                        params.put("Token", ModuleResolver.currentMember.sessionToken);
                        return params;
                    }

                    @Override
                    protected Map<String, String> getParams() {
                        Map<String, String> params = new HashMap<String, String>();
                        // The three values are posted under old_password, new_password and
                        // conf_password exactly as passed.
                        params.put("old_password", oldPassword);
                        params.put("new_password", newPassword);
                        params.put("conf_password", confNewPassword);
                        return params;
                    }
                };
        request.setShouldCache(false);
        MyApplication.getInstance().addToRequestQueue(request, tag);
    }

    /**
     * Signs in with a Facebook id plus profile details at userLoginWithFacebook, using tokenKey
     * like the password login. The response has three outcomes, handled in the branches below, and
     * only a data object counts as a signed-in user.
     */
    public static void loginWithFacebook(final Context context, final String fbId, final String email, final String name, final String lastname, String tag, final LoginCallback callback) {
        String url = String.format("%s/userLoginWithFacebook", MyApplication.getInstance().apiHostname);
        if (context instanceof AbstractFragmentActivity) {
            ((AbstractFragmentActivity) context).setLoadingVisible(true);
        } else if (context instanceof AbstractActivity) {
            ((AbstractActivity) context).setLoading(true);
        }
        StringRequest request =
                new StringRequest(1, url
                        , new Response.Listener<String>() {
                    @Override
                    public void onResponse(String response) {
                        if (context instanceof AbstractFragmentActivity) {
                            ((AbstractFragmentActivity) context).setLoadingVisible(false);
                        } else if (context instanceof AbstractActivity) {
                            ((AbstractActivity) context).setLoading(false);
                        }
                        try {
                            JSONObject json = new JSONObject(response);
                            // Status 0 is an error. A non-zero status with a data object saves the
                            // login and returns the user. A non-zero status with data in any other
                            // form returns null for both result and error.
                            if (json.optInt("status") == 0) {
                                ApiError error = new ApiError(context, json);
                                if (callback != null) callback.onResult(null, error);
                            } else if (json.opt("data") instanceof JSONObject) {
                                MyApplication myApplication = (MyApplication) context.getApplicationContext();
                                LoginDao.saveLogin(context, response, myApplication.shopId);

                                // As in login, the raw response is saved first and the callback
                                // receives the freshly parsed user.
                                UserApi result = UserApi.fromJson(json.optJSONObject("data"));
                                if (callback != null) callback.onResult(result, null);
                            } else {
                                // Both arguments are null here: the status was non-zero but no
                                // user object came back, so callers must check result even when
                                // error is null.
                                if (callback != null) callback.onResult(null, null);
                            }
                        } catch (JSONException e) {
                            e.printStackTrace();
                            ApiError error = new ApiError(context.getString(R.string.json_parse_error));
                            if (callback != null) callback.onResult(null, error);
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
                        if (callback != null) callback.onResult(null, apiError);
                    }
                }) {
                    @Override
                    public Map<String, String> getHeaders() {
                        Map<String, String> params = new HashMap<String, String>();
                        params.put("Authorization", MyApplication.getInstance().apiKey);
                        params.put("Token", MyApplication.getInstance().tokenKey);
                        return params;
                    }

                    /**
                     * Passing some request params
                     */
                    @Override
                    protected Map<String, String> getParams() {
                        Map<String, String> params = new HashMap<String, String>();
                        MyApplication myApplication = (MyApplication) context.getApplicationContext();
                        params.put("email", email);
                        // fb_id, name and lastname are sent untrimmed alongside email.
                        params.put("fb_id", fbId);
                        params.put("name", name);
                        params.put("lastname", lastname);
                        params.put("device_token", (myApplication.registrationId != null)? myApplication.registrationId : "");
                        params.put("type", "android");
                        return params;
                    }
                };
        request.setShouldCache(false);
        MyApplication.getInstance().addToRequestQueue(request, tag);
    }

    /**
     * Adds an attention entry from the given contact details and tax id, and returns the list
     * parsed from the response's data, like getUserAttentionList.
     */
    public static void addUserAttention(final Context context, String name, String email, String telephone, String address, String taxId, String tag, final AttentionListCallback callback){
        if (ModuleResolver.currentMember == null) {
            ApiError error = new ApiError(context
                    ,MyApplication.getInstance().memberErrorCode
                    ,"Session timeout! Please re-login again");
            callback.onResult(null, error);
            return;
        }
        String url = String.format("%s/addUserAttention", MyApplication.getInstance().apiHostnameShopping);
        if (context instanceof AbstractFragmentActivity) {
            ((AbstractFragmentActivity) context).setLoadingVisible(true);
        } else if (context instanceof AbstractActivity) {
            ((AbstractActivity) context).setLoading(true);
        }
        StringRequest request =
                new StringRequest(1, url
                        , new Response.Listener<String>() {
                    @Override
                    public void onResponse(String response) {
                        if (context instanceof AbstractFragmentActivity) {
                            ((AbstractFragmentActivity) context).setLoadingVisible(false);
                        } else if (context instanceof AbstractActivity) {
                            ((AbstractActivity) context).setLoading(false);
                        }
                        try {
                            JSONObject json = new JSONObject(response);
                            if (json.optInt("status") == 0) {
                                ApiError error = new ApiError(context, json);
                                if (callback != null) callback.onResult(null, error);
                            } else {
                                List<AttentionItem> result = AttentionItem.fromJsonArray(json.optJSONArray("data"));
                                if (callback != null) callback.onResult(result, null);
                            }
                        } catch (JSONException e) {
                            e.printStackTrace();
                            ApiError error = new ApiError(context.getString(R.string.json_parse_error));
                            if (callback != null) callback.onResult(null, error);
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
                        if (callback != null) callback.onResult(null, apiError);
                    }
                }) {
                    @Override
                    public Map<String, String> getHeaders() {
                        Map<String, String> params = new HashMap<String, String>();
                        params.put("Authorization", MyApplication.getInstance().apiKey);
                        params.put("Token", ModuleResolver.currentMember.sessionToken);
                        return params;
                    }

                    @Override
                    protected Map<String, String> getParams() {
                        Map<String, String> params = new HashMap<String, String>();
                        params.put("name", name);
                        params.put("email", email);
                        params.put("telephone", telephone);
                        params.put("address", address);
                        // taxId is posted as tax_id, and all five values are sent as passed.
                        params.put("tax_id", taxId);
                        return params;
                    }
                };
        request.setShouldCache(false);
        MyApplication.getInstance().addToRequestQueue(request, tag);
    }

    /**
     * Adds an address with contact details and coordinates given as strings, and returns the
     * address list parsed from the response's data, like getUserAddress.
     */
    public static void addUserAddress(final Context context, String name, String email, String telephone, String address, String latitud, String longitud, String tag, final AddressListCallback callback){
        if (ModuleResolver.currentMember == null) {
            ApiError error = new ApiError(context
                    ,MyApplication.getInstance().memberErrorCode
                    ,"Session timeout! Please re-login again");
            callback.onResult(null, error);
            return;
        }
        String url = String.format("%s/addUserAddress", MyApplication.getInstance().apiHostnameShopping);
        if (context instanceof AbstractFragmentActivity) {
            ((AbstractFragmentActivity) context).setLoadingVisible(true);
        } else if (context instanceof AbstractActivity) {
            ((AbstractActivity) context).setLoading(true);
        }
        StringRequest request =
                new StringRequest(1, url
                        , new Response.Listener<String>() {
                    @Override
                    public void onResponse(String response) {
                        if (context instanceof AbstractFragmentActivity) {
                            ((AbstractFragmentActivity) context).setLoadingVisible(false);
                        } else if (context instanceof AbstractActivity) {
                            ((AbstractActivity) context).setLoading(false);
                        }
                        try {
                            JSONObject json = new JSONObject(response);
                            if (json.optInt("status") == 0) {
                                ApiError error = new ApiError(context, json);
                                if (callback != null) callback.onResult(null, error);
                            } else {
                                List<Address2> result = Address2.fromJsonArray(json.optJSONArray("data"));
                                if (callback != null) callback.onResult(result, null);
                            }
                        } catch (JSONException e) {
                            e.printStackTrace();
                            ApiError error = new ApiError(context.getString(R.string.json_parse_error));
                            if (callback != null) callback.onResult(null, error);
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
                        if (callback != null) callback.onResult(null, apiError);
                    }
                }) {
                    @Override
                    public Map<String, String> getHeaders() {
                        Map<String, String> params = new HashMap<String, String>();
                        params.put("Authorization", MyApplication.getInstance().apiKey);
                        params.put("Token", ModuleResolver.currentMember.sessionToken);
                        return params;
                    }

                    @Override
                    protected Map<String, String> getParams() {
                        Map<String, String> params = new HashMap<String, String>();
                        params.put("name", name);
                        params.put("email", email);
                        params.put("telephone", telephone);
                        params.put("address", address);
                        // latitud and longitud are posted under latitude and longitude as plain
                        // text, with no parsing or range check here.
                        params.put("latitude", latitud);
                        params.put("longitude", longitud);
                        return params;
                    }
                };
        request.setShouldCache(false);
        MyApplication.getInstance().addToRequestQueue(request, tag);
    }

    /**
     * On success result is the parsed user and error is null; on any failure result is null and
     * error is set.
     */
    public interface EditProfileCallback {
        void onResult(UserApi result, ApiError error);
    }

    /**
     * totalOrder comes from data.total_order on success and is 0 whenever error is set.
     */
    public interface UserInfoCallback {
        void onResult(UserApi result, int totalOrder, ApiError error);
    }

    /**
     * Shared by login and loginWithFacebook; the Facebook call can also deliver null for both
     * arguments.
     */
    public interface LoginCallback {
        void onResult(UserApi result, ApiError error);
    }

    /**
     * A null error means the server answered and local session state was cleared. logout also
     * calls it with an error when no member was signed in, after clearing local state.
     */
    public interface LogoutCallback {
        void onResult(ApiError error);
    }

    /**
     * result is the parsed new account, and error is set only when result is null.
     */
    public interface RegisterCallback {
        void onResult(UserApi result, ApiError error);
    }

    /**
     * result carries the user parsed from the response; the stored login is not updated.
     */
    public interface ChangePasswordCallback {
        void onResult(UserApi result, ApiError error);
    }

    /**
     * A null error means the server answered with a non-zero status.
     */
    public interface ForgotPasswordCallback {
        void onResult(ApiError error);
    }

    /**
     * Shared by the get, add and delete address calls, each of which returns the list parsed from
     * data.
     */
    public interface AddressListCallback {
        void onResult(List<Address2> result, ApiError error);
    }

    /**
     * Shared by the get, add and delete attention calls, each of which returns the list parsed
     * from data.
     */
    public interface AttentionListCallback {
        void onResult(List<AttentionItem> result, ApiError error);
    }

    /**
     * point is the gain computed in getPoint, and it is 0 whenever error is set.
     */
    public interface PointCallback {
        void onResult(UserApi result, int point, ApiError error);
    }

    /**
     * point is the amount spent as computed in redeemPoint, and it is 0 whenever error is set.
     */
    public interface RedeemPointCallback {
        void onResult(UserApi result, int point, ApiError error);
    }

    /**
     * On every failure path result is a new empty ArrayList rather than null.
     */
    public interface PointHistoryCallback {
        void onResult(List<PointHistory> result, ApiError error);
    }

    /**
     * Fetches one page of point history as a POST with the page number, without the loading
     * indicator. Failures still deliver a list, always empty, together with the error, so callers
     * can bind the result directly.
     */
    public static void getPointHistory(final Context context, int page, String tag, final PointHistoryCallback callback) {
        if (ModuleResolver.currentMember == null) {
            ApiError error = new ApiError(context
                    ,MyApplication.getInstance().memberErrorCode
                    ,"Session timeout! Please re-login again");
            // The guard returns an empty list with the timeout error, matching the other failure
            // paths of this method.
            callback.onResult(new ArrayList<PointHistory>(), error);
            return;
        }
        String url = String.format("%s/getPointHistory", MyApplication.getInstance().apiHostname);
        StringRequest request =
                new StringRequest(1, url
                        , new Response.Listener<String>() {
                    @Override
                    public void onResponse(String response) {
                        try {
                            JSONObject json = new JSONObject(response);
                            if (json.optInt("status") == 0) {
                                ApiError error = new ApiError(context, json);
                                if (callback != null)
                                    callback.onResult(new ArrayList<PointHistory>(), error);
                            } else {
                                // PointHistory.parseList receives data, or null when data is not
                                // an array.
                                List<PointHistory> results = PointHistory.parseList(json.optJSONArray("data"));
                                if (callback != null) callback.onResult(results, null);
                            }
                        } catch (JSONException e) {
                            e.printStackTrace();
                            ApiError error = new ApiError(context.getString(R.string.json_parse_error));
                            if (callback != null)
                                callback.onResult(new ArrayList<PointHistory>(), error);
                        }
                    }
                }, new Response.ErrorListener() {
                    @Override
                    public void onErrorResponse(VolleyError error) {
                        ApiError apiError = new ApiError(context, error);
                        if (callback != null)
                            callback.onResult(new ArrayList<PointHistory>(), apiError);
                    }
                }) {
                    @Override
                    public Map<String, String> getHeaders() {
                        Map<String, String> params = new HashMap<>();
                        params.put("Authorization", MyApplication.getInstance().apiKey);
                        params.put("Token", ModuleResolver.currentMember.sessionToken);
                        return params;
                    }

                    /**
                     * Passing some request params
                     */
                    @Override
                    protected Map<String, String> getParams() {
                        Map<String, String> params = new HashMap<String, String>();
                        // page is sent as its decimal text; for example, 2 becomes "2".
                        params.put("page", String.valueOf(page));
                        return params;
                    }
                };
        request.setShouldCache(false);
        MyApplication.getInstance().addToRequestQueue(request, tag);
    }

}
