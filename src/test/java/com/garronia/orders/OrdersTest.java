/*
 * Drives the order screens against the shared backend, after a reload and a login before each
 * test. Orders are made through the app's own cart calls, and the detail screen is opened with the
 * extras the history screen sends. Tests press buttons, pass results back with receiveResult, and
 * check both the screens' visible text and the backend's stored order status and stock. External
 * payment pages are fetched over HTTP here and their redirect handed to the WebView client, just
 * as a page load would.
 */
package com.garronia.orders;

import android.Manifest;
import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Bitmap;
import android.net.Uri;
import android.os.Looper;
import android.view.View;
import android.webkit.WebView;
import android.widget.EditText;
import android.widget.ListView;

import com.garronia.AppFlow;
import com.garronia.BackendTest;
import com.garronia.app.R;
import com.garronia.application.MyApplication;
import com.garronia.model.Cart;
import com.garronia.model.Order;
import com.garronia.module.order.BankListActivity;
import com.garronia.module.order.HowToPaymentActivity;
import com.garronia.module.order.OrderHistoryActivity;
import com.garronia.module.order.OrderPaymentActivity;
import com.garronia.module.order.OrderPaymentIBOmiseActivity;
import com.garronia.module.order.OrderPaymentMethodActivity;
import com.garronia.module.order.OrderPaypalPaymentActivity;
import com.garronia.module.order.ReorderItemCheckActivity;
import com.garronia.module.order.fragment.DetailPagingActivity;
import com.garronia.module.product_feed.ProductCartActivity;
import com.garronia.stub.Data;
import com.google.gson.JsonObject;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import java.io.File;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Scanner;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/** Order history and detail, bank transfer confirmation, cancel, payment stand-ins, reorder. */
@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "w360dp-h1600dp")
public class OrdersTest extends BackendTest {
    /**
     * First screen of the app; context for intents and for the cart calls.
     */
    private Activity menu;
    /**
     * Last intent opened by clickAndOpen. Callers copy it when they later hand a result back.
     */
    private Intent opened;

    @Before
    public void reset() throws Exception {
        // Restores the backend data, so orders, stock and statuses start the same in every test.
        server.reload();
    }

    private void begin() throws Exception {
        menu = AppFlow.startApp();
        // Every order test needs a member, so every test logs in.
        AppFlow.login(menu, "demo@example.com", "demo1234");
    }

    /** Makes an order through the app's cart calls: products (uuid, quantity), POST shipping, address-1. */
    private Order orderThroughCart(Object... lines) throws Exception {
        // Holds the result of the call in progress: the cart or order on success, or the error.
        final Object[] done = new Object[1];
        Cart.CartCallback next = (c, items, s, sc, m, p, e) -> done[0] = e == null ? c : e;
        // Takes uuid and quantity pairs: ("product-1", 2, "product-2", 5) makes two addToCart
        // calls. Each value must have the right type, or the cast fails.
        for (int i = 0; i < lines.length; i += 2) {
            // Cleared before each call, so the wait ends on this call's answer and not the
            // previous one.
            done[0] = null;
            Cart.addToCart(menu, "", (String) lines[i], (Integer) lines[i + 1], "t", next);
            AppFlow.idleUntil(() -> done[0] != null, 10000);
        }
        done[0] = null;
        Cart.selectShippingMethod(menu, "POST", "t", next);
        AppFlow.idleUntil(() -> done[0] != null, 10000);
        done[0] = null;
        // Confirms the order to address-1 once the shipping method is set, because the order is
        // built from the cart as it now stands.
        Cart.confirmOrder(menu, "address-1", "", "t", (o, e) -> done[0] = e == null ? o : e);
        AppFlow.idleUntil(() -> done[0] != null, 10000);
        // An error result fails here, and its text goes into the assertion message.
        assertTrue(String.valueOf(done[0]), done[0] instanceof Order);
        return (Order) done[0];
    }

