/*
 * Robolectric tests that open content screens from menu intents against the test backend and check
 * what each screen shows or starts next. Before every test the FileProvider cache is emptied,
 * server.reload runs, and the app is started to its menu. Tests that change shop values start the
 * app again after the change. The static helpers build menu intents, wait for a list to fill, tap
 * rows and grant permissions. tap and awaitNextActivity only return the next intent, so each test
 * decides whether to open it.
 */
package com.garronia.content;

import android.Manifest;
import android.app.Activity;
import android.app.AlertDialog;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.os.Looper;
import android.provider.CalendarContract;
import android.support.v4.view.ViewPager;
import android.view.ViewGroup;
import android.webkit.WebView;
import android.widget.AdapterView;
import android.widget.ImageView;
import android.widget.ListView;

import com.garronia.AppFlow;
import com.garronia.BackendTest;
import com.garronia.modules.ModuleResolver;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlertDialog;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/** Events, e-books, gallery, posters, notification history, website, live stream and contact. */
@RunWith(RobolectricTestRunner.class)
public class EventsMediaContactTest extends BackendTest {
    @Before
    public void start() throws Exception {
        // FileProvider keeps its roots in a static cache, while each test gets another external storage dir
        java.lang.reflect.Field roots = android.support.v4.content.FileProvider.class.getDeclaredField("sCache");
        // getDeclaredField plus setAccessible reach the private static map; clearing it makes
        // FileProvider build its roots again on its next use.
        roots.setAccessible(true);
        ((java.util.Map<?, ?>) roots.get(null)).clear();
        server.reload();
        AppFlow.startApp();
    }

    /** The intent a menu item sends (DashboardMenuView): first code + "Activity", the rest as layout_code. */
    static Intent menuItem(String codes, String name, String param) {
        // A limit of 2 keeps everything after the first comma as the layout code.
        // "EBookCategory01,EBookFeed01,Detail01" resolves "EBookCategory01Activity" with
        // layout_code "EBookFeed01,Detail01"; "Poster01" gets layout_code "".
        String[] c = codes.split(",", 2);
        return new Intent().setClassName(RuntimeEnvironment.getApplication(), ModuleResolver.findModuleClass(c[0] + "Activity"))
                .putExtra("layout_code", c.length > 1 ? c[1] : "").putExtra("layout_name", name).putExtra("layout_param", param);
    }

    /**
     * Opens the screen and waits up to 10 s until its listView, or gridView when there is none,
     * holds exactly count items; a wrong count ends in the timeout error.
     */
    static <T extends Activity> T openList(Intent intent, int count) throws Exception {
        T screen = AppFlow.open(intent);
        AdapterView<?> list = screen.findViewById(com.garronia.app.R.id.listView) != null
                ? screen.findViewById(com.garronia.app.R.id.listView) : screen.findViewById(com.garronia.app.R.id.gridView);
        AppFlow.idleUntil(() -> list.getCount() == count, 10000);
        return screen;
    }

    static Intent tap(Activity screen, int position) throws Exception {
        AdapterView<?> list = screen.findViewById(com.garronia.app.R.id.listView) != null
                ? screen.findViewById(com.garronia.app.R.id.listView) : screen.findViewById(com.garronia.app.R.id.gridView);
        // Builds the row view through the adapter and passes it to performItemClick, reaching the
        // screen's item listener without layout or touch events. Returns the next started intent
        // within 5 s, or null.
        list.performItemClick(list.getAdapter().getView(position, null, list), position, 0);
        return AppFlow.awaitNextActivity(5000);
    }

    static void grant(Activity screen, String permission, int code) {
        // Checks that the screen's last request was for this permission, then hands code and a
        // granted result straight to the screen's callback.
        assertEquals(permission, shadowOf(screen).getLastRequestedPermission().requestedPermissions[0]);
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(permission);
        screen.onRequestPermissionsResult(code, new String[]{permission}, new int[]{PackageManager.PERMISSION_GRANTED});
    }

    @Test
    public void eventListDetailAddsToCalendar() throws Exception {
        Activity feed = openList(menuItem("EventFeed01,Detail01", "Events", "{\"category\":\"eventcat-1\"}"), 2);
        Intent detailIntent = tap(feed, 0);
        assertEquals("com.garronia.module.event.Detail01Activity", detailIntent.getComponent().getClassName());
        Activity detail = AppFlow.open(detailIntent);
        assertTrue(AppFlow.visibleTexts(detail.getWindow().getDecorView()).contains("Pottery workshop"));
        shadowOf(detail).clickMenuItem(1000);
        // The menu item's confirmation dialog must lead, through its positive button, to the
        // calendar intent.
        ShadowAlertDialog.getLatestAlertDialog().getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        Intent calendar = AppFlow.awaitNextActivity(2000);
        assertEquals(Intent.ACTION_EDIT, calendar.getAction());
        assertEquals("vnd.android.cursor.item/event", calendar.getType());
        assertEquals("Pottery workshop", calendar.getStringExtra(CalendarContract.Events.TITLE));
        // End minus begin must be exactly 2 × 3600 × 1000 = 7,200,000 ms; a missing extra reads as
        // 0.
        assertTrue(calendar.getLongExtra(CalendarContract.EXTRA_EVENT_END_TIME, 0)
                - calendar.getLongExtra(CalendarContract.EXTRA_EVENT_BEGIN_TIME, 0) == 2 * 3600 * 1000L);
    }

