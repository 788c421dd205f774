/*
 * Holds a branch's id, uuid, name and image, builds branches from JSON, passes them between
 * components as a Parcelable, and sends form-encoded Volley POST requests for branch and queue
 * data. Each fetch method follows the same path: it shows the calling screen's loading indicator,
 * queues a StringRequest whose getHeaders and getParams supply an Authorization value and form
 * fields when the request is sent, and on reply hides the indicator and reports to its callback. A
 * reply whose status is 0 or missing, a body that is not a JSON object, and a network failure each
 * end in an ApiError; otherwise the data field is parsed with fromJson, fromJsonArray or the
 * related types' parsers. The shared state read along the way is the application singleton's
 * hostname, API key and request queue, plus ModuleResolver.currentMember.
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

/**
 * Branch data model class
 * Represents a location/branch in the queue system
 * Handles queue management and branch information retrieval via API
 */
public class Branch implements Parcelable {

    /**
     * Set by fromJson with optInt, so a missing or non-numeric "id" key leaves 0.
     */
    public int id;
    /**
     * Set with optString, so a missing "uuid" key leaves an empty string rather than null.
     */
    public String uuid;
    public String name;
    /**
     * Null when the JSON has no "image" object, so readers must null-check it.
     */
    public Image image;

    public Branch() {
    }

    /**
     * Rebuilds a branch from a Parcel; the reads must stay in the exact order writeToParcel writes
     * id, uuid, name, image, or values land in the wrong fields.
     */
    public Branch(Parcel in) {
        id = in.readInt();
        uuid = in.readString();
        name = in.readString();
        // The Image class loader is passed so the nested Parcelable can be found; a null image
        // written by writeToParcel reads back as null.
        image = in.readParcelable(Image.class.getClassLoader());
    }

    /**
     * Creates a Branch instance from a JSONObject
     *
     * @param json JSONObject containing branch data
     * @return Branch instance or null if JSON is null
     */
    public static Branch fromJson(JSONObject json) {
        // A null input yields null rather than an empty branch, which fromJsonArray relies on to
        // drop entries that are not objects.
        if (json == null) return null;

        Branch branch = new Branch();
        // The opt getters never throw, so a branch is returned even from an empty object, with id
        // 0 and empty uuid and name.
        branch.id = json.optInt("id");
        branch.uuid = json.optString("uuid");
        branch.name = json.optString("name");

        // Parse nested image
        JSONObject imageJson = json.optJSONObject("image");
        // Only an object value is parsed; a missing key or a non-object value leaves image null.
        if (imageJson != null) {
            branch.image = Image.fromJson(imageJson);
        }

        return branch;
    }

    /**
     * Creates a list of Branch instances from a JSONArray
     *
     * @param jsonArray JSONArray containing array of branch data
     * @return List of Branch instances
     */
    public static List<Branch> fromJsonArray(JSONArray jsonArray) {
        // The list is created before the null check so callers get a non-null list, empty for a
        // null array.
        List<Branch> branches = new ArrayList<>();
        if (jsonArray == null) return branches;

        int len = jsonArray.length();
        for (int i = 0; i < len; i++) {
            // optJSONObject gives null for entries that are not objects and fromJson maps that to
            // null, so such entries are skipped: an array of an object, the number 5 and another
            // object yields two branches.
            Branch branch = fromJson(jsonArray.optJSONObject(i));
            if (branch != null) {
                branches.add(branch);
            }
        }
        return branches;
    }

    /**
     * Callback interface for single branch retrieval
     */
    public interface BranchCallback {
        /**
         * In fetchBranchByUuid one of the two is non-null, except when a successful reply has no
         * data object, which gives a null branch and a null error.
         */
        void onResult(Branch branch, ApiError error);
    }

    /**
     * Callback interface for branch list retrieval
     */
    public interface BranchListCallback {
        /**
         * On success the list comes from fromJsonArray and is never null, only possibly empty; on
         * failure the list is null and the error is set.
         */
        void onResult(List<Branch> branches, ApiError error);
    }

    /**
     * Callback interface for queue type list retrieval
     */
    public interface QueueTypesCallback {
        /**
         * On success the list comes from QueueType.fromJsonArray with a null error; on failure the
         * list is null and the error is set.
         */
        void onResult(List<QueueType> queueTypes, ApiError error);
    }

