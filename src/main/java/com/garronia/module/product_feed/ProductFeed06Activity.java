/*
 * Lists the products of one category in a single-column staggered grid where every card has the
 * same full-width size, loading them page by page. onCreate takes the category from the intent or
 * from the layout_param JSON, may first fetch its name via loadCategory, and then calls refresh.
 * Each successful page is appended to products and the adapter is notified. The scroll listener
 * asks for the next page when the last card is visible, using the loading and loadedAllData flags
 * that refresh maintains. A tap opens either a single product screen or DetailPagingActivity over
 * all loaded products.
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

public class ProductFeed06Activity extends AbstractActivity {

    private StaggeredGridView gridView;
    /**
     * Built in setupToolbar, which onCreate calls before any refresh, so the load callback always
     * finds it.
     */
    private ProductGridAdapter adapter;

    // paging data
    private int currentPage = 0;
    /**
     * Pages are appended here in arrival order. The adapter reads this list directly, so position
     * n is element n.
     */
    private List<Product> products = new ArrayList<Product>();
    /**
     * True from the start and during each request. It becomes false only after a page loads
     * without error, and while it is true the scroll listener requests nothing.
     */
    private boolean loading = true;
    /**
     * Set once a page comes back shorter than MyApplication.pageSize items, after which
     * scrolling no longer requests more.
     */
    private boolean loadedAllData = false;

    /**
     * Read from the intent, possibly replaced by loadCategory. It supplies the id that refresh
     * sends and is passed on to DetailPagingActivity.
     */
    private Category category;

    /**
     * Present only when cart or quotation is enabled; null otherwise, so each use checks it first.
     */
    private CartView adView;

    /**
     * Fetches the category by uuid when it has no name. On success it replaces the category, unless
     * the result is null, and then loads the first page.
     */
    private void loadCategory() {
        Category.fetchCategoryByUuid(this, category.uuid, tag, new Category.CategoryCallback() {
            @Override
            public void onResult(Category category, ApiError error) {
                // A null result keeps the current category, so refresh can still read its id.
                if (error == null) {
                    if (category != null) {
                        ProductFeed06Activity.this.category = category;
                    }

                    if (ProductFeed06Activity.this.category != null && ProductFeed06Activity.this.category.name != null && !ProductFeed06Activity.this.category.name.equals("")) {
                        setAnalyticsScreen("Product Category - " + ProductFeed06Activity.this.category.name);
                    }

                    refresh(null);
                } else {
                    // An error here only shows a message, and no products are requested
                    // afterwards.
                    showInfo(error.message);
                }
            }
        });
    }

    @Override
    protected void setupToolbar() {
        super.setupToolbar();
        // footerLayout is inherited from AbstractActivity; here it points at this layout's
        // network-failed view.
        footerLayout = (LinearLayout) findViewById(R.id.networkFailedLayout);

        adapter = new ProductGridAdapter(ProductFeed06Activity.this);

        gridView = (StaggeredGridView) findViewById(R.id.grid);
        // One column; getView gives every card span 1, so each card fills the width.
        gridView.setColumnCount(1);
        gridView.setAdapter(adapter);
        gridView.setOnScrollListener(new StaggeredGridView.OnScrollListener() {
            @Override
            public void onScrollStateChanged(ViewGroup view, int scrollState) {
            }

            @Override
            public void onScroll(ViewGroup view, int firstVisibleItem, int visibleItemCount, int totalItemCount) {
                // Visible range end equals the total when the last card is on screen. Example:
                // first 3, visible 2, total 5 gives 5, so the next page is requested if no load is
                // running and the last page has not been seen. A sum of 0 means nothing is on
                // screen and is ignored.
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
        tag = ProductFeed06Activity.class.getSimpleName();

        // After a redirect to the splash screen, no extras are read and no loading starts.
        if (redirectedToSplash) {
            return;
        }

        Bundle b = getIntent().getExtras();

        category = b.getParcelable("category");

        // layoutCode names the detail screen opened for a single product or when detail paging is
        // off.
        layoutCode = b.getString("layout_code");

        // Creates the adapter and grid, which must exist before refresh delivers a page.
        setupToolbar();

        // Without a Category parcel, the id comes from layout_param: a numeric categoryId before
        // shop version 6, a uuid string afterwards. On a JSON error the category is left empty.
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
                e.printStackTrace();
            }

        } else {
            setToolbarTitle(category.name);
        }

        // The cart badge is added to the root layout only when cart or quotation is enabled.
        if (app.shopInfo.enableCart == 1 || app.shopInfo.enableQuotation == 1) {
            adView = new CartView(this);
            ViewGroup rootLayout = (ViewGroup) findViewById(R.id.rootLayout);
            rootLayout.addView(adView);
        }

        // category is always non-null here, so finish() is never reached. A nameless category is
        // fetched first only on shop version 8 or later.
        if (category != null && (category.name == null || category.name.equals("")) && app.shopInfo.version >= 8) {
            loadCategory();
        } else if (category != null) {
            refresh(null);
        } else {
            finish();
        }

        // Refreshes the shared cart state and the badge. goHomeErrorCode sends the user home and
        // memberErrorCode shows the member prompt.
        Cart.getCart(this, false, tag, new Cart.CartCallback() {
            @Override
            public void onCart(Cart cart, List<CartItem> menuItems, List<Promotion> discounts, List<ShippingCountry> shippingCountries, String unused, AppConfig shopSettings, ApiError error) {
                if (error == null) {
                    // Shared static cart state for the app; each successful fetch overwrites all
                    // five fields. Any other error is only shown.
                    MyApplication.cart = cart;
                    MyApplication.cartItems = menuItems;
                    MyApplication.promotions = discounts;
                    MyApplication.shippingCountries = shippingCountries;
                    MyApplication.pointSetting = shopSettings;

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
        // SRC_ATOP recolors the search icon with the app's button color and keeps its shape.
        Drawable upArrow = ContextCompat.getDrawable(ProductFeed06Activity.this, R.drawable.action_search);
        upArrow.setColorFilter(app.buttonColor, PorterDuff.Mode.SRC_ATOP);

        // Id 1000 links this item to the check in onOptionsItemSelected.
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

        // The analytics screen name is sent again on each resume once the category has a non-empty
        // name.
        if (category != null && category.name != null && !category.name.equals("")) {
            setAnalyticsScreen("Product Category - " + category.name);
        }
    }

    @Override
    public void refresh(View footerButton) {
        // Raised before the request so the scroll listener cannot ask for the same page twice.
        loading = true;

        // Shop version 6 and later send the uuid; earlier versions send categoryId as text, so
        // categoryId 7 becomes "7".
        String category_identifier = category.uuid;

        if (app.shopInfo.version < 6) {
            category_identifier = String.valueOf(category.categoryId);
        }

        // Sends currentPage, which moves forward only after a full page, so each scroll-triggered
        // call asks for the next page.
        Product.loadProductsByCategory(ProductFeed06Activity.this, category_identifier, currentPage, tag, new Product.ProductListCallback() {
            @Override
            public void onResult(List<Product> products, ApiError error) {
                if (error == null) {
                    hideFooter();

                    // With pageSize 20, a page of 20 increments currentPage and allows more loads,
                    // while a page of 5 sets loadedAllData and leaves currentPage unchanged.
                    if (products.size() < MyApplication.pageSize) {
                        loadedAllData = true;
                    } else {
                        loadedAllData = false;
                        currentPage++;
                    }

                    // Appending keeps earlier cards in place while the new ones are added below
                    // them.
                    ProductFeed06Activity.this.products.addAll(products);
                    adapter.notifyDataSetChanged();

                    loading = false;

                } else {
                    // Here loading is not reset, so scrolling cannot trigger another load. The
                    // go-home code leaves the screen and any other error shows the retry message.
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
     * Binds each product to one full-width card built from the large item layout, reading the
     * activity's products list directly so getCount follows every appended page.
     */
    private final class ProductGridAdapter extends BaseAdapter {

        private LayoutInflater inflater;
        private Typeface typeface;
        private ImageLoader imageLoader = MyApplication.getInstance().getImageLoader();

        public ProductGridAdapter(Context context) {
            inflater = LayoutInflater.from(context);
            // The font is read from assets once per adapter and set on each newly created label.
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
            // Both view types inflate the same layout, so position 0 differs from the rest only in
            // view type.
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

                {
                    // Inflated with the grid as parent but not attached, so getLayoutParams below
                    // returns params to change.
                    convertView = inflater.inflate(R.layout.element_item_large, view, false);

                    // Card height is ScreenUtils.getScreenWidth divided by 1.5, so 1080 gives 720. It is set on
                    // the inflated params before lp copies them, so lp keeps this height.
                    convertView.getLayoutParams().height = (int) (ScreenUtils.getScreenWidth(ProductFeed06Activity.this) / 1.5f);
                    StaggeredGridView.LayoutParams lp = new StaggeredGridView.LayoutParams(convertView.getLayoutParams());

                    lp.span = 1;

                    holder = new ViewHolder();
                    holder.imgItem = (NetworkImageView) convertView.findViewById(R.id.imgItem);
                    holder.lblItem = (TextView) convertView.findViewById(R.id.lblItem);
                    holder.progressBar = (ProgressBar) convertView.findViewById(R.id.progressBar);
                    // The layout's progress bar is hidden and is not shown again by this adapter.
                    holder.progressBar.setVisibility(View.GONE);
                    holder.lblItem.setTypeface(typeface);

                    convertView.setLayoutParams(lp);
                }

                convertView.setTag(holder);
            } else {
                holder = (ViewHolder) convertView.getTag();
            }

            // Every card gets the same padding: 1 pixel on the left, top and right, none at the
            // bottom.
            convertView.setPadding(1, 1, 1, 0);

            Product product = getProduct(position);

            // Scale type is reapplied on every bind since a recycled card keeps the last product's
            // setting.
            if (product.fitImage == 1)
                holder.imgItem.setScaleType(ImageView.ScaleType.FIT_CENTER);
            else
                holder.imgItem.setScaleType(ImageView.ScaleType.CENTER_CROP);

            holder.lblItem.setText(product.name);

            // Every card, the first included, loads the large image URL. A default resource id of
            // 0 means no placeholder while it loads.
            if (product.image != null) {
                holder.imgItem.setDefaultImageResId(0);
                holder.imgItem.setImageUrl(product.image.largeUrl, imageLoader);
            } else {
                // Clearing the URL makes a recycled card drop its earlier image request, and the
                // placeholder is then set directly.
                holder.imgItem.setDefaultImageResId(R.drawable.noimage_3column);
                holder.imgItem.setImageUrl(null, imageLoader);
                holder.imgItem.setImageResource(R.drawable.noimage_3column);
            }

            // A new listener on every bind keeps the captured position in step with the product
            // shown.
            convertView.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    // One product, or paging disabled, opens the detail screen named from
                    // layoutCode. Otherwise a paging browser opens over every loaded product.
                    if (products.size() == 1 || app.shopInfo.useDetailPaging == 0) {
                        Product product = adapter.getProduct(position);

                        Intent intent = new Intent();

                        intent.setClassName( view.getContext(), "com.garronia.module.product_feed." + layoutCode + "Activity" );
                        intent.putExtra("product", product);
                        startActivity(intent);

                    } else {
                        // assign a lite copy for product browser
                        List<Product> productsCopy = new ArrayList<>();

                        // Each copy keeps only uuid and productId, so the whole loaded list fits
                        // in the intent without its other fields.
                        for (int i = 0; i < products.size(); i++) {
                            Product productCopy = new Product();

                            productCopy.uuid = products.get(i).uuid;
                            productCopy.productId = products.get(i).productId;

                            productsCopy.add(productCopy);
                        }

                        // list the products
                        Intent intent = new Intent(ProductFeed06Activity.this, DetailPagingActivity.class);

                        // Along with the list go the tapped index, currentPage, the category and
                        // loadedAllData, so the browser knows where paging stopped.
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
            public ProgressBar progressBar;
        }
    }
}
