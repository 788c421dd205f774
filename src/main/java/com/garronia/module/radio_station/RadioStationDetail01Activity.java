/*
 * Plays one radio station's stream in the application-wide MediaPlayer held on app, and lets the
 * user step through the list passed in, change the volume and pause. The station comes from extras
 * or is fetched by a reference id. showStation then reveals the controls and registers a
 * connectivity receiver whose reports call startPlayer, which builds a fresh player, points it at
 * the station URL and prepares it asynchronously so onPrepared can start it. With lockscreen
 * support off, wake and Wi-Fi locks plus a keep-screen-on flag hold playback while the screen is
 * shown. With it on, onStop and onResume ask RadioOnlineService to enter or leave the foreground,
 * so a playing stream can continue in the background.
 */
package com.garronia.module.radio_station;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.media.AudioAttributes;
import android.media.AudioManager;
import android.media.MediaPlayer;
import android.net.ConnectivityManager;
import android.net.wifi.WifiManager;
import android.os.Build;
import android.os.Bundle;
import android.os.PowerManager;
import android.util.Log;
import android.view.KeyEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.SeekBar;
import android.widget.TextView;

import co.app.common.util.ScreenUtils;

import com.android.volley.toolbox.NetworkImageView;
import com.garronia.app30f680c63faeca6a0752efc356bd758bd830e164.R;
import com.garronia.application.MyApplication;
import com.garronia.model.ApiError;
import com.garronia.model.RadioStation;
import com.garronia.service.RadioOnlineService;
import com.garronia.single_theme.AbstractActivity;

import java.io.IOException;
import java.util.ArrayList;
import java.util.List;

import org.json.JSONException;
import org.json.JSONObject;

public class RadioStationDetail01Activity extends AbstractActivity implements MediaPlayer.OnPreparedListener, View.OnClickListener {
    /**
     * The station being shown and played; playPrevious and playNext replace it and then call
     * showStation.
     */
    private RadioStation currentStation;
    /**
     * Reference id for fetchStationById, taken from ref_id or from the second part of the
     * layout_param item.
     */
    private String refId;

    private TextView nameLabel;
    private TextView subtitleLabel;
    private TextView statusLabel;

    private ImageView closeButton;
    private RelativeLayout controllerLayout;
    private RelativeLayout volumeLayout;

    private SeekBar volumeSeekBar;

    private ImageView playPauseButton;
    private ImageView backwardButton;
    private ImageView forwardButton;
    private NetworkImageView stationImage;
    /**
     * Used only when lockscreen support is 0; because it is not reference-counted, one release
     * undoes any number of acquires.
     */
    private WifiManager.WifiLock wifiLock;
    /**
     * Empty when the station is fetched by reference id, so backward and forward then do nothing.
     */
    private List<RadioStation> stations;
    /**
     * Must be set before setupToolbar, which reads the stream's maximum and current volume from
     * it.
     */
    private AudioManager audioManager;

