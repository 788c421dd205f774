package com.garronia.media;

import android.app.Activity;
import android.content.Intent;
import android.widget.AdapterView;
import android.widget.ListAdapter;

import com.garronia.AppFlow;
import com.garronia.app30f680c63faeca6a0752efc356bd758bd830e164.R;
import com.garronia.modules.ModuleResolver;
import com.garronia.stub.StubServer;
import com.google.gson.JsonArray;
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

/** Issue 14: video categories -> videos -> detail -> player; channel playlists -> playlist videos (paged by token). */
@RunWith(RobolectricTestRunner.class)
public class VideoTest {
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
    public void start() throws Exception {
        server.reload();
        AppFlow.startApp();
    }

    /** The intent a menu item sends: the first code opens, the rest goes on as layout_code. */
    static Intent menuItem(String code, String rest, String name, String param) {
        return new Intent().setClassName("com.garronia.app30f680c63faeca6a0752efc356bd758bd830e164",
                ModuleResolver.findModuleClass(code + "Activity"))
                .putExtra("layout_code", rest).putExtra("layout_name", name).putExtra("layout_param", param);
    }

    static Intent tap(Activity activity, int listId, int position) throws Exception {
        AdapterView<?> list = (AdapterView<?>) activity.findViewById(listId);
        AppFlow.idleUntil(() -> list.getAdapter().getCount() > position, 20000);
        list.performItemClick(list.getAdapter().getView(position, null, list), position, 0);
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
        AppFlow.idleUntil(() -> list.getCount() == 2, 20000);
        assertTrue(texts(videos), texts(videos).contains("Caring for mugs"));
        Activity detail = AppFlow.open(tap(videos, R.id.listView, 0));
        assertTrue(texts(detail), texts(detail).contains("Brewing coffee"));
        detail.findViewById(R.id.imgVideo).performClick();
        Activity player = AppFlow.open(AppFlow.awaitNextActivity(5000));
        AppFlow.idleUntil(() -> texts(player).contains("YouTube video demo000001"), 5000);
    }

    @Test
    public void playlistVideosAndTheirSecondPage() throws Exception {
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
        Activity playlists = AppFlow.open(menuItem("Playlist01", "VideoFeed02", "Playlists", "{\"account\":\"garroniademo\"}"));
        Activity feed = AppFlow.open(tap(playlists, R.id.listView, 0));
        assertEquals("com.garronia.module.video_feed.VideoFeed02Activity", feed.getClass().getName());
        // 25 items in pages of 20: "Video 20" ends the first page (the private video dropped), "Video 25" the second
        AppFlow.idleUntil(() -> texts(feed).contains("Video 20"), 20000);
        assertTrue(texts(feed), texts(feed).contains("Caring for mugs") && !texts(feed).contains("Private video"));
        feed.findViewById(R.id.grid).scrollTo(0, 100000);
        AppFlow.idleUntil(() -> texts(feed).contains("Video 25"), 20000);
    }
}
