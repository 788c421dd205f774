/*
 * Shows new-arrival products in a list that loads one page at a time from Product.loadNewArrivals
 * as the user scrolls to the bottom. loadNextPage, onScroll and the row click handler share
 * currentPage, loading and allDataLoaded. The load callback moves the page on and clears loading.
 * onScroll asks for a page only when the last row is visible and no load is running. A tap passes
 * the page state on to DetailPagingActivity. onCreate also fetches the cart once and copies its
 * parts into app fields, including the shipping countries, and shows the cart total when a cart
 * view exists.
 */
package com.garronia.module.product_feed.arrival;

import android.content.Intent;
import android.graphics.PorterDuff;
import android.graphics.drawable.Drawable;
import android.os.Bundle;
import android.support.v4.content.ContextCompat;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AbsListView;
import android.widget.AdapterView;
import android.widget.LinearLayout;
import android.widget.ListView;

import com.garronia.adapter.PricedFeedAdapter;
import com.garronia.app30f680c63faeca6a0752efc356bd758bd830e164.R;
import com.garronia.model.ApiError;
import com.garronia.model.AppConfig;
import com.garronia.model.Cart;
import com.garronia.model.CartItem;
import com.garronia.model.Product;
import com.garronia.model.Promotion;
import com.garronia.model.ShippingCountry;
import com.garronia.module.product_feed.ProductSearchActivity;
import com.garronia.module.product_feed.fragment.DetailPagingActivity;
import com.garronia.single_theme.AbstractActivity;
import com.garronia.view.CartView;

import java.util.ArrayList;
import java.util.List;

public class ProductArrival01Activity extends AbstractActivity implements AbsListView.OnScrollListener {

    private ListView productList;
    private PricedFeedAdapter adapter;
    /**
     * Index of the next page to request; it starts at 0 and grows only after a full page arrives.
     */
    private int currentPage = 0;
    /**
     * Starts true so onScroll cannot start a request before the one onCreate makes. It stays true
     * after a failed load, so scrolling asks for nothing more until refresh calls loadNextPage
     * again.
     */
    private boolean loading = true;
    /**
     * Set once a short page arrives; onScroll then stops asking for pages.
     */
    private boolean allDataLoaded = false;
    private CartView cartView;

    private void loadNextPage() {

        // Set before the request so a scroll event while it runs cannot start a second load of the
        // same page.
        loading = true;

        Product.loadNewArrivals(this, currentPage, tag, new Product.ProductListCallback() {
            @Override
            public void onResult(List<Product> products, ApiError error) {
                if (error == null) {
                    hideFooter();

                    // A page shorter than app.pageSize is taken as the last page. With a value
                    // of 20, a page of 12 stops paging, while a page of exactly 20 moves
                    // currentPage on.
                    if (products.size() < app.pageSize) {
                        allDataLoaded = true;
                    }
                    else {
                        allDataLoaded = false;
                        currentPage++;
                    }
                    adapter.addItems(products);

                    loading = false;
                }
                else {
                    // The go-home error code leaves through showMessageAndGoHome; any other error
                    // shows a retry prompt, and because currentPage was not moved on, a retry asks
                    // for the same page again.
                    if (error.code.equals(app.goHomeErrorCode)) {
                        showMessageAndGoHome(error.message);
                        return;
                    }
                    showRetry(error.message);
                }
            }
        });

    }