    /**
     * Callback interface for active queue retrieval
     */
    public interface QueueCallback {
        /**
         * The queue argument is a ConnectionListener parsed from the reply's data object by
         * fetchQueue.
         */
        void onResult(ConnectionListener queue, ApiError error);
    }

    /**
     * Callback interface for queue cancellation
     */
    public interface CancelQueueCallback {
        /**
         * On success receives the reply's raw data object, unparsed, which is null if the reply
         * has no data object.
         */
        void onResult(JSONObject result, ApiError error);
    }

    /**
     * Callback interface for active queue information retrieval
     */
    public interface ActiveQueueCallback {
        /**
         * Four nulls mean the user has no active queue; null results with an ApiError mean
         * failure; otherwise the three results come from the data object's branch, queue_type and
         * active_queue objects.
         */
        void onResult(Branch branch, QueueType queueType, ConnectionListener queue, ApiError error);
    }

    /**
     * Fetch active queue information for the current user
     *
     * @param context           Context for API call
     * @param requestKey        Request tag
     * @param activeQueueCallback Callback to handle the result
     */
    public static void fetchActiveQueue(Context context, String requestKey, final ActiveQueueCallback activeQueueCallback) {
        // The hostname is read now, when the method is called, while the API key and member uuid
        // are read later, when Volley sends the request.
        String url = String.format("%s/getCurrentActiveQueueForUser", MyApplication.getInstance().letzqHostname);

        Log.i("TAG_DEBUG_QUEUE", "URL: " + url);

        // Only the two base screen types get a loading indicator, with the fragment activity type
        // checked first; for any other Context the show and hide checks do nothing.
        if (context instanceof AbstractFragmentActivity)
            ((AbstractFragmentActivity) context).setLoadingVisible(true);
        else if (context instanceof AbstractActivity)
            ((AbstractActivity) context).setLoading(true);

        // Volley delivers onResponse and onErrorResponse on the main thread by default, which lets
        // these listeners change the screen's loading state directly.
        StringRequest request = new StringRequest(Request.Method.POST, url, new Response.Listener<String>() {
            @Override
            public void onResponse(String response) {
                Log.i("TAG_DEBUG_LETZQ", "RESPONSE: " + response);

                try {
                    JSONObject responseJson = new JSONObject(response);
                    // optInt gives 0 for a missing or non-numeric status, so a reply without a
                    // status is handled like an explicit failure; any other value, such as 1 or
                    // -1, counts as success.
                    int status = responseJson.optInt("status");

                    if (status == 0) {
                        if (context instanceof AbstractFragmentActivity)
                            ((AbstractFragmentActivity) context).setLoadingVisible(false);
                        else if (context instanceof AbstractActivity)
                            ((AbstractActivity) context).setLoading(false);
                        
                        // The ApiError is built from the whole reply object here, while the
                        // parse-failure path below builds it from a fixed string resource.
                        ApiError error = new ApiError(context, responseJson);
                        if (activeQueueCallback != null) activeQueueCallback.onResult(null, null, null, error);
                    } else {
                        // isNull is true both for a missing data key and for an explicit JSON
                        // null; callers must tell this four-null result apart from a failure by
                        // its null ApiError.
                        if (responseJson.isNull("data")) {
                            // No active queue
                            if (context instanceof AbstractFragmentActivity)
                                ((AbstractFragmentActivity) context).setLoadingVisible(false);
                            else if (context instanceof AbstractActivity)
                                ((AbstractActivity) context).setLoading(false);
                            if (activeQueueCallback != null) activeQueueCallback.onResult(null, null, null, null);
                        } else {
                            // Parse data object
                            JSONObject data = responseJson.optJSONObject("data");

                            // The indicator is hidden before the callback runs, so a callback that
                            // starts another request and shows the indicator again is not undone
                            // by a later hide.
                            if (activeQueueCallback != null) {
                                if (context instanceof AbstractFragmentActivity)
                                    ((AbstractFragmentActivity) context).setLoadingVisible(false);
                                else if (context instanceof AbstractActivity)
                                    ((AbstractActivity) context).setLoading(false);

                                // Each part comes from its own nested object; Branch.fromJson
                                // returns null when the branch object is missing, and the other
                                // two parsers get null for their missing keys in the same way.
                                activeQueueCallback.onResult(
                                    fromJson(data.optJSONObject("branch")),
                                    QueueType.fromJson(data.optJSONObject("queue_type")),
                                    ConnectionListener.fromJson(data.optJSONObject("active_queue")),
                                    null
                                );
                            }
                        }
                    }
                } catch (JSONException e) {
                    // A JSONException here comes from new JSONObject when the body is not a JSON
                    // object, such as an HTML error page; the caller then gets an ApiError holding
                    // the json_parse_error string.
                    e.printStackTrace();
                    if (context instanceof AbstractFragmentActivity)
                        ((AbstractFragmentActivity) context).setLoadingVisible(false);
                    else if (context instanceof AbstractActivity)
                        ((AbstractActivity) context).setLoading(false);
                    ApiError error = new ApiError(context.getString(R.string.json_parse_error));
                    if (activeQueueCallback != null) activeQueueCallback.onResult(null, null, null, error);
                }
            }
        }, new Response.ErrorListener() {
            @Override
            public void onErrorResponse(VolleyError error) {
                if (context instanceof AbstractFragmentActivity)
                    ((AbstractFragmentActivity) context).setLoadingVisible(false);
                else if (context instanceof AbstractActivity)
                    ((AbstractActivity) context).setLoading(false);

                if (context instanceof AbstractFragmentActivity)
                    ((AbstractFragmentActivity) context).setLoadingVisible(false);
                else if (context instanceof AbstractActivity)
                    ((AbstractActivity) context).setLoading(false);

                // The error is built from the Volley error, not from a response body, because a
                // failed request may have no usable body.
                ApiError apiError = new ApiError(context, error);
                if (activeQueueCallback != null) activeQueueCallback.onResult(null, null, null, apiError);
            }
        }) {
            // Authorization is the shop's API key and the app's package name joined by a colon,
            // for example key k1 and package a.b give k1:a.b; Volley calls this when it sends the
            // request.
            @Override
            public Map<String, String> getHeaders() {
                Map<String, String> headers = new HashMap<String, String>();
                headers.put("Authorization", (MyApplication.getInstance().shopInfo.letzqApiKey + ":" + context.getApplicationContext().getPackageName()));
                return headers;
            }

            @Override
            protected Map<String, String> getParams() {
                Map<String, String> params = new HashMap<String, String>();
                // The user_third_party literal is sent by each of the three user-scoped calls in
                // this class: this one, cancelQueue and fetchQueue.
                params.put("user_third_party", "GARRONIA");
                params.put("user", ModuleResolver.currentMember.uuid);
                Log.i("TAG_DEBUG_QUEUE", "USER: " + ModuleResolver.currentMember.uuid);
                return params;
            }
        };

        // Turns off Volley's response cache for this request, so each reply comes from the server.
        request.setShouldCache(false);
        // Hands the request and requestKey to the application's shared queue; the method returns
        // before any reply arrives.
        MyApplication.getInstance().addToRequestQueue(request, requestKey);
    }

