// Stand-in for the Facebook SDK's GraphRequest (com.facebook:facebook-android-sdk 4.x), not the real library: /me answers the stand-in identity (FacebookStandIn) as JSON, on the main thread.
package com.facebook;

import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;

import org.json.JSONException;
import org.json.JSONObject;

public class GraphRequest {

    public interface GraphJSONObjectCallback {
        void onCompleted(JSONObject object, GraphResponse response);
    }

    private final AccessToken accessToken;
    private final GraphJSONObjectCallback callback;
    private Bundle parameters = new Bundle();

    private GraphRequest(AccessToken accessToken, GraphJSONObjectCallback callback) {
        this.accessToken = accessToken;
        this.callback = callback;
    }

    public static GraphRequest newMeRequest(AccessToken accessToken, GraphJSONObjectCallback callback) {
        return new GraphRequest(accessToken, callback);
    }

    public void setParameters(Bundle parameters) {
        this.parameters = parameters;
    }

    public void executeAsync() {
        new Handler(Looper.getMainLooper()).post(new Runnable() {
            @Override
            public void run() {
                JSONObject me = me();
                if (callback != null) {
                    callback.onCompleted(me, new GraphResponse(me));
                }
            }
        });
    }

    /** The identity with the fields asked for in "fields" (all known fields when none are named). */
    private JSONObject me() {
        JSONObject all = new JSONObject();
        JSONObject me = new JSONObject();
        try {
            all.put("id", accessToken != null ? accessToken.getUserId() : FacebookStandIn.userId());
            all.put("email", FacebookStandIn.email());
            all.put("first_name", FacebookStandIn.firstName());
            all.put("last_name", FacebookStandIn.lastName());
            all.put("name", FacebookStandIn.firstName() + " " + FacebookStandIn.lastName());
            String fields = parameters != null ? parameters.getString("fields") : null;
            // With no fields named, this stub answers every known field; the real /me gives only a
            // default few.
            if (fields == null) {
                return all;
            }
            me.put("id", all.get("id"));
            for (String field : fields.split(",")) {
                if (all.has(field.trim())) {
                    me.put(field.trim(), all.get(field.trim()));
                }
            }
        } catch (JSONException e) {
            throw new FacebookException(e);
        }
        return me;
    }
}
