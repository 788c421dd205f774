/*
 * Runs the app once for each of 13 theme aliases. Each run checks that the matching menu screen
 * opens and shows the theme's items, font colour, screen picture and stored icons. Each run then
 * checks what a tap on an item starts. Before the app starts, the test edits the backend's shared
 * data: on non-tab menus it puts a feature-29 call item first, and on the tab menu it adds a
 * selected-state icon to the first item. The item under test, the tab indicator or the tapped row,
 * is kept so the colour and icon checks look only inside it.
 */
package com.garronia.menulayout;

import android.Manifest;
import android.app.Activity;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.drawable.BitmapDrawable;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TabHost;
import android.widget.TextView;

import com.garronia.AppFlow;
import com.garronia.application.MyApplication;
import com.garronia.module.news_category.NewsCategory01Activity;
import com.garronia.module.product_category.ProductCategory01Activity;
import com.garronia.stub.StubServer;
import com.google.gson.JsonArray;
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
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/**
 * The 13 main menus: the theme's alias picks the menu, which shows the theme's items in its colours on its screen picture
 * (with the icons stored at the start, except the two text lists); a tap on an item opens the module its layout code names,
 * and a tap on a feature-29 call item calls its number.
 */
@RunWith(ParameterizedRobolectricTestRunner.class)
public class MenuLayoutTest {
    /**
     * Theme alias handed to the backend before the app starts; it decides which menu class opens.
     */
    private final String alias;
    /**
     * Activity class the app's first screen must be for this alias.
     */
    private final Class<? extends Activity> menuClass;
    /**
     * False only for the SMART_LIST and SPORT_LIST rows, which skip the stored-icon check.
     */
    private final boolean withIcons;
    /**
     * Started before and stopped after every test, so no backend outlives a parameter row.
     */
    private StubServer server;

    /**
     * The parameterised runner calls this once per row of menus(), in the row's order of
     * arguments.
     */
    public MenuLayoutTest(String alias, Class<? extends Activity> menuClass, boolean withIcons) {
        this.alias = alias;
        this.menuClass = menuClass;
        this.withIcons = withIcons;
    }

    /**
     * The name pattern labels each run with its alias, so a failure report says which menu failed.
     */
    @ParameterizedRobolectricTestRunner.Parameters(name = "{0}")
    public static List<Object[]> menus() {
        return Arrays.asList(new Object[][]{
                {"TAB", MainTabActivity.class, true},
                {"DASHBOARD", DashboardMenuLayoutActivity.class, true},
                {"DASHBOARD_PORTAL", DashboardPortalMenuLayoutActivity.class, true},
                {"DASHBOARD_SINGLE_LINE", DashboardSingleLineMenuLayoutActivity.class, true},
                {"LINE", LineMenuLayoutActivity.class, true},
                {"RIGHT_LINE", LineRightMenuLayoutActivity.class, true},
                {"MENU_LIST", TextListMenuLayoutActivity.class, true},
                {"SMART_LIST", SmartListMenuActivity.class, false},
                {"SMART_LIST_RIGHT", SmartListRightMenuActivity.class, true},
                {"SMART_LIST_CENTER", SmartListCenterMenuActivity.class, true},
                {"SPORT_LIST", SportListMenuActivity.class, false},
                {"MULTI_COLUMN_LIST", MultipleColumnListMenuActivity.class, true},
                {"BG_BOTTOM_COLUMN_SCROLL", BGBottomColumnScrollActivity.class, true}});
    }

    // The parameterised runner would also run a @BeforeClass outside Robolectric's class loader: one backend per test.
    @Before
    public void startBackend() throws Exception {
        server = StubServer.start(Paths.get("stubs/server/data/shop.json"), false);
    }

    @After
    public void stopBackend() {
        // Stops the backend that startBackend opened for this run, so the next row's start finds
        // none left running.
        server.stop();
    }

    /** Whether a visible image under the view was decoded from that file (Robolectric's bitmaps keep their path). */
    private static boolean showsFile(View view, String path) {
        // An invisible view hides its whole subtree, so nothing below it is searched.
        if (view.getVisibility() != View.VISIBLE) {
            return false;
        }
        // Only an ImageView holding a BitmapDrawable can match; other drawables are never
        // compared.
        if (view instanceof ImageView && ((ImageView) view).getDrawable() instanceof BitmapDrawable) {
            Bitmap bitmap = ((BitmapDrawable) ((ImageView) view).getDrawable()).getBitmap();
            // Compares the full path, so the caller must build it exactly as the app stored the
            // file: storage path, slash, file name.
            if (bitmap != null && path.equals(shadowOf(bitmap).getCreatedFromPath())) {
                return true;
            }
        }
        // The instanceof test sits in the loop condition, so a plain view leaves at once. Children
        // are searched depth first, and the first match ends the search.
        for (int i = 0; view instanceof ViewGroup && i < ((ViewGroup) view).getChildCount(); i++) {
            if (showsFile(((ViewGroup) view).getChildAt(i), path)) {
                return true;
            }
        }
        return false;
    }

