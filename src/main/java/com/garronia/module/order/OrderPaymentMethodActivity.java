/*
 * Lets the buyer choose how to pay an order and then starts that payment flow. setupToolbar works
 * out the payable total. It gives the credit card row and the Paypal row each a list position when
 * that provider is enabled and the total reaches its minimum. It then fetches internet banking
 * methods, which fill the rows from bankOffset onward. Tapping a row opens card entry (after an
 * optional fee dialog), opens the Paypal screen, or charges by internet banking and opens the
 * returned authorize URL. onActivityResult turns a card token into a charge, and passes RESULT_OK
 * back and finishes when the Paypal or authorize screen reports RESULT_OK.
 */
package com.garronia.module.order;

import android.app.Activity;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Typeface;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.Toast;

import co.omise.android.models.Token;
import co.omise.android.ui.CreditCardActivity;

import com.android.volley.toolbox.ImageLoader;
import com.android.volley.toolbox.NetworkImageView;
import com.garronia.app30f680c63faeca6a0752efc356bd758bd830e164.R;
import com.garronia.application.MyApplication;
import com.garronia.model.ApiError;
import com.garronia.model.Order;
import com.garronia.model.PaymentMethod;
import com.garronia.single_theme.AbstractActivity;

import java.text.DecimalFormat;
import java.util.ArrayList;
import java.util.List;
import java.util.Locale;

public class OrderPaymentMethodActivity extends AbstractActivity {

  private ListView listView;

  /**
   * Read from the "order" extra in onCreate; setupToolbar and every charge call read it, so it
   * must be set before setupToolbar runs.
   */
  private Order order;
  /**
   * Internet banking methods from the server, replaced as a whole on each successful fetch and
   * indexed by adapter position minus bankOffset.
   */
  private List<PaymentMethod> paymentMethods = new ArrayList<>();
  private PaymentMethodAdapter adapter;
  private LayoutInflater inflater;
  /**
   * Number of adapter rows: the fixed card and Paypal rows plus one per fetched method. Until the
   * first fetch succeeds it equals bankOffset, so only the fixed rows are shown.
   */
  private int itemCount = 0;
  /**
   * Order total plus shipping minus discount, e.g. 100 + 20 - 10 = 110; each provider's minimum is
   * checked against it.
   */
  private double totalPrice;

  // Position of the first internet banking row, after credit card and Paypal rows
  private int bankOffset = 0;

  /**
   * Adapter positions of the credit card and Paypal rows, or -1 when that row is not offered; -1
   * never equals a real position, so that branch is never taken.
   */
  private int creditCardIndex = -1;
  private int paypalIndex = -1;

  /**
   * Charges the order with the token from card entry. On success the server's authorize URL opens
   * in OrderPaymentIBOmiseActivity under request 3002, the same path internet banking takes; on
   * error only the message is shown.
   */
  private void submitCardToken(String token) {
    Order.chargeWith3DCreditCard(this, order.uuid, token, tag, new Order.ChargeCallback() {
      @Override
      public void onChargeResult(String authorize_uri, ApiError apiError) {
        if (apiError != null) {
          showInfo(apiError.message);
        } else {
          Intent intent = new Intent(OrderPaymentMethodActivity.this,OrderPaymentIBOmiseActivity.class);
          intent.putExtra("order",order);
          intent.putExtra("authorize_url",authorize_uri);
          startActivityForResult(intent, 3002);
        }
      }
    });
  }

  /**
   * Fetches internet banking methods asynchronously. On success the row count becomes bankOffset
   * plus the method count and the list redraws; on failure a retry prompt appears and the current
   * list is kept. refresh calls this again.
   */
  private void loadPaymentMethods() {
    PaymentMethod.fetchPaymentMethods(this, tag, new PaymentMethod.OnPaymentMethodsListener() {
      @Override
      public void onResult(List<PaymentMethod> methods, ApiError e) {
        if (e == null) {
          // For example, both fixed rows shown (bankOffset 2) plus 3 fetched methods gives 5 rows.
          itemCount = bankOffset + methods.size();
          paymentMethods = methods;
          if (adapter != null) adapter.notifyDataSetChanged();
        } else {
          showRetry(e.message + "\n\n" + getString(R.string.retry_ask));
          return;
        }
      }
    });
  }

