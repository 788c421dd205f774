/*
 * Searches products by a typed keyword and shows the results in a list that loads more pages as
 * the user scrolls to the end. Nothing loads until searchAction runs. searchAction stores the
 * query, swaps in a new products list and resets the page to 0, then calls loadNextPage.
 * loadNextPage appends each page to that list, which the inner adapter reads in place. Each
 * callback checks the list reference it captured, so a result that arrives after a newer search
 * has started is dropped. Tapping a row opens a single detail screen or a paging detail screen.
 */
package com.garronia.module.product_feed;

import android.content.Context;
import android.content.Intent;
import android.graphics.Typeface;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AbsListView;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.EditText;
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
import com.garronia.model.Product;
import com.garronia.module.product_feed.fragment.DetailPagingActivity;
import com.garronia.single_theme.AbstractActivity;
import com.garronia.view.CartView;

import java.util.ArrayList;
import java.util.List;

public class ProductSearchActivity extends AbstractActivity implements AbsListView.OnScrollListener {

    private ListView listView;
    private ProductListAdapter adapter;

    private int page = 0;
    private String query;
    /**
     * Starts true so no scroll event can load before the first search. It is cleared only after a
     * page loads without error.
     */
    private boolean loading = true;
    private boolean allLoaded = false;

    /**
     * searchAction replaces this list with a new one rather than clearing it. loadNextPage's
     * callbacks depend on that to spot stale results.
     */
    private List<Product> products = new ArrayList<>();
    private EditText searchField;

