/*
 * Shows the products of one category in a two-column staggered grid, with the first product in a
 * full-width highlight cell, and loads more pages as the user scrolls to the end. onCreate takes
 * the category from the intent, either as a parcelable or from the layout_param JSON. It then
 * either fetches the category by uuid first or calls refresh directly. Each refresh appends one
 * page to the products list, which the inner adapter reads in place. The fields page, loading and
 * allLoaded are shared by refresh and the scroll listener, so only one request runs at a time and
 * loading stops after the last page. Tapping a cell opens either a single detail screen or a
 * paging detail screen.
 */
package com.garronia.module.product_feed;

import android.content.Context;
import android.content.Intent;
import android.graphics.PorterDuff;
import android.graphics.Typeface;
import android.graphics.drawable.Drawable;
import android.os.Bundle;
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

public class ProductFeed11Activity extends AbstractActivity {

    private StaggeredGridView gridView;
    private ProductGridAdapter adapter;
    /**
     * Zero-based index of the next page to request. It advances only when a page comes back full,
     * so a failed request is later made again with the same index.
     */
    private int page = 0;
    private List<Product> products = new ArrayList<>();
    private Category category;
    /**
     * True while a page request is in flight. It starts true so the scroll listener cannot load
     * before the first refresh. It is cleared only on success, so after an error scrolling does
     * not load again by itself.
     */
    private boolean loading = true;
    /**
     * Set once a page comes back shorter than MyApplication.pageSize items, which stops
     * scroll-triggered loading.
     */
    private boolean allLoaded = false;

