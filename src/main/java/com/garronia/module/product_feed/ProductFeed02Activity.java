/*
 * Shows one category's products in a paged ListView and loads the next page whenever the list is
 * scrolled to its last row. onCreate gets the category from the intent, either as a parcelled
 * Category or from JSON in layout_param. It then fetches the category first when its name is
 * missing on API version 8 or later, and otherwise calls loadProducts directly. currentPage,
 * loading and loadedAllData are shared by loadProducts, onScroll and the click handler, which
 * passes them to the paging detail screen. A cart view is added when the shop enables the cart or
 * ordering, and the cart is fetched once to fill in its total quantity.
 */
package com.garronia.module.product_feed;

import android.content.Intent;
import android.graphics.PorterDuff;
import android.graphics.drawable.Drawable;
import android.os.Bundle;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AbsListView;
import android.widget.AdapterView;
import android.widget.LinearLayout;
import android.widget.ListView;

import com.garronia.adapter.FeedAdapter;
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

public class ProductFeed02Activity extends AbstractActivity implements AbsListView.OnScrollListener {
    private FeedAdapter adapter;
    private ListView listView;
    /**
     * Zero-based page requested next; it moves forward only after a full page arrives.
     */
    private int currentPage = 0;
    private CartView cartView;
    private Category category;
    /**
     * Starts true so onScroll cannot start a load before onCreate's first request returns, and
     * stays true after a failed load, so scrolling alone never retries.
     */
    private boolean loading = true;
    /**
     * Set once a page shorter than MyApplication.pageSize arrives; onScroll then stops asking
     * for pages.
     */
    private boolean loadedAllData = false;

    /**
     * Fetches the category by uuid to fill in its name and replaces the field with a non-null
     * result. It reports the analytics screen when a name is present and then loads the first page.
     * On an error a retry requests the products through refresh.
     */
    private void loadCategory() {
        Category.fetchCategoryByUuid(this, category.uuid, tag, new Category.CategoryCallback() {
            @Override
            public void onResult(Category category, ApiError error) {
                if(error == null) {
                    if (category != null) {
                        ProductFeed02Activity.this.category = category;
                    }
                    if(ProductFeed02Activity.this.category != null && ProductFeed02Activity.this.category.name != null
                            && !ProductFeed02Activity.this.category.name.equals("")) {
                        setAnalyticsScreen("Product Category - " + ProductFeed02Activity.this.category.name);
                    }
                    loadProducts();
                } else {
                    showRetry(error.message);
                }
            }
        });
    }

    /**
     * Requests page currentPage for the category and appends the result to the adapter. The
     * adapter is created on the first call only, so later pages add to the same adapter and its
     * items.
     */
    private void loadProducts() {
        loading = true;
        if(adapter == null) {
            adapter = new FeedAdapter(this, category);
            listView.setAdapter(adapter);
        }

        // For shop version below 6 the numeric categoryId is sent as text instead of the uuid,
        // matching the one field onCreate fills in from layout_param.
        String uuidOrId = category.uuid;
        if(app.shopInfo.version < 6) {
            uuidOrId = String.valueOf(category.categoryId);
        }
        Product.loadProductsByCategory(this, uuidOrId, currentPage, tag, new Product.ProductListCallback() {
            @Override
            public void onResult(List<Product> products, ApiError error) {
                if(error == null) {
                    hideFooter();
                    // A short page marks the end. If MyApplication.pageSize were 20, a page of
                    // 20 results moves currentPage on, while a page of 7 sets loadedAllData and
                    // leaves the page unchanged.
                    if(products.size() < MyApplication.pageSize) {
                        loadedAllData = true;
                    } else {
                        loadedAllData = false;
                        currentPage++;
                    }
                    adapter.addItems(products);
                    loading = false;
                } else {
                    // Errors equal to app.goHomeErrorCode leave the screen through
                    // showMessageAndGoHome; any other error goes to showRetry, and loading stays
                    // true.
                    if(error.code.equals(app.goHomeErrorCode)) {
                        showMessageAndGoHome(error.message);
                    } else {
                        showRetry(error.message);
                    }
                }
            }
        });
    }

