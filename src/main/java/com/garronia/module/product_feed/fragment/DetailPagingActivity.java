/*
 * Shows products one per page in a swipeable pager, each page a ProductDetailFragment built from
 * the product at that position. onCreate reads the starting list, start index, page number and
 * mode flags from the intent extras, then setupLayout builds the pager over the shared products
 * list. While the user swipes toward the end, the scroll listener fetches the next page from one
 * of five sources chosen by the flags, appends it to that list and notifies the adapter. On an
 * error each loader shows an exit dialog or a retry message, and refresh(View) reruns the same
 * loader.
 */
package com.garronia.module.product_feed.fragment;

import android.content.Intent;
import android.graphics.PorterDuff;
import android.graphics.drawable.Drawable;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentStatePagerAdapter;
import android.support.v4.content.ContextCompat;
import android.support.v4.view.PagerAdapter;
import android.support.v4.view.ViewPager;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;

import com.garronia.app30f680c63faeca6a0752efc356bd758bd830e164.R;
import com.garronia.application.MyApplication;
import com.garronia.transformer.PageTransformer;
import com.garronia.model.ApiError;
import com.garronia.model.Category;
import com.garronia.model.Product;
import com.garronia.module.product_feed.ProductSearchActivity;
import com.garronia.single_theme.AbstractFragmentActivity;

import java.util.ArrayList;
import java.util.List;

public class DetailPagingActivity extends AbstractFragmentActivity {

    /**
     * Tag passed with every Product load request; onCreate assigns the same value again.
     */
    protected String className = DetailPagingActivity.class.getSimpleName();

    /**
     * allLoaded stops further paging and loading keeps a second request from starting while one is
     * pending. The four mode flags pick the data source, tested in the order search, bestseller,
     * recommend, arrival, with category loading when none is set.
     */
    private boolean allLoaded = false, loading = false, isSearch = false, isBestseller = false,
            isRecommend = false, isArrival = false;

    private Category category;

    /**
     * Replaced in onCreate by the list from the extras. The adapter reads this list directly, so
     * every append must be followed by notifyDataSetChanged.
     */
    private List<Product> products = new ArrayList();

    private ViewPager viewPager;
    private PagerAdapter pagerAdapter;
    /**
     * Page number sent with the next request; it advances only after a full page arrives.
     */
    private int currentPage;

    private String searchMessage = "";
    /**
     * Pager position shown first; onCreate sets it before setupLayout reads it.
     */
    private static int startIndex;

    /**
     * Page count follows the shared products list, so the pager grows as the loaders append to it.
     */
    private class DetailPagerAdapter extends FragmentStatePagerAdapter {

        public DetailPagerAdapter(FragmentManager fm) {
            super(fm);
        }

        @Override
        public Fragment getItem(int position) {
            Bundle bundle = new Bundle();
            // The fragment gets its product through the "product" argument key.
            bundle.putParcelable("product", products.get(position));

            ProductDetailFragment fragment = new ProductDetailFragment();
            fragment.setArguments(bundle);
            return fragment;
        }

        @Override
        public int getCount() {
            return products.size();
        }
    }

    /**
     * Requests currentPage of best sellers and appends the result. On an error loading is not
     * reset, so the scroll listener stays blocked and only refresh(View) sends the request again.
     */
    private void loadBestSellers() {
        loading = true;

        Product.loadBestSellers(DetailPagingActivity.this, currentPage, className, new Product.ProductListCallback() {

            @Override
            public void onResult(List<Product> restultProducts, ApiError error) {
                if (error != null) {
                    if (error.code.equals(app.goHomeErrorCode)) {
                        showExitDialog(error.message);
                    } else {
                        showRetryMessage(error.message);
                    }
                } else {
                    hideOverlay();

                    int loadedSize = restultProducts.size();

                    // A page shorter than MyApplication.pageSize counts as the last one. For
                    // example, if that value is 20, getting 20 items moves on to the next page,
                    // while getting 7 sets allLoaded.
                    if (loadedSize < MyApplication.pageSize) {
                        allLoaded = true;
                    } else {
                        allLoaded = false;
                        currentPage++;
                    }

                    // Appending at the end keeps the positions of pages already shown unchanged.
                    products.addAll(restultProducts);
                    pagerAdapter.notifyDataSetChanged();

                    loading = false;
                }
            }
        });
    }

