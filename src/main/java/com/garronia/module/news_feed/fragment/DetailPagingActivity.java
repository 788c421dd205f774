/*
 * Shows news items one per swipeable page and fetches more from the server as the user nears the
 * end of the list. onCreate reads the starting list, index, category, next page number and done
 * flag from the intent extras. setupLayout then attaches a ViewPager whose adapter reads straight
 * from the newses list. loadNextPage appends each fetched page to that same list and notifies the
 * adapter. The loading and loadedAll flags keep the scroll listener from starting overlapping or
 * needless fetches.
 */
package com.garronia.module.news_feed.fragment;

import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentStatePagerAdapter;
import android.support.v4.view.PagerAdapter;
import android.support.v4.view.ViewPager;
import android.view.View;

import com.garronia.app30f680c63faeca6a0752efc356bd758bd830e164.R;
import com.garronia.application.MyApplication;
import com.garronia.transformer.PageTransformer;
import com.garronia.model.ApiError;
import com.garronia.model.Category2;
import com.garronia.model.News;
import com.garronia.single_theme.AbstractFragmentActivity;

import java.util.ArrayList;
import java.util.List;

public class DetailPagingActivity extends AbstractFragmentActivity {
    /**
     * Sent as the request tag with each fetch.
     */
    protected String tag = DetailPagingActivity.class.getSimpleName();
    private Category2 category;
    private ViewPager viewPager;
    private PagerAdapter pagerAdapter;

    private boolean loadedAll = false;
    private boolean loading = false;

    private List<News> newses = new ArrayList<>();

    /**
     * Static, so the value is held by the class rather than by each instance; onCreate overwrites
     * it from the extras before setupLayout reads it.
     */
    private static int currentIndex;
    /**
     * Page number sent on the next fetch; it only advances after a full page arrives.
     */
    private int currentPage;

    private void loadNextPage() {

        // Shops at version 10 or higher filter by the category's uuid; older versions, or a
        // missing category, send "0". For example, version 9 with a category still sends "0".
        String categoryUuid = (app.shopInfo.version >= 10 && category != null) ? category.uuid : "0";
        // Set before the request so onPageScrolled won't start a second fetch while this one is
        // pending.
        loading = true;
        News.fetchNewsPage(this, categoryUuid, currentPage, tag, new News.NewsListCallback() {
            @Override
            public void onResult(List<News> menuItems, ApiError error) {
                if (error == null) {
                    hideOverlay();
                    // A short page means there is nothing more to load
                    if (menuItems.size() < MyApplication.pageSize) {
                        loadedAll = true;
                    } else {
                        loadedAll = false;
                        currentPage++;
                    }
                    // Items are only appended at the end, so existing pages keep their positions;
                    // notifyDataSetChanged then makes the adapter report the new count.
                    newses.addAll(menuItems);
                    pagerAdapter.notifyDataSetChanged();
                    loading = false;
                } else {
                    // An error code that matches the app's go-home code offers an exit; any other
                    // error shows a retry message.
                    if (error.code.equals(app.goHomeErrorCode)) {
                        showExitDialog(error.message);
                    } else {
                        showRetryMessage(error.message);
                    }
                }
            }
        });
    }

    @Override
    protected void setupLayout() {
        super.setupLayout();

        viewPager = (ViewPager) findViewById(R.id.pager);
        pagerAdapter = new DetailPagerAdapter(getSupportFragmentManager());
        viewPager.setPageTransformer(true, new PageTransformer());
        viewPager.setAdapter(pagerAdapter);
        // Runs after setAdapter, so the index refers to the list that was just attached.
        viewPager.setCurrentItem(currentIndex);
        viewPager.addOnPageChangeListener(new ViewPager.OnPageChangeListener() {

            @Override
            public void onPageScrollStateChanged(int position) {

            }

            @Override
            public void onPageScrolled(int position, float positionOffset, int positionOffsetPixels) {
                // Fetch the next page when the second to last item is reached
                if (position == newses.size() - 2 && !loadedAll && !loading){
                    // With 20 items loaded, this fires while position 18 is scrolling, one page
                    // before the last.
                    loadNextPage();
                }
            }

            @Override
            public void onPageSelected(int position) {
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

        Bundle extras = getIntent().getExtras();
        tag = DetailPagingActivity.class.getSimpleName();
        if (extras != null) {
            // The adapter reads this same list object, so later pages extend the list that came
            // from the extras.
            newses = extras.getParcelableArrayList("newses");
            currentIndex = extras.getInt("current_index");
            category = extras.getParcelable("category");
            currentPage = extras.getInt("current_page");
            loadedAll = extras.getBoolean("loaded_all_data");
        }
        setupLayout();
        setToolbarTitle(getString(R.string.news_detail));
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        MyApplication.getInstance().cancelAllRequests();
    }

    @Override
    public void refresh(View v) {
        // Repeats the fetch for currentPage, which only advances after a successful full page.
        loadNextPage();
    }

    /**
     * Builds each page as a new NewsDetailFragment that carries its news item;
     * FragmentStatePagerAdapter keeps only nearby fragments alive and saves the state of the rest.
     */
    private class DetailPagerAdapter extends FragmentStatePagerAdapter {

        public DetailPagerAdapter(FragmentManager fm) {
            super(fm);
        }

        @Override
        public Fragment getItem(final int position) {
            Bundle bundle = new Bundle();
            bundle.putParcelable("news", newses.get(position));
            NewsDetailFragment detailFragment = new NewsDetailFragment();
            detailFragment.setArguments(bundle);
            return detailFragment;
        }

        @Override
        public int getCount() {

            return newses.size();
        }
    }
}
