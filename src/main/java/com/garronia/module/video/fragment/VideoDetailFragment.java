/*
 * Shows one video's title, description and thumbnail as a page of the detail pager, and opens the
 * YouTube player when the video frame is tapped. onCreateView inflates the layout and reads the
 * video from the arguments. It then calls applyTiledBackground, which here also finds and styles
 * the views, and finally bindVideo fills them. The video is also saved to and restored from the
 * instance state under "Detail01Fragment:DATA".
 */
package com.garronia.module.video.fragment;

import android.content.Intent;
import android.graphics.Color;
import android.graphics.Point;
import android.os.Build;
import android.os.Bundle;
import android.util.DisplayMetrics;
import android.view.Display;
import android.view.LayoutInflater;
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
import com.garronia.base.BaseFragment;
import com.garronia.model.Video;
import com.garronia.single_theme.YoutubePlayerActivity;
import com.garronia.view.ContentWebView;

public class VideoDetailFragment extends BaseFragment {
    protected String TAG = VideoDetailFragment.class.getSimpleName();

    private Video video;

    private TextView titleView;
    private TextView descriptionView;

    private ScrollView scrollView;
    private NetworkImageView thumbnail;

    private ContentWebView webView;

    private View container;

    /**
     * Logs the tap and starts the YouTube player with the video's youtubeKey; applyTiledBackground
     * attaches this listener to the video frame.
     */
    private View.OnClickListener clickListener = new View.OnClickListener() {
        @Override
        public void onClick(View v) {
            logEvent("ui_action", "view_youtube_vdo", video.name);

            Intent intent = new Intent(getActivity(), YoutubePlayerActivity.class);
            intent.putExtra("videoID", video.youtubeKey);
            startActivity(intent);
        }
    };

    private void bindVideo() {
        // Without a video nothing is bound, and the scroll view is not made visible.
        if (video == null) {
            return;
        }

        scrollView.setVisibility(View.VISIBLE);
        titleView.setText(video.name);

        if (app.htmlDetailEnabled) {
            WebSettings webSettings = webView.getSettings();
            DisplayMetrics metrics = getResources().getDisplayMetrics();

            Display display = getActivity().getWindowManager().getDefaultDisplay();
            int deviceWidth;

            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB_MR2) {
                Point size = new Point();
                display.getSize(size);
                deviceWidth = size.x;
            } else {
                deviceWidth = display.getWidth();
            }

            // The details are placed in a page styled with the Noto Sans Thai fonts.
            String html = "<html> <head> <style ='text/css'> @font-face { font-family: 'CustomFont'; font-weight: normal; font-style: normal; src: url('NotoSansThai-Regular.ttf' ); } @font-face { font-family: 'CustomFont'; font-weight: bold; font-style: normal; src: url('NotoSansThai-Bold.ttf' ); } body {background: white; margin: 0px; font-family: CustomFont; padding-top: 10px; line-height: 1.2em; font-size: 1.05em} a, a:hover, a:active { color: #1E90FF; text-decoration: underline;} </style></head><body>" + video.detail + "</body></html>";

            // The asset base URL lets the font file names in the CSS resolve inside the app's
            // assets folder.
            webView.loadDataWithBaseURL("file:///android_asset/", html, "text/html", "utf-8", null);

        } else {
            descriptionView.setText(video.detail);
        }

        if (video.image != null) {
            ImageLoader imageLoader = MyApplication.getInstance().getImageLoader();
            thumbnail.setImageUrl(video.image.largeUrl, imageLoader);
        }
    }

    @Override
    protected void applyTiledBackground() {
        super.applyTiledBackground();

        container = rootView.findViewById(R.id.viewContainer);
        container.setOnClickListener(clickListener);

        webView = (ContentWebView) rootView.findViewById(R.id.webViewDetail);
        webView.setBackgroundColor(Color.TRANSPARENT);

        if (Build.VERSION.SDK_INT >= 11) {
            webView.setLayerType(View.LAYER_TYPE_NONE, null);
        }

        rootView.findViewById(R.id.viewContainer).setBackgroundColor(Color.BLACK);

        titleView = (TextView) rootView.findViewById(R.id.lblName);
        descriptionView = (TextView) rootView.findViewById(R.id.lblDescription);

        scrollView = (ScrollView) rootView.findViewById(R.id.scrollView);
        thumbnail = (NetworkImageView) rootView.findViewById(R.id.imgVideo);

        int width = ScreenUtils.getScreenWidth(getActivity());
        ViewGroup.LayoutParams frame = container.getLayoutParams();
        // Sizes the frame close to 16:9 of the screen width; a 1080 px wide screen gives 1080 /
        // 1.777778 = 607 px.
        frame.height = (int) (width / 1.777778f);
        container.setLayoutParams(frame);

        titleView.setTextColor(app.primaryTextColor);
        descriptionView.setTextColor(app.secondaryTextColor);

        // Only one of the two detail views is shown, matching the branch bindVideo takes on the
        // same flag.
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

        // Restores the video that onSaveInstanceState stored.
        if (savedInstanceState != null && savedInstanceState.containsKey("Detail01Fragment:DATA")) {
            video = savedInstanceState.getParcelable("Detail01Fragment:DATA");
        }
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        rootView = (ViewGroup) inflater.inflate(R.layout.fragment_video_detail, container, false);
        // onCreateView runs after onCreate, so the video from the arguments replaces any restored
        // one.
        video = getArguments().getParcelable("video");

        applyTiledBackground();
        bindVideo();

        return rootView;
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
    }

    @Override
    public void onResume() {
        super.onResume();

        // Uses video.name without a check, so it expects the arguments to hold a video.
        trackScreen("Video Detail - " + video.name);
    }

    @Override
    public void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        // Stored under the key that onCreate reads back.
        outState.putParcelable("Detail01Fragment:DATA", video);
    }

}
