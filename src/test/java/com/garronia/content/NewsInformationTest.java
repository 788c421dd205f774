package com.garronia.content;

import android.app.Activity;
import android.content.Intent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ListView;

import com.garronia.AppFlow;
import com.garronia.component.DashboardMenuView;
import com.garronia.stub.StubServer;
import com.google.gson.JsonObject;

import org.junit.AfterClass;
import org.junit.Before;
import org.junit.BeforeClass;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.nio.file.Paths;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

/** Issue 5: news and information, from the menu through categories, feeds, details and paging. */
@RunWith(RobolectricTestRunner.class)
public class NewsInformationTest {
    private static StubServer server;

    @BeforeClass
    public static void startBackend() throws Exception {
        server = StubServer.start(Paths.get("stubs/server/data/shop.json"), false);
    }

    @AfterClass
    public static void stopBackend() {
        server.stop();
    }

    @Before
    public void twelveMoreNews() throws Exception {
        server.reload();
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
        View item = find(menu.getWindow().getDecorView(), name);
        assertTrue("no menu item " + name, item != null);
        item.performClick();
        return AppFlow.awaitNextActivity(5000);
    }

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
        list.performItemClick(list.getAdapter().getView(position, null, list), position, 0);
        return AppFlow.awaitNextActivity(5000);
    }

    @Test
    public void newsCategoryFeedDetailWithSecondPage() throws Exception {
        Intent categories = clickMenu(AppFlow.startApp(), "News");
        Activity grid = AppFlow.open(categories);
        AdapterView<?> gridView = grid.findViewById(com.garronia.app.R.id.gridView);
        AppFlow.idleUntil(() -> gridView.getCount() == 2, 10000);
        Intent feedIntent = tap(gridView, 0);
        assertEquals("com.garronia.module.news_feed.NewsFeed02Activity", feedIntent.getComponent().getClassName());
        Activity feed = AppFlow.open(feedIntent);
        ListView list = feed.findViewById(com.garronia.app.R.id.listView);
        AppFlow.idleUntil(() -> list.getCount() >= 10, 10000);
        list.setSelection(list.getCount() - 1);
        AppFlow.idleUntil(() -> list.getCount() == 14, 10000);
        Intent detailIntent = tap(list, 1);
        assertEquals("com.garronia.module.news_feed.Detail01Activity", detailIntent.getComponent().getClassName());
        Activity detail = AppFlow.open(detailIntent);
        AppFlow.idleUntil(() -> AppFlow.visibleTexts(detail.getWindow().getDecorView()).contains("New opening hours"), 10000);
        assertTrue(AppFlow.visibleTexts(detail.getWindow().getDecorView()).toString(),
                AppFlow.visibleTexts(detail.getWindow().getDecorView()).contains("Open 9:00 to 20:00 every day."));
    }
}
