/*
 * Drives the shop's order checkout end to end under Robolectric against the backend server from
 * BackendTest, and reads the server's stored data back to check what the app sent. setUp reloads
 * the server data, switches quotation mode off, resets process state through Shop.newProcess and
 * starts the app, so every test begins from the same base data on the main screen. Tests that need
 * a member log in first. The helpers chain screens: add opens a product detail and waits for the
 * cart badge, and openCart taps the cart icon and waits for the checkout row. Assertions then
 * combine on-screen texts, the global MyApplication cart state and the server's orders, addresses
 * and users.
 */
package com.garronia.shop;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.pm.PackageManager;
import android.content.Context;
import android.location.Location;
import android.location.LocationManager;
import android.content.Intent;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ExpandableListView;
import android.widget.ListView;
import android.widget.TextView;

import com.garronia.AppFlow;
import com.garronia.BackendTest;
import com.garronia.app30f680c63faeca6a0752efc356bd758bd830e164.R;
import com.garronia.application.MyApplication;
import com.garronia.model.Cart;
import com.garronia.module.member.Member01Activity;
import com.garronia.module.order.HowToPaymentActivity;
import com.garronia.module.order.OrderHistoryActivity;
import com.garronia.module.order.OrderPaymentActivity;
import com.garronia.module.product_feed.AddNewAddressActivity;
import com.garronia.module.product_feed.AddressGPSLocationActivity;
import com.garronia.module.product_feed.ConfirmOrderActivity;
import com.garronia.module.product_feed.Detail01Activity;
import com.garronia.module.product_feed.OrderSuccessActivity;
import com.garronia.module.product_feed.ProductCartActivity;
import com.garronia.module.product_feed.ShippingAddressListActivity;
import com.garronia.stub.Data;
import com.google.gson.JsonObject;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowMediaPlayer;

import java.util.List;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/** Cart, shipping, points, address, confirm order, order success (a shop in order mode). */
@RunWith(RobolectricTestRunner.class)
public class CartCheckoutTest extends BackendTest {
    /**
     * The screen returned by AppFlow.startApp, used as the Context for intents and for logging in;
     * a test replaces it when it restarts the app after changing a shop setting.
     */
    private Activity menu;

    @Before
    public void setUp() throws Exception {
        // Reloading before changing settings makes each test start from the server's base data
        // rather than whatever an earlier test left behind.
        server.reload();
        // With quotation mode off the cart shows a checkout button and leads to address and order
        // screens, not the quotation path.
        server.setShopValue("enable_quotation", 0);
        // Supplies an empty MediaInfo for every source so Robolectric's media player accepts
        // whatever media the app plays.
        ShadowMediaPlayer.setMediaInfoProvider(source -> new ShadowMediaPlayer.MediaInfo());
        Shop.newProcess();
        menu = AppFlow.startApp();
    }

    /** Opens a product as a push notification does (ref_id) and taps "add to cart"; returns the detail screen. */
    private Detail01Activity add(String product, int badge) throws Exception {
        // The cart load count is taken before opening, so cartLoaded can wait until the detail
        // screen has fetched the cart past this count before the test clicks.
        int loads = Shop.cartLoads(server);
        Detail01Activity detail = AppFlow.open(new Intent(menu, Detail01Activity.class).putExtra("ref_id", product));
        Shop.cartLoaded(server, loads);
        // A click on a button with no listener yet would do nothing, so the wait comes first.
        AppFlow.idleUntil(() -> detail.findViewById(R.id.btnAddToCart).hasOnClickListeners(), 10000);
        detail.findViewById(R.id.btnAddToCart).performClick();
        TextView count = detail.findViewById(R.id.lblTotalQuantity);
        // badge is the expected total quantity after this add, e.g. 2 when a second product joins
        // a cart of one; the wait fails after 10 s if the count never matches.
        AppFlow.idleUntil(() -> count.getText().toString().equals(String.valueOf(badge)), 10000);
        return detail;
    }

    /**
     * Clicks the first CartView found on the given screen, then waits until some group of the
     * cart's expandable list holds the checkout button, which later steps look up by group.
     */
    private ProductCartActivity openCart(Activity from) throws Exception {
        Shop.find(from, com.garronia.view.CartView.class, null).performClick();
        ProductCartActivity cart = Shop.next();
        ExpandableListView list = cart.findViewById(R.id.listView);
        AppFlow.idleUntil(() -> Shop.group(list, R.id.btnCheckout) >= 0, 10000);
        return cart;
    }

