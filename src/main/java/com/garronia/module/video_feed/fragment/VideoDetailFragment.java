/*
 * Renders one playlist item as a detail page: it sets the container black, sizes it to 16:9, shows
 * the thumbnail, title and description, and opens a player activity when the container is tapped.
 * onCreateView inflates the layout and reads the item from the "video" argument.
 * applyTiledBackground then looks up and styles the views, and bindVideo fills them; each step
 * depends on the one before it. The item is also written to the saved-state bundle and read back
 * in onCreate.
 */
package com.garronia.module.video_feed.fragment;

import android.content.Intent;
import android.graphics.Color;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ScrollView;
import android.widget.TextView;

import co.app.common.util.ScreenUtils;

import com.android.volley.toolbox.NetworkImageView;
import com.android.volley.toolbox.ImageLoader;
import com.garronia.app30f680c63faeca6a0752efc356bd758bd830e164.R;
import com.garronia.application.MyApplication;
import com.garronia.base.BaseFragment;
import com.garronia.model.YoutubePlaylistItem;
import com.garronia.single_theme.YoutubePlayerActivity;

public class VideoDetailFragment extends BaseFragment {
    protected String requestTag = VideoDetailFragment.class.getSimpleName();

    private View containerView;
    private YoutubePlaylistItem video;

    private NetworkImageView thumbnailView;
    private TextView nameView;
    private TextView descriptionView;
    private ScrollView scrollView;

    /**
     * Returns early when no item is present. Otherwise it makes the scroll area visible and fills
     * the text before starting the image request.
     */
    private void bindVideo() {
        if (video == null) return;

        scrollView.setVisibility(View.VISIBLE);

        nameView.setText(video.title);
        descriptionView.setText(video.description);

        if (video.thumbnails != null) {
            /* request image */
            ImageLoader imageLoader = MyApplication.getInstance().getImageLoader();
            // NetworkImageView fetches largeUrl through the application's shared Volley
            // ImageLoader.
            thumbnailView.setImageUrl(video.thumbnails.largeUrl, imageLoader);
        }
    }

    /**
     * Reads video when tapped, not when created, so it sees the item set in onCreateView; it logs
     * the action, then passes only the item's id to the player as "videoID".
     */
    private View.OnClickListener clickListener = new View.OnClickListener() {
        @Override
        public void onClick(View v) {
            logEvent("ui_action", "view_video", video.title);

            Intent videoActivity = new Intent(getActivity(), YoutubePlayerActivity.class);
            videoActivity.putExtra("videoID", video.id);
            startActivity(videoActivity);
        }
    };

    @Override
    protected void applyTiledBackground() {
        super.applyTiledBackground();

        // rootView must already be inflated, which is why onCreateView calls this only after
        // inflate.
        containerView = rootView.findViewById(R.id.viewContainer);
        containerView.setOnClickListener(clickListener);

        rootView.findViewById(R.id.viewContainer).setBackgroundColor(Color.BLACK);
        nameView = (TextView) rootView.findViewById(R.id.lblName);
        descriptionView = (TextView) rootView.findViewById(R.id.lblDescription);
        scrollView = (ScrollView) rootView.findViewById(R.id.scrollView);
        thumbnailView = (NetworkImageView) rootView.findViewById(R.id.imgVideo);

        nameView.setTextColor(app.primaryTextColor);
        descriptionView.setTextColor(app.secondaryTextColor);

        int screenWidth = ScreenUtils.getScreenWidth(getContext());

        // keep the video container at a 16:9 ratio
        ViewGroup.LayoutParams lp = containerView.getLayoutParams();
        // 1.777... is 16/9. On a 1080 px wide screen, 1080 / 1.7778 = 607.5, truncated to 607 px.
        lp.height = (int) ((float) screenWidth / 1.777777778f);
        containerView.setLayoutParams(lp);
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        if (savedInstanceState != null) {
            // The saved item is restored here, but onCreateView runs after onCreate and replaces
            // video with the "video" argument.
            if (savedInstanceState.containsKey("Detail01Fragment:DATA")) {
                video = savedInstanceState.getParcelable("Detail01Fragment:DATA");
            }
        }
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        rootView = (ViewGroup) inflater.inflate(R.layout.fragment_video_detail, container, false);
        // DetailPagingActivity's adapter sets an argument bundle with this key for each page.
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
        // Relies on video having been set by onCreateView, which runs before onResume.
        trackScreen("Youtube Video Detail - " + video.title);
    }

    @Override
    public void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        outState.putParcelable("Detail01Fragment:DATA", video);
    }
}
