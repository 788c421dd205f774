/*
 * Tests for the video module (category, video list, detail, player, and channel playlists with
 * paged feeds), plus the screen helpers that RadioTest also uses. Before each test the server data
 * is reloaded and the app is started. menuItem builds the intent a menu entry sends; tap,
 * tapTitle, click and clickCell find a row, cell or view, click it, and (tap and tapTitle) wait
 * for the next activity's intent. find searches the view tree for an exact text, and texts gives
 * the visible texts, used both for checks and as failure messages.
 */
package com.garronia.media;

import android.app.Activity;
import android.content.Intent;
import android.widget.AdapterView;
import android.widget.ListAdapter;

import com.garronia.AppFlow;
import com.garronia.BackendTest;
import com.garronia.app30f680c63faeca6a0752efc356bd758bd830e164.R;
import com.garronia.modules.ModuleResolver;
import com.google.gson.JsonArray;
import com.google.gson.JsonObject;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

/** Video categories -> videos -> detail -> player; channel playlists -> playlist videos (paged by token). */
@RunWith(RobolectricTestRunner.class)
public class VideoTest extends BackendTest {
    @Before
    public void start() throws Exception {
        // Tests mutate server.data and shop values, so each one starts from reloaded data; tests
        // that change a shop value start the app again afterwards.
        server.reload();
        AppFlow.startApp();
    }

    /** The intent a menu item sends: the first code opens, the rest goes on as layout_code. */
    static Intent menuItem(String code, String rest, String name, String param) {
        // ModuleResolver.findModuleClass turns a code plus "Activity" (for example "Video01" gives
        // "Video01Activity") into the class to open; the other three extras travel with it.
        return new Intent().setClassName("com.garronia.app30f680c63faeca6a0752efc356bd758bd830e164",
                ModuleResolver.findModuleClass(code + "Activity"))
                .putExtra("layout_code", rest).putExtra("layout_name", name).putExtra("layout_param", param);
    }

    static Intent tap(Activity activity, int listId, int position) throws Exception {
        AdapterView<?> list = (AdapterView<?>) activity.findViewById(listId);
        // Waits up to 20000 ms until the adapter has a row at that position (count greater than
        // position).
        AppFlow.idleUntil(() -> list.getAdapter().getCount() > position, 20000);
        // A fresh row view from getView stands as the clicked view, with item id 0, so item-click
        // listeners get the position they would get from a real tap.
        list.performItemClick(list.getAdapter().getView(position, null, list), position, 0);
        // Returns the next activity intent within 5000 ms, without opening it.
        return AppFlow.awaitNextActivity(5000);
    }

    static String texts(Activity activity) {
        return AppFlow.visibleTexts(activity.getWindow().getDecorView()).toString();
    }

    @Test
    public void categoryListDetailAndPlayer() throws Exception {
        Activity categories = AppFlow.open(menuItem("VideoCategory01", "Video01", "Videos", "{\"category\":\"0\"}"));
        Activity videos = AppFlow.open(tap(categories, R.id.gridView, 0));
        ListAdapter list = ((AdapterView<ListAdapter>) videos.findViewById(R.id.listView)).getAdapter();
        // The first category holds exactly two videos.
        AppFlow.idleUntil(() -> list.getCount() == 2, 20000);
        assertTrue(texts(videos), texts(videos).contains("Caring for mugs"));
        Activity detail = AppFlow.open(tap(videos, R.id.listView, 0));
        assertTrue(texts(detail), texts(detail).contains("Brewing coffee"));
        detail.findViewById(R.id.imgVideo).performClick();
        Activity player = AppFlow.open(AppFlow.awaitNextActivity(5000));
        // The player screen names the video it plays by its id.
        AppFlow.idleUntil(() -> texts(player).contains("YouTube video demo000001"), 5000);
    }