    /**
     * Returns the last element of the server's orders array, the most recent order; with no orders
     * the get throws IndexOutOfBoundsException.
     */
    private static JsonObject orders() {
        List<JsonObject> orders = Data.objects(server.data.arr("orders"));
        return orders.get(orders.size() - 1);
    }

    @Test
    public void memberOrdersTwoProductsWithShippingAndPoints() throws Exception {
        AppFlow.login(menu, "demo@example.com", "demo1234");
        add("product-1", 1);
        // The second product brings the badge to 2, and the cart is opened from that detail
        // screen.
        ProductCartActivity cart = openCart(add("product-2", 2));
        ExpandableListView list = cart.findViewById(R.id.listView);
        // + on the red mug: 2 red mugs
        Shop.child(list, 0, 0).findViewById(R.id.btnPlus).performClick();
        AppFlow.idleUntil(() -> AppFlow.visibleTexts(Shop.child(list, 0, 0)).contains("2"), 10000);
        // shipping country: Laos
        Shop.tapChild(list, 1, 0);
        // Tapping the country row starts a picker; awaitNextActivity returns its intent, open
        // builds that screen, and returnResult hands the choice back to the cart, because
        // Robolectric does not launch started activities by itself.
        Intent pick = AppFlow.awaitNextActivity(5000);
        Activity countries = AppFlow.open(pick);
        // Row 1 of the country list is the entry the later wait expects as LA.
        Shop.tap(Shop.find(countries, android.widget.ListView.class, null), 1);
        Shop.returnResult(countries, cart, pick);
        // shipping method: Post (50)
        Shop.tapChild(list, 2, 0);
        // points: the most the member may redeem (120 points = 12 THB)
        Shop.tapChild(list, 3, 0);
        pick = AppFlow.awaitNextActivity(5000);
        Activity points = AppFlow.open(pick);
        // OK without editing keeps the amount the points screen offers, which the wait expects to
        // be 120.
        points.findViewById(R.id.btnOK).performClick();
        Shop.returnResult(points, cart, pick);
        // The cart's totals are read only after all three choices show in the global cart, so the
        // amounts below come from a cart that already includes them.
        AppFlow.idleUntil(() -> MyApplication.cart.pointRedeem == 120 && MyApplication.cart.shippingMethod == 1
                && "LA".equals(MyApplication.cart.shippingCountry), 10000);
        // total 2 x 200 + 250 + 50 by post = 700, less 12 for 120 points (10 points a baht) = 688
        assertEquals("[Total price, THB700.00]", AppFlow.visibleTexts(Shop.child(list, 3, 0)).toString());
        // Child 1 of group 3 holds the points discount.
        assertTrue(AppFlow.visibleTexts(Shop.child(list, 3, 1)).contains("THB12.00"));
        assertEquals("[Net price, THB688.00]", AppFlow.visibleTexts(Shop.child(list, 3, 2)).toString());
        // check out -> address list -> new address
        Shop.child(list, Shop.group(list, R.id.btnCheckout), 0).findViewById(R.id.btnCheckout).performClick();
        Shop.yes();
        ShippingAddressListActivity addresses = Shop.next();
        ExpandableListView rows = addresses.findViewById(R.id.listView);
        AppFlow.idleUntil(() -> Shop.group(rows, R.id.btnNewAddress) >= 0, 10000);
        Shop.child(rows, Shop.group(rows, R.id.btnNewAddress), 0).findViewById(R.id.btnNewAddress).performClick();
        AddNewAddressActivity form = Shop.next();
        ((EditText) form.findViewById(R.id.txtName)).setText("Office");
        ((EditText) form.findViewById(R.id.txtTelephone)).setText("021234567");
        ((EditText) form.findViewById(R.id.txtShippingAddress)).setText("5 Silom Rd, Bangkok");
        // saveAction is called directly with a null View, standing in for the layout's click.
        form.saveAction(null);
        Shop.yes();
        ShippingAddressListActivity again = Shop.next();
        ExpandableListView rows2 = again.findViewById(R.id.listView);
        // Two children in group 0 means the member's existing address plus Office; child 1, tapped
        // next, is the one the order must use, as the final user_address check confirms.
        AppFlow.idleUntil(() -> rows2.getExpandableListAdapter().getChildrenCount(0) == 2, 10000);
        Shop.tapChild(rows2, 0, 1);
        Shop.yes();
        ConfirmOrderActivity confirm = Shop.next();
        // The screen's text list is the failure message, so a failure shows what was displayed.
        assertTrue(Shop.texts(confirm), Shop.texts(confirm).contains("THB688.00"));
        confirm.sendOrderAction(null);
        Shop.yes();
        OrderSuccessActivity success = Shop.next();
        assertTrue(Shop.texts(success), Shop.texts(success).contains("Thank you for your order"));
        // its actions: how to pay, confirm the payment, the order list
        ListView actions = Shop.find(success, ListView.class, null);
        // Header rows take the first ListView positions, so actions are tapped at offsets from the
        // header count: header is the order list, header + 1 how to pay, header + 2 the payment.
        int header = actions.getHeaderViewsCount();
        Shop.tap(actions, header + 1);
        assertEquals(HowToPaymentActivity.class.getName(), AppFlow.awaitNextActivity(5000).getComponent().getClassName());
        Shop.tap(actions, header + 2);
        Intent pay = AppFlow.awaitNextActivity(5000);
        assertEquals(OrderPaymentActivity.class.getName(), pay.getComponent().getClassName());
        // The payment screen must receive the order the server just stored, matched by id.
        assertEquals(Data.i(orders(), "id"), ((com.garronia.model.Order) pay.getParcelableExtra("order")).orderId);
        Shop.tap(actions, header);
        assertEquals(OrderHistoryActivity.class.getName(), AppFlow.awaitNextActivity(5000).getComponent().getClassName());
        JsonObject order = orders();
        // The server stored exactly what the cart held: two red mugs at 200 and one blue mug at
        // 250.
        assertEquals("[{\"product\":1,\"quantity\":2,\"price\":\"200\"},{\"product\":2,\"quantity\":1,\"price\":\"250\"}]",
                order.get("items").toString());
        assertEquals(120, Data.i(order, "point_redeem"));
        assertEquals(1, Data.i(order, "shipping_method"));
        assertEquals(Data.i(server.data.findBy("addresses", "name", "Office"), "id"), Data.i(order, "user_address"));
        // All 120 points were spent, so the member's balance on the server is zero.
        assertEquals(0, Data.i(server.data.findBy("users", "email", "demo@example.com"), "point"));
    }

