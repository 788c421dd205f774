/*
 * Home screen that always uses the paged container, with a circle indicator, fed by
 * SixItemAltPagerAdapter over the theme's background image. It also shows the shop name and,
 * unless the shop is white-labelled, a badge that opens an external web page. onCreate falls back
 * to SplashActivity on an incomplete theme config, starts Play services registration when
 * possible, then calls setupLayout. Chat broadcasts and each resume refresh the adapter.
 */
package com.garronia.menulayout;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.net.Uri;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.support.v4.content.LocalBroadcastManager;
import android.support.v4.view.ViewPager;
import android.view.View;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import co.graphics.image.util.BitmapLoader;
import co.graphics.image.util.BitmapUtils;
import com.google.android.gms.common.ConnectionResult;
import com.google.android.gms.common.GoogleApiAvailability;
import com.garronia.app.R;
import com.garronia.base.adapter.SixItemAltPagerAdapter;
import com.garronia.gcm.RegistrationIntentService;
import com.garronia.modules.ModuleResolver;
import com.garronia.single_theme.AbstractFragmentActivity;
import com.garronia.single_theme.SplashActivity;
import com.viewpagerindicator.CirclePageIndicator;
import com.viewpagerindicator.PageIndicator;

public class DashboardPortalMenuLayoutActivity extends AbstractFragmentActivity {
    ViewPager pager;
    PageIndicator pageIndicator;
    /**
     * Created in setupLayout; the chat receiver and onResume both refresh it.
     */
    SixItemAltPagerAdapter pagerAdapter;

    String menuKey;

    private BroadcastReceiver tokenReceiver;
    BroadcastReceiver chatReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            // Each chat broadcast asks the adapter to refresh its pages.
            pagerAdapter.refresh();
        }
    };

    /**
     * Returns true only for SUCCESS. A resolvable error shows the Play services dialog with
     * request code 9000, and any other error finishes the activity.
     */
    private boolean checkPlayServices() {
        int resultCode = GoogleApiAvailability.getInstance().isGooglePlayServicesAvailable(this);
        if (resultCode != ConnectionResult.SUCCESS) {
            if (GoogleApiAvailability.getInstance().isUserResolvableError(resultCode))
                GoogleApiAvailability.getInstance().getErrorDialog(this, resultCode, 9000).show();
            else
                finish();

            return false;
        }
        return true;
    }

    @Override
    protected void setupLayout() {
        super.setupLayout();
        ImageView screenImage = (ImageView) findViewById(R.id.screenImageView);
        // The bitmap is stored on the shared app object. The status bar is tinted from it only
        // from Lollipop on, and only when it loaded.
        app.backgroundBitmap = BitmapLoader.loadBitmap(app.storagePath + "/" + app.themeConfig.channel.contentImage);
        if (android.os.Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.LOLLIPOP) {
            if (app.backgroundBitmap != null)
                getWindow().setStatusBarColor(BitmapUtils.darkenColor(BitmapUtils.getDominantColor(app.backgroundBitmap), 0.3f));
        }
        screenImage.setImageBitmap(app.backgroundBitmap);

        // Points the inherited overlayLayout at this layout's network-failure view.
        overlayLayout = (LinearLayout) findViewById(R.id.networkFailedLayout);

        // Unlike the other dashboard layouts, this one has no single-page variant, so the paged
        // container and indicator are used whatever the option count.
        pager = (ViewPager) findViewById(R.id.pager);
        pageIndicator = (CirclePageIndicator) findViewById(R.id.indicator);

        pagerAdapter = new SixItemAltPagerAdapter(getSupportFragmentManager(), this);
        pager.setAdapter(pagerAdapter);

        // The indicator is wired to the pager only when the layout provides it, and it starts on
        // the first page.
        if (pageIndicator != null) {
            pageIndicator.setViewPager(pager);
            pageIndicator.setCurrentItem(0);
        }

        TextView lblShopName = (TextView) findViewById(R.id.lblShopName);
        // Shows the name from the shop info loaded into the shared app object.
        lblShopName.setText(app.shopInfo.name);

        ImageView viewWhiteLabel = (ImageView) findViewById(R.id.viewWhiteLabel);
        // A value of 1 hides the badge; any other value shows it and makes it open an external
        // page in a browser.
        if (app.shopInfo.isWhiteLabel == 1) {
            viewWhiteLabel.setVisibility(View.GONE);
        } else {
            viewWhiteLabel.setVisibility(View.VISIBLE);
            viewWhiteLabel.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    Intent myIntent = new Intent(Intent.ACTION_VIEW, Uri.parse("http://www.appbuilder.example"));
                    startActivity(myIntent);
                }
            });
        }
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_menulayout_dashboard_portal);

        menuKey = app.gcmSenderId;

        // setupLayout reads the theme config and channel, so if either is missing, or the option
        // list is, the user is sent to SplashActivity.
        if (app.themeConfig == null || app.themeConfig.channel == null || app.themeConfig.primaryOptions == null) {
            startActivity(new Intent(this, SplashActivity.class));
            finish();
        } else {
            ModuleResolver.init(this);

            tokenReceiver = new BroadcastReceiver() {
                @Override
                public void onReceive(Context context, Intent intent) {
                    SharedPreferences sharedPreferences = PreferenceManager.getDefaultSharedPreferences(context);
                    boolean sentToken = sharedPreferences.getBoolean("sentTokenToServer", false);
                }
            };

            // The registration service is started only when Play services are usable.
            if (checkPlayServices()) {
                Intent intent = new Intent(this, RegistrationIntentService.class);
                startService(intent);
            }

            if (app.themeConfig == null || app.themeConfig.channel == null) {
                Intent intent = new Intent(this, SplashActivity.class);
                if (android.os.Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.HONEYCOMB)
                    intent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TASK + Intent.FLAG_ACTIVITY_CLEAR_TOP + Intent.FLAG_ACTIVITY_NEW_TASK);
                else
                    intent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP + Intent.FLAG_ACTIVITY_NEW_TASK);
                startActivity(intent);
            }

            setupLayout();
        }
    }

    @Override
    protected void onPause() {
        // Unregisters both receivers that onResume registers.
        LocalBroadcastManager.getInstance(this).unregisterReceiver(tokenReceiver);
        this.unregisterReceiver(chatReceiver);
        super.onPause();
    }

    @Override
    protected void onResume() {
        super.onResume();
        LocalBroadcastManager.getInstance(this).registerReceiver(tokenReceiver, new IntentFilter("registrationComplete"));
        this.registerReceiver(chatReceiver, new IntentFilter("chat_broadcast_receiver"));

        // Skipped while setupLayout has not created the adapter.
        if (pagerAdapter != null)
            pagerAdapter.refresh();

        trackScreen("Homepage");
    }
}