    /**
     * Same paging rules as loadBestSellers, but the source is recommendations.
     */
    private void loadRecommended() {
        loading = true;

        Product.loadRecommendations(DetailPagingActivity.this, currentPage, className, new Product.ProductListCallback() {

            @Override
            public void onResult(List<Product> products, ApiError error) {
                if (error != null) {
                    if (error.code.equals(app.goHomeErrorCode)) {
                        showExitDialog(error.message);
                    } else {
                        showRetryMessage(error.message);
                    }
                } else {
                    hideOverlay();

                    int loadedSize = products.size();

                    if (loadedSize < MyApplication.pageSize) {
                        allLoaded = true;
                    } else {
                        allLoaded = false;
                        currentPage++;
                    }

                    // The qualified field is needed here because the callback parameter named
                    // products hides it.
                    DetailPagingActivity.this.products.addAll(products);
                    pagerAdapter.notifyDataSetChanged();

                    loading = false;
                }
            }
        });
    }

    /**
     * Same paging rules as loadBestSellers, but the source is new arrivals.
     */
    private void loadArrivals() {
        loading = true;

        Product.loadNewArrivals(DetailPagingActivity.this, currentPage, className, new Product.ProductListCallback() {

            @Override
            public void onResult(List<Product> products, ApiError error) {
                if (error != null) {
                    if (error.code.equals(app.goHomeErrorCode)) {
                        showExitDialog(error.message);
                    } else {
                        showRetryMessage(error.message);
                    }
                } else {
                    hideOverlay();

                    int loadedSize = products.size();

                    if (loadedSize < MyApplication.pageSize) {
                        allLoaded = true;
                    } else {
                        allLoaded = false;
                        currentPage++;
                    }

                    DetailPagingActivity.this.products.addAll(products);
                    pagerAdapter.notifyDataSetChanged();

                    loading = false;
                }
            }
        });
    }

    /**
     * Pages through search results for searchMessage, which comes from the extras and defaults to
     * an empty string.
     */
    private void searchProducts() {
        loading = true;

        Product.searchProducts(DetailPagingActivity.this, searchMessage, currentPage, className, new Product.ProductListCallback() {

            @Override
            public void onResult(List<Product> products, ApiError error) {
                if (error != null) {
                    if (error.code.equals(app.goHomeErrorCode)) {
                        showExitDialog(error.message);
                    } else {
                        showRetryMessage(error.message);
                    }
                } else {
                    hideOverlay();

                    int loadedSize = products.size();

                    if (loadedSize < MyApplication.pageSize) {
                        allLoaded = true;
                    } else {
                        allLoaded = false;
                        currentPage++;
                    }

                    DetailPagingActivity.this.products.addAll(products);

                    pagerAdapter.notifyDataSetChanged();
                    loading = false;
                }
            }
        });
    }

    /**
     * Loads the next page of the category passed in the extras, which must be present in this
     * mode.
     */
    private void loadCategoryProducts() {
        loading = true;

        final String orderby = category.uuid;

        String cat = String.valueOf(category.categoryId);

        // Shop versions below 6 identify the category by its numeric id
        String updateIndex = app.shopInfo.version < 6 ? cat : orderby;

        // For example, a shop version of 5 with categoryId 42 sends "42", while version 6 or
        // higher sends category.uuid.
        Product.loadProductsByCategory(DetailPagingActivity.this, updateIndex, currentPage, className, new Product.ProductListCallback() {
            @Override
            public void onResult(List<Product> products, final ApiError error) {
                if (error != null) {
                    if (error.code.equals(app.goHomeErrorCode)) {
                        showExitDialog(error.message);
                    } else {
                        showRetryMessage(error.message);
                    }
                } else {
                    hideOverlay();

                    int loadedSize = products.size();

                    if (loadedSize < MyApplication.pageSize) {
                        allLoaded = true;
                    } else {
                        allLoaded = false;
                        currentPage++;
                    }

                    DetailPagingActivity.this.products.addAll(products);

                    pagerAdapter.notifyDataSetChanged();
                    loading = false;
                }
            }
        });
    }

