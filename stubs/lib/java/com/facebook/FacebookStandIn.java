// Stand-in for the Facebook SDK's login identity, not the real library (the real SDK has no such class): the settings that the stand-in LoginManager and GraphRequest answer with.
package com.facebook;

/**
 * The stand-in login answers with this identity. Each value is read from the static field when set,
 * else from the system property named beside it, else the default. With {@link #cancelLogin} (or
 * -Dfacebook.cancel=true) the login answers onCancel instead.
 */
public final class FacebookStandIn {

    public static String userId;      // facebook.id
    public static String email;       // facebook.email
    public static String firstName;   // facebook.first_name
    public static String lastName;    // facebook.last_name
    public static boolean cancelLogin;  // facebook.cancel

    private FacebookStandIn() {
    }

    public static String userId() {
        return pick(userId, "facebook.id", "100000000000001");
    }

    public static String email() {
        return pick(email, "facebook.email", "fb.user@example.com");
    }

    public static String firstName() {
        return pick(firstName, "facebook.first_name", "Demo");
    }

    public static String lastName() {
        return pick(lastName, "facebook.last_name", "Facebook");
    }

    public static boolean cancelled() {
        return cancelLogin || Boolean.getBoolean("facebook.cancel");
    }

    private static String pick(String field, String property, String fallback) {
        return field != null ? field : System.getProperty(property, fallback);
    }
}