    @Test
    public void pagingDetailStartsAtTheTappedVideoAndPlaysIt() throws Exception {
        // With use_detail_paging on, a tapped video opens the paging detail screen; the app is
        // started again after the change.
        server.setShopValue("use_detail_paging", 1);
        AppFlow.startApp();
        Activity videos = AppFlow.open(menuItem("Video01", "", "How-to", "{\"category\":\"videocat-1\"}"));
        // Position 1 is the second video, "Caring for mugs", so the pager must start at it and
        // play the second video's id.
        Intent paging = tap(videos, R.id.listView, 1);
        assertEquals(com.garronia.module.video.fragment.DetailPagingActivity.class.getName(), paging.getComponent().getClassName());
        Activity pager = AppFlow.open(paging);
        click(pager, "Caring for mugs", R.id.viewContainer);
        Activity player = AppFlow.open(AppFlow.awaitNextActivity(5000));
        AppFlow.idleUntil(() -> texts(player).contains("YouTube video demo000002"), 5000);
    }

    /** Clicks the view with that id on the page (or row) that shows the text. */
    static void click(Activity activity, String text, int id) throws Exception {
        AppFlow.idleUntil(() -> texts(activity).contains(text), 10000);
        android.view.View view = find(activity.getWindow().getDecorView(), text);
        while (view.findViewById(id) == null) view = (android.view.View) view.getParent();
        view.findViewById(id).performClick();
    }

    static android.view.View find(android.view.View view, String text) {
        // Only a TextView whose whole text equals the argument matches; the search is depth-first
        // in child order and returns the first match, or null.
        if (view instanceof android.widget.TextView && text.equals(((android.widget.TextView) view).getText().toString())) return view;
        if (view instanceof android.view.ViewGroup) {
            for (int i = 0; i < ((android.view.ViewGroup) view).getChildCount(); i++) {
                android.view.View found = find(((android.view.ViewGroup) view).getChildAt(i), text);
                if (found != null) return found;
            }
        }
        return null;
    }

    /** A feed cell: the nearest ancestor of its title that listens for clicks. */
    static void clickCell(Activity activity, String title) throws Exception {
        AppFlow.idleUntil(() -> texts(activity).contains(title), 10000);
        android.view.View view = find(activity.getWindow().getDecorView(), title);
        while (!view.hasOnClickListeners()) view = (android.view.View) view.getParent();
        view.performClick();
    }

    /** Taps the list row or grid cell that shows the title; returns the intent the screen sends. */
    static Intent tapTitle(Activity activity, String title) throws Exception {
        AppFlow.idleUntil(() -> texts(activity).contains(title), 10000);
        android.view.View view = find(activity.getWindow().getDecorView(), title);
        while (!view.hasOnClickListeners() && !(view.getParent() instanceof AdapterView)) view = (android.view.View) view.getParent();
        if (view.getParent() instanceof AdapterView) {
            AdapterView<?> list = (AdapterView<?>) view.getParent();
            // The position and item id come from the AdapterView, so the item-click listener gets
            // the real adapter position of the row.
            int position = list.getPositionForView(view);
            list.performItemClick(view, position, list.getItemIdAtPosition(position));
        } else {
            view.performClick();
        }
        return AppFlow.awaitNextActivity(5000);
    }

    @Test
    public void otherLayoutsOfTheListsShowTheSameData() throws Exception {
        AppFlow.startApp();
        Activity categories = AppFlow.open(menuItem("VideoCategory02", "Video01", "Videos", "{\"category\":\"0\"}"));
        Activity videos = AppFlow.open(tapTitle(categories, "How-to"));
        AppFlow.idleUntil(() -> texts(videos).contains("Brewing coffee"), 10000);
        // Pairs each playlist layout with the next feed layout: n = 2 opens Playlist02 and expects
        // VideoFeed03Activity, up to Playlist05 and VideoFeed06Activity.
        for (int n = 2; n <= 5; n++) {
            Activity playlists = AppFlow.open(menuItem("Playlist0" + n, "VideoFeed0" + (n + 1), "Playlists",
                    "{\"account\":\"UCdemo0000000000000000\"}"));
            Intent feed = tapTitle(playlists, "Coffee basics");
            assertEquals("com.garronia.module.video_feed.VideoFeed0" + (n + 1) + "Activity", feed.getComponent().getClassName());
            Activity videoFeed = AppFlow.open(feed);
            Intent detail = tapTitle(videoFeed, "Caring for mugs");
            // The detail intent carries the tapped video as a YoutubePlaylistItem under "video".
            assertEquals("Caring for mugs", ((com.garronia.model.YoutubePlaylistItem) detail.getParcelableExtra("video")).title);
        }
    }

