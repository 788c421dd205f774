/*
 * Pages through a list of videos, one VideoDetailFragment per page, starting at a given index.
 * onCreate reads the videos, the start index and the category from the intent. It then calls
 * setupLayout, which builds the pager and its adapter from those values, so the extras must be
 * read first.
 */
package com.garronia.module.video.fragment;

import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentStatePagerAdapter;
import android.support.v4.view.PagerAdapter;
import android.support.v4.view.ViewPager;

import com.garronia.app30f680c63faeca6a0752efc356bd758bd830e164.R;
import com.garronia.model.Video;
import com.garronia.model.VideoCategory;
import com.garronia.single_theme.AbstractFragmentActivity;
import com.garronia.transformer.PageTransformer;

import java.util.ArrayList;
import java.util.List;

/**
 * videos detail paging
 *
 */
public class DetailPagingActivity extends AbstractFragmentActivity {

    protected String TAG = DetailPagingActivity.class.getSimpleName();

    private PagerAdapter adapter;
    private ViewPager pager;

    private List<Video> videos = new ArrayList<Video>();

    /**
     * Static, so the value is shared by every instance of this activity; onCreate sets it before
     * setupLayout reads it.
     */
    private static int currentIndex;

    private VideoCategory category;

    private class VideoPagerAdapter extends FragmentStatePagerAdapter {

        public VideoPagerAdapter(FragmentManager fm) {
            super(fm);
        }

        /**
         * Each page gets a new fragment with its video in the "video" argument, which the fragment
         * reads in onCreateView.
         */
        @Override
        public Fragment getItem(int position) {
            Bundle args = new Bundle();
            args.putParcelable("video", videos.get(position));

            VideoDetailFragment fragment = new VideoDetailFragment();
            fragment.setArguments(args);
            return fragment;
        }

        @Override
        public int getCount() {
            // The page count follows the videos list; without intent extras the list stays empty
            // and no pages are shown.
            return videos.size();
        }
    }

    @Override
    protected void setupLayout() {
        super.setupLayout();

        pager = (ViewPager) findViewById(R.id.pager);
        adapter = new VideoPagerAdapter(getSupportFragmentManager());
        pager.setPageTransformer(true, new PageTransformer());
        pager.setAdapter(adapter);
        // Opens the pager at the tapped position; current_index 2 shows the third video first.
        pager.setCurrentItem(currentIndex);
    }

    @Override
    public void onBackPressed() {
        super.onBackPressed();
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        setContentView(R.layout.activity_paging);

        Bundle extras = getIntent().getExtras();
        TAG = DetailPagingActivity.class.getSimpleName();

        if (extras != null) {
            videos = extras.getParcelableArrayList("videos");
            currentIndex = extras.getInt("current_index");
            category = extras.getParcelable("category");
        }

        setupLayout();

        setToolbarTitle("Video Detail");
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
    }

}
