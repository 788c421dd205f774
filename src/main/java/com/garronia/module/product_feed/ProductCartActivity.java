/*
 * Shows the shopping cart as an expandable list whose sections (cart items, shipping country,
 * shipping method, cost summary, point summary, checkout) are laid out by updateGroups from cart
 * state held in static MyApplication fields. Each server call (loading, quantity change, shipping
 * method, checkout, country change, point redemption) goes through Cart with a callback. On
 * success that callback overwrites those shared fields and calls updateGroups, which either
 * refreshes the existing CartAdapter or installs a new one when section positions moved.
 * CartAdapter reads the same shared fields to count and draw rows, and it recomputes subtotal,
 * shipping cost and point discount on each refresh. setupToolbar must run before any updateGroups
 * call, because it is what assigns listView.
 */
package com.garronia.module.product_feed;

import android.app.DialogFragment;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Typeface;
import android.os.Bundle;
import android.support.v4.content.ContextCompat;
import android.text.SpannableString;
import android.text.style.UnderlineSpan;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.InputMethodManager;
import android.widget.BaseExpandableListAdapter;
import android.widget.Button;
import android.widget.ExpandableListView;
import android.widget.ImageView;
import android.widget.ProgressBar;
import android.widget.TextView;

import com.android.volley.toolbox.ImageLoader;
import com.android.volley.toolbox.NetworkImageView;
import com.garronia.app30f680c63faeca6a0752efc356bd758bd830e164.R;
import com.garronia.application.MyApplication;
import com.garronia.login.QuantityDialogFragment;
import com.garronia.model.ApiError;
import com.garronia.model.AppConfig;
import com.garronia.model.Cart;
import com.garronia.model.CartItem;
import com.garronia.model.Promotion;
import com.garronia.model.ShippingCountry;
import com.garronia.module.member.Member01Activity;
import com.garronia.modules.ModuleResolver;
import com.garronia.single_theme.AbstractActivity;

import java.text.DecimalFormat;
import java.util.List;
import java.util.Locale;

/**
 * Implements QuantityChangeListener so that the quantity typed into QuantityDialogFragment comes
 * back through onQuantityEntered and is sent like a plus or minus tap.
 */
public class ProductCartActivity extends AbstractActivity implements QuantityDialogFragment.QuantityChangeListener {
    /**
     * Number of list groups worked out by the last updateGroups call. The adapter reports it as
     * the group count except when there is no cart or the item list is empty; in those cases it
     * reports 1.
     */
    private int groupCount;
    private CartAdapter adapter;
    private ExpandableListView listView;
    /**
     * Each section field holds the group index where that section appears, or 999 when the section
     * is hidden. Shown sections get small consecutive indexes from 0, so a test such as
     * groupPosition == checkoutGroup cannot match a hidden section.
     */
    private int cartItemGroup = 999;
    private int summaryGroup = 999;
    private int shippingMethodGroup = 999;
    private int costSummaryGroup = 999;
    private int checkoutGroup = 999;
    private int shippingCountryGroup = 999;
    private int pointSummaryGroup = 999;

    /**
     * Request codes passed to startActivityForResult and matched again in onActivityResult to tell
     * the login, country picker and point redemption results apart.
     */
    public static int REQUEST_LOGIN = 3000;
    public static int REQUEST_SHIPPING_COUNTRY = 4000;
    public static int REQUEST_POINT_REDEEM = 5000;

    /**
     * Section positions as they were after the previous updateGroups call. Comparing them with the
     * new positions decides whether the current adapter can simply be refreshed or has to be
     * replaced.
     */
    private int lastCartItemGroup = 999;
    private int lastSummaryGroup = 999;
    private int lastShippingMethodGroup = 999;
    private int lastCostSummaryGroup = 999;
    private int lastCheckoutGroup = 999;
    private int lastShippingCountryGroup = 999;
    private int lastPointSummaryGroup = 999;

    /**
     * Marks every section hidden before updateGroups hands out positions again, so a section that
     * was shown last time but no longer qualifies does not keep an old index. The last* snapshot
     * fields are left alone, because updateGroups still compares against them.
     */
    private void resetGroups() {
        cartItemGroup = 999;
        summaryGroup = 999;
        shippingCountryGroup = 999;
        shippingMethodGroup = 999;
        costSummaryGroup = 999;
        pointSummaryGroup = 999;
        checkoutGroup = 999;
    }