    /**
     * Fetch branch details by UUID
     *
     * @param context          Context for API call
     * @param uuid             Branch UUID
     * @param requestKey       Request tag
     * @param branchCallback   Callback to handle the result
     */
    public static void fetchBranchByUuid(Context context, final String uuid, String requestKey, final BranchCallback branchCallback) {
        // Same request shape as fetchActiveQueue, but its only form field is the branch uuid and
        // no member is read.
        String url = String.format("%s/getBranchByUUID", MyApplication.getInstance().letzqHostname);

        if (context instanceof AbstractFragmentActivity)
            ((AbstractFragmentActivity) context).setLoadingVisible(true);
        else if (context instanceof AbstractActivity)
            ((AbstractActivity) context).setLoading(true);

        StringRequest request = new StringRequest(Request.Method.POST, url, new Response.Listener<String>() {
            @Override
            public void onResponse(String response) {
                Log.i("TAG_DEBUG_LETZQ", "RESPONSE: " + response);

                // Unlike fetchActiveQueue, the indicator is hidden once, before parsing, so every
                // outcome of onResponse leaves it hidden.
                if (context instanceof AbstractFragmentActivity)
                    ((AbstractFragmentActivity) context).setLoadingVisible(false);
                else if (context instanceof AbstractActivity)
                    ((AbstractActivity) context).setLoading(false);

                try {
                    JSONObject responseJson = new JSONObject(response);
                    int status = responseJson.optInt("status");

                    // With a non-zero status, a missing or non-object data gives a null branch
                    // with a null error; a reply holding only status 1 reports (null, null).
                    if (status == 0) {
                        ApiError error = new ApiError(context, responseJson);
                        if (branchCallback != null) branchCallback.onResult(null, error);
                    } else {
                        Branch branch = fromJson(responseJson.optJSONObject("data"));
                        if (branchCallback != null) branchCallback.onResult(branch, null);
                    }
                } catch (JSONException e) {
                    e.printStackTrace();
                    ApiError error = new ApiError(context.getString(R.string.json_parse_error));
                    if (branchCallback != null) branchCallback.onResult(null, error);
                }
            }
        }, new Response.ErrorListener() {
            @Override
            public void onErrorResponse(VolleyError error) {
                if (context instanceof AbstractFragmentActivity)
                    ((AbstractFragmentActivity) context).setLoadingVisible(false);
                else if (context instanceof AbstractActivity)
                    ((AbstractActivity) context).setLoading(false);

                ApiError apiError = new ApiError(context, error);
                if (branchCallback != null) branchCallback.onResult(null, apiError);
            }
        }) {
            @Override
            protected Map<String, String> getParams() {
                Map<String, String> params = new HashMap<String, String>();
                params.put("uuid", uuid);
                return params;
            }

            @Override
            public Map<String, String> getHeaders() {
                Map<String, String> headers = new HashMap<String, String>();
                // Same Authorization value as fetchActiveQueue, read when the request is sent.
                headers.put("Authorization", (MyApplication.getInstance().shopInfo.letzqApiKey + ":" + context.getApplicationContext().getPackageName()));
                return headers;
            }
        };

        request.setShouldCache(false);
        MyApplication.getInstance().addToRequestQueue(request, requestKey);
    }