    @Override
    protected void setupLayout() {
        super.setupLayout();
        viewPager = (ViewPager) findViewById(R.id.pager);

        pagerAdapter = new DetailPagerAdapter(getSupportFragmentManager());
        // Sets the page animation before the adapter is attached.
        viewPager.setPageTransformer(true, new PageTransformer());
        viewPager.setAdapter(pagerAdapter);
        // Called after setAdapter so that the pages, and thus startIndex, already exist.
        viewPager.setCurrentItem(startIndex);

        viewPager.addOnPageChangeListener(new ViewPager.OnPageChangeListener() {

            @Override
            public void onPageSelected(final int position) {

            }

            @Override
            public void onPageScrollStateChanged(int position) {

            }

            @Override
            public void onPageScrolled(int position, float positionOffset, int positionOffsetPixels) {
                // This callback fires many times during a single swipe, so the loading flag holds
                // it to one request. With 20 products, for example, reaching position 18 fetches
                // the next page.
                int totalItemCount = products.size();

                // Load the next page once the second-to-last item is reached
                if (position == totalItemCount - 2 && !allLoaded && !loading) {
                    // The same mode order as in refresh(View) keeps scroll loads and retries on
                    // the same source.
                    if (isSearch) {
                        searchProducts();
                    } else if (isBestseller) {
                        loadBestSellers();
                    } else if (isRecommend) {
                        loadRecommended();
                    } else if (isArrival) {
                        loadArrivals();
                    } else {
                        loadCategoryProducts();
                    }
                }
            }
        });
    }

    @Override
    public void onBackPressed() {
        super.onBackPressed();
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_paging);

        className = DetailPagingActivity.class.getSimpleName();

        Bundle extras = getIntent().getExtras();

        if (extras != null) {
            // Read before setupLayout, because the adapter and setCurrentItem depend on these
            // values.
            products = extras.getParcelableArrayList("products");
            startIndex = extras.getInt("current_index");

            category = extras.getParcelable("category");

            // If an extra is missing, paging starts at 0 and allLoaded is true, so no further
            // pages are requested.
            currentPage = extras.getInt("current_page", 0);
            allLoaded = extras.getBoolean("loaded_all_data", true);
            isSearch = extras.getBoolean("is_search", false);
            isBestseller = extras.getBoolean("is_bestseller", false);
            isRecommend = extras.getBoolean("is_recommend", false);
            isArrival = extras.getBoolean("is_arrival", false);

            searchMessage = extras.getString("search_message", "");
        }

        setupLayout();
        setToolbarTitle(getString(R.string.product_detail));
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        // The search icon is tinted with the app's button color, and SRC_ATOP keeps the icon's own
        // shape.
        Drawable drawable = ContextCompat.getDrawable(DetailPagingActivity.this, R.drawable.action_search);
        drawable.setColorFilter(app.buttonColor, PorterDuff.Mode.SRC_ATOP);

        // Item id 1000 is matched again in onOptionsItemSelected.
        menu.add(0, 1000, 0, "Search").setIcon(drawable).setShowAsAction(MenuItem.SHOW_AS_ACTION_IF_ROOM);
        return super.onCreateOptionsMenu(menu);
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        // Asks the application to cancel its pending requests, so that loader callbacks stop once
        // the activity is gone.
        MyApplication.getInstance().cancelAllRequests();
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        int id = item.getItemId();

        // The search item opens ProductSearchActivity, and the event is still passed on to the
        // superclass.
        if (id == 1000) {
            Intent intent = new Intent(DetailPagingActivity.this, ProductSearchActivity.class);
            startActivity(intent);
        }

        return super.onOptionsItemSelected(item);
    }

    /**
     * Retry action after an error. It runs the loader for the current mode without checking
     * loading, which clears the block left by a failed request.
     */
    @Override
    public void refresh(View v) {
        if (isSearch) {
            searchProducts();
        } else if (isBestseller) {
            loadBestSellers();
        } else if (isRecommend) {
            loadRecommended();
        } else if (isArrival) {
            loadArrivals();
        } else {
            loadCategoryProducts();
        }
    }

}
