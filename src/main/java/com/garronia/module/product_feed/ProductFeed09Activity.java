/*
 * Shows one category's products as a vertical list of rows with an image, a name and a short
 * description, and loads them from the server one page at a time as the user scrolls to the end.
 * onCreate resolves the category from the launch extras. When the name is missing on API version 8
 * or later, it fetches the category first; either way it then calls refresh, which runs
 * loadProducts. Each successful page is appended to the products list that the inner adapter
 * reads, while page, loading and loadedAll carry the paging state between onScroll and
 * loadProducts. Tapping a row opens either a single detail screen or a paging detail screen seeded
 * with the loaded product ids. The cart is fetched once at creation to fill the app-wide cart
 * state and the optional cart badge.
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
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AbsListView;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.ProgressBar;
import android.widget.TextView;

import co.app.common.util.RandomUtil;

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

public class ProductFeed09Activity extends AbstractActivity implements AbsListView.OnScrollListener {

    private Category category;
    /**
     * Zero-based index of the next page to request; it only moves forward after a full page
     * arrives.
     */
    private int page = 0;
    private ListView listView;
    /**
     * Shared by loadProducts, the click listener and the adapter. Pages are appended in arrival
     * order, so a list position is also an index into this list.
     */
    private List<Product> products = new ArrayList<>();
    /**
     * Created only when cart or quotation is enabled, so every use checks it for null.
     */
    private CartView adBanner;
    private ProductListAdapter adapter;
    /**
     * Starts true so that onScroll cannot start a request before the first load issued from
     * onCreate has finished; it is cleared only after a successful page.
     */
    private boolean loading = true;
    private boolean loadedAll = false;

    /**
     * Fetches the full category by uuid when the launch extras carried no name, then starts
     * product loading through refresh. On error a retry prompt is shown and no products are
     * requested.
     */
    private void loadCategory() {
        Category.fetchCategoryByUuid(this, category.uuid, tag, new Category.CategoryCallback() {
            @Override
            public void onResult(Category resultCategory, ApiError error) {
                if (error == null) {
                    // A null result keeps the current category.
                    if (resultCategory != null) {
                        category = resultCategory;
                    }
                    if (category != null && category.name != null && !category.name.equals("")) {
                        setAnalyticsScreen("Product Category - " + category.name);
                    }
                    refresh(null);
                } else {
                    showRetry(error.message);
                }
            }
        });
    }

    /**
     * Requests the current page for the category and appends the reply. loading is set before the
     * call and cleared only on success, so after an error onScroll stays blocked and only refresh
     * requests again. Example with a pageSize of 20: a 20-item reply moves page from 0 to 1 and
     * keeps loadedAll false; a later 7-item reply sets loadedAll and leaves page at 1.
     */
    private void loadProducts() {
        loading = true;
        String categoryId = category.uuid;
        // older API versions identify categories by numeric id
        if (app.shopInfo.version < 6) {
            categoryId = String.valueOf(category.categoryId);
        }
        Product.loadProductsByCategory(this, categoryId, page, tag, new Product.ProductListCallback() {
            @Override
            public void onResult(List<Product> resultProducts, ApiError error) {
                if (error == null) {
                    hideFooter();

                    // A page shorter than MyApplication.pageSize counts as the last one, so page
                    // is advanced only after a full page; a full last page costs one extra empty
                    // request.
                    if (resultProducts.size() < MyApplication.pageSize) {
                        loadedAll = true;
                    } else {
                        loadedAll = false;
                        page++;
                    }

                    products.addAll(resultProducts);
                    // Makes the list re-read getCount and rebind its rows after the append.
                    adapter.notifyDataSetChanged();

                    loading = false;

                } else if (error.code.equals(app.goHomeErrorCode)) {
                    // An error whose code matches app.goHomeErrorCode leaves the screen; any other
                    // error offers a retry instead.
                    showMessageAndGoHome(error.message);
                } else {
                    showRetry(error.message);
                }
            }
        });
    }

    /**
     * Wires the list, its adapter and its listeners during toolbar setup. onCreate calls this
     * after reading the extras and before any load starts, so the adapter already exists when
     * loadProducts' callback notifies it.
     */
    @Override
    protected void setupToolbar() {
        super.setupToolbar();

        listView = (ListView) findViewById(R.id.listView);
        // Points the inherited footerLayout at the network-failure layout, which loadProducts
        // hides through hideFooter after a successful page.
        footerLayout = (LinearLayout) findViewById(R.id.networkFailedLayout);

        adapter = new ProductListAdapter(this);
        listView.setAdapter(adapter);
        listView.setOnScrollListener(this);
        listView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                Intent detail;

                // A single product, or paging turned off, opens one detail screen whose activity
                // class is built from the layout code passed in as layoutCode.
                if (products.size() == 1 || app.shopInfo.useDetailPaging == 0) {
                    Product product = adapter.getItemAt(position);
                    detail = new Intent().setClassName(view.getContext(),
                            "com.garronia.module.product_feed." + layoutCode + "Activity");
                    detail.putExtra("product", product);
                } else {
                    // Only uuid and productId are copied into fresh Product objects, so the paging
                    // screen receives identifiers rather than the full loaded products.
                    List<Product> candidateProducts = new ArrayList<>();
                    for (int i = 0; i < products.size(); i++) {
                        Product copyProduct = new Product();
                        copyProduct.uuid = products.get(i).uuid;
                        copyProduct.productId = products.get(i).productId;
                        candidateProducts.add(copyProduct);
                    }

                    detail = new Intent(ProductFeed09Activity.this, DetailPagingActivity.class);
                    // The cast holds because candidateProducts was created as an ArrayList.
                    detail.putParcelableArrayListExtra("products", (ArrayList<? extends Parcelable>) candidateProducts);
                    detail.putExtra("current_index", position);
                    // The current page, category and loadedAll are handed over along with the ids
                    // and the tapped index.
                    detail.putExtra("current_page", page);
                    detail.putExtra("category", category);
                    detail.putExtra("loaded_all_data", loadedAll);
                }

                startActivity(detail);
            }
        });
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_list_layout);

        tag = ProductFeed09Activity.class.getSimpleName();

        // If the base class has redirected to the splash screen, nothing else is set up; onResume
        // checks the same flag.
        if (redirectedToSplash) {
            return;
        }

        Bundle extras = getIntent().getExtras();
        category = extras.getParcelable("category");
        layoutCode = extras.getString("layout_code");

        setupToolbar();
        if (category == null) {
            setToolbarTitle(extras.getString("layout_name"));

            // Without a category extra, the category is built from the layout_param JSON. Its
            // "category" value is read as an int id before API version 6 and as a uuid string from
            // version 6 on, matching the id that loadProducts sends. A parse failure is only
            // printed, leaving the category with no id.
            String layoutParam = extras.getString("layout_param");
            category = new Category();
            try {
                JSONObject paramObj = new JSONObject(layoutParam);
                if (app.shopInfo.version < 6) {
                    category.categoryId = paramObj.getInt("category");
                } else {
                    category.uuid = paramObj.getString("category");
                }

            } catch (JSONException e) {
                e.printStackTrace();
            }
        } else {
            setToolbarTitle(category.name);
        }

        if (app.shopInfo.enableCart == 1 || app.shopInfo.enableQuotation == 1) {
            adBanner = new CartView(ProductFeed09Activity.this);
            ViewGroup rootLayout = (ViewGroup) findViewById(R.id.rootLayout);
            rootLayout.addView(adBanner);
        }

        // A category without a name on API version 8 or later is fetched first, and loadCategory
        // then calls refresh itself; otherwise products load at once.
        if (category != null && (category.name == null || category.name.equals("")) && app.shopInfo.version >= 8) {
            loadCategory();
        } else if (category != null) {
            refresh(null);
        } else {
            finish();
        }

        // Runs alongside the product loading; its reply only affects the app-wide cart state and
        // the cart badge.
        Cart.getCart(this, false, tag, new Cart.CartCallback() {
            @Override
            public void onCart(Cart cart, List<CartItem> cartItems, List<Promotion> promotionItems,
                               List<ShippingCountry> shippingCountries, String cartId, AppConfig shopSettings, ApiError error) {
                if (error == null) {
                    // Stores the reply in static application fields, so other screens read the
                    // same cart, items, promotions, shipping countries and settings.
                    MyApplication.cart = cart;
                    MyApplication.cartItems = cartItems;
                    MyApplication.promotions = promotionItems;
                    MyApplication.shippingCountries = shippingCountries;
                    MyApplication.pointSetting = shopSettings;

                    // The badge count is set only if the cart view was created and the reply
                    // carried a cart.
                    if (MyApplication.cart != null && adBanner != null) {
                        adBanner.setTotalQuantity(MyApplication.cart.totalQuantity);
                    }
                } else if (error.code.equals(app.goHomeErrorCode)) {
                    showMessageAndGoHome(error.message);
                } else if (error.code.equals(app.memberErrorCode)) {
                    // A member error code shows the member prompt, while any other error only
                    // shows an info message.
                    showMemberPrompt(error.message);
                } else {
                    showInfo(error.message);
                }
            }
        });
    }

    @Override
    public boolean onCreateOptionsMenu(Menu featureMenu) {

        Drawable searchDrawable = ContextCompat.getDrawable(this, R.drawable.action_search);
        // Tints the search icon with the shop's button color; SRC_ATOP keeps the icon's shape and
        // replaces its color.
        searchDrawable.setColorFilter(app.buttonColor, PorterDuff.Mode.SRC_ATOP);

        // Item id 1000 is the id that onOptionsItemSelected matches to open search.
        featureMenu.add(Menu.NONE, 1000, 0, "Search")
                .setIcon(searchDrawable)
                .setShowAsAction(MenuItem.SHOW_AS_ACTION_IF_ROOM);
        return super.onCreateOptionsMenu(featureMenu);
    }

    @Override
    public void onDestroy() {
        if (adapter != null) {
            adapter.release();
        }

        super.onDestroy();
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem menuItem) {

        switch (menuItem.getItemId()) {
            // After starting the search screen, the item still passes on to the superclass handler
            // below.
            case 1000: {
                Intent search = new Intent(ProductFeed09Activity.this, ProductSearchActivity.class);
                startActivity(search);
            }
        }
        return super.onOptionsItemSelected(menuItem);
    }

    @Override
    public void onResume() {
        super.onResume();

        if (redirectedToSplash) {
            return;
        }

        if (adBanner != null) {
            // Re-enabled on every resume, not just at creation.
            adBanner.enableDrag();
        }

        // The analytics screen is reported again on each resume, and only when the category has a
        // non-empty name.
        if (category != null && category.name != null && !category.name.equals("")) {
            setAnalyticsScreen("Product Category - " + category.name);
        }
    }

    @Override
    public void onScrollStateChanged(AbsListView view, int scrollState) {

    }

    @Override
    public void onScroll(AbsListView view, int firstVisibleItem, int visibleItemCount, int totalItemCount) {
        // load the next page once the last item becomes visible
        int diff = (firstVisibleItem + visibleItemCount);
        // diff counts the items up to the last visible one. For example, first 15 with 5 visible
        // and 20 in total gives diff 20, which equals the total, so the next page is requested if
        // no load is running. The diff != 0 test skips the empty list, where both diff and the
        // total are 0.
        if (diff != 0 && !loadedAll && diff == totalItemCount) {
            if (!loading && !isLoading) {
                loadProducts();
            }
        }
    }

    /**
     * Also called from onCreate and loadCategory; each call requests the current page, so calling
     * it while a load is running can append the same page twice.
     */
    @Override
    public void refresh(View view) {
        loadProducts();
    }

    /**
     * Reads the outer products list directly, so the data set is whatever loadProducts has
     * appended so far.
     */
    private class ProductListAdapter extends BaseAdapter {

        private Context context;
        private LayoutInflater inflater;

        private ImageLoader imageLoader = MyApplication.getInstance().getImageLoader();

        private Typeface boldTypeface;
        private Typeface regularTypeface;

        public ProductListAdapter(Context context) {
            this.context = context;
            this.inflater = LayoutInflater.from(this.context);

            // Both typefaces are loaded from assets once per adapter and then shared by every row.
            boldTypeface = Typeface.createFromAsset(getAssets(), "NotoSansThai-Bold.ttf");
            regularTypeface = Typeface.createFromAsset(getAssets(), "NotoSansThai-Regular.ttf");
        }

        public void release() {

        }

        public Product getItemAt(int position) {
            return products.get(position);
        }

        @Override
        public int getCount() {
            return products.size();
        }

        @Override
        public Object getItem(int position) {
            return getItemAt(position);
        }

        @Override
        public long getItemId(int position) {
            // The click listener works by position, so every row reports id 0.
            return 0;
        }

        @Override
        public View getView(int position, View convertView, ViewGroup parent) {

            ListViewHolder holder;
            // A new row is inflated only when there is no recycled view; the child views are
            // looked up once and kept in the holder.
            if (convertView == null) {
                holder = new ListViewHolder();
                convertView = this.inflater.inflate(R.layout.cell_list_layout, parent, false);

                holder.nameView = (TextView) convertView.findViewById(R.id.lblName);
                holder.imageView = (NetworkImageView) convertView.findViewById(R.id.imgItem);
                holder.detailView = (TextView) convertView.findViewById(R.id.lblDetail);
                holder.progressBar = (ProgressBar) convertView.findViewById(R.id.progressBar);

                holder.nameView.setTypeface(boldTypeface);
                holder.detailView.setTypeface(regularTypeface);

                ViewGroup.LayoutParams imageParams = holder.imageView.getLayoutParams();
                // Sets the image to a 3:2 ratio based on the layout width; a width of 300 gives a
                // height of 200.
                imageParams.height = (int) (imageParams.width / 1.5f);
                holder.imageView.setLayoutParams(imageParams);

            } else {
                holder = (ListViewHolder) convertView.getTag();
            }

            Product product = products.get(position);
            // fitImage equal to 1 shows the whole picture, and any other value crops it to fill
            // the frame.
            if (product.fitImage == 1) {
                holder.imageView.setScaleType(ImageView.ScaleType.FIT_CENTER);
            } else {
                holder.imageView.setScaleType(ImageView.ScaleType.CENTER_CROP);
            }
            holder.nameView.setText(product.name);
            String desc = RandomUtil.toPlainText(product.description);
            // Descriptions of 150 characters or more are cut to their first 150 plain-text
            // characters plus "...". A 200-character text shows 150 characters and the dots, and a
            // text of exactly 150 still gains the dots.
            if (desc.length() >= 150) {
                desc = String.format("%s...", desc.substring(0, 150));
            }
            holder.detailView.setText(desc);

            holder.nameView.setTextColor(app.primaryTextColor);
            holder.detailView.setTextColor(app.secondaryTextColor);

            // The progress bar is hidden on every bind.
            holder.progressBar.setVisibility(View.GONE);
            // With no image, the url is cleared and the placeholder is set both as the default and
            // as the current image, so a recycled row does not keep the previous product's
            // picture.
            if (product.image != null) {
                holder.imageView.setDefaultImageResId(0);
                holder.imageView.setImageUrl(product.image.url, imageLoader);
            } else {
                holder.imageView.setDefaultImageResId(R.drawable.noimage_3column);
                holder.imageView.setImageUrl(null, imageLoader);
                holder.imageView.setImageResource(R.drawable.noimage_3column);
            }

            // The holder is re-tagged on every bind, which is where recycled rows read it back.
            convertView.setTag(holder);

            return convertView;
        }

        /**
         * Caches the row's child views so that rebinding a recycled row skips findViewById.
         */
        private class ListViewHolder {
            public TextView nameView;
            public NetworkImageView imageView;
            public TextView detailView;
            public ProgressBar progressBar;
        }

    }

}
