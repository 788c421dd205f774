/*
 * Checks the product browsing screens against the test backend: category layouts, product list
 * layouts, the best-seller, new-arrival and recommended lists, search, the detail screen with its
 * contact dialog, the detail pager and the stock limits on adding to the cart. Each test starts
 * from reloaded server data in order mode and a freshly started app. openModule opens a module
 * directly with the extras a menu item sends. Most checks wait through showsAll until every
 * expected text is on screen, then follow a tap to the next activity's intent and check its class
 * and extras.
 */
package com.garronia.shop;

import android.app.Activity;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.support.v4.view.ViewPager;
import android.view.View;
import android.widget.AdapterView;
import android.widget.EditText;
import android.widget.ExpandableListView;
import android.widget.TextView;

import com.garronia.AppFlow;
import com.garronia.BackendTest;
import com.garronia.app30f680c63faeca6a0752efc356bd758bd830e164.R;
import com.garronia.component.DashboardMenuView;
import com.garronia.model.Category;
import com.garronia.model.Product;
import com.garronia.module.product_feed.Detail01Activity;
import com.garronia.module.product_feed.ProductCartActivity;
import com.garronia.module.product_feed.ProductSearchActivity;
import com.garronia.module.product_feed.fragment.DetailPagingActivity;
import com.garronia.view.CartView;
import com.google.gson.JsonObject;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowMediaPlayer;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/** Categories, product lists, best sellers / new arrivals / recommended, search, detail, pager, stock. */
@RunWith(RobolectricTestRunner.class)
public class ProductCatalogueTest extends BackendTest {
    private Activity menu;

    @Before
    public void setUp() throws Exception {
        // Base data comes first, then order mode, so every test sees the same products, categories
        // and prices.
        server.reload();
        server.setShopValue("enable_quotation", 0);
        // the device plays the app's click sound (raw/click_sound); Robolectric's player needs to know the media
        ShadowMediaPlayer.setMediaInfoProvider(source -> new ShadowMediaPlayer.MediaInfo());
        Shop.newProcess();
        menu = AppFlow.startApp();
    }

    /** Opens a module with the extras a menu item sends. */
    private Activity openModule(Class<?> module, String layoutCode, String category) throws Exception {
        // layout_param is a JSON object whose category value may list several ids separated by
        // commas, e.g. category productcat-1 gives {"category":"productcat-1"}.
        return AppFlow.open(new Intent(menu, module).putExtra("layout_code", layoutCode).putExtra("layout_name", "Shop")
                .putExtra("layout_param", "{\"category\":\"" + category + "\"}"));
    }

    /**
     * Waits up to 10 s for all texts; on a timeout it rethrows with the screen's class and the
     * texts it did show, which says more than the plain wait error.
     */
    private static void showsAll(Activity screen, String... texts) throws Exception {
        try {
            AppFlow.idleUntil(() -> {
                // Returns false at the first missing text, so the wait retries until none is
                // missing.
                for (String t : texts) if (!Shop.texts(screen).contains(t)) return false;
                return true;
            }, 10000);
        } catch (AssertionError e) {
            throw new AssertionError(screen.getClass().getSimpleName() + " shows " + Shop.texts(screen));
        }
    }

    @Test
    public void productsMenuToCategoryToListToDetailAddsToTheCart() throws Exception {
        Shop.find(menu, DashboardMenuView.class, "Products").performClick();
        Activity categories = Shop.next();
        AdapterView<?> grid = Shop.find(categories, AdapterView.class, null);
        // The base data has two categories.
        AppFlow.idleUntil(() -> grid.getCount() == 2, 10000);
        Shop.tap(grid, 0);
        Activity feed = Shop.next();
        showsAll(feed, "Mugs", "Red mug", "Price: THB200.00", "(THB250.00)", "Blue mug", "Price: THB250.00");
        // Counted before the tap so cartLoaded can wait for the cart load the detail screen
        // starts.
        int loads = Shop.cartLoads(server);
        Shop.tap(Shop.find(feed, AdapterView.class, null), 1);
        Detail01Activity detail = Shop.next();
        showsAll(detail, "Blue mug", "Product code: MUG-BLUE", "Add to cart");
        Shop.cartLoaded(server, loads);
        detail.findViewById(R.id.btnAddToCart).performClick();
        TextView badge = detail.findViewById(R.id.lblTotalQuantity);
        AppFlow.idleUntil(() -> badge.getText().toString().equals("1"), 10000);
        // The detail screen confirms the add with a message naming the product.
        assertTrue(Shop.texts(detail), Shop.texts(detail).contains("Blue mug was added to the cart"));
        Shop.find(detail, CartView.class, null).performClick();
        ProductCartActivity cart = Shop.next();
        showsAll(cart, "Blue mug", "THB250.00");
    }

