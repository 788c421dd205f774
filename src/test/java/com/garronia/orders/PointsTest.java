/*
 * Tests the points features against the backend that BackendTest provides: getting points by
 * scanning a shop QR code, opening point items by category and redeeming them, and the history
 * afterwards. Each test reloads the server, grants the camera, and then starts as a guest or as
 * the demo member through begin. The helpers next and tapRow wait for the next started Intent,
 * check its class, open that screen and store the Intent in opened. answer consumes one dialog at
 * a time, and balance reads the stored point value so the asserts check what the backend kept. A
 * fresh member starts at 120 points, which the asserts build on.
 */
package com.garronia.orders;

import android.Manifest;
import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Looper;
import android.view.View;
import android.widget.AbsListView;

import com.garronia.AppFlow;
import com.garronia.BackendTest;
import com.garronia.app.R;
import com.garronia.module.member.Member01Activity;
import com.garronia.module.moremenu.MoreMenu01Activity;
import com.garronia.module.point.Detail01Activity;
import com.garronia.module.point.GetPoint01Activity;
import com.garronia.module.point.Point01Activity;
import com.garronia.module.point.Point02Activity;
import com.garronia.module.point.PointHistoryActivity;
import com.garronia.module.point.fragment.DetailPagingActivity;
import com.garronia.module.point_category.PointCategory01Activity;
import com.garronia.module.point_category.PointCategory02Activity;
import com.garronia.module.point_category.PointCategory03Activity;
import com.garronia.single_theme.BarcodeReaderActivity;
import com.garronia.stub.Data;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowAlertDialog;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/** Get points by scanning, point items by category, redeem (plain or with the shop's scanned code), history. */
@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "w360dp-h1200dp")
public class PointsTest extends BackendTest {
    /**
     * The first screen from AppFlow.startApp; the helpers use it as the Context for the Intents
     * they build.
     */
    private Activity menu;
    /**
     * The Intent that next matched most recently, kept so tests can read its extras or hand it
     * back in receiveResult.
     */
    private Intent opened;