    /**
     * Hands out group positions in a fixed order (items, country, method, cost summary, point
     * summary, checkout), skipping any section whose condition fails. For example, a cart with 2
     * items, 3 shipping countries, no promotions and points off gives items 0, country 1, cost
     * summary 2 and checkout 3, with groupCount 4. It calls listView.setAdapter, so listView must
     * already be assigned. Every server callback calls this method after it replaces the shared
     * cart state.
     */
    private void updateGroups() {
        resetGroups();
        groupCount = 0;
        if (MyApplication.cart != null) {
            // A null item list still shows the item section, which then reports zero rows. Only an
            // empty, non-null list takes the empty-cart branch below.
            if (MyApplication.cartItems == null || MyApplication.cartItems.size() > 0) {   // show cart item group
                cartItemGroup = groupCount++;
                // The country row appears only when there are two or more countries. With zero or
                // one country there is nothing to choose, so the section stays hidden.
                if (MyApplication.shippingCountries != null && MyApplication.shippingCountries.size() > 1) {   // more than one country, let user pick
                    shippingCountryGroup = groupCount++;
                } else {
                    shippingCountryGroup = 999;
                }
                if (MyApplication.promotions != null && MyApplication.promotions.size() > 0) {   // enable shipping method
                    shippingMethodGroup = groupCount++;
                } else {
                    shippingMethodGroup = 999;
                }
                // now show summary row anyway
                costSummaryGroup = groupCount++;
                // All four conditions must hold for the point summary: points enabled for the
                // shop, a positive point balance on the cart, a logged-in member, and a nonzero
                // point rate.
                if (app.shopInfo.enablePoint == 1 && MyApplication.cart.point > 0 && ModuleResolver.currentMember != null && MyApplication.pointSetting.getPointRate() != 0) {
                    pointSummaryGroup = groupCount++;
                }
                // check out group
                if (MyApplication.cartItems != null && MyApplication.cartItems.size() > 0) {   // have item so show checkout button
                    checkoutGroup = groupCount++;
                } else {   // when not item in cart, hide checkout button
                    checkoutGroup = 999;
                }
            } else {  // show empty cart
                // The empty cart is a single group with every section position left at 999.
                // getGroupCount and getChildrenCount turn that single group into one empty-cart
                // row.
                groupCount++;
            }
        } else {  // show empty cart when no cart yet
            groupCount++;
        }
        // The adapter is kept and refreshed only when it already exists and every section sits
        // where it sat last time. Otherwise a new CartAdapter is built, and its constructor
        // computes fresh totals. On the first call adapter is null, so an adapter is always
        // created then.
        if (adapter != null && lastCartItemGroup == cartItemGroup && lastSummaryGroup == summaryGroup &&
                lastShippingCountryGroup == shippingCountryGroup && lastShippingMethodGroup == shippingMethodGroup &&
                lastCostSummaryGroup == costSummaryGroup && lastPointSummaryGroup == pointSummaryGroup && lastCheckoutGroup == checkoutGroup) {
            if (adapter != null) {
                // CartAdapter overrides notifyDataSetChanged to recompute totals before the rows
                // redraw.
                adapter.notifyDataSetChanged();
            }
        } else {
            adapter = new CartAdapter();
            listView.setAdapter(adapter);
        }
        // Saves this layout so the next call can tell whether the section positions changed.
        lastCartItemGroup = cartItemGroup;
        lastSummaryGroup = summaryGroup;
        lastShippingCountryGroup = shippingCountryGroup;
        lastShippingMethodGroup = shippingMethodGroup;
        lastCostSummaryGroup = costSummaryGroup;
        lastPointSummaryGroup = pointSummaryGroup;
        lastCheckoutGroup = checkoutGroup;
    }

