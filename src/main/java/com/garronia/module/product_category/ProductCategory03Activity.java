/*
 * Shows categories in a three-column staggered grid whose first entry is a full-width highlight.
 * The ids come from the "category" field of the JSON in the "layout_param" extra; refresh fetches
 * them with Category.fetchCategoriesByIds and appends the results to the categories list that
 * StaggeredCategoryAdapter reads. The adapter gives position 0 the highlight height, a
 * three-column span and the large image, and every other position one column, the standard height
 * and the medium image. Each row's click listener opens the activity named by the first segment of
 * "layout_code" with the rest of that code and the tapped Category. onCreate also loads the cart
 * into MyApplication's static fields and adds a CartView banner when the shop enables the cart or
 * quotations.
 */
package com.garronia.module.product_category;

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

public class ProductCategory03Activity extends AbstractActivity {
    private CartView statusBanner;
    private StaggeredCategoryAdapter adapter;
    private StaggeredGridView staggeredGrid;
    /**
     * Filled only by refresh; the adapter reads it by position, so index 0 is the highlight.
     */
    private List<Category> categories = new ArrayList<Category>();

    private String categoryParam; // JSON String

    private final class StaggeredCategoryAdapter extends BaseAdapter {

        private LayoutInflater inflater;
        private ImageLoader imageLoader = MyApplication.getInstance().getImageLoader();
        private Typeface typeface;

        public StaggeredCategoryAdapter(Context context) {
            inflater = LayoutInflater.from(context);
            // The regular font is loaded once and applied to each newly inflated label.
            typeface = Typeface.createFromAsset(getAssets(), "NotoSansThai-Regular.ttf");
        }

        @Override
        public int getViewTypeCount() {
            // Two view types keep the highlight and the standard rows apart when views are
            // recycled: type 0 for position 0 only, type 1 for all the rest.
            return 2;
        }