    @Test
    public void anEventThatCouldNotLoadAddsNothingToCalendar() throws Exception {
        // Opens the detail by a ref_id absent from the data. The alert that appears is dismissed
        // first, so the later getLatestAlertDialog returns the menu's dialog.
        Activity detail = AppFlow.open(new Intent().setClassName(RuntimeEnvironment.getApplication(),
                "com.garronia.module.event.Detail01Activity").putExtra("ref_id", "no-such-event"));
        AppFlow.idleUntil(() -> ShadowAlertDialog.getLatestAlertDialog() != null, 10000);
        ShadowAlertDialog.getLatestAlertDialog().dismiss();
        shadowOf(detail).clickMenuItem(1000);
        ShadowAlertDialog.getLatestAlertDialog().getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        // A null intent after 500 ms is the pass condition: confirming starts no calendar
        // activity.
        assertEquals(null, AppFlow.awaitNextActivity(500));
    }

    @Test
    public void eventPagingAddsTheShownEventToCalendar() throws Exception {
        // Turns on detail paging, then startApp runs again so the app loads the changed value
        // before the feed opens.
        server.setShopValue("use_detail_paging", 1);
        AppFlow.startApp();
        Activity feed = openList(menuItem("EventFeed01,Detail01", "Events", "{\"category\":\"eventcat-1\"}"), 2);
        // Taps the second row. Waiting for "Coffee tasting", then reading it as the calendar
        // title, shows that the menu acts on the page on screen.
        Intent paging = tap(feed, 1);
        assertEquals("com.garronia.module.event.fragment.DetailPagingActivity", paging.getComponent().getClassName());
        Activity pager = AppFlow.open(paging);
        AppFlow.idleUntil(() -> AppFlow.visibleTexts(pager.getWindow().getDecorView()).contains("Coffee tasting"), 10000);
        shadowOf(pager).clickMenuItem(1000);
        ShadowAlertDialog.getLatestAlertDialog().getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        Intent calendar = AppFlow.awaitNextActivity(2000);
        assertNotNull("no calendar intent", calendar);
        assertEquals("Coffee tasting", calendar.getStringExtra(CalendarContract.Events.TITLE));
    }

    @Test
    public void ebookDownloadThenOpen() throws Exception {
        Activity categories = openList(menuItem("EBookCategory01,EBookFeed01,Detail01", "E-books", "{\"category\":\"0\"}"), 1);
        Activity feed = openList(tap(categories, 0), 1);
        Activity detail = AppFlow.open(tap(feed, 0));
        detail.findViewById(com.garronia.app.R.id.btnDownload).performClick();
        Intent open = AppFlow.awaitNextActivity(10000);
        assertNotNull("no PDF opened", open);
        assertEquals(Intent.ACTION_VIEW, open.getAction());
        assertEquals("application/pdf", open.getType());
        assertEquals("content", open.getData().getScheme());
        assertEquals(RuntimeEnvironment.getApplication().getPackageName() + ".provider", open.getData().getAuthority());
        // Request count for the PDF after the first download, kept as the baseline for the check
        // after the second tap.
        int downloads = server.hits.get("/files/catalogue.pdf");
        // After the download the same button reads R.string.open, so the next tap opens the stored
        // file.
        assertEquals(detail.getString(com.garronia.app.R.string.open),
                ((android.widget.Button) detail.findViewById(com.garronia.app.R.id.btnDownload)).getText().toString());
        detail.findViewById(com.garronia.app.R.id.btnDownload).performClick();
        assertEquals(open.getData(), AppFlow.awaitNextActivity(2000).getData());
        assertEquals(downloads, (int) server.hits.get("/files/catalogue.pdf")); // the stored file is opened again
    }

    @Test
    public void ebookDownloadWithoutAPdfViewerAsksForOne() throws Exception {
        Activity categories = openList(menuItem("EBookCategory01,EBookFeed01,Detail01", "E-books", "{\"category\":\"0\"}"), 1);
        Activity feed = openList(tap(categories, 0), 1);
        Activity detail = AppFlow.open(tap(feed, 0));
        // checkActivities(true) makes startActivity throw ActivityNotFoundException when nothing
        // resolves the intent, as without a PDF viewer; the screen must then show the
        // please_download_pdf_app alert.
        shadowOf(RuntimeEnvironment.getApplication()).checkActivities(true);
        detail.findViewById(com.garronia.app.R.id.btnDownload).performClick();
        AppFlow.idleUntil(() -> ShadowAlertDialog.getLatestAlertDialog() != null, 10000);
        assertEquals(detail.getString(com.garronia.app.R.string.please_download_pdf_app),
                shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getMessage().toString());
    }