    /**
     * Fetches the current cart through Cart.getCart. On success the callback replaces cart, items,
     * promotions, countries and point settings together and shows any server message. It then
     * rebuilds the sections. It is called from onCreate, after a successful login, and from
     * refresh.
     */
    private void loadCart() {
        Cart.getCart(this, true, tag, new Cart.CartCallback() {
            @Override
            public void onCart(final Cart cart, final List<CartItem> cartItems, final List<Promotion> promotions, final List<ShippingCountry> categories, final String message, AppConfig config, ApiError error) {
                if (error == null) {
                    // All five shared fields are replaced from the same response, so the adapter
                    // and updateGroups read one consistent snapshot.
                    MyApplication.cart = cart;
                    MyApplication.cartItems = cartItems;
                    MyApplication.promotions = promotions;
                    MyApplication.shippingCountries = categories;
                    MyApplication.pointSetting = config;
                    if (message != null) {
                        ProductCartActivity.this.showInfo(message);
                    }
                    ProductCartActivity.this.updateGroups();
                } else {
                    // Error routing shared by every callback here: the app's go-home code shows
                    // the message and returns home, the member code opens the member prompt, and
                    // any other code is shown as plain info.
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
    public void onQuantityEntered(DialogFragment dialog, final CartItem item, final int quantity) {
        // The new quantity is written into the item first, so the row shows it before the server
        // replies. The reply then replaces the whole item list. Shops with version below 6
        // identify products by numeric productId sent as text, for example productId 42 becomes
        // "42"; newer shops use the product code.
        item.quantity = quantity;
        String productID = item.product.code;
        if (app.shopInfo.version < 6) {
            productID = String.valueOf(item.product.productId);
        }
        updateItemQuantity(productID, item.quantity);
    }

    /**
     * Sends a shipping method choice. The code passed in follows the
     * languageMode rule.
     */
    public void selectShippingMethod(String code) {
        // Callers have already set cart.shippingMethod locally and redrawn, so the radio moves at
        // once. The server response then overwrites the cart. Failures outside the two special
        // codes get a titled "cannot select shipping method" message instead of plain info.
        Cart.selectShippingMethod(ProductCartActivity.this, code, this.tag, new Cart.CartCallback() {
            @Override
            public void onCart(final Cart cart, final List<CartItem> cartItems, final List<Promotion> promotions, final List<ShippingCountry> categories, final String message, AppConfig config, ApiError error) {
                if (error == null) {
                    MyApplication.cart = cart;
                    MyApplication.cartItems = cartItems;
                    MyApplication.promotions = promotions;
                    MyApplication.shippingCountries = categories;
                    MyApplication.pointSetting = config;
                    if (message != null) {
                        ProductCartActivity.this.showInfo(message);
                    }
                    updateGroups();
                } else {
                    if (error.code.equals(app.goHomeErrorCode)) {
                        showMessageAndGoHome(error.message);
                    } else if (error.code.equals(app.memberErrorCode)) {
                        showMemberPrompt(error.message);
                    } else {
                        showMessage(getString(R.string.error_cannot_select_shipping_method), error.message);
                    }
                }
            }
        });
    }

    /**
     * Sends the item's new total quantity, not a delta, through Cart.addToCart with an empty first
     * argument. The plus, minus and quantity-dialog paths all change item.quantity before calling
     * it. A successful response replaces the entire shared cart state and rebuilds the list.
     */
    public void updateItemQuantity(final String productID, final int quantity) {
        Cart.addToCart(this, "", productID, quantity, tag, new Cart.CartCallback() {
            @Override
            public void onCart(final Cart cart, final List<CartItem> cartItems, final List<Promotion> promotions, final List<ShippingCountry> categories, final String message, AppConfig config, ApiError error) {
                if (error == null) {
                    MyApplication.cart = cart;
                    MyApplication.cartItems = cartItems;
                    MyApplication.promotions = promotions;
                    MyApplication.shippingCountries = categories;
                    MyApplication.pointSetting = config;
                    if (message != null) {
                        ProductCartActivity.this.showInfo(message);
                    }
                    updateGroups();
                } else {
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
    protected void setupToolbar() {
        super.setupToolbar();
        // listView is bound here rather than in onCreate. updateGroups depends on it, so nothing
        // may call updateGroups before this method runs.
        listView = (ExpandableListView) findViewById(R.id.listView);
        // Returning true consumes header taps, so a section can't be collapsed by tapping it.
        // getGroupView also expands each group it draws, which keeps every section open.
        listView.setOnGroupClickListener(new ExpandableListView.OnGroupClickListener() {
            @Override
            public boolean onGroupClick(ExpandableListView parent, View v, int groupPosition, long id) {
                return true;
            }
        });
        listView.setOnChildClickListener(new ExpandableListView.OnChildClickListener() {
            @Override
            public boolean onChildClick(ExpandableListView expandableListView, View view, int groupPosition, int childPosition, long l) {
                Intent intent;
                int requestCode;
                if (groupPosition == shippingCountryGroup) {
                    intent = new Intent(ProductCartActivity.this, ShippingCountryListActivity.class);
                    requestCode = REQUEST_SHIPPING_COUNTRY;
                    startActivityForResult(intent, requestCode);
                } else if (groupPosition == costSummaryGroup) {
                    intent = new Intent(ProductCartActivity.this, PointDiscountRedemptionActivity.class);
                    requestCode = REQUEST_POINT_REDEEM;
                    startActivityForResult(intent, requestCode);
                } else if (groupPosition == shippingMethodGroup) {
                    // Updates the local choice and redraws before the request goes out, so the
                    // radio changes immediately. Shops below version 6 send the promotion id as
                    // text; newer shops send the promotion code.
                    Promotion promotion = MyApplication.promotions.get(childPosition);
                    MyApplication.cart.shippingMethod = promotion.id;
                    updateGroups();
                    String code = promotion.code;
                    if (app.shopInfo.version < 6) {
                        code = String.valueOf(promotion.id);
                    }
                    selectShippingMethod(code);
                }

                return false;
            }
        });
        // Builds a first layout before any data arrives. With no cart yet this is a single
        // empty-cart group, which loadCart's callback later replaces.
        updateGroups();
    }

    /**
     * Reads the static MyApplication cart state directly instead of keeping a copy, and takes
     * section positions from the activity's fields. Fonts and formatters are created once per
     * adapter, which means again each time updateGroups replaces the adapter.
     */
    private class CartAdapter extends BaseExpandableListAdapter {
        private ImageLoader imageLoader = MyApplication.getInstance().getImageLoader();
        private LayoutInflater inflater = (LayoutInflater) getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        private Typeface boldTypeface = Typeface.createFromAsset(getAssets(), "NotoSansThai-Bold.ttf");
        private Typeface regularTypeface = Typeface.createFromAsset(getAssets(), "NotoSansThai-Regular.ttf");
        /**
         * priceFormat keeps two decimals with grouping, so 1234.5 prints as "1,234.50" (separators
         * follow the default locale). quantityFormat drops decimals, so 12000 prints as "12,000".
         */
        private DecimalFormat priceFormat = new DecimalFormat("###,###,##0.00");
        private DecimalFormat quantityFormat = new DecimalFormat("###,###,##0");
        /**
         * Cached totals filled by computeTotals in the constructor and on every
         * notifyDataSetChanged, then read when the summary rows are drawn.
         */
        private int shippingCost;
        private double subtotal;
        private int pointDiscount;

        public CartAdapter() {
            computeTotals();
        }

        @Override
        public int getGroupCount() {
            if (MyApplication.cart == null) {  // no cart yet, show only one row
                return 1;
            }
            if (MyApplication.cartItems != null && MyApplication.cartItems.size() == 0) { // empty cart, show only one row
                return 1;
            }
            Log.i("TAG_DEBUG", "TOTAL GROUP: " + groupCount);
            return groupCount;
        }

        @Override
        public int getChildrenCount(int groupPosition) {
            if (MyApplication.cart == null) {
                return 1;
            }
            if (MyApplication.cartItems != null && MyApplication.cartItems.size() == 0) {   // cart empty
                return 1;
            }
            if (groupPosition == cartItemGroup) {  // cart item group
                Log.i("TAG_DEBUG", "GROUP CART ITEM");
                if (MyApplication.cartItems != null) {
                    Log.i("TAG_DEBUG", "- " + MyApplication.cartItems.size() + " rows");
                    return MyApplication.cartItems.size();
                } else {
                    Log.i("TAG_DEBUG", "- 0 row");
                    return 0;
                }
            } else if (groupPosition == summaryGroup) {  // summary
                Log.i("TAG_DEBUG", "SUMMARY ITEM PRICE = 1 row");
                return 1;
            } else if (groupPosition == shippingCountryGroup) {  // select shipping country
                Log.i("TAG_DEBUG", "SHIPPING COUNTRY = 1 row");
                return 1;
            } else if (groupPosition == shippingMethodGroup) {   // select shipping method
                Log.i("TAG_DEBUG", "SHIPPING METHOD");
                if (MyApplication.promotions != null) {
                    Log.i("TAG_DEBUG", "- " + MyApplication.promotions.size() + " rows");
                    return MyApplication.promotions.size();
                } else {
                    Log.i("TAG_DEBUG", "- 0 rows");
                    return 0;
                }
            } else if (groupPosition == costSummaryGroup) {
                Log.i("TAG_DEBUG", "TOTAL PRICE");
                // Three rows (total, point discount, net) need points enabled, a logged-in member
                // with a positive point balance, and a positive point value. Otherwise the cost
                // summary shows only the total row.
                if (app.shopInfo.enablePoint == 1 && ModuleResolver.currentMember != null && app.shopInfo.enablePoint == 1 && ModuleResolver.currentMember.point > 0 && MyApplication.pointSetting.getPointValue() > 0) {
                    Log.i("TAG_DEBUG", "- 3 rows");
                    return 3;
                }
                Log.i("TAG_DEBUG", "- 1 row");
                return 1;
            } else if (groupPosition == pointSummaryGroup) {  // point summary
                Log.i("TAG_DEBUG", "SUMMARY POINT = 1 row");
                return 1;
            } else if (groupPosition == checkoutGroup) {  // checkout button
                Log.i("TAG_DEBUG", "CHECKOUT BUTTON = 1 row");
                return 1;
            } else {
                return 0;
            }
        }

        @Override
        public Object getGroup(int groupPosition) {
            // Header views read the shared state themselves, so no group object is handed out.
            return null;
        }

        @Override
        public Object getChild(int groupPosition, int childPosition) {
            if (groupPosition == cartItemGroup) {
                if (MyApplication.cartItems != null && MyApplication.cartItems.size() > childPosition) {
                    return MyApplication.cartItems.get(childPosition);
                } else {
                    return null;
                }
            } else {
                return null;
            }
        }

        @Override
        public long getGroupId(int groupPosition) {
            return 0;
        }

        @Override
        public long getChildId(int groupPosition, int childPosition) {
            return 0;
        }

        @Override
        public boolean hasStableIds() {
            return false;
        }

        @Override
        public View getGroupView(int groupPosition, boolean isExpanded, View convertView, ViewGroup parent) {
            final ExpandableListView mExpandableListView = (ExpandableListView) parent;
            mExpandableListView.expandGroup(groupPosition);

            View view = null;
            if (groupPosition == cartItemGroup) {
                view = inflater.inflate(R.layout.view_group_cart_summary, parent, false);
                TextView lblSummary = (TextView) view.findViewById(R.id.lblSummary);
                ImageView img = (ImageView) view.findViewById(R.id.img);
                lblSummary.setTextColor(ContextCompat.getColor(ProductCartActivity.this, R.color.black_gray));
                // The count comes from the cart's totalQuantity, not the number of rows. With no
                // cart the title reads "(0 item)".
                String title = MyApplication.cart == null ? String.format(Locale.getDefault(), "%s (%d item)", getString(R.string.product_items), 0) : String.format(Locale.getDefault(), "%s (%d items)", getString(R.string.product_items), MyApplication.cart.totalQuantity);
                img.setImageResource(R.drawable.box_package);
                lblSummary.setText(title);
                return view;
            } else if (groupPosition == shippingCountryGroup || (groupPosition == shippingMethodGroup && shippingCountryGroup == 999)) {
                // shipping header sits on the country group, or on the method group when there is no country group
                view = inflater.inflate(R.layout.view_group_cart_summary, parent, false);
                TextView lblSummary = (TextView) view.findViewById(R.id.lblSummary);
                ImageView img = (ImageView) view.findViewById(R.id.img);
                lblSummary.setTypeface(boldTypeface);
                img.setImageResource(R.drawable.truck);
                lblSummary.setTextColor(ContextCompat.getColor(ProductCartActivity.this, R.color.black_gray));
                lblSummary.setText(getString(R.string.shipping));
                return view;
            } else if (groupPosition == shippingMethodGroup) {   // hide
                // When a country group exists, the shipping header sits on it. The method group
                // then gets a blank header, so its rows read as part of the shipping block above.
                view = new View(ProductCartActivity.this);
            } else if (groupPosition == costSummaryGroup) {   // summary group
                view = inflater.inflate(R.layout.view_group_cart_summary, parent, false);
                TextView lblSummary = (TextView) view.findViewById(R.id.lblSummary);
                ImageView img = (ImageView) view.findViewById(R.id.img);
                lblSummary.setTypeface(boldTypeface);
                img.setImageResource(R.drawable.wallet);
                lblSummary.setTextColor(ContextCompat.getColor(ProductCartActivity.this, R.color.black_gray));
                lblSummary.setText(getString(R.string.cost_summary));
            } else {
                view = new View(ProductCartActivity.this);
            }

            return view;
        }

        @Override
        public View getChildView(int groupPosition, int childPosition, boolean isLastChild, View convertView, ViewGroup parent) {
            View view = null;
            if (MyApplication.cart == null) {
                view = inflater.inflate(R.layout.cell_cart_empty, parent, false);
                TextView lblMessage = (TextView) view.findViewById(R.id.lblMessage);
                lblMessage.setTypeface(regularTypeface);
                return view;
            }
            if (MyApplication.cartItems != null && MyApplication.cartItems.size() == 0) {
                view = inflater.inflate(R.layout.cell_cart_empty, parent, false);
                TextView lblMessage = (TextView) view.findViewById(R.id.lblMessage);
                lblMessage.setTypeface(regularTypeface);
                return view;
            }

            if (groupPosition == cartItemGroup) {
                CartItemHolder holder = null;
                // A recycled view may come from another section's layout. The instanceof test
                // rejects it then, and a fresh view with a new holder is inflated.
                if (convertView != null && convertView.getTag() instanceof CartItemHolder) {
                    view = convertView;
                    holder = (CartItemHolder) convertView.getTag();
                } else {
                    view = inflater.inflate(R.layout.cell_list_cartitem, parent, false);
                    holder = new CartItemHolder();
                    holder.unitView = (TextView) view.findViewById(R.id.lblUnit);
                    holder.imageView = (NetworkImageView) view.findViewById(R.id.imgItem);
                    holder.progressBar = (ProgressBar) view.findViewById(R.id.progressBar);
                    holder.progressBar.setVisibility(View.GONE);
                    holder.nameView = (TextView) view.findViewById(R.id.lblName);
                    holder.quantityView = (TextView) view.findViewById(R.id.lblQuantity);
                    holder.totalView = (TextView) view.findViewById(R.id.lblTotal);
                    holder.plusButton = (TextView) view.findViewById(R.id.btnPlus);
                    holder.minusButton = (TextView) view.findViewById(R.id.btnMinus);
                    holder.plusButton.setTypeface(boldTypeface);
                    holder.minusButton.setTypeface(boldTypeface);
                    holder.nameView.setTypeface(boldTypeface);
                    holder.quantityView.setTypeface(boldTypeface);
                    holder.totalView.setTypeface(boldTypeface);
                    holder.unitView.setTypeface(regularTypeface);
                }
                view.setTag(holder);
                final CartItem item = (CartItem) getChild(groupPosition, childPosition);
                holder.nameView.setText(item.product.name);
                if (item.product.fitImage == 1) {
                    holder.imageView.setScaleType(ImageView.ScaleType.FIT_CENTER);
                } else {
                    holder.imageView.setScaleType(ImageView.ScaleType.CENTER_CROP);
                }
                holder.quantityView.setText(String.valueOf(item.quantity));
                // The line total is computed on the device from quantity times the parsed price
                // text. For example, 3 × "19.90" gives 59.70, shown as the currency followed by
                // "59.70".
                holder.totalView.setText(String.format("%s%s", app.shopInfo.currency, priceFormat.format(item.quantity * Double.parseDouble(item.product.price))));
                holder.totalView.setTextColor(ContextCompat.getColor(ProductCartActivity.this, R.color.red_dark_color));
                // Listeners are set on every bind because a recycled row may now show a different
                // item. Each listener captures the item currently drawn here.
                holder.plusButton.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View view) {
                        // Bumps the local item and sends the new total. The server response
                        // replaces cartItems, so this item object is discarded once the reply
                        // arrives.
                        item.quantity++;
                        String productID = item.product.code;
                        if (app.shopInfo.version < 6) {
                            productID = String.valueOf(item.product.productId);
                        }
                        updateItemQuantity(productID, item.quantity);
                    }
                });

                holder.minusButton.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View view) {
                        // Lowers the local quantity by one and sends the new total through the
                        // same path as the plus button.
                        item.quantity--;
                        String productID = item.product.code;
                        if (app.shopInfo.version < 6) {
                            productID = String.valueOf(item.product.productId);
                        }
                        updateItemQuantity(productID, item.quantity);
                    }
                });

                holder.quantityView.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        // The item travels to the dialog as the Parcelable "item" argument, and
                        // the dialog reports back through onQuantityEntered. The soft keyboard is
                        // forced open so a number can be typed straight away.
                        DialogFragment quantityDialog = new QuantityDialogFragment();
                        Bundle args = new Bundle();
                        args.putParcelable("item", item);
                        quantityDialog.setArguments(args);
                        quantityDialog.show(getFragmentManager(), "cart_quantity");
                        InputMethodManager imm = (InputMethodManager) getSystemService(Context.INPUT_METHOD_SERVICE);
                        imm.toggleSoftInput(InputMethodManager.SHOW_FORCED, 0);
                    }
                });

                // With an image, the default is cleared and the URL is loaded through the shared
                // Volley ImageLoader. Without one, a null URL drops any load left from a recycled
                // row, and the placeholder is set both as the default and directly.
                if (item.product.image != null) {
                    holder.imageView.setDefaultImageResId(0);
                    holder.imageView.setImageUrl(item.product.image.url, imageLoader);
                } else {
                    holder.imageView.setDefaultImageResId(R.drawable.noimage_3column);
                    holder.imageView.setImageUrl(null, imageLoader);
                    holder.imageView.setImageResource(R.drawable.noimage_3column);
                }
            } else if (groupPosition == summaryGroup) {
                ProductSummaryHolder holder = null;
                if (convertView != null && convertView.getTag() instanceof ProductSummaryHolder) {
                    view = convertView;
                    holder = (ProductSummaryHolder) convertView.getTag();
                } else {
                    view = inflater.inflate(R.layout.cell_cart_product_summary, parent, false);
                    holder = new ProductSummaryHolder();
                    holder.totalQuantityView = (TextView) view.findViewById(R.id.lblTotalQuantity);
                    holder.totalItemPriceView = (TextView) view.findViewById(R.id.lblTotalItemPrice);
                    holder.labelTotalQuantityView = (TextView) view.findViewById(R.id.lblLabelTotalQuantity);
                    holder.labelTotalItemPriceView = (TextView) view.findViewById(R.id.lblLabelTotalItemPrice);
                    holder.totalQuantityView.setTypeface(regularTypeface);
                    holder.totalItemPriceView.setTypeface(regularTypeface);
                    holder.labelTotalQuantityView.setTypeface(boldTypeface);
                    holder.labelTotalItemPriceView.setTypeface(boldTypeface);
                }
                view.setTag(holder);
                if (MyApplication.cart != null) {
                    holder.totalQuantityView.setText(String.valueOf(MyApplication.cart.totalQuantity));
                }
                // subtotal comes from computeTotals, the sum of line totals, and not from a server
                // field.
                holder.totalItemPriceView.setText(String.format("%s%s", app.shopInfo.currency, priceFormat.format(subtotal)));
                return view;
            } else if (groupPosition == checkoutGroup) {
                CheckoutHolder holder = null;
                if (convertView != null && convertView.getTag() instanceof CheckoutHolder) {
                    view = convertView;
                    holder = (CheckoutHolder) convertView.getTag();
                } else {
                    view = inflater.inflate(R.layout.cell_cart_checkout, parent, false);
                    holder = new CheckoutHolder();
                    holder.checkoutButton = (Button) view.findViewById(R.id.btnCheckout);
                    holder.checkoutButton.setTypeface(boldTypeface);
                }
                view.setTag(holder);
                // Quotation mode relabels the button. Without it the layout's own text stays.
                if (app.shopInfo.enableQuotation == 1) {
                    holder.checkoutButton.setText(R.string.cart_request_quotation);
                }
                holder.checkoutButton.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View view) {
                        // While shipping methods exist, a cart.shippingMethod of 0 counts as no
                        // method chosen, and checkout stops with a prompt.
                        if (MyApplication.promotions != null && MyApplication.promotions.size() > 0 && MyApplication.cart != null && MyApplication.cart.shippingMethod == 0) {
                            showInfo("Please select a shipping method before checkout!");
                            return;
                        }
                        // A logged-in member goes to Cart.checkout. Without a member the login
                        // screen opens with REQUEST_LOGIN, and onActivityResult reloads the cart
                        // after a successful login.
                        if (ModuleResolver.currentMember != null) {
                            Cart.checkout(ProductCartActivity.this, ProductCartActivity.this.tag, new Cart.CartCallback() {
                                @Override
                                public void onCart(final Cart cart, final List<CartItem> cartItems, final List<Promotion> promotions, final List<ShippingCountry> categories, final String message, AppConfig config, ApiError error) {
                                    if (error == null) {
                                        // A response carrying cart, items, promotions and a
                                        // message is treated as an updated cart rather than
                                        // clearance to continue: state is replaced and the message
                                        // shown. Any other error-free response asks for
                                        // confirmation, then opens the quotation attention list or
                                        // the shipping address list.
                                        if (cart != null && cartItems != null && promotions != null && message != null) {
                                            MyApplication.cart = cart;
                                            MyApplication.cartItems = cartItems;
                                            MyApplication.promotions = promotions;
                                            MyApplication.shippingCountries = categories;
                                            MyApplication.pointSetting = config;
                                            ProductCartActivity.this.updateGroups();
                                            if (message != null) {
                                                showInfo(message);
                                            }
                                        } else {
                                            String msg;
                                            if (app.shopInfo.enableQuotation == 1) {
                                                msg = getString(R.string.cart_request_quotation_ask);
                                                showConfirm(msg, new DialogInterface.OnClickListener() {
                                                    @Override
                                                    public void onClick(DialogInterface dialog, int which) {
                                                        Intent intent = new Intent(ProductCartActivity.this, QuotationAttentionListActivity.class);
                                                        startActivity(intent);
                                                        // finish closes the cart, so going back from the
                                                        // next screen does not return to this one.
                                                        finish();
                                                    }
                                                });
                                            } else {
                                                msg = getString(R.string.cart_checkout_ask);
                                                showConfirm(msg, new DialogInterface.OnClickListener() {
                                                    @Override
                                                    public void onClick(DialogInterface dialog, int which) {
                                                        Intent intent = new Intent(ProductCartActivity.this, ShippingAddressListActivity.class);
                                                        startActivity(intent);
                                                        finish();
                                                    }
                                                });
                                            }
                                        }
                                    } else {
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
                        } else {  // login required
                            Intent intent = new Intent(ProductCartActivity.this, Member01Activity.class);
                            startActivityForResult(intent, REQUEST_LOGIN);
                        }
                    }
                });
            } else if (groupPosition == shippingCountryGroup) {
                // The country label starts at the "not specified" text. It is replaced by the name
                // of the country whose code equals cart.shippingCountry, unless that value is null
                // or the text "NULL" in any letter case. If no code matches, the default text
                // stays.
                view = inflater.inflate(R.layout.cell_shipping_country, parent, false);
                TextView lblCountry = (TextView) view.findViewById(R.id.lblCountry);
                TextView lblShippingCountryLabel = (TextView) view.findViewById(R.id.lblShippingCountryLabel);
                lblCountry.setText(R.string.shipping_country_no_specify);
                lblCountry.setTypeface(boldTypeface);
                lblShippingCountryLabel.setTypeface(regularTypeface);
                if (MyApplication.shippingCountries != null && MyApplication.cart != null && MyApplication.cart.shippingCountry != null && !MyApplication.cart.shippingCountry.toUpperCase().equals("NULL")) {
                    for (int i = 0; i < MyApplication.shippingCountries.size(); i++) {
                        ShippingCountry country = MyApplication.shippingCountries.get(i);
                        if (country.getCode().equals(MyApplication.cart.shippingCountry)) {
                            lblCountry.setText(country.getName());
                            break;
                        }
                    }
                }
            } else if (groupPosition == shippingMethodGroup) {   // shipping method
                ShippingChoiceHolder holder = null;
                if (convertView != null && convertView.getTag() instanceof ShippingChoiceHolder) {
                    view = convertView;
                    holder = (ShippingChoiceHolder) convertView.getTag();
                } else {
                    view = inflater.inflate(R.layout.cell_shipping_choice, parent, false);
                    holder = new ShippingChoiceHolder();
                    holder.nameView = (TextView) view.findViewById(R.id.lblName);
                    holder.detailView = (TextView) view.findViewById(R.id.lblDetail);
                    holder.costView = (TextView) view.findViewById(R.id.lblCost);
                    holder.durationView = (TextView) view.findViewById(R.id.lblDuration);
                    holder.radioView = (ImageView) view.findViewById(R.id.imgRadio);
                    holder.nameView.setTypeface(boldTypeface);
                    holder.detailView.setTypeface(regularTypeface);
                    holder.costView.setTypeface(boldTypeface);
                    holder.durationView.setTypeface(regularTypeface);
                }

                // Rows line up one-to-one with MyApplication.promotions by childPosition. The cost
                // is printed as a whole number after the currency symbol.
                final Promotion promotion = MyApplication.promotions.get(childPosition);
                holder.nameView.setText(promotion.name);
                holder.costView.setText(String.format(Locale.getDefault(), "%s%d", app.shopInfo.currency, promotion.cost));
                // The detail text is shown in both cases. Only the duration line depends on
                // whether a duration is present.
                if (promotion.duration == null) {
                    holder.detailView.setVisibility(View.VISIBLE);
                    holder.detailView.setText(promotion.detail);
                    holder.durationView.setVisibility(View.GONE);
                } else {
                    holder.durationView.setVisibility(View.VISIBLE);
                    holder.durationView.setText(promotion.duration);
                    holder.detailView.setVisibility(View.VISIBLE);
                    holder.detailView.setText(promotion.detail);
                }

                // The selected method is the promotion whose id equals cart.shippingMethod. It
                // gets the filled radio and a red bold cost, and every other row gets the plain
                // style.
                if (MyApplication.cart.shippingMethod == promotion.id) {
                    holder.radioView.setImageResource(R.drawable.radio_selected);
                    holder.costView.setTextColor(ContextCompat.getColor(ProductCartActivity.this, R.color.red_dark_color));
                    holder.costView.setTypeface(boldTypeface);
                } else {
                    holder.radioView.setImageResource(R.drawable.radio_unselected);
                    holder.costView.setTextColor(ContextCompat.getColor(ProductCartActivity.this, R.color.black_gray));
                    holder.costView.setTypeface(regularTypeface);
                }

                // Tapping the radio follows the same steps as tapping the row: set the choice
                // locally, redraw, then send the code, or the id for shops below version 6.
                holder.radioView.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View view) {
                        MyApplication.cart.shippingMethod = promotion.id;
                        updateGroups();
                        String code = promotion.code;
                        if (app.shopInfo.version < 6) {
                            code = String.valueOf(promotion.id);
                        }
                        selectShippingMethod(code);
                    }
                });
                view.setTag(holder);
            } else if (groupPosition == costSummaryGroup) {
                // Row 0 is the total, subtotal + shippingCost. Row 1 is the point discount, and
                // row 2 the net, subtotal + shippingCost − pointDiscount. For example, subtotal
                // 500.00, shipping 50 and discount 25 give a total of 550.00 and a net of 525.00.
                if (childPosition == 0) {
                    CostSummaryHolder holder = null;
                    if (convertView != null && convertView.getTag() instanceof CostSummaryHolder) {
                        view = convertView;
                        holder = (CostSummaryHolder) convertView.getTag();
                    } else {
                        view = inflater.inflate(R.layout.cell_cart_summary, parent, false);
                        holder = new CostSummaryHolder();
                        holder.totalPriceView = (TextView) view.findViewById(R.id.lblTotalPrice);
                        holder.labelTotalPriceView = (TextView) view.findViewById(R.id.lblLabelTotalPrice);
                        holder.totalPriceView.setTypeface(boldTypeface);
                        holder.labelTotalPriceView.setTypeface(boldTypeface);
                    }
                    view.setTag(holder);
                    holder.labelTotalPriceView.setText(R.string.total_price);
                    String totalPrice = String.format("%s%s", app.shopInfo.currency, priceFormat.format(subtotal + shippingCost));
                    SpannableString s = new SpannableString(totalPrice);
                    // Underlines the whole price string; a flags value of 0 uses the default span
                    // behavior.
                    s.setSpan(new UnderlineSpan(), 0, s.length(), 0);
                    holder.totalPriceView.setText(s);
                    return view;
                } else if (childPosition == 1) {
                    DiscountHolder holder = null;
                    if (convertView != null && convertView.getTag() instanceof DiscountHolder) {
                        view = convertView;
                        holder = (DiscountHolder) convertView.getTag();
                    } else {
                        view = inflater.inflate(R.layout.cell_cart_discount, parent, false);
                        holder = new DiscountHolder();
                        holder.labelView = (TextView) view.findViewById(R.id.lblLabel);
                        holder.labelDescView = (TextView) view.findViewById(R.id.lblLabelDesc);
                        holder.discountView = (TextView) view.findViewById(R.id.lblDiscount);
                        holder.labelView.setTypeface(boldTypeface);
                        holder.labelDescView.setTypeface(regularTypeface);
                        holder.discountView.setTypeface(boldTypeface);
                    }
                    view.setTag(holder);
                    // The description resource is filled with the configured point value and the
                    // shop currency.
                    holder.labelDescView.setText(String.format(getString(R.string.cart_discount_desc), MyApplication.pointSetting.getPointValue(), app.shopInfo.currency));
                    holder.discountView.setText(String.format("%s%s", app.shopInfo.currency, priceFormat.format(pointDiscount)));
                    return view;
                } else if (childPosition == 2) {
                    CostSummaryHolder holder = null;
                    if (convertView != null && convertView.getTag() instanceof CostSummaryHolder) {
                        view = convertView;
                        holder = (CostSummaryHolder) convertView.getTag();
                    } else {
                        view = inflater.inflate(R.layout.cell_cart_summary, parent, false);
                        holder = new CostSummaryHolder();
                        holder.totalPriceView = (TextView) view.findViewById(R.id.lblTotalPrice);
                        holder.labelTotalPriceView = (TextView) view.findViewById(R.id.lblLabelTotalPrice);
                        holder.totalPriceView.setTypeface(boldTypeface);
                        holder.labelTotalPriceView.setTypeface(boldTypeface);
                    }
                    holder.labelTotalPriceView.setText(R.string.net_price);
                    view.setTag(holder);
                    String totalPrice = String.format("%s%s", app.shopInfo.currency, priceFormat.format(subtotal + shippingCost - (double) pointDiscount));
                    SpannableString s = new SpannableString(totalPrice);
                    s.setSpan(new UnderlineSpan(), 0, s.length(), 0);
                    holder.totalPriceView.setText(s);
                }
            } else if (groupPosition == pointSummaryGroup) {   // update point summary
                PointSummaryHolder holder = null;
                if (convertView != null && convertView.getTag() instanceof PointSummaryHolder) {
                    view = convertView;
                    holder = (PointSummaryHolder) convertView.getTag();
                } else {
                    view = inflater.inflate(R.layout.cell_cart_point_summary, parent, false);
                    holder = new PointSummaryHolder();
                    holder.pointTotalView = (TextView) view.findViewById(R.id.lblTotalPoint);
                    holder.pointLabelView = (TextView) view.findViewById(R.id.lblPointLabel);
                    holder.pointLabelView.setTypeface(boldTypeface);
                    holder.pointTotalView.setTypeface(boldTypeface);
                }
                view.setTag(holder);
                // The cart's point balance is printed with grouping and no decimals, followed by
                // the unit text.
                holder.pointTotalView.setText(String.format("%s %s", quantityFormat.format(MyApplication.cart.point), getString(R.string.point_unit)));
            }

            return view;
        }

