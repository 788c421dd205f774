/*
 * Shows the screen that follows a placed order: a header above a short list of follow-up actions.
 * setupToolbar decides once, from shop settings and the order, which actions appear and at which
 * row. It stores each action's row in an index field that stays -1 when the action is hidden, and
 * both the adapter and the click listener compare row positions against these fields. Actions open
 * order history, a payment-method chooser (request 2040), a payment screen (request 4000), or a
 * how-to or bank list screen. An OK result from either request, or the toolbar home button, moves
 * to order history and finishes.
 */
package com.garronia.module.product_feed;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Typeface;
import android.os.Bundle;
import android.os.Parcelable;
import android.util.TypedValue;
import android.view.LayoutInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import com.garronia.app30f680c63faeca6a0752efc356bd758bd830e164.R;
import com.garronia.model.ApiError;
import com.garronia.model.Order;
import com.garronia.model.OrderItem;
import com.garronia.model.Promotion;
import com.garronia.module.order.BankListActivity;
import com.garronia.module.order.HowToPaymentActivity;
import com.garronia.module.order.OrderHistoryActivity;
import com.garronia.module.order.OrderPaymentActivity;
import com.garronia.module.order.OrderPaymentMethodActivity;
import com.garronia.module.order.fragment.DetailPagingActivity;
import com.garronia.single_theme.AbstractActivity;

import java.util.ArrayList;
import java.util.List;

public class OrderSuccessActivity extends AbstractActivity {

    private ListView listView;

    /**
     * Number of action rows; the adapter returns it directly as its count, so it must be final
     * before the list draws.
     */
    private int itemCount;
    /**
     * Each index is the row position of one action below the header, taken from itemCount in
     * assignment order. -1 marks a hidden action and never equals a real position, which starts at
     * 0.
     */
    private int viewOrderIndex = -1;
    private int paymentIndex = -1;
    private int confirmPaymentIndex = -1;
    private int howToPaymentIndex = -1;

    /**
     * Read from the "order" extra. setupToolbar reads its status and totals, and the payment
     * screens receive it. fetchSingleShop replaces it with the order returned on success.
     */
    private Order order;
    private OrderActionAdapter adapter;
    /**
     * Created in onCreate and applied to each action label when a row view is first inflated.
     */
    Typeface boldTypeface;

    private LayoutInflater layoutInflater;

    /**
     * Sends the order's uuid and the given order number through Order.payWithOmise and handles the
     * single callback. On success it opens a detail pager holding just the returned order. Known
     * error codes get their own handling, and any other error shows a retry dialog.
     */
    private void fetchSingleShop(final String orderNumber) {
        Order.payWithOmise(this, order.uuid, orderNumber, tag, new Order.OrderDetailCallback() {
            @Override
            public void onOrderDetailLoaded(Order order, List<OrderItem> orderItems, Promotion orderPromotion, ApiError apiError) {
                if (apiError == null) {
                    // Replaces the field so that the pager below, and any later use, see the order
                    // as returned.
                    OrderSuccessActivity.this.order = order;
                    Intent intent = new Intent(OrderSuccessActivity.this, DetailPagingActivity.class);
                    List<Order> data = new ArrayList<>();
                    data.add(OrderSuccessActivity.this.order);
                    // The pager expects a list, so the single order is wrapped in a one-element
                    // list and shown at index 0.
                    intent.putParcelableArrayListExtra("orders", (ArrayList<? extends Parcelable>) data);
                    intent.putExtra("current_index", 0);
                    OrderSuccessActivity.this.startActivity(intent);
                    // Finishing removes this screen, so back does not return to it.
                    OrderSuccessActivity.this.finish();
                }
                else {
                    // Error codes are checked in this order against the app's codes. Any other
                    // code falls through to the retry dialog.
                    if (apiError.code.equals(app.goHomeErrorCode)) {
                        showMessageAndGoHome(apiError.message);
                    }
                    else if (apiError.code.equals(app.loginCode)) {
                        showMemberPrompt(apiError.message);
                    } else if (apiError.code.equals(app.memberErrorCode)) {
                        showInfo(apiError.message);
                    }
                    else {
                        //Show retry dialog
                        AlertDialog alertDialog = new AlertDialog.Builder(OrderSuccessActivity.this).setTitle(R.string.error_while_verifing_payment_info)
                                .setMessage(String.format(OrderSuccessActivity.this.getString(R.string.message_with_retry_ask), apiError.message))
                                .setPositiveButton(R.string.retry, new DialogInterface.OnClickListener() {
                                    @Override
                                    public void onClick(DialogInterface dialogInterface, int i) {
                                        // Repeats the same request with the same order number; its
                                        // callback runs this whole handler again.
                                        OrderSuccessActivity.this.fetchSingleShop(orderNumber);
                                    }
                                })
                                .setNegativeButton(R.string.cancel, new DialogInterface.OnClickListener() {
                                    @Override
                                    public void onClick(DialogInterface dialogInterface, int i) {

                                        // Cancel still opens the pager, using the order field as
                                        // it stands, since a failed call does not replace it.
                                        Intent intent = new Intent(OrderSuccessActivity.this, DetailPagingActivity.class);
                                        List<Order> data = new ArrayList<>();
                                        data.add(OrderSuccessActivity.this.order);
                                        intent.putParcelableArrayListExtra("orders", (ArrayList<? extends Parcelable>) data);
                                        intent.putExtra("current_index", 0);
                                        OrderSuccessActivity.this.startActivity(intent);
                                        OrderSuccessActivity.this.finish();
                                    }
                                })
                                .create();
                        // Styling happens after show() so that the message and button views can be
                        // looked up. Each lookup is null-checked before use.
                        alertDialog.show();
                        TextView alertTextView = (TextView) alertDialog.findViewById(android.R.id.message);
                        if (alertTextView != null) {
                            Typeface typeface = Typeface.createFromAsset(getAssets(), "NotoSansThai-Regular.ttf");
                            alertTextView.setTextSize(TypedValue.COMPLEX_UNIT_PX, getResources().getDimension(R.dimen.text_medium));
                            alertTextView.setTypeface(typeface);
                        }
                        Button positiveButton = ((Button) alertDialog.findViewById(android.R.id.button1));
                        Button negativeButton = ((Button) alertDialog.findViewById(android.R.id.button2));
                        if (positiveButton != null) {
                            Typeface boldTypeface = Typeface.createFromAsset(getAssets(), "NotoSansThai-Bold.ttf");
                            positiveButton.setTextSize(TypedValue.COMPLEX_UNIT_PX, getResources().getDimension(R.dimen.text_medium));
                            positiveButton.setTypeface(boldTypeface);
                        }
                        if (negativeButton != null) {
                            Typeface boldTypeface = Typeface.createFromAsset(getAssets(), "NotoSansThai-Bold.ttf");
                            negativeButton.setTextSize(TypedValue.COMPLEX_UNIT_PX, getResources().getDimension(R.dimen.text_medium));
                            negativeButton.setTypeface(boldTypeface);
                        }
                    }
                }
            }
        });
    }

