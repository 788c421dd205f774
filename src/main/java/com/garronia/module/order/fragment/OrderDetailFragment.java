/*
 * Shows one order's details as an expandable list whose sections depend on the order's status,
 * shipping info, cost values and points. loadOrder fetches the order by uuid or numeric id.
 * bindOrder then records which group and child position each section takes and installs a fresh
 * OrderDetailAdapter, which reads those positions back when drawing rows. Action buttons open
 * payment screens, send cancel requests or run a reorder stock check. Cancel results rebind the
 * list directly, while payment screens report back through onActivityResult and trigger a reload.
 * The list view must be found before any bind, since bindOrder sets the adapter on it.
 */
package com.garronia.module.order.fragment;

import android.app.Activity;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Color;
import android.graphics.Typeface;
import android.os.Build;
import android.os.Bundle;
import android.support.v4.content.ContextCompat;
import android.text.SpannableString;
import android.text.TextUtils;
import android.text.style.UnderlineSpan;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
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
import com.garronia.base.BaseFragment;
import com.garronia.model.ApiError;
import com.garronia.model.Order;
import com.garronia.model.OrderItem;
import com.garronia.model.Promotion;
import com.garronia.module.order.OrderPaymentActivity;
import com.garronia.module.order.OrderPaymentMethodActivity;
import com.garronia.module.order.ReorderItemCheckActivity;

import java.text.DecimalFormat;
import java.util.ArrayList;
import java.util.List;
import java.util.Locale;

public class OrderDetailFragment extends BaseFragment {

  /**
   * Passed as the tag on every network call this fragment makes: fetch, stock check, cancel
   * payment and cancel order.
   */
  protected String		tag6 = OrderDetailFragment.class.getSimpleName();

  private ExpandableListView		listView;

  /**
   * Group positions in the list, filled by bindOrder in display order. A value of -1 means the
   * section is absent; real positions start at 0, so an absent section never matches a group
   * position in the adapter or the click handler.
   */
  private int						 statusIndex = -1;
  private int 					 actionIndex = -1;
  private int                    itemsIndex = -1;
  private int                    productSummaryIndex = -1;
  private int                    shippingIndex = -1;
  private int                    costSummaryIndex = -1;
  private int                    pointIndex = -1;
  private int					   paymentIndex = -1;
  private int					   confirmIndex = -1;
  private int					   cancelIndex = -1;
  private int                    cancelPaymentIndex = -1;
  private int                    reorderIndex = -1;
  /**
   * Child positions inside the cost group. bindOrder resets them to -1 before assigning, so a row
   * that is not shown never matches a child position.
   */
  private int                    totalIndex = 999;
  private int                    discountIndex = 999;
  private int                    netIndex = 999;
  private int                    feeIndex = 999;
  /**
   * Number of groups bindOrder placed. getGroupCount returns it, so before the first bind the list
   * shows no groups.
   */
  private int                    groupCount = 0;
  /**
   * Child counts for the shipping, action and cost groups, rebuilt from zero on each bind. The
   * shipping count is 1 for the shipping choice, plus 1 when a tracking code is shown.
   */
  private int					   shippingChildCount =0;
  private int					   actionChildCount =0;
  private int 				   costChildCount =0;

  private Order                  order;
  private Promotion              shippingInfo;
  /**
   * Items of the bound order. The list starts empty, so the items group has no children before the
   * first load.
   */
  private List<OrderItem> 	   items = new ArrayList<>();
  /**
   * Sums computed from the items in bindOrder. The product summary and the total-price row use
   * them.
   */
  private int                    totalQuantity = 0;
  private double                 totalPrice = 0;

  private OrderDetailAdapter adapter;