        @Override
        public boolean isChildSelectable(int groupPosition, int childPosition) {
            return (groupPosition == shippingCountryGroup || groupPosition == shippingMethodGroup || (groupPosition == costSummaryGroup && childPosition == 1));
        }

        @Override
        public void notifyDataSetChanged() {
            computeTotals();
            super.notifyDataSetChanged();
        }

        /**
         * Holders cache the subviews found in a row layout. Their type also marks which section
         * layout a recycled view belongs to.
         */
        private class CartItemHolder {
            public TextView nameView;
            public TextView quantityView;
            public TextView unitView;
            public TextView totalView;
            public TextView plusButton;
            public TextView minusButton;
            public NetworkImageView imageView;
            public ProgressBar progressBar;
        }

        private class ProductSummaryHolder {
            public TextView totalQuantityView;
            public TextView totalItemPriceView;
            public TextView labelTotalQuantityView;
            public TextView labelTotalItemPriceView;
        }

        private class CostSummaryHolder {
            public TextView totalPriceView;
            public TextView labelTotalPriceView;
        }

        private class PointSummaryHolder {
            public TextView pointTotalView;
            public TextView pointLabelView;
        }

        private class DiscountHolder {
            public TextView labelView;
            public TextView labelDescView;
            public TextView discountView;
        }