        @Override
        public int getItemViewType(int position) {
            return position == 0 ? 0 : 1;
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
            StaggeredViewHolder holder;
            // Rows are inflated with a fresh holder only when no recycled view is passed in; the
            // progress bar is hidden once at inflation.
            if (view == null) {
                view = inflater.inflate(R.layout.element_item, viewGroup, false);

                holder = new StaggeredViewHolder();
                holder.image = (NetworkImageView) view.findViewById(R.id.imgItem);
                holder.label = (TextView) view.findViewById(R.id.lblItem);
                holder.progress = (ProgressBar) view.findViewById(R.id.progressBar);
                holder.progress.setVisibility(View.GONE);
                holder.label.setTypeface(typeface);

                view.setTag(holder);
            } else {
                holder = (StaggeredViewHolder) view.getTag();
            }

            // The height is written into the view's current layout params, which are then copied
            // into StaggeredGridView params so a column span can be set.
            if (position != 0) {
                // Set base height
                view.getLayoutParams().height = (int) getResources().getDimension(R.dimen.item_3column_height);

                StaggeredGridView.LayoutParams lp = new StaggeredGridView.LayoutParams(view.getLayoutParams());
                lp.span = 1;
                view.setLayoutParams(lp);
            } else {
                // For highlight.
                view.getLayoutParams().height = (int) getResources().getDimension(R.dimen.item_highlight_height);

                StaggeredGridView.LayoutParams lp = new StaggeredGridView.LayoutParams(view.getLayoutParams());
                // A span of 3 matches the three columns set in setupToolbar, so the highlight
                // covers a whole row.
                lp.span = 3;
                view.setLayoutParams(lp);
            }

            // Standard items get 1-pixel gaps chosen by position % 3: positions 1, 4, 7 pad left
            // and top, positions 2, 5, 8 pad left, top and right, and positions 3, 6, 9 pad top
            // and right; the highlight pads left, top and right.
            if (position != 0) {
                int columnWidth = 1;
                switch (position % 3) {
                    case 0: {
                        view.setPadding(0, columnWidth, 1, 0);
                        break;
                    }
                    case 1: {
                        view.setPadding(columnWidth, columnWidth, 0, 0);
                        break;
                    }
                    case 2: {
                        view.setPadding(columnWidth, columnWidth, columnWidth, 0);
                        break;
                    }
                }
            } else {
                // Highlight
                int paddingSize = 1;
                view.setPadding(paddingSize, paddingSize, paddingSize, 0);
            }

            // Scale type is reset on every bind because a recycled view may hold another
            // category's setting: fitImage 1 fits the whole image, any other value crops to fill.
            Category category = getCategory(position);

            if (category.fitImage == 1)
                holder.image.setScaleType(ImageView.ScaleType.FIT_CENTER);
            else
                holder.image.setScaleType(ImageView.ScaleType.CENTER_CROP);

            holder.label.setText(category.name);

            if (category.image != null) {
                // The highlight loads largeUrl and other rows mediumUrl; without an image the
                // placeholder becomes the default, the url is cleared so a recycled view drops its
                // previous image, and the placeholder is set directly.
                String source = (position == 0) ? category.image.largeUrl : category.image.mediumUrl;
                holder.image.setDefaultImageResId(0);
                holder.image.setImageUrl(source, imageLoader);
            } else {
                holder.image.setDefaultImageResId(R.drawable.noimage_3column);
                holder.image.setImageUrl(null, imageLoader);
                holder.image.setImageResource(R.drawable.noimage_3column);
            }

            // A new listener is attached on each bind so it captures this bind's position rather
            // than the one the view was first created for.
            view.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    // For a layoutCode of "A,B,C" the class resolved for "AActivity" is opened
                    // with layout_code "B,C"; a single segment passes an empty layout_code.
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
                    intent.putExtra("category", adapter.getCategory(position));

                    startActivity(intent);
                }
            });

            return view;
        }

        private class StaggeredViewHolder {
            ProgressBar progress;
            NetworkImageView image;
            TextView label;
        }

    }

    @Override
    protected void setupToolbar() {
        super.setupToolbar();

        // Also finds the network-failure footer and builds the adapter; onCreate calls this before
        // refresh so the adapter exists when results arrive.
        footerLayout = (LinearLayout) findViewById(R.id.networkFailedLayout);
        adapter = new StaggeredCategoryAdapter(this);
        staggeredGrid = (StaggeredGridView) findViewById(R.id.grid);
        // The highlight's span of 3 in the adapter relies on this column count.
        staggeredGrid.setColumnCount(3);
        staggeredGrid.setAdapter(adapter);
        setToolbarTitle(layoutName);
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_multiple_column);
        tag = ProductCategory03Activity.class.getSimpleName();

        // Gather parameter
        this.layoutCode = getIntent().getExtras().getString("layout_code");
        this.layoutName = getIntent().getExtras().getString("layout_name");
        categoryParam = getIntent().getExtras().getString("layout_param");

        // After a redirect to the splash screen only the extras have been read; nothing is set up
        // or fetched.
        if (redirectedToSplash)
            return;

        setupToolbar();

        // Fetch categories
        refresh(null);

        // statusBanner stays null when both flags are off, so the cart callback and onResume check
        // it first.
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
                // On success the cart data goes into MyApplication's static fields and the banner
                // shows the cart's total quantity. Errors go home on the go-home code, prompt for
                // membership on the member code, and are otherwise only shown.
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
        // Every item, including search after starting its screen, is also passed to the base
        // class.
        if (item.getItemId() == 1000) {
            startActivity(new Intent(this, ProductSearchActivity.class));
        }

        return super.onOptionsItemSelected(item);
    }

    @Override
    public void onResume() {
        super.onResume();

        // After a splash redirect the banner drag and the analytics screen are skipped.
        if (redirectedToSplash)
            return;

        if (statusBanner != null) {
            statusBanner.enableDrag();
        }

        setAnalyticsScreen("Menu - " + layoutName);
    }

    @Override
    public void refresh(View v) {
        String[] categoryIds;

        try {
            // "category" holds comma-separated ids, so {"category":"12,15"} gives ["12","15"];
            // invalid JSON or a missing key yields an empty array, which is still sent to the
            // fetch.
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
                    // Results are appended to the list the adapter reads, so the highlight is
                    // whichever category ends up at index 0.
                    ProductCategory03Activity.this.categories.addAll(categories);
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
