/*
 * Lists categories in a single-column ListView, each row with a name, a shortened description and
 * an image. onCreate reads the layout extras, sets up the list through setupToolbar, then calls
 * refresh. refresh parses category ids from the layout_param JSON, fetches them and appends them
 * to items, the list ListAdapter draws from. The cart is fetched separately into MyApplication's
 * static fields and, when cart or quotation is enabled, a CartView shows its total quantity.
 * Selecting a row opens the class ModuleResolver finds for the first layout_code token, forwarding
 * the remaining tokens and the selected Category.
 */
package com.garronia.module.product_category;

import android.content.Context;
import android.content.Intent;
import android.graphics.PorterDuff;
import android.graphics.Typeface;
import android.graphics.drawable.Drawable;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.ProgressBar;
import android.widget.TextView;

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

public class ProductCategory07Activity extends AbstractActivity {

    private ListView listView;
    /**
     * Created in setupToolbar; null if onCreate stopped early, which onDestroy checks.
     */
    private ListAdapter adapter;
    /**
     * Appended to by refresh's callback and read by position in ListAdapter and the item click
     * handler; nothing in this class clears it.
     */
    private List<Category> items = new ArrayList<Category>();
    /**
     * JSON text whose "category" key holds the comma-separated ids refresh requests.
     */
    private String layoutParam;
    /**
     * Present only when cart or quotation is enabled, so every use checks for null.
     */
    private CartView headerView;

