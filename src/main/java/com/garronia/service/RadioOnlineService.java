/*
 * Runs radio playback as a started foreground service driven by intent actions. A start-foreground
 * request and the play, pause and close buttons on the service's own notification all arrive
 * through onStartCommand. Playback lives in the MediaPlayer held on the application object, which
 * this service starts, pauses or stops; onPrepared starts it once preparation completes. The
 * start, play and pause branches each rebuild the same notification, id 101, with a content intent
 * that reopens SplashActivity with the station, plus two buttons whose intents carry the station
 * back here. The stop-foreground and close requests fall through to a shared tail that removes the
 * notification and stops the service.
 */
package com.garronia.service;

import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.app.Service;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.media.MediaPlayer;
import android.os.Build;
import android.os.IBinder;
import android.support.v4.app.NotificationCompat;
import android.util.Log;

import com.garronia.app30f680c63faeca6a0752efc356bd758bd830e164.R;
import com.garronia.application.MyApplication;
import com.garronia.model.RadioStation;
import com.garronia.single_theme.SplashActivity;

public class RadioOnlineService extends Service implements MediaPlayer.OnPreparedListener {
    /**
     * Set in onCreate so onStartCommand and onPrepared can reach the shared player; the cast
     * requires the process's application object to be a MyApplication.
     */
    private MyApplication application;

    @Override
    public IBinder onBind(Intent intent) {
        // Binding is not supported, so clients drive the service only through startService
        // intents, which is also how every notification button reaches it.
        return null;
    }

    @Override
    public void onCreate(){
        super.onCreate();
        application = (MyApplication)getApplication();
    }

    @Override
    public void onPrepared(MediaPlayer player){
        // When this service is a player's prepared listener, this starts playback once
        // asynchronous preparation finishes; it ignores the player passed in and starts
        // application.mediaPlayer, so both must be the same object.
        application.mediaPlayer.start();
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        // A sticky restart delivers no intent
        if (intent == null || intent.getAction() == null)
            return Service.START_STICKY;
        // Builds the first playing-state notification: Pause sends the pause action and Close
        // sends the close action, each with the station attached so the branch that receives it
        // can rebuild the notification.
        if (intent.getAction().equals("com.garronia.service.action.startforeground")) {
            RadioStation radio = intent.getExtras().getParcelable("radio");
            // Without a station there is nothing to show, so the request is dropped, and
            // START_NOT_STICKY asks the system not to recreate the service for it if it is killed.
            if (radio == null)
                return Service.START_NOT_STICKY;
            Intent notificationIntent = new Intent(this, SplashActivity.class);
            notificationIntent.putExtra("radio", radio);
            notificationIntent.setAction("com.garronia.service.action.main");
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB) {
                // CLEAR_TASK, available from Honeycomb, makes a tap on the notification discard
                // the app's existing task and start SplashActivity fresh with the station; older
                // releases get only NEW_TASK, which is needed to start an activity from a service
                // context.
                notificationIntent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TASK);
            } else {
                notificationIntent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
            }
            // Request code 0 is shared by every PendingIntent here. The system tells them apart
            // only by component and action, not extras, so FLAG_UPDATE_CURRENT replaces the
            // "radio" extra of an existing match.
            PendingIntent pendingIntent = PendingIntent.getActivity(this, 0, notificationIntent, PendingIntent.FLAG_UPDATE_CURRENT);

            // Each button intent names this class, so a tap comes back into onStartCommand with
            // the action set here.
            Intent playIntent = new Intent(this, RadioOnlineService.class);
            playIntent.putExtra("radio", radio);
            playIntent.setAction("com.garronia.service.action.pause");
            PendingIntent pplayIntent = PendingIntent.getService(this, 0,
                    playIntent, PendingIntent.FLAG_UPDATE_CURRENT);

            Intent closeIntent = new Intent(this, RadioOnlineService.class);
            closeIntent.putExtra("radio", radio);
            closeIntent.setAction("com.garronia.service.action.close");
            PendingIntent pcloseIntent = PendingIntent.getService(this, 0,
                    closeIntent, PendingIntent.FLAG_UPDATE_CURRENT);

            Bitmap icon = BitmapFactory.decodeResource(getResources(),
                    R.drawable.icon);

