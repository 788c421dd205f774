/*
 * Shows a paged list of recommended products for one layout and adds the next page when the list
 * is scrolled to its end. onCreate reads the layout extras, calls setupToolbar to wire the list
 * and adapter, then starts the first page load and a cart fetch. The cart results are stored in
 * MyApplication's static fields, and the cart view's total is updated if that view exists.
 * loadNextPage, onScroll and refresh share the loading, loadedAllData and currentPage fields. A
 * tapped item opens either the detail pager with that paging state or an activity named after
 * layoutCode.
 */
package com.garronia.module.product_feed.recommend;

import android.content.Intent;
import android.graphics.PorterDuff;
import android.graphics.drawable.Drawable;
import android.os.Bundle;
import android.os.Parcelable;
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
import com.garronia.application.MyApplication;
import com.garronia.model.AppConfig;
import com.garronia.model.ApiError;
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

public class ProductRecommend01Activity extends AbstractActivity implements AbsListView.OnScrollListener {

    /**
     * Owns the products loaded so far; each page is appended through addItems, and onDestroy
     * clears it.
     */
    private PricedFeedAdapter adapter;
    /**
     * Index of the next page to request, starting at 0; it advances only after a full page
     * arrives, so a failed request is retried with the same value.
     */
    private int currentPage = 0;
    /**
     * Starts true and is reset to false only after a successful response, so after an error
     * onScroll never requests again and only refresh can.
     */
    private boolean loading = true;
    /**
     * Set once a short page arrives; onScroll then stops requesting pages.
     */
    private boolean loadedAllData = false;
    /**
     * Created only when the cart or quotations are enabled and null otherwise, so every use checks
     * it first.
     */
    private CartView adView;
    private ListView listView;

    //Private Method;
    private void loadNextPage() {
        // Set before the request so scroll events arriving while it is in flight do not request
        // the same page again.
        loading = true;
        Product.loadRecommendations(this, currentPage, tag, new Product.ProductListCallback() {
            @Override
            public void onResult(List<Product> products, ApiError error) {
                if (error == null) {
                    hideFooter();
                    // A page shorter than MyApplication.pageSize is taken as the last one; for
                    // example, with a value of 20, a page of 7 ends paging and currentPage is not
                    // advanced.
                    if (products.size() < MyApplication.pageSize) {
                        loadedAllData = true;
                    } else {
                        loadedAllData = false;
                        currentPage += 1;
                    }
                    adapter.addItems(products);
                    loading = false;

                } else {
                    // On failure the loading flag stays true; the go-home error code leaves the
                    // screen, any other error offers a retry.
                    if (error.code.equals(app.goHomeErrorCode)) {
                        showMessageAndGoHome(error.message);
                    } else {
                        showRetry(error.message);
                    }
                }

            }
        });
    }


