/*
 * Shows a paged product list for one category and opens product details on tap. The category comes
 * either from the "category" extra or from the "layout_param" JSON: an int id before shop version
 * 6, a uuid string from 6 on. A category without a name is first fetched by loadCategory when the
 * version is 8 or more. loadProducts appends one page per call. It advances page only after a full
 * page, and onScroll asks for the next page when the last row comes into view. page, loading and
 * allLoaded are shared by these methods and are passed to the detail pager. The cart is also
 * fetched into MyApplication's static fields, and the cart banner's count is updated.
 */
package com.garronia.module.product_feed;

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
import com.garronia.model.ApiError;
import com.garronia.model.AppConfig;
import com.garronia.model.Cart;
import com.garronia.model.CartItem;
import com.garronia.model.Category;
import com.garronia.model.Product;
import com.garronia.model.Promotion;
import com.garronia.model.ShippingCountry;
import com.garronia.module.product_feed.fragment.DetailPagingActivity;
import com.garronia.single_theme.AbstractActivity;
import com.garronia.view.CartView;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONException;
import org.json.JSONObject;

public class ProductFeed01Activity extends AbstractActivity implements AbsListView.OnScrollListener {

    private ListView listView;

    /**
     * Next page number to request; it advances only after a full page arrives.
     */
    private int page = 0;
    /**
     * Starts true so that onScroll cannot request a page before the first load started from
     * onCreate finishes.
     */
    private boolean loading = true;
    /**
     * Set once a page comes back shorter than the page size; onScroll then stops requesting.
     */
    private boolean allLoaded = false;

    private Category category;

    private PricedFeedAdapter adapter;
    private CartView bannerView;

    /**
     * Fetches the full category when only its uuid is known, then loads its products. On error a
     * retry loads the products through refresh.
     */
    private void loadCategory() {
        // The callback's category parameter shadows the field, so the field is only replaced when
        // the result is not null.
        Category.fetchCategoryByUuid(this, category.uuid, tag, new Category.CategoryCallback() {
            @Override
            public void onResult(Category category, ApiError error) {
                if (error == null) {
                    if (category != null) {
                        ProductFeed01Activity.this.category = category;
                    }
                    if (ProductFeed01Activity.this.category != null
                            && ProductFeed01Activity.this.category.name != null
                            && !ProductFeed01Activity.this.category.name.equals("")) {
                        // Set here as well, because onResume may run before the name is known.
                        ProductFeed01Activity.this.setAnalyticsScreen("Product Category - " + ProductFeed01Activity.this.category.name);
                    }
                    loadProducts();
                }
                else {
                    showRetry(error.message);
                }
            }
        });
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_product_feed1);

        tag = ProductFeed01Activity.class.getSimpleName();

        if (redirectedToSplash) {
            return;
        }

        Bundle bundle = getIntent().getExtras();
        // Used later to build the single-product detail activity's class name.
        layoutCode = bundle.getString("layout_code");
        category = bundle.getParcelable("category");

        setupToolbar();
        if (category == null) {
            setToolbarTitle(bundle.getString("layout_name"));
            String layoutParam = bundle.getString("layout_param");
            category = new Category();
            try {
                JSONObject param = new JSONObject(layoutParam);
                // Before version 6 the category is identified by its integer id; afterwards by
                // uuid. loadProducts makes the same choice.
                if (app.shopInfo.version < 6) {
                    category.categoryId = param.getInt("category");
                }
                else {
                    category.uuid = param.getString("category");
                }
            } catch (JSONException e) {
                e.printStackTrace();
            }
        }
        else {
            setToolbarTitle(category.name);
        }

        // The cart banner exists only when cart or quotation is enabled; later code null-checks
        // it.
        if (app.shopInfo.enableCart == 1 || app.shopInfo.enableQuotation == 1) {
            bannerView = new CartView(this);
            ViewGroup viewGroup = (ViewGroup) findViewById(R.id.rootLayout);
            viewGroup.addView(bannerView);
        }

        if (category != null && (category.name == null || category.name.equals("")) && app.shopInfo.version >= 8) {
            loadCategory();
        }
        else if (category != null) {
            loadProducts();
        }
        else {
            finish();
        }

