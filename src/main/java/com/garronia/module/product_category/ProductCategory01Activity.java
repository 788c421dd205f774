/*
 * Shows a two-column grid of categories whose ids are listed in the "category" field of the JSON
 * in the "layout_param" extra. refresh parses those ids, asks Category.fetchCategoriesByIds for
 * the records and appends them to the categories list, which CategoryAdapter reads for every row.
 * Tapping a row opens the activity named by the first segment of "layout_code", handing on the
 * remaining segments and the chosen Category. onCreate also loads the cart into MyApplication's
 * static fields and, when the shop enables the cart or quotations, adds a CartView banner with the
 * total quantity. A search action in the options menu opens ProductSearchActivity.
 */
package com.garronia.module.product_category;

import android.content.Context;
import android.content.Intent;
import android.graphics.PorterDuff;
import android.graphics.Typeface;
import android.graphics.drawable.Drawable;
import android.os.Bundle;
import android.support.v4.content.ContextCompat;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.GridView;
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
import com.garronia.model.Promotion;
import com.garronia.model.ShippingCountry;
import com.garronia.modules.ModuleResolver;
import com.garronia.module.product_feed.ProductSearchActivity;
import com.garronia.single_theme.AbstractActivity;
import com.garronia.view.CartView;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONException;
import org.json.JSONObject;

public class ProductCategory01Activity extends AbstractActivity {
    private GridView gridView;
    private CategoryAdapter adapter;
    private CartView statusBanner;
    private String categoryParam;
    /**
     * Shared by the activity and its adapter; the adapter's constructor replaces it with an empty
     * list, and refresh appends to whichever list is current.
     */
    private List<Category> categories = new ArrayList<Category>();

    private class CategoryAdapter extends BaseAdapter {

        private LayoutInflater inflater;
        private ImageLoader imageLoader = MyApplication.getInstance().getImageLoader();
        private Typeface typeface;

        public CategoryAdapter(Context context) {
            inflater = LayoutInflater.from(context);
            // Because this replaces the activity's list, the adapter must be created before
            // refresh adds any categories; onCreate keeps that order by calling setupToolbar
            // first.
            categories = new ArrayList<Category>();
            // The bold font is loaded once per adapter and applied to each newly inflated label.
            typeface = Typeface.createFromAsset(getAssets(), "NotoSansThai-Bold.ttf");
        }

        public Category getCategory(int i) {
            return categories.get(i);
        }

        public void release() {
        }

        @Override
        public int getCount() {
            return categories.size();
        }

        @Override
        public Object getItem(int i) {
            return getCategory(i);
        }

        @Override
        public long getItemId(int i) {
            return 0;
        }

        @Override
        public View getView(int position, View view, ViewGroup viewGroup) {
            ViewHolder holder;
            // Rows are inflated, sized and given a ViewHolder only when no recycled view is passed
            // in; recycled rows reuse the holder stored in their tag.
            if (view == null) {
                view = inflater.inflate(R.layout.element_item_grid, viewGroup, false);
                holder = new ViewHolder();
                holder.image = (NetworkImageView) view.findViewById(R.id.imgItem);
                holder.label = (TextView) view.findViewById(R.id.lblItem);
                holder.progress = (ProgressBar) view.findViewById(R.id.progressBar);
                holder.label.setTypeface(typeface);

                // The image height is half the screen width less 20 pixels, divided by 1.5: on a
                // 1080-pixel-wide screen that is (540 - 20) / 1.5 = 346.67, truncated to 346.
                float width = (ScreenUtils.getScreenWidth(ProductCategory01Activity.this) / 2f) - 20f;
                android.view.ViewGroup.LayoutParams params = holder.image.getLayoutParams();
                float ratio = 1.5f;

                params.height = (int) (width / ratio);

                holder.image.setLayoutParams(params);

                view.setTag(holder);
            } else {
                holder = (ViewHolder) view.getTag();
            }

            Category category = getCategory(position);

            // Scale type is set on every bind since a recycled row may have shown a category with
            // the other setting: fitImage 1 fits the whole image, any other value crops to fill.
            if (category.fitImage == 1)
                holder.image.setScaleType(ImageView.ScaleType.FIT_CENTER);
            else
                holder.image.setScaleType(ImageView.ScaleType.CENTER_CROP);

            holder.label.setText(category.name);
            holder.label.setTextColor(app.primaryTextColor);
            // The per-row progress bar is always hidden here.
            holder.progress.setVisibility(View.GONE);

            // With an image the row loads mediumUrl with no placeholder; without one the
            // placeholder becomes the default, the url is cleared so a recycled row drops its
            // previous category's image, and the placeholder is also set directly.
            if (category.image != null) {
                holder.image.setDefaultImageResId(0);
                holder.image.setImageUrl(category.image.mediumUrl, imageLoader);
            } else {
                holder.image.setDefaultImageResId(R.drawable.noimage_3column);
                holder.image.setImageUrl(null, imageLoader);
                holder.image.setImageResource(R.drawable.noimage_3column);
            }

            return view;
        }

        private class ViewHolder {
            ProgressBar progress;
            NetworkImageView image;
            TextView label;
        }

    }