    /**
     * Fetch queue types available for a specific branch
     *
     * @param context           Context for API call
     * @param branchUuid       Branch UUID
     * @param requestKey       Request tag
     * @param queueTypesCallback Callback to handle the result
     */
    public static void fetchQueueTypes(Context context, String branchUuid, String requestKey, final QueueTypesCallback queueTypesCallback) {
        // POSTs the branch uuid as the "branch" field to /getQueueTypes and reports the data array
        // as QueueType objects.
        String url = String.format("%s/getQueueTypes", MyApplication.getInstance().letzqHostname);

        if (context instanceof AbstractFragmentActivity)
            ((AbstractFragmentActivity) context).setLoadingVisible(true);
        else if (context instanceof AbstractActivity)
            ((AbstractActivity) context).setLoading(true);

        StringRequest request = new StringRequest(Request.Method.POST, url, new Response.Listener<String>() {
            @Override
            public void onResponse(String response) {
                Log.i("TAG_DEBUG_LETZQ", "RESPONSE: " + response);

                if (context instanceof AbstractFragmentActivity)
                    ((AbstractFragmentActivity) context).setLoadingVisible(false);
                else if (context instanceof AbstractActivity)
                    ((AbstractActivity) context).setLoading(false);

                try {
                    JSONObject responseJson = new JSONObject(response);
                    int status = responseJson.optInt("status");

                    if (status == 0) {
                        ApiError error = new ApiError(context, responseJson);
                        if (queueTypesCallback != null) queueTypesCallback.onResult(null, error);
                    } else {
                        // optJSONArray gives null when data is missing or not an array, and that
                        // null is what QueueType.fromJsonArray receives.
                        List<QueueType> queueTypes = QueueType.fromJsonArray(responseJson.optJSONArray("data"));
                        if (queueTypesCallback != null) queueTypesCallback.onResult(queueTypes, null);
                    }
                } catch (JSONException e) {
                    e.printStackTrace();
                    ApiError error = new ApiError(context.getString(R.string.json_parse_error));
                    if (queueTypesCallback != null) queueTypesCallback.onResult(null, error);
                }
            }
        }, new Response.ErrorListener() {
            @Override
            public void onErrorResponse(VolleyError error) {
                if (context instanceof AbstractFragmentActivity)
                    ((AbstractFragmentActivity) context).setLoadingVisible(false);
                else if (context instanceof AbstractActivity)
                    ((AbstractActivity) context).setLoading(false);

                ApiError apiError = new ApiError(context, error);
                if (queueTypesCallback != null) queueTypesCallback.onResult(null, apiError);
            }
        }) {
            @Override
            protected Map<String, String> getParams() {
                Map<String, String> params = new HashMap<String, String>();
                params.put("branch", branchUuid);
                return params;
            }

            @Override
            public Map<String, String> getHeaders() {
                Map<String, String> headers = new HashMap<String, String>();
                headers.put("Authorization", (MyApplication.getInstance().shopInfo.letzqApiKey + ":" + context.getApplicationContext().getPackageName()));
                return headers;
            }
        };

        request.setShouldCache(false);
        MyApplication.getInstance().addToRequestQueue(request, requestKey);
    }

