/*
 * Drives the location screens end to end in Robolectric against the test backend. Each test
 * reaches a location category grid or a map module from the menu and waits for markers to show up
 * as text rows. It then follows the intents the app sends to the detail, paging, route and image
 * zoom screens. The helpers texts, find and openMarker search the window's view tree by visible
 * text, so the assertions depend on the exact strings the map and detail screens render. reload()
 * runs before each test, ahead of the edits some tests make to server.data.
 */
package com.garronia.content;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Intent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import com.garronia.AppFlow;
import com.garronia.BackendTest;
import com.garronia.application.MyApplication;
import com.garronia.stub.StubServer;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlertDialog;

import java.io.File;
import java.util.Collections;
import java.util.List;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/** Location categories, locations on the (stand-in) map, location detail and route. */
@RunWith(RobolectricTestRunner.class)
public class LocationsTest extends BackendTest {
    /**
     * Runs before every test, so the edits a test makes to server.data always come after this
     * reload.
     */
    @Before
    public void reload() throws Exception {
        server.reload();
    }

    /**
     * Collects the visible texts of the whole window, from the decor view down, so marker rows,
     * the map caption and detail fields are searched together; the tests call it again inside each
     * idle condition to see the current state.
     */
    private static List<String> texts(Activity a) {
        return AppFlow.visibleTexts(a.getWindow().getDecorView());
    }

    /** Taps a marker of the stand-in map (its row), then the info window it opens; returns the intent the app sends. */
    private static Intent openMarker(Activity map, String name) throws Exception {
        // Marker rows carry the marker prefix before the name; clicking that row is what brings up
        // the info window titled with the bare name.
        find(map.getWindow().getDecorView(), "\u25CF " + name).performClick();
        // The title text is found first, then the loop climbs its parents to the nearest view that
        // has a click listener, which is the view that must be clicked to leave the map.
        View info = find(map.getWindow().getDecorView(), name);
        while (!info.hasOnClickListeners()) info = (View) info.getParent();
        // Returns the intent of the activity the info window starts, waiting up to three seconds
        // for it.
        info.performClick();
        return AppFlow.awaitNextActivity(3000);
    }