    /**
     * Binds the list and footer views and installs the scroll and click listeners. onCreate must
     * call it before loadProducts, which sets the adapter on listView.
     */
    @Override
    protected void setupToolbar() {
        super.setupToolbar();

        listView = (ListView) findViewById(R.id.listView);
        footerLayout = (LinearLayout) findViewById(R.id.networkFailedLayout);

        listView.setOnScrollListener(this);
        listView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                Intent intent;
                // A single item, or paging turned off by the shop, opens that one product
                // directly; otherwise the detail pager receives every loaded item.
                if(adapter.getCount() == 1 || app.shopInfo.useDetailPaging == 0) {
                    Product product = adapter.getProduct(position);
                    // Open the product detail screen named by the layout code.
                    intent = new Intent().setClassName(view.getContext(), "com.garronia.module.product_feed." + layoutCode + "Activity");
                    intent.putExtra("product", product);
                } else {
                    // Only uuid and productId are copied, so the extra carries small Product
                    // objects rather than the full loaded items.
                    List<Product> smallProductInfos = new ArrayList<Product>();
                    for (int i = 0; i < adapter.getItems().size(); i++) {
                        Product product = new Product();
                        product.uuid = adapter.getItems().get(i).uuid;
                        product.productId = adapter.getItems().get(i).productId;
                        smallProductInfos.add(product);
                    }

                    intent = new Intent(ProductFeed02Activity.this, DetailPagingActivity.class);
                    intent.putParcelableArrayListExtra("products", (ArrayList<? extends android.os.Parcelable>) smallProductInfos);
                    // The pager is given the tapped index plus this list's paging state: the next
                    // page, the category and the end flag.
                    intent.putExtra("current_index", position);
                    intent.putExtra("current_page", currentPage);
                    intent.putExtra("category", category);
                    intent.putExtra("loaded_all_data", loadedAllData);
                }
                startActivity(intent);
            }
        });
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // The layout is set before the splash check and setupToolbar, because setupToolbar looks
        // up views in it.
        setContentView(R.layout.activity_product_feed1);

        tag = ProductFeed02Activity.class.getSimpleName();

        // After the base class has sent the user to the splash screen nothing else is set up;
        // onResume returns early for the same reason.
        if(redirectedToSplash) {
            return;
        }

        Bundle bundle = getIntent().getExtras();
        category = bundle.getParcelable("category");
        // layout_code is also used to build the class name of the detail activity opened for a
        // single product.
        layoutCode = bundle.getString("layout_code");

        setupToolbar();
        // Without a parcelled category, layout_param is parsed as JSON whose "category" key holds
        // an int id below API version 6 or a uuid string otherwise. On a JSON error only the stack
        // trace is printed and the empty Category is still used.
        if(category == null) {
            setToolbarTitle(bundle.getString("layout_name"));
            String params = bundle.getString("layout_param");
            category = new Category();
            try {
                JSONObject object = new JSONObject(params);
                if(app.shopInfo.version < 6) {
                    category.categoryId = object.getInt("category");
                } else {
                    category.uuid = object.getString("category");
                }
            } catch (JSONException e) {
                e.printStackTrace();
            }
        } else {
            setToolbarTitle(category.name);
        }

        // The floating cart view exists only when the cart or ordering is enabled, which is why
        // later code checks cartView for null.
        if (app.shopInfo.enableCart == 1 || app.shopInfo.enableQuotation == 1) {
            cartView = new CartView(this);
            ViewGroup root = (ViewGroup) findViewById(R.id.rootLayout);
            root.addView(cartView);
        }

        if(category != null && (category.name == null || category.name.equals("")) && app.shopInfo.version >= 8){
            // The category name is missing, so fetch the category first.
            loadCategory();
        } else {
            if(category != null) {
                loadProducts();
            } else {
                finish();
            }
        }

        // The cart is fetched separately from the products. On success its parts are stored in
        // MyApplication's static fields and the cart view shows the total quantity.
        Cart.getCart(this, false, tag, new Cart.CartCallback() {
            @Override
            public void onCart(Cart cart, List<CartItem> menuItems, List<Promotion> promotions, List<ShippingCountry> categories, String clubcardBarcode, AppConfig shopSettings, ApiError error) {
                if(error == null) {
                    MyApplication.cart = cart;
                    MyApplication.cartItems = menuItems;
                    MyApplication.promotions = promotions;
                    MyApplication.shippingCountries = categories;
                    MyApplication.pointSetting = shopSettings;
                    if(MyApplication.cart != null && cartView != null) {
                        cartView.setTotalQuantity(MyApplication.cart.totalQuantity);
                    }
                } else {
                    // goHomeErrorCode returns to the home screen, memberErrorCode shows the member
                    // prompt, and any other error is only shown as information.
                    if(error.code.equals(app.goHomeErrorCode)) {
                        showMessageAndGoHome(error.message);
                    } else if(error.code.equals(app.memberErrorCode)) {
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
        // Adds a search action tinted with the shop's button color; its id 1000 is matched in
        // onOptionsItemSelected.
        Drawable drawable = android.support.v4.content.ContextCompat.getDrawable(this, R.drawable.action_search);
        drawable.setColorFilter(app.buttonColor, PorterDuff.Mode.SRC_ATOP);
        menu.add(0, 1000, 0, "Search")
                .setIcon(drawable)
                .setShowAsAction(MenuItem.SHOW_AS_ACTION_IF_ROOM);
        return super.onCreateOptionsMenu(menu);
    }

    @Override
    public void onDestroy() {
        // adapter is still null if no load ever started, for example when onCreate returned after
        // the splash redirect.
        if(adapter != null) {
            adapter.reset();
        }
        super.onDestroy();
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        if(item.getItemId() == 1000) {
            startActivity(new Intent(this, ProductSearchActivity.class));
        }

        return super.onOptionsItemSelected(item);
    }

    @Override
    public void onResume() {
        super.onResume();

        if(redirectedToSplash) {
            return;
        }

        if (cartView != null) {
            cartView.enableDrag();
        }

        // The analytics screen is reported on every resume, but only once a category name is
        // known.
        if(category != null && category.name != null && !category.name.equals("")){
            setAnalyticsScreen("Product Category - " + category.name);
        }
    }

    @Override
    public void onScrollStateChanged(AbsListView view, int scrollState) {

    }

    /**
     * Loads the next page when the last visible row is the last row. For example, firstVisibleItem
     * 10 with 5 visible and 15 in total gives lastItem 15, which starts a load unless one is
     * running (loading or the base class's isLoading) or every page has arrived.
     */
    @Override
    public void onScroll(AbsListView view, int firstVisibleItem, int visibleItemCount, int totalItemCount) {
        int lastItem = firstVisibleItem + visibleItemCount;

        // A sum of zero means nothing is visible, as with an empty list, so no load starts.
        if (lastItem == 0) {
           return;
        }

        if (loadedAllData) {
            return;
        }

        if (lastItem == totalItemCount) {
            if(loading || isLoading) {
                return;
            }
            loadProducts();
        }
    }

    /**
     * Retry action: it asks for the same currentPage again, since a failed load never advances it.
     */
    @Override
    public void refresh(View view) {
        loadProducts();
    }
}