    //Override Method;
    @Override
    protected void setupToolbar() {
        super.setupToolbar();
        listView = (ListView) findViewById(R.id.listView);
        footerLayout = (LinearLayout) findViewById(R.id.networkFailedLayout);
        adapter = new PricedFeedAdapter(this);
        listView.setAdapter(adapter);
        listView.setOnScrollListener(this);
        listView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> adapterView, View view, int i, long l) {
                Product product;
                Intent intent;
                // The pager is used only when more than one item is listed and detail paging is
                // enabled; otherwise the single product screen named by layoutCode is opened.
                if (adapter.getCount() != 1 && app.shopInfo.useDetailPaging != 0) {
                    List<Product> productList = new ArrayList<Product>();
                    for (int j = 0; j < adapter.getProducts().size(); j++) {
                        // Only uuids and ids are copied into the extras, so the pager receives small
                        // Product objects rather than full ones.
                        Product product1 = new Product();
                        product1.uuid = adapter.getProducts().get(j).uuid;
                        product1.productId = adapter.getProducts().get(j).productId;
                        productList.add(product1);
                    }
                    intent = new Intent(ProductRecommend01Activity.this, DetailPagingActivity.class);
                    // The cast holds because productList is the ArrayList built just above.
                    intent.putParcelableArrayListExtra("products", (ArrayList<? extends Parcelable>) productList);
                    // The tapped position plus the current page and loadedAllData are passed so
                    // the pager receives where this list stopped.
                    intent.putExtra("current_index", i);
                    intent.putExtra("current_page", currentPage);
                    intent.putExtra("loaded_all_data", loadedAllData);
                    intent.putExtra("is_recommend", true);
                } else {
                    product = (Product) adapter.getProduct(i);
                    // The target class name is built from the layout code, so layoutCode must name
                    // an existing Activity in com.garronia.module.product_feed.
                    intent = new Intent().setClassName(view.getContext(), "com.garronia.module.product_feed." + layoutCode + "Activity");
                    intent.putExtra("product", product);
                }
                startActivity(intent);
            }
        });
    }
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_product_feed1);
        // tag is passed with both the recommendation and cart requests made by this screen.
        tag = ProductRecommend01Activity.class.getSimpleName();
        // When the base class has redirected to the splash screen, no view or request is set up;
        // onResume checks the same flag.
        if (redirectedToSplash) {
            return;
        }
        // Extras are read without a null check, so this screen must be started with layout_code
        // and layout_name.
        Bundle bundle = getIntent().getExtras(); //data being sent to the page
        layoutCode = bundle.getString("layout_code");
        layoutName = getIntent().getExtras().getString("layout_name");

        // Must run before loadNextPage, whose callback appends to the adapter created here.
        setupToolbar();
        setToolbarTitle(bundle.getString("layout_name"));

        if (app.shopInfo.enableCart == 1 || app.shopInfo.enableQuotation == 1) {
            adView = new CartView(this);
            ViewGroup rootLayout = (ViewGroup) findViewById(R.id.rootLayout);
            rootLayout.addView(adView);
        }
        loadNextPage();

        // Runs alongside the first page load; the badge is updated only when both the cart and the
        // cart view are present.
        Cart.getCart(this, false, tag, new Cart.CartCallback() {
            @Override
            public void onCart(Cart menu, List<CartItem> menuItems, List<Promotion> promotions, List<ShippingCountry> categories, String branchPickupDue, AppConfig shopSettings, ApiError error) {
                if (error == null) {
                    MyApplication.cart = menu;
                    MyApplication.cartItems = menuItems;
                    MyApplication.promotions = promotions;
                    MyApplication.shippingCountries = categories;
                    MyApplication.pointSetting = shopSettings;
                    if (MyApplication.cart != null && adView != null) {
                        adView.setTotalQuantity(MyApplication.cart.totalQuantity);
                    }
                } else {
                    if (error.code.equals(app.goHomeErrorCode)) {
                        showMessageAndGoHome(error.message);
                    } else if (error.code.equals(app.memberErrorCode)) {
                        showMemberPrompt(error.message);
                    } else {
                        showInfo(error.message);
                    }
                }
            }
        });
    }
    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        Drawable drawable = ContextCompat.getDrawable(this, R.drawable.action_search);
        drawable.setColorFilter(app.buttonColor, PorterDuff.Mode.SRC_ATOP);
        // Item id 1000 is the one onOptionsItemSelected matches to open the search screen.
        menu.add(0, 1000, 0, "Search")
                .setIcon(drawable)
                .setShowAsAction(MenuItem.SHOW_AS_ACTION_IF_ROOM);
        return super.onCreateOptionsMenu(menu);
    }
    @Override
    public void onDestroy() {
        // The adapter is null when onCreate returned early for the splash redirect.
        if (adapter != null) {
            adapter.clear();
        }
        super.onDestroy();
    }
    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        int itemId = item.getItemId();
        if (itemId == 1000) {
            Intent intent = new Intent(this, ProductSearchActivity.class);
            startActivity(intent);
        }
        return super.onOptionsItemSelected(item);
    }
    @Override
    public void onResume() {
        super.onResume();
        if (redirectedToSplash) {
            return;
        }

        if (adView != null) {
            adView.enableDrag();
        }
        setAnalyticsScreen("Menu - " + layoutName);
    }
    @Override
    public void onScroll(AbsListView absListView, int i, int i1, int i2) {
        // The three ints are the first visible position, the visible count and the total count;
        // for example 10 + 10 = 20 equals a total of 20, so the end is reached and the next page
        // is requested.
        int lastInScreen = i + i1;
        // A sum of 0 means no rows are visible, such as before the first page arrives.
        if (lastInScreen == 0) {
            //Do nothing
        } else if (loadedAllData == false && (lastInScreen == i2)) {
            // Both this screen's loading flag and the inherited isLoading flag must be false
            // before a new request starts.
            if (loading == false && isLoading == false) {
                loadNextPage();
            }
        }
    }
    @Override
    public void onScrollStateChanged(AbsListView absListView, int i) {
        //Not implement
    }
    @Override
    public void refresh(View view) {
        // Used as the retry action; it calls loadNextPage directly, bypassing the loading and
        // loadedAllData checks in onScroll, and requests currentPage again.
        loadNextPage();
    }

}
