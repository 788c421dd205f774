/*
 * Shows one category's products in a three-column staggered grid whose first cell is large and all
 * later cells small, and loads the next page as the grid is scrolled to its end. onCreate gets the
 * category from a parcelled Category or from layout_param JSON and may fetch the category first.
 * It then calls refresh, which handles the first load and every later page. The products list is
 * shared: refresh appends to it and the inner ProductAdapter reads it directly, so
 * notifyDataSetChanged must follow every append. currentPage, loading and loadedAllData drive the
 * scroll listener and are handed to the paging detail screen when a cell is clicked.
 */
package com.garronia.module.product_feed;

import android.content.Context;
import android.content.Intent;
import android.graphics.PorterDuff;
import android.graphics.Typeface;
import android.graphics.drawable.Drawable;
import android.os.Bundle;
import android.os.Parcelable;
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
import com.garronia.model.Category;
import com.garronia.model.Cart;
import com.garronia.model.CartItem;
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

public class ProductFeed04Activity extends AbstractActivity {
    private ProductAdapter adapter;
    /**
     * Backing list for ProductAdapter; it only grows and is never cleared in this class.
     */
    private List<Product> products = new ArrayList<Product>();
    private int currentPage = 0;
    private CartView cartView;
    private StaggeredGridView gridView;
    private Category category;
    /**
     * True until the first page arrives, so the scroll listener cannot start a second load at the
     * same time; a failed load leaves it set.
     */
    private boolean loading = true;
    private boolean loadedAllData = false;

    /**
     * Fetches the category by uuid, replaces the field unless the result is null and reports
     * analytics when a name exists. It then starts the first page with refresh(null); on an error
     * it shows a retry prompt whose retry does the same.
     */
    private void loadCategory() {
        Category.fetchCategoryByUuid(this, category.uuid, tag, new Category.CategoryCallback() {
            @Override
            public void onResult(Category category, ApiError error) {
                if(error == null) {
                    if (category != null) {
                        ProductFeed04Activity.this.category = category;
                    }
                    if(ProductFeed04Activity.this.category != null && ProductFeed04Activity.this.category.name != null
                            && !ProductFeed04Activity.this.category.name.equals("")) {
                        setAnalyticsScreen("Product Category - " + ProductFeed04Activity.this.category.name);
                    }
                    refresh(null);
                } else {
                    showRetry(error.message);
                }
            }
        });
    }