    @Test
    public void ebookPagingDownloadIsSeenByTheDetailScreen() throws Exception {
        // Adds a second e-book by deep-copying the first and changing id, uuid and name, so the
        // feed lists two and the pager has two pages; deepCopy leaves the first row untouched.
        com.google.gson.JsonObject second = server.data.arr("ebooks").get(0).getAsJsonObject().deepCopy();
        second.addProperty("id", 2);
        second.addProperty("uuid", "ebook-2");
        second.addProperty("name", "Summer catalogue");
        server.data.arr("ebooks").add(second);
        server.setShopValue("use_detail_paging", 1);
        AppFlow.startApp();
        Activity feed = openList(menuItem("EBookFeed01,Detail01", "E-books", "{\"category\":\"ebookcat-1\"}"), 2);
        Intent paging = tap(feed, 0);
        assertEquals("com.garronia.module.ebook.fragment.DetailPagingActivity", paging.getComponent().getClassName());
        Activity pager = AppFlow.open(paging);
        AppFlow.idleUntil(() -> AppFlow.visibleTexts(pager.getWindow().getDecorView()).contains("Spring catalogue"), 10000);
        android.widget.Button download = pager.findViewById(com.garronia.app.R.id.btnDownload);
        download.performClick();
        Intent open = AppFlow.awaitNextActivity(10000);
        assertEquals("application/pdf", open.getType());
        // The pager's button turns to open. The detail screen opened later by ref_id must show the
        // same, so the downloaded state is seen across screens.
        assertEquals(pager.getString(com.garronia.app.R.string.open), download.getText().toString());
        // the same e-book opened from a notification (ref_id) shows it as downloaded too
        Activity detail = AppFlow.open(new Intent().setClassName(pager, "com.garronia.module.ebook.Detail01Activity")
                .putExtra("ref_id", "ebook-1"));
        AppFlow.idleUntil(() -> AppFlow.visibleTexts(detail.getWindow().getDecorView()).contains("Spring catalogue"), 10000);
        assertEquals(pager.getString(com.garronia.app.R.string.open),
                ((android.widget.Button) detail.findViewById(com.garronia.app.R.id.btnDownload)).getText().toString());
    }

    @Test
    public void galleryShowsEveryImage() throws Exception {
        Activity galleries = openList(menuItem("Gallery01,GalleryViewer01", "Gallery", "{\"category\":\"0\"}"), 1);
        Activity viewer = AppFlow.open(tap(galleries, 0));
        ViewGroup gallery = viewer.findViewById(com.garronia.app.R.id.scroll_gallery_view);
        // The gallery's first child is cast to the ViewPager and its second child holds the
        // thumbnail row; the wait needs the adapter set and two pages.
        AppFlow.idleUntil(() -> ((ViewPager) gallery.getChildAt(0)).getAdapter() != null
                && ((ViewPager) gallery.getChildAt(0)).getAdapter().getCount() == 2, 10000);
        ViewGroup thumbs = (ViewGroup) ((ViewGroup) gallery.getChildAt(1)).getChildAt(0);
        // Both thumbnails must receive a drawable within 10 s.
        AppFlow.idleUntil(() -> ((ImageView) thumbs.getChildAt(0)).getDrawable() != null
                && ((ImageView) thumbs.getChildAt(1)).getDrawable() != null, 10000);
    }

    @Test
    public void posterShowsItsImage() throws Exception {
        Activity poster = AppFlow.open(menuItem("Poster01", "Posters", "{\"item\":\"poster-1\"}"));
        ImageView image = poster.findViewById(com.garronia.app.R.id.img);
        AppFlow.idleUntil(() -> image.getDrawable() != null, 10000);
    }

    @Test
    public void notificationHistoryOpensTheDetail() throws Exception {
        Activity history = openList(menuItem("Notification01", "Notifications", ""), 2);
        Intent detail = tap(history, 0);
        assertEquals("com.garronia.module.news_feed.Detail01Activity", detail.getComponent().getClassName());
        assertEquals("news-1", detail.getStringExtra("ref_id"));
        Activity screen = AppFlow.open(detail);
        AppFlow.idleUntil(() -> AppFlow.visibleTexts(screen.getWindow().getDecorView()).contains("Grand opening"), 10000);
    }