    /**
     * Cancel a queue in the branch
     *
     * @param context           Context for API call
     * @param branchUuid       Branch UUID
     * @param queueTypeUuid    Queue type UUID
     * @param branchQueueTypeUuid Branch queue type UUID
     * @param queueNumber      Queue number to cancel
     * @param requestKey       Request tag
     * @param cancelQueueCallback Callback to handle the result
     */
    public static void cancelQueue(Context context, String branchUuid, String queueTypeUuid,
                                   String branchQueueTypeUuid, int queueNumber, String requestKey, final CancelQueueCallback cancelQueueCallback) {
        // Sends branch, queue type, branch queue type, member and queue number as form fields to
        // /cancelQueue, and hands the reply's data object back without parsing it.
        String url = String.format("%s/cancelQueue", MyApplication.getInstance().letzqHostname);

        Log.i("TAG_DEBUG_QUEUE", "URL: " + url);

        if (context instanceof AbstractFragmentActivity)
            ((AbstractFragmentActivity) context).setLoadingVisible(true);
        else if (context instanceof AbstractActivity)
            ((AbstractActivity) context).setLoading(true);

        StringRequest request = new StringRequest(Request.Method.POST, url, new Response.Listener<String>() {
            @Override
            public void onResponse(String response) {
                Log.i("TAG_DEBUG_LETZQ", "RESPONSE: " + response);

                if (context instanceof AbstractFragmentActivity)
                    ((AbstractFragmentActivity) context).setLoadingVisible(false);
                else if (context instanceof AbstractActivity)
                    ((AbstractActivity) context).setLoading(false);

                try {
                    JSONObject responseJson = new JSONObject(response);
                    int status = responseJson.optInt("status");

                    if (status == 0) {
                        ApiError error = new ApiError(context, responseJson);
                        if (cancelQueueCallback != null) cancelQueueCallback.onResult(null, error);
                    } else {
                        // A successful reply with no data object passes null here, so a null
                        // result with a null error still means success.
                        JSONObject data = responseJson.optJSONObject("data");
                        if (cancelQueueCallback != null) cancelQueueCallback.onResult(data, null);
                    }
                } catch (JSONException e) {
                    e.printStackTrace();
                    ApiError error = new ApiError(context.getString(R.string.json_parse_error));
                    if (cancelQueueCallback != null) cancelQueueCallback.onResult(null, error);
                }
            }
        }, new Response.ErrorListener() {
            @Override
            public void onErrorResponse(VolleyError error) {
                if (context instanceof AbstractFragmentActivity)
                    ((AbstractFragmentActivity) context).setLoadingVisible(false);
                else if (context instanceof AbstractActivity)
                    ((AbstractActivity) context).setLoading(false);

                ApiError apiError = new ApiError(context, error);
                if (cancelQueueCallback != null) cancelQueueCallback.onResult(null, apiError);
            }
        }) {
            @Override
            protected Map<String, String> getParams() {
                Map<String, String> params = new HashMap<String, String>();
                params.put("branch", branchUuid);
                params.put("queue_type", queueTypeUuid);
                params.put("branch_queue_type", branchQueueTypeUuid);
                params.put("user_third_party", "GARRONIA");
                // Read when Volley builds the body, not when cancelQueue is called, so the member
                // current at send time is the one sent.
                params.put("user", ModuleResolver.currentMember.uuid);
                // Form values must be strings, so the number is converted; 12 becomes "12".
                params.put("queue_number", String.valueOf(queueNumber));

                Log.i("TAG_DEBUG_QUEUE", "QUEUE TYPE: " + queueTypeUuid);
                Log.i("TAG_DEBUG_QUEUE", "BRANCH QUEUE TYPE: " + branchQueueTypeUuid);
                Log.i("TAG_DEBUG_QUEUE", "USER: " + ModuleResolver.currentMember.uuid);

                return params;
            }

            @Override
            public Map<String, String> getHeaders() {
                Map<String, String> headers = new HashMap<String, String>();
                headers.put("Authorization", (MyApplication.getInstance().shopInfo.letzqApiKey + ":" + context.getApplicationContext().getPackageName()));
                return headers;
            }
        };

        request.setShouldCache(false);
        MyApplication.getInstance().addToRequestQueue(request, requestKey);
    }

