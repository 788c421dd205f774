/*
 * Shows one playlist video's title, description and large thumbnail under a black frame sized to
 * the screen width, and opens the player screen on request. onCreate calls setupToolbar to find
 * and style the views, then reads the video parcel and fills the views through showDetail.
 * viewVideoAction logs an analytics event and passes the video's id and the whole parcel to the
 * player activity.
 */
package com.garronia.module.video_feed;

import android.content.Intent;
import android.graphics.Color;
import android.os.Bundle;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ScrollView;
import android.widget.TextView;

import co.app.common.util.ScreenUtils;

import com.android.volley.toolbox.ImageLoader;
import com.android.volley.toolbox.NetworkImageView;
import com.garronia.app30f680c63faeca6a0752efc356bd758bd830e164.R;
import com.garronia.application.MyApplication;
import com.garronia.model.YoutubePlaylistItem;
import com.garronia.single_theme.AbstractActivity;
import com.garronia.single_theme.YoutubePlayerActivity;

public class VideoFeedDetailActivity extends AbstractActivity {
    private YoutubePlaylistItem video;
    private TextView titleView;
    private TextView descriptionView;
    private ScrollView scrollView;
    private View container;
    private NetworkImageView thumbnailView;

    @Override
    protected void setupToolbar() {
        super.setupToolbar();
        container = findViewById(R.id.viewContainer);
        container.setBackgroundColor(Color.BLACK);
        int width = ScreenUtils.getScreenWidth(this);
        // The cast truncates, so a 1080-pixel wide screen gives a frame height of (int)(1080 /
        // 1.777778) = 607.
        ViewGroup.LayoutParams params = container.getLayoutParams();
        // 16:9 video frame
        params.height = (int) (width / 1.777778F);
        container.setLayoutParams(params);

        titleView = (TextView) findViewById(R.id.lblName);
        descriptionView = (TextView) findViewById(R.id.lblDescription);
        scrollView = (ScrollView) findViewById(R.id.scrollView);
        thumbnailView = (NetworkImageView) findViewById(R.id.imgVideo);
        titleView.setTextColor(app.primaryTextColor);
        descriptionView.setTextColor(app.secondaryTextColor);
    }

    private void showDetail() {
        // Without a video nothing is filled, and the scroll view keeps the visibility from the
        // layout.
        if (video == null) {
            return;
        }

        scrollView.setVisibility(View.VISIBLE);

        titleView.setText(video.title);
        descriptionView.setText(video.description);

        // Without thumbnails no image is set here, so the view shows whatever the layout provides.
        if (video.thumbnails != null) {
            ImageLoader imageLoader = MyApplication.getInstance().getImageLoader();
            thumbnailView.setImageUrl(video.thumbnails.largeUrl, imageLoader);
        }
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_video_detail);
        tag = VideoFeedDetailActivity.class.getSimpleName();

        if (redirectedToSplash) {
            return;
        }

        setupToolbar();
        setToolbarTitle(getString(R.string.video_detail));

        // The extra is read after setupToolbar because showDetail uses the views found
        // there.
        Bundle extras = getIntent().getExtras();
        // A null extras bundle or a missing key leaves video null, so showDetail is skipped and
        // onResume sends no screen name.
        if (extras != null && extras.containsKey("video")) {
            video = extras.getParcelable("video");
            showDetail();
        }
    }

    @Override
    protected void onResume() {
        super.onResume();
        if (video != null) {
            setAnalyticsScreen("Youtube Video Detail - " + video.title);
        }
    }

    /**
     * Reads video without a check, so it needs the video extra to have been present in onCreate.
     */
    public void viewVideoAction(View view) {
        logFirebaseEvent("ui_action", "view_video", video.title);

        Intent intent = new Intent(this, YoutubePlayerActivity.class);
        // The id is sent both as its own videoID extra and inside the full video parcel.
        intent.putExtra("videoID", video.id);
        intent.putExtra("video", video);
        startActivity(intent);
    }
}