  /**
   * Stores the loaded order, recomputes the item totals and lays out the sections. Each present
   * section takes the next group position from groupCount, so positions have no gaps and follow
   * the order below. For example, an unpaid order with shipping and points gets status 0, action
   * 1, items 2, shipping 3, cost 4, point 5 and groupCount 6. A cancelled order with neither gets
   * status 0, items 1, cost 2.
   */
  private void bindOrder(Order order, List<OrderItem> orderItems, Promotion promotion) {

    this.order = order;
    this.items = orderItems;
    this.shippingInfo = promotion;

    totalQuantity = 0;
    totalPrice = 0;

    // Each price is held as text and parsed, so it must be a numeric string. For example,
    // quantities 2 and 3 at prices "100" and "50" give totalQuantity 5 and totalPrice 350.
    for(int i = 0, size = items.size(); i < size; i++) {
      OrderItem item = items.get(i);
      totalQuantity += item.quantity;
      totalPrice += item.quantity*Double.parseDouble(item.product.price);
    }

    // Everything is reset first because bindOrder also runs after a cancel or a reload. Positions
    // left from the previous status would otherwise match the wrong rows.
    groupCount = 0;
    shippingChildCount =0;
    actionChildCount =0;
    costChildCount =0;

    statusIndex = -1;
    actionIndex = -1;
    itemsIndex = -1;
    productSummaryIndex = -1;
    shippingIndex = -1;
    costSummaryIndex = -1;
    pointIndex = -1;
    paymentIndex = -1;
    confirmIndex = -1;
    cancelIndex = -1;
    cancelPaymentIndex = -1;
    reorderIndex = -1;

    totalIndex = -1;
    discountIndex = -1;
    netIndex = -1;
    feeIndex = -1;

    // The status row always takes group 0.
    statusIndex = groupCount++;

    // statuses that offer action buttons
    if(this.order.status == 1 ||
            this.order.status == 2 ||
            this.order.status == 3 ||
            this.order.status == 0 ||
            this.order.status == 4 ||
            this.order.status == 5  ||
            this.order.status == 99) {
      actionIndex = groupCount++;
    }

    // The items group is always present, even for an order with no items; its child count is then
    // 0.
    itemsIndex = groupCount++;

    if(this.shippingInfo != null) {
      // The shipping section appears only when the fetch returned shipping info, and its first
      // child is the shipping choice row.
      shippingIndex = groupCount++; shippingChildCount++;

      // A tracking code counts as present only when it is non-empty and is not the text "null" in
      // any letter case, such as "NULL".
      if(!TextUtils.isEmpty(this.order.trackingCode) &&
              !this.order.trackingCode.toLowerCase().equals("null")) shippingChildCount++;
    }

    // The cost group is always present and holds at least the net-price row.
    costSummaryIndex = groupCount++;

    // Cost rows are numbered inside the cost group. With discount 50 and fee 10 the rows are total
    // 0, discount 1, net 2, fee 3, and costChildCount is 4. With only a fee they are net 0 and fee
    // 1; with neither, net 0 stands alone.
    if(this.order.discount > 0 || this.order.fee > 0) {

      if(this.order.discount > 0) {
        totalIndex = costChildCount++;
        discountIndex = costChildCount++;
      }

      netIndex = costChildCount++;

      if(this.order.fee > 0) feeIndex = costChildCount++;

    } else {
      netIndex = costChildCount++;
    }

    // The points section appears only for a positive point value.
    if(this.order.point > 0) pointIndex = groupCount++;

    // unpaid or payment rejected
    if(this.order.status == 1 || this.order.status == 2) {

      // Online payment is offered when at least one enabled method accepts the order's total plus
      // shipping. The bound is inclusive: 450 plus 50 shipping against a minimum of 500 qualifies.
      boolean omiseAllowed = false;
      boolean bankAllowed = false;

      if(app.shopInfo.omiseEnable == 1) {
        if(this.order.totalPrice+this.order.shippingCost >= app.shopInfo.omiseMinimumAmountAccepted) omiseAllowed = true;
      }

      if(app.shopInfo.paypalEnable == 1) {
        if(this.order.totalPrice+this.order.shippingCost >= app.shopInfo.paypalMinimumAmountAccepted)  bankAllowed = true;
      }

      if(omiseAllowed || bankAllowed) {
        paymentIndex = actionChildCount++;
      }

      // The money-transfer confirmation appears only when the shop enables it. Cancel is always
      // offered for statuses 1 and 2.
      if(app.shopInfo.moneyTransferEnable == 1) {
        confirmIndex = actionChildCount++;
      }

      cancelIndex = actionChildCount++;

    } else if(this.order.status == 3) {

      // Status 3, payment under review, offers only cancelling the payment.
      cancelPaymentIndex = actionChildCount++;

    } else if(this.order.status == 0) {

      cancelIndex = actionChildCount++;

    } else if(this.order.status == 4 ||
            this.order.status == 5 ||
            this.order.status == 99) {

       // Statuses 4, 5 and 99 offer reorder. Statuses outside the action list above, such as 6 or
       // 8, get no action group at all.
       reorderIndex = actionChildCount++;
    }

    // A new adapter is set rather than notifying the old one, so the list rebuilds from the
    // positions just assigned.
    adapter = new OrderDetailAdapter(getActivity());
    listView.setAdapter(adapter);

  }



  /**
   * Opens the payment method screen for this order; its result arrives in onActivityResult under
   * request code 2040.
   */
  private void openPaymentMethod() {
    Intent intent = new Intent(getActivity(), OrderPaymentMethodActivity.class);
    intent.putExtra("order", order);
    startActivityForResult(intent, 2040);
  }

  /**
   * Does nothing when no order was passed in. Older APIs (shop version below 6) look the order up by
   * its numeric id instead of its uuid.
   */
  private void loadOrder() {

    if(order == null) return;

    String key = order.uuid;
    if(app.shopInfo.version < 6) key = String.valueOf(order.orderId);

    Order.fetchOrderDetail(getActivity(), key, tag6, new Order.OrderDetailCallback() {

      @Override
      public void onOrderDetailLoaded(Order order, List<OrderItem> items, Promotion shipping, ApiError error) {
        // On success the returned order replaces the current one, so later reloads and actions use
        // its uuid and id.
        if (error == null) {

          bindOrder(order, items, shipping);

        } else {

          // The shop's go-home error code exits with a message, the member code prompts a login,
          // and any other code offers a retry.
          if(error.code.equals(app.goHomeErrorCode)) {
            showErrorAndExit(error.message);
          } else if(error.code.equals(app.memberErrorCode)) {
            showMessageAndLogin(error.message);
          } else {
            showRetryMessage(error.message);
          }
        }
      }
    });
  }

  /**
   * On a stock-check error the error is shown and this screen stays. Otherwise the check screen
   * opens with the items that came back, and this screen finishes.
   */
  private void reorder() {

    // The stock check always uses the uuid, whatever the shop version, unlike loadOrder and the
    // cancel calls.
    Order.checkStockReorder(getContext(), order.uuid, tag6, new Order.StockCheckCallback() {

      @Override
      public void onStockChecked(List<OrderItem> items, ApiError error) {

        if (error != null) {
          if (error.code.equals(app.goHomeErrorCode)) {
            showErrorAndExit(error.message);
          } else if(error.code.equals(app.memberErrorCode)) {
            showMessageAndLogin(error.message);
          } else {
            showAlert(getString(R.string.order_items), error.message);
          }
          return;
        }

        Intent intent = new Intent(getContext(), ReorderItemCheckActivity.class);
        intent.putExtra("order", order);
        // The cast requires the callback's list to be an ArrayList, because the intent extra takes
        // that type.
        intent.putParcelableArrayListExtra("items", (ArrayList<OrderItem>) items);
        
        startActivity(intent);

        // Finishing the host activity means that going back from the check screen does not return
        // to this detail screen.
        getActivity().finish();
      }
    });
  }

