/*
 * Checks the four more-menu screens, one run each. The backend's flat list of more-menu items is
 * split into two named groups. A feature-10 item on the first menu names one group. The test taps
 * that item, checks the intent the app starts, opens that screen and checks it lists only that
 * group's items. It then taps two of those items: one opens its module, and one sends a guest to
 * log in.
 */
package com.garronia.menulayout;

import android.app.Activity;
import android.content.Intent;

import com.garronia.AppFlow;
import com.garronia.module.member.Member01Activity;
import com.garronia.module.moremenu.MoreMenu01Activity;
import com.garronia.module.moremenu.MoreMenu01WhiteLabelActivity;
import com.garronia.module.moremenu.MoreMenu03Activity;
import com.garronia.module.moremenu.MoreMenu03WhiteLabelActivity;
import com.garronia.module.radio_category.RadioCategory01Activity;
import com.garronia.stub.StubServer;
import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.ParameterizedRobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.nio.file.Paths;
import java.util.Arrays;
import java.util.List;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/** The four more menus, opened from a feature-10 menu item that names one group of the more-menu items. */
@RunWith(ParameterizedRobolectricTestRunner.class)
public class MoreMenuTest {
    /**
     * Layout code put on the Media item, which makes the app open the matching more-menu class.
     */
    private final String layoutCode;
    /**
     * Class the Media tap must start for this layout code.
     */
    private final Class<? extends Activity> moreMenuClass;
    /**
     * A fresh backend per run, started and stopped around each test.
     */
    private StubServer server;

    public MoreMenuTest(String layoutCode, Class<? extends Activity> moreMenuClass) {
        this.layoutCode = layoutCode;
        this.moreMenuClass = moreMenuClass;
    }

    @ParameterizedRobolectricTestRunner.Parameters(name = "{0}")
    public static List<Object[]> moreMenus() {
        return Arrays.asList(new Object[][]{
                {"MoreMenu01", MoreMenu01Activity.class},
                {"MoreMenu01WhiteLabel", MoreMenu01WhiteLabelActivity.class},
                {"MoreMenu03", MoreMenu03Activity.class},
                {"MoreMenu03WhiteLabel", MoreMenu03WhiteLabelActivity.class}});
    }

    @Before
    public void startBackend() throws Exception {
        // Loads the shared shop data fresh for each run, so one run's changes to spec_tab and
        // spec_more do not reach the next.
        server = StubServer.start(Paths.get("stubs/server/data/shop.json"), false);
    }

    @After
    public void stopBackend() {
        // Stops the backend started in startBackend for this run.
        server.stop();
    }

    @Test
    public void aGroupItemShowsOnlyItsGroupAndATapOpensTheModuleOrTheLoginForAGuest() throws Exception {
        // The more-menu items in two groups; the first tab opens the group "media" (filtered from shop version 14).
        JsonObject groups = new JsonObject();
        // Both group keys exist before the loop, so getAsJsonArray below always finds an array to
        // add to.
        groups.add("media", new JsonArray());
        groups.add("services", new JsonArray());
        for (JsonElement item : server.data.arr("spec_more")) {
            String name = item.getAsJsonObject().get("tab_name").getAsString();
            // Videos, Radio and LetzQ go to media; every other item, E-books among them, goes to
            // services.
            groups.getAsJsonArray(name.equals("Videos") || name.equals("Radio") || name.equals("LetzQ") ? "media" : "services").add(item);
        }
        // spec_more becomes an object keyed by group name in place of the original array.
        server.data.root.add("spec_more", groups);
        JsonObject media = new JsonObject();
        media.addProperty("uuid", "tab-media");
        // The feature-10 item opens a more menu, and its tab_parameter names the group to show.
        media.addProperty("tab_feature", 10);
        media.addProperty("tab_name", "Media");
        media.addProperty("tab_inactive_icon_image", "video1.png");
        media.addProperty("icon", "icon_video");
        media.addProperty("tab_parameter", "{\"category\":\"media\"}");
        media.addProperty("layout_code", layoutCode);
        JsonArray tabs = new JsonArray();
        tabs.add(media);
        // Media goes first, ahead of the stored menu items.
        tabs.addAll(server.data.arr("spec_tab"));
        server.data.root.add("spec_tab", tabs);
        // Set before startApp so the app sees this version from its first request.
        server.setShopValue("version", 14);

        // No login happens in this test, so the app runs as a guest.
        MenuTap.tap(AppFlow.startApp(), "Media");
        Intent group = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity();
        assertEquals(moreMenuClass.getName(), group.getComponent().getClassName());
        // The group parameter reaches the more menu unchanged.
        assertEquals("{\"category\":\"media\"}", group.getStringExtra("layout_param"));

        Activity moreMenu = AppFlow.open(group);
        List<String> texts = AppFlow.visibleTexts(moreMenu.getWindow().getDecorView());
        assertTrue(texts.toString(), texts.containsAll(Arrays.asList("Videos", "Radio")));
        // E-books was put in the services group, so it must not appear on the media screen.
        assertFalse(texts.toString(), texts.contains("E-books"));

        MenuTap.tap(moreMenu, "Radio");
        Intent module = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity();
        assertEquals(RadioCategory01Activity.class.getName(), module.getComponent().getClassName());
        assertEquals("Radio", module.getStringExtra("layout_name"));
        // The module gets the Radio item's own parameter, not the media group's.
        assertEquals("{\"category\":\"0\"}", module.getStringExtra("layout_param"));

        MenuTap.tap(moreMenu, "LetzQ"); // a guest is sent to log in first
        assertEquals(Member01Activity.class.getName(),
                shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity().getComponent().getClassName());
    }
}