    /**
     * Depth-first search for the first TextView whose text equals the string exactly; it returns
     * null when nothing matches, so a caller that clicks the result stops with a
     * NullPointerException when the text is absent.
     */
    private static View find(View v, String text) {
        if (v instanceof TextView && text.equals(((TextView) v).getText().toString())) return v;
        if (v instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) v).getChildCount(); i++) {
                View f = find(((ViewGroup) v).getChildAt(i), text);
                if (f != null) return f;
            }
        }
        return null;
    }

    @Test
    public void categoryMapMarkersDetailAndRoute() throws Exception {
        Activity grid = AppFlow.open(NewsInformationTest.clickMenu(AppFlow.startApp(), "Locations"));
        android.widget.AdapterView<?> gridView = grid.findViewById(com.garronia.app.R.id.gridView);
        // The grid fills asynchronously, so the count is polled until the single category has
        // loaded.
        AppFlow.idleUntil(() -> gridView.getCount() == 1, 10000);
        Intent mapIntent = NewsInformationTest.tap(gridView, 0);
        assertEquals("com.garronia.module.location.Location01Activity", mapIntent.getComponent().getClassName());
        Activity map = AppFlow.open(mapIntent);
        // Silom appearing marks the marker list as loaded; Siam is then checked without a further
        // wait.
        AppFlow.idleUntil(() -> texts(map).contains("\u25CF Silom branch"), 10000);
        assertTrue(texts(map).toString(), texts(map).contains("\u25CF Siam branch"));
        // the camera is fitted to the two markers: centred between them
        assertTrue(texts(map).toString(), texts(map).get(texts(map).indexOf("\u25CF Siam branch") - 1).startsWith("Map 13.73735, 100.53405"));
        // Opens the Siam info window and returns the detail intent it starts.
        Intent detailIntent = openMarker(map, "Siam branch");
        assertEquals("com.garronia.module.location.LocationDetailActivity", detailIntent.getComponent().getClassName());
        Activity detail = AppFlow.open(detailIntent);
        assertTrue(texts(detail).toString(), texts(detail).contains("Siam branch") && texts(detail).contains("1 Rama I Rd, Bangkok"));
        // The action button sends a view intent whose data is a directions link to this location's
        // coordinates.
        detail.findViewById(com.garronia.app.R.id.btnAction).performClick();
        Intent route = AppFlow.awaitNextActivity(2000);
        assertEquals(Intent.ACTION_VIEW, route.getAction());
        assertEquals("http://maps.google.com/maps?f=d&daddr=13.7456,100.5341", route.getDataString());
        // Tapping the detail image hands its URL to the zoom screen in the image_url extra.
        detail.findViewById(com.garronia.app.R.id.img).performClick();
        Intent zoom = AppFlow.awaitNextActivity(2000);
        assertEquals("com.garronia.single_theme.ImageZoomActivity", zoom.getComponent().getClassName());
        assertEquals("http://127.0.0.1:18080/images/location1.png", zoom.getStringExtra("image_url"));
    }

    @Test
    public void aLocationWithoutCoordinatesGetsNoMarkerAndOneWithoutImageOpensNoZoom() throws Exception {
        // Both edits are made while holding the server.data lock, so code that synchronizes on the
        // same object sees both changes or neither.
        synchronized (server.data) {
            server.data.find("locations", "location-1").addProperty("latitude", "");
            server.data.find("locations", "location-2").remove("image");
        }
        AppFlow.startApp();
        // Opens the map module directly as a menu item with a category parameter, which skips the
        // category grid.
        Activity map = AppFlow.open(EventsMediaContactTest.menuItem("Location01", "Branches", "{\"category\":\"locationcat-1\"}"));
        AppFlow.idleUntil(() -> texts(map).contains("\u25CF Silom branch"), 10000);
        // The location whose latitude was blanked gets no marker row at all.
        assertTrue(texts(map).toString(), !texts(map).contains("\u25CF Siam branch"));
        Activity detail = AppFlow.open(openMarker(map, "Silom branch"));
        detail.findViewById(com.garronia.app.R.id.img).performClick();
        // With its image removed, a tap starts nothing, so a null from the half-second wait is the
        // passing result.
        assertEquals(null, AppFlow.awaitNextActivity(500));
    }

    @Test
    public void secondMapPagesThroughTheDetails() throws Exception {
        // With detail paging switched on in the shop settings, the second map variant opens a
        // pager instead of a single detail screen.
        server.setShopValue("use_detail_paging", 1);
        AppFlow.startApp();
        Activity map = AppFlow.open(EventsMediaContactTest.menuItem("Location02", "Branches", "{\"category\":\"locationcat-1\"}"));
        AppFlow.idleUntil(() -> texts(map).contains("\u25CF Silom branch"), 10000);
        Intent paging = openMarker(map, "Silom branch");
        assertEquals("com.garronia.module.location.fragment.DetailPagingActivity", paging.getComponent().getClassName());
        // The intent carries Silom's index as 1, so the pager opens on that page, and the test
        // then waits for its address text.
        assertEquals(1, paging.getIntExtra("current_index", -1));
        Activity pager = AppFlow.open(paging);
        AppFlow.idleUntil(() -> texts(pager).contains("2 Silom Rd, Bangkok"), 10000);
    }

    @Test
    public void aPhotoIsSavedAfterTheAppFolderWasRemoved() throws Exception {
        server.setShopValue("use_detail_paging", 1);
        AppFlow.startApp();
        File folder = new File(((MyApplication) RuntimeEnvironment.getApplication()).storagePath);
        // The files are deleted first because File.delete returns false on a non-empty directory,
        // and the folder delete is asserted.
        for (File f : folder.listFiles()) f.delete();
        assertTrue(folder.delete());
        Activity map = AppFlow.open(EventsMediaContactTest.menuItem("Location02", "Branches", "{\"category\":\"locationcat-1\"}"));
        AppFlow.idleUntil(() -> texts(map).contains("\u25CF Silom branch"), 10000);
        Activity pager = AppFlow.open(openMarker(map, "Silom branch"));
        ImageView image = pager.findViewById(com.garronia.app.R.id.img);
        // The long press is tried only once the image holds a drawable.
        AppFlow.idleUntil(() -> image.getDrawable() != null, 10000);
        image.performLongClick();
        // Confirms the save prompt; the result comes as a newer dialog, so the wait polls the
        // latest dialog until its message starts with Photo.
        ShadowAlertDialog.getLatestAlertDialog().getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        AppFlow.idleUntil(() -> shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getMessage().toString().startsWith("Photo"), 10000);
        assertEquals("Photo was saved", shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getMessage().toString());
    }

    @Test
    public void retryAfterAnErrorShowsTheMarkersOnce() throws Exception {
        // Earlier requests may already be counted, so the hit count is taken now and compared as
        // before plus two.
        int before = server.hits.getOrDefault("/api/location", 0);
        // Removing the route makes the first location fetch fail, which raises the error dialog
        // awaited below.
        StubServer.Route locations = server.routes.remove("/api/location");
        Activity map;
        try {
            AppFlow.startApp();
            map = AppFlow.open(EventsMediaContactTest.menuItem("Location01", "Branches", "{\"category\":\"locationcat-1\"}"));
            AppFlow.idleUntil(() -> ShadowAlertDialog.getLatestAlertDialog() != null && ShadowAlertDialog.getLatestAlertDialog().isShowing(), 10000);
        } finally {
            // The route is put back even if start-up or the wait throws, so the retry and any
            // later test see the normal route.
            server.routes.put("/api/location", locations);
        }
        // The error dialog's positive button triggers the retry.
        ShadowAlertDialog.getLatestAlertDialog().getButton(android.app.AlertDialog.BUTTON_POSITIVE).performClick();
        AppFlow.idleUntil(() -> texts(map).contains("\u25CF Silom branch"), 10000);
        // A single Silom row shows that the retry added its markers once and not twice.
        assertEquals(1, Collections.frequency(texts(map), "\u25CF Silom branch"));
        assertEquals(before + 2, (int) server.hits.get("/api/location")); // the failed fetch and one retry
    }
}