    @Test
    public void websiteAndLiveStream() throws Exception {
        Activity web = AppFlow.open(new Intent().setClassName(RuntimeEnvironment.getApplication(), "com.garronia.module.website.WebsiteActivity")
                .putExtra("website_url", "http://127.0.0.1:18080/website").putExtra("layout_name", "Website"));
        WebView webView = web.findViewById(com.garronia.app.R.id.webView);
        // Only the loaded url is checked, since Robolectric's WebView records it without fetching.
        assertEquals("http://127.0.0.1:18080/website", shadowOf(webView).getLastLoadedUrl());
        Activity live = AppFlow.open(menuItem("LiveStream01", "Live", ""));
        AppFlow.idleUntil(() -> AppFlow.visibleTexts(live.getWindow().getDecorView()).contains("Shop live"), 10000);
        live.findViewById(com.garronia.app.R.id.btnPlay).performClick();
        Intent play = AppFlow.awaitNextActivity(2000);
        assertEquals(Intent.ACTION_VIEW, play.getAction());
        assertEquals("http://127.0.0.1:18080/live/stream.m3u8", play.getDataString());
    }

    @Test
    public void aShopWithoutLiveStreamOpensNothing() throws Exception {
        synchronized (server.data) {
            server.data.root.remove("live_stream");
        }
        Activity live = AppFlow.open(menuItem("LiveStream01", "Live", ""));
        // Waits until the screen has requested the live stream, so the checks below run after that
        // request.
        AppFlow.idleUntil(() -> server.hits.getOrDefault("/api/getLiveStream", 0) > 0, 10000);
        assertEquals(null, AppFlow.awaitNextActivity(500));
        // With no stream, neither play nor schedule may start an activity, and neither tap may
        // throw.
        live.findViewById(com.garronia.app.R.id.btnPlay).performClick();
        live.findViewById(com.garronia.app.R.id.btnSchedule).performClick();
        assertEquals(null, AppFlow.awaitNextActivity(500));
    }

    @Test
    public void scheduleImageZoomsAndIsSaved() throws Exception {
        Activity live = AppFlow.open(menuItem("LiveStream01", "Live", ""));
        AppFlow.idleUntil(() -> AppFlow.visibleTexts(live.getWindow().getDecorView()).contains("Shop live"), 10000);
        live.findViewById(com.garronia.app.R.id.btnSchedule).performClick();
        Intent zoomIntent = AppFlow.awaitNextActivity(2000);
        assertEquals("http://127.0.0.1:18080/images/banner.png", zoomIntent.getStringExtra("image_url"));
        Activity zoom = AppFlow.open(zoomIntent);
        ImageView image = zoom.findViewById(com.garronia.app.R.id.imageView);
        AppFlow.idleUntil(() -> image.getDrawable() != null, 10000);
        // The save asks for confirmation first; the wait then polls until a later alert's message
        // starts with "Photo".
        zoom.findViewById(com.garronia.app.R.id.imgSavePhoto).performClick();
        ShadowAlertDialog.getLatestAlertDialog().getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        AppFlow.idleUntil(() -> shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getMessage().toString().startsWith("Photo"), 10000);
        assertEquals("Photo was saved", shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getMessage().toString());
        // The first content insert must target MediaStore's external images uri.
        assertEquals(android.provider.MediaStore.Images.Media.EXTERNAL_CONTENT_URI,
                shadowOf(zoom.getContentResolver()).getInsertStatements().get(0).getUri());
    }

    @Test
    public void contactEntryPlacesTheCallOnceAllowed() throws Exception {
        Activity categories = openList(menuItem("ContactUsCategory01,ContactUs01", "Contact", "{\"category\":\"0\"}"), 1);
        Activity contacts = openList(tap(categories, 0), 3);
        // The tapped row's intent is not used: the screen asks for CALL_PHONE first, and only the
        // grant, passed with code 9001, leads to ACTION_CALL.
        tap(contacts, 0);
        // Idles so that the request made from the click is recorded before grant checks it.
        shadowOf(Looper.getMainLooper()).idle();
        grant(contacts, Manifest.permission.CALL_PHONE, 9001);
        Intent call = AppFlow.awaitNextActivity(2000);
        assertEquals(Intent.ACTION_CALL, call.getAction());
        assertEquals("tel:020000000", call.getDataString());
    }

    @Test
    public void everyContactLayoutListsTheEntries() throws Exception {
        // Each of the five layouts is opened with the same category and must list three entries
        // and show the contact e-mail.
        for (String layout : new String[]{"Calling02", "Calling03", "Calling04", "Calling05", "ContactUs01"}) {
            Activity contacts = openList(menuItem(layout, "Contact", "{\"category\":\"contactcat-1\"}"), 3);
            assertTrue(layout, AppFlow.visibleTexts(contacts.getWindow().getDecorView()).contains("shop@example.com"));
        }
    }
}
