/*
 * Checks push deep links for nine notification types, with one run per row of pushes(). Each run
 * starts its own backend from the shop data file and launches the splash activity with the
 * notification extras. It then expects the app to start the matching detail screen. Item types
 * pass the pushed id on as ref_id, while type 100 opens the chat screen with the layout name Chat
 * Room. The class does not extend BackendTest, so it starts and stops the server itself.
 */
package com.garronia.gcm;

import android.Manifest;
import android.app.Activity;
import android.content.Intent;

import com.garronia.AppFlow;
import com.garronia.module.chat.Chat01Activity;
import com.garronia.module.coupon.CouponDetailActivity;
import com.garronia.module.gallery.GalleryViewer01Activity;
import com.garronia.module.information_feed.InformationDetail01Activity;
import com.garronia.single_theme.SplashActivity;
import com.garronia.stub.StubServer;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.ParameterizedRobolectricTestRunner;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;

import java.nio.file.Paths;
import java.util.Arrays;
import java.util.List;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

/** A tap on a push notification starts the app with notification_type and notification_item_id; it opens that item. */
@RunWith(ParameterizedRobolectricTestRunner.class)
public class PushDeepLinkTest {
    /**
     * The three final fields hold one parameter row: the notification type, the item id and the
     * screen that type must open.
     */
    private final int type;
    private final String itemId;
    private final Class<? extends Activity> itemScreen;
    /**
     * Started before and stopped after each run.
     */
    private StubServer server;

    public PushDeepLinkTest(int type, String itemId, Class<? extends Activity> itemScreen) {
        this.type = type;
        this.itemId = itemId;
        this.itemScreen = itemScreen;
    }

    /**
     * The name pattern labels each run by its type number.
     */
    @ParameterizedRobolectricTestRunner.Parameters(name = "type {0}")
    public static List<Object[]> pushes() {
        // Types 1 to 8 open item detail screens, while 100 opens chat and gets its own check in
        // the test.
        return Arrays.asList(new Object[][]{
                {1, "product-1", com.garronia.module.product_feed.Detail01Activity.class},
                {2, "news-1", com.garronia.module.news_feed.Detail01Activity.class},
                {3, "coupon-1", CouponDetailActivity.class},
                {4, "info-1", InformationDetail01Activity.class},
                {5, "ebook-1", com.garronia.module.ebook.Detail01Activity.class},
                {6, "event-1", com.garronia.module.event.Detail01Activity.class},
                {7, "gallery-1", GalleryViewer01Activity.class},
                {8, "pointitem-1", com.garronia.module.point.Detail01Activity.class},
                {100, "user-1", Chat01Activity.class}});
    }

    @Before
    public void startBackend() throws Exception {
        server = StubServer.start(Paths.get("stubs/server/data/shop.json"), false);
    }

    @After
    public void stopBackend() {
        server.stop();
    }

    @Test
    public void theNotificationOpensThePushedItem() throws Exception {
        // Granted before launch, so the splash start-up runs with storage permission already held.
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.WRITE_EXTERNAL_STORAGE);
        Intent tap = new Intent(RuntimeEnvironment.getApplication(), SplashActivity.class)
                .putExtra("notification_type", type).putExtra("notification_item_id", itemId);
        // setup drives the splash activity through create, start and resume.
        Robolectric.buildActivity(SplashActivity.class, tap).setup();

        // The thirty-second wait, the longest in these tests, covers the splash start-up before
        // the deep link starts its screen.
        Intent opened = AppFlow.awaitNextActivity(30000);
        assertEquals(itemScreen.getName(), opened.getComponent().getClassName());
        // Chat is checked by its layout name, while every item type must pass the pushed id
        // through as ref_id.
        if (type == 100) {
            assertEquals("Chat Room", opened.getStringExtra("layout_name"));
        } else {
            assertEquals(itemId, opened.getStringExtra("ref_id"));
        }
    }
}
