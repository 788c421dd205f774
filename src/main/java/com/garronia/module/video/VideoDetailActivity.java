/*
 * Shows one video's title, description and thumbnail, and starts the YouTube player for it.
 * onCreate calls setupToolbar, which finds the views, sizes the video frame and shows either the
 * web view or the text view depending on app.htmlDetailEnabled. onCreate then reads the video from
 * the intent and calls showDetail to fill those views. viewVideoAction hands the video's
 * youtubeKey to YoutubePlayerActivity.
 */
package com.garronia.module.video;

import android.content.Intent;
import android.graphics.Color;
import android.graphics.Point;
import android.os.Build;
import android.os.Bundle;
import android.util.DisplayMetrics;
import android.view.Display;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebSettings;
import android.widget.ScrollView;
import android.widget.TextView;

import co.app.common.util.ScreenUtils;

import com.android.volley.toolbox.ImageLoader;
import com.android.volley.toolbox.NetworkImageView;
import com.garronia.app30f680c63faeca6a0752efc356bd758bd830e164.R;
import com.garronia.application.MyApplication;
import com.garronia.model.RadioBanner;
import com.garronia.model.Video;
import com.garronia.single_theme.AbstractActivity;
import com.garronia.single_theme.YoutubePlayerActivity;
import com.garronia.view.ContentWebView;

public class VideoDetailActivity extends AbstractActivity {
    private TextView titleView;
    private TextView descriptionView;

    private ScrollView scrollView;
    private NetworkImageView thumbnail;

    private ContentWebView webView;

    private View container;

    private Video video;

    private void showDetail() {
        // Without a video nothing is filled, and the scroll view is not made visible here.
        if (video == null) {
            return;
        }

        scrollView.setVisibility(View.VISIBLE);
        titleView.setText(video.name);

        // With app.htmlDetailEnabled the details are rendered as HTML in the web view, otherwise as plain
        // text; setupToolbar shows the matching view under the same flag.
        if (app.htmlDetailEnabled) {
            WebSettings webSettings = webView.getSettings();
            DisplayMetrics metrics = getResources().getDisplayMetrics();

            Display display = getWindowManager().getDefaultDisplay();
            int deviceWidth;

            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB_MR2) {
                Point size = new Point();
                display.getSize(size);
                deviceWidth = size.x;
            } else {
                deviceWidth = display.getWidth();
            }

            // The details are wrapped in a page whose CSS loads the two Noto Sans Thai fonts by
            // file name.
            String html = "<html> <head> <style ='text/css'> @font-face { font-family: 'CustomFont'; font-weight: normal; font-style: normal; src: url('NotoSansThai-Regular.ttf' ); } @font-face { font-family: 'CustomFont'; font-weight: bold; font-style: normal; src: url('NotoSansThai-Bold.ttf' ); } body {background: white; margin: 0px; font-family: CustomFont; padding-top: 10px; line-height: 1.2em; font-size: 1.05em} a, a:hover, a:active { color: #1E90FF; text-decoration: underline;} </style></head><body>" + video.detail + "</body></html>";
            // The asset base URL makes the font file names in the CSS resolve inside the app's
            // assets folder.
            webView.loadDataWithBaseURL("file:///android_asset/", html, "text/html", "utf-8", null);
        } else {
            descriptionView.setText(video.detail);
        }

        // Without an image the thumbnail keeps whatever the layout gives it.
        if (video.image != null) {
            ImageLoader imageLoader = MyApplication.getInstance().getImageLoader();
            thumbnail.setImageUrl(video.image.largeUrl, imageLoader);
        }
    }

    @Override
    protected void setupToolbar() {
        super.setupToolbar();

        container = findViewById(R.id.viewContainer);

        webView = (ContentWebView) findViewById(R.id.webViewDetail);
        webView.setBackgroundColor(Color.TRANSPARENT);

        if (Build.VERSION.SDK_INT >= 11) {
            webView.setLayerType(View.LAYER_TYPE_NONE, null);
        }

        findViewById(R.id.viewContainer).setBackgroundColor(Color.BLACK);

        titleView = (TextView) findViewById(R.id.lblName);
        descriptionView = (TextView) findViewById(R.id.lblDescription);

        scrollView = (ScrollView) findViewById(R.id.scrollView);
        thumbnail = (NetworkImageView) findViewById(R.id.imgVideo);

        int width = ScreenUtils.getScreenWidth(VideoDetailActivity.this);
        ViewGroup.LayoutParams frame = container.getLayoutParams();
        // Gives the frame a height close to 16:9 of the screen width; for a 1080 px wide screen,
        // 1080 / 1.777778 gives 607 px.
        frame.height = (int) (width / 1.777778f);
        container.setLayoutParams(frame);

        titleView.setTextColor(app.primaryTextColor);
        descriptionView.setTextColor(app.secondaryTextColor);

        if (app.htmlDetailEnabled) {
            webView.setVisibility(View.VISIBLE);
            descriptionView.setVisibility(View.GONE);
        } else {
            webView.setVisibility(View.GONE);
            descriptionView.setVisibility(View.VISIBLE);
        }
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_video_detail);
        tag = VideoDetailActivity.class.getSimpleName();

        if (redirectedToSplash) {
            return;
        }

        // Must run before showDetail, which uses the views found here.
        setupToolbar();
        setToolbarTitle(getString(R.string.video_detail));

        Bundle extras = getIntent().getExtras();
        if (extras != null && extras.containsKey("video")) {
            video = extras.getParcelable("video");

            if (video != null) {
                // A RadioBanner holding the video's image and name is stored as the web view's
                // tag, for code that reads it from there.
                RadioBanner radioBanner = new RadioBanner();
                radioBanner.image = video.image;
                radioBanner.title = video.name;
                webView.setTag(radioBanner);
            }

            showDetail();
        }
    }

    @Override
    protected void onResume() {
        super.onResume();

        if (video != null) {
            setAnalyticsScreen("Video Detail - " + video.name);
        }
    }

    /**
     * Takes a View so it fits the click-handler signature. It reads video without a check, so it
     * expects a video to have come in with the intent.
     */
    public void viewVideoAction(View view) {
        logFirebaseEvent("ui_action", "view_youtube_vdo", video.name);

        Intent intent = new Intent(this, YoutubePlayerActivity.class);
        intent.putExtra("videoID", video.youtubeKey);
        startActivity(intent);
    }
}
