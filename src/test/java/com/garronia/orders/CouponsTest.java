/*
 * Drives the coupon screens against the shared backend. Each test reloads the data and grants the
 * camera permission. Helpers open screens the way the app's own intents would. tapRow and next
 * leave the last started intent in opened, so the caller can copy it before handing a result back
 * with receiveResult. scanWith does the same with the barcode reader's result. The tests cover
 * receiving, using, refused use, paging mode, guest access and an ended login.
 */
package com.garronia.orders;

import android.Manifest;
import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Looper;
import android.view.View;
import android.widget.ListView;

import com.garronia.AppFlow;
import com.garronia.BackendTest;
import com.garronia.app.R;
import com.garronia.application.MyApplication;
import com.garronia.model.Coupon;
import com.garronia.model.db.LoginDao;
import com.garronia.module.coupon.Coupon05Activity;
import com.garronia.module.coupon.CouponDetailActivity;
import com.garronia.module.coupon.fragment.DetailPagingActivity;
import com.garronia.module.member.Member01Activity;
import com.garronia.modules.ModuleResolver;
import com.garronia.single_theme.BarcodeReaderActivity;
import com.garronia.stub.StubServer;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowDialog;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/** Coupon lists, detail, receive (by click or scan), use at the shop by its scanned code, my coupons. */
@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "w360dp-h1200dp")
public class CouponsTest extends BackendTest {
    /**
     * First screen of the app; used as the context for intents and for direct app calls.
     */
    private Activity menu;
    /**
     * Last intent opened by next(). Callers copy it right away because the next call overwrites
     * it.
     */
    private Intent opened;