    private CartView floatingView;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_search_list);
        tag = ProductSearchActivity.class.getSimpleName();

        if (redirectedToSplash) {
            return;
        }

        setupToolbar();
        setToolbarTitle(getString(R.string.product_search));

        // The floating cart view is added only when the shop sells or quotes, so floatingView can
        // be null.
        if (app.shopInfo.enableCart == 1 || app.shopInfo.enableQuotation == 1) {
            floatingView = new CartView(this);
            ViewGroup v = (ViewGroup) findViewById(R.id.rootLayout);
            v.addView(floatingView);
        }
    }

    @Override
    protected void onResume() {
        super.onResume();

        if (floatingView != null) {
            floatingView.enableDrag();
        }

        setAnalyticsScreen("Product Search");
    }

    @Override
    protected void setupToolbar() {
        super.setupToolbar();

        searchField = (EditText) findViewById(R.id.txtSearch);
        listView = (ListView) findViewById(R.id.listView);
        footerLayout = (LinearLayout) findViewById(R.id.networkFailedLayout);

        adapter = new ProductListAdapter(this);
        listView.setAdapter(adapter);
        listView.setOnScrollListener(this);

        listView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                // A single result, or detail paging turned off, opens Detail01Activity. Otherwise
                // the pager gets uuid-and-productId copies of every loaded result.
                if (products.size() == 1 || app.shopInfo.useDetailPaging == 0) {
                    Product product = adapter.getProduct(position);
                    Intent intent = new Intent(ProductSearchActivity.this, Detail01Activity.class);
                    intent.putExtra("product", product);
                    startActivity(intent);
                }else {
                    List<Product> fetchedProducts = new ArrayList<>();

                    for (int i = 0; i < products.size(); i++) {
                        Product p = new Product();
                        p.uuid = products.get(i).uuid;
                        p.productId = products.get(i).productId;
                        fetchedProducts.add(p);
                    }

                    Intent intent = new Intent(ProductSearchActivity.this, DetailPagingActivity.class);
                    intent.putParcelableArrayListExtra("products", (ArrayList<? extends Product>) fetchedProducts);
                    intent.putExtra("current_index", position);
                    intent.putExtra("current_page", page);
                    intent.putExtra("loaded_all_data", allLoaded);
                    // The search flag and query let the pager keep loading later pages of the same
                    // search rather than a category.
                    intent.putExtra("is_search", true);
                    intent.putExtra("search_message", query);
                    startActivity(intent);
                }
            }
        });
    }

    @Override
    public void refresh(View view) {
        // page advances only after a page loads without error, so this call requests the page that
        // failed again.
        loadNextPage();
    }

    @Override
    public void onScroll(AbsListView view, int firstVisibleItem, int visibleItemCount, int totalItemCount) {
        // Example: firstVisibleItem 15 and visibleItemCount 5 give 20. With 20 items loaded the
        // next page is requested. A sum of 0 means the list is empty and nothing loads.
        int lastInScreen = firstVisibleItem + visibleItemCount;

        if (lastInScreen != 0 && !allLoaded) {
            if (lastInScreen == totalItemCount && !loading && !isLoading) {
                loadNextPage();
            }
        }
    }

    @Override
    public void onScrollStateChanged(AbsListView view, int scrollState) {

    }

    public void searchAction(View v) {
        // An empty field only shows a hint and keeps the current results and query.
        if (TextUtils.isEmpty(searchField.getText())) {
            showInfo(getString(R.string.error_search_text_required_desc));
        }else {
            query = searchField.getText().toString();
            logFirebaseEvent("ui_action", "search_product_keyword", query);

            // Resets the page and installs a new empty list, and the list view is told to redraw
            // before the first page of the new query is requested.
            page = 0;
            products = new ArrayList<>();
            adapter.notifyDataSetChanged();

            loadNextPage();
        }
    }

    private void loadNextPage() {
        loading = true;
        // The list in use when the request starts is captured so the callback can compare it with
        // the current one.
        final List<Product> target = products;
        Product.searchProducts(this, query, page, tag, new Product.ProductListCallback() {
            @Override
            public void onResult(List<Product> result, ApiError error) {
                // A newer search has replaced the list; this result belongs to an older query.
                if (target != products) {
                    return;
                }
                if (error == null) {
                    hideFooter();
                    // A page shorter than pageSize marks the end. A full page advances page for
                    // the next request.
                    if (result.size() < MyApplication.pageSize) {
                        //No more data
                        allLoaded = true;
                    }else {
                        allLoaded = false;
                        page++;
                    }
                    products.addAll(result);
                    adapter.notifyDataSetChanged();
                    // Clearing the flag only on success leaves scroll loading paused after an
                    // error until refresh runs.
                    loading = false;
                } else {
                    if (error.code.equals(app.goHomeErrorCode)) {
                        showMessageAndGoHome(error.message);
                    }else {
                        showRetry(error.message);
                    }
                }
            }
        });
    }

    private class ProductListAdapter extends BaseAdapter {

        private LayoutInflater  inflater;
        private Typeface        boldTypeface;
        private Typeface        regularTypeface;
        private Context context;

        /**
         * The image loader comes from the application, so image requests go through the app's
         * shared loader.
         */
        private ImageLoader imageLoader = MyApplication.getInstance().getImageLoader();

        public ProductListAdapter(Context context) {
            this.context = context;
            inflater = LayoutInflater.from(this.context);
            boldTypeface = Typeface.createFromAsset(getAssets(), "NotoSansThai-Bold.ttf");
            regularTypeface = Typeface.createFromAsset(getAssets(), "NotoSansThai-Regular.ttf");
        }

        /**
         * Reads the activity's current products list, so a new list installed by searchAction is
         * used from the next redraw on.
         */
        Product getProduct(int position) {
            return products.get(position);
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
        public View getView(int position, View convertView, ViewGroup parent) {
            ListViewHolder holder;

            if (convertView == null) {
                convertView = inflater.inflate(R.layout.cell_list_layout, parent, false);
                holder = new ListViewHolder();

                holder.title = (TextView) convertView.findViewById(R.id.lblName);
                holder.image = (NetworkImageView) convertView.findViewById(R.id.imgItem);
                holder.detail = (TextView) convertView.findViewById(R.id.lblDetail);
                holder.progress = (ProgressBar) convertView.findViewById(R.id.progressBar);

                holder.title.setTypeface(boldTypeface);
                holder.detail.setTypeface(regularTypeface);

                // The image height is set once per inflated row, to its layout width over 1.5. A
                // width of 300 gives a height of 200.
                float width = holder.image.getLayoutParams().width;
                float height = width / 1.5f;
                holder.image.getLayoutParams().height = (int) height;
                holder.image.setLayoutParams(holder.image.getLayoutParams());
            } else {
                holder = (ListViewHolder) convertView.getTag();
            }

            Product product = products.get(position);

            if (product.fitImage == 1) {
                holder.image.setScaleType(ImageView.ScaleType.FIT_CENTER);
            }else {
                holder.image.setScaleType(ImageView.ScaleType.CENTER_CROP);
            }

            holder.title.setText(product.name);

            String snippet;
            // The description is turned into plain text before cutting. Text of 150 characters or
            // more keeps its first 150 characters and gets "...", so a 200-character description
            // becomes 153 characters.
            String description = RandomUtil.toPlainText(product.description);

            if (description.length() >= 150) {
                snippet = String.format("%s...", description.substring(0, 150));
            }else {
                snippet = description;
            }

            holder.detail.setText(snippet);
            holder.title.setTextColor(app.primaryTextColor);
            holder.detail.setTextColor(app.secondaryTextColor);
            holder.progress.setVisibility(View.GONE);

            // Setting the default resource to 0 clears a placeholder left on a recycled row.
            // Without an image, the placeholder is set both as the default and directly, and the
            // URL is cleared.
            if (product.image != null) {
                holder.image.setDefaultImageResId(0);
                holder.image.setImageUrl(product.image.smallUrl, imageLoader);
            }else {
                holder.image.setDefaultImageResId(R.drawable.noimage_3column);
                holder.image.setImageUrl(null, imageLoader);
                holder.image.setImageResource(R.drawable.noimage_3column);
            }

            // The holder is stored again on every bind, so a freshly inflated row carries it for
            // later recycling.
            convertView.setTag(holder);

            return convertView;
        }

        private class ListViewHolder {
            public NetworkImageView image;
            public TextView title;
            public TextView detail;
            public ProgressBar progress;
        }
    }
}