    @Test
    public void everyCategoryLayoutShowsTheCategoriesAndATapOpensTheList() throws Exception {
        for (String layout : new String[]{"03", "04", "05", "06", "07"}) {
            // Each category layout is loaded by class name; the layout_code chain
            // ProductFeed01,Detail01 should open ProductFeed01 and hand on the rest, Detail01.
            Activity categories = openModule(Class.forName("com.garronia.module.product_category.ProductCategory" + layout + "Activity"),
                    "ProductFeed01,Detail01", "productcat-1,productcat-2");
            showsAll(categories, "Mugs", "Coffee");
            Shop.tapText(categories, "Coffee");
            Intent next = AppFlow.awaitNextActivity(5000);
            // The layout id as message tells which layout failed.
            assertEquals(layout, "com.garronia.module.product_feed.ProductFeed01Activity", next.getComponent().getClassName());
            assertEquals("Detail01", next.getStringExtra("layout_code"));
            assertEquals("Coffee", ((Category) next.getParcelableExtra("category")).name);
        }
    }

    @Test
    public void everyProductListLayoutShowsTheProductsOfItsCategoryAndATapOpensOne() throws Exception {
        for (String layout : new String[]{"02", "04", "05", "06", "07", "08", "09", "10", "11"}) {
            // Only category productcat-1 is asked for.
            Activity feed = openModule(Class.forName("com.garronia.module.product_feed.ProductFeed" + layout + "Activity"), "Detail01", "productcat-1");
            AdapterView<?> rows = Shop.find(feed, AdapterView.class, null);
            if (rows != null) { // a list or grid draws the rows on screen only
                AppFlow.idleUntil(() -> rows.getCount() == 2, 10000);
                showsAll(feed, "Red mug");
            } else {
                showsAll(feed, "Red mug", "Blue mug");
            }
            // House blend 250 g is in the other category, so its absence shows the list is
            // filtered.
            assertTrue(layout + " " + Shop.texts(feed), !Shop.texts(feed).contains("House blend 250 g"));
            Shop.tapText(feed, "Red mug");
            Intent next = AppFlow.awaitNextActivity(5000);
            assertEquals(layout, Detail01Activity.class.getName(), next.getComponent().getClassName());
            assertEquals("product-1", ((Product) next.getParcelableExtra("product")).uuid);
        }
    }

    @Test
    public void aProductWithoutPromotionPriceIsListedAndShown() throws Exception {
        // An empty promotion price must still let the product be listed and shown.
        server.data.find("products", "product-2").addProperty("price_promotion", "");
        for (String layout : new String[]{"01", "02"}) {
            Activity feed = openModule(Class.forName("com.garronia.module.product_feed.ProductFeed" + layout + "Activity"), "Detail01", "productcat-1");
            AdapterView<?> rows = Shop.find(feed, AdapterView.class, null);
            AppFlow.idleUntil(() -> rows.getCount() == 2, 10000);
            // Selecting row 1 scrolls the blue mug into view so its row is drawn.
            rows.setSelection(1);
            showsAll(feed, "Blue mug");
        }
        Detail01Activity detail = AppFlow.open(new Intent(menu, Detail01Activity.class).putExtra("ref_id", "product-2"));
        showsAll(detail, "Blue mug", "Add to cart");
    }