  /**
   * Runs during onCreateView after rootView is inflated. Besides applying the base background, it
   * finds the list view and installs an adapter that shows no groups until bindOrder runs.
   */
  @Override
  protected void applyTiledBackground() {
    super.applyTiledBackground();

    listView = (ExpandableListView) rootView.findViewById(R.id.listView);

    adapter = new OrderDetailAdapter(getActivity());
    listView.setAdapter(adapter);

    // Group clicks are consumed, so a tap cannot collapse a group; getGroupView also expands every
    // group as it draws it.
    listView.setOnGroupClickListener(new ExpandableListView.OnGroupClickListener() {

      @Override
      public boolean onGroupClick(ExpandableListView expandableListView, View view, int i, long l) {
        return true;
      }

    });

    // Maps a tapped child of the action group to whichever action index it equals. Indices left at
    // -1 never match, and taps in other groups do nothing here.
    listView.setOnChildClickListener(new ExpandableListView.OnChildClickListener() {

      @Override
      public boolean onChildClick(ExpandableListView expandableListView, View view, int groupPosition, int childPosition, long l) {

        if(groupPosition == actionIndex) {

          if(childPosition == confirmIndex) {

            openPaymentConfirm();

          } else if(childPosition == paymentIndex) {

            openPaymentMethod();

          } else if(childPosition == cancelIndex) {

            confirmCancelOrder();

          } else if(childPosition == cancelPaymentIndex) {

            confirmCancelPayment();
          } else if(childPosition == reorderIndex) {

            reorder();
          }
        }

        // Returning false leaves the click unconsumed.
        return false;
      }

    });
  }

  /**
   * Opens the payment confirmation screen; its result comes back under request code 2039.
   */
  public void openPaymentConfirm() {
    Intent intent = new Intent(getActivity(), OrderPaymentActivity.class);
    intent.putExtra("order", order);
    startActivityForResult(intent,2039);
  }

  /**
   * Asks before cancelling the payment of an order under review. On success it sets the activity
   * result to OK so the calling screen sees a change, and binds the returned order in place
   * without a reload.
   */
  public void confirmCancelPayment() {

    showConfirmDialog(getString(R.string.order_payment_current_cancel_ask), new DialogInterface.OnClickListener() {

      @Override
      public void onClick(DialogInterface dialogInterface, int i) {
        // Chooses the key the same way loadOrder does: numeric id below shop version 6, otherwise
        // the uuid.
        String key = order.uuid;
        if(app.shopInfo.version < 6) key = String.valueOf(order.orderId);
        Order.cancelPayment( getActivity(), key, tag6, new Order.OrderDetailCallback() {
          @Override
          public void onOrderDetailLoaded(Order newOrder, List<OrderItem> items, Promotion shipping, ApiError error) {
            if (error == null) {
              getActivity().setResult(Activity.RESULT_OK);
              bindOrder(newOrder, items, shipping);
            } else {
              if (error.code.equals(app.goHomeErrorCode)) {
                showErrorAndExit(error.message);
              } else if(error.code.equals(app.memberErrorCode)) {
                showMessageAndLogin(error.message);
              } else {
                showAlert(getString(R.string.order_payment_current_cancel_failed ), error.message);
              }
            }
          }
        });
      }
    });
  }

  /**
   * Follows the same flow as confirmCancelPayment, but cancels the whole order, with its own
   * prompt and failure title.
   */
  public void confirmCancelOrder() {

    showConfirmDialog(getString(R.string.order_cancel_ask), new DialogInterface.OnClickListener() {

      @Override
      public void onClick(DialogInterface dialogInterface, int i) {
        String key = order.uuid;
        if(app.shopInfo.version < 6) key = String.valueOf(order.orderId);
        Order.cancelOrder( getActivity(), key, tag6, new Order.OrderDetailCallback() {
          @Override
          public void onOrderDetailLoaded(Order newOrder, List<OrderItem> items, Promotion shipping, ApiError error) {
            if (error == null) {
              getActivity().setResult(Activity.RESULT_OK);
              bindOrder(newOrder, items, shipping);
            } else {
              if (error.code.equals(app.goHomeErrorCode)) {
                showErrorAndExit(error.message);
              } else if(error.code.equals(app.memberErrorCode)) {
                showMessageAndLogin(error.message);
              } else {
                showAlert(getString(R.string.order_cancel_failed), error.message);
              }
            }
          }
        });
      }
    });
  }

  @Override
  public void onActivityResult(int requestCode, int resultCode, Intent data) {
    // Handles only the two payment screens started here. A cancelled result leaves the order as it
    // is; an OK result is passed up to the host activity and triggers a fresh load.
    if(requestCode == 2039 || requestCode == 2040) {
      if(resultCode == Activity.RESULT_OK) {
        getActivity().setResult(Activity.RESULT_OK);
        loadOrder();
      }
    }
    super.onActivityResult(requestCode, resultCode, data);
  }

  @Override
  public void onCreate(Bundle savedInstanceState) {
    super.onCreate(savedInstanceState);

    // Restores the order saved under the same key that onSaveInstanceState writes.
    if(savedInstanceState != null) {
      if(savedInstanceState.containsKey("Detail01Fragment:DATA")) {
        order = savedInstanceState.getParcelable("Detail01Fragment:DATA");
      }
    }
  }

  @Override
  public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
    // Inflate the layout for this fragment
    rootView = (ViewGroup)inflater.inflate(R.layout.fragment_order_detail, container, false);

    // The caller must supply arguments holding the order under "order"; loadOrder then fetches its
    // full details.
    order = (Order)getArguments().getParcelable("order");