        private class ShippingChoiceHolder {
            public TextView nameView;
            public TextView detailView;
            public TextView costView;
            public TextView durationView;
            public ImageView radioView;
        }

        private class CheckoutHolder {
            public Button checkoutButton;
        }

        /**
         * subtotal adds quantity × parsed price over all items, so 2 × "100.00" plus 1 × "35.50"
         * gives 235.50. shippingCost takes the cost of the promotion whose id equals
         * cart.shippingMethod, where the last match wins and no match leaves 0. pointDiscount
         * stays 0 unless the point conditions below hold.
         */
        private void computeTotals() {
            subtotal = 0;
            if (MyApplication.cartItems != null) {
                for (int i = 0; i < MyApplication.cartItems.size(); i++) {
                    final CartItem item = MyApplication.cartItems.get(i);
                    subtotal += item.quantity * Double.parseDouble(item.product.price);
                }
            }
            shippingCost = 0;
            if (MyApplication.promotions != null) {
                for (int i = 0; i < MyApplication.promotions.size(); i++) {
                    final Promotion promotion = MyApplication.promotions.get(i);
                    if (MyApplication.cart != null && MyApplication.cart.shippingMethod == promotion.id) {
                        shippingCost = promotion.cost;
                    }
                }
            }

            pointDiscount = 0;
            // A discount needs points enabled, a cart with a positive redeemed amount, and a
            // positive point rate. The rate check also keeps the division below from running with
            // a zero divisor.
            if (app.shopInfo.enablePoint == 1 && MyApplication.cart != null && MyApplication.cart.pointRedeem > 0 && MyApplication.pointSetting.getPointRate() > 0) {
                // Integer division rounds the discount down. For example, 250 redeemed points at a
                // point rate of 10 gives a discount of 25, and 259 still gives 25.
                pointDiscount = MyApplication.cart.pointRedeem / MyApplication.pointSetting.getPointRate();
            }
        }

    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        if (requestCode == REQUEST_LOGIN) { // back from login
            if (resultCode == RESULT_OK) { // login successful
                if (ModuleResolver.currentMember != null) {  // require login
                    loadCart();
                } else {
                    showInfo(getString(R.string.error_login_required_for_checkout));
                }
            }
        } else if (requestCode == REQUEST_SHIPPING_COUNTRY) {
            if (resultCode == RESULT_OK) { // select shipping country
                // A country change is sent only when a country came back and its code differs from
                // the cart's current one. Picking the same country makes no request.
                if (data != null && data.hasExtra("shipping_country")) {
                    final ShippingCountry category = data.getParcelableExtra("shipping_country");
                    if (category != null) {
                        if (MyApplication.cart != null && !category.getCode().equals(MyApplication.cart.shippingCountry)) {
                            Cart.changeShippingCountry(this, category.getCode(), tag, new Cart.CartCallback() {
                                @Override
                                public void onCart(final Cart cart, final List<CartItem> cartItems, final List<Promotion> promotions, final List<ShippingCountry> categories, final String message, AppConfig config, ApiError error) {
                                    if (error == null) {
                                        MyApplication.cart = cart;
                                        MyApplication.cartItems = cartItems;
                                        MyApplication.promotions = promotions;
                                        MyApplication.shippingCountries = categories;
                                        MyApplication.pointSetting = config;
                                        if (message != null) {
                                            showInfo(message);
                                        }
                                        ProductCartActivity.this.updateGroups();
                                    } else {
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
                    }
                }
            }
        } else if (requestCode == REQUEST_POINT_REDEEM) {
            if (resultCode == RESULT_OK) {
                // The redeemed amount defaults to 0 when the extra is absent. The response
                // replaces the cart state, and computeTotals then derives pointDiscount from it.
                int point = data.getIntExtra("point_redeem", 0);
                Cart.redeemPoint(this, point, tag, new Cart.CartCallback() {
                    @Override
                    public void onCart(final Cart cart, final List<CartItem> cartItems, final List<Promotion> promotions, final List<ShippingCountry> categories, final String message, AppConfig config, ApiError error) {
                        if (error == null) {
                            MyApplication.cart = cart;
                            MyApplication.cartItems = cartItems;
                            MyApplication.promotions = promotions;
                            MyApplication.shippingCountries = categories;
                            MyApplication.pointSetting = config;
                            if (message != null) {
                                showInfo(message);
                            }
                            ProductCartActivity.this.updateGroups();
                        } else {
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
        }
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_product_cart);
        tag = ProductCartActivity.class.getSimpleName();
        if (redirectedToSplash) {
            return;
        }
        setupToolbar();
        String title = getString((app.shopInfo.enableQuotation == 1) ? R.string.quotation_cart : R.string.shopping_cart);
        setToolbarTitle(title);
        loadCart();
    }

    @Override
    protected void onResume() {
        super.onResume();
        // Reports the screen name to analytics on every resume, not only on the first creation.
        setAnalyticsScreen("Shopping Cart");
    }

    @Override
    public void refresh(View view) {
        loadCart();
    }
}
