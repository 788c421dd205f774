/*
 * Shows one live stream's cover, title and description, and lets the user play it or open its
 * schedule image. onCreate reads layout_code and layout_name from the intent extras and stops if
 * the base class redirected to the splash screen; otherwise setupToolbar binds and styles the
 * views and refresh starts the fetch. The fetch callback stores the stream in detail, which the
 * play and schedule actions read. It fills either a web view with HTML or a plain text view,
 * depending on app.htmlDetailEnabled. Errors either send the user home or offer a retry, chosen by
 * the error code.
 */
package com.garronia.module.livestream;

import android.annotation.SuppressLint;
import android.content.ActivityNotFoundException;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Color;
import android.graphics.Point;
import android.graphics.Typeface;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.util.DisplayMetrics;
import android.view.Display;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebSettings;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.TextView;

import co.app.common.util.ScreenUtils;

import com.android.volley.toolbox.ImageLoader;
import com.android.volley.toolbox.NetworkImageView;
import com.garronia.app.R;
import com.garronia.application.MyApplication;
import com.garronia.model.ApiError;
import com.garronia.model.LiveStream;
import com.garronia.model.RadioBanner;
import com.garronia.single_theme.AbstractActivity;
import com.garronia.single_theme.ImageZoomActivity;
import com.garronia.view.ContentWebView;

public class LiveStream01Activity extends AbstractActivity {
    /**
     * Null until a fetch succeeds with a stream; the play and schedule actions both check it
     * before use.
     */
    private LiveStream detail;

    private NetworkImageView coverImage;
    private TextView nameLabel;
    private TextView nameValue;
    private TextView descLabel;
    private TextView descValue;

    private ProgressBar progressBar;

    /**
     * Used in place of descValue when app.htmlDetailEnabled is set, so detail text is rendered as HTML
     * rather than plain text.
     */
    private ContentWebView webView;

    // true hides the content while loading, false shows it
    private void setContentVisible(boolean visible) {
        if (visible) {
            nameLabel.setVisibility(View.INVISIBLE);
            nameValue.setVisibility(View.INVISIBLE);
            descLabel.setVisibility(View.GONE);
            descValue.setVisibility(View.INVISIBLE);
            webView.setVisibility(View.GONE);
        } else {
            nameLabel.setVisibility(View.VISIBLE);
            nameValue.setVisibility(View.VISIBLE);
            descLabel.setVisibility(View.GONE);
            // Only one of descValue and webView is shown, chosen by app.htmlDetailEnabled, matching how
            // loadLiveStream fills them.
            if (app.htmlDetailEnabled) {
                descValue.setVisibility(View.GONE);
                webView.setVisibility(View.VISIBLE);
            } else {
                descValue.setVisibility(View.VISIBLE);
                webView.setVisibility(View.GONE);
            }
        }
    }