    @Test
    public void opensFromTheStoredThemeAndItsItemsOpenTheirModuleOrCall() throws Exception {
        // Set before startApp, because the app picks its menu from the theme it reads at start.
        server.setThemeAlias(alias);
        String newsCodes = server.data.arr("spec_tab").get(0).getAsJsonObject().get("layout_code").getAsString();
        boolean tabs = alias.equals("TAB"); // tabs host modules only: no contact actions
        if (!tabs) {
            JsonObject call = new JsonObject();
            call.addProperty("uuid", "tab-call");
            call.addProperty("tab_feature", 29);
            call.addProperty("tab_name", "Call us");
            call.addProperty("tab_inactive_icon_image", "contact1.png");
            call.addProperty("icon", "icon_contact");
            call.addProperty("tab_parameter", "{\"type\":\"calling\",\"value\":\"021234567\"}");
            call.addProperty("layout_code", "Calling");
            JsonArray items = new JsonArray();
            items.add(call);
            items.addAll(server.data.arr("spec_tab"));
            // Replaces the stored spec_tab array with the new one: the call item, then the
            // original items.
            server.data.root.add("spec_tab", items);
        } else {
            server.data.arr("spec_tab").get(0).getAsJsonObject().addProperty("tab_active_icon_image", "news2.png");
        }
        Activity menu = AppFlow.startApp();
        // The class check proves the alias alone chose the menu.
        assertEquals(menuClass, menu.getClass());

        Intent opened;
        View item;
        if (tabs) {
            // Robolectric keeps a TabHost's tabs in its shadow: the selected tab's indicator and the intent it hosts.
            TabHost host = ((MainTabActivity) menu).getTabHost();
            // Selecting tab 0 makes the shadow's current spec the News tab, whose indicator and
            // hosted intent are read next.
            host.setCurrentTab(0);
            TabHost.TabSpec tab = shadowOf(host).getCurrentTabSpec();
            item = shadowOf(tab).getIndicatorAsView();
            // The indicator must show exactly one visible text, "News".
            assertEquals("[News]", AppFlow.visibleTexts(item).toString());
            opened = shadowOf(tab).getContentAsIntent();
            String storage = ((MyApplication) RuntimeEnvironment.getApplication()).storagePath;
            assertTrue("the selected-state icon stored at the start", showsFile(item, storage + "/news2.png"));
            host.setCurrentTab(1); // News unselected shows its icon; Products (category "0") opens its categories
            assertEquals(ProductCategory01Activity.class.getName(),
                    shadowOf(shadowOf(host).getCurrentTabSpec()).getContentAsIntent().getComponent().getClassName());
        } else {
            // The decor view covers the whole window, so items anywhere on the screen count.
            List<String> texts = AppFlow.visibleTexts(menu.getWindow().getDecorView());
            assertTrue(texts.toString(), texts.containsAll(Arrays.asList("News", "Products")));
            // The row or clickable tile is kept for the colour and icon checks that come after the
            // tap.
            item = MenuTap.item(menu, "News");
            MenuTap.tap(menu, "News");
            // The tap does not open the screen; it only records the intent, which is read here.
            opened = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity();
        }
        MyApplication app = (MyApplication) RuntimeEnvironment.getApplication();
        // find works inside either kind of item, tab indicator or menu row, so one colour check
        // covers both branches.
        assertEquals("the theme's tab font colour", 0xFF1B2631, ((TextView) MenuTap.find(item, "News")).getCurrentTextColor());
        if (!tabs) {
            // Tabs skip this check: only the other menus are expected to show the theme's screen
            // picture.
            assertTrue("the screen picture stored at the start",
                    showsFile(menu.getWindow().getDecorView(), app.storagePath + "/" + app.themeConfig.channel.contentImage));
        }
        if (withIcons) {
            // Index 0 on tabs and 1 elsewhere, because the call item was put in front of News on
            // non-tab menus.
            assertTrue("the icon stored at the start", showsFile(item, app.storagePath + "/" + app.themeConfig.primaryOptions.get(tabs ? 0 : 1).tabInactiveIcon));
        }
        assertEquals(NewsCategory01Activity.class.getName(), opened.getComponent().getClassName());
        assertEquals(newsCodes.substring(newsCodes.indexOf(',') + 1), opened.getStringExtra("layout_code"));
        assertEquals("News", opened.getStringExtra("layout_name"));
        // The category parameter comes from the stored News item and reaches the module unchanged.
        assertEquals("{\"category\":\"0\"}", opened.getStringExtra("layout_param"));

        if (!tabs) {
            // Granted before the tap, so the app can start a direct call at once rather than
            // asking for the permission first.
            shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.CALL_PHONE);
            MenuTap.tap(menu, "Call us");
            Intent call = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity();
            assertEquals(Intent.ACTION_CALL, call.getAction());
            // The number in the call item's tab_parameter comes through as a tel: URI.
            assertEquals("tel:021234567", call.getDataString());
        }
    }
}