    @Before
    public void reset() throws Exception {
        // Reloading gives every test the same starting data, including the member's 120 points.
        server.reload();
        // Granted before any scanner screen opens, so those screens can start their camera view,
        // which Scan needs.
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.CAMERA);
    }

    private void begin(boolean member) throws Exception {
        menu = AppFlow.startApp();
        // With member false the app stays a guest, which changes where item 7 of the More menu
        // leads.
        if (member) AppFlow.login(menu, "demo@example.com", "demo1234");
    }

    /** Taps an item of the More menu (the "More" tab, MoreMenu01) and opens what it starts. */
    private <T extends Activity> T fromMoreMenu(int item, Class<T> expected) throws Exception {
        // The More menu is opened with empty layout code and param. The item index picks the
        // entry: in these tests, 6 opens point categories, 7 gets points, and 7 sends a guest to
        // the member screen.
        MoreMenu01Activity more = AppFlow.open(new Intent(menu, MoreMenu01Activity.class)
                .putExtra("layout_code", "").putExtra("layout_name", "More").putExtra("layout_param", ""));
        shadowOf((AbsListView) more.findViewById(R.id.gridView)).performItemClick(item);
        return next(expected);
    }

    /**
     * Waits up to 10000 ms for a started Intent and fails if none comes or its class is not the
     * expected one, then opens it and returns that screen.
     */
    private <T extends Activity> T next(Class<T> expected) throws Exception {
        opened = AppFlow.awaitNextActivity(10000);
        assertNotNull("nothing opened", opened);
        assertEquals(expected.getName(), opened.getComponent().getClassName());
        return AppFlow.open(opened);
    }

    private <T extends Activity> T tapRow(Activity screen, int id, int row, int rows, Class<T> expected) throws Exception {
        AbsListView list = screen.findViewById(id);
        // Clicks only after the adapter holds exactly rows entries, so the tap cannot land on a
        // list that is still loading. For example, categories have 1 row and the items of the
        // first category have 2.
        AppFlow.idleUntil(() -> list.getAdapter() != null && list.getAdapter().getCount() == rows, 10000);
        shadowOf(list).performItemClick(row);
        return next(expected);
    }

    private static String texts(Activity activity) {
        // Joins the texts visible in the whole window into one string, so checks like
        // contains("Point: 170") see every label at once.
        return AppFlow.visibleTexts(activity.getWindow().getDecorView()).toString();
    }

    private static int balance() {
        // Reads the stored record of user-1 rather than the screen, so each redeem or scan is
        // checked where it was saved.
        return Data.i(server.data.find("users", "user-1"), "point");
    }

    /** The latest dialog's message; presses its positive button. */
    private static String answer() throws Exception {
        // The message is read before reset. Reset clears the latest dialog, so the next call waits
        // for a new one instead of returning this one again. Idling after the click runs whatever
        // the OK button starts, such as opening the history. A dialog with no message gives "".
        AppFlow.idleUntil(() -> ShadowAlertDialog.getLatestAlertDialog() != null, 10000);
        AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
        CharSequence message = shadowOf(dialog).getMessage();
        ShadowAlertDialog.reset();
        dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        return message == null ? "" : message.toString();
    }

    /** The detail's redeem button, confirmed with Yes. */
    private static void redeem(Activity detail, View button) throws Exception {
        // Every redeem asks this confirmation first. answer presses Yes, which sends the request.
        button.performClick();
        assertEquals("Redeem points for this item?", answer());
    }

    @Test
    public void getPointsOpenedAsAGuestsTabShowsNoMember() throws Exception {
        begin(false);
        // Cleared so the scanner screen finds no member, and the name label must stay empty.
        com.garronia.modules.ModuleResolver.currentMember = null;
        GetPoint01Activity scanner = AppFlow.open(new Intent(menu, GetPoint01Activity.class).putExtra("layout_code", "")
                .putExtra("layout_name", "Get points").putExtra("layout_param", ""));
        assertEquals("", ((android.widget.TextView) scanner.findViewById(R.id.lblName)).getText().toString());
    }

    @Test
    public void getPointsByScanningTheShopCode() throws Exception {
        begin(true);
        GetPoint01Activity scanner = fromMoreMenu(7, GetPoint01Activity.class);
        // Waits for the header to show the member's starting 120 points before scanning.
        AppFlow.idleUntil(() -> texts(scanner).contains("Demo Member, Point: 120"), 10000);
        Scan.qrCode(scanner, "POINT50");
        assertEquals("You got 50 points", answer());
        // 120 + 50 = 170, checked on screen first and then in the store.
        AppFlow.idleUntil(() -> texts(scanner).contains("Point: 170"), 10000);
        assertEquals(170, balance());
        // Pressing OK on the points dialog opens the history, which lists the code and the +50.
        PointHistoryActivity history = next(PointHistoryActivity.class);
        AppFlow.idleUntil(() -> texts(history).contains("Code POINT50"), 10000);
        assertTrue(texts(history), texts(history).contains("+50 Point"));
    }

    @Test
    public void scannedCodesThatGiveNoPointsAreRefused() throws Exception {
        begin(true);
        GetPoint01Activity scanner = fromMoreMenu(7, GetPoint01Activity.class);
        Scan.qrCode(scanner, "NOPE");
        // A code that gives no points is refused and adds nothing.
        assertEquals("This code is not valid.", answer());
        Scan.qrCode(scanner, "POINT10");
        // 120 + 10 = 130.
        assertEquals("You got 10 points", answer());
        next(PointHistoryActivity.class);
        // The scanner is opened again from the menu, so the same code is tried in a fresh screen.
        GetPoint01Activity later = fromMoreMenu(7, GetPoint01Activity.class);
        Scan.qrCode(later, "POINT10");  // the used code once more, another time
        assertEquals("You have used this code already.", answer());
        // Only the first POINT10 counted: 120 + 10 = 130.
        assertEquals(130, balance());
    }

    @Test
    public void aGuestIsSentToTheMemberScreen() throws Exception {
        begin(false);
        // For a guest, the same menu item 7 opens the member screen instead of the scanner.
        fromMoreMenu(7, Member01Activity.class);
        assertEquals("Member", opened.getStringExtra("layout_name"));
    }

    @Test
    public void redeemAnItemFromItsCategoryThenTheHistoryShowsIt() throws Exception {
        begin(true);
        PointCategory01Activity categories = fromMoreMenu(6, PointCategory01Activity.class);
        Point01Activity items = tapRow(categories, R.id.gridView, 0, 1, Point01Activity.class);
        // Row 0 of the two items is the free mug, priced at 100 points.
        Detail01Activity detail = tapRow(items, R.id.listView, 0, 2, Detail01Activity.class);
        assertTrue(texts(detail), texts(detail).contains("Free mug, Expiry date: Dec 31, 2027, Point: 100"));
        redeem(detail, detail.findViewById(R.id.btnAction));
        AppFlow.idleUntil(() -> ShadowAlertDialog.getLatestAlertDialog() != null, 10000);
        answer(); // "redeemed" dialog, OK opens the history
        // 120 - 100 = 20.
        assertEquals(20, balance());

        PointHistoryActivity history = next(PointHistoryActivity.class);
        AppFlow.idleUntil(() -> texts(history).contains("Redeemed Free mug"), 10000);
        assertTrue(texts(history), texts(history).contains("-100 Point"));
        // Tapping the history row opens the redeemed item's detail again.
        Detail01Activity again = tapRow(history, R.id.listView, 0, 1, Detail01Activity.class);
        assertTrue(texts(again), texts(again).contains("Free mug"));
    }

    @Test
    public void aScanUseItemIsRedeemedWithTheShopsScannedCode() throws Exception {
        begin(true);
        PointCategory01Activity categories = fromMoreMenu(6, PointCategory01Activity.class);
        Point01Activity items = tapRow(categories, R.id.gridView, 0, 1, Point01Activity.class);
        // Row 1 is the item that is redeemed with the shop's code, so confirming opens the barcode
        // reader instead of redeeming at once.
        Detail01Activity detail = tapRow(items, R.id.listView, 1, 2, Detail01Activity.class);
        redeem(detail, detail.findViewById(R.id.btnAction));
        BarcodeReaderActivity reader = next(BarcodeReaderActivity.class);
        // Saved because receiveResult needs the very Intent that started the reader.
        Intent readerIntent = opened;
        Scan.qrCode(reader, "http://127.0.0.1:18080/redeem?redeem_code=1234"); // a URL is reduced to its redeem_code
        // The reader's result is passed back to the detail by hand, with the reader's own result
        // code and Intent, so the detail can send the redeem with the code 1234.
        shadowOf(detail).receiveResult(readerIntent, shadowOf(reader).getResultCode(), shadowOf(reader).getResultIntent());
        answer(); // "redeemed": OK opens the history
        assertEquals(PointHistoryActivity.class.getName(), AppFlow.awaitNextActivity(5000).getComponent().getClassName());
        // 120 - 50 = 70, so this item costs 50.
        assertEquals(70, balance());
    }

    @Test
    public void redeemingWithTooFewPointsIsRefused() throws Exception {
        // The balance is set under the data lock before the app starts, so the detail loads 60
        // points.
        synchronized (server.data) {
            server.data.find("users", "user-1").addProperty("point", 60);
        }
        begin(true);
        Detail01Activity detail = AppFlow.open(new Intent(menu, Detail01Activity.class)
                .putExtra("ref_id", "pointitem-1")); // as a point-item notification opens it
        AppFlow.idleUntil(() -> texts(detail).contains("Free mug"), 10000);
        redeem(detail, detail.findViewById(R.id.btnAction));
        assertEquals("You do not have enough points.", answer());
        // 60 is below the mug's 100, so the refusal leaves the balance at 60.
        assertEquals(60, balance());
    }

    @Test
    public void otherCategoryAndItemLayoutsAndPagingRedeemToo() throws Exception {
        // With detail paging on, tapping an item opens DetailPagingActivity instead of Detail01.
        server.setShopValue("use_detail_paging", 1);
        begin(true);
        // Both category layouts get the same layout code and category param, and each must open
        // Point02 with the coffee voucher listed.
        for (Class<? extends Activity> layout : new Class[]{PointCategory02Activity.class, PointCategory03Activity.class}) {
            Activity categories = AppFlow.open(new Intent(menu, layout).putExtra("layout_code", "Point02,Detail01")
                    .putExtra("layout_name", "Rewards").putExtra("layout_param", "{\"category\":\"pointcat-1\"}"));
            Point02Activity items = tapRow(categories, R.id.listView, 0, 1, Point02Activity.class);
            AppFlow.idleUntil(() -> texts(items).contains("Coffee voucher"), 10000);
        }
        Point01Activity items = AppFlow.open(new Intent(menu, Point01Activity.class).putExtra("layout_code", "Detail01")
                .putExtra("layout_name", "Rewards").putExtra("layout_param", "{\"category\":\"pointcat-1\"}"));
        DetailPagingActivity paging = tapRow(items, R.id.listView, 0, 2, DetailPagingActivity.class);
        AppFlow.idleUntil(() -> texts(paging).contains("Free mug"), 10000);
        View page = null;
        // The pager holds several item fragments, so the page showing the free mug is found by its
        // text. If none shows it, page stays null and the next line throws.
        for (android.support.v4.app.Fragment f : paging.getSupportFragmentManager().getFragments()) {
            if (f.getView() != null && AppFlow.visibleTexts(f.getView()).contains("Free mug")) page = f.getView();
        }
        redeem(paging, page.findViewById(R.id.btnAction));
        answer();
        assertEquals(PointHistoryActivity.class.getName(), AppFlow.awaitNextActivity(5000).getComponent().getClassName());
        // The same mug price as in the plain redeem: 120 - 100 = 20.
        assertEquals(20, balance());
    }
}
