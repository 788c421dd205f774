// Stand-in for the Facebook SDK's Profile (com.facebook:facebook-android-sdk 4.x), not the real library: the profile of the stand-in login's identity.
package com.facebook;

public final class Profile {

    private static Profile currentProfile;

    private final String id;

    public Profile(String id) {
        this.id = id;
    }

    public static synchronized Profile getCurrentProfile() {
        return currentProfile;
    }

    public static synchronized void setCurrentProfile(Profile profile) {
        currentProfile = profile;
    }

    public String getId() {
        return id;
    }
}
