/*
 * Runs the quotation variant of the shop against the test backend: with enable_quotation on, the
 * cart's button requests a quotation and checkout goes through attention contacts instead of
 * shipping addresses. setUp logs in the demo member after starting the app, so every test acts as
 * that member. addToList adds one product and checks that the button reads Add to list. The long
 * test follows a request from cart to contact to confirmation, then checks the stored quotation,
 * its PDF download, the history, the detail pager and a download that finishes after its screen is
 * destroyed.
 */
package com.garronia.shop;

import android.app.Activity;
import android.content.Intent;
import android.os.Looper;
import android.view.View;
import android.widget.EditText;
import android.widget.ExpandableListView;
import android.widget.ListView;
import android.widget.TextView;

import com.garronia.AppFlow;
import com.garronia.BackendTest;
import com.garronia.app30f680c63faeca6a0752efc356bd758bd830e164.R;
import com.garronia.application.MyApplication;
import com.garronia.module.member.Member01Activity;
import com.garronia.module.product_feed.AddNewAttentionActivity;
import com.garronia.module.product_feed.ConfirmRequestQuotationActivity;
import com.garronia.module.product_feed.Detail01Activity;
import com.garronia.module.product_feed.ProductCartActivity;
import com.garronia.module.product_feed.QuotationAttentionListActivity;
import com.garronia.module.product_feed.QuotationHistoryActivity;
import com.garronia.module.product_feed.QuotationSuccessActivity;
import com.garronia.module.quotation.fragment.QuotationDetailPagingActivity;
import com.garronia.stub.StubServer;
import com.garronia.stub.Data;
import com.google.gson.JsonObject;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowMediaPlayer;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.time.Duration;
import java.util.concurrent.CountDownLatch;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/** A cart in quotation mode, attention contacts, the request, its history, detail and PDF. */
@RunWith(RobolectricTestRunner.class)
public class QuotationTest extends BackendTest {
    private Activity menu;

    @Before
    public void setUp() throws Exception {
        server.reload();
        // Quotation mode on changes the cart's button and the checkout path.
        server.setShopValue("enable_quotation", 1);
        ShadowMediaPlayer.setMediaInfoProvider(source -> new ShadowMediaPlayer.MediaInfo());
        Shop.newProcess();
        menu = AppFlow.startApp();
        // Every test here acts as this member.
        AppFlow.login(menu, "demo@example.com", "demo1234");
    }

    /** Opens a product as a push notification does (ref_id) and taps "add to list". */
    private Detail01Activity addToList(String product) throws Exception {
        int loads = Shop.cartLoads(server);
        Detail01Activity detail = AppFlow.open(new Intent(menu, Detail01Activity.class).putExtra("ref_id", product));
        Shop.cartLoaded(server, loads);
        AppFlow.idleUntil(() -> detail.findViewById(R.id.btnAddToCart).hasOnClickListeners(), 10000);
        // The label shows the detail screen is in quotation mode.
        assertEquals("Add to list", ((TextView) detail.findViewById(R.id.btnAddToCart)).getText().toString());
        detail.findViewById(R.id.btnAddToCart).performClick();
        TextView count = detail.findViewById(R.id.lblTotalQuantity);
        AppFlow.idleUntil(() -> count.getText().toString().equals("1"), 10000);
        return detail;
    }

