/*
 * Exercises the news and information screens end to end. Tests start the app, pick a menu entry by
 * its visible label and tap grid and list items through their adapters. They check the class names
 * and extras of the intents the app sends before opening the next screen. Before each test the
 * server data is reloaded and twelve extra news stories are added to category 1, so the first feed
 * spans more than one page. clickMenu and tap are package-visible and LocationsTest reuses them,
 * while several tests change server settings, such as detail paging or the shop's active flag,
 * before the screens fetch.
 */
package com.garronia.content;

import android.Manifest;
import android.app.Activity;
import android.content.pm.PackageManager;
import android.content.Intent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ListView;

import com.garronia.AppFlow;
import com.garronia.BackendTest;
import com.garronia.component.DashboardMenuView;
import com.google.gson.JsonObject;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.util.List;

import android.support.v4.view.ViewPager;
import android.app.AlertDialog;
import android.widget.EditText;
import com.garronia.model.Information;
import com.garronia.module.information_feed.InformationSearchActivity;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlertDialog;
import static org.robolectric.Shadows.shadowOf;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

/** News and information, from the menu through categories, feeds, details and paging. */
@RunWith(RobolectricTestRunner.class)
public class NewsInformationTest extends BackendTest {
    @Before
    public void twelveMoreNews() throws Exception {
        server.reload();
        // Ids 5 to 16 give twelve stories, each in category 1 with the same image reference and
        // timestamp; the tests later expect that category's feed to reach 14 items in all.
        for (int i = 5; i <= 16; i++) {
            JsonObject n = new JsonObject();
            n.addProperty("id", i);
            n.addProperty("uuid", "news-" + i);
            n.addProperty("category", 1);
            n.addProperty("name", "Story " + i);
            n.addProperty("detail", "Text " + i);
            n.addProperty("image", "@news1");
            n.addProperty("create", "2026-01-01 09:00:00");
            server.data.arr("news").add(n);
        }
    }

    /** Clicks the menu item with this name, as the user does, and returns the intent the menu sends. */
    static Intent clickMenu(Activity menu, String name) throws Exception {
        // Finds the dashboard tile by its label; the assertion gives a readable failure instead of
        // a NullPointerException when no tile has that label.
        View item = find(menu.getWindow().getDecorView(), name);
        assertTrue("no menu item " + name, item != null);
        item.performClick();
        // Returns the intent of the activity the tile starts, waiting up to five seconds for it.
        return AppFlow.awaitNextActivity(5000);
    }