    @Override
    protected void setupToolbar() {
        super.setupToolbar();

        productList = (ListView) findViewById(R.id.listView);
        footerLayout = (LinearLayout) findViewById(R.id.networkFailedLayout);
        adapter = new PricedFeedAdapter(this);
        productList.setAdapter(adapter);

        // The activity itself is the scroll listener; onScroll decides when the next page is
        // requested.
        productList.setOnScrollListener(this);

        productList.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                Intent i;
                // With more than one row and paging enabled, only the uuids and ids are passed, together
                // with the page state, so the pager can keep loading pages after the current one.
                if (adapter.getCount() != 1 && app.shopInfo.useDetailPaging != 0) {
                    // Each copy holds only uuid and productId, made in adapter order so
                    // current_index below points at the tapped product; the list is built as an
                    // ArrayList so the cast for the extra holds.
                    List<Product> products = new ArrayList<Product>();
                    for (int j = 0; j < adapter.getProducts().size(); j++) {
                        Product p = new Product();
                        p.uuid = adapter.getProducts().get(j).uuid;
                        p.productId = adapter.getProducts().get(j).productId;
                        products.add(p);
                    }
                    i = new Intent(ProductArrival01Activity.this, DetailPagingActivity.class);
                    i.putParcelableArrayListExtra("products", (ArrayList<Product>) products);
                    i.putExtra("current_index", position);
                    i.putExtra("current_page", currentPage);
                    i.putExtra("loaded_all_data", allDataLoaded);
                    i.putExtra("is_arrival", true);
                } else {
                    // With a single row or paging off, the full product goes to a detail screen
                    // looked up by class name from layoutCode: a code C gives
                    // com.garronia.module.product_feed.CActivity, so the code must match an
                    // activity class in that package.
                    Product p = adapter.getProduct(position);
                    String className = "com.garronia.module.product_feed." + layoutCode + "Activity";
                    i = new Intent().setClassName(view.getContext(), className);
                    i.putExtra("product", p);
                }
                startActivity(i);
            }
        });
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_product_feed1);

        tag = ProductArrival01Activity.class.getSimpleName();

        if (redirectedToSplash) {
            return;
        }

        Bundle layoutBundle = getIntent().getExtras();
        // layoutCode later picks the detail screen, and layoutName names the analytics screen in
        // onResume.
        layoutCode = layoutBundle.getString("layout_code");
        layoutName = getIntent().getExtras().getString("layout_name");

        // Must run before loadNextPage, since the load callback adds products to the adapter made
        // here.
        setupToolbar();

        setToolbarTitle(layoutBundle.getString("layout_name"));

        // A cart view exists only when cart or quotation is enabled; otherwise cartView stays
        // null, which the cart callback and onResume check.
        if (app.shopInfo.enableCart == 1 || app.shopInfo.enableQuotation == 1) {
            // initialize cart view
            cartView = new CartView(this);
            ((ViewGroup) findViewById(R.id.rootLayout)).addView(cartView);
        }

        loadNextPage();

        // The cart is requested right after the first page, without waiting for that page to
        // arrive.
        Cart.getCart(this, false, tag, new Cart.CartCallback() {
            @Override
            public void onCart(Cart cart, List<CartItem> menuItems, List<Promotion> promotions, List<ShippingCountry> categories, String html, AppConfig shopSettings, ApiError error) {
                if (error == null) {
                    app.cart = cart;
                    app.cartItems = menuItems;
                    app.promotions = promotions;
                    // The shipping countries from the cart response are stored where
                    // ShippingCountryListActivity reads them.
                    app.shippingCountries = categories;
                    app.pointSetting = shopSettings;

                    if (app.cart != null && cartView != null) {
                        cartView.setTotalQuantity(app.cart.totalQuantity);
                    }
                }
                else {
                    // Go-home and member errors each get their own prompt and return; any other
                    // error is shown as plain info.
                    if (error.code.equals(app.goHomeErrorCode)) {
                        showMessageAndGoHome(error.message);
                        return;
                    }
                    else if (error.code.equals(app.memberErrorCode)) {
                        showMemberPrompt(error.message);
                        return;
                    }
                    showInfo(error.message);
                }
            }
        });
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        // The search icon is tinted with the app's button color; SRC_ATOP keeps the icon's shape
        // and replaces its color.
        Drawable search = ContextCompat.getDrawable(this, R.drawable.action_search);
        search.setColorFilter(app.buttonColor, PorterDuff.Mode.SRC_ATOP);
        // Item id 1000 is the value onOptionsItemSelected checks to open the product search
        // screen.
        menu.add(Menu.NONE, 1000, Menu.NONE, "Search").setIcon(search).setShowAsAction(MenuItem.SHOW_AS_ACTION_IF_ROOM);

        return super.onCreateOptionsMenu(menu);

    }

    @Override
    public void onDestroy() {
        // The adapter is null when onCreate stopped at a splash redirect before setupToolbar ran.
        if (adapter != null) {
            adapter.clear();
        }
        super.onDestroy();
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        if (item.getItemId() == 1000) {
            Intent i = new Intent(this, ProductSearchActivity.class);
            startActivity(i);
        }
        return super.onOptionsItemSelected(item);
    }

    @Override
    public void onResume() {
        super.onResume();

        if (redirectedToSplash) {
            return;
        }

        // cartView is null when cart and quotation are both off, or after a splash redirect.
        if (cartView != null) {
            cartView.enableDrag();
        }

        setAnalyticsScreen("Menu - " + layoutName);
    }


    @Override
    public void onScroll(AbsListView absListView, int i, int i1, int i2) {
        // The arguments are the first visible row, the number of visible rows and the total row
        // count. With first 15, visible 5 and total 20, lastInScreen is 20, equal to the total, so
        // the last row is on screen and a page is requested. The zero check keeps an empty list,
        // where 0 equals 0, from starting a load; the base class's isLoading must also be false.
        int lastInScreen = i + i1;
        if ((lastInScreen != 0 && !allDataLoaded && (lastInScreen == i2) && (!loading && !isLoading))) {
            loadNextPage();
        }
    }

    @Override
    public void onScrollStateChanged(AbsListView absListView, int i) {

    }


    @Override
    public void refresh(View view) {
        // Requests currentPage as it stands, so after an error this retries the page that failed.
        loadNextPage();
    }

}
