/*
 * Home screen that lays the primary options out through a ThreeItemPagerAdapter in a ViewPager,
 * over the theme's background image. It picks a single-page container or a paged one with a circle
 * indicator depending on the option count. onCreate falls back to SplashActivity on an incomplete
 * theme config, starts Play services registration when possible, then calls setupLayout. Chat
 * broadcasts and each resume refresh the adapter.
 */
package com.garronia.menulayout;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.support.v4.content.LocalBroadcastManager;
import android.support.v4.view.ViewPager;
import android.view.View;
import android.widget.ImageView;
import android.widget.LinearLayout;

import co.graphics.image.util.BitmapLoader;
import co.graphics.image.util.BitmapUtils;
import com.google.android.gms.common.ConnectionResult;
import com.google.android.gms.common.GoogleApiAvailability;
import com.garronia.app.R;
import com.garronia.base.adapter.ThreeItemPagerAdapter;
import com.garronia.gcm.RegistrationIntentService;
import com.garronia.modules.ModuleResolver;
import com.garronia.single_theme.AbstractFragmentActivity;
import com.garronia.single_theme.SplashActivity;
import com.viewpagerindicator.CirclePageIndicator;
import com.viewpagerindicator.PageIndicator;

public class DashboardSingleLineMenuLayoutActivity extends AbstractFragmentActivity {
    ViewPager pager;
    PageIndicator pageIndicator;
    /**
     * Created in setupLayout; the chat receiver and onResume both refresh it.
     */
    ThreeItemPagerAdapter pagerAdapter;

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
    private boolean checkPlayServices()
    {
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

        // The single-page view is chosen up to three tabs, the page size of this three-item
        // adapter.
        if (app.themeConfig.primaryOptions == null || app.themeConfig.primaryOptions.size() <= 3) {
            findViewById(R.id.viewForSinglePage).setVisibility(View.VISIBLE);
            findViewById(R.id.viewForMultiplePage).setVisibility(View.GONE);
            pager = (ViewPager) findViewById(R.id.pagerSingle);
        } else {
            findViewById(R.id.viewForSinglePage).setVisibility(View.GONE);
            findViewById(R.id.viewForMultiplePage).setVisibility(View.VISIBLE);
            // For example, four options take this branch and get the paged view with an indicator.
            pager = (ViewPager) findViewById(R.id.pager);
            pageIndicator = (CirclePageIndicator) findViewById(R.id.indicator);
        }

        pagerAdapter = new ThreeItemPagerAdapter(getSupportFragmentManager(), this);
        pager.setAdapter(pagerAdapter);

        // pageIndicator is set only in the multi-page branch, so the single-page view gets no
        // indicator setup.
        if (pageIndicator != null) {
            pageIndicator.setViewPager(pager);
            pageIndicator.setCurrentItem(0);
        }
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_menulayout_dashboard_single_line);


        menuKey = app.gcmSenderId;

        // setupLayout reads the theme config, channel and option list, so if any is missing the
        // user is sent to SplashActivity instead.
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

            setupLayout();
        }
    }

    @Override
    protected void onPause() {
        // Unregisters both receivers that onResume registers, keeping each pause and resume
        // balanced.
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