    /**
     * Fetch the current active queue for a specific branch and queue type
     *
     * @param context           Context for API call
     * @param branchUuid       Branch UUID
     * @param queueTypeUuid    Queue type UUID
     * @param branchQueueTypeUuid Branch queue type UUID
     * @param requestKey       Request tag
     * @param queueCallback    Callback to handle the result
     */
    public static void fetchQueue(Context context, String branchUuid, String queueTypeUuid, String branchQueueTypeUuid, String requestKey, final QueueCallback queueCallback) {
        // Looks up the member's queue for one branch and queue type, sending the same fields as
        // cancelQueue except the queue number.
        String url = String.format("%s/getQueue", MyApplication.getInstance().letzqHostname);

        Log.i("TAG_DEBUG_QUEUE", "URL: " + url);

        if (context instanceof AbstractFragmentActivity)
            ((AbstractFragmentActivity) context).setLoadingVisible(true);
        else if (context instanceof AbstractActivity)
            ((AbstractActivity) context).setLoading(true);

        StringRequest request = new StringRequest(Request.Method.POST, url, new Response.Listener<String>() {
            @Override
            public void onResponse(String response) {
                Log.i("TAG_DEBUG_LETZQ", "RESPONSE: " + response);

                if (context instanceof AbstractFragmentActivity)
                    ((AbstractFragmentActivity) context).setLoadingVisible(false);
                else if (context instanceof AbstractActivity)
                    ((AbstractActivity) context).setLoading(false);

                try {
                    JSONObject responseJson = new JSONObject(response);
                    int status = responseJson.optInt("status");

                    if (status == 0) {
                        ApiError error = new ApiError(context, responseJson);
                        if (queueCallback != null) queueCallback.onResult(null, error);
                    } else {
                        // The data object is parsed by ConnectionListener.fromJson; a reply
                        // without a data object hands it null.
                        ConnectionListener queue = ConnectionListener.fromJson(responseJson.optJSONObject("data"));
                        if (queueCallback != null) queueCallback.onResult(queue, null);
                    }
                } catch (JSONException e) {
                    e.printStackTrace();
                    ApiError error = new ApiError(context.getString(R.string.json_parse_error));
                    if (queueCallback != null) queueCallback.onResult(null, error);
                }
            }
        }, new Response.ErrorListener() {
            @Override
            public void onErrorResponse(VolleyError error) {
                if (context instanceof AbstractFragmentActivity)
                    ((AbstractFragmentActivity) context).setLoadingVisible(false);
                else if (context instanceof AbstractActivity)
                    ((AbstractActivity) context).setLoading(false);

                ApiError apiError = new ApiError(context, error);
                if (queueCallback != null) queueCallback.onResult(null, apiError);
            }
        }) {
            @Override
            protected Map<String, String> getParams() {
                Map<String, String> params = new HashMap<String, String>();
                params.put("branch", branchUuid);
                params.put("queue_type", queueTypeUuid);
                params.put("branch_queue_type", branchQueueTypeUuid);
                params.put("user_third_party", "GARRONIA");
                // Like the other user-scoped calls, currentMember is read when Volley builds the
                // body, not when fetchQueue is called.
                params.put("user", ModuleResolver.currentMember.uuid);

                Log.i("TAG_DEBUG_QUEUE", "BRANCH: " + branchUuid);
                Log.i("TAG_DEBUG_QUEUE", "QUEUE TYPE: " + queueTypeUuid);
                Log.i("TAG_DEBUG_QUEUE", "BRANCH QUEUE TYPE: " + branchQueueTypeUuid);
                Log.i("TAG_DEBUG_QUEUE", "USER: " + ModuleResolver.currentMember.uuid);

                return params;
            }

            @Override
            public Map<String, String> getHeaders() {
                Map<String, String> headers = new HashMap<String, String>();
                headers.put("Authorization", (MyApplication.getInstance().shopInfo.letzqApiKey + ":" + context.getApplicationContext().getPackageName()));
                return headers;
            }
        };

        request.setShouldCache(false);
        MyApplication.getInstance().addToRequestQueue(request, requestKey);
    }

