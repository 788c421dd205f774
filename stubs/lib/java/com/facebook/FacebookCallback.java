// Stand-in for the Facebook SDK's FacebookCallback (com.facebook:facebook-android-sdk 4.x), not the real library.
package com.facebook;

public interface FacebookCallback<RESULT> {
    void onSuccess(RESULT result);

    void onCancel();

    void onError(FacebookException error);
}
