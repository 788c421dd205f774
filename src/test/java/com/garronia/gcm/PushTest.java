/*
 * Robolectric tests of push handling: how the app registers its token, posts notifications and
 * routes a notification tap. Before each test the inherited stub `server` is reloaded and the app
 * is started to its menu. `push` builds a GCM receive intent from key/value pairs and runs
 * `MyGcmListenerService` until it stops itself. `openFrom` launches `SplashActivity` with an
 * intent, as a notification tap would, and returns the activity the splash starts next. The `app`
 * and `menu` fields set in `start` are shared by every test; `menu`'s decor view is where chat
 * badges are counted.
 */
package com.garronia.gcm;

import android.app.ActivityManager;
import android.app.Application;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.content.pm.ResolveInfo;
import android.os.Bundle;
import android.os.Vibrator;
import android.preference.PreferenceManager;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;

import cn.nekocode.badge.BadgeDrawable;

import com.garronia.AppFlow;
import com.garronia.BackendTest;
import com.garronia.application.MyApplication;
import com.garronia.menulayout.DashboardMenuLayoutActivity;
import com.garronia.model.Order;
import com.garronia.module.news_feed.Detail01Activity;
import com.garronia.module.order.fragment.DetailPagingActivity;
import com.garronia.single_theme.SplashActivity;
import com.google.android.gms.gcm.GcmListenerService;
import com.google.android.gms.iid.InstanceID;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.util.DataSource;

import java.util.Collections;
import java.util.List;
import java.util.Map;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/** Push: registration with the backend, a push received by MyGcmListenerService, and opening the pushed item. */
@RunWith(RobolectricTestRunner.class)
public class PushTest extends BackendTest {
    /**
     * The application instance, set in `start` after the app has started.
     */
    private Application app;
    /**
     * The activity `AppFlow.startApp` returns; the chat test counts badges in its window.
     */
    private android.app.Activity menu;

    @Before
    public void start() throws Exception {
        // Reloads the stub before the app starts, so the app's first requests see the reloaded
        // server.
        server.reload();
        // Launching the app also starts the registration service; the first test picks it up as
        // the next started service.
        menu = AppFlow.startApp();
        app = RuntimeEnvironment.getApplication();
    }

    /** Hands a push to the app's listener service as the host's GCM receiver would, and waits until it is handled. */
    static void push(String... keysAndValues) throws Exception {
        // The same sender string, "123456789", is passed as the authorized entity when the
        // registration test fetches the token from `InstanceID`.
        Intent intent = new Intent(GcmListenerService.ACTION_RECEIVE).putExtra("from", "123456789");
        // Arguments are read as key, value pairs, and every value is stored as a String extra:
        // `push("type", "2")` gives `type="2"`. An odd count throws
        // `ArrayIndexOutOfBoundsException` on the last key.
        for (int i = 0; i < keysAndValues.length; i += 2) {
            intent.putExtra(keysAndValues[i], keysAndValues[i + 1]);
        }
        ServiceController<MyGcmListenerService> service = Robolectric.buildService(MyGcmListenerService.class, intent);
        // `create` and then `startCommand(0, 1)` deliver the intent to the service's
        // `onStartCommand` with start id 1.
        service.create().startCommand(0, 1);
        // Waits up to 20000 ms for the shadow to report that the service stopped itself, which
        // marks the push as handled.
        AppFlow.idleUntil(() -> shadowOf(service.get()).isStoppedBySelf(), 20000);
    }

    /** Opens the app from a notification's intent, as a tap on it would, and returns the screen it opens. */
    static Intent openFrom(Intent notificationIntent) throws Exception {
        // `setup` takes the splash through create, start and resume; the splash then launches the
        // screen the notification points to.
        Robolectric.buildActivity(SplashActivity.class, notificationIntent).setup();
        return AppFlow.awaitNextActivity(30000);
    }

    /**
     * Counts `ImageView`s whose drawable is a `BadgeDrawable` in the whole subtree, recursing
     * through `ViewGroup` children. For a plain view the loop condition fails at once. Example: a
     * decor view holding one badged icon gives 1.
     */
    private static int badges(View view) {
        int count = view instanceof ImageView && ((ImageView) view).getDrawable() instanceof BadgeDrawable ? 1 : 0;
        for (int i = 0; view instanceof ViewGroup && i < ((ViewGroup) view).getChildCount(); i++) {
            count += badges(((ViewGroup) view).getChildAt(i));
        }
        return count;
    }