    @Test
    public void bestSellersNewArrivalsAndRecommendedListTheirProducts() throws Exception {
        // Each entry is a module's class suffix and two product names it must show.
        String[][] lists = {{"bestseller.ProductBestSeller01", "Red mug", "House blend 250 g"},
                {"arrival.ProductArrival01", "Blue mug", "House blend 250 g"},
                {"recommend.ProductRecommend01", "Red mug", "House blend 250 g"}};
        for (String[] list : lists) {
            Activity screen = openModule(Class.forName("com.garronia.module.product_feed." + list[0] + "Activity"), "Detail01", "0");
            showsAll(screen, list[1], list[2]);
            AdapterView<?> rows = Shop.find(screen, AdapterView.class, null);
            // Each list has exactly two rows.
            assertEquals(list[0], 2, rows.getCount());
        }
    }

    @Test
    public void searchFindsProductsByNameAndShowsNothingForNoMatch() throws Exception {
        ProductSearchActivity search = AppFlow.open(new Intent(menu, ProductSearchActivity.class));
        AdapterView<?> rows = Shop.find(search, AdapterView.class, null);
        ((EditText) search.findViewById(R.id.txtSearch)).setText("mug");
        // searchAction is called directly with a null View.
        search.searchAction(null);
        AppFlow.idleUntil(() -> rows.getCount() == 2, 10000);
        showsAll(search, "Red mug", "Blue mug");
        ((EditText) search.findViewById(R.id.txtSearch)).setText("tea");
        search.searchAction(null);
        // Waits until the server has served the second search, then idles the main looper so the
        // empty result reaches the adapter before the count is read.
        AppFlow.idleUntil(() -> server.hits.get("/api/searchProduct") == 2, 10000);
        shadowIdle();
        assertEquals(0, rows.getCount());
    }

    @Test
    public void thePagerLoadsTheNextPageOfTheCategory() throws Exception {
        server.setShopValue("use_detail_paging", 1);
        menu = AppFlow.startApp(); // the app reads the setting at its start
        // Copies are added while holding the server data's lock, so server threads don't read the
        // array mid-change.
        synchronized (server.data) {
            // ids 10 to 19 add ten copies of the blue mug, each with its own id, uuid and name.
            for (int i = 10; i < 20; i++) { // 12 mugs: a full first page and 2 more
                JsonObject p = server.data.find("products", "product-2").deepCopy();
                p.addProperty("id", i);
                p.addProperty("uuid", "product-" + i);
                p.addProperty("name", "Mug " + i);
                server.data.arr("products").add(p);
            }
        }
        Activity feed = openModule(Class.forName("com.garronia.module.product_feed.ProductFeed01Activity"), "Detail01", "productcat-1");
        AdapterView<?> rows = Shop.find(feed, AdapterView.class, null);
        // At least ten rows means the first page has arrived.
        AppFlow.idleUntil(() -> rows.getCount() >= 10, 10000);
        int loads = Shop.cartLoads(server);
        // Position 8 is the ninth product, and the pager must open on the same index.
        Shop.tap(rows, 8);
        DetailPagingActivity pager = Shop.next();
        Shop.cartLoaded(server, loads);
        ViewPager pages = pager.findViewById(R.id.pager);
        assertEquals(8, pages.getCurrentItem());
        // The adapter reaching 12 shows the pager loaded the rest of the category.
        AppFlow.idleUntil(() -> pages.getAdapter().getCount() == 12, 10000);
        // the page shown (the 9th mug: Mug 16) adds its product to the cart
        View[] page = {null};
        AppFlow.idleUntil(() -> {
            // The fragment showing Mug 16 is searched for, since getFragments returns every
            // fragment the pager keeps, not only the visible one.
            for (android.support.v4.app.Fragment f : pager.getSupportFragmentManager().getFragments()) {
                if (f.getView() != null && AppFlow.visibleTexts(f.getView()).contains("Mug 16")) page[0] = f.getView();
            }
            return page[0] != null && page[0].findViewById(R.id.btnAddToCart).hasOnClickListeners();
        }, 10000);
        View shown = page[0];
        shown.findViewById(R.id.btnAddToCart).performClick();
        TextView badge = Shop.find(pager, CartView.class, null).findViewById(R.id.lblTotalQuantity);
        AppFlow.idleUntil(() -> badge.getText().toString().equals("1"), 10000);
        // product-16 is the uuid given to Mug 16 above.
        assertEquals("product-16", com.garronia.application.MyApplication.cartItems.get(0).productUuid);
    }

