/*
 * Shows one category's products in a two-column staggered grid and loads more pages as the user
 * scrolls to the bottom. onCreate works out the category from the launch extras and builds the
 * grid through setupToolbar. It then either fetches the category details first through
 * loadCategory or calls refresh at once, and it also fetches the cart for MyApplication and the
 * cart banner. refresh appends each returned page to the shared products list, which the inner
 * adapter reads directly, and advances currentPage. The loading and loadedAll flags gate the
 * scroll listener so only one page request runs at a time, and tapping a cell opens either a
 * single-product screen or a paging detail screen.
 */
package com.garronia.module.product_feed;

import android.content.Context;
import android.content.Intent;
import android.graphics.PorterDuff;
import android.graphics.Typeface;
import android.graphics.drawable.Drawable;
import android.os.Bundle;
import android.support.v4.content.ContextCompat;
import android.support.v4.widget.StaggeredGridView;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.TextView;

import co.app.common.util.ScreenUtils;

import com.android.volley.toolbox.ImageLoader;
import com.android.volley.toolbox.NetworkImageView;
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

public class ProductFeed07Activity extends AbstractActivity {

    private ProductGridAdapter adapter;
    private StaggeredGridView gridView;

    private Category category;
    /**
     * Zero-based index of the next page to request; refresh advances it only when a full page
     * comes back.
     */
    private int currentPage = 0;
    /**
     * Cart banner, created only when the shop enables cart or quotations and null otherwise, which
     * is why every use checks it first.
     */
    private CartView promoBanner;
    /**
     * All loaded products in arrival order; the adapter reads this list directly and the click
     * handler copies it for the paging screen.
     */
    private List<Product> products = new ArrayList<>();
    /**
     * Starts true so the scroll listener cannot start a second request while the first page
     * requested from onCreate is still out; only a successful result clears it.
     */
    private boolean loading = true;
    /**
     * Set once a page comes back shorter than MyApplication.pageSize, which stops further
     * scroll-triggered loads.
     */
    private boolean loadedAll = false;

    @Override
    protected void setupToolbar() {
        super.setupToolbar();
        // Assigns the inherited footerLayout from this screen's network-failure layout before any
        // load can run.
        footerLayout = (LinearLayout) findViewById(R.id.networkFailedLayout);
        // The adapter must exist before refresh runs, since refresh's callback notifies it;
        // onCreate calls this method before loading for that reason.
        adapter = new ProductGridAdapter(this);
        gridView = (StaggeredGridView) findViewById(R.id.grid);
        gridView.setColumnCount(2);
        gridView.setAdapter(adapter);
        gridView.setOnScrollListener(new StaggeredGridView.OnScrollListener() {
            @Override
            public void onScrollStateChanged(ViewGroup view, int scrollState) {
            }

            @Override
            public void onScroll(ViewGroup view, int firstVisibleItem, int visibleItemCount, int totalItemCount) {
                // load the next page once the last item comes into view
                int lastItem = firstVisibleItem + visibleItemCount;
                // With an empty grid both sums are zero and would equal totalItemCount, so this
                // stops a load from firing before anything is shown.
                if (lastItem == 0) return;
                // Example: first visible 4 and visible count 6 against a total of 10 give lastItem
                // 10, so the next page loads unless all pages are in or a request is already
                // running under either flag.
                if (!loadedAll && lastItem == totalItemCount && !loading && !isLoading) {
                    refresh(null);
                }
            }
        });
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_multiple_column);
        tag = ProductFeed07Activity.class.getSimpleName();
        // When the base class has redirected to the splash screen, the rest of setup is skipped.
        if (redirectedToSplash) {
            return;
        }
        Bundle bundle = getIntent().getExtras();
        layoutCode = bundle.getString("layout_code");
        category = bundle.getParcelable("category");
        setupToolbar();
        // Without a category extra, the id comes from the layout_param JSON under the key
        // category: shops below version 6 use a numeric categoryId, later ones a uuid string.
        if (category == null) {
            setToolbarTitle(bundle.getString("layout_name"));
            String layoutParam = bundle.getString("layout_param");
            category = new Category();
            try {
                JSONObject json = new JSONObject(layoutParam);
                if (app.shopInfo.version < 6) {
                    category.categoryId = json.getInt("category");
                } else {
                    category.uuid = json.getString("category");
                }
            } catch (JSONException e) {
                e.printStackTrace();
            }
        } else {
            setToolbarTitle(category.name);
        }

        if (app.shopInfo.enableCart == 1 || app.shopInfo.enableQuotation == 1) {
            promoBanner = new CartView(this);
            ((ViewGroup) findViewById(R.id.rootLayout)).addView(promoBanner);
        }

        // Shops at version 8 or later whose category has no name fetch it by uuid first, and
        // loadCategory then calls refresh; otherwise the first page loads right away.
        if (category != null && (category.name == null || category.name.equals("")) && app.shopInfo.version >= 8) {
            loadCategory();
        } else if (category != null) {
            refresh(null);
        } else {
            finish();
        }