    @Test
    public void theMenuRegistersTheDeviceTokenWithTheBackend() throws Exception {
        // Robolectric records started services without running them, so the test takes the
        // registration intent and runs the service itself.
        Intent registration = shadowOf(app).getNextStartedService();
        assertEquals(RegistrationIntentService.class.getName(), registration.getComponent().getClassName());
        Robolectric.buildService(RegistrationIntentService.class, registration).create().startCommand(0, 1);
        MyApplication application = (MyApplication) app;
        // Waits up to 20000 ms for the stub to hold a device entry keyed by the `registrationId`
        // the application stored.
        AppFlow.idleUntil(() -> server.devices.containsKey(application.registrationId), 20000);

        // The stored id must equal the token `InstanceID` gives for the same sender string and
        // scope "GCM".
        assertEquals(InstanceID.getInstance(app).getToken("123456789", "GCM", null), application.registrationId);
        Map<String, String> device = server.devices.get(application.registrationId);
        assertEquals("android", device.get("device_type"));
        assertEquals("1.0.0", device.get("app_version"));
    }

    @Test
    public void aNewsPushPostsANotificationThatOpensTheNews() throws Exception {
        // A home screen that shows launcher badges (and takes their broadcast), as the device's would be.
        ResolveInfo home = new ResolveInfo();
        home.activityInfo = new ActivityInfo();
        home.activityInfo.packageName = "com.example.launcher";
        home.activityInfo.name = "com.example.launcher.Home";
        // Registers the fake home activity both for the HOME intent and for the badge broadcast
        // action, so a lookup of the launcher, or of a receiver for that broadcast, finds it.
        shadowOf(app.getPackageManager()).addResolveInfoForIntent(new Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_HOME), home);
        shadowOf(app.getPackageManager()).addResolveInfoForIntent(new Intent("android.intent.action.BADGE_COUNT_UPDATE"), home);

        // Type "2" is the news push. `ref_id` is the item the tap should open, and `image_url` is
        // served by the stub so the notification can carry a big picture.
        push("message", "New coffee in", "type", "2", "badge", "1", "ref_id", "news-1",
                "image_url", "http://127.0.0.1:18080/images/news1.png");

        // Stays -1 if no badge broadcast was sent. Otherwise it holds the `badge_count` of the
        // last `BADGE_COUNT_UPDATE` broadcast, 1 here.
        int badge = -1;
        for (Intent intent : shadowOf(app).getBroadcastIntents()) {
            if ("android.intent.action.BADGE_COUNT_UPDATE".equals(intent.getAction())) {
                badge = intent.getIntExtra("badge_count", -1);
            }
        }
        assertEquals("the launcher badge", 1, badge);
        List<Notification> posted = shadowOf((NotificationManager) app.getSystemService(Context.NOTIFICATION_SERVICE)).getAllNotifications();
        assertEquals(1, posted.size());
        Notification notification = posted.get(0);
        assertEquals("garronia_app_101", notification.getChannelId());
        assertEquals("New coffee in", notification.extras.getString(Notification.EXTRA_TEXT));
        assertNotNull("the big picture", notification.extras.get(Notification.EXTRA_PICTURE));
        // `getSavedIntent` returns the intent wrapped by the notification's `PendingIntent`, which
        // is what a tap would fire.
        Intent tap = shadowOf(notification.contentIntent).getSavedIntent();
        assertEquals(SplashActivity.class.getName(), tap.getComponent().getClassName());