    /** Opens the order's detail with the extras OrderHistoryActivity sends, once its items are shown. */
    private DetailPagingActivity openDetail(Order order) throws Exception {
        ArrayList<Order> orders = new ArrayList<>();
        orders.add(order);
        DetailPagingActivity detail = AppFlow.open(new Intent(menu, DetailPagingActivity.class)
                .putParcelableArrayListExtra("orders", orders).putExtra("current_index", 0));
        // Waits for the items section, so the detail's buttons and texts are loaded before the
        // caller uses them.
        AppFlow.idleUntil(() -> texts(detail).contains("Order items"), 10000);
        return detail;
    }

    private static String texts(Activity activity) {
        return AppFlow.visibleTexts(activity.getWindow().getDecorView()).toString();
    }

    private static int status(Order order) {
        // Reads the status from the backend's stored order, not from the screen.
        return Data.i(server.data.find("orders", order.uuid), "status");
    }

    private static void clickDialogButton(int which) {
        // Runs pending main-thread work first, so a dialog still being built is shown before it is
        // looked up.
        shadowOf(Looper.getMainLooper()).idle();
        AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
        assertNotNull("no dialog", dialog);
        dialog.getButton(which).performClick();
        // Runs the work the button started, so its effects can be checked right after.
        shadowOf(Looper.getMainLooper()).idle();
    }

    /** Clicks a button and opens the activity the app starts for it. */
    private <T extends Activity> T clickAndOpen(View button, Class<T> expected) throws Exception {
        button.performClick();
        opened = AppFlow.awaitNextActivity(10000);
        assertNotNull("nothing opened", opened);
        assertEquals(expected.getName(), opened.getComponent().getClassName());
        return AppFlow.open(opened);
    }

    @Test
    public void orderMadeThroughTheCartShowsInHistoryAndDetail() throws Exception {
        begin();
        orderThroughCart("product-2", 2);
        OrderHistoryActivity history = AppFlow.open(new Intent(menu, OrderHistoryActivity.class));
        ListView list = history.findViewById(R.id.listView);
        // The history holds the order from the data plus the new one.
        AppFlow.idleUntil(() -> list.getAdapter().getCount() == 2, 10000);
        // 2 mugs at THB250.00 make THB500.00, and Post shipping of THB50 brings the total to
        // THB550.00.
        assertTrue(texts(history), texts(history).contains("Order no.: 000002, Status: Unpaid, THB550.00"));

        shadowOf(list).performItemClick(0);
        Intent next = AppFlow.awaitNextActivity(5000);
        assertEquals(DetailPagingActivity.class.getName(), next.getComponent().getClassName());
        DetailPagingActivity detail = AppFlow.open(next);
        AppFlow.idleUntil(() -> texts(detail).contains("Blue mug"), 10000);
        String shown = texts(detail);
        assertTrue(shown, shown.contains("Order no.: 000002, Status: Unpaid"));
        assertTrue(shown, shown.contains("Blue mug, THB250.00, 2, THB500.00, Shipping, Post, THB50"));
        assertTrue(shown, shown.contains("Net price, THB550.00"));
    }