    private class NoConnectivityReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            // The broadcast marks the loss of all networks with EXTRA_NO_CONNECTIVITY; in that
            // case the stream is paused and the play icon shown.
            if (intent.getBooleanExtra(ConnectivityManager.EXTRA_NO_CONNECTIVITY, false)) {
                Log.i("TAG_DEBUG_CONNECT", "NO NETWORK CONNECTIVITY");
                if (app.mediaPlayer != null) {
                    app.mediaPlayer.pause();
                }
                showPlayIcon();
            }
            else {
                Log.i("TAG_DEBUG_CONNECT", "HAS NETWORK CONNECTIVITY");
                // Every report of a network, including the one delivered when the receiver is
                // registered, rebuilds the player from scratch, so the stream restarts live.
                startPlayer();
            }
        }
    }

    /**
     * Shows the current station and re-registers the connectivity receiver, which leads to
     * startPlayer. currentStation must not be null here (a station without an image shows none).
     */
    private void showStation() {
        nameLabel.setVisibility(View.VISIBLE);
        subtitleLabel.setVisibility(View.VISIBLE);
        statusLabel.setVisibility(View.VISIBLE);
        controllerLayout.setVisibility(View.VISIBLE);
        volumeLayout.setVisibility(View.VISIBLE);
        stationImage.setVisibility(View.VISIBLE);
        backwardButton.setVisibility(View.VISIBLE);
        forwardButton.setVisibility(View.VISIBLE);
        playPauseButton.setVisibility(View.VISIBLE);
        volumeSeekBar.setVisibility(View.VISIBLE);

        nameLabel.setText(currentStation.name);
        subtitleLabel.setText(currentStation.subtitle);
        stationImage.setImageUrl(currentStation.image == null ? null : currentStation.image.url, MyApplication.getInstance().getImageLoader());

        // Re-register so playback starts once connectivity is reported
        try {
            // On the first call nothing is registered yet, so the IllegalArgumentException is
            // caught; on later calls the old registration is dropped, so only one stays active.
            unregisterReceiver(noConnectivityReceiver);
        } catch (IllegalArgumentException e) {
            e.printStackTrace();
        }
        registerReceiver(noConnectivityReceiver, new IntentFilter(ConnectivityManager.CONNECTIVITY_ACTION));

    }

    private void startPlayer() {
        // app.mediaPlayer is shared across the app, so whatever it held, even a stream left
        // playing in the background, is stopped and released first.
        if (app.mediaPlayer != null) {
            app.mediaPlayer.stop();
            app.mediaPlayer.release();
            app.mediaPlayer = null;
        }

        app.mediaPlayer = new MediaPlayer();

        // Without background mode, a wake lock and a Wi-Fi lock keep the stream going while the
        // screen is off. Each call releases the earlier lock, then creates and acquires a new lock
        // in the same field; the lock is not reference-counted, so a second stop without a new
        // start cannot under-release it.
        if (app.shopInfo.isRadioLockscreenSupported == 0) {
            app.mediaPlayer.setWakeMode(this, PowerManager.PARTIAL_WAKE_LOCK);

            if (wifiLock != null) {
                wifiLock.release();
            }
            WifiManager wm = (WifiManager) getApplicationContext().getSystemService(Context.WIFI_SERVICE);
            wifiLock = wm.createWifiLock(WifiManager.WIFI_MODE_FULL, "mylock");
            wifiLock.setReferenceCounted(false);
            wifiLock.acquire();
        }

        // AudioAttributes exists from API 21; older devices set the legacy music stream type
        // instead.
        if (Build.VERSION.SDK_INT >= 21) {
            app.mediaPlayer.setAudioAttributes(new AudioAttributes.Builder()
                    .setUsage(AudioAttributes.USAGE_MEDIA)
                    .setLegacyStreamType(AudioManager.STREAM_MUSIC)
                    .build());
        }
        else {
            app.mediaPlayer.setAudioStreamType(AudioManager.STREAM_MUSIC);
        }

        app.mediaPlayer.setOnBufferingUpdateListener(new MediaPlayer.OnBufferingUpdateListener() {
            @Override
            public void onBufferingUpdate(MediaPlayer mp, int percent) {
                // Any buffering progress is taken as a sign that the stream is arriving, so the
                // waiting status is hidden.
                statusLabel.setVisibility(View.GONE);
                Log.i("TAG_DEBUG_RADIO", "AUDIO ON BUFFERING UPDATE");
            }
        });

        app.mediaPlayer.setOnErrorListener(new MediaPlayer.OnErrorListener() {
            @Override
            public boolean onError(MediaPlayer mp, int what, int extra) {

                Log.i("TAG_DEBUG_RADIO", "ON ERROR LISTENER WITH REASON CODE: " + what);
                statusLabel.setVisibility(View.VISIBLE);
                statusLabel.setText(R.string.error_cannot_play_radio_streaming);
                // Returning false makes MediaPlayer go on to its completion listener, and none is
                // set here.
                return false;
            }
        });

        try {
            app.mediaPlayer.setDataSource(currentStation.url);
            // onPrepared, implemented by this activity, starts playback once preparation finishes.
            app.mediaPlayer.setOnPreparedListener(this);

        } catch (IOException e) {
            Log.i("TAG_DEBUG_RADIO", "ON ERROR IO EXCEPTION");
            e.printStackTrace();
        }

        // A new player is never already playing, so this always takes the prepareAsync branch and
        // shows the waiting status.
        restartPlayback();
    }

    private void togglePlayPause() {
        if (app.mediaPlayer == null) {
            return;
        }
        statusLabel.setVisibility(View.GONE);
        if (app.mediaPlayer.isPlaying()) {
            Log.i("TAG_DEBUG_RADIO", "IS PLAYING");
            app.mediaPlayer.pause();
            showPlayIcon();
        }
        else {
            Log.i("TAG_DEBUG_RADIO", "IS NOT PLAYING");
            try {
                statusLabel.setVisibility(View.VISIBLE);
                statusLabel.setText(R.string.waiting);
                // A stopped player must be prepared again, but a paused one is still prepared, so
                // there prepareAsync throws and the catch resumes it.
                app.mediaPlayer.prepareAsync();
            }
            catch (IllegalStateException e) {
                // Already prepared: just resume
                app.mediaPlayer.start();
                e.printStackTrace();
            }
            // The pause icon shows at once, before preparation finishes.
            showPauseIcon();
        }
    }

    /**
     * Same as togglePlayPause, except that the waiting status is shown only after prepareAsync
     * returns, so resuming a paused player does not show it.
     */
    private void restartPlayback() {
        if (app.mediaPlayer == null) {
            return;
        }

        statusLabel.setVisibility(View.GONE);

        if (app.mediaPlayer.isPlaying()) {
            app.mediaPlayer.pause();
            showPlayIcon();
        }
        else {
            try {
                app.mediaPlayer.prepareAsync();
                statusLabel.setVisibility(View.VISIBLE);
                statusLabel.setText(R.string.waiting);
            }
            catch (IllegalStateException e) {
                app.mediaPlayer.start();
                e.printStackTrace();
            }
            showPauseIcon();
        }
    }

    private void playPrevious() {
        // With zero or one station there is nothing to step to.
        if (stations.size() <= 1) {
            return;
        }

        RadioStation mPreviousStation = null;
        // For the list [A, B, C]: current B ends with A; current A breaks at once with null, which
        // wraps to C; a current station missing from the list ends with C.
        for (RadioStation queue : stations) {
            if (queue.id == currentStation.id) {
                break;
            }
            mPreviousStation = queue;
        }

        // Wrap around to the last station
        if (mPreviousStation == null) {
            mPreviousStation = stations.get(stations.size() - 1);
        }

        if (mPreviousStation != null) {
            currentStation = mPreviousStation;
            showStation();
        }
    }

    private void playNext() {
        if (stations.size() <= 1) {
            return;
        }

        boolean found = false;
        // For the list [A, B, C]: current A sets found at i = 0 and picks B on the next pass;
        // current C is last, never sets found, and wraps to A.
        for (int i = 0; i < stations.size(); i++) {
            RadioStation queue = stations.get(i);
            if (found) {
                currentStation = queue;
                showStation();
                break;
            }
            if (queue.id == currentStation.id) {
                if (i < stations.size() - 1) {
                    found = true;
                }
            }
        }

        // Wrap around to the first station
        if (!found) {
            // Also reached when currentStation is not in the list.
            currentStation = stations.get(0);
            showStation();
        }
    }

    private void showPlayIcon() {
        playPauseButton.setImageResource(R.drawable.sound_play);
    }

    private void showPauseIcon() {
        playPauseButton.setImageResource(R.drawable.sound_pause);
    }

    private void loadStationDetail() {
        RadioStation.fetchStationById(this, refId, tag, new RadioStation.RadioStationCallback() {
            @Override
            public void onStation(RadioStation loaded, ApiError error) {
                if (error == null) {
                    currentStation = loaded;
                    // A null result with no error leaves every control hidden.
                    if (currentStation != null) {
                        setAnalyticsScreen("Radio Station Detail - " +
                                currentStation.name);
                        showStation();
                    }
                }
                else {
                    if (error.code.equals(app.goHomeErrorCode)) {
                        showMessageAndGoHome(error.message);
                    }
                    else {
                        showRetry(error.message);
                    }
                }
            }
        });
    }

    @Override
    public boolean dispatchKeyEvent(KeyEvent event) {
        int action = event.getAction();
        int keyCode = event.getKeyCode();
        switch (keyCode) {
            case KeyEvent.KEYCODE_VOLUME_UP:
                if (action == KeyEvent.ACTION_DOWN) {
                    // SeekBar keeps progress within 0..max, so pressing past either end changes
                    // nothing; setProgress also fires onProgressChanged, which writes the same
                    // volume.
                    volumeSeekBar.setProgress(volumeSeekBar.getProgress() + 1);
                    audioManager.setStreamVolume(AudioManager.STREAM_MUSIC, volumeSeekBar.getProgress(), 0);
                }
                // Key-down and key-up are both consumed, so the system's own volume handling does
                // not also run.
                return true;
            case KeyEvent.KEYCODE_VOLUME_DOWN:
                if (action == KeyEvent.ACTION_DOWN) {
                    volumeSeekBar.setProgress(volumeSeekBar.getProgress() - 1);
                    audioManager.setStreamVolume(AudioManager.STREAM_MUSIC, volumeSeekBar.getProgress(), 0);
                }
                return true;
            default:
                return super.dispatchKeyEvent(event);
        }
    }

    @Override
    protected void setupToolbar() {
        super.setupToolbar();

        nameLabel = (TextView) findViewById(R.id.lblName);
        subtitleLabel = (TextView) findViewById(R.id.lblSubtitle);
        statusLabel = (TextView) findViewById(R.id.lblStatus);
        controllerLayout = (RelativeLayout) findViewById(R.id.layoutController);
        volumeLayout = (RelativeLayout) findViewById(R.id.layoutVolume);
        stationImage = (NetworkImageView) findViewById(R.id.imgStation);
        closeButton = (ImageView) findViewById(R.id.imgClose);
        backwardButton = (ImageView) findViewById(R.id.imgBackward);
        forwardButton = (ImageView) findViewById(R.id.imgForward);
        playPauseButton = (ImageView) findViewById(R.id.imgPlayPause);
        volumeSeekBar = (SeekBar) findViewById(R.id.volumeSeekbar);

        // The seek bar's range matches the music stream's volume steps; for example a maximum of
        // 15 gives positions 0 to 15.
        volumeSeekBar.setMax(audioManager.getStreamMaxVolume(AudioManager.STREAM_MUSIC));
        volumeSeekBar.setProgress(audioManager.getStreamVolume(AudioManager.STREAM_MUSIC));
        volumeSeekBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
            @Override
            public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
                // Flags of 0 change the volume without showing the system volume panel.
                audioManager.setStreamVolume(AudioManager.STREAM_MUSIC, progress, 0);
            }

            @Override
            public void onStartTrackingTouch(SeekBar seekBar) {

            }

            @Override
            public void onStopTrackingTouch(SeekBar seekBar) {

            }
        });

        closeButton.setOnClickListener(this);
        backwardButton.setOnClickListener(this);
        forwardButton.setOnClickListener(this);
        playPauseButton.setOnClickListener(this);

        // Size the controls relative to the screen width
        ViewGroup.LayoutParams controllerParams = controllerLayout.getLayoutParams();
        // For example a 1080-pixel-wide screen gives a 432-pixel controller, an 810-pixel volume
        // row and an 810 by 810 image; the layout params are edited in place.
        controllerParams.width = (int) (ScreenUtils.getScreenWidth(this) * (double) 0.40);
        ViewGroup.LayoutParams volumeParams = volumeLayout.getLayoutParams();
        volumeParams.width = (int) (ScreenUtils.getScreenWidth(this) * (double) 0.75);
        ViewGroup.LayoutParams imageWidthParams = stationImage.getLayoutParams();
        imageWidthParams.width = (int) (ScreenUtils.getScreenWidth(this) * (double) 0.75);
        ViewGroup.LayoutParams imageHeightParams = stationImage.getLayoutParams();
        imageHeightParams.height = (int) (ScreenUtils.getScreenWidth(this) * (double) 0.75);

        // Everything stays hidden until a station is known; showStation shows it again.
        nameLabel.setVisibility(View.GONE);
        subtitleLabel.setVisibility(View.GONE);
        statusLabel.setVisibility(View.GONE);
        controllerLayout.setVisibility(View.GONE);
        volumeLayout.setVisibility(View.GONE);
        stationImage.setVisibility(View.GONE);
        backwardButton.setVisibility(View.GONE);
        forwardButton.setVisibility(View.GONE);
        playPauseButton.setVisibility(View.GONE);
        volumeSeekBar.setVisibility(View.GONE);
    }

    @Override
    public void onClick(View v) {
        if (v == closeButton) {
            finish();
        }
        else if (v == backwardButton) {
            playPrevious();
        }
        else if (v == forwardButton) {
            playNext();
        }
        else if (v == playPauseButton) {
            togglePlayPause();
        }
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_radio_detail);
        tag = RadioStationDetail01Activity.class.getSimpleName();

        Bundle extras = getIntent().getExtras();

        // Returns before audioManager and the views are created.
        if (redirectedToSplash) {
            return;
        }

        audioManager = (AudioManager) getSystemService(AUDIO_SERVICE);

        setupToolbar();

        Log.i("TAG_DEBUG_RADIO", "RADIO STATION DETAIL");

        if (extras != null) {
            if (extras.containsKey("radio")) {
                // Coming from the list screen, the station and its list arrive together and no
                // fetch is needed.
                currentStation = extras.getParcelable("radio");
                stations = extras.getParcelableArrayList("stations");
                showStation();
            }
            else {
                stations = new ArrayList<>();
                if (extras.containsKey("layout_param")) {
                    setToolbarTitle(extras.getString("layout_name"));
                    try {
                        JSONObject paramObject = new JSONObject(extras.getString("layout_param"));
                        String[] refIds;
                        if (app.shopInfo.version >= 6) {
                            // For example an item of "radio::42" on version 6 and later, or
                            // "radio-42" on older servers, gives refId "42"; a value with no
                            // separator loads nothing.
                            refIds = paramObject.getString("item").split("::");
                        }
                        else {
                            refIds = paramObject.getString("item").split("-");
                        }
                        if (refIds.length > 1) {
                            refId = refIds[1];
                            loadStationDetail();
                        }
                    } catch (JSONException e) {
                        e.printStackTrace();
                    }
                }
                else {
                    if (extras.containsKey("ref_id")) {
                        refId = extras.getString("ref_id");
                        loadStationDetail();
                    }
                }
            }

            // Inside a tab the toolbar shows the layout name; otherwise the close button is shown
            // so the user can leave the screen.
            if (extras.containsKey("is_tab")) {
                setToolbarTitle(getIntent().getExtras().getString("layout_name"));
            }
            else {
                ImageView backButton = (ImageView) findViewById(R.id.imgClose);
                backButton.setVisibility(View.VISIBLE);
            }
        }

        if (app.shopInfo.isRadioLockscreenSupported == 0) {
            // Without background playback, the screen stays on while this activity is shown.
            getWindow().addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
        }
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();

        try {
            // Once the screen is gone, connectivity changes no longer restart the player.
            unregisterReceiver(noConnectivityReceiver);
        } catch (IllegalArgumentException e) {
            e.printStackTrace();
        }

        if (app.mediaPlayer != null) {
            // In lockscreen mode a player that is playing is kept alive for the service, and only
            // an idle one is released; without lockscreen mode the player is left as it is.
            if (app.shopInfo.isRadioLockscreenSupported == 1) {
                if (!app.mediaPlayer.isPlaying()) {
                    app.mediaPlayer.stop();
                    app.mediaPlayer.release();
                    app.mediaPlayer = null;
                }
            }
        }
        else {
            // The Wi-Fi lock is released here only when no player exists; otherwise onStop
            // releases it.
            if (wifiLock != null) {
                wifiLock.release();
            }
        }
    }

    @Override
    public void onPrepared(MediaPlayer mp) {
        // Starts the shared player, switches to the pause icon and hides the waiting status once
        // the stream is ready.
        app.mediaPlayer.start();
        showPauseIcon();
        statusLabel.setVisibility(View.GONE);
    }

    @Override
    public void onResume() {
        super.onResume();

        if (app.shopInfo.isRadioLockscreenSupported == 1) {
            // Coming back to the screen takes the service out of the foreground, since the
            // activity controls playback while visible.
            Intent stopForegroundIntent = new Intent(this, RadioOnlineService.class);
            stopForegroundIntent.setAction("com.garronia.service.action.stopforeground");
            startService(stopForegroundIntent);
        }

        if (app.mediaPlayer != null) {
            // The icon follows whatever state the shared player is in, including a stream left
            // running from an earlier visit.
            if (app.mediaPlayer.isPlaying()) {
                showPauseIcon();
            }
            else {
                showPlayIcon();
            }
        }

        if (currentStation != null) {
            setAnalyticsScreen("Radio Station Detail - " +
                    currentStation.name);
        }
    }

    @Override
    public void onStop() {
        super.onStop();

        // In background mode the service keeps playing in the foreground
        if (app.shopInfo.isRadioLockscreenSupported == 1) {
            Intent startForegroundIntent, stopForegroundIntent;
            // A playing stream is handed to the service with the current station so it can run in
            // the foreground; otherwise the player is paused and the service told to leave the
            // foreground.
            if (app.mediaPlayer != null && app.mediaPlayer.isPlaying()) {
                startForegroundIntent = new Intent(this, RadioOnlineService.class);
                startForegroundIntent.putExtra("radio", currentStation);
                startForegroundIntent.setAction("com.garronia.service.action.startforeground");
                startService(startForegroundIntent);
            }
            else {
                if (app.mediaPlayer != null) {
                    app.mediaPlayer.pause();
                }
                stopForegroundIntent = new Intent(this, RadioOnlineService.class);
                stopForegroundIntent.setAction("com.garronia.service.action.stopforeground");
                startService(stopForegroundIntent);
            }
        }
        else {
            if (app.mediaPlayer != null) {
                // Without lockscreen support, leaving the screen pauses the stream and frees the
                // Wi-Fi lock taken in startPlayer.
                app.mediaPlayer.pause();

                if (wifiLock != null) {
                    wifiLock.release();
                }
            }
        }
    }

    @Override
    public void refresh(View v) {
        // Refresh only retries the station fetch; once a station is shown it does nothing.
        if (currentStation == null) {
            loadStationDetail();
        }
    }

    /**
     * One instance is reused, so showStation and onDestroy unregister the same receiver they
     * registered.
     */
    private BroadcastReceiver noConnectivityReceiver = new NoConnectivityReceiver();
}
