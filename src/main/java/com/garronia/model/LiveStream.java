/*
 * Holds one live stream's id, uuid, title, detail, link, cover and schedule images, position and
 * rtsp value, parsed from JSON and passed between components as a Parcelable. fetchLiveStream
 * sends a GET to /getLiveStream on the singleton's API hostname with its API key and token
 * headers, shows and hides the calling screen's loading indicator, and reports either a parsed
 * stream, a null stream when data is absent, or an ApiError.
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
import com.garronia.single_theme.AbstractActivity;
import com.garronia.single_theme.AbstractFragmentActivity;

import java.util.HashMap;
import java.util.Map;

import org.json.JSONException;
import org.json.JSONObject;

public class LiveStream implements Parcelable {

    public int id;
    public String uuid;
    public String title;
    public String detail;
    public String link;
    public Image cover;
    public Image schedule;
    public int position;
    public String rtsp;

    public LiveStream() {

    }

    /**
     * Fields are read in the same order writeToParcel writes them.
     */
    public LiveStream(Parcel in) {
        id = in.readInt();
        uuid = in.readString();
        title = in.readString();
        detail = in.readString();
        link = in.readString();
        cover = in.readParcelable(Image.class.getClassLoader());
        schedule = in.readParcelable(Image.class.getClassLoader());
        position = in.readInt();
        rtsp = in.readString();
    }

    /**
     * Android's Parcel code finds this field by name to rebuild streams and arrays of them, so it
     * must stay public, static, final and named CREATOR.
     */
    public static final Creator<LiveStream> CREATOR = new Creator<LiveStream>() {
        @Override
        public LiveStream createFromParcel(Parcel in) {
            return new LiveStream(in);
        }

        @Override
        public LiveStream[] newArray(int size) {
            return new LiveStream[size];
        }
    };

    /**
     * Returns null for null input; otherwise opt getters give 0 or an empty string for a missing
     * id, uuid, title, detail or link.
     */
    public static LiveStream fromJson(JSONObject jsonObject) {
        if (jsonObject == null) return null;

        LiveStream liveStream = new LiveStream();

        liveStream.id = jsonObject.optInt("id");
        liveStream.uuid = jsonObject.optString("uuid");
        liveStream.title = jsonObject.optString("title");
        liveStream.detail = jsonObject.optString("detail");
        liveStream.link = jsonObject.optString("link");

        // rtsp is set only when the key is present and not JSON null, so it stays null rather than
        // empty, unlike the other strings.
        if (!jsonObject.isNull("rtsp")) liveStream.rtsp = jsonObject.optString("rtsp");

        JSONObject coverJson = jsonObject.optJSONObject("cover");
        // cover is parsed only when the key holds an object, and stays null otherwise.
        if (coverJson != null) {
            liveStream.cover = Image.fromJson(coverJson);
        }

        JSONObject scheduleJson = jsonObject.optJSONObject("schedule");
        if (!jsonObject.isNull("schedule")) {
            liveStream.schedule = Image.fromJson(scheduleJson);
        }

        return liveStream;
    }

    public interface LiveStreamCallback {
        void onResult(LiveStream liveStream, ApiError apiError);
    }

    public static void fetchLiveStream(Context context, String requestKey, final LiveStreamCallback liveStreamCallback) {
        // Uses apiHostname, not the hostname field the branch calls use, and a GET, so no form
        // body is sent.
        String url = String.format("%s/getLiveStream", MyApplication.getInstance().apiHostname);

        if (context instanceof AbstractFragmentActivity)
            ((AbstractFragmentActivity) context).setLoadingVisible(true);
        else if (context instanceof AbstractActivity)
            ((AbstractActivity) context).setLoading(true);

        StringRequest request = new StringRequest(Request.Method.GET, url, new Response.Listener<String>() {
            @Override
            public void onResponse(String response) {
                if (context instanceof AbstractFragmentActivity)
                    ((AbstractFragmentActivity) context).setLoadingVisible(false);
                else if (context instanceof AbstractActivity)
                    ((AbstractActivity) context).setLoading(false);

                try {
                    JSONObject responseJson = new JSONObject(response);

                    int status = responseJson.optInt("status");
                    // A zero or missing status reports an ApiError built from the reply; any other
                    // status is success.
                    if (status == 0) {
                        ApiError apiError = new ApiError(context, responseJson);
                        if (liveStreamCallback != null) liveStreamCallback.onResult(null, apiError);
                    } else {
                        LiveStream liveStream = null;
                        // Success with a missing or null data reports (null, null); getJSONObject
                        // throws JSONException when data is present but not an object, which the
                        // catch below turns into the parse error.
                        if (!responseJson.isNull("data")) {
                            JSONObject data = responseJson.getJSONObject("data");
                            liveStream = LiveStream.fromJson(data);
                        }
                        if (liveStreamCallback != null) liveStreamCallback.onResult(liveStream, null);
                    }
                } catch (JSONException e) {
                    e.printStackTrace();

                    ApiError apiError = new ApiError(context.getString(R.string.json_parse_error));
                    if (liveStreamCallback != null) liveStreamCallback.onResult(null, apiError);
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
                if (liveStreamCallback != null) liveStreamCallback.onResult(null, apiError);
            }
        }) {
            // Authorization carries the singleton's apiKey alone and Token its tokenKey, both read
            // when Volley sends the request.
            @Override
            public Map<String, String> getHeaders() {
                HashMap<String, String> headers = new HashMap<>();
                headers.put("Authorization", MyApplication.getInstance().apiKey);
                headers.put("Token", MyApplication.getInstance().tokenKey);
                return headers;
            }
        };

        // Turns off Volley's response cache for this request, so each reply comes from the server.
        request.setShouldCache(false);
        MyApplication.getInstance().addToRequestQueue(request, requestKey);
    }

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        // The order must match the Parcel constructor field for field, including position before
        // rtsp; a null cover or schedule reads back as null.
        dest.writeInt(id);
        dest.writeString(uuid);
        dest.writeString(title);
        dest.writeString(detail);
        dest.writeString(link);
        dest.writeParcelable(cover, flags);
        dest.writeParcelable(schedule, flags);
        dest.writeInt(position);
        dest.writeString(rtsp);
    }
}