    @Test
    public void theContactDialogOffersACallAndAnEmail() throws Exception {
        Detail01Activity detail = AppFlow.open(new Intent(menu, Detail01Activity.class).putExtra("ref_id", "product-1"));
        showsAll(detail, "Red mug", "Contact us");
        // contactSales is called directly; the dialog's neutral button sends an email and its
        // positive button calls.
        detail.contactSales(null);
        Shop.dialog().getButton(android.content.DialogInterface.BUTTON_NEUTRAL).performClick();
        Intent chooser = AppFlow.awaitNextActivity(5000);
        // The email intent is wrapped inside the chooser intent.
        Intent mail = chooser.getParcelableExtra(Intent.EXTRA_INTENT);
        assertEquals("shop@example.com", mail.getData().getSchemeSpecificPart());
        assertEquals("Item Name: Red mug", mail.getStringExtra(Intent.EXTRA_SUBJECT));
        detail.contactSales(null);
        Shop.yes();
        AppFlow.awaitNextActivity(5000); // the system asks for the phone permission; the user allows it
        String[] asked = shadowOf(detail).getLastRequestedPermission().requestedPermissions;
        shadowOf(detail.getApplication()).grantPermissions(asked);
        detail.onRequestPermissionsResult(shadowOf(detail).getLastRequestedPermission().requestCode, asked, new int[]{PackageManager.PERMISSION_GRANTED});
        // Once the permission is granted, the app starts a direct call to the shop's number.
        Intent call = AppFlow.awaitNextActivity(5000);
        assertEquals(Intent.ACTION_CALL, call.getAction());
        assertEquals("tel:020000000", call.getDataString());
    }

    @Test
    public void addingMoreThanTheStockIsRefused() throws Exception {
        // The blue mug is limited to one unit; product-3 is already out of stock in the base data.
        server.data.find("products", "product-2").addProperty("stock", 1);
        Detail01Activity soldOut = AppFlow.open(new Intent(menu, Detail01Activity.class).putExtra("ref_id", "product-3"));
        showsAll(soldOut, "House blend 250 g", "Out of stock");
        int loads = Shop.cartLoads(server);
        Detail01Activity detail = AppFlow.open(new Intent(menu, Detail01Activity.class).putExtra("ref_id", "product-2"));
        showsAll(detail, "Blue mug", "Add to cart");
        Shop.cartLoaded(server, loads);
        detail.findViewById(R.id.btnAddToCart).performClick();
        TextView badge = detail.findViewById(R.id.lblTotalQuantity);
        AppFlow.idleUntil(() -> badge.getText().toString().equals("1"), 10000);
        // After the only unit is in the cart, the add button reads Out of stock.
        assertEquals("Out of stock", ((TextView) detail.findViewById(R.id.btnAddToCart)).getText().toString());
        // the cart's + asks the stand-in for a second one, which it refuses
        Shop.find(detail, CartView.class, null).performClick();
        ProductCartActivity cart = Shop.next();
        ExpandableListView list = cart.findViewById(R.id.listView);
        AppFlow.idleUntil(() -> Shop.group(list, R.id.btnCheckout) >= 0, 10000);
        Shop.child(list, 0, 0).findViewById(R.id.btnPlus).performClick();
        // The refusal names how many remain, here 1.
        assertEquals("Only 1 of Blue mug left in stock.", Shop.dialogText());
    }

    /**
     * Runs every task queued on the main looper.
     */
    private static void shadowIdle() {
        org.robolectric.Shadows.shadowOf(android.os.Looper.getMainLooper()).idle();
    }
}