    @Test
    public void confirmingABankTransferPutsTheOrderUnderReviewAndCancellingThePaymentUndoesIt() throws Exception {
        begin();
        Order order = orderThroughCart("product-2", 2);
        DetailPagingActivity detail = openDetail(order);
        View confirm = detail.findViewById(R.id.btnConfirm);
        OrderPaymentActivity payment = clickAndOpen(confirm, OrderPaymentActivity.class);
        Intent paymentIntent = opened;

        // Refused before any request: an empty form must not reach the backend.
        payment.confirmPaymentAction(null);  // nothing typed yet: refused on the device
        assertTrue(ShadowAlertDialog.getLatestAlertDialog().isShowing());
        // The dismissed alert stays the latest one, which is why the wait below also checks
        // isShowing.
        ShadowAlertDialog.getLatestAlertDialog().dismiss();

        ((EditText) payment.findViewById(R.id.txtMoney)).setText("550");
        payment.selectBankAction(null);
        Intent bankIntent = AppFlow.awaitNextActivity(5000);
        // The bank list is opened for picking an account, not only for reading.
        assertTrue(bankIntent.getBooleanExtra("selectable", false));
        BankListActivity banks = AppFlow.open(bankIntent);
        ListView bankList = banks.findViewById(R.id.listView);
        AppFlow.idleUntil(() -> bankList.getAdapter().getCount() == 1, 10000);
        shadowOf(bankList).performItemClick(0);
        assertTrue(banks.isFinishing());
        // The chosen bank's result is passed back to the payment form.
        shadowOf(payment).receiveResult(bankIntent, Activity.RESULT_OK, shadowOf(banks).getResultIntent());

        payment.selectDateTimeAction(null);
        Dialog dateTime = ShadowDialog.getLatestDialog();
        // Accepting the picker's preset date and time is enough to fill the field.
        dateTime.findViewById(R.id.btnOK).performClick();
        assertTrue(texts(payment), texts(payment).contains("Acc. no.: 123-4-56789-0"));

        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.CAMERA);
        payment.attachImageAction(null);  // the slip photo, picked from the gallery
        Intent picker = AppFlow.awaitNextActivity(5000);
        assertEquals(Intent.ACTION_CHOOSER, picker.getAction());
        File slip = new File(RuntimeEnvironment.getApplication().getCacheDir(), "slip.png");
        // A blank 60 × 80 PNG in the cache folder is the picked slip; its file URI comes back as
        // the chooser's result.
        try (FileOutputStream out = new FileOutputStream(slip)) {
            Bitmap.createBitmap(60, 80, Bitmap.Config.ARGB_8888).compress(Bitmap.CompressFormat.PNG, 100, out);
        }
        shadowOf(payment).receiveResult(picker, Activity.RESULT_OK, new Intent().setData(Uri.fromFile(slip)));
        assertEquals(View.VISIBLE, payment.findViewById(R.id.layoutAttached).getVisibility());

        payment.confirmPaymentAction(null);
        AppFlow.idleUntil(() -> ShadowAlertDialog.getLatestAlertDialog() != null
                && ShadowAlertDialog.getLatestAlertDialog().isShowing(), 10000);
        clickDialogButton(DialogInterface.BUTTON_POSITIVE);
        assertEquals(Activity.RESULT_OK, shadowOf(payment).getResultCode());
        // Confirming the transfer leaves the stored order at status 3.
        assertEquals(3, status(order));
        JsonObject sent = server.data.find("orders", order.uuid).getAsJsonObject("payment");
        assertEquals("550", Data.s(sent, "transferring_money"));
        // The backend recorded both the typed amount and that a slip was sent.
        assertTrue(sent.get("has_slip").getAsBoolean());