    /**
     * Matches the first DashboardMenuView, in depth-first order, whose visible texts anywhere in
     * its subtree include the name; unlike the TextView search in LocationsTest, it returns the
     * whole tile.
     */
    private static View find(View v, String name) {
        if (v instanceof DashboardMenuView && AppFlow.visibleTexts(v).contains(name)) return v;
        if (v instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) v).getChildCount(); i++) {
                View f = find(((ViewGroup) v).getChildAt(i), name);
                if (f != null) return f;
            }
        }
        return null;
    }

    static Intent tap(AdapterView<?> list, int position) throws Exception {
        // Reports an item click with a newly built row view and an id of 0, so only the position
        // matches what a real tap would give.
        list.performItemClick(list.getAdapter().getView(position, null, list), position, 0);
        return AppFlow.awaitNextActivity(5000);
    }

    @Test
    public void newsCategoryFeedDetailWithSecondPage() throws Exception {
        Intent categories = clickMenu(AppFlow.startApp(), "News");
        Activity grid = AppFlow.open(categories);
        AdapterView<?> gridView = grid.findViewById(com.garronia.app.R.id.gridView);
        // The grid shows two categories, and the first one opens NewsFeed02.
        AppFlow.idleUntil(() -> gridView.getCount() == 2, 10000);
        Intent feedIntent = tap(gridView, 0);
        assertEquals("com.garronia.module.news_feed.NewsFeed02Activity", feedIntent.getComponent().getClassName());
        Activity feed = AppFlow.open(feedIntent);
        ListView list = feed.findViewById(com.garronia.app.R.id.listView);
        // The first load brings at least 10 rows.
        AppFlow.idleUntil(() -> list.getCount() >= 10, 10000);
        // Selecting the last row moves the list to its end, which makes the feed load more; 14
        // rows means a further page of 4 was appended to the first 10.
        list.setSelection(list.getCount() - 1);
        AppFlow.idleUntil(() -> list.getCount() == 14, 10000);
        // Row 1 is the story whose title and text are checked on the detail screen.
        Intent detailIntent = tap(list, 1);
        assertEquals("com.garronia.module.news_feed.Detail01Activity", detailIntent.getComponent().getClassName());
        Activity detail = AppFlow.open(detailIntent);
        AppFlow.idleUntil(() -> AppFlow.visibleTexts(detail.getWindow().getDecorView()).contains("New opening hours"), 10000);
        assertTrue(AppFlow.visibleTexts(detail.getWindow().getDecorView()).toString(),
                AppFlow.visibleTexts(detail.getWindow().getDecorView()).contains("Open 9:00 to 20:00 every day."));
    }

    @Test
    public void everyNewsFeedVariantListsTheCategory() throws Exception {
        AppFlow.startApp();
        for (String feed : new String[]{"03", "04", "05", "06", "07", "08"}) {
            // The class name is built from the variant number, so each entry in the array must
            // name an activity in the news feed package.
            Intent menu = new Intent().setClassName(RuntimeEnvironment.getApplication(), "com.garronia.module.news_feed.NewsFeed" + feed + "Activity")
                    .putExtra("layout_code", "Detail01").putExtra("layout_name", "Promotions")
                    .putExtra("layout_param", "{\"category\":\"newscat-2\"}");
            Activity screen = AppFlow.open(menu);
            AppFlow.idleUntil(() -> AppFlow.visibleTexts(screen.getWindow().getDecorView()).contains("Free shipping"), 10000);
            // Each variant must list both stories checked here for category newscat-2.
            assertTrue(feed, AppFlow.visibleTexts(screen.getWindow().getDecorView()).contains("January sale"));
        }
    }

    @Test
    public void detailPagingLoadsTheNextPage() throws Exception {
        server.setShopValue("use_detail_paging", 1);
        Activity grid = AppFlow.open(clickMenu(AppFlow.startApp(), "News"));
        AdapterView<?> gridView = grid.findViewById(com.garronia.app.R.id.gridView);
        AppFlow.idleUntil(() -> gridView.getCount() == 2, 10000);
        Activity feed = AppFlow.open(tap(gridView, 0));
        ListView list = feed.findViewById(com.garronia.app.R.id.listView);
        // Exactly 10 rows, the first page before any scrolling.
        AppFlow.idleUntil(() -> list.getCount() == 10, 10000);
        Intent paging = tap(list, 8);
        assertEquals("com.garronia.module.news_feed.fragment.DetailPagingActivity", paging.getComponent().getClassName());
        Activity pager = AppFlow.open(paging);
        ViewPager viewPager = pager.findViewById(com.garronia.app.R.id.pager);
        // The pager's count reaching 14 means it loaded the rest of the feed on its own, beyond
        // the 10 rows the list held when row 8 was tapped.
        AppFlow.idleUntil(() -> viewPager.getAdapter().getCount() == 14, 10000);
        AppFlow.idleUntil(() -> AppFlow.visibleTexts(pager.getWindow().getDecorView()).contains("Story 10"), 10000);
    }

    @Test
    public void informationCategoryFeedDetail() throws Exception {
        Activity grid = AppFlow.open(clickMenu(AppFlow.startApp(), "Information"));
        AdapterView<?> gridView = grid.findViewById(com.garronia.app.R.id.gridView);
        AppFlow.idleUntil(() -> gridView.getCount() == 2, 10000);
        // Position 1 is the second information category, and its feed holds two items.
        Activity feed = AppFlow.open(tap(gridView, 1));
        ListView list = feed.findViewById(com.garronia.app.R.id.listView);
        AppFlow.idleUntil(() -> list.getCount() == 2, 10000);
        Intent detail = tap(list, 1);
        assertEquals("com.garronia.module.information_feed.InformationDetail01Activity", detail.getComponent().getClassName());
        Activity screen = AppFlow.open(detail);
        List<String> texts = AppFlow.visibleTexts(screen.getWindow().getDecorView());
        assertTrue(texts.toString(), texts.contains("Returns") && texts.contains("Returns are accepted within 7 days."));
        // the detail screen as a menu module of its own: the item named in layout_param as "prefix::uuid"
        Activity item = AppFlow.open(EventsMediaContactTest.menuItem("InformationDetail01", "About", "{\"item\":\"information::info-1\"}"));
        AppFlow.idleUntil(() -> AppFlow.visibleTexts(item.getWindow().getDecorView()).contains("Founded in 2020 by two friends."), 10000);
    }

    @Test
    public void informationSearchWithResultsWithNoneAndEmpty() throws Exception {
        Activity grid = AppFlow.open(clickMenu(AppFlow.startApp(), "Information"));
        // Clicking options-menu item 1000 on the grid screen is followed by the search activity,
        // which the next line opens.
        shadowOf(grid).clickMenuItem(1000);
        InformationSearchActivity search = AppFlow.open(AppFlow.awaitNextActivity(5000));
        EditText text = search.findViewById(com.garronia.app.R.id.txtSearch);
        ListView list = search.findViewById(com.garronia.app.R.id.listView);
        // The empty query comes first, and the only check is that a dialog is now showing.
        search.searchAction(null);
        assertTrue(ShadowAlertDialog.getLatestAlertDialog().isShowing());
        text.setText("order");
        search.searchAction(null);
        AppFlow.idleUntil(() -> list.getCount() == 1, 10000);
        assertEquals("How to order", ((Information) list.getAdapter().getItem(0)).name);
        text.setText("nothing like this");
        // The hit count is taken before the no-match search, so the empty list is checked only
        // after that new request has reached the server.
        int asked = server.hits.get("/api/searchInfo");
        search.searchAction(null);
        AppFlow.idleUntil(() -> server.hits.get("/api/searchInfo") > asked, 10000);
        AppFlow.idleUntil(() -> list.getCount() == 0, 10000);
        assertEquals(0, list.getCount());
    }

    @Test
    public void closedShopAnswerSendsTheUserHome() throws Exception {
        Activity menu = AppFlow.startApp();
        // The shop is made inactive after the menu has loaded, so only the next screen's fetch
        // meets the closed state.
        server.setShopActive(false);
        Activity grid = AppFlow.open(clickMenu(menu, "News"));
        AppFlow.idleUntil(() -> ShadowAlertDialog.getLatestAlertDialog() != null && ShadowAlertDialog.getLatestAlertDialog().isShowing(), 10000);
        ShadowAlertDialog.getLatestAlertDialog().getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        // Confirming the dialog must send a home-category intent and finish the grid screen.
        Intent home = AppFlow.awaitNextActivity(5000);
        assertTrue(home.hasCategory(Intent.CATEGORY_HOME));
        assertTrue(grid.isFinishing());
    }

    @Test
    public void newsDetailByRefIdCallsOrMailsTheShop() throws Exception {
        AppFlow.startApp();
        // Opens the news detail with only a ref_id extra, with no feed in between; the title
        // appears once the item has loaded.
        Activity detail = AppFlow.open(new Intent().setClassName(RuntimeEnvironment.getApplication(),
                "com.garronia.module.news_feed.Detail01Activity").putExtra("ref_id", "news-3"));
        AppFlow.idleUntil(() -> AppFlow.visibleTexts(detail.getWindow().getDecorView()).contains("January sale"), 10000);
        detail.findViewById(com.garronia.app.R.id.btnContact).performClick();
        // The neutral button of the contact dialog is the mail choice; the started intent wraps
        // the mail intent in EXTRA_INTENT, and that inner intent carries the address and subject.
        ShadowAlertDialog.getLatestAlertDialog().getButton(AlertDialog.BUTTON_NEUTRAL).performClick();
        Intent mail = AppFlow.awaitNextActivity(2000).getParcelableExtra(Intent.EXTRA_INTENT);
        assertEquals("shop@example.com", mail.getData().getSchemeSpecificPart());
        assertEquals("News & Promotion: January sale", mail.getStringExtra(Intent.EXTRA_SUBJECT));
        detail.findViewById(com.garronia.app.R.id.btnContact).performClick();
        // The positive button is the call choice; idling the main looper lets the permission
        // request be made before it is checked.
        ShadowAlertDialog.getLatestAlertDialog().getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        shadowOf(android.os.Looper.getMainLooper()).idle();
        assertEquals(Manifest.permission.CALL_PHONE, shadowOf(detail).getLastRequestedPermission().requestedPermissions[0]);
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.CALL_PHONE);
        // After the grant in the shadow, the result is delivered by hand with request code 9001,
        // so the code that follows a grant runs and starts the call.
        detail.onRequestPermissionsResult(9001, new String[]{Manifest.permission.CALL_PHONE}, new int[]{PackageManager.PERMISSION_GRANTED});
        Intent call = AppFlow.awaitNextActivity(2000);
        assertEquals(Intent.ACTION_CALL, call.getAction());
        assertEquals("tel:020000000", call.getDataString());
        // a tap on the image pager opens the gallery of the main image and the news gallery
        detail.findViewById(com.garronia.app.R.id.layoutGallery).performClick();
        Intent galleryIntent = AppFlow.awaitNextActivity(2000);
        // The list extra and the opened pager must agree on two pages.
        assertEquals(2, galleryIntent.getParcelableArrayListExtra("galleries").size());
        Activity gallery = AppFlow.open(galleryIntent);
        assertEquals(2, ((ViewPager) gallery.findViewById(com.garronia.app.R.id.pager)).getAdapter().getCount());
    }

    @Test
    public void informationDetailPaging() throws Exception {
        // With detail paging on, the second item of the second information category opens the
        // information pager, which must show that item's text.
        server.setShopValue("use_detail_paging", 1);
        Activity grid = AppFlow.open(clickMenu(AppFlow.startApp(), "Information"));
        AdapterView<?> gridView = grid.findViewById(com.garronia.app.R.id.gridView);
        AppFlow.idleUntil(() -> gridView.getCount() == 2, 10000);
        Activity feed = AppFlow.open(tap(gridView, 1));
        ListView list = feed.findViewById(com.garronia.app.R.id.listView);
        AppFlow.idleUntil(() -> list.getCount() == 2, 10000);
        Intent paging = tap(list, 1);
        assertEquals("com.garronia.module.information_feed.fragment.DetailPagingActivity", paging.getComponent().getClassName());
        Activity pager = AppFlow.open(paging);
        AppFlow.idleUntil(() -> AppFlow.visibleTexts(pager.getWindow().getDecorView()).contains("Returns are accepted within 7 days."), 10000);
    }
}
