/*
 * Tests for the radio module that walk from the category screens to the station player and its
 * background service, against the local test server. Before each test the server data is reloaded,
 * ShadowMediaPlayer learns the two stream URLs, and a sticky connectivity broadcast is sent. All
 * playback checks read the one player held in MyApplication.mediaPlayer, through player() and
 * assertPlaying. firstStation() returns the intent of the player screen without opening it, so a
 * test can change the network or build the screen with a lifecycle controller first. Navigation
 * and text helpers come from VideoTest.
 */
package com.garronia.media;

import android.app.Activity;
import android.app.Notification;
import android.app.PendingIntent;
import android.content.Intent;
import android.media.MediaPlayer;
import android.net.ConnectivityManager;
import android.os.Looper;

import com.garronia.AppFlow;
import com.garronia.BackendTest;
import com.garronia.app30f680c63faeca6a0752efc356bd758bd830e164.R;
import com.garronia.application.MyApplication;
import com.garronia.module.radio_station.RadioStationDetail01Activity;
import com.garronia.service.RadioOnlineService;
import com.google.gson.JsonObject;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.ShadowMediaPlayer.MediaInfo;
import org.robolectric.shadows.util.DataSource;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/** Radio categories -> stations -> the station player on MyApplication.mediaPlayer; the background service. */
@RunWith(RobolectricTestRunner.class)
public class RadioTest extends BackendTest {
    /**
     * Loopback port 18080 is where the test server answers; these URLs must equal the streams in
     * the station data, or the data source the player gets will not match the MediaInfo registered
     * for it.
     */
    static final String DEMO_FM = "http://127.0.0.1:18080/radio/demo-fm";
    static final String JAZZ = "http://127.0.0.1:18080/radio/jazz";
    /**
     * Kept as a field so the failing-stream test can schedule an error on it before playback
     * starts; MediaInfo(1000, 0) is a 1000 ms stream with no preparation delay.
     */
    private MediaInfo jazzInfo = new MediaInfo(1000, 0);

    @Before
    public void start() throws Exception {
        // Tests change server.data in place (extra stations, a removed image), so each one starts
        // from freshly reloaded data.
        server.reload();
        // the host's player knows the stations' streams; the system keeps a sticky connectivity broadcast
        ShadowMediaPlayer.addMediaInfo(DataSource.toDataSource(DEMO_FM), new MediaInfo(1000, 0));
        ShadowMediaPlayer.addMediaInfo(DataSource.toDataSource(JAZZ), jazzInfo);
        // The broadcast has no EXTRA_NO_CONNECTIVITY, so it reads as connected; the offline test
        // replaces it with one that carries the extra.
        RuntimeEnvironment.getApplication().sendStickyBroadcast(new Intent(ConnectivityManager.CONNECTIVITY_ACTION));
    }

    /**
     * Null before any station has started and again after the service's Close action, so callers
     * either wait or assert on null.
     */
    static MediaPlayer player() {
        return MyApplication.getInstance().mediaPlayer;
    }

    static void assertPlaying(String url) throws Exception {
        // Polls for up to 5000 ms, because the player is created and started asynchronously after
        // the screen opens.
        AppFlow.idleUntil(() -> player() != null && player().isPlaying(), 5000);
        // Because the player is shared, this checks which station is playing now, which is what
        // the next/previous test relies on.
        assertEquals(DataSource.toDataSource(url), shadowOf(player()).getDataSource());
        assertEquals(ShadowMediaPlayer.State.STARTED, shadowOf(player()).getState());
    }

    /** From the menu item: the category grid, the stations grid, a tap on the first station. */
    static Intent firstStation() throws Exception {
        AppFlow.startApp();
        // The first code opens the category grid; "RadioStation01,RadioStationDetail01" goes on as
        // layout_code for the screens after it, and category "0" is passed as layout_param.
        Activity categories = AppFlow.open(VideoTest.menuItem("RadioCategory01", "RadioStation01,RadioStationDetail01",
                "Radio", "{\"category\":\"0\"}"));
        Activity stations = AppFlow.open(VideoTest.tap(categories, R.id.gridView, 0));
        // Returns the intent instead of opening it, so the caller decides when and how the player
        // screen starts.
        return VideoTest.tap(stations, R.id.gridView, 0);
    }