        // back on the detail: it reloads the order and offers to cancel the payment
        shadowOf(detail).receiveResult(paymentIntent, Activity.RESULT_OK, null);
        AppFlow.idleUntil(() -> texts(detail).contains("Status: Reviewing payment"), 10000);
        detail.findViewById(R.id.btnCancelPayment).performClick();
        clickDialogButton(DialogInterface.BUTTON_POSITIVE);
        AppFlow.idleUntil(() -> texts(detail).contains("Status: Unpaid"), 10000);
        // Cancelling the payment puts the stored status back to 1.
        assertEquals(1, status(order));
    }

    @Test
    public void cancellingAnUnpaidOrderCancelsItAndPutsTheStockBack() throws Exception {
        begin();
        Order order = orderThroughCart("product-2", 2);
        DetailPagingActivity detail = openDetail(order);
        detail.findViewById(R.id.btnCancel).performClick();
        // "No" leaves the order and its status unchanged.
        clickDialogButton(DialogInterface.BUTTON_NEGATIVE); // "No" keeps it
        assertEquals(1, status(order));
        detail.findViewById(R.id.btnCancel).performClick();
        clickDialogButton(DialogInterface.BUTTON_POSITIVE);
        AppFlow.idleUntil(() -> texts(detail).contains("Status: Cancelled"), 10000);
        assertEquals(6, status(order));
        // The backend's stock for product-2 is 5 again after the 2 ordered mugs are returned.
        assertEquals(5, Data.i(server.data.find("products", "product-2"), "stock"));
        // The comma lets "Cancelled" in the status pass, while a "Cancel" button text followed by
        // another text would fail.
        assertTrue(texts(detail), !texts(detail).contains("Cancel,") && !texts(detail).contains("Confirm"));
    }

    @Test
    public void cardAndPaypalStandInsLeaveTheOrderUnpaid() throws Exception {
        // Both payment flags are set before the app starts, so the methods list includes these
        // options.
        server.setShopValue("omise_enable", 1);
        server.setShopValue("paypal_enable", 1);
        begin();
        Order order = orderThroughCart("product-2", 2);
        DetailPagingActivity detail = openDetail(order);
        OrderPaymentMethodActivity methods = clickAndOpen(detail.findViewById(R.id.btnPayment), OrderPaymentMethodActivity.class);
        ListView list = methods.findViewById(R.id.listView);
        AppFlow.idleUntil(() -> texts(methods).contains("Internet banking"), 10000);
        // The methods screen repeats the order number and total above the options.
        assertTrue(texts(methods), texts(methods).contains("Order no.: 000002, THB550.00, Credit card (by Omise)"));

        // card: the Omise stand-in gives no token, so the app shows its cancelled path
        shadowOf(list).performItemClick(1);
        Intent card = AppFlow.awaitNextActivity(5000);
        // Compared by name, since the card screen's class lives in a payment library.
        assertEquals("co.omise.android.ui.CreditCardActivity", card.getComponent().getClassName());
        Activity cardScreen = AppFlow.open(card);
        // The card screen finishes as soon as it opens, and its result is handed back to the
        // methods screen.
        assertTrue(cardScreen.isFinishing());
        shadowOf(methods).receiveResult(card, shadowOf(cardScreen).getResultCode(), shadowOf(cardScreen).getResultIntent());
        assertEquals("Credit card payment was cancelled", ShadowToast.getTextOfLatestToast());

        // PayPal: the stand-in page answers unpaid and goes on to PayPal's cancel address
        shadowOf(list).performItemClick(2);
        OrderPaypalPaymentActivity paypal = AppFlow.open(AppFlow.awaitNextActivity(5000));
        WebView web = paypal.findViewById(R.id.webView);
        // The form is sent as a POST, as the WebView would send it, and the page's answer is read.
        String page = post(paypal.getString(R.string.paypal_payment_url));
        assertTrue(page, page.contains("not paid"));
        // Following the page's redirect makes the WebView client finish the screen as cancelled.
        shadowOf(web).getWebViewClient().shouldOverrideUrlLoading(web, refreshTarget(page));
        assertTrue(paypal.isFinishing());
        assertEquals(Activity.RESULT_CANCELED, shadowOf(paypal).getResultCode());
        // The methods screen stays open, so the member can pick another way to pay.
        assertFalse(methods.isFinishing());
        assertEquals(1, status(order));
    }

    @Test
    public void internetBankingStandInLeavesTheOrderUnpaid() throws Exception {
        server.setShopValue("omise_enable", 1);
        begin();
        Order order = orderThroughCart("product-2", 2);
        DetailPagingActivity detail = openDetail(order);
        OrderPaymentMethodActivity methods = clickAndOpen(detail.findViewById(R.id.btnPayment), OrderPaymentMethodActivity.class);
        ListView list = methods.findViewById(R.id.listView);
        AppFlow.idleUntil(() -> texts(methods).contains("Internet banking"), 10000);
        // With only the card flag on, row 2 is internet banking.
        shadowOf(list).performItemClick(2); // header, card, "Internet banking"
        OrderPaymentIBOmiseActivity bank = AppFlow.open(AppFlow.awaitNextActivity(10000));
        WebView web = bank.findViewById(R.id.webView);
        String url = shadowOf(web).getLastLoadedUrl();
        // The WebView loads the backend's completion page for this order.
        assertTrue(url, url.startsWith("http://127.0.0.1:18080/payment/omise/complete?order=" + order.uuid));
        String page = get(url);
        assertTrue(page, page.contains("not paid"));
        shadowOf(web).getWebViewClient().shouldOverrideUrlLoading(web, refreshTarget(page));
        assertTrue(bank.isFinishing());
        assertEquals(1, status(order));
    }

    @Test
    public void howToPayShowsTheShopTextAndItsBankAccounts() throws Exception {
        begin();
        HowToPaymentActivity howTo = AppFlow.open(new Intent(menu, HowToPaymentActivity.class).putExtra("layout_name", "How to pay"));
        WebView web = howTo.findViewById(R.id.webView);
        AppFlow.idleUntil(() -> shadowOf(web).getLastLoadDataWithBaseURL() != null, 10000);
        // The shop's how-to text is loaded into the WebView as data, not from a URL.
        assertTrue(shadowOf(web).getLastLoadDataWithBaseURL().data.contains("Transfer the total to one of our bank accounts"));
        BankListActivity banks = clickAndOpen(howTo.findViewById(R.id.btnBankAccount), BankListActivity.class);
        AppFlow.idleUntil(() -> texts(banks).contains("Acc. no.: 123-4-56789-0"), 10000);
        assertTrue(texts(banks), texts(banks).contains("Garronia Demo Shop, Acc. no.: 123-4-56789-0, Siam"));
    }

    @Test
    public void reorderPutsTheItemsInStockBackInTheCart() throws Exception {
        begin();
        // After this order no Blue mugs remain in stock.
        Order order = orderThroughCart("product-1", 2, "product-2", 5); // takes all 5 Blue mugs
        server.setOrderStatus(order.uuid, 4);                            // the shop approves the payment
        DetailPagingActivity detail = openDetail(order);
        // An approved order can no longer be cancelled.
        assertEquals(View.GONE, detail.findViewById(R.id.btnCancel).getVisibility());
        ReorderItemCheckActivity check = clickAndOpen(detail.findViewById(R.id.btnReorderItems), ReorderItemCheckActivity.class);
        String shown = texts(check);
        // 2 Red mugs at THB200.00 make THB400.00.
        assertTrue(shown, shown.contains("Red mug, 2 Qty, THB400.00"));
        assertTrue(shown, shown.contains("Blue mug, Out of Stock")); // no stock left: nothing to pay for
        clickAndOpen(check.findViewById(R.id.btnConfirm), ProductCartActivity.class);
        // Only the item still in stock reaches the cart, with its ordered quantity.
        assertEquals(1, MyApplication.cartItems.size());
        assertEquals(2, MyApplication.cartItems.get(0).quantity);
    }

    @Test
    public void reorderAfterTheSessionEndedKeepsTheDetailAndAsksToLogIn() throws Exception {
        begin();
        Order order = orderThroughCart("product-2", 2);
        server.setOrderStatus(order.uuid, 4);
        DetailPagingActivity detail = openDetail(order);
        // The session ends after the detail has loaded, so only the reorder request fails.
        server.sessions.clear();
        detail.findViewById(R.id.btnReorderItems).performClick();
        AppFlow.idleUntil(() -> ShadowAlertDialog.getLatestAlertDialog() != null, 10000);
        assertFalse(detail.isFinishing());
        // Nothing may start within 500 ms: the member stays on the detail behind the dialog.
        assertEquals(null, AppFlow.awaitNextActivity(500));
    }

    private static String refreshTarget(String page) {
        // Takes the text after url= up to the next double quote: ...url=/done" gives /done. With
        // no match the test fails and shows the page.
        Matcher m = Pattern.compile("url=([^\"]+)\"").matcher(page);
        assertTrue(page, m.find());
        return m.group(1);
    }

    /** Loads a page as the WebView would. */
    private static String get(String url) throws Exception {
        return read((HttpURLConnection) new URL(url).openConnection());
    }

    private static String post(String url) throws Exception {
        HttpURLConnection c = (HttpURLConnection) new URL(url).openConnection();
        // Turning on output makes the request a POST and sends the form body.
        c.setDoOutput(true);
        c.getOutputStream().write("cmd=_ext-enter".getBytes(StandardCharsets.UTF_8));
        return read(c);
    }

    private static String read(HttpURLConnection c) throws Exception {
        // The \A delimiter reads the whole body as one token; an empty body gives "". Both the
        // scanner and the stream are closed on return.
        try (InputStream in = c.getInputStream(); Scanner s = new Scanner(in, "UTF-8").useDelimiter("\\A")) {
            return s.hasNext() ? s.next() : "";
        }
    }
}
