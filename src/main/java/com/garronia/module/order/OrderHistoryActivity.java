/*
 * Shows a list of orders fetched through Order.fetchOrderList, one row per order with its total,
 * its zero-padded number and a status label, colour and icon. onCreate inflates the layout,
 * setupToolbar wires the ListView to the inner adapter, and loadOrders then starts the fetch; its
 * callback swaps the shared orders field and asks the adapter to redraw. The adapter reads that
 * same field directly, so replacing the list reference is enough to change what the rows show.
 * Tapping a row opens DetailPagingActivity with the whole list and the tapped index, and the list
 * is fetched again when that screen returns RESULT_OK or when refresh is called.
 */
package com.garronia.module.order;

import android.content.Context;
import android.content.Intent;
import android.graphics.Color;
import android.graphics.Typeface;
import android.os.Build;
import android.os.Bundle;
import android.support.v4.content.ContextCompat;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import com.garronia.app30f680c63faeca6a0752efc356bd758bd830e164.R;
import com.garronia.model.ApiError;
import com.garronia.model.Order;
import com.garronia.module.order.fragment.DetailPagingActivity;
import com.garronia.single_theme.AbstractActivity;

import java.text.DecimalFormat;
import java.util.ArrayList;
import java.util.List;
import java.util.Locale;

public class OrderHistoryActivity extends AbstractActivity {

    /**
     * Stays null until setupToolbar runs; the fetch callback calls notifyDataSetChanged on it, so
     * a fetch must not start before setup.
     */
    private OrderAdapter adapter;
    private ListView listView;

    /**
     * Shared by the activity and the adapter and replaced wholesale by each successful fetch
     * rather than edited in place; starting as an empty list means the screen shows no rows until
     * the first response.
     */
    private List<Order> orders = new ArrayList<Order>();

    /**
     * The fetch is asynchronous, so nothing on screen changes until the callback runs. On failure
     * the current list stays on screen, and the error code chooses between going home with a
     * message, a member prompt, or a retry offer.
     */
    private void loadOrders() {

        Order.fetchOrderList(this, tag, new Order.OrderListCallback() {
            @Override
            public void onOrderListLoaded(List<Order> orders, ApiError error) {

                if (error == null) {
                    // The callback parameter shadows the field, so the qualified name is needed;
                    // an unqualified assignment would only change the parameter and the rows would
                    // never update.
                    OrderHistoryActivity.this.orders = orders;
                    adapter.notifyDataSetChanged();
                } else {

                    // error.code is the receiver of equals, so any error passed in must carry a
                    // non-null code. The two codes compared against come from the app object, and
                    // every other code falls through to the retry branch.
                    if (error.code.equals(app.goHomeErrorCode)) {
                        showMessageAndGoHome(error.message);
                    } else if (error.code.equals(app.memberErrorCode)) {
                        showMemberPrompt(error.message);
                    } else {
                        showRetry(error.message);
                    }
                }
            }
        });
    }

