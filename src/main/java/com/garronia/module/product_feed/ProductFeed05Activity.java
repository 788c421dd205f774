/*
 * Shows the products of one category in a two-column staggered grid whose first cell spans both
 * columns, loading them page by page from the server. onCreate reads the category from the
 * launching intent or builds one from layout_param, may fetch its name first through loadCategory,
 * and then calls refresh. Each successful page is appended to the products list that
 * ProductGridAdapter reads directly. The grid's scroll listener calls refresh again when the last
 * item is visible, guarded by the loading, loadedAllData and currentPage state that refresh
 * updates. Tapping a card opens either a single product screen or DetailPagingActivity over the
 * loaded list.
 */
package com.garronia.module.product_feed;

import android.content.Context;
import android.content.Intent;
import android.graphics.PorterDuff;
import android.graphics.Typeface;
import android.graphics.drawable.Drawable;
import android.os.Bundle;
import android.os.Parcelable;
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

public class ProductFeed05Activity extends AbstractActivity {

    private StaggeredGridView gridView;
    /**
     * Created in setupToolbar; the refresh callback calls notifyDataSetChanged on it, so
     * setupToolbar must run before the first refresh.
     */
    private ProductGridAdapter adapter;

    // paging data
    private int currentPage = 0;
    /**
     * Every loaded page is appended here in order, and the adapter reads this list directly, so
     * grid positions are indices into it.
     */
    private List<Product> products = new ArrayList<>();
    /**
     * Starts true and becomes false only after a page arrives without error. While it is true the
     * scroll listener requests nothing, and an error leaves it true.
     */
    private boolean loading = true;
    /**
     * Set once a page comes back shorter than MyApplication.pageSize items, which is treated as
     * the last page.
     */
    private boolean loadedAllData = false;

    /**
     * Taken from the intent in onCreate and possibly replaced by loadCategory. refresh reads uuid
     * or categoryId from it, and the click handler passes it to DetailPagingActivity.
     */
    private Category category;

    /**
     * Cart badge view, created only when cart or quotation is enabled for the shop; otherwise
     * null, so each use checks for null.
     */
    private CartView adView;

    /**
     * Called from onCreate only for a category without a name on shop version 8 or later. Success
     * goes on to the first page through refresh; an error shows the retry message and requests no
     * products.
     */
    private void loadCategory() {
        Category.fetchCategoryByUuid(this, category.uuid, tag, new Category.CategoryCallback() {
            @Override
            public void onResult(Category category, ApiError error) {
                if (error == null) {

                    // The callback's category may be null here; the current one is then kept so
                    // refresh(null) below can still read category.uuid.
                    if (category != null) {
                        ProductFeed05Activity.this.category = category;
                    }

                    if (ProductFeed05Activity.this.category != null && ProductFeed05Activity.this.category.name != null && !ProductFeed05Activity.this.category.name.equals("")) {
                        setAnalyticsScreen("Product Category - " + ProductFeed05Activity.this.category.name);
                    }

                    refresh(null);
                } else {
                    showRetry(error.message);
                }
            }
        });
    }

    @Override
    protected void setupToolbar() {
        super.setupToolbar();
        // footerLayout is inherited from AbstractActivity and is pointed here at this layout's
        // network-failed view.
        footerLayout = (LinearLayout) findViewById(R.id.networkFailedLayout);

        adapter = new ProductGridAdapter(ProductFeed05Activity.this);

        gridView = (StaggeredGridView) findViewById(R.id.grid);
        // Two columns; getView gives the first cell span 2 so it fills the whole width.
        gridView.setColumnCount(2);
        gridView.setAdapter(adapter);
        gridView.setOnScrollListener(new StaggeredGridView.OnScrollListener() {
            @Override
            public void onScrollStateChanged(ViewGroup view, int scrollState) {
            }

            @Override
            public void onScroll(ViewGroup view, int firstVisibleItem, int visibleItemCount, int totalItemCount) {
                // First visible index plus visible count equals the total when the last item is on
                // screen. Example: first 14, visible 6, total 20 gives 20, so the next page is
                // requested unless a load is running or the last page was already seen. A sum of 0
                // means nothing is shown and is skipped.
                int threshold = firstVisibleItem + visibleItemCount;
                if (threshold != 0 && !loadedAllData && (threshold) == totalItemCount && !loading && !isLoading) {
                    refresh(null);
                }
            }
        });
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_multiple_column);