    /**
     * Created only when cart or quotation is enabled and null otherwise, which is why every use
     * checks for null first.
     */
    private CartView floatingView;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_multiple_column);

        tag = ProductFeed11Activity.class.getSimpleName();

        // After the base activity has redirected to the splash screen nothing else is set up;
        // onResume checks the same flag.
        if (redirectedToSplash) {
            return;
        }

        Bundle b = getIntent().getExtras();
        layoutCode = b.getString("layout_code");
        category = b.getParcelable("category");

        // Must run before any refresh, because it creates the adapter and grid that refresh's
        // callback updates.
        setupToolbar();

        // Without a parcelable category the screen was opened from a layout entry. The title comes
        // from layout_name and the key from layout_param, for example {"category": 12} for shops
        // below version 6 or a uuid string from version 6 on. If the JSON fails to parse, the
        // Category keeps neither key and loading still goes on.
        if (category == null) {
            setToolbarTitle(b.getString("layout_name"));
            String param = b.getString("layout_param");
            category = new Category();
            try {
                JSONObject paramJSON = new JSONObject(param);
                if (app.shopInfo.version < 6) {
                    category.categoryId = paramJSON.getInt("category");
                }else {
                    category.uuid = paramJSON.getString("category");
                }
            } catch (JSONException e) {
                e.printStackTrace();
            }
        }else {
            setToolbarTitle(category.name);
        }

        // The floating cart view is added on top of the root layout only when the shop sells or
        // quotes.
        if (app.shopInfo.enableCart == 1 || app.shopInfo.enableQuotation == 1) {
            floatingView = new CartView(this);
            ViewGroup v = (ViewGroup) findViewById(R.id.rootLayout);
            v.addView(floatingView);
        }

        // When the name is missing on template 8 or later, the category is fetched by uuid first
        // so the name and analytics screen are available. loadCategory then starts the first
        // refresh.
        if (category != null) {
            if (category.name == null || category.name.equals("")) {
                if (app.shopInfo.version >= 8) {
                    loadCategory();
                }else {
                    refresh(null);
                }
            }else {
                refresh(null);
            }
        }else {
            finish();
        }

        // The cart is fetched separately from the product feed. On success its parts are stored in
        // MyApplication's static fields, which other screens share, and the floating view shows
        // the total quantity.
        Cart.getCart(ProductFeed11Activity.this, false, tag, new Cart.CartCallback() {
            @Override
            public void onCart(Cart result, List<CartItem> cartItems, List<Promotion> promotions, List<ShippingCountry> shippingCountries, String shippingId, AppConfig shippingFee, ApiError error) {
                if (error == null) {
                    MyApplication.cart = result;
                    MyApplication.cartItems = cartItems;
                    MyApplication.promotions = promotions;
                    MyApplication.shippingCountries = shippingCountries;
                    MyApplication.pointSetting = shippingFee;

                    if (MyApplication.cart != null) {
                        if (floatingView != null) {
                            floatingView.setTotalQuantity(MyApplication.cart.totalQuantity);
                        }
                    }
                }else {
                    // A goHomeErrorCode error sends the user home, memberErrorCode prompts for membership,
                    // and any other error is only shown.
                    if (error.code.equals(app.goHomeErrorCode)) {
                        showMessageAndGoHome(error.message);
                    }else if (error.code.equals(app.memberErrorCode)) {
                        showMemberPrompt(error.message);
                    }else {
                        showInfo(error.message);
                    }
                }
            }
        });
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        // The search icon is tinted with the shop's button colour. Item id 1000 is the id that
        // onOptionsItemSelected matches to open search.
        Drawable image = android.support.v4.content.ContextCompat.getDrawable(this, R.drawable.action_search);
        image.setColorFilter(app.buttonColor, PorterDuff.Mode.SRC_ATOP);
        menu.add(0, 1000, 0, "Search")
                .setIcon(image)
                .setShowAsAction(MenuItem.SHOW_AS_ACTION_IF_ROOM);

        return super.onCreateOptionsMenu(menu);
    }

    @Override
    public void onDestroy() {
        if (adapter != null) {
            adapter.release();
        }
        super.onDestroy();
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        int id = item.getItemId();

        if (id == 1000) {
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

        // Dragging is re-enabled on every resume, not only when the screen is created.
        if (floatingView != null) {
            floatingView.enableDrag();
        }

        // The analytics screen is set only when the name is known. For a category fetched by uuid,
        // loadCategory sets it after the fetch.
        if (category != null) {
            if (category.name != null && !category.name.equals("")) {
                setAnalyticsScreen("Product Category - " + category.name);
            }
        }
    }

    @Override
    protected void setupToolbar() {
        super.setupToolbar();

        footerLayout = (LinearLayout) findViewById(R.id.networkFailedLayout);
        adapter = new ProductGridAdapter(this);
        gridView = (StaggeredGridView) findViewById(R.id.grid);

        // Two columns; the adapter gives the highlight cell span 2 so it fills the whole row.
        int columnCount = 2;

        gridView.setColumnCount(columnCount);
        gridView.setAdapter(adapter);

        gridView.setOnScrollListener(new StaggeredGridView.OnScrollListener() {
            @Override
            public void onScrollStateChanged(ViewGroup view, int scrollState) {
            }

            @Override
            public void onScroll(ViewGroup view, int firstVisibleItem,
                                 int visibleItemCount, int totalItemCount) {
                // Example: firstVisibleItem 14 and visibleItemCount 6 give 20. With totalItemCount
                // 20 the last item is on screen and the next page loads. The zero check skips an
                // empty grid.
                int lastInScreen = firstVisibleItem + visibleItemCount;

                if (lastInScreen != 0 && !allLoaded) {
                    // Both this screen's loading flag and the base activity's isLoading must be
                    // clear, so that a scroll event cannot start a second request.
                    if (lastInScreen == totalItemCount && !loading && !isLoading) {
                        refresh(null);
                    }
                }
            }
        });
    }

    private void loadCategory() {
        // A non-null result replaces the partial category, which held only a uuid. Products then
        // load. On error only the retry message is shown and no products are requested.
        Category.fetchCategoryByUuid(this, category.uuid, tag, new Category.CategoryCallback() {
            @Override
            public void onResult(Category _category, ApiError error) {
                if (error == null) {
                    if (_category != null) {
                        category = _category;
                    }
                    if (category != null) {
                        if (category.name != null && !category.name.equals("")) {
                            setAnalyticsScreen("Product Category - " + category.name);
                        }
                    }
                    refresh(null);
                }else {
                    showRetry(error.message);
                }
            }
        });
    }

    @Override
    public void refresh(View view) {
        loading = true;
        final String categoryQuery;

        // Shops below version 6 query by the numeric categoryId and later ones by uuid, matching
        // how the key was parsed in onCreate.
        categoryQuery = category.uuid;

        Product.loadProductsByCategory(this, app.shopInfo.version < 6 ? String.valueOf(category.categoryId) : categoryQuery, page, tag, new Product.ProductListCallback() {
            @Override
            public void onResult(List<Product> result, ApiError error) {
                if (error == null) {
                    hideFooter();
                    // With a pageSize of 20, a page of 20 advances page and keeps scrolling
                    // active. A page of 7 sets allLoaded and leaves page unchanged.
                    if (result.size() < MyApplication.pageSize) {
                        //No more data
                        allLoaded = true;
                    }else {
                        allLoaded = false;
                        page++;
                    }
                    // Results are appended, never replaced, so the grid grows page by page.
                    products.addAll(result);
                    adapter.notifyDataSetChanged();
                    loading = false;
                } else {
                    // goHomeErrorCode errors leave the screen. Any other error shows the retry footer.
                    if (error.code.equals(app.goHomeErrorCode)) {
                        showMessageAndGoHome(error.message);
                    }else {
                        showRetry(error.message);
                    }
                }
            }
        });
    }

    /**
     * Grid adapter showing a full-width highlight cell followed by two-column product cells.
     */
    private final class ProductGridAdapter extends BaseAdapter {

        private LayoutInflater  inflater;
        private Typeface        boldTypeface;

        private ImageLoader imageLoader;

        public ProductGridAdapter(Context context) {
            // The image loader comes from the application, so image requests go through the app's
            // shared loader.
            imageLoader = MyApplication.getInstance().getImageLoader();

            inflater = LayoutInflater.from(context);
            // The bold font is loaded from assets once per adapter and set on every new label.
            boldTypeface = Typeface.createFromAsset(getAssets(), "NotoSansThai-Bold.ttf");
        }

        Product getProduct(int position) {
            // Reads the activity's products list directly, so pages added by refresh show up after
            // notifyDataSetChanged.
            return products.get(position);
        }

        public void release() {

        }

        @Override
        public int getCount() {
            return products.size();
        }

        @Override
        public Object getItem(int position) {
            return getProduct(position);
        }

        @Override
        public long getItemId(int position) {
            return 0;
        }

        @Override
        public int getViewTypeCount() {
            // Three types: highlight, left column and right column. They must match the values
            // returned by getItemViewType.
            return 3;
        }

        /**
         * Type 0 is the highlight cell at position 0, type 1 is a left-column cell and type 2 is a
         * right-column cell. This keeps recycled views from mixing the three layouts.
         */
        @Override
        public int getItemViewType(int position) {
            if (position == 0) {
                return 0;
            }else if (position % 2 == 0) {
                return 2;
            }else {
                return 1;
            }
        }

        @Override
        public View getView(final int position, View convertView, ViewGroup parent) {
            final GridViewHolder holder;

            // A new view is inflated and sized only when there is none to recycle. The view type
            // keeps a recycled view in the same kind of position.
            if (convertView == null) {
                StaggeredGridView.LayoutParams lp;
                if (position == 0) {
                    convertView = inflater.inflate(R.layout.cell_product_feed11_highlight, parent, false);
                    float width = ScreenUtils.getScreenWidth(ProductFeed11Activity.this);
                    // The highlight is full screen width over 1.1. A 1080-pixel screen gives
                    // (int)(1080 / 1.1) = 981 pixels.
                    convertView.getLayoutParams().height = (int) (width / 1.1f);
                    lp = new StaggeredGridView.LayoutParams(convertView.getLayoutParams());
                    // Span 2 lets the highlight cover both columns of the grid.
                    lp.span = 2;
                    convertView.setLayoutParams(lp);
                }else {
                    if (position % 2 == 0) {
                        convertView = inflater.inflate(R.layout.cell_product_feed11_item_right, parent, false);
                    }else {
                        convertView = inflater.inflate(R.layout.cell_product_feed11_item_left, parent, false);
                    }

                    // Other cells are half the screen width over 1.1. On a 1080-pixel screen that
                    // is (int)(540 / 1.1) = 490 pixels.
                    float width = ScreenUtils.getScreenWidth(ProductFeed11Activity.this) / 2.0f;
                    convertView.getLayoutParams().height = (int) (width / 1.1f);
                    lp = new StaggeredGridView.LayoutParams(convertView.getLayoutParams());
                    lp.span = 1;
                    convertView.setLayoutParams(lp);
                }

                holder = new GridViewHolder();
                holder.image = (NetworkImageView) convertView.findViewById(R.id.imgItem);
                holder.label = (TextView) convertView.findViewById(R.id.lblItem);
                holder.progress = (ProgressBar) convertView.findViewById(R.id.progressBar);
                // The progress bar starts hidden and this adapter never shows it.
                holder.progress.setVisibility(View.GONE);

                holder.label.setTypeface(boldTypeface);

                convertView.setLayoutParams(lp);

                // The holder is stored in the view's tag so recycled views skip the findViewById
                // lookups.
                convertView.setTag(holder);
            }else {
                holder = (GridViewHolder) convertView.getTag();
            }

            if (position == 0) {
                // Padding is reapplied on every bind and follows the cell's column.
                convertView.setPadding(1, 1, 1, 0);
            }else {
                switch(position % 2) {
                    case 0:
                        // right column
                        convertView.setPadding(0, 1, 1, 0);
                        break;
                    case 1:
                        // left column
                        convertView.setPadding(1, 1, 1, 0);
                        break;
                }
            }

            Product product = getProduct(position);

            // With fitImage equal to 1 the whole image is shown inside the cell. Any other value
            // crops it to fill the cell.
            if (product.fitImage == 1) {
                holder.image.setScaleType(ImageView.ScaleType.FIT_CENTER);
            }else {
                holder.image.setScaleType(ImageView.ScaleType.CENTER_CROP);
            }

            holder.label.setText(product.name);

            // Setting the default resource to 0 clears any placeholder left by this view's earlier
            // binding. The highlight loads the large image and the other cells load the small one.
            if (product.image != null) {
                holder.image.setDefaultImageResId(0);
                if (position == 0) {
                    holder.image.setImageUrl(product.image.largeUrl, imageLoader);
                }else {
                    holder.image.setImageUrl(product.image.smallUrl, imageLoader);
                }
            }else {
                // With no image, the placeholder is set as the default, the URL is cleared so an
                // earlier load for this view does not show, and the placeholder is also set
                // directly.
                holder.image.setDefaultImageResId(R.drawable.noimage_3column);
                holder.image.setImageUrl(null, imageLoader);
                holder.image.setImageResource(R.drawable.noimage_3column);
            }

            // The listener is attached on every bind so that it captures this binding's position,
            // not that of the view's earlier binding.
            convertView.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    // A single product, or a shop with detail paging turned off, opens one detail
                    // screen. Otherwise a pager is opened over the whole loaded list.
                    if (products.size() == 1 || app.shopInfo.useDetailPaging == 0) {
                        Product product = adapter.getProduct(position);
                        Intent intent = new Intent()
                                .setClassName(v.getContext(), "com.garronia.module.product_feed." + layoutCode + "Activity");
                        intent.putExtra("product", product);
                        startActivity(intent);
                    }else {
                        // The pager receives light copies that carry only uuid and productId.
                        List<Product> fetchedProducts = new ArrayList<>();

                        for (int i = 0; i < products.size(); i++) {
                            Product p = new Product();
                            p.uuid = products.get(i).uuid;
                            p.productId = products.get(i).productId;
                            fetchedProducts.add(p);
                        }

                        Intent intent = new Intent(ProductFeed11Activity.this, DetailPagingActivity.class);
                        intent.putParcelableArrayListExtra("products", (ArrayList<? extends Product>) fetchedProducts);
                        intent.putExtra("current_index", position);
                        // The current page, category and allLoaded let the pager carry on loading
                        // from where this feed stopped.
                        intent.putExtra("current_page", page);
                        intent.putExtra("category", category);
                        intent.putExtra("loaded_all_data", allLoaded);
                        startActivity(intent);
                    }
                }
            });

            return convertView;
        }

        private class GridViewHolder {
            NetworkImageView 	image;
            TextView 			label;
            ProgressBar         progress;
        }
    }
}