    @Override
    protected void setupToolbar() {
        super.setupToolbar();

        // Also finds the network-failure footer, the grid and the adapter; onCreate calls this
        // before refresh so the adapter exists when results arrive.
        footerLayout = (LinearLayout) findViewById(R.id.networkFailedLayout);
        gridView = (GridView) findViewById(R.id.gridView);
        adapter = new CategoryAdapter(this);
        gridView.setAdapter(adapter);
        gridView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> adapterView, View view, int i, long l) {
                // layoutCode is split on commas: the first segment plus "Activity" is resolved to
                // the class to open, and the remaining segments are joined back as its
                // layout_code. For "A,B,C" that opens the class found for "AActivity" with
                // layout_code "B,C"; a single segment passes "".
                String[] arr = layoutCode.split(",");
                String newSubtitle = "";

                for (int a = 1, ii = arr.length; a < ii; ++a) {
                    if (!newSubtitle.equals("")) {
                        newSubtitle += ",";
                    }

                    newSubtitle += arr[a];
                }

                Intent intent = new Intent().setClassName(view.getContext(), ModuleResolver.findModuleClass(arr[0] + "Activity"));
                intent.putExtra("layout_code", newSubtitle);
                intent.putExtra("category", adapter.getCategory(i));
                startActivity(intent);
            }
        });
        setToolbarTitle(layoutName);
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_product_category_01);
        tag = ProductCategory01Activity.class.getSimpleName();

        // Gather parameter
        this.layoutCode = getIntent().getExtras().getString("layout_code");
        this.layoutName = getIntent().getExtras().getString("layout_name");
        categoryParam = getIntent().getExtras().getString("layout_param");

        // After a redirect to the splash screen only the extras have been read; no views are set
        // up and nothing is fetched.
        if (redirectedToSplash)
            return;

        // setupToolbar must run before the refresh below, because the adapter it creates is what
        // the fetch callback notifies.
        setupToolbar();
        setToolbarTitle(layoutName);

        // Fetch categories
        refresh(null);

        // statusBanner stays null when both flags are off, which is why the cart callback and
        // onResume check it.
        if (app.shopInfo.enableCart == 1 || app.shopInfo.enableQuotation == 1) {
            statusBanner = new CartView(this);
            ViewGroup rootLayout = (ViewGroup) findViewById(R.id.rootLayout);
            rootLayout.addView(statusBanner);
        }

        Cart.getCart(this, false, tag, new Cart.CartCallback() {

            @Override
            public void onCart(Cart cart, List<CartItem> cartItems, List<Promotion> promotions,
                               List<ShippingCountry> shippingCountries, String notice,
                               AppConfig appConfig, ApiError error) {
                // On success the cart, its items, promotions, shipping countries and app config go
                // into MyApplication's static fields, and the banner shows the cart's total
                // quantity. Errors go home on the go-home code, prompt for membership on the
                // member code, and are otherwise only shown.
                if (error == null) {
                    MyApplication.cart = cart;
                    MyApplication.cartItems = cartItems;
                    MyApplication.promotions = promotions;
                    MyApplication.shippingCountries = shippingCountries;
                    MyApplication.pointSetting = appConfig;

                    if (MyApplication.cart != null && statusBanner != null)
                        statusBanner.setTotalQuantity(MyApplication.cart.totalQuantity);
                } else if (error.code.equals(app.goHomeErrorCode)) {
                    showMessageAndGoHome(error.message);
                } else if (error.code.equals(app.memberErrorCode)) {
                    showMemberPrompt(error.message);
                } else {
                    showInfo(error.message);
                }
            }
        });
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        Drawable drawable = ContextCompat.getDrawable(this, R.drawable.action_search);
        // The search icon is tinted with the app's button color; 1000 is the item id that
        // onOptionsItemSelected checks.
        drawable.setColorFilter(app.buttonColor, PorterDuff.Mode.SRC_ATOP);
        menu
                .add(0, 1000, 0, "Search")
                .setIcon(drawable)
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
        if (item.getItemId() == 1000) {
            // Every item, including search after starting its screen, is still passed to the base
            // class.
            startActivity(new Intent(this, ProductSearchActivity.class));
        }

        return super.onOptionsItemSelected(item);
    }

    @Override
    public void onResume() {
        super.onResume();

        if (redirectedToSplash)
            return;

        if (statusBanner != null) {
            statusBanner.enableDrag();
        }

        if (adapter != null) {
            // Rows are rebound from the current list each time the screen resumes.
            adapter.notifyDataSetChanged();
        }

        setAnalyticsScreen("Menu - " + layoutName);
    }

    @Override
    public void refresh(View v) {
        String[] categoryIds;

        try {
            // "category" holds comma-separated ids, so {"category":"12,15"} gives ["12","15"];
            // invalid JSON or a missing key gives an empty array, and the fetch still runs with
            // it.
            JSONObject paramObject = new JSONObject(categoryParam);
            categoryIds = paramObject.getString("category").split(",");
        } catch (JSONException e) {
            categoryIds = new String[]{};
            e.printStackTrace();
        }

        Category.fetchCategoriesByIds(this, categoryIds, this.tag, new Category.CategoryListCallback() {

            @Override
            public void onResult(List<Category> categories, ApiError error) {
                if (error == null) {
                    hideFooter();
                    // New results are added to the end of the shared list before the grid is told
                    // to redraw.
                    ProductCategory01Activity.this.categories.addAll(categories);
                    adapter.notifyDataSetChanged();
                } else if (error.code.equals(app.goHomeErrorCode)) {
                    showMessageAndGoHome(error.message);
                } else {
                    showRetry(error.message);
                }
            }
        });
    }
}