        // internal tag
        tag = ProductFeed05Activity.class.getSimpleName();

        // After the base class has redirected to the splash screen, reading the extras and the
        // rest of setup are skipped.
        if (redirectedToSplash) {
            return;
        }

        // The extras carry layout_code plus either a category parcel or layout_name and
        // layout_param.
        Bundle b = getIntent().getExtras();

        // layoutCode names the detail screen that a tap opens when detail paging is not used.
        layoutCode = b.getString("layout_code");
        category = b.getParcelable("category");

        // Must come before refresh, since it creates the adapter and grid that the load callback
        // updates.
        setupToolbar();

        // When no Category parcel was passed, one is built from the layout_param JSON. shop version
        // below 6 identifies categories by numeric id, later versions by uuid string.
        if (category == null) {
            setToolbarTitle(b.getString("layout_name"));

            category = new Category();

            JSONObject objJson = null;
            try {
                objJson = new JSONObject(b.getString("layout_param"));

                if (app.shopInfo.version < 6) {
                    category.categoryId = objJson.getInt("category");
                } else {
                    category.uuid = objJson.getString("category");
                }
            } catch (JSONException e) {
                // On a JSON error the category is left without an id, and loading still goes
                // ahead.
                e.printStackTrace();
            }

        } else {
            setToolbarTitle(category.name);
        }

        if (app.shopInfo.enableCart == 1 || app.shopInfo.enableQuotation == 1) {
            adView = new CartView(this);
            ViewGroup rootLayout = (ViewGroup) findViewById(R.id.rootLayout);
            rootLayout.addView(adView);
        }

        // category is never null at this point, so the finish() branch cannot run. A nameless
        // category is fetched first only on shop version 8 or later; otherwise paging starts right
        // away.
        if (category != null && (category.name == null || category.name.equals("")) && app.shopInfo.version >= 8) {
            loadCategory();
        } else if (category != null) {
            refresh(null);
        } else {
            finish();
        }

        // Runs in parallel with the product load. It refreshes the shared cart state in
        // MyApplication and the cart badge. goHomeErrorCode sends the user home, memberErrorCode shows the
        // member prompt, and any other error is only shown.
        Cart.getCart(this, false, tag, new Cart.CartCallback() {
            @Override
            public void onCart(Cart cart, List<CartItem> menuItems, List<Promotion> discounts, List<ShippingCountry> shippingCountries, String unused, AppConfig shopSettings, ApiError error) {
                if (error == null) {
                    // These static fields are shared across the app; each successful fetch
                    // replaces all five.
                    MyApplication.cart = cart;
                    MyApplication.cartItems = menuItems;
                    MyApplication.promotions = discounts;
                    MyApplication.shippingCountries = shippingCountries;
                    MyApplication.pointSetting = shopSettings;

                    // The badge exists only if the cart view was created above.
                    if (MyApplication.cart != null && adView != null) {
                        adView.setTotalQuantity(MyApplication.cart.totalQuantity);
                    }
                } else {
                    if (error.code.equals(app.goHomeErrorCode)) {
                        showMessageAndGoHome(error.message);
                    } else if (error.code.equals(app.memberErrorCode)) {
                        showMemberPrompt(error.message);
                    } else
                        showInfo(error.message);
                }
            }
        });
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        // The search icon is tinted with the app's button color; SRC_ATOP keeps the icon's shape
        // and replaces its color.
        Drawable upArrow = ContextCompat.getDrawable(ProductFeed05Activity.this, R.drawable.action_search);
        upArrow.setColorFilter(app.buttonColor, PorterDuff.Mode.SRC_ATOP);

        // Item id 1000 is the id onOptionsItemSelected checks before opening
        // ProductSearchActivity.
        menu.add(0, 1000, 0, "Search").setIcon(upArrow).setShowAsAction(MenuItem.SHOW_AS_ACTION_IF_ROOM);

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

