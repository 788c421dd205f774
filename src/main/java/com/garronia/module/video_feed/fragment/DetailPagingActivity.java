/*
 * Shows a swipeable pager of video detail pages, one VideoDetailFragment per YoutubePlaylistItem,
 * starting at an index passed in by the launching screen. onCreate copies the list, start index,
 * paging token and source URL from the intent extras before setupLayout builds the pager, so the
 * adapter reads the passed list. When the user scrolls near the end, refresh fetches the next page
 * of playlist items, appends them to the list the adapter reads and notifies the adapter. The
 * loading and loadedAllData flags gate these scroll-triggered fetches, so at most one runs at a
 * time and none runs after the last page.
 */
package com.garronia.module.video_feed.fragment;

import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentStatePagerAdapter;
import android.support.v4.view.ViewPager;
import android.support.v4.view.PagerAdapter;
import android.view.View;

import com.garronia.app30f680c63faeca6a0752efc356bd758bd830e164.R;
import com.garronia.model.ApiError;
import com.garronia.model.YoutubePlaylistItem;
import com.garronia.single_theme.AbstractFragmentActivity;
import com.garronia.transformer.PageTransformer;

import java.util.ArrayList;
import java.util.List;

public class DetailPagingActivity extends AbstractFragmentActivity {
    protected String requestTag = DetailPagingActivity.class.getSimpleName();

    private ViewPager mPager;
    private PagerAdapter pagerAdapter;
    private boolean loadedAllData = false;
    private boolean loading = false;
    /**
     * Static, so the value is shared across instances and outlives the activity; onCreate
     * overwrites it from the extras when extras exist.
     */
    private static int currentIndex = 0;
    /**
     * Continuation token for the next page; when it is empty or null, refresh requests the bare
     * url.
     */
    private String nextPageToken = "";
    private String url;
    private List<YoutubePlaylistItem> videos = new ArrayList<YoutubePlaylistItem>();

    @Override
    protected void setupLayout() {
        super.setupLayout();
        mPager = (ViewPager) findViewById(R.id.pager);

        pagerAdapter = new VideoPagerAdapter(getSupportFragmentManager());
        mPager.setPageTransformer(true, new PageTransformer());
        mPager.setAdapter(pagerAdapter);
        // Must follow setAdapter, otherwise the pager has no pages to select.
        mPager.setCurrentItem(currentIndex);
        mPager.addOnPageChangeListener(new ViewPager.OnPageChangeListener() {
            @Override
            public void onPageSelected(int position) {

            }

            @Override
            public void onPageScrolled(int position, float v, int i1) {
                // load the next page when the second-to-last video is shown
                if (position == videos.size() - 2 && !loadedAllData && !loading) {
                    refresh(null);
                }
            }

            @Override
            public void onPageScrollStateChanged(int position) {

            }
        });
    }

    @Override
    public void onBackPressed() {
        super.onBackPressed();
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_paging);

        Bundle b = getIntent().getExtras();
        requestTag = DetailPagingActivity.class.getSimpleName();

        if (b != null) {
            videos = b.getParcelableArrayList("videos");
            currentIndex = b.getInt("current_index");
            // Defaults to true, so without this extra the pager never fetches more pages.
            loadedAllData = b.getBoolean("loaded_all_data", true);
            url = b.getString("url_string", "");
            nextPageToken = b.getString("next_page_token", "");
        }

        setupLayout();
        setToolbarTitle("Video Detail");
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
    }

    @Override
    public void refresh(View v) {
        loading = true;
        // Example: token "ABC" gives url + "&pageToken=ABC", so url must already hold a query
        // string; with no token the first-page URL is used as it is.
        final String finalURL = nextPageToken != null && !nextPageToken.equals("") ? url + "&pageToken=" + nextPageToken : url;

        YoutubePlaylistItem.loadPlaylistItems(this, finalURL, requestTag, new YoutubePlaylistItem.PlaylistItemsCallback() {
            @Override
            public void onResult(List<YoutubePlaylistItem> list, boolean hasMoreData, String token, ApiError error) {
                if (error == null) {
                    hideOverlay();

                    videos.addAll(list);
                    // getCount reads videos.size(), so new items show only after this
                    // notification.
                    pagerAdapter.notifyDataSetChanged();

                    // Paging state and the loading flag are updated only in the success branch.
                    loadedAllData = !hasMoreData;
                    nextPageToken = token;
                    loading = false;
                } else {
                    // An error whose code matches the app-wide go-home code gets an exit dialog;
                    // any other error gets a retry message.
                    if (error.code.equals(app.goHomeErrorCode)) {
                        showExitDialog(error.message);
                    } else {
                        showRetryMessage(error.message);
                    }
                }
            }
        });
    }

    /**
     * FragmentStatePagerAdapter saves state for off-screen pages instead of keeping every fragment
     * alive, which suits a list that grows as pages load.
     */
    private class VideoPagerAdapter extends FragmentStatePagerAdapter {
        public VideoPagerAdapter(FragmentManager fm) {
            super(fm);
        }

        @Override
        public Fragment getItem(int i) {
            Bundle bundle = new Bundle();
            // Each page gets its own item through arguments, which VideoDetailFragment reads in
            // onCreateView.
            bundle.putParcelable("video", videos.get(i));
            VideoDetailFragment newFragment = new VideoDetailFragment();
            newFragment.setArguments(bundle);

            return newFragment;
        }

        @Override
        public int getCount() {
            return videos.size();
        }
    }
}