    @Override
    protected void setupToolbar() {
        // Runs after setContentView because it looks up listView and the footer in that layout.
        super.setupToolbar();
        footerLayout = (LinearLayout) findViewById(R.id.networkFailedLayout);

        this.listView = (ListView) findViewById(R.id.listView);
        this.adapter = new ListAdapter(this);
        listView.setAdapter(adapter);
        // No header views are added to this list, so the clicked position indexes items directly.
        listView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                // The first layout code picks the next screen, the rest is passed on to it
                String[] tokens = ProductCategory07Activity.this.layoutCode.split(",");
                String subCode = "";
                // For example, layoutCode "A,B,C" resolves "AActivity" and forwards "B,C"; with a
                // single token the forwarded code is empty.
                for(int i = 1, len = tokens.length; i < len; i++){
                    if(!subCode.equals("")){
                        subCode += ",";
                    }
                    subCode += tokens[i];
                }
                Intent intent = new Intent().setClassName(view.getContext(),
                        ModuleResolver.findModuleClass(String.format("%sActivity", tokens[0])));
                intent.putExtra("layout_code", subCode);
                // The selected Category travels to the next screen as an extra under "category".
                intent.putExtra("category", adapter.getProduct(position));
                startActivity(intent);
            }
        });
        setToolbarTitle(layoutName);
    }

    @Override
    public void onCreate(Bundle savedInstanceState){
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_list_layout);

        this.tag = ProductCategory07Activity.class.getSimpleName();
        // Assumes the starting intent has extras; without them getExtras() is null and these calls
        // throw.
        this.layoutCode = getIntent().getExtras().getString("layout_code");
        this.layoutName = getIntent().getExtras().getString("layout_name");
        this.layoutParam = getIntent().getExtras().getString("layout_param");

        // Returning here leaves listView, adapter and headerView unset, and onResume and onDestroy
        // guard against that.
        if (this.redirectedToSplash) return;

        this.setupToolbar();

        refresh(null);
        if(this.app.shopInfo.enableCart == 1 || this.app.shopInfo.enableQuotation == 1) {
            headerView = new CartView(this);
            ((ViewGroup) findViewById(R.id.rootLayout)).addView(headerView);
        }

        // Results are stored in application-wide static fields; the callback's menuItems are the
        // cart items and its categories are the shipping countries.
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

                    // The quantity is only set when a cart came back and the CartView exists.
                    if (null != MyApplication.cart) {
                        if (ProductCategory07Activity.this.headerView != null)
                            ProductCategory07Activity.this.headerView.setTotalQuantity(MyApplication.cart.totalQuantity);
                    }
                } else {
                    // goHomeErrorCode sends the user home, memberErrorCode asks the user to sign in as a
                    // member, and any other code is only shown as a message.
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
        // Tints the search icon with the theme's button colour over its opaque pixels only.
        drawable.setColorFilter(color, PorterDuff.Mode.SRC_ATOP);

        // The id Menu.FIRST + 999 links this item to the check in onOptionsItemSelected.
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

        // After a splash redirect headerView was never created, so drag is not enabled.
        if (this.redirectedToSplash) return;
        if (this.headerView != null)
            this.headerView.enableDrag();

        // The screen name is "Menu - " followed by the layout name.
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
                // On success the failure footer is hidden and results are appended after anything
                // already listed.
                if (error == null) {
                    hideFooter();

                    items.addAll(categories);
                    adapter.notifyDataSetChanged();
                } else {
                    // Errors other than goHomeErrorCode show a retry prompt; this path has no
                    // member case.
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
     * Adapter over the outer items list, with a bold font for names and a regular one for details,
     * both loaded once from assets.
     */
    private class ListAdapter extends BaseAdapter
    {
        private Context context;
        private LayoutInflater inflater;
        private ImageLoader imageLoader = MyApplication.getInstance().getImageLoader();
        private Typeface boldTypeface;
        private Typeface regularTypeface;

        public ListAdapter(Context context) {
            this.context = context;
            this.inflater = LayoutInflater.from(this.context);
            this.boldTypeface = Typeface.createFromAsset(getAssets(), "NotoSansThai-Bold.ttf");
            this.regularTypeface = Typeface.createFromAsset(getAssets(), "NotoSansThai-Regular.ttf");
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
            // Every row reports id 0.
            return 0;
        }

        @Override
        public View getView(int position, View convertView, ViewGroup parent) {
            ViewHolder holder;
            if (convertView == null) {
                convertView = this.inflater.inflate(R.layout.cell_list_layout, parent, false);

                holder = new ViewHolder();
                holder.nameView = (TextView) convertView.findViewById(R.id.lblName);
                holder.detailView = (TextView) convertView.findViewById(R.id.lblDetail);
                holder.imageView = (NetworkImageView) convertView.findViewById(R.id.imgItem);
                holder.progressBar = (ProgressBar) convertView.findViewById(R.id.progressBar);
                holder.progressBar.setVisibility(View.GONE);
                holder.nameView.setTypeface(this.boldTypeface);
                holder.detailView.setTypeface(this.regularTypeface);

                // The image height is derived from the layout's width, which must be a fixed pixel
                // size; e.g. 300px wide gives 300 / 1.5 = 200px tall, a 3:2 box.
                ViewGroup.LayoutParams params = holder.imageView.getLayoutParams();
                params.height = (int) ((float) params.width / 1.5f);
                holder.imageView.setLayoutParams(params);
            }
            else {
                holder = (ViewHolder) convertView.getTag();
            }

            Category item = items.get(position);

            // fitImage 1 fits the whole image; other values crop to fill.
            if(item.fitImage == 1){
                holder.imageView.setScaleType(ImageView.ScaleType.FIT_CENTER);
            } else {
                holder.imageView.setScaleType(ImageView.ScaleType.CENTER_CROP);
            }
            holder.nameView.setText(item.name);

            if (item.image != null){
                // With no default set, a recycled row does not show the placeholder while its real
                // image loads.
                holder.imageView.setDefaultImageResId(0);
                holder.imageView.setImageUrl(item.image.url, imageLoader);
            } else {
                holder.imageView.setDefaultImageResId(R.drawable.noimage_3column);
                // Passing a null URL drops any load still pending from the row's previous category
                // before the placeholder is shown.
                holder.imageView.setImageUrl(null, imageLoader);
                holder.imageView.setImageResource(R.drawable.noimage_3column);
            }

            String detail = item.detail;
            // Details of 150 characters or more are cut to their first 150 and given "..."; a
            // 200-character detail becomes 153 characters, and one of exactly 150 also gains the
            // ellipsis.
            if (item.detail.length() >= 150) detail = String.format("%s...", item.detail.substring(0, 150));

            holder.detailView.setText(detail);

            //Theme Color settings
            holder.nameView.setTextColor(app.primaryTextColor);
            holder.detailView.setTextColor(app.secondaryTextColor);
            // The holder is stored on every bind, which gives a newly inflated row the tag that
            // the recycled branch reads back.
            convertView.setTag(holder);

            return convertView;
        }

        private class ViewHolder {
            public TextView nameView;
            public TextView detailView;
            public NetworkImageView imageView;
            public ProgressBar progressBar;
        }

        public Category getProduct(int position){
            // Out-of-range positions throw IndexOutOfBoundsException.
            return items.get(position);
        }
    }
}