    @Test
    public void anAddressIsDeletedFromTheList() throws Exception {
        AppFlow.login(menu, "demo@example.com", "demo1234");
        add("product-1", 1); // the address list is a step of checking out a cart
        // The address list is opened directly; its adapter has 2 groups while the member's one
        // saved address exists and 1 after it is deleted.
        ShippingAddressListActivity addresses = AppFlow.open(new Intent(menu, ShippingAddressListActivity.class));
        ExpandableListView rows = addresses.findViewById(R.id.listView);
        AppFlow.idleUntil(() -> rows.getExpandableListAdapter().getGroupCount() == 2, 10000);
        assertTrue(AppFlow.visibleTexts(Shop.child(rows, 0, 0)).contains("99 Sukhumvit Rd, Bangkok 10110"));
        Shop.child(rows, 0, 0).findViewById(R.id.imgDelete).performClick();
        Shop.yes();
        AppFlow.idleUntil(() -> rows.getExpandableListAdapter().getGroupCount() == 1, 10000);
        // The server's only address is gone.
        assertEquals(0, server.data.arr("addresses").size());
    }

    @Test
    public void anAddressWithoutATelephoneIsRefused() throws Exception {
        AppFlow.login(menu, "demo@example.com", "demo1234");
        // The telephone is left empty while the name and address are filled.
        AddNewAddressActivity form = AppFlow.open(new Intent(menu, AddNewAddressActivity.class));
        ((EditText) form.findViewById(R.id.txtName)).setText("Office");
        ((EditText) form.findViewById(R.id.txtShippingAddress)).setText("5 Silom Rd, Bangkok");
        form.saveAction(null);
        assertEquals(form.getString(R.string.error_enter_all_required_field), Shop.dialogText());
        // The server still holds only its one base address, so nothing was saved.
        assertEquals(1, server.data.arr("addresses").size());
    }