  /**
   * When a card fee is configured, shows the fee in a yes/no dialog before card entry; with no
   * fee, card entry opens directly. Only fee parts above zero are shown, e.g. rate 3.5 and
   * constant 10 give "Additional fee 3.50% + 10.00 " followed by the currency.
   */
  private void showOmiseFeeWarning() {
    if(app.shopInfo.omiseFeeRate > 0.0 || app.shopInfo.omiseFeeConstant > 0.0) {
      String amounts = "";
      if(app.shopInfo.omiseFeeRate > 0.0 && app.shopInfo.omiseFeeConstant > 0.0)
        amounts = String.format(Locale.getDefault(),"Additional fee %.2f%% + %.2f %s",
            app.shopInfo.omiseFeeRate,
            app.shopInfo.omiseFeeConstant,
            app.shopInfo.currency);
      else if(app.shopInfo.omiseFeeRate > 0.0)
        amounts = String.format(Locale.getDefault(),"Additional fee %.2f%%",
            app.shopInfo.omiseFeeRate);
      else if(app.shopInfo.omiseFeeConstant > 0.0)
        amounts = String.format(Locale.getDefault(),"Additional fee %.2f %s",
            app.shopInfo.omiseFeeConstant,
            app.shopInfo.currency);

      // Card entry opens from this listener rather than right away, so the buyer sees the fee
      // first.
      showYesNoDialog(getString(R.string.omise_fee_warning), amounts, new DialogInterface.OnClickListener() {
        @Override
        public void onClick(DialogInterface dialog, int which) {
          startCreditCardActivity();
        }
      });
    }else {
      startCreditCardActivity();
    }
  }

  /**
   * Opens the Omise card entry screen with the shop's public key under request 3000; does nothing
   * when card payments are switched off in the shop settings.
   */
  private void startCreditCardActivity() {
    if(app.shopInfo.omiseEnable == 1) {
      Intent intent = new Intent(this, CreditCardActivity.class);
      intent.putExtra("CreditCardActivity.publicKey", MyApplication.getInstance().shopInfo.omisePkey);
      startActivityForResult(intent, 3000);
    }
  }

  /**
   * Opens the Paypal page for this order under request 3001; its RESULT_OK is handled in
   * onActivityResult.
   */
  private void startPaypalActivity() {
    Intent intent = new Intent(this,OrderPaypalPaymentActivity.class);
    intent.putExtra("order",order);
    startActivityForResult(intent, 3001);
  }