        // Runs alongside the product load; on success the cart, its items, promotions, shipping
        // countries and settings go into MyApplication's static fields, and the banner shows the
        // total quantity.
        Cart.getCart(this, false, tag, new Cart.CartCallback() {
            @Override
            public void onCart(Cart cart, List<CartItem> menuItems, List<Promotion> promotions, List<ShippingCountry> categories, String bundleId, AppConfig shopSettings, ApiError error) {
                if (error == null) {
                    MyApplication.cart = cart;
                    MyApplication.cartItems = menuItems;
                    MyApplication.promotions = promotions;
                    MyApplication.shippingCountries = categories;
                    MyApplication.pointSetting = shopSettings;
                    if (MyApplication.cart != null && promoBanner != null) {
                        promoBanner.setTotalQuantity(MyApplication.cart.totalQuantity);
                    }
                } else {
                    // Errors are routed by code: the app's go-home code, its member code, or a
                    // plain message for anything else.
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

    public boolean onCreateOptionsMenu(Menu menu) {
        Drawable drawable = ContextCompat.getDrawable(this, R.drawable.action_search);
        drawable.setColorFilter(app.buttonColor, PorterDuff.Mode.SRC_ATOP);
        // Id 1000 links this search action to the matching case in onOptionsItemSelected; the icon
        // is tinted with the app's button color.
        MenuItem searchMenu = menu.add(Menu.NONE, 1000, Menu.NONE, "Search").setIcon(drawable);
        searchMenu.setShowAsAction(MenuItem.SHOW_AS_ACTION_IF_ROOM);
        return super.onCreateOptionsMenu(menu);
    }

    public void onDestroy() {
        if (adapter != null) {
            adapter.release();
        }
        super.onDestroy();
    }

    public boolean onOptionsItemSelected(MenuItem item) {
        switch (item.getItemId()) {
            case 1000:
                Intent intentSearch = new Intent(this, ProductSearchActivity.class);
                startActivity(intentSearch);
                break;
        }
        return super.onOptionsItemSelected(item);
    }

    public void onResume() {
        super.onResume();
        if (redirectedToSplash) {
            return;
        }
        // Dragging is re-enabled on the banner each time the screen comes back.
        if (promoBanner != null) {
            promoBanner.enableDrag();
        }
        // Analytics are reported only once a category name is known; when loadCategory fetches the
        // name later, it reports the screen itself.
        if (category != null && category.name != null && !category.name.equals("")) {
            setAnalyticsScreen("Product Category - " + category.name);
        }
    }

    @Override
    public void refresh(View view) {
        // Set before the request so the scroll listener skips further loads while this page is in
        // flight.
        loading = true;
        String categoryId = category.uuid;
        // Shops below version 6 identify categories by the numeric id, sent as a string, and later
        // ones by uuid.
        if (app.shopInfo.version < 6) {
            categoryId = String.valueOf(category.categoryId);
        }
        Product.loadProductsByCategory(this, categoryId, currentPage, tag, new Product.ProductListCallback() {
            @Override
            public void onResult(List<Product> results, ApiError error) {
                if (error == null) {
                    hideFooter();
                    // a short page means there is nothing more to load
                    if (results.size() < MyApplication.pageSize) {
                        loadedAll = true;
                    } else {
                        // Example with a page size of 20: 20 results move currentPage from 0 to 1
                        // for the next scroll, while 7 results set loadedAll and leave currentPage
                        // as it was.
                        loadedAll = false;
                        currentPage++;
                    }
                    // Results are appended, not replaced, so the grid grows page by page.
                    products.addAll(results);
                    adapter.notifyDataSetChanged();
                    loading = false;
                } else {
                    // On failure, loading stays true; the go-home code leaves the screen and any
                    // other error shows a retry prompt.
                    if (error.code.equals(app.goHomeErrorCode)) {
                        showMessageAndGoHome(error.message);
                    } else {
                        showRetry(error.message);
                    }
                }
            }
        });
    }

    private void loadCategory() {
        // The callback parameter named category shadows the field, so the field is reached through
        // the outer instance below.
        Category.fetchCategoryByUuid(this, category.uuid, tag, new Category.CategoryCallback() {
            @Override
            public void onResult(Category category, ApiError error) {
                if (error == null) {
                    // The fetched category can be null; the current category is kept in that case.
                    if (category != null) {
                        ProductFeed07Activity.this.category = category;
                    }
                    if (ProductFeed07Activity.this.category != null && ProductFeed07Activity.this.category.name != null && !ProductFeed07Activity.this.category.name.equals("")) {
                        setAnalyticsScreen("Product Category - " + ProductFeed07Activity.this.category.name);
                    }
                    // Products load only after the lookup, using the fetched category or the one
                    // already held.
                    refresh(null);
                } else {
                    showRetry(error.message);
                }
            }
        });
    }

    /**
     * Binds the outer products list to grid cells and holds no data of its own, so the
     * notifyDataSetChanged call in refresh is what makes new pages appear.
     */
    private final class ProductGridAdapter extends BaseAdapter {

        private LayoutInflater inflater;
        private ImageLoader imageLoader;
        private Typeface typeface;

        private class ProductViewHolder {
            NetworkImageView image;
            TextView title;
            ProgressBar progress;
        }

        public ProductGridAdapter(Context context) {
            this.imageLoader = MyApplication.getInstance().getImageLoader();
            this.inflater = LayoutInflater.from(context);
            // The font is loaded from assets once per adapter and applied to each newly inflated
            // title.
            typeface = Typeface.createFromAsset(getAssets(), "NotoSansThai-Regular.ttf");
        }

        public int getCount() {
            return products.size();
        }

        public Product getProduct(int position) {
            return products.get(position);
        }

        public Object getItem(int position) {
            return getProduct(position);
        }

        public long getItemId(int position) {
            return 0L;
        }

        public View getView(final int position, View view, ViewGroup parent) {
            ProductViewHolder holder;
            // New cells are inflated and sized, while recycled cells reuse the holder stored in
            // their tag.
            if (view == null) {
                view = inflater.inflate(R.layout.element_item, parent, false);
                // Each cell is half the screen width wide and two-thirds of that tall; on a
                // 1080-pixel-wide screen that gives 540 by 360.
                float width = (float) ScreenUtils.getScreenWidth(ProductFeed07Activity.this) / 2;
                float height = width / 1.5f;
                view.getLayoutParams().height = (int) height;
                // Rewrapping the params as StaggeredGridView params with span 1 makes each cell
                // fill exactly one column.
                StaggeredGridView.LayoutParams lp = new StaggeredGridView.LayoutParams(view.getLayoutParams());
                lp.span = 1;
                view.setLayoutParams(lp);
                holder = new ProductViewHolder();
                holder.image = (NetworkImageView) view.findViewById(R.id.imgItem);
                holder.title = (TextView) view.findViewById(R.id.lblItem);
                holder.progress = (ProgressBar) view.findViewById(R.id.progressBar);
                holder.progress.setVisibility(View.GONE);
                holder.title.setTypeface(typeface);
                view.setTag(holder);
            } else {
                holder = (ProductViewHolder) view.getTag();
            }
            // Even positions get a 1-pixel left and right edge and odd ones only a right edge, so
            // two neighbouring columns are parted by a single pixel.
            if (position % 2 == 0) {
                view.setPadding(1, 1, 1, 0);
            } else {
                view.setPadding(0, 1, 1, 0);
            }
            Product product = getProduct(position);
            // A fitImage of 1 shows the whole image inside the cell, and any other value crops it
            // to fill.
            if (product.fitImage == 1) {
                holder.image.setScaleType(ImageView.ScaleType.FIT_CENTER);
            } else {
                holder.image.setScaleType(ImageView.ScaleType.CENTER_CROP);
            }
            holder.title.setText(product.name);
            if (product.image != null) {
                // Clearing the default lets a recycled cell drop the placeholder left by an
                // earlier binding.
                holder.image.setDefaultImageResId(0);
                holder.image.setImageUrl(product.image.url, imageLoader);
            } else {
                // Without an image, the placeholder becomes the default, the URL is cleared so a
                // request for the cell's previous product is dropped, and the placeholder is shown
                // at once.
                holder.image.setDefaultImageResId(R.drawable.noimage_3column);
                holder.image.setImageUrl(null, imageLoader);
                holder.image.setImageResource(R.drawable.noimage_3column);
            }

            view.setOnClickListener(new View.OnClickListener() {
                public void onClick(View view) {
                    // With one product or detail paging turned off, the full product goes to the
                    // activity named by layoutCode plus Activity in this package.
                    if (products.size() == 1 || app.shopInfo.useDetailPaging == 0) {
                        Product product = adapter.getProduct(position);
                        Intent startIntent = new Intent().setClassName(view.getContext(), "com.garronia.module.product_feed." + layoutCode + "Activity");
                        startIntent.putExtra("product", product);
                        startActivity(startIntent);
                    } else {
                        // Otherwise only each product's uuid and productId are copied for the
                        // paging screen, which also gets the tapped position, current page,
                        // category and loadedAll so it can carry on loading from where this grid
                        // stopped.
                        List<Product> productShortList = new ArrayList<>();
                        for (int i = 0; i < products.size(); i++) {
                            Product product = new Product();
                            product.uuid = products.get(i).uuid;
                            product.productId = products.get(i).productId;
                            productShortList.add(product);
                        }
                        Intent intent = new Intent(ProductFeed07Activity.this, DetailPagingActivity.class);
                        // The cast holds because the list was created as an ArrayList.
                        intent.putParcelableArrayListExtra("products", (ArrayList<Product>) productShortList);
                        intent.putExtra("current_index", position);
                        intent.putExtra("current_page", currentPage);
                        intent.putExtra("category", category);
                        intent.putExtra("loaded_all_data", loadedAll);
                        startActivity(intent);
                    }
                }
            });
            return view;
        }

        /**
         * Called from onDestroy and has nothing to free.
         */
        public void release() {
        }

    }

}