    @Test
    public void categoryStationsAndPlayerPlayingTheFirstStation() throws Exception {
        Intent next = firstStation();
        assertEquals(RadioStationDetail01Activity.class.getName(), next.getComponent().getClassName());
        Activity detail = AppFlow.open(next);
        assertPlaying(DEMO_FM);
        assertTrue(VideoTest.texts(detail), VideoTest.texts(detail).contains("Demo FM"));
        android.media.AudioManager audio = (android.media.AudioManager) detail.getSystemService(android.content.Context.AUDIO_SERVICE);
        ((android.widget.SeekBar) detail.findViewById(R.id.volumeSeekbar)).setProgress(2);
        assertEquals(2, audio.getStreamVolume(android.media.AudioManager.STREAM_MUSIC));
        // The key event goes to the activity itself and must raise the volume by one step, from 2
        // to 3.
        detail.dispatchKeyEvent(new android.view.KeyEvent(android.view.KeyEvent.ACTION_DOWN, android.view.KeyEvent.KEYCODE_VOLUME_UP));
        assertEquals(3, audio.getStreamVolume(android.media.AudioManager.STREAM_MUSIC));
        // While playing, the play/pause button moves the player from STARTED to PAUSED.
        detail.findViewById(R.id.imgPlayPause).performClick();
        assertEquals(ShadowMediaPlayer.State.PAUSED, shadowOf(player()).getState());
    }

    @Test
    public void aStationOpenedWithoutNetworkShowsItAndPlaysNothing() throws Exception {
        Intent next = firstStation();
        // Sent after the station list is loaded but before the player screen opens, so the screen
        // starts offline while the lists were fetched online.
        RuntimeEnvironment.getApplication().sendStickyBroadcast(new Intent(ConnectivityManager.CONNECTIVITY_ACTION)
                .putExtra(ConnectivityManager.EXTRA_NO_CONNECTIVITY, true));
        Activity detail = AppFlow.open(next);
        // The station name must still appear, and a tap on play must still leave no player at all.
        AppFlow.idleUntil(() -> VideoTest.texts(detail).contains("Demo FM"), 10000);
        detail.findViewById(R.id.imgPlayPause).performClick();
        assertNull(player());
    }

    @Test
    public void listLayoutAndAOneCategoryItemReachTheStationsPagedByTen() throws Exception {
        AppFlow.startApp();
        Activity categories = AppFlow.open(VideoTest.menuItem("RadioCategory02", "RadioStation01,RadioStationDetail01",
                "Radio", "{\"category\":\"0\"}"));
        // In the RadioCategory02 layout, tapping the "Music" entry must lead to
        // RadioStation01Activity.
        assertEquals("com.garronia.module.radio_station.RadioStation01Activity",
                VideoTest.tapTitle(categories, "Music").getComponent().getClassName());
        // Locked on server.data because the server reads it while answering; ten copies of station
        // 1 (radio-3 to radio-12) keep its category, and the test expects 12 stations in all.
        synchronized (server.data) {
            for (int i = 3; i <= 12; i++) {
                JsonObject station = server.data.root.getAsJsonArray("radio_stations").get(1).getAsJsonObject().deepCopy();
                station.addProperty("uuid", "radio-" + i);
                station.addProperty("name", "Station " + i);
                server.data.root.getAsJsonArray("radio_stations").add(station);
            }
        }
        Activity stations = AppFlow.open(VideoTest.menuItem("RadioStation01", "RadioStationDetail01", "Music",
                "{\"category\":\"radiocat-1\"}"));
        // With 12 stations and pages of 10, the first load shows 10 and the second page adds the
        // last 2.
        android.widget.GridView grid = stations.findViewById(R.id.gridView);
        AppFlow.idleUntil(() -> grid.getAdapter().getCount() >= 10, 10000);
        // pages of 10: the second page comes when the grid's end is on screen
        grid.setSelection(9);
        AppFlow.idleUntil(() -> grid.getAdapter().getCount() == 12, 10000);
    }

    @Test
    public void tabItemWithOneStationLoadsItByIdAndPlaysIt() throws Exception {
        AppFlow.startApp();
        // The layout_param names one station by its item value, and is_tab opens the player screen
        // on its own, without the category and station lists.
        Activity detail = AppFlow.open(VideoTest.menuItem("RadioStationDetail01", "", "Jazz", "{\"item\":\"2::radio-2\"}")
                .putExtra("is_tab", true));
        assertPlaying(JAZZ);
        assertTrue(VideoTest.texts(detail), VideoTest.texts(detail).contains("Jazz all day"));
    }

    @Test
    public void nextAndPreviousWrapAround() throws Exception {
        Activity detail = AppFlow.open(firstStation());
        assertPlaying(DEMO_FM);
        // Forward from the first station gives the second; forward again wraps to the first, and
        // backward from the first wraps to the second.
        detail.findViewById(R.id.imgForward).performClick();
        assertPlaying(JAZZ);
        detail.findViewById(R.id.imgForward).performClick();
        assertPlaying(DEMO_FM);
        detail.findViewById(R.id.imgBackward).performClick();
        assertPlaying(JAZZ);
        // The detail text follows the station shown after the moves, here the second station.
        assertTrue(VideoTest.texts(detail), VideoTest.texts(detail).contains("Jazz 24"));
    }

