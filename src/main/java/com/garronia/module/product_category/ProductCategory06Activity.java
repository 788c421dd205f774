/*
 * Shows a two-column staggered grid of categories and lets the user open one of them. onCreate
 * reads the layout extras, builds the views through setupToolbar, then calls refresh. refresh
 * parses category ids out of the layout_param JSON, fetches those categories and appends them to
 * items, the list GridAdapter reads from. The cart is fetched alongside into MyApplication's
 * static fields, and a CartView shows its total quantity when cart or quotation is enabled.
 * Tapping a cell starts the class ModuleResolver finds for the first layout_code token plus
 * "Activity", forwarding the remaining tokens and the tapped Category.
 */
package com.garronia.module.product_category;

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
import com.garronia.model.AppConfig;
import com.garronia.model.ApiError;
import com.garronia.model.Cart;
import com.garronia.model.CartItem;
import com.garronia.model.Category;
import com.garronia.model.Promotion;
import com.garronia.model.ShippingCountry;
import com.garronia.modules.ModuleResolver;
import com.garronia.view.CartView;
import com.garronia.module.product_feed.ProductSearchActivity;
import com.garronia.single_theme.AbstractActivity;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONException;
import org.json.JSONObject;

public class ProductCategory06Activity extends AbstractActivity {

    /**
     * Created in setupToolbar, so it stays null when onCreate returns early; onDestroy checks for
     * that.
     */
    private ProductCategory06Activity.GridAdapter adapter;
    private StaggeredGridView gridView;
    /**
     * Shared by refresh, whose callback appends fetched categories, and by the adapter, which
     * reads it by position; nothing in this class clears it.
     */
    private List<Category> items = new ArrayList<Category>();
    /**
     * JSON text from the layout_param extra; refresh reads its "category" key as a comma-separated
     * id list.
     */
    private String layoutParam;
    /**
     * Only created when the shop enables cart or quotation, so every use checks for null.
     */
    private CartView headerView;

    @Override
    protected void setupToolbar() {
        super.setupToolbar();
        footerLayout = (LinearLayout) findViewById(R.id.networkFailedLayout);

        adapter = new ProductCategory06Activity.GridAdapter(this);
        gridView = (StaggeredGridView) findViewById(R.id.grid);
        // The cell width computed in getView (half the screen) relies on this two-column count.
        gridView.setColumnCount(2);
        gridView.setAdapter(adapter);

        setToolbarTitle(layoutName);
    }

    @Override
    public void onCreate(Bundle savedInstanceState){
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_multiple_column);

        this.tag = ProductCategory06Activity.class.getSimpleName();
        // The launching intent must carry extras, since getExtras() returns null otherwise and
        // these lookups would throw.
        this.layoutCode = getIntent().getExtras().getString("layout_code");
        this.layoutName = getIntent().getExtras().getString("layout_name");
        this.layoutParam = getIntent().getExtras().getString("layout_param");

        // Stopping here leaves adapter, gridView and headerView unset, which onDestroy and
        // onResume allow for.
        if (this.redirectedToSplash) return;

        this.setupToolbar();

        // Passed null because refresh does not use its view argument.
        refresh(null);
        if(this.app.shopInfo.enableCart == 1 || this.app.shopInfo.enableQuotation == 1) {
            headerView = new CartView(this);
            ((ViewGroup) findViewById(R.id.rootLayout)).addView(headerView);
        }