        // Runs alongside the product load. On success, the cart, items, promotions, shipping
        // countries and point settings are stored in MyApplication's static fields for other
        // screens.
        Cart.getCart(this, false, tag, new Cart.CartCallback() {
            @Override
            public void onCart(Cart cart, List<CartItem> items, List<Promotion> promotions, List<ShippingCountry> countries, String message, AppConfig config, ApiError error) {
                if (error == null) {
                    MyApplication.cart = cart;
                    MyApplication.cartItems = items;
                    MyApplication.promotions = promotions;
                    MyApplication.shippingCountries = countries;
                    MyApplication.pointSetting = config;

                    if (MyApplication.cart != null && bannerView != null) {
                        bannerView.setTotalQuantity(MyApplication.cart.totalQuantity);
                    }
                }
                else {
                    if (error.code.equals(app.goHomeErrorCode)) {
                        showMessageAndGoHome(error.message);
                    }
                    else if (error.code.equals(app.loginCode)) {
                        showMemberPrompt(error.message);
                    }
                    else {
                        showInfo(error.message);
                    }
                }
            }
        });
    }

    private void loadProducts() {
        loading = true;
        String value = category.uuid;
        // Selects the same identifier as onCreate: categoryId as text before version 6, uuid
        // otherwise.
        if (app.shopInfo.version < 6) {
            value = String.valueOf(category.categoryId);
        }

        Product.loadProductsByCategory(this, value, page, tag, new Product.ProductListCallback() {
            @Override
            public void onResult(List<Product> products, ApiError error) {
                if (error == null) {
                    hideFooter();
                    // Example with page size 20: 20 products move page from 0 to 1 and keep more
                    // pages possible, while 7 products mark everything loaded and leave page
                    // unchanged.
                    if (products.size() < MyApplication.pageSize) {
                        allLoaded = true;
                    }
                    else {
                        allLoaded = false;
                        page++;
                    }
                    adapter.addItems(products);
                    // On error, loading stays true, so scrolling makes no more requests; another
                    // load happens only through refresh, which showRetry offers.
                    loading = false;
                } else {
                    if (error.code.equals(app.goHomeErrorCode)) {
                        showMessageAndGoHome(error.message);
                    } else {
                        showRetry(error.message);
                    }
                }
            }
        });
    }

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
            public void onItemClick(AdapterView<?> adapterView, View view, int position, long l) {
                Intent intent;

                // A single product, or detail paging turned off, opens one detail screen;
                // otherwise a pager over every loaded product opens.
                if (adapter.getCount() == 1 || app.shopInfo.useDetailPaging == 0) {
                    Product product = adapter.getProduct(position);
                    // Built from the layout code, e.g. "Detail02" gives
                    // "com.garronia.module.product_feed.Detail02Activity"; a class that does not
                    // exist fails at startActivity.
                    String className = "com.garronia.module.product_feed." + layoutCode + "Activity";
                    intent = new Intent().setClassName(view.getContext(), className);
                    intent.putExtra("product", product);
                } else {

                    // Only uuid and productId are copied into fresh products, keeping the extras
                    // small.
                    List<Product> products = new ArrayList<>();
                    for (int i = 0; i < adapter.getProducts().size(); i++) {
                        Product product = new Product();
                        product.uuid = adapter.getProducts().get(i).uuid;
                        product.productId = adapter.getProducts().get(i).productId;
                        products.add(product);
                    }

                    intent = new Intent(ProductFeed01Activity.this, DetailPagingActivity.class);
                    intent.putParcelableArrayListExtra("products", (ArrayList<? extends Parcelable>) products);
                    intent.putExtra("current_index", position);
                    // Passes the current paging state: the next page number, the category, and
                    // whether all pages are loaded.
                    intent.putExtra("current_page", page);
                    intent.putExtra("category", category);
                    intent.putExtra("loaded_all_data", allLoaded);
                }
                startActivity(intent);
            }
        });
    }

    @Override
    public void onResume() {
        super.onResume();

        if (redirectedToSplash) {
            return;
        }

        if (bannerView != null) {
            bannerView.enableDrag();
        }

        if (category != null && category.name != null && !category.name.equals("")) {
            setAnalyticsScreen("Product Category - " + category.name);
        }
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        Drawable icon = ContextCompat.getDrawable(this, R.drawable.action_search);
        // Tints the search icon with the app's button color; the item's id 1000 is matched in
        // onOptionsItemSelected.
        icon.setColorFilter(app.buttonColor, PorterDuff.Mode.SRC_ATOP);

        menu.add(0, 1000, 0, "Search").setIcon(icon).setShowAsAction(MenuItem.SHOW_AS_ACTION_IF_ROOM);
        return super.onCreateOptionsMenu(menu);
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem menuItem) {

        if (menuItem.getItemId() == 1000) {
            Intent intent = new Intent(this, ProductSearchActivity.class);
            startActivity(intent);
        }

        return super.onOptionsItemSelected(menuItem);
    }

    @Override
    public void onDestroy() {
        if (adapter != null) {
            // Releases the adapter's products; it may be null if onCreate returned early.
            adapter.clear();
        }
        super.onDestroy();
    }

    @Override
    public void onScrollStateChanged(AbsListView absListView, int i) {

    }

    @Override
    public void onScroll(AbsListView view, int firstVisibleItem, int visibleItemCount,
                         int totalItemCount) {
        // Example: first visible 5 and 10 visible give 15; with 15 items in total, the next page
        // loads if no load is running.
        int lastInScreen = firstVisibleItem + visibleItemCount;

        // A count of 0 means nothing is on screen, so no page is requested.
        if(lastInScreen != 0 && !allLoaded) {
            // Both this class's loading flag and the base class's isLoading must be false.
            if (lastInScreen == totalItemCount && !loading && !isLoading) {
                loadProducts();
            }
        }
    }

    @Override
    public void refresh(View view) {
        // Retries the current page, since page did not advance after a failure.
        loadProducts();
    }
}
