// Stand-in for the Facebook SDK's AccessToken (com.facebook:facebook-android-sdk 4.x), not the real library: the token the stand-in login hands out.
package com.facebook;

public final class AccessToken {

    private final String token;
    private final String userId;

    public AccessToken(String token, String userId) {
        this.token = token;
        this.userId = userId;
    }

    public String getToken() {
        return token;
    }

    public String getUserId() {
        return userId;
    }
}