    @Test
    public void backgroundServiceNotificationActionsDriveThePlayer() throws Exception {
        ActivityController<RadioStationDetail01Activity> detail =
                Robolectric.buildActivity(RadioStationDetail01Activity.class, firstStation()).setup();
        assertPlaying(DEMO_FM);
        // Drains the services started during setup, so the next call returns only what pause and
        // stop start.
        startedServices();
        detail.pause().stop();
        Intent foreground = startedServices();
        // Leaving the screen while playing must start the service with the start-foreground
        // action.
        assertEquals("com.garronia.service.action.startforeground", foreground.getAction());
        // startCommand takes flags 0 and a start id; each later command uses the next id (2, 3,
        // 4).
        ServiceController<RadioOnlineService> service = Robolectric.buildService(RadioOnlineService.class, foreground).create().startCommand(0, 1);
        Notification notification = shadowOf(service.get()).getLastForegroundNotification();
        // While playing, the first notification action is Pause.
        assertEquals("Pause", notification.actions[0].title.toString());

        // Replays the action's saved intent into the service, as a tap on the notification button
        // would deliver it.
        service.withIntent(savedIntent(notification.actions[0].actionIntent)).startCommand(0, 2);
        assertEquals(ShadowMediaPlayer.State.PAUSED, shadowOf(player()).getState());
        notification = shadowOf(service.get()).getLastForegroundNotification();
        assertEquals("Play", notification.actions[0].title.toString());
        service.withIntent(savedIntent(notification.actions[0].actionIntent)).startCommand(0, 3);
        assertEquals(ShadowMediaPlayer.State.STARTED, shadowOf(player()).getState());
        notification = shadowOf(service.get()).getLastForegroundNotification();
        // The second action is Close; running it must release the shared player (null) and stop
        // the service itself.
        assertEquals("Close", notification.actions[1].title.toString());
        service.withIntent(savedIntent(notification.actions[1].actionIntent)).startCommand(0, 4);
        assertNull(player());
        assertTrue(shadowOf(service.get()).isStoppedBySelf());
    }

    /** Takes the services started so far; returns the last one. */
    static Intent startedServices() {
        Intent last = null;
        // getNextStartedService removes each intent it returns, so the loop empties the queue and
        // keeps the last one; null when nothing was started.
        for (Intent next; (next = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedService()) != null; ) last = next;
        return last;
    }

    static Intent savedIntent(PendingIntent pending) {
        // The saved intent of a PendingIntent is what its sender would deliver when triggered.
        return shadowOf(pending).getSavedIntent();
    }

    @Test
    public void failingStreamShowsTheErrorAndAStationWithoutImageStillPlays() throws Exception {
        synchronized (server.data) {
            ((JsonObject) server.data.root.getAsJsonArray("radio_stations").get(0)).remove("image");
        }
        // The second stream reports MEDIA_ERROR_UNKNOWN (extra 0) 100 ms into playback.
        jazzInfo.scheduleErrorAtOffset(100, MediaPlayer.MEDIA_ERROR_UNKNOWN, 0);
        Activity detail = AppFlow.open(firstStation());
        assertPlaying(DEMO_FM);
        detail.findViewById(R.id.imgForward).performClick();
        assertPlaying(JAZZ);
        // Moving the main looper 200 ms forward passes the 100 ms error offset, so the error fires
        // and the screen can show its message.
        shadowOf(Looper.getMainLooper()).idleFor(java.time.Duration.ofMillis(200));
        AppFlow.idleUntil(() -> VideoTest.texts(detail).contains(detail.getString(R.string.error_cannot_play_radio_streaming)), 5000);
    }

    @Test
    public void withoutBackgroundModeTheScreenPausesOnEveryTripToTheBackground() throws Exception {
        // With is_radio_lockscreen_supported 0 the app runs without background mode.
        server.setShopValue("is_radio_lockscreen_supported", 0);
        ActivityController<RadioStationDetail01Activity> detail =
                Robolectric.buildActivity(RadioStationDetail01Activity.class, firstStation()).setup();
        assertPlaying(DEMO_FM);
        startedServices();
        // Without background mode, leaving the screen pauses the player instead of starting the
        // service.
        detail.pause().stop();
        assertEquals(ShadowMediaPlayer.State.PAUSED, shadowOf(player()).getState());
        // A second trip to the foreground and back must pause again, and over both trips no
        // service may be started (null after draining).
        detail.restart().start().resume().pause().stop();
        assertEquals(ShadowMediaPlayer.State.PAUSED, shadowOf(player()).getState());
        assertNull(startedServices());
    }
}
