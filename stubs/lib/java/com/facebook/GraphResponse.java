// Stand-in for the Facebook SDK's GraphResponse (com.facebook:facebook-android-sdk 4.x), not the real library: carries the JSON answer.
package com.facebook;

import org.json.JSONObject;

public class GraphResponse {

    private final JSONObject jsonObject;

    GraphResponse(JSONObject jsonObject) {
        this.jsonObject = jsonObject;
    }

    @Override
    public String toString() {
        return "{Response: responseCode: 200, graphObject: " + jsonObject + ", error: null}";
    }
}