    static void addPlaylistVideos() {
        // Adds 22 videos, "Video 4" to "Video 25", to the first playlist, locked against the
        // server thread; "Video 19", for example, gets id "demo000019".
        synchronized (server.data) {
            JsonArray items = server.data.root.getAsJsonObject("youtube").getAsJsonArray("playlists")
                    .get(0).getAsJsonObject().getAsJsonArray("items");
            for (int i = 4; i <= 25; i++) {
                JsonObject v = new JsonObject();
                v.addProperty("videoId", "demo0000" + i);
                v.addProperty("title", "Video " + i);
                items.add(v);
            }
        }
    }

    @Test
    public void playlistVideosAndTheirSecondPage() throws Exception {
        addPlaylistVideos();
        Activity playlists = AppFlow.open(menuItem("Playlist01", "VideoFeed02", "Playlists", "{\"account\":\"garroniademo\"}"));
        Activity feed = AppFlow.open(tap(playlists, R.id.listView, 0));
        assertEquals("com.garronia.module.video_feed.VideoFeed02Activity", feed.getClass().getName());
        // 25 items in pages of 20: "Video 20" ends the first page (the private video dropped), "Video 25" the second
        AppFlow.idleUntil(() -> texts(feed).contains("Video 20"), 20000);
        assertTrue(texts(feed), texts(feed).contains("Caring for mugs") && !texts(feed).contains("Private video"));
        // A scroll far past the end brings the grid's end on screen, which must load the second
        // page with "Video 25".
        feed.findViewById(R.id.grid).scrollTo(0, 100000);
        AppFlow.idleUntil(() -> texts(feed).contains("Video 25"), 20000);
        clickCell(feed, "Caring for mugs");
        Activity detail = AppFlow.open(AppFlow.awaitNextActivity(5000));
        assertTrue(texts(detail), texts(detail).contains("Clean and dry."));
        detail.findViewById(R.id.imgVideo).performClick();
        Activity player = AppFlow.open(AppFlow.awaitNextActivity(5000));
        AppFlow.idleUntil(() -> texts(player).contains("YouTube video demo000002"), 5000);
    }

    @Test
    public void playlistPagingDetailLoadsTheNextPageNearItsEnd() throws Exception {
        addPlaylistVideos();
        server.setShopValue("use_detail_paging", 1);
        AppFlow.startApp();
        Activity feed = AppFlow.open(tap(AppFlow.open(menuItem("Playlist01", "VideoFeed02", "Playlists",
                "{\"account\":\"UCdemo0000000000000000\"}")), R.id.listView, 0));
        // the second to last of the first page (19 shown)
        clickCell(feed, "Video 19");
        Intent paging = AppFlow.awaitNextActivity(5000);
        // "Video 19" is second to last of the 19 videos shown on the first page (indices 0 to 18),
        // so its index is 17.
        assertEquals(17, paging.getIntExtra("current_index", -1));
        // The token for the next page is passed along, so the pager can load the rest itself.
        assertEquals("page-20", paging.getStringExtra("next_page_token"));
        Activity pager = AppFlow.open(paging);
        android.support.v4.view.ViewPager view = pager.findViewById(R.id.pager);
        // 19 shown from the first page plus "Video 21" to "Video 25" from the second make 24
        // pages.
        AppFlow.idleUntil(() -> view.getAdapter().getCount() == 24, 10000);
        // The pager page of "Video 19" must play that video's id.
        click(pager, "Video 19", R.id.viewContainer);
        Activity player = AppFlow.open(AppFlow.awaitNextActivity(5000));
        AppFlow.idleUntil(() -> texts(player).contains("YouTube video demo000019"), 5000);
    }
}