        // Opening from the tap passes through the splash to `Detail01Activity`, carrying the
        // pushed `ref_id`.
        Intent opened = openFrom(tap);
        assertEquals(Detail01Activity.class.getName(), opened.getComponent().getClassName());
        assertEquals("news-1", opened.getStringExtra("ref_id"));
    }

    @Test
    public void aChatPushStoresTheUnreadCountAndAlertsInTheForegroundOrNotifiesInTheBackground() throws Exception {
        // Robolectric plays no audio files: it is told the length of the app's tone, as a device would decode it.
        ShadowMediaPlayer.addMediaInfo(DataSource.toDataSource("android.resource://" + app.getPackageName() + "/"
                + com.garronia.app.R.raw.message_received), new ShadowMediaPlayer.MediaInfo(300, 0));
        // Before any chat push the menu shows no badge.
        assertEquals(0, badges(menu.getWindow().getDecorView()));
        // Type "100" is a chat push. The unread total 3 sits in the JSON `data` extra, next to a
        // `badge` extra with the same value.
        push("message", "Hello from the shop", "type", "100", "badge", "3", "data", "{\"total_user_unread\":3}");

        // The unread total is kept in default shared preferences under `badge_notification`.
        assertEquals(3, PreferenceManager.getDefaultSharedPreferences(app).getInt("badge_notification", 0));
        boolean broadcast = false;
        for (Intent intent : shadowOf(app).getBroadcastIntents()) {
            // The `|=` keeps the flag true once any broadcast with this action has been seen.
            broadcast |= "chat_broadcast_receiver".equals(intent.getAction());
        }
        assertTrue("the menus are told", broadcast);
        // Runs the main looper so the broadcast reaches the menu and its badge is drawn before
        // counting.
        shadowOf(android.os.Looper.getMainLooper()).idle();
        assertEquals("the menu's More item shows the chat badge", 1, badges(menu.getWindow().getDecorView()));
        // In the foreground the alert is a 500 ms vibration and no notification, as the next
        // assertion checks.
        assertEquals(500, shadowOf((Vibrator) app.getSystemService(Context.VIBRATOR_SERVICE)).getMilliseconds());
        NotificationManager notifications = (NotificationManager) app.getSystemService(Context.NOTIFICATION_SERVICE);
        assertEquals(0, shadowOf(notifications).size());

        // In the background the chat push is a notification that opens the chat.
        ActivityManager.RunningAppProcessInfo process = new ActivityManager.RunningAppProcessInfo(app.getPackageName(), 1, null);
        // Marking the app's only process `IMPORTANCE_CACHED` makes it look backgrounded to code
        // that reads the running processes.
        process.importance = ActivityManager.RunningAppProcessInfo.IMPORTANCE_CACHED;
        shadowOf((ActivityManager) app.getSystemService(Context.ACTIVITY_SERVICE)).setProcesses(Collections.singletonList(process));
        push("message", "Are you there?", "type", "100", "badge", "4", "data", "{\"total_user_unread\":4}");
        assertEquals(4, PreferenceManager.getDefaultSharedPreferences(app).getInt("badge_notification", 0));
        // The background push posts a notification; its tap intent carries the chat type 100 as
        // `notification_type`.
        Intent tap = shadowOf(shadowOf(notifications).getAllNotifications().get(0).contentIntent).getSavedIntent();
        assertEquals(100, tap.getIntExtra("notification_type", 0));
    }

    @Test
    public void anOrderPushOpensThatOrderOrElseTheMenu() throws Exception {
        // Logs in first, then clears the recorded started activities, so `awaitNextActivity`
        // returns what the splash starts rather than a screen left over from login.
        AppFlow.login(menu, "demo@example.com", "demo1234");
        shadowOf(app).clearNextStartedActivities();
        // Type 99 is the order type here; `notification_item_id` "1" names an order the stub gives
        // this member.
        Intent tap = new Intent(app, SplashActivity.class).putExtra("notification_type", 99).putExtra("notification_item_id", "1");

        Intent opened = openFrom(tap);
        assertEquals(DetailPagingActivity.class.getName(), opened.getComponent().getClassName());
        List<Order> orders = opened.getParcelableArrayListExtra("orders");
        // The detail screen receives the orders as a parcelable list; the first has order id 1.
        assertEquals(1, orders.get(0).orderId);

        // An order the backend does not give (not the member's) opens the menu instead.
        Intent unknown = new Intent(app, SplashActivity.class).putExtra("notification_type", 99).putExtra("notification_item_id", "999");
        // Id "999" gets no order from the backend, so the splash falls back to the dashboard menu.
        assertEquals(DashboardMenuLayoutActivity.class.getName(), openFrom(unknown).getComponent().getClassName());
    }
}
