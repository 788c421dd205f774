/*
 * Drives the splash screen through first and later starts against the test backend in server, and
 * checks where each start leads: the dashboard menu on success, or an error dialog when the shop
 * is switched off or the key is refused. startFromLauncher launches the app and waits up to 30
 * seconds for the screen the splash opens, failing if none comes. Tests edit server.data before
 * launching and read server.hits, a count of requests per path. resetBackend undoes both after
 * each test, so no test sees another's edits or counts.
 */
package com.garronia.single_theme;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Looper;

import com.garronia.AppFlow;
import com.garronia.BackendTest;
import com.garronia.app.R;
import com.garronia.application.MyApplication;
import com.garronia.menulayout.DashboardMenuLayoutActivity;
import com.garronia.model.db.ShopDao;
import com.garronia.model.db.ShopDetailRepository;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlertDialog;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
public class SplashActivityTest extends BackendTest {
    /**
     * Runs after every test, because secondStartOpensFromStoredDataWithoutThemeDownload asserts
     * exact request counts and other tests change the shop or theme data.
     */
    @After
    public void resetBackend() throws Exception {
        server.reload();
        server.hits.clear();
    }

    @Test
    public void startStoresShopAndThemeAndOpensTheMenuWithTheTabs() throws Exception {
        Intent next = startFromLauncher();
        assertEquals(DashboardMenuLayoutActivity.class.getName(), next.getComponent().getClassName());
        MyApplication app = (MyApplication) RuntimeEnvironment.getApplication();
        assertNotNull(ShopDao.loadShop(app, app.shopId));
        assertEquals("DASHBOARD", ShopDetailRepository.loadShopDetail(app, app.shopId).channel.alias);
        DashboardMenuLayoutActivity menu = AppFlow.open(next);
        assertTrue(AppFlow.visibleTexts(menu.getWindow().getDecorView()).containsAll(
                java.util.Arrays.asList("News", "Products")));
    }

    @Test
    public void secondStartOpensFromStoredDataWithoutThemeDownload() throws Exception {
        server.data.arr("spec_more").get(0).getAsJsonObject().addProperty("tab_active_icon_image", "ebook2.png");
        startFromLauncher();
        // The first start downloads the theme once. After the second start /api/shop has been
        // asked twice but /api/getTheme still only once, so the second start builds the menu from
        // stored data.
        assertEquals(Integer.valueOf(1), server.hits.get("/api/getTheme"));
        Intent again = startFromLauncher();
        assertEquals(DashboardMenuLayoutActivity.class.getName(), again.getComponent().getClassName());
        assertEquals(Integer.valueOf(2), server.hits.get("/api/shop"));
        assertEquals(Integer.valueOf(1), server.hits.get("/api/getTheme"));
    }

    @Test
    public void switchedOffShopShowsItsMessageAndOpensNoMenu() throws Exception {
        server.setShopActive(false);
        AppFlow.launch();
        AppFlow.idleUntil(() -> ShadowAlertDialog.getLatestAlertDialog() != null, 20000);
        AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
        assertEquals(RuntimeEnvironment.getApplication().getString(R.string.err_9999),
                shadowOf(dialog).getMessage().toString());
        dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        // The OK tap posts its work to the main looper, so the looper is idled before reading the
        // started activity, which should be the home screen.
        shadowOf(Looper.getMainLooper()).idle();
        Intent home = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity();
        assertTrue(home.hasCategory(Intent.CATEGORY_HOME));
        // A one-second wait that yields no further screen shows the splash never goes on to the
        // menu.
        assertNull(AppFlow.awaitNextActivity(1000));
    }

    @Test
    public void themeWithoutTopBackgroundImageOpensTheMenu() throws Exception {
        server.data.root.getAsJsonObject("theme").getAsJsonObject("top").remove("bg_image");
        Intent next = startFromLauncher();
        assertEquals(DashboardMenuLayoutActivity.class.getName(), next.getComponent().getClassName());
    }

    @Test
    public void refusedFirstStartOffersARetryThatOpensTheMenu() throws Exception {
        // With a different api_key the first start fails, and the dialog it shows is checked by
        // its title, the theme-not-found error.
        server.setShopValue("api_key", "another-key");
        AppFlow.launch();
        AppFlow.idleUntil(() -> ShadowAlertDialog.getLatestAlertDialog() != null, 20000);
        AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
        assertEquals(RuntimeEnvironment.getApplication().getString(R.string.error_not_found_application_theme),
                shadowOf(dialog).getTitle().toString());
        // Reloading restores the original key before the retry is tapped, so the second attempt
        // succeeds and the splash opens the menu.
        server.reload();
        dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        Intent next = AppFlow.awaitNextActivity(30000);
        assertEquals(DashboardMenuLayoutActivity.class.getName(), next.getComponent().getClassName());
    }

    private static Intent startFromLauncher() throws Exception {
        AppFlow.launch();
        Intent next = AppFlow.awaitNextActivity(30000);
        assertNotNull("the splash opened no screen", next);
        return next;
    }
}