        // On success every part of the result is copied into MyApplication's static fields, so
        // cart state is held application-wide; the callback's menuItems list is the cart items and
        // its categories list is the shipping countries.
        Cart.getCart(this, false, this.tag, new Cart.CartCallback() {
            @Override
            public void onCart(Cart cart, List<CartItem> menuItems, List<Promotion> promotions,
                               List<ShippingCountry> categories, String promotionCode, AppConfig shopSettings, ApiError error) {
                if (error == null) {
                    MyApplication.cart = cart;
                    MyApplication.cartItems = menuItems;
                    MyApplication.promotions = promotions;
                    MyApplication.shippingCountries = categories;
                    MyApplication.pointSetting = shopSettings;

                    // A successful response can still carry no cart, and headerView is absent when
                    // cart and quotation are disabled, so both are checked before the quantity is
                    // set.
                    if (null != MyApplication.cart) {
                        if (ProductCategory06Activity.this.headerView != null)
                            ProductCategory06Activity.this.headerView.setTotalQuantity(MyApplication.cart.totalQuantity);
                    }
                } else {
                    // goHomeErrorCode leaves the screen for home, memberErrorCode prompts for
                    // membership, and anything else is only shown.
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

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        int color = app.buttonColor;
        Drawable drawable  = android.support.v4.content.ContextCompat.getDrawable(this, R.drawable.action_search);
        // SRC_ATOP paints buttonColor only over the icon's opaque pixels, tinting it without
        // filling its transparent background.
        drawable.setColorFilter(color, PorterDuff.Mode.SRC_ATOP);

        // Menu.FIRST + 999 is the id onOptionsItemSelected matches to open search.
        MenuItem search = menu.add(0, Menu.FIRST + 999, 0, "Search");
        search.setIcon(drawable).setShowAsAction(MenuItem.SHOW_AS_ACTION_IF_ROOM);
        return super.onCreateOptionsMenu(menu);
    }

    @Override
    public void onDestroy() {
        if(adapter != null) adapter.release();
        super.onDestroy();
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        if (item.getItemId() == Menu.FIRST + 999) {
            startActivity(new Intent(this, ProductSearchActivity.class));
        }
        return super.onOptionsItemSelected(item);
    }

    @Override
    public void onResume() {
        super.onResume();

        // Skipped after a splash redirect, as headerView was never set up.
        if (this.redirectedToSplash) return;
        if (this.headerView != null)
            this.headerView.enableDrag();

        // The screen name is the layout name prefixed with "Menu - ", e.g. "Menu - Shoes".
        setAnalyticsScreen("Menu - " + this.layoutName);
    }

    @Override
    public void refresh(View view){
        String[] ids;
        try {
            JSONObject jsonObject = new JSONObject(this.layoutParam);
            ids = jsonObject.getString("category").split(",");
        } catch (JSONException e){
            ids = new String[0];
            e.printStackTrace();
        }

        Category.fetchCategoriesByIds(this, ids, this.tag, new Category.CategoryListCallback() {
            @Override
            public void onResult(List<Category> categories, ApiError error) {
                // Success hides the network-failure footer and appends, so each successful refresh
                // adds its results after any already shown.
                if (error == null) {
                    hideFooter();

                    items.addAll(categories);
                    adapter.notifyDataSetChanged();
                } else {
                    // Unlike the cart callback there is no member case here; any other error
                    // offers a retry.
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
     * Adapter over the outer items list; getItem and getProduct return the same Category, and
     * getItemId returns 0 for every position.
     */
    private final class GridAdapter extends BaseAdapter {

        private LayoutInflater inflater;
        private ImageLoader imageLoader = MyApplication.getInstance().getImageLoader();
        private Typeface typeface;

        public GridAdapter(Context context) {
            inflater = LayoutInflater.from(context);
            // The font is loaded from assets once per adapter and reused for every cell title.
            typeface = Typeface.createFromAsset(getAssets(), "NotoSansThai-Regular.ttf");
        }

        public void release(){

        }


        @Override
        public int getCount() {
            return items.size();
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
            final ViewHolder holder;

            // A fresh cell is sized once: on a 1080px-wide screen the width is 540 and the height
            // 540 / 1.5 = 360, a 3:2 box; recycled cells keep that size.
            if (convertView == null) {
                convertView = inflater.inflate(R.layout.element_item, parent, false);

                float width = (float) ScreenUtils.getScreenWidth(ProductCategory06Activity.this) / 2f;
                int height = (int) (width / 1.5f);

                convertView.getLayoutParams().height = height;

                // The inflated params are copied into StaggeredGridView params with span 1 so each
                // cell occupies exactly one column.
                StaggeredGridView.LayoutParams layoutParams = new StaggeredGridView.LayoutParams(convertView.getLayoutParams());
                layoutParams.span = 1;
                convertView.setLayoutParams(layoutParams);

                holder = new ViewHolder();
                holder.imageView = (NetworkImageView) convertView.findViewById(R.id.imgItem);
                holder.titleView = (TextView) convertView.findViewById(R.id.lblItem);
                holder.progressBar = (ProgressBar) convertView.findViewById(R.id.progressBar);
                holder.progressBar.setVisibility(View.GONE);
                holder.titleView.setTypeface(typeface);
                convertView.setTag(holder);
            } else {
                holder = (ViewHolder) convertView.getTag();
            }

            // Even positions get a 1px left inset and odd ones none, so with cells filled left
            // then right, neighbours share one 1px gap.
            if (position % 2 == 0) {
                convertView.setPadding(1, 1, 1, 0);
            } else {
                convertView.setPadding(0, 1, 1, 0);
            }

            Category item = getProduct(position);

            // fitImage 1 shows the whole image inside the cell; any other value crops it to fill.
            if(item.fitImage == 1){
                holder.imageView.setScaleType(ImageView.ScaleType.FIT_CENTER);
            } else {
                holder.imageView.setScaleType(ImageView.ScaleType.CENTER_CROP);
            }
            holder.titleView.setText(item.name);

            if (item.image != null){
                // With no default set, a recycled cell does not show the placeholder while the
                // real image loads.
                holder.imageView.setDefaultImageResId(0);
                holder.imageView.setImageUrl(item.image.url, imageLoader);
            } else {
                holder.imageView.setDefaultImageResId(R.drawable.noimage_3column);
                // A null URL cancels any request left from the view's previous item before the
                // placeholder is set directly.
                holder.imageView.setImageUrl(null, imageLoader);
                holder.imageView.setImageResource(R.drawable.noimage_3column);
            }

            // A new listener is set on every bind so the click uses this call's position, not the
            // one from when the view was first inflated.
            convertView.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    // The first layout code picks the next screen, the rest is passed on to it
                    String[] tokens = ProductCategory06Activity.this.layoutCode.split(",");
                    String subCode = "";
                    // Tokens after the first are rejoined with commas; e.g. layoutCode "A,B,C"
                    // opens the class resolved for "AActivity" with layout_code "B,C", and a
                    // single token forwards an empty string.
                    for(int i = 1, len = tokens.length; i < len; i++){
                        if(!subCode.equals("")){
                            subCode += ",";
                        }
                        subCode += tokens[i];
                    }
                    Intent intent = new Intent().setClassName(v.getContext(),
                            ModuleResolver.findModuleClass(String.format("%sActivity", tokens[0])));
                    intent.putExtra("layout_code", subCode);
                    intent.putExtra("category", adapter.getProduct(position));
                    startActivity(intent);
                }
            });
            return convertView;
        }

        private class ViewHolder {
            NetworkImageView imageView;
            TextView titleView;
            ProgressBar progressBar;
        }

        public Category getProduct(int position){
            // Throws IndexOutOfBoundsException for a position outside items.
            return items.get(position);
        }
    }
}