    /**
     * Creates the adapter and the grid before any load, so refresh can always notify the adapter.
     * The grid gets three columns, which the padding pattern in getView follows.
     */
    @Override
    protected void setupToolbar() {
        super.setupToolbar();

        footerLayout = (LinearLayout) findViewById(R.id.networkFailedLayout);
        adapter = new ProductAdapter(this);
        gridView = (StaggeredGridView) findViewById(R.id.grid);
        gridView.setColumnCount(3);
        gridView.setAdapter(adapter);
        // Uses the same end-of-list rule as a list scroll listener. With fir 9, vis 6 and tot 15
        // the sum is 15, equal to tot, so refresh loads the next page unless a load is running or
        // all data is in.
        gridView.setOnScrollListener(new StaggeredGridView.OnScrollListener(){
            @Override
            public void onScrollStateChanged(ViewGroup viewGroup, int i) {}

            @Override
            public void onScroll(ViewGroup viewGroup, int fir, int vis, int tot) {
                int lastItem = fir + vis;

                // A sum of zero means nothing is shown yet, so no load starts.
                if (lastItem == 0) {
                    return;
                }

                if (loadedAllData) {
                    return;
                }

                if (lastItem == tot) {
                    if(loading || isLoading) {
                        return;
                    }
                    refresh(null);
                }
            }
        });
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        setContentView(R.layout.activity_multiple_column);

        tag = ProductFeed04Activity.class.getSimpleName();

        // After a splash redirect the screen stops here, with no grid set up and no load started.
        if(redirectedToSplash) {
            return;
        }

        Bundle bundle = getIntent().getExtras();
        // layout_code also names the detail activity opened for a single product.
        layoutCode = bundle.getString("layout_code");
        category = bundle.getParcelable("category");

        setupToolbar();

        // Without a parcelled category, the "category" value in the layout_param JSON becomes an
        // int id below API version 6 or a uuid otherwise. A parse error leaves an empty Category
        // in use.
        if(category == null) {
            setToolbarTitle(bundle.getString("layout_name"));
            String params = bundle.getString("layout_param");
            category = new Category();
            try {
                JSONObject object = new JSONObject(params);
                if(app.shopInfo.version < 6) {
                    category.categoryId = object.getInt("category");
                } else {
                    category.uuid = object.getString("category");
                }
            } catch (JSONException e) {
                e.printStackTrace();
            }
        } else {
            setToolbarTitle(category.name);
        }

        // cartView stays null unless the cart or ordering is enabled, so the cart callback checks
        // it before updating.
        if (app.shopInfo.enableCart == 1 || app.shopInfo.enableQuotation == 1) {
            cartView = new CartView(this);
            ViewGroup root = (ViewGroup) findViewById(R.id.rootLayout);
            root.addView(cartView);
        }

        if(category != null && (category.name == null || category.name.equals("")) && app.shopInfo.version >= 8){
            // The category name is missing, so fetch the category first.
            loadCategory();
        } else {
            if(category != null) {
                refresh(null);
            } else {
                finish();
            }
        }

        // The cart is fetched once here, apart from the product pages, and stored in
        // MyApplication's static fields.
        Cart.getCart(this, false, tag, new Cart.CartCallback() {
            @Override
            public void onCart(Cart cart, List<CartItem> menuItems, List<Promotion> promotions, List<ShippingCountry> categories, String clubcardBarcode, AppConfig shopSettings, ApiError error) {
                if(error == null) {
                    MyApplication.cart = cart;
                    MyApplication.cartItems = menuItems;
                    MyApplication.promotions = promotions;
                    MyApplication.shippingCountries = categories;
                    MyApplication.pointSetting = shopSettings;
                    if(MyApplication.cart != null && cartView != null) {
                        cartView.setTotalQuantity(MyApplication.cart.totalQuantity);
                    }
                } else {
                    // Go-home errors leave the screen, member errors show the member prompt, and
                    // others are only shown.
                    if(error.code.equals(app.goHomeErrorCode)) {
                        showMessageAndGoHome(error.message);
                    } else if(error.code.equals(app.memberErrorCode)) {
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
        // Search icon tinted with the shop's button color; id 1000 links it to
        // onOptionsItemSelected.
        Drawable drawable = android.support.v4.content.ContextCompat.getDrawable(this, R.drawable.action_search);
        drawable.setColorFilter(app.buttonColor, PorterDuff.Mode.SRC_ATOP);
        menu.add(0, 1000, 0, "Search")
                .setIcon(drawable)
                .setShowAsAction(MenuItem.SHOW_AS_ACTION_IF_ROOM);
        return super.onCreateOptionsMenu(menu);
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        if(item.getItemId() == 1000) {
            startActivity(new Intent(this, ProductSearchActivity.class));
        }

        return super.onOptionsItemSelected(item);
    }

    @Override
    public void onResume() {
        super.onResume();

        if(redirectedToSplash) {
            return;
        }

        if (cartView != null) {
            cartView.enableDrag();
        }

        // Analytics is reported on each resume once the category has a name.
        if(category != null && category.name != null && !category.name.equals("")){
            setAnalyticsScreen("Product Category - " + category.name);
        }
    }

    /**
     * Requests page currentPage and appends it to products. It serves as the first load, every
     * scroll-triggered page and the retry action, since a failed request never advances
     * currentPage.
     */
    @Override
    public void refresh(View view) {
        loading = true;

        // Below API version 6 the numeric categoryId is sent as text in place of the uuid.
        String uuidOrId = category.uuid;
        if(app.shopInfo.version < 6) {
            uuidOrId = String.valueOf(category.categoryId);
        }
        Product.loadProductsByCategory(this, uuidOrId, currentPage, tag, new Product.ProductListCallback() {
            @Override
            public void onResult(List<Product> products, ApiError error) {
                if(error == null) {
                    hideFooter();
                    // If MyApplication.pageSize were 20, a page of 20 moves on to the next page,
                    // while a page of 7 sets loadedAllData and stops further scroll loads.
                    if(products.size() < MyApplication.pageSize) {
                        loadedAllData = true;
                    } else {
                        loadedAllData = false;
                        currentPage++;
                    }

                    // The adapter keeps no copy of the data, so appending to the outer list and
                    // then notifying is what makes the new cells appear.
                    ProductFeed04Activity.this.products.addAll(products);
                    adapter.notifyDataSetChanged();
                    loading = false;
                } else {
                    // Go-home errors leave the screen; others show the retry prompt while loading
                    // stays true.
                    if(error.code.equals(app.goHomeErrorCode)) {
                        showMessageAndGoHome(error.message);
                    } else {
                        showRetry(error.message);
                    }
                }
            }
        });
    }

    /**
     * Adapter over the enclosing activity's products list. Position 0 gets a large cell with the
     * large image URL, and every other position gets a small cell with the small image URL.
     */
    private final class ProductAdapter extends BaseAdapter {
        private LayoutInflater inflater;
        /**
         * Shared Volley ImageLoader from the application, which the NetworkImageView cells use to
         * fetch their images.
         */
        private ImageLoader imageLoader = MyApplication.getInstance().getImageLoader();
        private Typeface typeface;

        public ProductAdapter(Context context) {
            this.inflater = LayoutInflater.from(context);
            // The bundled font is loaded once per adapter and applied to each newly created title
            // view.
            typeface = Typeface.createFromAsset(getAssets(), "NotoSansThai-Regular.ttf");
        }

        public Product getProduct(int position) {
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
        public int getItemViewType(int position) {
            // Two view types keep recycling apart, so the large cell built for position 0 is never
            // handed back for a small position, or the other way round.
            if (position == 0) {
                return 0;
            } else {
                return 1;
            }
        }


        @Override
        public int getViewTypeCount() {
            return 2;
        }

        private class ViewHolder {
            NetworkImageView image;
            TextView title;
            ProgressBar progressBar;
        }

        @Override
        public View getView(final int position, View view, ViewGroup parent) {
            ViewHolder holder;
            // New views are inflated and given a holder. Recycled views reuse the holder from
            // their tag, which works because the view types keep large and small cells apart.
            if (view == null) {
                StaggeredGridView.LayoutParams lp;
                // Only position 0 uses the large layout; all later positions share the small one.
                if (position != 0) {
                    view = inflater.inflate(R.layout.element_item_small, parent, false);
                    lp = new StaggeredGridView.LayoutParams(view.getLayoutParams());
                    lp.span = 1;
                } else {
                    view = inflater.inflate(R.layout.element_item_large, parent, false);
                    lp = new StaggeredGridView.LayoutParams(view.getLayoutParams());
                    lp.span = 3;
                }

                holder = new ViewHolder();
                holder.image = (NetworkImageView) view.findViewById(R.id.imgItem);
                holder.title = (TextView) view.findViewById(R.id.lblItem);
                holder.progressBar = (ProgressBar) view.findViewById(R.id.progressBar);
                // The progress bar is hidden once when the cell is created and is never shown by
                // this adapter.
                holder.progressBar.setVisibility(View.GONE);

                holder.title.setTypeface(typeface);

                view.setLayoutParams(lp);
                view.setTag(holder);
            } else {
                holder = (ViewHolder) view.getTag();
            }

            // Padding is set on every bind because a recycled view may carry another position's
            // padding. Small cells follow position % 3: position 4 gives 1, so (1,1,0,0); position
            // 5 gives 2, so (1,1,1,0); position 6 gives 0, so (0,1,1,0).
            if (position != 0) {
                switch (position % 3) {
                    case 0:
                        view.setPadding(0, 1, 1, 0);
                        break;
                    case 1:
                        view.setPadding(1, 1, 0, 0);
                        break;
                    case 2:
                        view.setPadding(1, 1, 1, 0);
                        break;
                }
            } else {
                view.setPadding(1, 1, 1, 0);
            }

            final Product product = getProduct(position);

            // fitImage 1 scales the whole image to fit inside the cell; any other value crops it
            // to fill the cell.
            if(product.fitImage == 1) {
                holder.image.setScaleType(ImageView.ScaleType.FIT_CENTER);
            } else {
                holder.image.setScaleType(ImageView.ScaleType.CENTER_CROP);
            }

            holder.title.setText(product.name);
            // A product without an image object shows a placeholder drawable instead of loading a
            // URL.
            if (product.image != null) {
                holder.image.setDefaultImageResId(0);
                String url;
                if (position == 0) {
                    url = product.image.largeUrl;
                } else {
                    url = product.image.smallUrl;
                }
                holder.image.setImageUrl(url, imageLoader);
            } else {
                holder.image.setDefaultImageResId(R.drawable.noimage_3column);
                holder.image.setImageUrl(null, imageLoader);
                holder.image.setImageResource(R.drawable.noimage_3column);
            }

            // A new listener is set on every bind, so the position it captures matches the product
            // now shown.
            view.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    Intent intent;
                    // One product, or paging turned off by the shop, opens that product in the
                    // activity named by layout_code. Otherwise the pager gets small copies of
                    // every loaded product together with the tapped index and the paging state.
                    if(products.size() == 1 || app.shopInfo.useDetailPaging == 0) {
                        Product product = adapter.getProduct(position);
                        // Open the product detail screen named by the layout code.
                        intent = new Intent().setClassName(view.getContext(), "com.garronia.module.product_feed." + layoutCode + "Activity");
                        intent.putExtra("product", product);
                        startActivity(intent);
                    } else {
                        List<Product> smallProductInfos = new ArrayList<Product>();
                        // Only uuid and productId are copied into new Product objects, which keeps
                        // the parcelled list small.
                        for(int i=0; i < products.size(); i++) {
                            Product product = new Product();
                            product.uuid = products.get(i).uuid;
                            product.productId = products.get(i).productId;
                            smallProductInfos.add(product);
                        }

                        intent = new Intent(ProductFeed04Activity.this, DetailPagingActivity.class);
                        intent.putParcelableArrayListExtra("products", (ArrayList<? extends Parcelable>) smallProductInfos);
                        intent.putExtra("current_index", position);
                        intent.putExtra("current_page", currentPage);
                        intent.putExtra("category", category);
                        intent.putExtra("loaded_all_data", loadedAllData);
                        startActivity(intent);
                    }
                }
            });

            return view;
        }
    }
}