    @Before
    public void reset() throws Exception {
        // Restores the backend data, so coupons received or used in one test are gone in the next.
        server.reload();
        // The barcode reader needs the camera, so every scan path starts with it granted.
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.CAMERA);
    }

    private void begin(boolean member) throws Exception {
        menu = AppFlow.startApp();
        // Logs in with the demo account; guests skip this.
        if (member) AppFlow.login(menu, "demo@example.com", "demo1234");
    }

    /** The Coupons menu item: layout code Coupon05. */
    private Coupon05Activity openCoupons(boolean myCoupons) throws Exception {
        // Builds the intent a menu item would send, with an empty layout code and parameter.
        Intent intent = new Intent(menu, Coupon05Activity.class).putExtra("layout_code", "")
                .putExtra("layout_name", myCoupons ? "Coupon" : "Coupons").putExtra("layout_param", "");
        if (myCoupons) intent.putExtra("default_mycoupon", true); // as Member01's "my coupon" sends it
        return AppFlow.open(intent);
    }

    private static String texts(Activity activity) {
        return AppFlow.visibleTexts(activity.getWindow().getDecorView()).toString();
    }

    /**
     * Waits until the list holds exactly the expected number of rows, so a list still loading is
     * never tapped.
     */
    private <T extends Activity> T tapRow(Activity screen, int row, int rows, Class<T> expected) throws Exception {
        ListView list = screen.findViewById(R.id.listView);
        AppFlow.idleUntil(() -> list.getAdapter().getCount() == rows, 10000);
        shadowOf(list).performItemClick(row);
        return next(expected);
    }

    private <T extends Activity> T next(Class<T> expected) throws Exception {
        // Waits up to 10 s for the app to start something, and keeps that intent in opened.
        opened = AppFlow.awaitNextActivity(10000);
        assertNotNull("nothing opened", opened);
        assertEquals(expected.getName(), opened.getComponent().getClassName());
        // Opens the screen for real, so the caller gets a live activity of the expected class.
        return AppFlow.open(opened);
    }

    /** Taps the coupon's button, which opens the barcode reader, and scans a code with it. */
    private void scanWith(Activity detail, String code) throws Exception {
        scanWith(detail, detail.findViewById(R.id.btnUseCoupon), code);
    }

    private void scanWith(Activity detail, View button, String code) throws Exception {
        button.performClick();
        BarcodeReaderActivity reader = next(BarcodeReaderActivity.class);
        // Saved here because receiveResult needs the intent the detail used to start the reader.
        Intent readerIntent = opened;
        Scan.qrCode(reader, code);
        // The reader must finish once it has a code, or no result would exist to pass on.
        assertTrue(reader.isFinishing());
        // Passes the reader's result code and data back to the detail's result handling.
        shadowOf(detail).receiveResult(readerIntent, shadowOf(reader).getResultCode(), shadowOf(reader).getResultIntent());
    }

    private static String latestMessage() throws Exception {
        // Waits up to 10 s for any alert to appear.
        AppFlow.idleUntil(() -> ShadowAlertDialog.getLatestAlertDialog() != null, 10000);
        AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
        String message = shadowOf(dialog).getMessage().toString();
        dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        // Clears the latest alert, so the next call waits for a new dialog and does not return
        // this one again.
        ShadowAlertDialog.reset();
        return message;
    }

    @Test
    public void receiveACouponSeeItUnderMyCouponsAndUseIt() throws Exception {
        begin(true);
        Coupon05Activity coupons = openCoupons(false);
        // Row 0 of the 2 coupons on the list.
        CouponDetailActivity detail = tapRow(coupons, 0, 2, CouponDetailActivity.class);
        Intent detailIntent = opened;
        assertTrue(texts(detail), texts(detail).contains("10% off"));
        detail.findViewById(R.id.btnUseCoupon).performClick(); // "Get coupon"
        // The detail finishes after receiving the coupon; its result is then handed back to the
        // list.
        AppFlow.idleUntil(detail::isFinishing, 10000);
        shadowOf(coupons).receiveResult(detailIntent, shadowOf(detail).getResultCode(), shadowOf(detail).getResultIntent());
        // The list shows its result area after a coupon has been received.
        assertEquals(View.VISIBLE, coupons.findViewById(R.id.couponResultContainer).getVisibility());

        coupons.findViewById(R.id.menuMyCoupon).performClick();
        // My coupons holds only the coupon just received.
        CouponDetailActivity mine = tapRow(coupons, 0, 1, CouponDetailActivity.class);
        Intent mineIntent = opened;
        // The detail is told it shows one of the member's own coupons, which makes the button a
        // use action.
        assertTrue(mineIntent.getBooleanExtra("is_my_coupon", false));
        scanWith(mine, "1234"); // the shop's redeem code at the counter
        AppFlow.idleUntil(() -> texts(mine).contains("Transaction code: TX000001"), 10000);
        assertEquals(Activity.RESULT_OK, shadowOf(mine).getResultCode());
        // After use, the value date label must be filled.
        assertTrue(texts(mine), ((android.widget.TextView) mine.findViewById(R.id.lblValueDate)).length() > 0);

        // Back on the list, RESULT_OK makes it reload. It still has one row, now marked as used.
        shadowOf(coupons).receiveResult(mineIntent, Activity.RESULT_OK, null);
        ListView list = coupons.findViewById(R.id.listView);
        AppFlow.idleUntil(() -> list.getAdapter().getCount() == 1 && texts(coupons).contains("Used date"), 10000);
        assertTrue(texts(coupons), texts(coupons).contains("10% off"));
    }

    @Test
    public void usingACouponTwiceOrAfterItsEndDateIsRefused() throws Exception {
        begin(true);
        // Receives TEN and opens it from My coupons.
        CouponDetailActivity first = openMyCoupon("TEN");
        // The starting intent is kept so the same row can be opened again after it is used.
        Intent stale = first.getIntent();
        scanWith(first, "1234");
        AppFlow.idleUntil(() -> texts(first).contains("Transaction code"), 10000);

        // A copy of the old intent shows data from before the use, so only the backend can refuse
        // the second scan.
        CouponDetailActivity again = AppFlow.open(new Intent(stale)); // the same row, used already
        scanWith(again, "1234");
        assertEquals("This coupon has been used already.", latestMessage());

        CouponDetailActivity coffee = openMyCoupon("COFFEE");
        // Holds the data object's lock while editing, so the edit does not mix with other code
        // that locks the same object.
        synchronized (server.data) {
            // The end date is changed after the detail has opened, so only the scan request meets
            // it.
            server.data.find("coupons", "coupon-2").addProperty("date_use_expire", "2020-01-31");
        }
        scanWith(coffee, "1234");
        assertEquals("This coupon is not valid today.", latestMessage());
        // A refused use leaves the result area hidden.
        assertEquals(View.GONE, coffee.findViewById(R.id.resultContainer).getVisibility());
    }

    /** Receives a coupon through the app's call and opens it from My coupons. */
    private CouponDetailActivity openMyCoupon(String code) throws Exception {
        // The callback stores the coupon or the error, whichever arrives, and the wait below ends
        // on either.
        final Object[] got = new Object[1];
        Coupon.receiveCoupon(menu, code, "t", (c, e) -> got[0] = e == null ? c : e);
        AppFlow.idleUntil(() -> got[0] != null, 10000);
        // An error fails here, and its text goes into the assertion message.
        assertTrue(String.valueOf(got[0]), got[0] instanceof Coupon);
        Coupon05Activity mine = openCoupons(true);
        ListView list = mine.findViewById(R.id.listView);
        AppFlow.idleUntil(() -> list.getAdapter().getCount() > 0, 10000);
        // Picks row 0 if that row is the wanted code, and row 1 otherwise, so it relies on the
        // wanted coupon being one of the first two.
        int row = ((Coupon) list.getAdapter().getItem(0)).code.equals(code) ? 0 : 1;
        return tapRow(mine, row, list.getAdapter().getCount(), CouponDetailActivity.class);
    }

    @Test
    public void inPagingModeACouponIsReceivedByScanningItsCode() throws Exception {
        // Set before the app starts, so tapping a row opens the paging detail.
        server.setShopValue("use_detail_paging", 1);
        begin(true);
        Coupon05Activity coupons = openCoupons(false);
        // Row 1 of 2 is the coffee coupon.
        DetailPagingActivity paging = tapRow(coupons, 1, 2, DetailPagingActivity.class);
        AppFlow.idleUntil(() -> texts(paging).contains("Free coffee"), 10000);
        View page = null;
        // The pager may hold more than one page, so the page showing the coffee coupon is found by
        // its visible text.
        for (android.support.v4.app.Fragment f : paging.getSupportFragmentManager().getFragments()) {
            if (f.getView() != null && AppFlow.visibleTexts(f.getView()).contains("Free coffee")) page = f.getView();
        }
        assertTrue(AppFlow.visibleTexts(page).toString(), AppFlow.visibleTexts(page).contains("Scan to get coupon"));
        // The button is taken from that page, because other pages have buttons with the same id.
        scanWith(paging, page.findViewById(R.id.btnUseCoupon), "TEN");   // another coupon's code
        assertEquals("The coupon code does not match", latestMessage());
        scanWith(paging, page.findViewById(R.id.btnUseCoupon), "COFFEE");
        AppFlow.idleUntil(paging::isFinishing, 10000);
        // The test expects result code 1000 once the coupon has been received.
        assertEquals(1000, shadowOf(paging).getResultCode());
        assertEquals("Free coffee", ((Coupon) shadowOf(paging).getResultIntent().getParcelableExtra("coupon")).name);
    }

    @Test
    public void inPagingModeALongPressBeforeTheImageArrivesSavesNothing() throws Exception {
        server.setShopValue("use_detail_paging", 1);
        begin(false);
        // Taking the image route out of the server means the image request gets no answer while
        // the test runs.
        StubServer.Raw images = server.raws.remove("/images/"); // the coupon's image never comes
        try {
            DetailPagingActivity paging = tapRow(openCoupons(false), 1, 2, DetailPagingActivity.class);
            AppFlow.idleUntil(() -> texts(paging).contains("Free coffee"), 10000);
            View image = paging.findViewById(R.id.imgItem);
            image.performLongClick();
            AlertDialog ask = ShadowAlertDialog.getLatestAlertDialog();
            ask.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
            // The pause gives any background save work time to post to the main thread before the
            // looper is run.
            Thread.sleep(500);
            shadowOf(Looper.getMainLooper()).idle();
            // The confirm dialog is still the latest one, so no progress dialog was left open.
            assertEquals(ask, ShadowDialog.getLatestDialog()); // no "saving" spinner left turning
        } finally {
            // Put back even when an assertion fails, so the route table is whole again afterwards.
            server.raws.put("/images/", images);
        }
    }

    @Test
    public void aGuestIsAskedToLogIn() throws Exception {
        begin(false);
        Coupon05Activity coupons = openCoupons(false);
        // Guests do not get the member menu bar.
        assertEquals(View.GONE, coupons.findViewById(R.id.viewMenu).getVisibility());
        // The action needs no view, so null is passed.
        coupons.getCouponAction(null);
        assertEquals(Member01Activity.class.getName(), AppFlow.awaitNextActivity(5000).getComponent().getClassName());

        CouponDetailActivity detail = AppFlow.open(new Intent(menu, CouponDetailActivity.class)
                .putExtra("ref_id", "coupon-1")); // as a coupon notification opens it
        AppFlow.idleUntil(() -> texts(detail).contains("10% off"), 10000);
        detail.findViewById(R.id.btnUseCoupon).performClick();
        assertEquals("Please log in as a member", latestMessage());
        assertEquals(Member01Activity.class.getName(), AppFlow.awaitNextActivity(5000).getComponent().getClassName());
    }

    @Test
    public void anEndedLoginAnsweredWith3500ClearsTheStoredLogin() throws Exception {
        begin(true);
        int shop = MyApplication.getInstance().shopId;
        // A stored login must exist first; otherwise the null checks below would prove nothing.
        assertNotNull(LoginDao.loadLogin(menu, shop));
        // Removing every session makes the next request that uses a session fail as expired.
        server.sessions.clear(); // the backend ends the session
        openCoupons(true);
        assertEquals("Your login has expired", latestMessage());
        // Both the member in memory and the stored login are gone.
        assertNull(ModuleResolver.currentMember);
        assertNull(LoginDao.loadLogin(menu, shop));
        // Runs whatever the expired-login handling left queued on the main thread, so it does not
        // spill into the next test.
        shadowOf(Looper.getMainLooper()).idle();
    }
}
