// Stand-in for the Facebook SDK's LoginManager (com.facebook:facebook-login 4.x), not the real library: a login answers at once, on the main thread, with the identity set in com.facebook.FacebookStandIn (or onCancel when that says so).
package com.facebook.login;

import android.app.Activity;
import android.os.Handler;
import android.os.Looper;

import com.facebook.AccessToken;
import com.facebook.CallbackManager;
import com.facebook.FacebookCallback;
import com.facebook.FacebookStandIn;
import com.facebook.Profile;

import java.util.Collection;

public class LoginManager {

    private static LoginManager instance;

    private FacebookCallback<LoginResult> callback;

    LoginManager() {
    }

    public static synchronized LoginManager getInstance() {
        if (instance == null) {
            instance = new LoginManager();
        }
        return instance;
    }

    /** The stand-in keeps one callback, the last registered, whatever the CallbackManager. */
    public void registerCallback(CallbackManager callbackManager, FacebookCallback<LoginResult> callback) {
        this.callback = callback;
    }

    public void logInWithReadPermissions(Activity activity, Collection<String> permissions) {
        final FacebookCallback<LoginResult> target = callback;
        new Handler(Looper.getMainLooper()).post(new Runnable() {
            @Override
            public void run() {
                if (target == null) {
                    return;
                }
                if (FacebookStandIn.cancelled()) {
                    target.onCancel();
                    return;
                }
                String id = FacebookStandIn.userId();
                AccessToken token = new AccessToken("standin-fb-token-" + id, id);
                Profile.setCurrentProfile(new Profile(id));
                target.onSuccess(new LoginResult(token));
            }
        });
    }

    public void logOut() {
        Profile.setCurrentProfile(null);
    }
}
