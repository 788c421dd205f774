/*
 * Loads a payment authorization URL, passed in the launching Intent, into a WebView with a
 * progress bar that hides once loading reaches 100. onCreate reads the order and the URL from the
 * extras, computes the order total and a fee from the shop settings, then calls setupToolbar,
 * which configures the WebView and starts the load. Navigation to any URL containing "about:blank"
 * finishes the activity with RESULT_OK, and every other URL is loaded by the WebView itself.
 */
package com.garronia.module.order;

import android.annotation.TargetApi;
import android.os.Build;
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

public class OrderPaymentIBOmiseActivity extends AbstractActivity {
    private Order order;
    private WebView webView;
    private ProgressBar progressBar;
    private String authorizeUrl;
    private double totalAmount, surcharge;

    @Override
    protected void setupToolbar() {
        super.setupToolbar();

        progressBar = (ProgressBar) findViewById(R.id.progressWebview);
        webView = (WebView) findViewById(R.id.webView);

        // JavaScript is switched on for every page this WebView loads, including pages reached by
        // later redirects.
        webView.getSettings().setJavaScriptEnabled(true);
        webView.getSettings().setAllowContentAccess(true);
        webView.setWebChromeClient(new WebChromeClient() {
            @Override
            public void onProgressChanged(WebView view, int newProgress) {
                progressBar.setProgress(newProgress);
                if (newProgress >= 100) {
                    progressBar.setVisibility(View.GONE);
                }
                super.onProgressChanged(view, newProgress);
            }
        });
        webView.setWebViewClient(new WebViewClient() {

            @TargetApi(Build.VERSION_CODES.LOLLIPOP)
            @Override
            public boolean shouldOverrideUrlLoading(WebView view, WebResourceRequest request) {
                String url = request.getUrl().toString();
                // Matching is a substring test, so any URL containing this text closes the screen;
                // finish only schedules the close, and the method still returns false below.
                if (url.contains("about:blank")) {
                    setResult(RESULT_OK);
                    finish();
                }

                setResult(RESULT_OK);
                // Returning false lets the WebView load the URL itself rather than handing it to
                // another app.
                return false;
            }

            @SuppressWarnings("deprecation")
            @Override
            public boolean shouldOverrideUrlLoading(WebView view, String url) {

                if (url.contains("about:blank")) {
                    setResult(RESULT_OK);
                    finish();
                }

                setResult(RESULT_OK);
                return false;
            }

        });

        // If loading throws, the error is only printed and the screen stays on an empty WebView.
        try {
            webView.loadUrl(authorizeUrl);
        } catch (Exception ex) {
            ex.printStackTrace();
        }
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_order_paypal_payment);

        tag = OrderPaymentIBOmiseActivity.class.getSimpleName();

        if (redirectedToSplash) return;

        // The extras must exist and contain an "order" parcelable; a missing "authorize_url" falls
        // back to an empty string.
        Bundle bundle = getIntent().getExtras();
        order = bundle.getParcelable("order");
        authorizeUrl = bundle.getString("authorize_url", "");

        // For example, a total of 1000 + 50 - 100 = 950 with a fee rate of 3.5 and a fixed fee of
        // 10 gives 950 × 0.035 + 10 = 43.25.
        totalAmount = order.totalPrice + order.shippingCost - order.discount;
        // percentage fee on the total plus a fixed fee
        surcharge = (totalAmount * (MyApplication.getInstance().shopInfo.omiseFeeRate/100.0)) + MyApplication.getInstance().shopInfo.omiseFeeConstant;

        // Runs only after authorizeUrl is read, because setupToolbar starts loading that URL.
        setupToolbar();

        // Set here as well, so the activity reports RESULT_OK whenever it finishes after setup,
        // including when the user backs out.
        setResult(RESULT_OK);

        setToolbarTitle(getString(R.string.payment));
    }
}