    @Test
    public void confirmingAfterTheStockRanOutOrTheCartChangedGoesBackToTheCart() throws Exception {
        AppFlow.login(menu, "demo@example.com", "demo1234");
        ProductCartActivity cart = openCart(add("product-2", 1));
        ExpandableListView list = cart.findViewById(R.id.listView);
        // Group 2 holds the shipping methods; child 2 selects method 3, which the wait checks.
        Shop.tapChild(list, 2, 2);
        AppFlow.idleUntil(() -> MyApplication.cart.shippingMethod == 3, 10000);
        Shop.child(list, Shop.group(list, R.id.btnCheckout), 0).findViewById(R.id.btnCheckout).performClick();
        Shop.yes();
        ShippingAddressListActivity addresses = Shop.next();
        ExpandableListView rows = addresses.findViewById(R.id.listView);
        // The member starts with one saved address in group 0.
        AppFlow.idleUntil(() -> rows.getExpandableListAdapter().getChildrenCount(0) == 1, 10000);
        Shop.tapChild(rows, 0, 0);
        Shop.yes();
        // The intent is kept so the same confirmation screen can be opened a second time later.
        Intent toConfirm = AppFlow.awaitNextActivity(5000);
        ConfirmOrderActivity confirm = AppFlow.open(toConfirm);
        // The stock falls to zero on the server only after the confirmation screen opened, so only
        // the send finds it short.
        server.data.find("products", "product-2").addProperty("stock", 0); // sold out meanwhile: 7004
        confirm.sendOrderAction(null);
        Shop.yes();
        assertEquals("Not enough stock of Blue mug.", Shop.dialogText());
        Shop.yes();
        assertTrue(Shop.next() instanceof ProductCartActivity);
        // Stock is restored so that the second attempt fails only because the cart is empty.
        server.data.find("products", "product-2").addProperty("stock", 5);
        boolean[] emptied = {false}; // the member empties the cart on another screen meanwhile: 7003
        // The app's own cart call with quantity 0 for the only line empties the server cart; the
        // callback just flips a flag for the wait.
        Cart.addToCart(menu, "", "product-2", 0, "test", (c, items, choices, countries, message, points, error) -> emptied[0] = true);
        AppFlow.idleUntil(() -> emptied[0], 10000);
        ConfirmOrderActivity again = AppFlow.open(toConfirm);
        again.sendOrderAction(null);
        Shop.yes();
        assertEquals("Your cart has changed: it is empty.", Shop.dialogText());
        Shop.yes();
        assertTrue(Shop.next() instanceof ProductCartActivity);
        // Neither attempt stored an order: the server keeps the single order from its base data.
        assertEquals(1, server.data.arr("orders").size());
    }

    @Test
    public void theQuantityDialogSetsAQuantityAndMinusRemovesALine() throws Exception {
        // Runs as a guest, with no login.
        add("product-1", 1);
        ProductCartActivity cart = openCart(add("product-2", 2));
        ExpandableListView list = cart.findViewById(R.id.listView);
        // The quantity label opens a dialog with a text field; entering 4 for the first line gives
        // 4 + 1 = 5 in total.
        Shop.child(list, 0, 0).findViewById(R.id.lblQuantity).performClick();
        AlertDialog dialog = Shop.dialog();
        Shop.find(dialog.getWindow().getDecorView(), EditText.class, null).setText("4");
        Shop.yes();
        AppFlow.idleUntil(() -> MyApplication.cart.totalQuantity == 5, 10000);
        // Child 1 of group 0 is the blue mug at quantity 1; minus removes the line, leaving only
        // product-1 at 4.
        Shop.child(list, 0, 1).findViewById(R.id.btnMinus).performClick();
        AppFlow.idleUntil(() -> MyApplication.cartItems.size() == 1, 10000);
        assertEquals("product-1", MyApplication.cartItems.get(0).productUuid);
        assertEquals(4, MyApplication.cartItems.get(0).quantity);
    }

    @Test
    public void checkoutCutsQuantitiesOverTheStockAndStays() throws Exception {
        AppFlow.login(menu, "demo@example.com", "demo1234");
        add("product-1", 1);
        ProductCartActivity cart = openCart(add("product-2", 2));
        ExpandableListView list = cart.findViewById(R.id.listView);
        // MyApplication.cart is compared by reference, so the wait passes only once a new cart
        // object with method 3 has replaced this one.
        Object before = MyApplication.cart;
        Shop.tapChild(list, 2, 2); // the app shows the choice at once: wait for the stand-in's answer
        AppFlow.idleUntil(() -> MyApplication.cart != before && MyApplication.cart.shippingMethod == 3, 10000);
        server.data.find("products", "product-2").addProperty("stock", 0); // sold out meanwhile
        Shop.child(list, Shop.group(list, R.id.btnCheckout), 0).findViewById(R.id.btnCheckout).performClick();
        // Checkout compares the cart with the stock: the blue mug at zero is cut, one line
        // remains, and no screen opens within 500 ms.
        assertEquals("Not enough stock, quantities changed: Blue mug", Shop.dialogText());
        assertEquals(1, MyApplication.cartItems.size());
        assertEquals(null, AppFlow.awaitNextActivity(500));
    }