  /**
   * Builds the screen once the order is known. Rows are numbered in a fixed order: card, then
   * Paypal, then banks. With both providers allowed, card is 0, Paypal is 1 and banks start at 2;
   * with only Paypal allowed, Paypal is 0 and banks start at 1.
   */
  @Override
  protected void setupToolbar() {
    super.setupToolbar();
    listView = (ListView) findViewById(R.id.listView);
    inflater = getLayoutInflater();

    totalPrice = order.totalPrice + order.shippingCost - order.discount;

    // Reset so that a repeated call numbers the rows from zero again.
    itemCount = 0;
    bankOffset = 0;
    creditCardIndex = -1;
    paypalIndex = -1;

    // A provider row appears only if the provider is enabled and the total reaches its minimum; a
    // total of 110 against a minimum of 200 hides the row.
    if (MyApplication.getInstance().shopInfo.omiseEnable == 1 &&
        totalPrice >= MyApplication.getInstance().shopInfo.omiseMinimumAmountAccepted) {
      creditCardIndex = itemCount++;
    }
    if (MyApplication.getInstance().shopInfo.paypalEnable == 1 &&
        totalPrice >= MyApplication.getInstance().shopInfo.paypalMinimumAmountAccepted) {
      paypalIndex = itemCount++;
    }

    // Every row after the fixed ones belongs to a bank method.
    bankOffset = itemCount + 0;

    adapter = new PaymentMethodAdapter();

    ViewGroup headerView = (ViewGroup) inflater.inflate(R.layout.header_order_payment_method_view, listView, false);
    TextView orderNumber = (TextView) headerView.findViewById(R.id.lblOrderNumber);
    TextView totalPriceView = (TextView) headerView.findViewById(R.id.lblTotalPrice);

    // The order number is zero-padded to six digits, e.g. 42 shows as 000042.
    orderNumber.setText(String.format(Locale.getDefault(), "%s: %06d", getString(R.string.order_number_abbr), order.orderNumber));
    // Groups thousands and always shows two decimals, e.g. 1234.5 becomes 1,234.50.
    DecimalFormat formatter = new DecimalFormat("###,###,##0.00");
    totalPriceView.setText(MyApplication.getInstance().shopInfo.currency + formatter.format(totalPrice));

    // The header is added as not selectable, so taps on it are not reported. It still shifts list
    // positions by one, which the click handler removes.
    listView.addHeaderView(headerView, null, false);
    listView.setAdapter(adapter);

    listView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
      @Override
      public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
        // Converts a list position to an adapter position, e.g. list position 3 with one header is
        // row 2.
        int paymentSelected = position - listView.getHeaderViewsCount();
        if (paymentSelected == creditCardIndex) {
          showOmiseFeeWarning();
        } else if (paymentSelected == paypalIndex) {
          startPaypalActivity();
        } else {
          // Bank rows map into paymentMethods by subtracting bankOffset, e.g. row 3 with
          // bankOffset 2 is method 1.
          paymentSelected -= bankOffset;
          final PaymentMethod method = paymentMethods.get(paymentSelected);
          // A bank payment is charged at once with the method's parameter, then the returned
          // authorize URL opens under request 3002, as card payments do.
          Order.chargeWithInternetBanking(OrderPaymentMethodActivity.this, order.uuid, method.getOmiseParameter(), tag, new Order.ChargeCallback() {
            @Override
            public void onChargeResult(String authorize_uri,ApiError apiError) {
              if (apiError != null) {
                showInfo(apiError.message);
              } else {
                Intent intent = new Intent(OrderPaymentMethodActivity.this,OrderPaymentIBOmiseActivity.class);
                intent.putExtra("order",order);
                intent.putExtra("authorize_url",authorize_uri);
                startActivityForResult(intent, 3002);
              }
            }
          });

        }
      }
    });

    // Started last so that the adapter and the row counters exist when the result arrives.
    loadPaymentMethods();
  }

  /**
   * Request 3000 returns from card entry; 3001 and 3002 return from Paypal and from the authorize
   * page. Only RESULT_OK from those last two completes payment: this screen then reports RESULT_OK
   * to its caller and closes.
   */
  @Override
  protected void onActivityResult(int requestCode, int resultCode, Intent data) {
    if (requestCode == 3000) {//Omise
      // A cancelled card entry only shows a toast and returns before the super call.
      if (resultCode == Activity.RESULT_CANCELED) {
        Toast.makeText(this, R.string.canceled_payment_creditcard, Toast.LENGTH_LONG).show();
        return; //Do nothing, user cancelled payment
      } else if (data != null) {
        Token cardToken = data.getParcelableExtra("CreditCardActivity.tokenObject");
        // The token id string is the value that gets charged.
        String tokenId = data.getStringExtra("CreditCardActivity.token");
        //Submit card token and complete payment flow
        submitCardToken(tokenId);
      }
    } else if (requestCode == 3001 || requestCode == 3002) { //success verify payment
      if (resultCode == Activity.RESULT_OK) {
        setResult(Activity.RESULT_OK);
        finish();
      }
    }
    super.onActivityResult(requestCode, resultCode, data);
  }

  @Override
  public void onCreate(Bundle savedInstanceState) {
    super.onCreate(savedInstanceState);
    setContentView(R.layout.activity_order_payment_method);
    tag = OrderPaymentMethodActivity.class.getSimpleName();

    if (redirectedToSplash) return;

    order = getIntent().getExtras().getParcelable("order");

    setupToolbar();
    setToolbarTitle(getString(R.string.payment_method));
  }

  @Override
  public void refresh(View v) {
    loadPaymentMethods();
  }

  /**
   * Draws the rows. Positions here exclude the header, so they are compared directly with
   * creditCardIndex, paypalIndex and bankOffset.
   */
  private class PaymentMethodAdapter extends BaseAdapter {

    private ImageLoader imageLoader = MyApplication.getInstance().getImageLoader();
    /**
     * Fonts are loaded from assets once per adapter, not once per row.
     */
    private Typeface boldTypeface = Typeface.createFromAsset(getAssets(), "NotoSansThai-Bold.ttf");
    private Typeface regularTypeface = Typeface.createFromAsset(getAssets(), "NotoSansThai-Regular.ttf");

    public class ViewHolder {
      private NetworkImageView logo;
      private TextView name;
      private TextView fee;
    }

    @Override
    public int getCount() {
      return itemCount;
    }

    @Override
    public Object getItem(int position) {
      return null;
    }

    @Override
    public long getItemId(int position) {
      return 0;
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
      ViewHolder holder;
      // A new view gets its holder and fonts once; a recycled view reuses the holder stored in its
      // tag.
      if (convertView == null) {
        convertView = inflater.inflate(R.layout.cell_payment_method, parent, false);
        holder = new ViewHolder();

        holder.logo = (NetworkImageView) convertView.findViewById(R.id.imgMethod);
        holder.name = (TextView) convertView.findViewById(R.id.lblName);
        holder.fee = (TextView) convertView.findViewById(R.id.lblFee);

        holder.name.setTypeface(boldTypeface);
        holder.fee.setTypeface(regularTypeface);

      } else {
        holder = (ViewHolder) convertView.getTag();
      }
      convertView.setTag(holder);

      if (position == creditCardIndex) {
        holder.logo.setDefaultImageResId(R.drawable.icon_omise);
        holder.logo.setImageResource(R.drawable.icon_omise);
        holder.logo.setBackgroundResource(android.R.color.transparent);
        holder.name.setText("Credit card (by Omise)");
        holder.fee.setVisibility(View.VISIBLE);
        // The fee text joins raw double values, so rate 3.5 and constant 10 read "3.5% + 10.0"
        // with the currency right after and no space; the single-part branches put a space before
        // the currency.
        if (MyApplication.getInstance().shopInfo.omiseFeeConstant > 0 && MyApplication.getInstance().shopInfo.omiseFeeRate > 0) {
          holder.fee.setText(getString(R.string.payment_fee) + ": " + MyApplication.getInstance().shopInfo.omiseFeeRate + "% + " + MyApplication.getInstance().shopInfo.omiseFeeConstant + MyApplication.getInstance().shopInfo.currency);
        } else if (MyApplication.getInstance().shopInfo.omiseFeeConstant > 0) {
          holder.fee.setText(getString(R.string.payment_fee) + ": " + MyApplication.getInstance().shopInfo.omiseFeeConstant + " " + MyApplication.getInstance().shopInfo.currency);
        } else if (MyApplication.getInstance().shopInfo.omiseFeeRate > 0) {
          holder.fee.setText(getString(R.string.payment_fee) + ": " + MyApplication.getInstance().shopInfo.omiseFeeRate + "%");
        } else {
          holder.fee.setText(R.string.fee_free);
        }
      } else if (position == paypalIndex) {
        holder.logo.setDefaultImageResId(R.drawable.icon_paypal);
        holder.logo.setImageResource(R.drawable.icon_paypal);
        holder.logo.setBackgroundResource(android.R.color.transparent);
        holder.name.setText("Paypal");
        holder.fee.setVisibility(View.VISIBLE);
        if (MyApplication.getInstance().shopInfo.paypalFeeConstant > 0 && MyApplication.getInstance().shopInfo.paypalFeeRate > 0) {
          holder.fee.setText(getString(R.string.payment_fee) + ": " + MyApplication.getInstance().shopInfo.paypalFeeRate + "% + " + MyApplication.getInstance().shopInfo.paypalFeeConstant + MyApplication.getInstance().shopInfo.currency);
        } else if (MyApplication.getInstance().shopInfo.paypalFeeConstant > 0) {
          holder.fee.setText(getString(R.string.payment_fee) + ": " + MyApplication.getInstance().shopInfo.paypalFeeConstant + " " + MyApplication.getInstance().shopInfo.currency);
        } else if (MyApplication.getInstance().shopInfo.paypalFeeRate > 0) {
          holder.fee.setText(getString(R.string.payment_fee) + ": " + MyApplication.getInstance().shopInfo.paypalFeeRate + "%");
        } else {
          holder.fee.setText(R.string.fee_free);
        }
      } else {
        // Bank rows use a bordered background and load their logo from the method's image URL
        // through the shared Volley image loader.
        int j = position - bankOffset;
        PaymentMethod method = paymentMethods.get(j);
        holder.logo.setDefaultImageResId(android.R.color.transparent);
        holder.logo.setBackgroundResource(R.drawable.bg_border);
        holder.name.setText(method.getName());
        holder.fee.setText(R.string.internet_banking);
        holder.logo.setImageUrl(method.getImage(), imageLoader);
      }

      return convertView;
    }
  }


}
