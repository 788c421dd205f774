/*
 * Shows a Paypal checkout page in a WebView for the order passed in the "order" extra. onCreate
 * computes the order total and the Paypal fee. setupToolbar then posts a form to the Paypal
 * payment URL with the amount, the shop account, the order uuid and the server callback URLs. Page
 * navigation is watched: an about:blank URL reports RESULT_OK and closes, while a URL containing
 * "hermes/undefined" closes without a result, so the caller gets RESULT_CANCELED.
 */
package com.garronia.module.order;

import android.annotation.TargetApi;
import android.app.Activity;
import android.net.Uri;
import android.os.Bundle;
import android.view.View;
import android.webkit.WebChromeClient;
import android.webkit.WebResourceRequest;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.ProgressBar;

import com.garronia.app30f680c63faeca6a0752efc356bd758bd830e164.R;
import com.garronia.application.MyApplication;
import com.garronia.model.Order;
import com.garronia.single_theme.AbstractActivity;

import java.io.UnsupportedEncodingException;
import java.math.BigDecimal;
import java.math.RoundingMode;
import java.net.URLEncoder;
import java.util.Currency;

public class OrderPaypalPaymentActivity extends AbstractActivity {
  private WebView webView;
  private Order order;
  private double total;
  /**
   * Fee added on top of the total: the total times the rate percent, plus the fixed part.
   */
  private double paypalFee;
  private ProgressBar progressBar;

  @Override
  protected void setupToolbar() {
    super.setupToolbar();

    progressBar = (ProgressBar) findViewById(R.id.progressWebview);
    webView = (WebView) findViewById(R.id.webView);
    webView.getSettings().setJavaScriptEnabled(true);
    webView.getSettings().setAllowContentAccess(true);
    webView.setWebChromeClient(new WebChromeClient() {
      @Override
      public void onProgressChanged(WebView view, int progress) {
        // The progress bar is hidden once the page reports full progress.
        progressBar.setProgress(progress);
        if(progress >= 100) progressBar.setVisibility(View.GONE);
        super.onProgressChanged(view, progress);
      }
    });
    webView.setWebViewClient(new WebViewClient() {
      // Used from Lollipop on. Returning false lets the WebView load every URL itself, even when
      // finish has been requested.
      @TargetApi(android.os.Build.VERSION_CODES.LOLLIPOP)
      @Override
      public boolean shouldOverrideUrlLoading(WebView view, WebResourceRequest request) {
        Uri uri = request.getUrl();
        if(uri.toString().contains("about:blank")) {
          setResult(Activity.RESULT_OK);
          finish();
        }
        if(uri.toString().equals("https://www.paypal.com/webapps/hermes/undefined")||
            uri.toString().contains("hermes/undefined")) {
          finish();

        }
        return false;
      }

      // Callback for older API levels; here the success check needs the longer about:blank marker,
      // while the cancel check is the same.
      @Override
      public boolean shouldOverrideUrlLoading(WebView view, String url) {
        if(url.toString().contains("about:blank:garronia")) {
          setResult(Activity.RESULT_OK);
          finish();
        }
        if(url.toString().equals("https://www.paypal.com/webapps/hermes/undefined") ||
            url.toString().contains("hermes/undefined")) {
          finish();

        }
        return false;
      }
    });
    try {
      // Form values are URL-encoded because the body is sent as form data; the uuid and currency
      // code are inserted as they are.
      String orderTitle = URLEncoder.encode(String.format("%s %06d",getString(R.string.order_number_abbr),order.orderNumber),"UTF-8");
      String businessId  = URLEncoder.encode(MyApplication.getInstance().shopInfo.paypalEmail,"UTF-8");
      String callbackSuccess = URLEncoder.encode(MyApplication.getInstance().apiHostnamePaymentVerify +"/paypal/success/"+ MyApplication.getInstance().apiKey ,"UTF-8");
      String callbackProcess = URLEncoder.encode(MyApplication.getInstance().apiHostnamePaymentVerify +"/paypal/order/"+ MyApplication.getInstance().apiKey ,"UTF-8");
      // The amount is rounded half up to the currency's minor digits, e.g. 110 + 9.4 gives 119.40
      // for a two-digit currency and 119 for a zero-digit one. Math.max covers the -1 that
      // Currency returns for pseudo-currencies.
      String postData = "rm=2&cmd=_ext-enter&redirect_cmd=_xclick" +
          "&item_name="+orderTitle+
          "&custom="+order.uuid +
          "&tax_rate=0&currency_code="+MyApplication.getInstance().shopInfo.currencyCode +
          "&amount="+BigDecimal.valueOf(total+paypalFee).setScale(Math.max(0, Currency.getInstance(MyApplication.getInstance().shopInfo.currencyCode).getDefaultFractionDigits()), RoundingMode.HALF_UP).toPlainString() +
          "&business="+ businessId +
          "&return=" + callbackSuccess +
          "&notify_url="+ callbackProcess;
      // postUrl sends the bytes as a POST body, so the form is submitted rather than put in the
      // query string.
      webView.postUrl(getString(R.string.paypal_payment_url),postData.getBytes());
    } catch (UnsupportedEncodingException e) {
      // When this fails, only a stack trace is printed and nothing is posted, so the WebView stays
      // empty.
      e.printStackTrace();
    } catch (Exception e) {
      e.printStackTrace();
    }

  }

  @Override
  protected void onCreate(Bundle savedInstanceState) {
    super.onCreate(savedInstanceState);
    setContentView(R.layout.activity_order_paypal_payment);
    tag = OrderPaypalPaymentActivity.class.getSimpleName();

    if (redirectedToSplash) return;

    order = getIntent().getExtras().getParcelable("order");

    // Same total as on the payment method screen, e.g. 100 + 20 - 10 = 110.
    total = order.totalPrice + order.shippingCost - order.discount;
    // For example, rate 4 and constant 5 give 110 * 0.04 + 5 = 9.4.
    paypalFee = (total * (MyApplication.getInstance().shopInfo.paypalFeeRate/100.0)) + MyApplication.getInstance().shopInfo.paypalFeeConstant;

    // Runs after the total and fee are set, because setupToolbar builds the posted amount from
    // them.
    setupToolbar();
    setToolbarTitle(getString(R.string.pay_with_paypal));
  }
}
