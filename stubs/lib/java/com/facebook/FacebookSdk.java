// Stand-in for the Facebook SDK's FacebookSdk (com.facebook:facebook-android-sdk 4.x), not the real library: nothing to set up.
package com.facebook;

import android.content.Context;

public final class FacebookSdk {

    private FacebookSdk() {
    }

    public static void sdkInitialize(Context context) {
    }
}
