/*
 * Tests menu items that run an action rather than open a module: feature-29 contact actions (call,
 * dial, mail, website, browser, Line), a member-only item, and the builder's badge. addFirstTab
 * puts a tab item at the front of the server's spec_tab list, so each test calls it between
 * server.reload() and AppFlow.startApp() and then taps the item by name through MenuTap. Started
 * intents and requested permissions are read from the Robolectric shadows of the menu activity and
 * the application.
 */
package com.garronia.menulayout;

import android.Manifest;
import android.app.Activity;
import android.app.Application;
import android.content.Intent;

import android.view.View;

import com.garronia.AppFlow;
import com.garronia.BackendTest;
import com.garronia.app.R;
import com.garronia.module.member.Member01Activity;
import com.garronia.module.point.GetPoint01Activity;
import com.garronia.module.website.WebsiteActivity;
import com.google.gson.JsonArray;
import com.google.gson.JsonObject;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowApplication;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotEquals;
import static org.robolectric.Shadows.shadowOf;

/** Menu items that do something else than open a module: feature-29 actions, member-only items, the builder's badge. */
@RunWith(RobolectricTestRunner.class)
public class MenuActionTest extends BackendTest {
    /** Puts a menu item first in the theme's tabs. */
    private static void addFirstTab(String name, int feature, String parameter, String layoutCode) {
        JsonObject item = new JsonObject();
        // The uuid is derived from the name, so "Call us" gives "tab-Call us"; two items with the
        // same name would share it.
        item.addProperty("uuid", "tab-" + name);
        item.addProperty("tab_feature", feature);
        item.addProperty("tab_name", name);
        item.addProperty("tab_inactive_icon_image", "contact1.png");
        item.addProperty("icon", "icon_contact");
        item.addProperty("tab_parameter", parameter);
        item.addProperty("layout_code", layoutCode);
        // A new array is built with the item first and the existing tabs after it, then replaces
        // spec_tab in the data root.
        JsonArray tabs = new JsonArray();
        tabs.add(item);
        tabs.addAll(server.data.arr("spec_tab"));
        server.data.root.add("spec_tab", tabs);
    }

    @Test
    public void aCallItemAsksForThePhonePermissionThenCallsTheNumber() throws Exception {
        server.reload();
        addFirstTab("Call us", 29, "{\"type\":\"calling\",\"value\":\"021234567\"}", "Calling");
        Activity menu = AppFlow.startApp();
        Application app = RuntimeEnvironment.getApplication();

        MenuTap.tap(menu, "Call us");
        // Without CALL_PHONE, the first tap only asks for the permission, with request code 9001,
        // and starts no call.
        assertEquals(9001, shadowOf(menu).getLastRequestedPermission().requestCode);
        assertNotEquals(Intent.ACTION_CALL, shadowOf(app).getNextStartedActivity().getAction()); // the permission dialog

        shadowOf(app).grantPermissions(Manifest.permission.CALL_PHONE);
        // Once the permission is granted, the same tap places the call to the number taken from
        // the tab parameter.
        MenuTap.tap(menu, "Call us");
        Intent call = shadowOf(app).getNextStartedActivity();
        assertEquals(Intent.ACTION_CALL, call.getAction());
        assertEquals("tel:021234567", call.getDataString());
    }

    @Test
    public void theOtherContactItemsOpenTheDialerMailWebsiteBrowserAndLine() throws Exception {
        server.reload();
        addFirstTab("Line", 29, "{\"type\":\"line\",\"value\":\"@garronia\"}", "Line");
        addFirstTab("Browser", 29, "{\"type\":\"browser\",\"value\":\"www.garronia.example\"}", "Browser");
        addFirstTab("Web", 29, "{\"type\":\"website\",\"value\":\"http://127.0.0.1:18080/website\"}", "Website");
        addFirstTab("Mail us", 29, "{\"type\":\"email\",\"value\":\"shop@garronia.example\"}", "Email");
        // Each call puts its item in front, so Dial ends up first and Line last of the five.
        addFirstTab("Dial", 29, "{\"type\":\"dial\",\"value\":\"021234567\"}", "Dial");
        Activity menu = AppFlow.startApp();
        ShadowApplication app = shadowOf((Application) RuntimeEnvironment.getApplication());

        MenuTap.tap(menu, "Dial");
        Intent dial = app.getNextStartedActivity();
        assertEquals(Intent.ACTION_DIAL + " tel:021234567", dial.getAction() + " " + dial.getDataString());
        MenuTap.tap(menu, "Mail us");
        // The mail intent is wrapped in a chooser, so the SENDTO intent is read from its
        // EXTRA_INTENT.
        Intent mail = app.getNextStartedActivity().getParcelableExtra(Intent.EXTRA_INTENT);
        assertEquals(Intent.ACTION_SENDTO + " mailto shop@garronia.example",
                mail.getAction() + " " + mail.getData().getScheme() + " " + mail.getData().getSchemeSpecificPart());
        MenuTap.tap(menu, "Web");
        Intent website = app.getNextStartedActivity();
        assertEquals(WebsiteActivity.class.getName(), website.getComponent().getClassName());
        assertEquals("http://127.0.0.1:18080/website", website.getStringExtra("website_url"));
        assertEquals("Web", website.getStringExtra("layout_name"));
        MenuTap.tap(menu, "Browser");
        Intent browser = app.getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW + " http://www.garronia.example", browser.getAction() + " " + browser.getDataString());
        MenuTap.tap(menu, "Line");
        Intent line = app.getNextStartedActivity();
        // The Line value is expected to be appended to the Line profile URL.
        assertEquals(Intent.ACTION_VIEW + " http://line.me/ti/p/@garronia", line.getAction() + " " + line.getDataString());
    }

    @Test
    public void aMemberItemOpensTheMemberScreenUntilTheMemberLogsIn() throws Exception {
        server.reload();
        addFirstTab("Get points", 16, "", "GetPoint01");
        Activity menu = AppFlow.startApp();
        Application app = RuntimeEnvironment.getApplication();

        // Before login, the member-only item opens Member01 with the layout name "Member", the
        // same extra MemberSteps.openMember sends.
        MenuTap.tap(menu, "Get points");
        Intent member = shadowOf(app).getNextStartedActivity();
        assertEquals(Member01Activity.class.getName(), member.getComponent().getClassName());
        assertEquals("Member", member.getStringExtra("layout_name"));

        AppFlow.login(menu, "demo@example.com", "demo1234");
        MenuTap.tap(menu, "Get points");
        Intent getPoints = shadowOf(app).getNextStartedActivity();
        assertEquals(GetPoint01Activity.class.getName(), getPoints.getComponent().getClassName());
        assertEquals("Get points", getPoints.getStringExtra("layout_name"));
    }

    @Test
    public void theBuildersBadgeLinksToItsSiteUnlessTheShopIsWhiteLabel() throws Exception {
        server.reload();
        View badge = AppFlow.startApp().findViewById(R.id.viewWhiteLabel);
        // With the data as reloaded, the badge shows and opens the builder's site in a browser.
        assertEquals(View.VISIBLE, badge.getVisibility());
        badge.performClick();
        Intent site = shadowOf((Application) RuntimeEnvironment.getApplication()).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, site.getAction());
        assertEquals("http://www.appmaker.example", site.getDataString());

        // With is_white_label set to 1, a freshly started app hides the badge entirely.
        server.setShopValue("is_white_label", 1);
        assertEquals(View.GONE, AppFlow.startApp().findViewById(R.id.viewWhiteLabel).getVisibility());
    }
}