    /**
     * Extends the base toolbar setup to also bind the list; super runs first so the base setup is
     * in place before the list is wired.
     */
    @Override
    protected void setupToolbar() {
        super.setupToolbar();

        listView = (ListView) findViewById(R.id.listView);
        adapter = new OrderAdapter(this);
        listView.setAdapter(adapter);
        listView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> adapterView, View view, int i, long l) {
                Intent intent = new Intent(OrderHistoryActivity.this, DetailPagingActivity.class);
                // The tapped position doubles as the index into orders because adapter rows map
                // one-to-one onto list entries. The cast requires the list stored in orders to be
                // an ArrayList.
                intent.putParcelableArrayListExtra("orders", (ArrayList<Order>) orders);
                intent.putExtra("current_index", i);
                // This request code must match the one checked in onActivityResult, or the reload
                // after returning will not happen.
                startActivityForResult(intent, 20301);
            }
        });
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        // Only a RESULT_OK answer to this request reloads; a cancelled detail screen leaves the
        // current list as it is.
        if (requestCode == 20301) {
            if (resultCode == RESULT_OK) {
                loadOrders();
            }
        }

        super.onActivityResult(requestCode, resultCode, data);
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_order_history);

        // Set before the splash check; it is the tag passed to fetchOrderList on every load.
        tag = OrderHistoryActivity.class.getSimpleName();

        // When the base class has redirected to the splash screen, setup stops here, so no views
        // are wired and no fetch starts.
        if (redirectedToSplash) return;

        // Must run before loadOrders, because this is where the adapter the fetch callback uses is
        // created.
        setupToolbar();
        setToolbarTitle(getString(R.string.my_order));

        loadOrders();
    }

    @Override
    protected void onResume() {
        super.onResume();

        setAnalyticsScreen("Order History");
    }

    @Override
    public void refresh(View view) {
        loadOrders();
    }

    private class OrderAdapter extends BaseAdapter {
        private LayoutInflater inflater;
        /**
         * Both font assets are loaded once per adapter and reused for every row.
         */
        private Typeface boldTypeface, regularTypeface;
        private DecimalFormat priceFormat;

        /**
         * Cached in each row view's tag so recycled rows skip the findViewById lookups.
         */
        private class ViewHolder {
            public TextView priceView, orderNumberView, statusView;
            public ImageView statusImage;
        }

        public OrderAdapter(Context context) {
            inflater = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
            boldTypeface = Typeface.createFromAsset(getAssets(), "NotoSansThai-Bold.ttf");
            regularTypeface = Typeface.createFromAsset(getAssets(), "NotoSansThai-Regular.ttf");
            // The pattern prints grouping separators and always two decimals. For example 1234.5
            // becomes "1,234.50", while a value below one, such as 0.5, prints "0.50" with a
            // leading zero.
            priceFormat = new DecimalFormat("###,###,##0.00");
        }

        public Order getOrder(int position) {
            return orders.get(position);
        }

        @Override
        public int getCount() {
            // Returns zero rows when a successful callback stored null instead of a list.
            if(orders == null) {
                return 0;
            }

            return orders.size();
        }

        @Override
        public Object getItem(int i) {
            return getOrder(i);
        }

        @Override
        public long getItemId(int i) {
            return 0;
        }

        @Override
        public View getView(int i, View view, ViewGroup viewGroup) {
            ViewHolder holder;
            // Inflates only when the list has no recycled view to offer; fonts are applied here
            // once, since a recycled row keeps the fonts it was given.
            if (view == null) {
                view = inflater.inflate(R.layout.cell_order_item, viewGroup, false);

                holder = new ViewHolder();
                holder.statusImage = (ImageView)view.findViewById(R.id.imgStatus);
                holder.priceView = (TextView)view.findViewById(R.id.lblPrice);
                holder.orderNumberView = (TextView)view.findViewById(R.id.lblOrderNumber);
                holder.statusView = (TextView)view.findViewById(R.id.lblOrderStatus);
                holder.statusImage = (ImageView)view.findViewById(R.id.imgStatus);
                holder.priceView.setTypeface(boldTypeface);
                holder.orderNumberView.setTypeface(boldTypeface);
                holder.statusView.setTypeface(regularTypeface);
            } else {
                // Recycled rows carry the holder stored by setTag at the end of an earlier getView
                // call.
                holder = (ViewHolder)view.getTag();
            }

            Order order = getOrder(i);
            if (order != null) {
                // The shown total is price plus shipping minus discount: 1000 + 50 - 100 = 950,
                // which prints as the shop currency followed by "950.00".
                holder.priceView.setText(String.format("%s%s", app.shopInfo.currency, priceFormat.format(order.totalPrice + order.shippingCost - order.discount)));
                // %06d left-pads the order number with zeros to six digits, so 42 prints as
                // "000042"; larger numbers print in full.
                holder.orderNumberView.setText(String.format(Locale.getDefault(), "%s: %06d", getString(R.string.order_number_abbr), order.orderNumber));

                // Each status code picks a label, colour and icon: 0, 1 and 3 use orange; 2, 6 and
                // 7 use the cancelled colour; 4 and 9 use the prepare-shipping colour; 5 is
                // shipped; 8 is black; 99 is ordered.
                if (order.status == 0) {
                    holder.statusView.setText(String.format("%s: %s", getString(R.string.status), getString(R.string.status_waited_for_check_stock)));
                    // On API 23 and above the colour is read through ContextCompat, and on older
                    // versions through Resources.getColor; both read the same colour resource.
                    if(Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
                        holder.statusView.setTextColor(ContextCompat.getColor(OrderHistoryActivity.this, R.color.order_status_orange));
                    } else {
                        holder.statusView.setTextColor(getResources().getColor(R.color.order_status_orange));
                    }
                    holder.statusImage.setImageResource(R.drawable.icon_status_waited_for_check_stock);
                } else if (order.status == 1) {
                    holder.statusView.setText(String.format("%s: %s", getString(R.string.status), getString(R.string.status_unpaid)));
                    if(Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
                        holder.statusView.setTextColor(ContextCompat.getColor(OrderHistoryActivity.this, R.color.order_status_orange));
                    } else {
                        holder.statusView.setTextColor(getResources().getColor(R.color.order_status_orange));
                    }
                    holder.statusImage.setImageResource(R.drawable.icon_status_unpaid);
                } else if (order.status == 2) {
                    holder.statusView.setText(String.format("%s: %s", getString(R.string.status), getString(R.string.status_payment_rejected)));
                    if(Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
                        holder.statusView.setTextColor(ContextCompat.getColor(OrderHistoryActivity.this, R.color.order_status_cancelled));
                    } else {
                        holder.statusView.setTextColor(getResources().getColor(R.color.order_status_cancelled));
                    }
                    holder.statusImage.setImageResource(R.drawable.icon_status_payment_reject);
                } else if (order.status == 3) {
                    holder.statusView.setText(String.format("%s: %s", getString(R.string.status), getString(R.string.status_payment_reviewing)));
                    if(Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
                        holder.statusView.setTextColor(ContextCompat.getColor(OrderHistoryActivity.this, R.color.order_status_orange));
                    } else {
                        holder.statusView.setTextColor(getResources().getColor(R.color.order_status_orange));
                    }
                    holder.statusImage.setImageResource(R.drawable.icon_status_review_payment);
                } else if (order.status == 4) {
                    holder.statusView.setText(String.format("%s: %s", getString(R.string.status), getString(R.string.status_prepare_shipping)));
                    if(Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
                        holder.statusView.setTextColor(ContextCompat.getColor(OrderHistoryActivity.this, R.color.order_status_prepare_shipping));
                    } else {
                        holder.statusView.setTextColor(getResources().getColor(R.color.order_status_prepare_shipping));
                    }
                    holder.statusImage.setImageResource(R.drawable.icon_status_prepare_shipping);
                } else if (order.status == 5) {
                    holder.statusView.setText(String.format("%s: %s", getString(R.string.status), getString(R.string.status_shipped)));
                    if(Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
                        holder.statusView.setTextColor(ContextCompat.getColor(OrderHistoryActivity.this, R.color.order_status_shipped));
                    } else {
                        holder.statusView.setTextColor(getResources().getColor(R.color.order_status_shipped));
                    }
                    holder.statusImage.setImageResource(R.drawable.icon_status_shipped);
                } else if (order.status == 6) {
                    holder.statusView.setText(String.format("%s: %s", getString(R.string.status), getString(R.string.status_cancelled)));
                    if(Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
                        holder.statusView.setTextColor(ContextCompat.getColor(OrderHistoryActivity.this, R.color.order_status_cancelled));
                    } else {
                        holder.statusView.setTextColor(getResources().getColor(R.color.order_status_cancelled));
                    }
                    holder.statusImage.setImageResource(R.drawable.icon_status_cancelled);
                } else if (order.status == 7) {
                    holder.statusView.setText(String.format("%s: %s", getString(R.string.status), getString(R.string.status_deleted)));
                    if(Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
                        holder.statusView.setTextColor(ContextCompat.getColor(OrderHistoryActivity.this, R.color.order_status_cancelled));
                    } else {
                        holder.statusView.setTextColor(getResources().getColor(R.color.order_status_cancelled));
                    }
                    holder.statusImage.setImageResource(R.drawable.icon_status_deleted);
                } else if (order.status == 8) {
                    holder.statusView.setText(String.format("%s: %s", getString(R.string.status), getString(R.string.status_expired)));
                    // A plain constant colour needs no resource lookup, so this branch has no
                    // version check.
                    holder.statusView.setTextColor(Color.BLACK);
                    holder.statusImage.setImageResource(R.drawable.icon_status_expired);
                } else if (order.status == 9) {
                    holder.statusView.setText(String.format("%s: %s", getString(R.string.status), getString(R.string.status_processing_payment)));
                    if(Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
                        holder.statusView.setTextColor(ContextCompat.getColor(OrderHistoryActivity.this, R.color.order_status_prepare_shipping));
                    } else {
                        holder.statusView.setTextColor(getResources().getColor(R.color.order_status_prepare_shipping));
                    }
                    holder.statusImage.setImageResource(R.drawable.icon_processing_payment);
                } else if (order.status == 99) {
                    holder.statusView.setText(String.format("%s: %s", getString(R.string.status), getString(R.string.status_ordered)));
                    if(Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
                        holder.statusView.setTextColor(ContextCompat.getColor(OrderHistoryActivity.this, R.color.order_status_ordered));
                    } else {
                        holder.statusView.setTextColor(getResources().getColor(R.color.order_status_ordered));
                    }
                    holder.statusImage.setImageResource(R.drawable.icon_status_ordered);
                }
            }

            // Stores the holder so the next time this view is recycled its cached child views are
            // found.
            view.setTag(holder);
            return view;
        }
    }
}
