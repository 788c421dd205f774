package com.garronia.gcm;

import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.Bitmap;
import android.media.MediaPlayer;
import android.media.RingtoneManager;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.Vibrator;
import android.preference.PreferenceManager;
import android.support.v4.app.NotificationCompat;
import android.util.Log;

import com.google.android.gms.gcm.GcmListenerService;
import com.garronia.app30f680c63faeca6a0752efc356bd758bd830e164.R;
import com.garronia.application.MyApplication;
import com.garronia.helper.AppForegroundCheckTask;
import com.garronia.helper.ImageDownloader;
import com.garronia.single_theme.SplashActivity;

import java.util.Calendar;

import me.leolin.shortcutbadger.ShortcutBadger;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Handles each incoming push: updates the launcher badge, records the chat unread count, and
 * either plays an in-app alert or posts a notification that opens SplashActivity.
 */
public class MyGcmListenerService extends GcmListenerService {
  @Override
  public void onMessageReceived(String string, Bundle bundle) {
    try {
      String message = bundle.getString("message");
      Log.i("TAG_DEBUG_NOTI", "MESSAGE: " + message);

      String typeString = bundle.getString("type");
      // Pushes without a "type" are dropped before any badge or notification work; a non-numeric
      // type or badge throws and is swallowed by the outer catch.
      if (typeString == null) {
        return;
      }

      Log.i("TAG_DEBUG_NOTI", "TYPE: " + bundle.getString("type"));

      // add icon badge
      String badgeString = bundle.getString("badge", "0");
      int badgeInt = Integer.parseInt(badgeString);
      // A badge of 0 (also the default when "badge" is absent) clears the icon badge instead of
      // setting a count.
      if (badgeInt == 0) {
        ShortcutBadger.removeCount(getApplicationContext());
      } else {
        ShortcutBadger.applyCount(getApplicationContext(), badgeInt);
      }

      Intent intentSplashScreen;

      int type = Integer.parseInt(typeString);
      String item_id = bundle.getString("ref_id");

      // type 100 is a chat message
      if (type == 100) {
        // json decode => store total_user_unread
        try {
          // A missing or malformed "data" string only skips the unread-count update; the
          // notification is still built.
          JSONObject dataObject = new JSONObject(bundle.getString("data"));
          if (dataObject.has("total_user_unread")) {
            int total_user_unread = dataObject.getInt("total_user_unread");
            SharedPreferences preferences = PreferenceManager.getDefaultSharedPreferences(this);
            preferences.edit().putInt("badge_notification", total_user_unread).apply();

            // send broadcast
            Intent i = new Intent("chat_broadcast_receiver");
            // Receivers are told to reread "badge_notification" after it is stored, so the write
            // must come before the broadcast.
            getApplicationContext().sendBroadcast(i);
          }

        } catch (JSONException e) {
          e.printStackTrace();
        }
      }

      Bitmap thumbnail = null;
      // The image is fetched synchronously here, so a slow URL delays the notification.
      if (bundle.getString("image_url") != null && !bundle.getString("image_url").equals("")) {
        thumbnail = ImageDownloader.getBitmapFromUrl(bundle.getString("image_url"));
      }

      /**
       * Show a notification indicating to the user that a message was received.
       */
      long notificationId = Calendar.getInstance().getTimeInMillis();
      NotificationManager nm = (NotificationManager) getSystemService(Context.NOTIFICATION_SERVICE);
      intentSplashScreen = new Intent(this, SplashActivity.class);
      intentSplashScreen.putExtra("notification_type", type);
      intentSplashScreen.putExtra("notification_item_id", item_id);

      // CLEAR_TASK exists only from Honeycomb, so older devices get NEW_TASK and CLEAR_TOP alone.
      if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB) {
        intentSplashScreen.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TOP | Intent.FLAG_ACTIVITY_CLEAR_TASK);
      } else {
        intentSplashScreen.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TOP);
      }
      // Request code 0 with FLAG_CANCEL_CURRENT replaces any earlier pending intent, so only the
      // newest notification's type and ref_id extras are delivered.
      PendingIntent pIntent = PendingIntent.getActivity(this, 0, intentSplashScreen, PendingIntent.FLAG_CANCEL_CURRENT);

      Uri soundUri = RingtoneManager.getDefaultUri(RingtoneManager.TYPE_NOTIFICATION);

      if (type == 100) {
        AppForegroundCheckTask activity = new AppForegroundCheckTask();
        // get() blocks until the foreground check finishes.
        boolean active = (boolean) activity.execute(getApplicationContext()).get();
        if (active) {
          // vibrate and play sound
          MediaPlayer mp = MediaPlayer.create(getApplicationContext(), R.raw.message_received);
          mp.start();

          // Get instance of Vibrator from current Context
          Vibrator v = (Vibrator) getApplicationContext().getSystemService(Context.VIBRATOR_SERVICE);

          // Vibrate for 500 milliseconds
          v.vibrate(500);

          // While the app is in the foreground a chat push only plays a sound and vibrates; no
          // system notification is posted.
          return;
        }
      }

      // The channel id is per shop, so each shop gets its own notification channel.
      String channelId = "garronia_app_" + MyApplication.getInstance().shopInfo.shopId;
      NotificationCompat.Builder builder = null;
      if (thumbnail == null) {
        builder = new NotificationCompat.Builder(getApplicationContext(), channelId)
                        .setSmallIcon(R.drawable.icon)
                        .setContentTitle((CharSequence) getString(R.string.myapp_name))
                        .setContentIntent(pIntent)
                        .setAutoCancel(true)
                        .setContentText(message)
                        .setWhen(notificationId);
      } else {
        builder = new NotificationCompat.Builder(getApplicationContext(), channelId)
                        .setSmallIcon(R.drawable.icon)
                        .setContentTitle((CharSequence) getString(R.string.myapp_name))
                        .setContentIntent(pIntent)
                        .setAutoCancel(true)
                        .setContentText(message)
                        .setWhen(notificationId)
                        .setStyle(new NotificationCompat.BigPictureStyle().bigPicture(thumbnail));
      }
      builder.setSound(soundUri);
      Log.i("TAG_DEBUG_NOTI", "AFTER CREATE BUILDER");
      MyApplication myApplication = (MyApplication) getApplicationContext();
      // When muted the builder is discarded and nothing is shown, though the badge and unread
      // count were already updated.
      if (!myApplication.muteNotification) {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
          // From Android O a notification needs an existing channel; creating an existing channel
          // again is harmless.
          NotificationChannel notificationChannel = new NotificationChannel(channelId, getString(R.string.myapp_name), NotificationManager.IMPORTANCE_HIGH);
          nm.createNotificationChannel(notificationChannel);
        }
        nm.notify((int) notificationId, builder.build());
      }
    } catch (Exception e) {
      e.printStackTrace();
    }
  }
}