        if (item.getItemId() == 1000) {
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

        // Drag on the cart view is enabled again on every resume.
        if (adView != null)
            adView.enableDrag();

        // The analytics screen is reported again on each resume, but only once the category has a
        // non-empty name.
        if (category != null && category.name != null && !category.name.equals("")) {
            setAnalyticsScreen("Product Category - " + category.name);
        }
    }

    @Override
    public void refresh(View footerButton) {
        // Set before the request so the scroll listener cannot start a second load for the same
        // page.
        loading = true;

        // Before shop version 6 the numeric categoryId is sent as text instead; categoryId 42
        // becomes "42".
        String category_identifier = category.uuid;

        if (app.shopInfo.version < 6) {
            category_identifier = String.valueOf(category.categoryId);
        }

        // Asks for page currentPage. currentPage advances only after a full page, so the next call
        // asks for the following page.
        Product.loadProductsByCategory(ProductFeed05Activity.this, category_identifier, currentPage, tag, new Product.ProductListCallback() {
            @Override
            public void onResult(List<Product> products, ApiError error) {
                if (error == null) {
                    hideFooter();

                    // A short page marks the end. With pageSize 20, a page of 20 moves currentPage
                    // on and keeps paging, while a page of 7 sets loadedAllData and leaves
                    // currentPage as it is.
                    if (products.size() < MyApplication.pageSize) {
                        loadedAllData = true;
                    } else {
                        loadedAllData = false;
                        currentPage++;
                    }

                    // Appended, not replaced, so earlier pages keep their positions in the grid.
                    ProductFeed05Activity.this.products.addAll(products);
                    adapter.notifyDataSetChanged();

                    loading = false;

                } else {
                    // loading stays true on this path, so scrolling starts no further load. Only
                    // the go-home code leaves the screen; any other error shows the retry message.
                    if (error.code.equals(app.goHomeErrorCode)) {
                        showMessageAndGoHome(error.message);
                    } else {
                        showRetry(error.message);
                    }
                }
            }
        });
    }

    /**
     * Binds products to cards: position 0 gets the large full-width card and every other position
     * a half-width card. Because it reads the activity's products list directly, getCount follows
     * each appended page.
     */
    private final class ProductGridAdapter extends BaseAdapter {

        private LayoutInflater inflater;
        private Typeface typeface;
        private ImageLoader imageLoader = MyApplication.getInstance().getImageLoader();

        public ProductGridAdapter(Context context) {
            inflater = LayoutInflater.from(context);
            // The font is loaded from assets once per adapter and applied to each newly created
            // label.
            typeface = Typeface.createFromAsset(getAssets(), "NotoSansThai-Regular.ttf");
        }