    @Test
    public void aNewAddressCanStartFromTheDevicePosition() throws Exception {
        // With GPS location on, the new-address button opens the position screen before the form.
        server.setShopValue("enable_gps_location", 1);
        menu = AppFlow.startApp(); // the app reads the setting at its start
        AppFlow.login(menu, "demo@example.com", "demo1234");
        add("product-1", 1); // the address list is a step of checking out a cart
        ShippingAddressListActivity addresses = AppFlow.open(new Intent(menu, ShippingAddressListActivity.class));
        ExpandableListView rows = addresses.findViewById(R.id.listView);
        AppFlow.idleUntil(() -> Shop.group(rows, R.id.btnNewAddress) >= 0, 10000);
        Shop.child(rows, Shop.group(rows, R.id.btnNewAddress), 0).findViewById(R.id.btnNewAddress).performClick();
        AddressGPSLocationActivity gps = Shop.next();
        // the device knows where it is; the user allows the app to use it when asked
        Location here = new Location(LocationManager.GPS_PROVIDER);
        here.setLatitude(13.7563);
        here.setLongitude(100.5018);
        here.setTime(System.currentTimeMillis());
        // Robolectric's LocationManager shadow returns this fix as the last known GPS position.
        shadowOf((LocationManager) gps.getSystemService(Context.LOCATION_SERVICE)).setLastKnownLocation(LocationManager.GPS_PROVIDER, here);
        // Robolectric shows no permission dialog, so the permission the screen asked for is
        // granted and its result delivered by hand.
        String[] asked = shadowOf(gps).getLastRequestedPermission().requestedPermissions;
        shadowOf(gps.getApplication()).grantPermissions(asked);
        gps.onRequestPermissionsResult(shadowOf(gps).getLastRequestedPermission().requestCode, asked, new int[]{PackageManager.PERMISSION_GRANTED});
        // The screen shows the fix with six decimals.
        assertTrue(Shop.texts(gps), Shop.texts(gps).contains("13.756300, 100.501800"));
        Shop.find(gps, EditText.class, null).setText("Sanam Luang, Bangkok");
        // The only Button on the screen carries the typed address on to the form.
        Shop.find(gps, Button.class, null).performClick();
        AddNewAddressActivity form = Shop.next();
        assertEquals("Sanam Luang, Bangkok", ((EditText) form.findViewById(R.id.txtShippingAddress)).getText().toString());
        ((EditText) form.findViewById(R.id.txtName)).setText("Palace");
        ((EditText) form.findViewById(R.id.txtTelephone)).setText("021234567");
        form.saveAction(null);
        Shop.yes();
        AppFlow.idleUntil(() -> server.data.arr("addresses").size() == 2, 10000);
        JsonObject saved = server.data.findBy("addresses", "name", "Palace");
        // The stored coordinates are the fix as set above, with no added decimals.
        assertEquals("13.7563", Data.s(saved, "latitude"));
        assertEquals("100.5018", Data.s(saved, "longitude"));
    }

    @Test
    public void guestCheckoutGoesToTheMemberScreenAndTheCartStaysAfterLogin() throws Exception {
        // As a guest, with shipping child 0 chosen, checkout opens the member screen instead of
        // the address list.
        ProductCartActivity cart = openCart(add("product-1", 1));
        ExpandableListView list = cart.findViewById(R.id.listView);
        Shop.tapChild(list, 2, 0);
        Shop.child(list, Shop.group(list, R.id.btnCheckout), 0).findViewById(R.id.btnCheckout).performClick();
        Intent next = AppFlow.awaitNextActivity(5000);
        assertEquals(Member01Activity.class.getName(), next.getComponent().getClassName());
        AppFlow.login(menu, "demo@example.com", "demo1234");
        // The badge reaching 2 for the same product shows the guest's mug carried into the
        // member's cart.
        add("product-1", 2); // the guest's mug is in the member's cart
    }
}