    @Test
    public void requestAQuotationForANewContactThenSeeItInTheHistory() throws Exception {
        Detail01Activity detail = addToList("product-1");
        Shop.find(detail, com.garronia.view.CartView.class, null).performClick();
        ProductCartActivity cart = Shop.next();
        ExpandableListView list = cart.findViewById(R.id.listView);
        AppFlow.idleUntil(() -> Shop.group(list, R.id.btnCheckout) >= 0, 10000);
        Shop.tapChild(list, 2, 1); // EMS
        TextView checkout = Shop.child(list, Shop.group(list, R.id.btnCheckout), 0).findViewById(R.id.btnCheckout);
        assertEquals(cart.getString(R.string.cart_request_quotation), checkout.getText().toString());
        // Method 2 is the EMS choice; the request is sent only after the global cart shows it.
        AppFlow.idleUntil(() -> MyApplication.cart.shippingMethod == 2, 10000);
        checkout.performClick();
        Shop.yes();
        QuotationAttentionListActivity attentions = Shop.next();
        ExpandableListView rows = attentions.findViewById(R.id.listView);
        AppFlow.idleUntil(() -> Shop.group(rows, R.id.btnNewAddress) >= 0, 10000);
        Shop.child(rows, Shop.group(rows, R.id.btnNewAddress), 0).findViewById(R.id.btnNewAddress).performClick();
        AddNewAttentionActivity form = Shop.next();
        ((EditText) form.findViewById(R.id.txtName)).setText("Garronia Trading");
        ((EditText) form.findViewById(R.id.txtTaxID)).setText("0105500000002");
        ((EditText) form.findViewById(R.id.txtShippingAddress)).setText("7 Rama IV Rd, Bangkok");
        form.saveAction(null);
        Shop.yes();
        QuotationAttentionListActivity again = Shop.next();
        ExpandableListView rows2 = again.findViewById(R.id.listView);
        // The existing contact plus the new one; child 1 is the new contact, chosen next.
        AppFlow.idleUntil(() -> rows2.getExpandableListAdapter().getChildrenCount(0) == 2, 10000);
        Shop.tapChild(rows2, 0, 1);
        Shop.yes();
        ConfirmRequestQuotationActivity confirm = Shop.next();
        ((EditText) confirm.findViewById(R.id.txtName)).setText("Mugs for the office");
        confirm.requestQuotationAction(null);
        Shop.yes();
        QuotationSuccessActivity success = Shop.next();
        // The server's first quotation carries the chosen contact and the name typed on the
        // confirm screen.
        JsonObject q = Data.objects(server.data.arr("quotations")).get(0);
        assertEquals("Garronia Trading", Data.s(q, "attention_name"));
        assertEquals("Mugs for the office", Data.s(q, "name"));
        // the PDF: downloaded from the stand-in, then opened
        success.findViewById(R.id.btnDownload).performClick();
        // The longer wait covers fetching the PDF before the viewer intent starts.
        Intent view = AppFlow.awaitNextActivity(15000);
        assertEquals("application/pdf", view.getType());
        assertEquals("content", view.getData().getScheme()); // through the app's FileProvider
        // The file is saved under the app's storage path, named after the quotation number.
        File pdf = new File(((MyApplication) success.getApplication()).storagePath, "QT00001.pdf");
        // The file's header bytes are checked; ISO-8859-1 maps each byte to one char.
        assertTrue(new String(Files.readAllBytes(pdf.toPath()), StandardCharsets.ISO_8859_1).startsWith("%PDF-1.4"));
        // the history, then the detail
        success.findViewById(R.id.btnQuotationList).performClick();
        QuotationHistoryActivity history = Shop.next();
        ListView quotations = history.findViewById(R.id.listView);
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1)); // it loads 700 ms after it opens
        AppFlow.idleUntil(() -> quotations.getCount() == 1, 10000);
        assertTrue(Shop.texts(history), Shop.texts(history).contains("Mugs for the office"));
        // Deleted so the later length check passes only after the detail's own download.
        assertTrue(pdf.delete()); // the detail offers its own download
        Shop.tap(quotations, 0);
        // The detail screen is built by hand with a controller so the test can pause, stop and
        // destroy it.
        ActivityController<QuotationDetailPagingActivity> detailScreen =
                Robolectric.buildActivity(QuotationDetailPagingActivity.class, AppFlow.awaitNextActivity(10000)).setup();
        Activity detailPager = detailScreen.get();
        AppFlow.idleUntil(() -> Shop.texts(detailPager).contains("Red mug"), 10000);
        assertTrue(Shop.texts(detailPager), Shop.texts(detailPager).contains("THB300.00")); // 200 + 100 by EMS
        // the detail's own download, with the screen closed before the PDF arrives
        CountDownLatch held = new CountDownLatch(1);
        StubServer.Raw report = server.raws.get("/report/quotation.jsp");
        // Wraps the original handler: it waits on the latch, then serves the PDF as before; an
        // interrupt becomes an IOException.
        server.raws.put("/report/quotation.jsp", r -> {
            try {
                held.await();
            } catch (InterruptedException e) {
                throw new java.io.IOException(e);
            }
            report.handle(r);
        });
        try {
            detailPager.findViewById(R.id.btnDownload).performClick();
            detailScreen.pause().stop().destroy();
        } finally {
            held.countDown();
            server.raws.put("/report/quotation.jsp", report);
        }
        // The file is written even though the screen that asked for it is gone.
        AppFlow.idleUntil(() -> pdf.length() > 0, 10000);
        // Gives the download's completion time to post to the main looper before it is idled; an
        // exception in that callback would fail the test here.
        Thread.sleep(500);
        shadowOf(Looper.getMainLooper()).idle(); // the download's end reaches no closed screen
    }

    @Test
    public void theMemberScreenOpensTheQuotationHistory() throws Exception {
        Member01Activity member = AppFlow.open(new Intent(menu, Member01Activity.class).putExtra("layout_name", "Member"));
        String label = member.getString(R.string.my_quotations);
        ListView rows = Shop.find(member, ListView.class, null);
        for (int i = 0; i < rows.getCount(); i++) { // the row may lie below the screen
            // getView builds each row off screen to read its label; a click on the matching row
            // opens the history.
            View row = rows.getAdapter().getView(i, null, rows);
            if (AppFlow.visibleTexts(row).contains(label)) rows.performItemClick(row, i, 0);
        }
        assertTrue(Shop.next() instanceof QuotationHistoryActivity);
    }

    @Test
    public void theContactListFiltersByNameAndDeletesAContact() throws Exception {
        addToList("product-1");
        QuotationAttentionListActivity attentions = AppFlow.open(new Intent(menu, QuotationAttentionListActivity.class));
        ExpandableListView rows = attentions.findViewById(R.id.listView);
        AppFlow.idleUntil(() -> rows.getExpandableListAdapter().getGroupCount() == 2, 10000);
        ((EditText) attentions.findViewById(R.id.txtSearch)).setText("nobody");
        // Typing filters at once: no contact matches nobody, and one matches Demo.
        assertEquals(0, rows.getExpandableListAdapter().getChildrenCount(0));
        ((EditText) attentions.findViewById(R.id.txtSearch)).setText("Demo");
        assertEquals(1, rows.getExpandableListAdapter().getChildrenCount(0));
        Shop.child(rows, 0, 0).findViewById(R.id.imgDelete).performClick();
        Shop.yes();
        // Deleting the only contact empties the server's attentions array.
        AppFlow.idleUntil(() -> server.data.arr("attentions").size() == 0, 10000);
    }

    @Test
    public void aContactWithoutANameIsRefused() throws Exception {
        AddNewAttentionActivity form = AppFlow.open(new Intent(menu, AddNewAttentionActivity.class));
        ((EditText) form.findViewById(R.id.txtShippingAddress)).setText("7 Rama IV Rd, Bangkok");
        form.saveAction(null);
        assertEquals(form.getString(R.string.error_enter_all_required_field), Shop.dialogText());
        // The server still holds only the one contact from its base data.
        assertEquals(1, server.data.arr("attentions").size());
    }
}