    private void loadLiveStream() {
        LiveStream.fetchLiveStream(this, tag, new LiveStream.LiveStreamCallback() {
            @Override
            public void onResult(LiveStream liveStream, ApiError error) {
                if (error == null) {
                    // A null stream without an error still hides the footer below, but leaves
                    // detail null and the content in its hidden state.
                    detail = liveStream;

                    if (detail != null) {
                        RadioBanner banner = new RadioBanner();
                        banner.image = detail.cover;
                        banner.title = detail.title;

                        webView.setTag(banner);
                    }

                    // Hides the network-failed layout that setupToolbar stored in footerLayout,
                    // once any response without an error arrives.
                    hideFooter();

                    if (detail != null) {
                        // The cover uses its original-size URL; a stream without a cover gets the
                        // bundled placeholder drawable instead.
                        if (detail.cover != null) {
                            ImageLoader imageLoader = MyApplication.getInstance().getImageLoader();
                            coverImage.setImageUrl(detail.cover.originalUrl, imageLoader);
                        } else {
                            coverImage.setImageResource(R.drawable.noimage_3column);
                        }

                        nameValue.setText(detail.title);

                        if (app.htmlDetailEnabled) {
                            WebSettings webSettings = webView.getSettings();
                            DisplayMetrics metrics = getResources().getDisplayMetrics();

                            Display display = getWindowManager().getDefaultDisplay();
                            int screenWidth = 0;
                            if (Build.VERSION.SDK_INT >= 13) {
                                Point screensize = new Point();
                                display.getSize(screensize);

                                screenWidth = screensize.x;
                            } else {
                                screenWidth = display.getWidth();
                            }

                            // Both font faces share the family CustomFont, so plain text uses the
                            // regular file and bold text the bold one; their relative URLs resolve
                            // against the asset base URL passed to loadDataWithBaseURL.
                            String cssTag = "<html> <head> <style ='text/css'> "
                                    + "@font-face { "
                                    + "font-family: 'CustomFont'; "
                                    + "font-weight: normal; "
                                    + "font-style: normal; "
                                    + "src: url('NotoSansThai-Regular.ttf' ); } "
                                    + "@font-face { "
                                    + "font-family: 'CustomFont'; "
                                    + "font-weight: bold; "
                                    + "font-style: normal; "
                                    + "src: url('NotoSansThai-Bold.ttf' ); } "
                                    + "body {background: white; margin: 0px; font-family: CustomFont; padding-top: 10px; line-height: 1.2em;} "
                                    + "a, a:hover, a:active { color: #1E90FF; text-decoration: underline;} "
                                    + "</style></head>"
                                    + "<body>";
                            // The stream's detail string is inserted as markup between this header
                            // and the closing body and html tags.
                            String html = cssTag + detail.detail + "</body></html>";

                            webView.loadDataWithBaseURL("file:///android_asset/", html, "text/html", "utf-8", null);
                        }else {
                            descValue.setText(detail.detail);
                        }

                        // Passing false reveals the labels and the detail view picked by
                        // app.htmlDetailEnabled, only after they have been filled.
                        setContentVisible(false);
                    }
                } else {
                    // Only the error code configured as app.goHomeErrorCode leads home with the
                    // message; every other error shows a retry prompt with it.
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
    @SuppressLint("NewApi")
    protected void setupToolbar() {
        super.setupToolbar();
        // The base class's footerLayout must point at the network-failed layout for hideFooter in
        // the fetch callback to hide it.
        footerLayout = (LinearLayout) findViewById(R.id.networkFailedLayout);
        setToolbarTitle(layoutName);

        webView = (ContentWebView) findViewById(R.id.webViewDetail);
        webView.setBackgroundColor(Color.TRANSPARENT);
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB) {
            webView.setLayerType(View.LAYER_TYPE_NONE, null);
        }

        coverImage = (NetworkImageView) findViewById(R.id.imageCover);
        nameLabel = (TextView) findViewById(R.id.lblNameLabel);
        nameValue = (TextView) findViewById(R.id.lblNameValue);
        descLabel = (TextView) findViewById(R.id.lblDescLabel);
        descValue = (TextView) findViewById(R.id.lblDescValue);

        progressBar = (ProgressBar) findViewById(R.id.progressBar);
        // The progress bar starts hidden and nothing in this class shows it again.
        progressBar.setVisibility(View.GONE);

        // Labels take the app's primary text colour and values take its secondary one.
        nameLabel.setTextColor(app.primaryTextColor);
        nameValue.setTextColor(app.secondaryTextColor);
        descLabel.setTextColor(app.primaryTextColor);
        descValue.setTextColor(app.secondaryTextColor);

        // The same bold asset font is applied to all four text views and both buttons.
        Typeface typeface = Typeface.createFromAsset(getAssets(), "NotoSansThai-Bold.ttf");

        nameLabel.setTypeface(typeface);
        nameValue.setTypeface(typeface);
        descLabel.setTypeface(typeface);
        descValue.setTypeface(typeface);

        Button playButton = (Button) findViewById(R.id.btnPlay);
        playButton.setTypeface(typeface);

        Button scheduleButton = (Button) findViewById(R.id.btnSchedule);
        scheduleButton.setTypeface(typeface);

        // Starts hidden; the block below then shows whichever of webView/descValue matches
        // app.htmlDetailEnabled, before any data arrives.
        setContentVisible(true);

        if (app.htmlDetailEnabled) {
            webView.setVisibility(View.VISIBLE);
            descValue.setVisibility(View.GONE);
        } else {
            webView.setVisibility(View.GONE);
            descValue.setVisibility(View.VISIBLE);
        }

        View imageLayout = findViewById(R.id.viewImageLayout);
        float defaultGap = getResources().getDimension(R.dimen.margin_gap);
        int screenWidth = ScreenUtils.getScreenWidth(this);
        ViewGroup.LayoutParams layoutParams = imageLayout.getLayoutParams();
        // Height keeps a 3:2 ratio over the width left after one margin gap on each side; for
        // example, a 1080-pixel screen with a 16-pixel gap gives (1080 - 32) / 1.5 = 698 after
        // truncation.
        layoutParams.height = (int) ((screenWidth - (defaultGap * 2)) / 1.5f);
        imageLayout.setLayoutParams(layoutParams);
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_livestream);

        // Identifies this screen's requests; loadLiveStream passes it to fetchLiveStream.
        tag = LiveStream01Activity.class.getSimpleName();

        // The launching intent must carry extras; layoutName later serves as the toolbar title and
        // in the analytics screen name.
        layoutCode = getIntent().getExtras().getString("layout_code");
        layoutName = getIntent().getExtras().getString("layout_name");

        // After a splash redirect the views are never bound and no fetch starts.
        if (redirectedToSplash) {
            return;
        }

        setupToolbar();
        refresh(null);
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
    }

    @Override
    protected void onResume() {
        super.onResume();

        setAnalyticsScreen("Menu - " + layoutName);
    }

    /**
     * Has the public void (View) signature that a layout's onClick attribute calls. Opens the
     * schedule image in ImageZoomActivity, passing its original-size URL as the image_url extra.
     */
    public void openScheduleAction(View view) {
        // detail is only set after a successful fetch; tapping before then shows the not-found message.
        if (detail == null || detail.schedule == null) {
            showInfo(getString(R.string.schedule_image_not_found));
            return;
        }

        logFirebaseEvent("ui_action", "open_schedule_livestream", detail.title);

        Intent intent = new Intent(LiveStream01Activity.this, ImageZoomActivity.class);
        if (detail.schedule != null) {
            intent.putExtra("image_url", detail.schedule.originalUrl);
        }
        startActivity(intent);
    }

    /**
     * Does nothing until a stream has loaded, so early taps are ignored.
     */
    public void openStreamAction(View view) {
        if (detail == null) {
            return;
        }
        try {
            logFirebaseEvent("ui_action", "play_livestream", detail.title);

            Intent i = null;
            // The RTSP address wins when it is non-null and non-empty; with rtsp set to "" the
            // stream's link is opened instead.
            if (detail.rtsp != null && !detail.rtsp.equals("")) {
                i = new Intent(Intent.ACTION_VIEW, Uri.parse(detail.rtsp));
            } else {
                i = new Intent(Intent.ACTION_VIEW, Uri.parse(detail.link));
            }
            startActivity(i);
        } catch (ActivityNotFoundException e) {
            showAlertDialog(getString(R.string.livestream_not_support), getString(R.string.livestream_app), new DialogInterface.OnClickListener() {
                @Override
                public void onClick(DialogInterface dialog, int which) {
                    Intent intent = new Intent(Intent.ACTION_VIEW, Uri.parse("market://search?q=pname:org.rtspplr.app"));
                    startActivity(intent);
                }
            });
        }
    }

    @Override
    public void refresh(View view) {
        loadLiveStream();
    }
}