    /**
     * Request code 2040 is matched in onActivityResult.
     */
    private void choosePaymentMethod() {

        Intent intent = new Intent(this, OrderPaymentMethodActivity.class);
        intent.putExtra("order", order);
        startActivityForResult(intent, 2040);
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_order_success);

        tag = OrderSuccessActivity.class.getSimpleName();

        // Stops before reading extras or building the list when the base class has sent the user
        // to the splash screen.
        if (redirectedToSplash) {
            return;
        }

        Bundle bundle = getIntent().getExtras();
        // Read before setupToolbar, which uses order.status and its totals to decide the payment
        // rows. The launching intent must carry extras, since getExtras returns null otherwise.
        order = bundle.getParcelable("order");
        boldTypeface = Typeface.createFromAsset(getAssets(), "NotoSansThai-Bold.ttf");

        setupToolbar();
        setToolbarTitle(getString(R.string.order_confirm_success_title));
    }

    @Override
    protected void setupToolbar() {
        super.setupToolbar();

        layoutInflater = getLayoutInflater();
        // Besides the toolbar, builds the action list; the index fields are set here before the
        // adapter is attached.
        listView = (ListView) findViewById(R.id.listView);
        ViewGroup header = (ViewGroup) layoutInflater.inflate(R.layout.header_order_success, listView, false);
        // The header is added as non-selectable and shifts every list position by one, which the
        // click listener undoes.
        listView.addHeaderView(header, null, false);

        itemCount = 0;

        // View-order is always row 0. Example: shoppingOrderOnly 0, hasHowtoPayment 1, a non-zero
        // status meeting a payment minimum, and money transfer on give view 0, how-to 1, payment
        // 2, confirm 3, itemCount 4. With shoppingOrderOnly not 0, only view 0 remains.
        viewOrderIndex = itemCount++;

        if (app.shopInfo.shoppingOrderOnly == 0) {
            if (app.shopInfo.hasHowtoPayment == 1 || app.shopInfo.moneyTransferEnable == 1) {
                howToPaymentIndex = itemCount++;
            }

            // Payment rows need an order with a non-zero status.
            if (order != null && order.status != 0) {
                boolean paymentPoint = false;
                boolean paymentDiscount = false;
                if (app.shopInfo.paypalEnable == 1) {
                    // Example: totalPrice 450 plus shippingCost 50 is 500, which meets a minimum
                    // of 300, so this is true.
                    paymentPoint = order.totalPrice + order.shippingCost >= app.shopInfo.paypalMinimumAmountAccepted;
                }

                if (app.shopInfo.omiseEnable == 1) {
                    paymentDiscount = order.totalPrice + order.shippingCost >= app.shopInfo.omiseMinimumAmountAccepted;
                }

                // One payment row appears if either enabled option's minimum is met.
                if (paymentPoint || paymentDiscount) {
                    paymentIndex = itemCount++;
                }

                if (app.shopInfo.moneyTransferEnable == 1) {
                    confirmPaymentIndex = itemCount++;
                }
            }
        }

        adapter = new OrderActionAdapter(this);
        listView.setAdapter(adapter);

        listView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> adapterView, View view, int position, long id) {
                // Converts the list position to an action index. With one header, the first action
                // row arrives as 1 and becomes 0.
                position -= listView.getHeaderViewsCount();

                // The confirm-payment row opens the payment screen, and the payment row opens the
                // method chooser.
                if (position == confirmPaymentIndex) {
                    paymentAction(null);
                }
                else if (position == howToPaymentIndex) {
                    howToPaymentAction(null);
                }
                else if (position == viewOrderIndex) {
                    viewOrderAction(null);
                }
                else if (position == paymentIndex) {
                    choosePaymentMethod();
                }
            }
        });
    }

    /**
     * The view argument is not read; the click listener passes null.
     */
    public void viewOrderAction(View view) {
        startActivity(new Intent(this, OrderHistoryActivity.class));
        finish();
    }

    public void paymentAction(View view) {
        Intent intent = new Intent(this, OrderPaymentActivity.class);
        intent.putExtra("order", order);
        startActivityForResult(intent, 4000);
    }

    public void howToPaymentAction(View view) {
        Intent intent;
        // The same flag picks the row's label in getView, so the label matches the screen opened.
        if (app.shopInfo.hasHowtoPayment == 1) {
            intent = new Intent(this, HowToPaymentActivity.class);
        }
        else {
            intent = new Intent(this,BankListActivity.class);
        }
        startActivity(intent);
    }

    @Override
    protected void onResume() {
        super.onResume();
        setAnalyticsScreen("Order success");
    }

    private class OrderActionAdapter extends BaseAdapter {
        private LayoutInflater inflater;
        public OrderActionAdapter(Context context) {
            inflater = LayoutInflater.from(context);
        }

        @Override
        public int getCount() {
            return itemCount;
        }

        @Override
        public Object getItem(int i) {
            // Rows carry no data objects; getView chooses content by comparing the position with
            // the index fields.
            return null;
        }

        @Override
        public long getItemId(int i) {
            return 0;
        }

        @Override
        public View getView(int position, View view, ViewGroup viewGroup) {

            ActionViewHolder holder;
            // A recycled view is reused only when it carries a holder. The bold typeface is set
            // only on fresh inflation and persists through reuse.
            if (view == null || !(view.getTag() instanceof ActionViewHolder)) {
                view = inflater.inflate(R.layout.cell_order_action, viewGroup, false);

                holder = new ActionViewHolder();
                holder.label = (TextView) view.findViewById(R.id.lbl);
                holder.icon = (ImageView) view.findViewById(R.id.imgIcon);

                holder.label.setTypeface(boldTypeface);
            }
            else {
                holder = (ActionViewHolder) view.getTag();
            }
            view.setTag(holder);

            // Positions matching no index get the view back without new content.
            if (position == paymentIndex) {
                holder.label.setText(R.string.make_a_payment);
                holder.icon.setImageResource(R.drawable.icon_creditcard);
            }
            else if (position == confirmPaymentIndex) {
                holder.label.setText(R.string.confirm_payment_word);
                holder.icon.setImageResource(R.drawable.icon_slip);
            }
            else if (position == howToPaymentIndex) {
                if (app.shopInfo.hasHowtoPayment == 1) {
                    holder.label.setText(R.string.how_to_payment);
                    holder.icon.setImageResource(R.drawable.how_to_payment);
                }
                else {
                    holder.label.setText(R.string.bank_account);
                    holder.icon.setImageResource(R.drawable.icon_bookbank);
                }
            }
            else if (position == viewOrderIndex) {
                holder.label.setText(R.string.view_order_list);
                holder.icon.setImageResource(R.drawable.icon_order_list);
            }
            else {
                return view;
            }

            return view;
        }

        private class ActionViewHolder {
            public TextView label;
            public ImageView icon;
        }
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {

        // Both request codes are handled alike. A result other than OK leaves this screen open so
        // another action can be chosen.
        if (requestCode == 2040) {
            if (resultCode == RESULT_OK) {
                Intent intent = new Intent(this, OrderHistoryActivity.class);
                startActivity(intent);
                finish();
            }
        }
        else if (requestCode == 4000) {
            if (resultCode == RESULT_OK) {
                Intent intent = new Intent(this, OrderHistoryActivity.class);
                startActivity(intent);
                finish();
            }
        }

        // Called after handling, whether or not a code matched.
        super.onActivityResult(requestCode, resultCode, data);
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem menuItem) {
        if (menuItem.getItemId() == android.R.id.home) {
            Intent intent = new Intent(this, OrderHistoryActivity.class);
            startActivity(intent);
            finish();
        }
        // Returns true for every item, so the base class is never consulted. Only the home item
        // navigates.
        return true;
    }
}