            // The channel id is per shop. For example, shopInfo.shopId 42 gives "garronia_app_42". The
            // same expression appears in every branch, so all of them post to one channel.
            String channelId = "garronia_app_" + String.valueOf(MyApplication.getInstance().shopInfo.shopId);
            // Ongoing keeps the notification from being swiped away; the launcher icon is decoded
            // and scaled to 128 by 128, without filtering, for the large icon.
            NotificationCompat.Builder builder_ = new NotificationCompat.Builder(this, channelId)
                    .setContentTitle((CharSequence)radio.name)
                    .setTicker(radio.name)
                    .setContentText(radio.subtitle)
                    .setSmallIcon(R.drawable.icon)
                    .setLargeIcon(Bitmap.createScaledBitmap(icon, 128, 128, false))
                    .setContentIntent(pendingIntent)
                    .setOngoing(true)
                    .addAction(android.R.drawable.ic_media_pause,
                            "Pause", pplayIntent)
                    .addAction(android.R.drawable.ic_delete,
                            "Close", pcloseIntent);
            if(Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN) {
                // 2 is the value of PRIORITY_MAX, which ranks the notification before O; from O
                // on, the importance of the channel registered below decides instead.
                builder_.setPriority(2);
            }
            Notification notification = builder_.build();
            // From O on, a notification must post to an existing channel, so the channel is
            // registered before startForeground; registering an id that already exists does not
            // change its importance.
            if(Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
                String name = getString(R.string.myapp_name);
                int importance = NotificationManager.IMPORTANCE_LOW;
                NotificationChannel channel = new NotificationChannel(channelId, name, importance);
                NotificationManager notificationManager = (NotificationManager) getSystemService(Context.NOTIFICATION_SERVICE);
                notificationManager.createNotificationChannel(channel);
            }
            // Every branch reuses id 101, so each call replaces the one notification instead of
            // adding another.
            startForeground(101,
                    notification);
            return Service.START_STICKY;
        } else if (intent.getAction().equals("com.garronia.service.action.prev")) {
            return Service.START_STICKY;
        } else if (intent.getAction().equals("com.garronia.service.action.play")) {
            RadioStation radio = intent.getExtras().getParcelable("radio");
            if (radio == null)
                return Service.START_NOT_STICKY;
            // Starts only when idle, so a repeat tap on Play does not call start on a player that
            // is already running.
            if (!application.mediaPlayer.isPlaying()) {
                try {
                    application.mediaPlayer.start();
                } catch (Exception e) {
                    // If start throws, for example because the player is in a state that does not
                    // allow it, the notification is removed and the service stops instead of
                    // showing a playing state.
                    stopForeground(true);
                    stopSelf();
                    e.printStackTrace();
                    return Service.START_NOT_STICKY;
                }
            }

            Intent notificationIntent = new Intent(this, SplashActivity.class);
            notificationIntent.putExtra("radio", radio);
            notificationIntent.setAction("com.garronia.service.action.main");
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB) {
                notificationIntent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TASK);
            } else {
                notificationIntent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
            }
            // With flags 0, a PendingIntent that already exists for the same component and action
            // keeps the extras it was first made with instead of taking this station.
            PendingIntent pendingIntent = PendingIntent.getActivity(this, 0, notificationIntent, 0);

            Intent playIntent = new Intent(this, RadioOnlineService.class);
            playIntent.putExtra("radio", radio);
            playIntent.setAction("com.garronia.service.action.close");
            // The variable names are crossed here: playIntent carries the close action and backs
            // the Close button, while closeIntent carries pause and backs Pause, so each button
            // still sends the action its label shows.
            PendingIntent pplayIntent = PendingIntent.getService(this, 0,
                    playIntent, 0);

            Intent closeIntent = new Intent(this, RadioOnlineService.class);
            closeIntent.putExtra("radio", radio);
            closeIntent.setAction("com.garronia.service.action.pause");
            PendingIntent pcloseIntent = PendingIntent.getService(this, 0,
                    closeIntent, 0);

            Bitmap icon = BitmapFactory.decodeResource(getResources(),
                    R.drawable.icon);

            String channelId = "garronia_app_" + String.valueOf(MyApplication.getInstance().shopInfo.shopId);
            NotificationCompat.Builder builder_ = new NotificationCompat.Builder(this, channelId)
                    .setContentTitle((CharSequence)radio.name)
                    .setTicker(radio.name)
                    .setContentText(radio.subtitle)
                    .setSmallIcon(R.drawable.icon)
                    .setLargeIcon(Bitmap.createScaledBitmap(icon, 128, 128, false))
                    .setContentIntent(pendingIntent)
                    .setOngoing(true)
                    .addAction(android.R.drawable.ic_media_pause,
                            "Pause", pcloseIntent)
                    .addAction(android.R.drawable.ic_delete,
                            "Close", pplayIntent);
            if(Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN) {
                builder_.setPriority(2);
            }
            Notification notification = builder_.build();
            if(Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
                String name = getString(R.string.myapp_name);
                int importance = NotificationManager.IMPORTANCE_LOW;
                NotificationChannel channel = new NotificationChannel(channelId, name, importance);
                NotificationManager notificationManager = (NotificationManager) getSystemService(Context.NOTIFICATION_SERVICE);
                notificationManager.createNotificationChannel(channel);
            }
            startForeground(101,
                    notification);
            return Service.START_STICKY;
        } else if (intent.getAction().equals("com.garronia.service.action.pause")) {
            Log.i("RadioOnlineService", "Clicked Pause");
            RadioStation radio = intent.getExtras().getParcelable("radio");
            if (radio == null)
                return Service.START_NOT_STICKY;
            // Pauses only while playing; the player is kept, so the play branch can resume it
            // later with start.
            if (application.mediaPlayer.isPlaying()) {
                application.mediaPlayer.pause();
            }
            Intent notificationIntent = new Intent(this, SplashActivity.class);
            notificationIntent.putExtra("radio", radio);
            notificationIntent.setAction("com.garronia.service.action.main");
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB) {
                notificationIntent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TASK);
            } else {
                notificationIntent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
            }
            PendingIntent pendingIntent = PendingIntent.getActivity(this, 0, notificationIntent, 0);

            Intent playIntent = new Intent(this, RadioOnlineService.class);
            playIntent.putExtra("radio", radio);
            playIntent.setAction("com.garronia.service.action.play");
            // Only the Play intent uses FLAG_UPDATE_CURRENT, so an existing play PendingIntent
            // takes this station, while the content and Close intents, made with 0, keep whatever
            // extras they first had.
            PendingIntent pplayIntent = PendingIntent.getService(this, 0,
                    playIntent, PendingIntent.FLAG_UPDATE_CURRENT);

            Intent closeIntent = new Intent(this, RadioOnlineService.class);
            closeIntent.putExtra("radio", radio);
            closeIntent.setAction("com.garronia.service.action.close");
            PendingIntent pcloseIntent = PendingIntent.getService(this, 0,
                    closeIntent, 0);

            Bitmap icon = BitmapFactory.decodeResource(getResources(),
                    R.drawable.icon);

            String channelId = "garronia_app_" + String.valueOf(MyApplication.getInstance().shopInfo.shopId);
            // Same layout as the playing state, but the first button shows the play icon and sends
            // the play action, so taps move the notification between the play and pause branches.
            NotificationCompat.Builder builder_ = new NotificationCompat.Builder(this, channelId)
                    .setContentTitle((CharSequence)radio.name)
                    .setTicker(radio.name)
                    .setContentText(radio.subtitle)
                    .setSmallIcon(R.drawable.icon)
                    .setLargeIcon(Bitmap.createScaledBitmap(icon, 128, 128, false))
                    .setContentIntent(pendingIntent)
                    .setOngoing(true)
                    .addAction(android.R.drawable.ic_media_play,
                            "Play", pplayIntent)
                    .addAction(android.R.drawable.ic_delete,
                            "Close", pcloseIntent);
            if(Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN) {
                builder_.setPriority(2);
            }
            Notification notification = builder_.build();
            if(Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
                String name = getString(R.string.myapp_name);
                int importance = NotificationManager.IMPORTANCE_LOW;
                NotificationChannel channel = new NotificationChannel(channelId, name, importance);
                NotificationManager notificationManager = (NotificationManager) getSystemService(Context.NOTIFICATION_SERVICE);
                notificationManager.createNotificationChannel(channel);
            }
            startForeground(101,
                    notification);
            return Service.START_STICKY;
        } else if (intent.getAction().equals("com.garronia.service.action.next")) {
            // Like previous, next is accepted as a no-op that keeps the service alive.
            return Service.START_STICKY;
        } else if (intent.getAction().equals("com.garronia.service.action.stopforeground")) {
        } else if (intent.getAction().equals("com.garronia.service.action.close")) {
            // Close stops and releases the shared player and clears the application field, so any
            // later playback needs a new player; a paused player is left alone because this
            // requires isPlaying to be true.
            if (application != null) {
                if (application.mediaPlayer != null && application.mediaPlayer.isPlaying()) {
                    application.mediaPlayer.stop();
                    application.mediaPlayer.release();
                    application.mediaPlayer = null;
                }
            }
        } else {
            // Unknown actions are ignored, and the service keeps running.
            return Service.START_STICKY;
        }
        // Reached only by the stop-foreground branch, which is empty, and by close: the
        // notification is removed and the service stops itself.
        stopForeground(true);
        stopSelf();
        return Service.START_STICKY;
    }
}
