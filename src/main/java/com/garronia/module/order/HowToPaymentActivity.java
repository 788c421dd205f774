/*
 * Shows payment instructions, fetched as an HTML string by Order.fetchHowToPayment, in a zoomable
 * WebView. The title is the "layout_name" extra when non-empty, otherwise a default string. A
 * button opens the bank account list without the selectable extra, so that list is for display
 * only. A failed fetch either goes home or shows retry, and refresh fetches again.
 */
package com.garronia.module.order;

import android.content.Intent;
import android.graphics.Typeface;
import android.os.Bundle;
import android.view.View;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.widget.Button;

import com.garronia.app30f680c63faeca6a0752efc356bd758bd830e164.R;
import com.garronia.model.ApiError;
import com.garronia.model.Order;
import com.garronia.single_theme.AbstractActivity;

public class HowToPaymentActivity extends AbstractActivity {

    private WebView webView;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_how_to_payment);
        this.tag = HowToPaymentActivity.class.getSimpleName();
        if (this.redirectedToSplash) return;
        setupToolbar();
        // Extras are optional here, and a missing name falls back to the default title.
        if (getIntent() != null && getIntent().getExtras() != null) {
            this.layoutName = getIntent().getExtras().getString("layout_name");
        }
        String title;
        if (this.layoutName != null && !this.layoutName.equals("")) {
            title = this.layoutName;
        } else {
            title = getString(R.string.how_to_payment);
        }
        setToolbarTitle(title);
        loadHowToPayment();
    }

    /**
     * Starts BankListActivity with no "selectable" extra, so its rows cannot be picked and no
     * result comes back.
     */
    public void bankAccountAction(View view) {
        Intent intent = new Intent(this, BankListActivity.class);
        startActivity(intent);
    }

    @Override
    protected void setupToolbar() {
        super.setupToolbar();

        // The web view is looked up here, so loadHowToPayment must run after setupToolbar.
        this.webView = (WebView) findViewById(R.id.webView);
        WebSettings settings = this.webView.getSettings();
        settings.setBuiltInZoomControls(true);
        settings.setSupportZoom(true);
        Typeface font = Typeface.createFromAsset(getAssets(), "NotoSansThai-Regular.ttf");
        Button bankAccountButton = (Button) findViewById(R.id.btnBankAccount);
        bankAccountButton.setTypeface(font);
    }

    private void loadHowToPayment() {
        Order.fetchHowToPayment(this, this.tag, new Order.HowToPaymentCallback() {
            @Override
            public void onHowToPaymentResult(String result, ApiError error) {
                if (error == null) {
                    // The fetched string is rendered as HTML with an empty base URL, decoded as
                    // UTF-8.
                    webView.loadDataWithBaseURL("", result, "text/html", "UTF-8", "");
                } else {
                    if (error.code.equals(app.goHomeErrorCode)) {
                        showMessageAndGoHome(error.message);
                    } else {
                        showRetry(error.message);
                    }
                }
            }
        });
    }

    @Override
    public void refresh(View view) {
        loadHowToPayment();
    }

    @Override
    protected void onResume() {
        super.onResume();
        String analyticsScreenName;
        // Analytics uses the menu name when present, otherwise a fixed screen name.
        if (this.layoutName != null && !this.layoutName.equals("")) {
            analyticsScreenName = "Menu - " + this.layoutName;
        } else {
            analyticsScreenName = "How to payment";
        }
        this.setAnalyticsScreen(analyticsScreenName);
    }
}