    // Must run before loadOrder, because binding needs the list view that it looks up.
    applyTiledBackground();

    loadOrder();

    return rootView;
  }

  @Override
  public void onDestroy() {
    super.onDestroy();
  }

  @Override
  public void onResume() {
    super.onResume();
    // Passes a fixed screen name to trackScreen each time the fragment resumes.
    trackScreen("Order Detail");
  }

  @Override
  public void onSaveInstanceState(Bundle outState) {
    super.onSaveInstanceState(outState);
    outState.putParcelable("Detail01Fragment:DATA", order);
  }

  /**
   * Reloads the order through loadOrder.
   */
  @Override
  public void refresh(View view) {
    loadOrder();
  }

  /**
   * Keeps no row data of its own. getChild and getGroup return null, and every view is built from
   * the fragment's fields by matching the position against the index fields, so the adapter must
   * be replaced after a bind.
   */
  private class OrderDetailAdapter extends  BaseExpandableListAdapter {

    private Typeface boldTypeface;
    private Typeface regularTypeface;

    private Context context;
    private LayoutInflater inflater;
    private DecimalFormat decimalFormat;

    /**
     * Shared image loader from the application, used for item pictures.
     */
    private ImageLoader imageLoader = MyApplication.getInstance().getImageLoader();

    public OrderDetailAdapter(Context context) {
      super();

      this.context = context;
      this.inflater = (LayoutInflater)context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
      // Fonts are loaded from assets once per adapter, and bindOrder creates a new adapter on
      // every bind.
      this.boldTypeface = Typeface.createFromAsset(getActivity().getAssets(), "NotoSansThai-Bold.ttf");
      this.regularTypeface = Typeface.createFromAsset(getActivity().getAssets(), "NotoSansThai-Regular.ttf");

      // Always shows two decimals. Values below 1 keep a leading zero, for example 0.5 becomes
      // "0.50".
      this.decimalFormat = new DecimalFormat("###,###,##0.00");
    }

    @Override
    public Object getChild(int i, int j) {
      return null;
    }

    @Override
    public long getChildId(int i, int j) {
      return 0;
    }

    /**
     * Picks the row by comparing groupPosition with each section index; an absent section's index
     * of -1 never matches. Most rows reuse convertView only when its tag holds the expected holder
     * type. Groups inflate different layouts, and a recycled view from another group would lack
     * the needed views.
     */
    @Override
    public View getChildView(int groupPosition, int childPosition, boolean isLastChild, View convertView, ViewGroup viewGroup) {

      if(groupPosition == statusIndex) {

        // The status row is inflated fresh on every call rather than recycled.
        convertView = inflater.inflate(R.layout.cell_order_item_v2, viewGroup, false);

        ImageView statusImage = (ImageView) convertView.findViewById(R.id.imgStatus);
        TextView priceText = (TextView) convertView.findViewById(R.id.lblPrice);
        TextView numberText = (TextView) convertView.findViewById(R.id.lblOrderNumber);
        TextView statusText = (TextView) convertView.findViewById(R.id.lblOrderStatus);

        // The price label in this shared layout is hidden but keeps its space.
        priceText.setVisibility(View.INVISIBLE);

        numberText.setTypeface(boldTypeface);
        statusText.setTypeface(regularTypeface);

        // The order number is zero-padded to six digits, so 42 shows as "000042".
        numberText.setText(String.format(Locale.getDefault(), "%s: %06d", getString(R.string.order_number_abbr),
                order.orderNumber));

        // Each known status gets its own label, icon and color. A status outside these codes keeps
        // whatever the freshly inflated layout shows.
        if(order.status == 1) {

          statusText.setText(String.format("%s: %s", getString(R.string.status), getString(R.string.status_unpaid)));
          // Below API 23 the older Resources.getColor resolves the color; from 23 on,
          // ContextCompat does.
          statusText.setTextColor(Build.VERSION.SDK_INT < 23 ? getResources().getColor(R.color.order_status_orange) :
                  ContextCompat.getColor(getActivity(), R.color.order_status_orange));
          statusImage.setImageResource(R.drawable.icon_status_unpaid);

        } else if(order.status == 3) {

          statusText.setText(String.format("%s: %s", getString(R.string.status), getString(R.string.status_payment_reviewing)));
          statusImage.setImageResource(R.drawable.icon_status_review_payment);
          statusText.setTextColor(Build.VERSION.SDK_INT < 23 ? getResources().getColor(R.color.order_status_orange) :
                  ContextCompat.getColor(getActivity(), R.color.order_status_orange));

        } else if(order.status == 99) {

          statusText.setText(String.format("%s: %s", getString(R.string.status), getString(R.string.status_ordered)));
          statusImage.setImageResource(R.drawable.icon_status_ordered);
          statusText.setTextColor(Build.VERSION.SDK_INT < 23 ? getResources().getColor(R.color.order_status_ordered) :
                  ContextCompat.getColor(getActivity(), R.color.order_status_ordered));

        }  else if(order.status == 9) {

          statusText.setText(String.format("%s: %s", getString(R.string.status), getString(R.string.status_processing_payment)));
          statusImage.setImageResource(R.drawable.icon_processing_payment);
          statusText.setTextColor(Build.VERSION.SDK_INT < 23 ? getResources().getColor(R.color.order_status_prepare_shipping) :
                  ContextCompat.getColor(getActivity(), R.color.order_status_prepare_shipping));

        } else if(order.status == 2) {

          statusText.setText(String.format("%s: %s", getString(R.string.status), getString(R.string.status_payment_rejected)));
          statusImage.setImageResource(R.drawable.icon_status_payment_reject);
          statusText.setTextColor(Build.VERSION.SDK_INT < 23 ? getResources().getColor(R.color.order_status_cancelled) :
                  ContextCompat.getColor(getActivity(), R.color.order_status_cancelled));

        } else if(order.status == 4) {

          statusText.setText(String.format("%s: %s", getString(R.string.status), getString(R.string.status_prepare_shipping)));
          statusImage.setImageResource(R.drawable.icon_status_prepare_shipping);
          statusText.setTextColor(Build.VERSION.SDK_INT < 23 ? getResources().getColor(R.color.order_status_prepare_shipping) :
                  ContextCompat.getColor(getActivity(), R.color.order_status_prepare_shipping));

        } else if(order.status == 5) {

          statusText.setText(String.format("%s: %s", getString(R.string.status), getString(R.string.status_shipped)));
          statusImage.setImageResource(R.drawable.icon_status_shipped);
          statusText.setTextColor(Build.VERSION.SDK_INT < 23 ? getResources().getColor(R.color.order_status_shipped) :
                  ContextCompat.getColor(getActivity(), R.color.order_status_shipped));

        } else if(order.status == 6) {

          statusText.setText(String.format("%s: %s", getString(R.string.status), getString(R.string.status_cancelled)));
          statusImage.setImageResource(R.drawable.icon_status_cancelled);
          statusText.setTextColor(Build.VERSION.SDK_INT < 23 ? getResources().getColor(R.color.order_status_cancelled) :
                  ContextCompat.getColor(getActivity(), R.color.order_status_cancelled));

        } else if(order.status == 8) {

          statusText.setText(String.format("%s: %s", getString(R.string.status), getString(R.string.status_expired)));
          statusImage.setImageResource(R.drawable.icon_status_expired);
          statusText.setTextColor(Color.BLACK);

        } else if (order.status == 0) {

          statusText.setText(String.format("%s: %s", getString(R.string.status), getString(R.string.status_waited_for_check_stock)));
          statusText.setTextColor(Build.VERSION.SDK_INT < 23 ? getResources().getColor(R.color.order_status_orange) :
                  ContextCompat.getColor(getActivity(), R.color.order_status_orange));
          statusImage.setImageResource(R.drawable.icon_status_waited_for_check_stock);

        } else if (order.status == 7) {

          statusText.setText(String.format("%s: %s", getString(R.string.status), getString(R.string.status_deleted)));
          statusText.setTextColor(Build.VERSION.SDK_INT < 23 ? getResources().getColor(R.color.order_status_cancelled) :
                  ContextCompat.getColor(getActivity(), R.color.order_status_cancelled));
          statusImage.setImageResource(R.drawable.icon_status_deleted);
        }

      } else if(groupPosition == productSummaryIndex) {

        ProductSummaryHolder holder = null;

        if (convertView == null || !(convertView.getTag() instanceof ProductSummaryHolder)) {

          convertView = inflater.inflate(R.layout.cell_cart_product_summary, viewGroup, false);

          holder = new ProductSummaryHolder();

          holder.quantity = (TextView) convertView.findViewById(R.id.lblTotalQuantity);
          holder.totalPrice = (TextView) convertView.findViewById(R.id.lblTotalItemPrice);
          holder.quantityLabel = (TextView) convertView.findViewById(R.id.lblLabelTotalQuantity);
          holder.totalPriceLabel = (TextView) convertView.findViewById(R.id.lblLabelTotalItemPrice);

          holder.quantity.setTypeface(this.regularTypeface);
          holder.totalPrice.setTypeface(this.regularTypeface);
          holder.quantityLabel.setTypeface(boldTypeface);
          holder.totalPriceLabel.setTypeface(boldTypeface);

        } else{
          holder = (ProductSummaryHolder) convertView.getTag();
        }

        convertView.setTag(holder);

        // Shows the totals bindOrder summed from the items, not values stored on the order.
        holder.quantity.setText(String.valueOf(totalQuantity));
        holder.totalPrice.setText(String.format("%s%s", app.shopInfo.currency,
                decimalFormat.format(totalPrice)));

      } else if(groupPosition == shippingIndex) {

        // Child 0 is the shipping choice and child 1 is the tracking code, which exists only when
        // bindOrder counted it.
        if(childPosition == 0) {

          ShippingHolder holder = null;

          if(convertView == null || !(convertView.getTag() instanceof ShippingHolder)) {

            convertView = inflater.inflate(R.layout.cell_shipping_choice, viewGroup, false);

            holder = new ShippingHolder();

            holder.name = (TextView) convertView.findViewById(R.id.lblName);
            holder.detail = (TextView) convertView.findViewById(R.id.lblDetail);
            holder.duration = (TextView) convertView.findViewById(R.id.lblDuration);
            holder.cost = (TextView) convertView.findViewById(R.id.lblCost);
            holder.radio = (ImageView) convertView.findViewById(R.id.imgRadio);

            holder.name.setTypeface(boldTypeface);
            holder.detail.setTypeface(regularTypeface);
            holder.cost.setTypeface(boldTypeface);
            holder.duration.setTypeface(regularTypeface);

          } else {
            holder = (ShippingHolder) convertView.getTag();
          }

          holder.name.setText(shippingInfo.name);
          holder.detail.setText(shippingInfo.detail);
          // The detail text is set but kept hidden.
          holder.detail.setVisibility(View.GONE);

          // The duration line collapses when the shipping info has none.
          if(shippingInfo.duration != null) {
            holder.duration.setText(shippingInfo.duration);
            holder.duration.setVisibility(View.VISIBLE);
          } else {
            holder.duration.setVisibility(View.GONE);
          }

          holder.cost.setText(String.format("%s%s",app.shopInfo.currency, String.valueOf(order.shippingCost)));
          holder.radio.setImageResource(R.drawable.radio_selected);

          convertView.setTag(holder);

        }else if(childPosition == 1) {

          TrackingHolder holder = null;

          if(convertView == null || !(convertView.getTag() instanceof TrackingHolder)) {

            convertView = inflater.inflate(R.layout.cell_shipping_tracking_code, viewGroup, false);

            holder = new TrackingHolder();

            holder.label = (TextView) convertView.findViewById(R.id.lblTrackingLabel);
            holder.code = (TextView) convertView.findViewById(R.id.lblTrackingCode);

            holder.label.setTypeface(boldTypeface);
            holder.code.setTypeface(regularTypeface);

          } else {
            holder = (TrackingHolder) convertView.getTag();
          }

          // Commas in the stored tracking code become line breaks, so "A1,B2" shows on two lines.
          holder.code.setText(order.trackingCode.replace(",", "\n"));
        } else {
          return null;
        }


      } else if(groupPosition == costSummaryIndex) {

        // Rows are matched by the child indices bindOrder assigned. The same summary layout serves
        // the total, net and fee rows with different labels.
        if(childPosition == totalIndex) {

          SummaryHolder holder = null;

          if(convertView == null || !(convertView.getTag() instanceof SummaryHolder)) {

            convertView = inflater.inflate(R.layout.cell_cart_summary, viewGroup, false);

            holder = new SummaryHolder();

            holder.price = (TextView) convertView.findViewById(R.id.lblTotalPrice);
            holder.label = (TextView) convertView.findViewById(R.id.lblLabelTotalPrice);

            holder.price.setTypeface(boldTypeface);
            holder.label.setTypeface(boldTypeface);

          } else{
            holder = (SummaryHolder) convertView.getTag();
          }

          holder.label.setText(R.string.total_price);

          convertView.setTag(holder);

          // The total before discount is the item sum from bindOrder plus shipping; for example,
          // 350 plus 50 shows 400.00.
          holder.price.setText(String.format("%s%s", app.shopInfo.currency,
                  decimalFormat.format(totalPrice + order.shippingCost)));


        } else if(childPosition == discountIndex) {

          DiscountHolder holder = null;

          if(convertView == null || !(convertView.getTag() instanceof DiscountHolder)) {

            convertView = inflater.inflate(R.layout.cell_cart_discount, viewGroup, false);

            holder = new DiscountHolder();

            holder.label = (TextView) convertView.findViewById(R.id.lblLabel);
            holder.labelDesc = (TextView) convertView.findViewById(R.id.lblLabelDesc);

            holder.discount = (TextView) convertView.findViewById(R.id.lblDiscount);

            holder.label.setTypeface(boldTypeface);
            holder.labelDesc.setTypeface(regularTypeface);
            holder.discount.setTypeface(boldTypeface);

            // The description line is hidden once, when the view is created; recycled views keep
            // it hidden.
            holder.labelDesc.setVisibility(View.GONE);

          } else {
            holder = (DiscountHolder) convertView.getTag();
          }

          convertView.setTag(holder);

          holder.discount.setText(String.format("%s%s", app.shopInfo.currency,
                  decimalFormat.format(order.discount)));

        } else if(childPosition == netIndex) {

          SummaryHolder holder = null;

          if(convertView == null || !(convertView.getTag() instanceof SummaryHolder)) {

            convertView = inflater.inflate(R.layout.cell_cart_summary, viewGroup, false);

            holder = new SummaryHolder();

            holder.price = (TextView) convertView.findViewById(R.id.lblTotalPrice);
            holder.label = (TextView) convertView.findViewById(R.id.lblLabelTotalPrice);

            holder.price.setTypeface(boldTypeface);
            holder.label.setTypeface(boldTypeface);

          } else{
            holder = (SummaryHolder) convertView.getTag();
          }

          holder.label.setText(R.string.net_price);

          convertView.setTag(holder);

          // The net price uses the order's own totalPrice rather than the item sum: 450 plus 50
          // minus a 30 discount gives 470.00, underlined across the whole string.
          String balanceText = String.format("%s%s", app.shopInfo.currency,
                  decimalFormat.format(order.totalPrice + order.shippingCost - order.discount));

          SpannableString spanString = new SpannableString(balanceText);
          spanString.setSpan(new UnderlineSpan(), 0, spanString.length(), 0);

          holder.price.setText(spanString);

        } else if(childPosition == feeIndex) {

          SummaryHolder holder = null;

          if(convertView == null || !(convertView.getTag() instanceof SummaryHolder)) {

            convertView = inflater.inflate(R.layout.cell_cart_summary, viewGroup, false);

            holder = new SummaryHolder();

            holder.price = (TextView) convertView.findViewById(R.id.lblTotalPrice);
            holder.label = (TextView) convertView.findViewById(R.id.lblLabelTotalPrice);

            holder.price.setTypeface(boldTypeface);
            holder.label.setTypeface(boldTypeface);

          } else{
            holder = (SummaryHolder) convertView.getTag();
          }

          holder.label.setText(R.string.payment_fee);

          convertView.setTag(holder);

          // The fee is shown with a leading plus, so 10 becomes "+", then the currency, then
          // "10.00".
          String balanceText = String.format("+%s%s", app.shopInfo.currency,
                  decimalFormat.format(order.fee));

          holder.price.setText(balanceText);

        } else {
          return null;
        }

      } else if(groupPosition == pointIndex) {

        PointHolder holder = null;

        if(convertView == null || !(convertView.getTag() instanceof ProductSummaryHolder)) {

          convertView = inflater.inflate(R.layout.cell_cart_point_summary, viewGroup, false);

          holder = new PointHolder();

          holder.point = (TextView) convertView.findViewById(R.id.lblTotalPoint);
          holder.label = (TextView) convertView.findViewById(R.id.lblPointLabel);

          holder.label.setTypeface(boldTypeface);
          holder.point.setTypeface(boldTypeface);

        } else{
          holder = (PointHolder) convertView.getTag();
        }

        convertView.setTag(holder);

        holder.label.setText(R.string.earned_point);

        // Points use grouping without decimals, so 12345 shows as "12,345" followed by the point
        // unit.
        DecimalFormat format = new DecimalFormat("###,###,###");
        holder.point.setText(format.format(order.point)+" "+getString(R.string.point_unit));

      } else if(groupPosition == itemsIndex) {

        ItemHolder holder = null;

        if (convertView == null || !(convertView.getTag() instanceof ItemHolder)) {

          convertView = inflater.inflate(R.layout.cell_list_orderitem, viewGroup, false);

          holder = new ItemHolder();

          holder.image = (NetworkImageView) convertView.findViewById(R.id.imgItem);
          holder.progress = (ProgressBar) convertView.findViewById(R.id.progressBar);
          holder.name = (TextView) convertView.findViewById(R.id.lblName);
          holder.quantity = (TextView) convertView.findViewById(R.id.lblQuantity);
          holder.total = (TextView) convertView.findViewById(R.id.lblTotal);
          holder.price = (TextView) convertView.findViewById(R.id.lblItemPrice);
          holder.multiply = (TextView) convertView.findViewById(R.id.lblMultiply);

          holder.progress.setVisibility(View.GONE);

          holder.price.setTypeface(boldTypeface);
          holder.name.setTypeface(regularTypeface);
          holder.quantity.setTypeface(boldTypeface);
          holder.total.setTypeface(boldTypeface);
          holder.multiply.setTypeface(boldTypeface);

        } else{
          holder = (ItemHolder) convertView.getTag();
        }

        convertView.setTag(holder);

        // The child position indexes straight into items; getChildrenCount supplies items.size()
        // as the bound.
        OrderItem item = items.get(childPosition);

        holder.name.setText(item.product.name);

        // A fitImage value of 1 fits the whole picture; any other value crops it to fill.
        holder.image.setScaleType(item.product.fitImage == 1 ? NetworkImageView.ScaleType.FIT_CENTER :
                NetworkImageView.ScaleType.CENTER_CROP);

        holder.price.setText(String.format("%s%s", app.shopInfo.currency,
                decimalFormat.format(Double.parseDouble(item.product.price))));
        holder.quantity.setText(String.valueOf(item.quantity));
        holder.total.setText(String.format("%s%s", app.shopInfo.currency,
                decimalFormat.format(item.quantity * Double.parseDouble(item.product.price))));

        // Without an image the URL is cleared, so a recycled row does not keep the previous item's
        // picture, and the placeholder is also set directly.
        if(item.product.image != null) {
          // A default resource of 0 means no placeholder while the URL loads.
          holder.image.setDefaultImageResId(0);
          holder.image.setImageUrl(item.product.image.url, imageLoader);
        } else {
          holder.image.setDefaultImageResId(R.drawable.noimage_3column);
          holder.image.setImageUrl(null, imageLoader);
          holder.image.setImageResource(R.drawable.noimage_3column);
        }

      } else if(groupPosition == actionIndex) {

        ActionHolder holder = null;

        if (convertView == null || !(convertView.getTag() instanceof ActionHolder)) {

          convertView = inflater.inflate(R.layout.cell_order_action_btn, viewGroup, false);

          holder = new ActionHolder();

          holder.confirmButton = (Button) convertView.findViewById(R.id.btnConfirm);
          holder.paymentButton = (Button) convertView.findViewById(R.id.btnPayment);
          holder.cancelButton = (Button) convertView.findViewById(R.id.btnCancel);
          holder.cancelPaymentButton = (Button) convertView.findViewById(R.id.btnCancelPayment);
          holder.reorderButton = (Button) convertView.findViewById(R.id.btnReorderItems);

          holder.confirmButton.setTypeface(boldTypeface);
          holder.paymentButton.setTypeface(boldTypeface);
          holder.cancelButton.setTypeface(boldTypeface);
          holder.cancelPaymentButton.setTypeface(boldTypeface);
          holder.reorderButton.setTypeface(boldTypeface);

        } else {
          holder = (ActionHolder) convertView.getTag();
        }

        convertView.setTag(holder);

        holder.paymentButton.setText(R.string.make_a_payment);

        // All buttons are hidden first, because a recycled row may still show buttons from an
        // earlier bind. The visibility rules below mirror the action children counted in
        // bindOrder.
        holder.confirmButton.setVisibility(View.GONE);
        holder.cancelButton.setVisibility(View.GONE);
        holder.cancelPaymentButton.setVisibility(View.GONE);
        holder.paymentButton.setVisibility(View.GONE);
        holder.reorderButton.setVisibility(View.GONE);

        // unpaid or payment rejected
        if(order.status == 1 || order.status == 2) {

          boolean omiseAllowed = false;
          boolean bankAllowed = false;

          if(app.shopInfo.moneyTransferEnable == 1) {
            holder.confirmButton.setVisibility(View.VISIBLE);
          }

          holder.cancelButton.setVisibility(View.VISIBLE);

          if(app.shopInfo.omiseEnable == 1) {
            if(order.totalPrice+order.shippingCost >= app.shopInfo.omiseMinimumAmountAccepted) omiseAllowed = true;
          }

          if(app.shopInfo.paypalEnable == 1) {
            if(order.totalPrice+order.shippingCost >= app.shopInfo.paypalMinimumAmountAccepted)  bankAllowed = true;
          }

          if(omiseAllowed || bankAllowed) {
            holder.paymentButton.setVisibility(View.VISIBLE);
          }

        } else if(order.status == 3) {

          holder.cancelPaymentButton.setVisibility(View.VISIBLE);

        } else if(order.status == 0) {

          holder.cancelButton.setVisibility(View.VISIBLE);
        } else if(order.status == 4 ||
                order.status == 5 ||
                order.status == 99) {
          holder.reorderButton.setVisibility(View.VISIBLE);
        }

        // Listeners are set on every bind, and each one calls the matching fragment method.
        holder.confirmButton.setOnClickListener(new View.OnClickListener() {
          @Override
          public void onClick(View v) {
            openPaymentConfirm();
          }
        });

        holder.paymentButton.setOnClickListener(new View.OnClickListener() {
          @Override
          public void onClick(View v) {
            openPaymentMethod();
          }
        });

        holder.cancelButton.setOnClickListener(new View.OnClickListener() {
          @Override
          public void onClick(View v) {
            confirmCancelOrder();
          }
        });

        holder.cancelPaymentButton.setOnClickListener(new View.OnClickListener() {
          @Override
          public void onClick(View v) {
            confirmCancelPayment();
          }
        });

        holder.reorderButton.setOnClickListener(new View.OnClickListener() {
          @Override
          public void onClick(View v) {
            reorder();
          }
        });

      } else {
        return null;
      }

      return convertView;
    }

    /**
     * Status, point and action groups have one child each; the action group's single row holds all
     * the buttons. An unknown group returns 0.
     */
    @Override
    public int getChildrenCount(int groupPosition) {

      if(groupPosition == statusIndex) {
        return 1;
      } else if(groupPosition == productSummaryIndex) {
        return 1;
      } else if(groupPosition == shippingIndex) {
        return shippingChildCount;
      } else if(groupPosition == costSummaryIndex) {
        return costChildCount;
      } else if(groupPosition == pointIndex) {
        return 1;
      } else if(groupPosition == itemsIndex) {
        // A null item list counts as no items.
        if(items == null) return 0;
        return items.size();
      } else if(groupPosition == actionIndex) {
        return 1;
      }

      return 0;
    }

    @Override
    public Object getGroup(int groupPosition) {
      return null;
    }

    @Override
    public int getGroupCount() {
      return groupCount;
    }

    @Override
    public long getGroupId(int groupPosition) {
      return 0;
    }

    @Override
    public View getGroupView(int groupPosition, boolean isExpanded, View convertView, ViewGroup viewGroup) {

      // Every group is expanded as it is drawn, so all sections show their rows without user
      // action.
      ExpandableListView listView = ((ExpandableListView)viewGroup);
      listView.expandGroup(groupPosition);

      // Only the items, shipping and cost groups have a header. The others get an empty View, so
      // the status, action and point rows appear without one.
      if(groupPosition == itemsIndex) {

        convertView = inflater.inflate(R.layout.view_group_order_summary, viewGroup, false);

        TextView name = (TextView)convertView.findViewById(R.id.lblSummary);
        ImageView image = (ImageView)convertView.findViewById(R.id.img);

        // The header count reads the order's own totalQuantity field rather than the sum computed
        // in bindOrder.
        String itemSummary = String.format(Locale.getDefault(), "%s (%d items)", getString(R.string.order_items),
                order.totalQuantity);

        name.setTextColor(ContextCompat.getColor(context,R.color.black_gray));
        image.setImageResource(R.drawable.box_package);

        name.setText(itemSummary);

      } else if(groupPosition == shippingIndex) {

        convertView = inflater.inflate(R.layout.view_group_order_summary, viewGroup, false);

        TextView name = (TextView)convertView.findViewById(R.id.lblSummary);
        ImageView image = (ImageView)convertView.findViewById(R.id.img);

        String itemSummary = getString(R.string.shipping);

        name.setTextColor(ContextCompat.getColor(context,R.color.black_gray));
        image.setImageResource(R.drawable.truck);

        name.setText(itemSummary);

      } else if(groupPosition == costSummaryIndex) {

        convertView = inflater.inflate(R.layout.view_group_order_summary, viewGroup, false);

        TextView name = (TextView)convertView.findViewById(R.id.lblSummary);
        ImageView image = (ImageView)convertView.findViewById(R.id.img);

        String itemSummary = getString(R.string.cost_summary);

        name.setTextColor(ContextCompat.getColor(context,R.color.black_gray));
        image.setImageResource(R.drawable.wallet);

        name.setText(itemSummary);

      } else {
        return new View(context);
      }

      return convertView;
    }

    @Override
    public boolean hasStableIds() {
      return false;
    }

    @Override
    public boolean isChildSelectable(int i, int j) {
      // Children are not selectable; the action row's buttons carry their own click listeners.
      return false;
    }

    /**
     * View holders keep a row's looked-up views in its tag, so recycled rows skip the lookups.
     */
    private class ProductSummaryHolder {
        public TextView quantity;
        public TextView totalPrice;
        public TextView quantityLabel;
        public TextView totalPriceLabel;
    }

    private class SummaryHolder {
        public TextView price;
        public TextView label;
    }

    private class DiscountHolder {
        public TextView label;
        public TextView labelDesc;
        public TextView discount;
    }

    private class PointHolder {
        public TextView point;
        public TextView label;
    }

    private class ItemHolder {
      public NetworkImageView image;
      public ProgressBar progress;
      public TextView name;
      public TextView quantity;
      public TextView total;
      public TextView price;
      public TextView multiply;
    }

    private class ShippingHolder {
      public TextView name;
      public TextView detail;
      public TextView cost;
      public TextView duration;
      public ImageView radio;
    }

    /**
     * One holder covers the whole action row; the order status decides which of its buttons show.
     */
    private class ActionHolder {
      public Button confirmButton;
      public Button paymentButton;
      public Button cancelButton;
      public Button cancelPaymentButton;
      public Button reorderButton;
    }

    private class TrackingHolder {
      public TextView label;
      public TextView code;
    }
  }
}