    /**
     * Fetch multiple branches by their UUIDs
     *
     * @param context          Context for API call
     * @param uuids           Array of branch UUIDs
     * @param requestKey       Request tag
     * @param branchListCallback Callback to handle the result
     */
    public static void fetchBranchesByUuids(Context context, final String[] uuids, String requestKey, final BranchListCallback branchListCallback) {
        // Requests several branches in one POST to /getBranchByUUIDs and reports them as a list.
        String url = String.format("%s/getBranchByUUIDs", MyApplication.getInstance().letzqHostname);

        if (context instanceof AbstractFragmentActivity)
            ((AbstractFragmentActivity) context).setLoadingVisible(true);
        else if (context instanceof AbstractActivity)
            ((AbstractActivity) context).setLoading(true);

        StringRequest request = new StringRequest(Request.Method.POST, url, new Response.Listener<String>() {
            @Override
            public void onResponse(String response) {
                Log.i("TAG_DEBUG_LETZQ", "RESPONSE: " + response);

                if (context instanceof AbstractFragmentActivity)
                    ((AbstractFragmentActivity) context).setLoadingVisible(false);
                else if (context instanceof AbstractActivity)
                    ((AbstractActivity) context).setLoading(false);

                try {
                    JSONObject responseJson = new JSONObject(response);
                    int status = responseJson.optInt("status");

                    if (status == 0) {
                        ApiError error = new ApiError(context, responseJson);
                        if (branchListCallback != null) branchListCallback.onResult(null, error);
                    } else {
                        // fromJsonArray turns a missing or non-array data into an empty list, so
                        // success passes a non-null list.
                        List<Branch> branches = Branch.fromJsonArray(responseJson.optJSONArray("data"));
                        if (branchListCallback != null) branchListCallback.onResult(branches, null);
                    }
                } catch (JSONException e) {
                    e.printStackTrace();
                    ApiError error = new ApiError(context.getString(R.string.json_parse_error));
                    if (branchListCallback != null) branchListCallback.onResult(null, error);
                }
            }
        }, new Response.ErrorListener() {
            @Override
            public void onErrorResponse(VolleyError error) {
                if (context instanceof AbstractFragmentActivity)
                    ((AbstractFragmentActivity) context).setLoadingVisible(false);
                else if (context instanceof AbstractActivity)
                    ((AbstractActivity) context).setLoading(false);

                ApiError apiError = new ApiError(context, error);
                if (branchListCallback != null) branchListCallback.onResult(null, apiError);
            }
        }) {
            @Override
            protected Map<String, String> getParams() {
                Map<String, String> params = new HashMap<String, String>();
                // Each uuid gets its own indexed key because a map holds one value per key: the
                // array a, b yields uuids[0]=a and uuids[1]=b. An empty array sends no fields, and
                // a null array throws here when the body is built.
                for (int i = 0; i < uuids.length; i++) {
                    params.put("uuids[" + i + "]", uuids[i]);
                }
                return params;
            }

            @Override
            public Map<String, String> getHeaders() {
                Map<String, String> headers = new HashMap<String, String>();
                headers.put("Authorization", (MyApplication.getInstance().shopInfo.letzqApiKey + ":" + context.getApplicationContext().getPackageName()));
                return headers;
            }
        };

        request.setShouldCache(false);
        MyApplication.getInstance().addToRequestQueue(request, requestKey);
    }

    @Override
    public int describeContents() {
        // No field holds a file descriptor, so no content flags are reported.
        return 0;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        // The write order here and the read order in the Parcel constructor must change together.
        dest.writeInt(id);
        dest.writeString(uuid);
        dest.writeString(name);
        dest.writeParcelable(image, flags);
    }

    /**
     * Android's Parcel code finds this field by name to rebuild branches and arrays of them, so it
     * must stay public, static, final and named CREATOR.
     */
    public static final Creator<Branch> CREATOR = new Creator<Branch>() {
        @Override
        public Branch createFromParcel(Parcel in) {
            return new Branch(in);
        }

        @Override
        public Branch[] newArray(int size) {
            return new Branch[size];
        }
    };
}
