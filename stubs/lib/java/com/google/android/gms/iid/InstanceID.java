// Stand-in for Google's InstanceID (play-services-iid), not the real library: a token made once per install and kept in SharedPreferences.
package com.google.android.gms.iid;

import android.content.Context;
import android.content.SharedPreferences;
import android.os.Bundle;

import java.io.IOException;
import java.util.UUID;

public class InstanceID {

    private final SharedPreferences prefs;

    private InstanceID(Context context) {
        prefs = context.getApplicationContext().getSharedPreferences("gcm_stand_in", Context.MODE_PRIVATE);
    }

    public static InstanceID getInstance(Context context) {
        return new InstanceID(context);
    }

    /** The same token for the same sender and scope for as long as the app stays installed. */
    public String getToken(String authorizedEntity, String scope, Bundle extras) throws IOException {
        String key = "token|" + authorizedEntity + "|" + scope;
        String token;
        synchronized (InstanceID.class) {
            token = prefs.getString(key, null);
            if (token == null) {
                token = "standin-" + UUID.randomUUID().toString().replace("-", "");
                prefs.edit().putString(key, token).commit();
            }
        }
        return token;
    }
}