        public Product getProduct(int position) {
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
        public int getItemViewType(int position) {
            // Separate view types stop the grid from handing the large first-cell view to a small
            // cell, or a small one to the first cell.
            return position == 0 ? 0 : 1;
        }

        @Override
        public int getViewTypeCount() {
            return 2;
        }

        @Override
        public View getView(int position, View convertView, ViewGroup view) {

            ViewHolder holder;

            if (convertView == null) {
                StaggeredGridView.LayoutParams lp;
                if (position == 0) {
                    // Inflating against the parent without attaching gives the view layout params,
                    // which the height line below relies on.
                    convertView = inflater.inflate(R.layout.element_item_large, view, false);
                    // Full-width card height is the value from ScreenUtils.getScreenWidth divided by 1.5. If that value
                    // is 1080, the height is 720.
                    convertView.getLayoutParams().height = (int) (ScreenUtils.getScreenWidth(ProductFeed05Activity.this) / 1.5f);
                    lp = new StaggeredGridView.LayoutParams(convertView.getLayoutParams());
                    // first item spans both columns
                    lp.span = 2;
                    convertView.setLayoutParams(lp);
                } else {
                    convertView = inflater.inflate(R.layout.element_item, view, false);
                    // Half of ScreenUtils.getScreenWidth per column. With 1080 the card width is 540 and the height is
                    // 540 / 1.5 = 360.
                    float cardWidth = ScreenUtils.getScreenWidth(ProductFeed05Activity.this) / 2.0f;
                    convertView.getLayoutParams().height = (int) (cardWidth / 1.5f);
                    lp = new StaggeredGridView.LayoutParams(convertView.getLayoutParams());
                    lp.span = 1;
                    convertView.setLayoutParams(lp);
                }

                holder = new ViewHolder();
                holder.imgItem = (NetworkImageView) convertView.findViewById(R.id.imgItem);
                holder.lblItem = (TextView) convertView.findViewById(R.id.lblItem);
                holder.progressBar = (ProgressBar) convertView.findViewById(R.id.progressBar);
                // The layout's progress bar is hidden and is not shown again by this adapter.
                holder.progressBar.setVisibility(View.GONE);
                holder.lblItem.setTypeface(typeface);

                convertView.setLayoutParams(lp);

                convertView.setTag(holder);
            } else {
                holder = (ViewHolder) convertView.getTag();
            }

            // Position 0 and odd positions get 1 pixel of left padding, and even positions after 0
            // get none. All get 1 on top and right and 0 at the bottom.
            if (position == 0 || position % 2 == 1) {
                convertView.setPadding(1, 1, 1, 0);
            } else if (position % 2 == 0) {
                convertView.setPadding(0, 1, 1, 0);
            }

            Product product = getProduct(position);

            // The scale type is set on every bind because a recycled view keeps the previous
            // product's setting.
            if (product.fitImage == 1)
                holder.imgItem.setScaleType(ImageView.ScaleType.FIT_CENTER);
            else
                holder.imgItem.setScaleType(ImageView.ScaleType.CENTER_CROP);

            holder.lblItem.setText(product.name);

            // The first card loads the large image URL and the rest the medium one. A default
            // resource id of 0 leaves no placeholder while the image loads.
            if (product.image != null) {
                holder.imgItem.setDefaultImageResId(0);
                if (position == 0)
                    holder.imgItem.setImageUrl(product.image.largeUrl, imageLoader);
                else
                    holder.imgItem.setImageUrl(product.image.mediumUrl, imageLoader);
            } else {
                // Without an image the URL is cleared so a recycled view drops its earlier
                // request, and the placeholder is shown at once.
                holder.imgItem.setDefaultImageResId(R.drawable.noimage_3column);
                holder.imgItem.setImageUrl(null, imageLoader);
                holder.imgItem.setImageResource(R.drawable.noimage_3column);
            }

            // A new listener is set on every bind so the captured position matches the product now
            // shown.
            convertView.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    // A single product, or paging switched off, opens the detail screen named by
                    // layoutCode (the layout_code extra) plus "Activity" in this package.
                    if (products.size() == 1 || app.shopInfo.useDetailPaging == 0) {
                        Product product = adapter.getProduct(position);

                        Intent intent = new Intent();

                        intent.setClassName( view.getContext(), "com.garronia.module.product_feed." + layoutCode + "Activity" );
                        intent.putExtra("product", product);
                        startActivity(intent);

                    } else {
                        // assign a lite copy for product browser
                        List<Product> productsCopy = new ArrayList<>();

                        // Only uuid and productId are copied into each new Product, so the intent
                        // carries the whole loaded list without its other fields.
                        for (int i = 0; i < products.size(); i++) {
                            Product productCopy = new Product();

                            productCopy.uuid = products.get(i).uuid;
                            productCopy.productId = products.get(i).productId;

                            productsCopy.add(productCopy);
                        }

                        // list the products
                        Intent intent = new Intent(ProductFeed05Activity.this, DetailPagingActivity.class);

                        // The tapped index, currentPage, the category and loadedAllData go with
                        // the list, so the browser gets the point where paging stopped.
                        intent.putParcelableArrayListExtra("products", (ArrayList<? extends Parcelable>) productsCopy);
                        intent.putExtra("current_index", position);
                        intent.putExtra("current_page", currentPage);

                        intent.putExtra("category", category);
                        intent.putExtra("loaded_all_data", loadedAllData);

                        startActivity(intent);
                    }
                }
            });

            return convertView;
        }

        private class ViewHolder {
            NetworkImageView imgItem;
            TextView lblItem;
            ProgressBar progressBar;
        }
    }
}
