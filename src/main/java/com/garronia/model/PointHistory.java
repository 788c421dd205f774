/*
 * Turns point-history JSON from the server into Parcelable records, and posts a form request that
 * fetches one redemption record for a uuid. parse reads one object and parseList applies it to an
 * array, while writeToParcel and the Parcel constructor move the same seven fields in the same
 * order. requestPointHistory needs a logged-in ModuleResolver.currentMember. It shows the caller's
 * loading indicator, queues a Volley POST, then clears the indicator and reports a PointItem or an
 * ApiError to the callback.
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

public class PointHistory implements Parcelable {
    private int id;
    private String uuid;
    private int user;
    private int point;
    private String note;
    private int refItem;
    private String created;

    public PointHistory() {

    }

    /**
     * Reads fields in the order writeToParcel writes them: id, uuid, user, point, note, refItem,
     * created. Adding or reordering a field means changing both places together.
     */
    public PointHistory(Parcel in) {
        id = in.readInt();
        uuid = in.readString();
        user = in.readInt();
        point = in.readInt();
        note = in.readString();
        refItem = in.readInt();
        created = in.readString();
    }

    public static final Parcelable.Creator<PointHistory> CREATOR = new Parcelable.Creator<PointHistory>() {
        public PointHistory createFromParcel(Parcel in) {
            return new PointHistory(in);
        }

        public PointHistory[] newArray(int size) {
            return new PointHistory[size];
        }
    };

    @Override
    public int describeContents() {
        return 0;
    }

    /**
     * Missing numeric keys become 0 and missing text keys an empty string through the opt getters,
     * so a partial object still yields a record; only a null object returns null.
     */
    public static PointHistory parse(JSONObject jsonObject) {
        if(jsonObject == null) return null;

        PointHistory obj = new PointHistory();

        obj.id = jsonObject.optInt("id");
        obj.uuid = jsonObject.optString("uuid");
        obj.user = jsonObject.optInt("user");
        obj.point = jsonObject.optInt("point");
        obj.note = jsonObject.optString("note");
        obj.refItem = jsonObject.optInt("ref_item",0);
        obj.created = jsonObject.optString("created");

        return obj;
    }

    public String getUuid() {
        return uuid;
    }
    public int getPoint() {
        return point;
    }
    public String getNote() {
        return note;
    }
    public int getRefItem() {
        return refItem;
    }
    public String getCreated() {
        return created;
    }


    /**
     * Never returns null: a null array gives an empty list. Elements that are not JSON objects
     * come back null from optJSONObject, parse returns null for them, and they are skipped, so
     * [{...}, 5, {...}] yields two records.
     */
    public static List<PointHistory> parseList(JSONArray jsonArray) {
        if(jsonArray == null) {
            return new ArrayList<>();
        }

        List<PointHistory> data = new ArrayList<>();

        int len = jsonArray.length();

        for(int i = 0; i < len; i++) {
            JSONObject jsonObject = jsonArray.optJSONObject(i);

            PointHistory obj = PointHistory.parse(jsonObject);

            if(obj != null) data.add(obj);

        }

        return data;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        dest.writeInt(this.id);
        dest.writeString(this.uuid);
        dest.writeInt(this.user);
        dest.writeInt(this.point);
        dest.writeString(this.note);
        dest.writeInt(this.refItem);
        dest.writeString(this.created);
    }

    /**
     * Success passes the item with a null error, failure a null item with an error; a non-zero
     * status with no data object passes null for both.
     */
    public interface PointHistoryCallback {
        void onComplete(PointItem datum, ApiError error);
    }

    /**
     * context must stay usable until a response arrives: both listeners use it for the loading
     * indicator and for building ApiError.
     */
    public static void requestPointHistory(final Context context, final String uuid, final String tag, final PointHistoryCallback callback) {
        // Without a logged-in member the call ends here, before any loading indicator is shown or
        // request queued, and the error carries the application's memberErrorCode.
        if(ModuleResolver.currentMember == null) {
            callback.onComplete(null,new ApiError(context, MyApplication.getInstance().memberErrorCode,"Session timeout! Please re-login again"));
            return;
        }
        String url = String.format("%s/getPointHistoryRedemptionInfo",MyApplication.getInstance().apiHostname);

        // Only the two activity base classes get a loading indicator; any other Context is used
        // without one, and both listeners below hide it with the same type checks.
        if (context instanceof AbstractFragmentActivity) {
            ((AbstractFragmentActivity)context).setLoadingVisible(true);
        } else if (context instanceof AbstractActivity) {
            ((AbstractActivity)context).setLoading(true);
        }

        StringRequest req = new StringRequest(Request.Method.POST, url, new Response.Listener<String>() {
            @Override
            public void onResponse(String response) {
                if (context instanceof AbstractFragmentActivity) {
                    ((AbstractFragmentActivity)context).setLoadingVisible(false);
                } else if (context instanceof AbstractActivity) {
                    ((AbstractActivity)context).setLoading(false);
                }

                try {
                    JSONObject root = new JSONObject(response);

                    // A missing "status" reads as 0, so it is handled as a server error just like
                    // an explicit status 0.
                    int status = root.optInt("status");

                    if(status == 0) {
                        ApiError error = new ApiError(context,root);

                        if(callback != null) callback.onComplete(null, error);
                    }
                    else {
                        PointItem datum = null;

                        // isNull is true for an absent key as well as a JSON null, so either case
                        // leaves datum null.
                        if(root.isNull("data") == false) {
                            JSONObject jsonObject = root.optJSONObject("data");
                            if(jsonObject != null) {
                                datum = PointItem.fromJson(jsonObject);
                            }
                        }

                        if(callback != null) callback.onComplete(datum,null);

                    }

                } catch (JSONException e) {
                    e.printStackTrace();

                    // Reached when the body is not valid JSON; the message comes from the
                    // json_parse_error string resource.
                    ApiError error = new ApiError(context.getString(R.string.json_parse_error));

                    if(callback != null) callback.onComplete(null,error);

                }

            }
        }, new Response.ErrorListener() {
            @Override
            public void onErrorResponse(VolleyError error) {

                if (context instanceof AbstractFragmentActivity) {
                    ((AbstractFragmentActivity)context).setLoadingVisible(false);
                } else if (context instanceof AbstractActivity) {
                    ((AbstractActivity)context).setLoading(false);
                }

                // Volley calls this for network failures and HTTP error responses; the ApiError is
                // built from the VolleyError.
                ApiError err = new ApiError(context, error);

                if(callback != null) callback.onComplete(null, err);

            }
        }) {
            @Override
            protected Map<String, String> getParams() {
                Map<String, String> params = new HashMap<>();
                params.put("uuid",uuid);
                return params;
            }

            /** Passing some request headers* */
            @Override
            public Map<String, String> getHeaders() {
                HashMap<String, String> headers = new HashMap<>();
                // Every request carries the application's apiKey as Authorization alongside the
                // member's session token.
                headers.put("Authorization", MyApplication.getInstance().apiKey);

                // Read when the request is sent, not when it is created, so ModuleResolver.currentMember
                // being cleared in between makes this throw.
                headers.put("Token",ModuleResolver.currentMember.sessionToken);

                return headers;
            }
        };

        // With caching off, each call goes to the server instead of being answered from Volley's
        // cache.
        req.setShouldCache(false);

        MyApplication.getInstance().addToRequestQueue(req, tag);
    }
}
