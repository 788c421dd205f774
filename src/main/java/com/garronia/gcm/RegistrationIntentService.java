/*
 * Gets a GCM registration token on the IntentService worker thread and stores it on the
 * application object. It then starts a background task that posts the token and device details to
 * the API's setDevice endpoint, and subscribes the token to each topic. The result is recorded as
 * the "sentTokenToServer" flag in default shared preferences. A local "registrationComplete"
 * broadcast follows on success and on failure, so listeners must read that flag to tell which
 * happened.
 */
package com.garronia.gcm;

import android.app.IntentService;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.AsyncTask;
import android.os.Build;
import android.preference.PreferenceManager;
import android.provider.Settings;
import android.support.v4.content.LocalBroadcastManager;
import android.util.Log;

import com.google.android.gms.gcm.GcmPubSub;
import com.google.android.gms.iid.InstanceID;
import com.garronia.application.MyApplication;

import java.io.IOException;

public class RegistrationIntentService extends IntentService {

  /**
   * Each name is prefixed with "/topics/" in subscribeToTopics, so this one entry means one
   * subscription per run.
   */
  private static final String[] TOPICS = {"global"};

  public RegistrationIntentService() {
    // The name given to super is used for the IntentService's worker thread.
    super("RegIntentService");
  }

  /**
   * Reads registrationId, appVersion, apiHostname, apiKey and tokenKey from the application object
   * when it runs, not when it is created.
   */
  private class DeviceInfoSyncTask extends AsyncTask<Void, Void, Void> {
    @Override
    protected Void doInBackground(Void... params) {
      MyApplication app = (MyApplication) getApplication();
      String apiUrl = String.format("%s/setDevice", app.apiHostname);
      String deviceId = Settings.Secure.getString(getContentResolver(), Settings.Secure.ANDROID_ID);

      String version = Build.VERSION.RELEASE;
      // split takes a regex, so the dot is escaped; "7.1.2" gives ["7","1","2"].
      String[] osVersionArray = version.split("\\.");
      String osVersionJoin = version;
      // Only versions with three or more parts are rewritten: "7.1.2" becomes "7.12", while "8.0"
      // and "10" stay as they are.
      if(osVersionArray.length > 2){
        // keep the first dot only, join the remaining parts
        osVersionJoin = osVersionArray[0] + ".";
        for(int i = 1; i < osVersionArray.length; i++){
          osVersionJoin += osVersionArray[i];
        }
      }

      // Form-style body holding the token, a fixed device_type of android, the app version,
      // ANDROID_ID and the joined OS version.
      String postParameter = String.format("device_token=%s&device_type=android&app_version=%s&device_id=%s&os_version=%s", app.registrationId, app.appVersion, deviceId, osVersionJoin);
      try {
        co.lib.core.util.http.ApiRequest.send(apiUrl, postParameter, app.apiKey, app.tokenKey);
      } catch (IOException e) {
        e.printStackTrace();
      }

      return null;
    }
  }

  private void sendTokenToServer(String mToken) {
    // execute() returns at once, so the post runs after this method and possibly after the flag
    // below is written.
    new DeviceInfoSyncTask().execute();
  }

  private void subscribeToTopics(String token) throws IOException {
    for (String topic : TOPICS) {
      // One subscribe call per topic; an IOException stops the loop and is caught in
      // onHandleIntent, which sets the flag to false.
      GcmPubSub.getInstance(this).subscribe(token, "/topics/" + topic, null);
    }
  }

  @Override
  protected void onHandleIntent(Intent intent) {
    SharedPreferences sharedPreferences = PreferenceManager.getDefaultSharedPreferences(this);
    try {
      // String literals are interned, so every block that locks this literal shares one monitor
      // across service instances.
      synchronized ("RegIntentService") {

        InstanceID instanceID = InstanceID.getInstance(this);
        // registrationId must be set before sendTokenToServer, because the sync task reads it from
        // the application.
        String token = instanceID.getToken(MyApplication.getInstance().gcmSenderId, "GCM", null);

        ((MyApplication) getApplication()).registrationId = token;

        sendTokenToServer(token);
        subscribeToTopics(token);
        // The flag is written once the task is queued and the topics are subscribed; it does not
        // wait for the setDevice response.
        sharedPreferences.edit().putBoolean("sentTokenToServer", true).apply();
      }
    } catch (Exception e) {
      // Any exception, from getToken or from subscribe, lands here and sets the flag to false.
      Log.d("RegIntentService", "Failed to complete token refresh", e);
      sharedPreferences.edit().putBoolean("sentTokenToServer", false).apply();
    }
    // Notify that registration has completed.
    Intent registrationComplete = new Intent("registrationComplete");
    // Sent after both the success path and the catch path.
    LocalBroadcastManager.getInstance(this).sendBroadcast(registrationComplete);
  }
}
