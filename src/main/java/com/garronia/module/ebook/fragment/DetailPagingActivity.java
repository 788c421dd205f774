/*
 * Shows ebooks as swipeable detail pages, one EbookDetailFragment per entry in ebooks. The list
 * screen seeds that list with id-only entries. onCreate reads the list, start index, category,
 * next page number and loadedAll from the extras, and setupLayout then builds the pager at that
 * index. Reaching the second-to-last page makes loadEbooks fetch currentPage of the same category
 * and append it, so the pager grows the way the list does.
 */
package com.garronia.module.ebook.fragment;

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
import com.garronia.model.Ebook;
import com.garronia.model.EbookCategory;
import com.garronia.single_theme.AbstractFragmentActivity;

import java.util.ArrayList;
import java.util.List;

public class DetailPagingActivity extends AbstractFragmentActivity {

    private EbookCategory category;
    private List<Ebook> ebooks = new ArrayList();
    private boolean loadedAll = false;
    private boolean loading = false;
    private ViewPager pager;
    private PagerAdapter pagerAdapter;
    /**
     * Static, so it is shared by every instance. onCreate sets it before setupLayout reads it.
     */
    private static int startIndex;
    /**
     * The next page to request, carried over from the list screen so already-loaded pages are not
     * fetched again.
     */
    private int currentPage;
    protected String requestTag = DetailPagingActivity.class.getSimpleName();

    /**
     * Each position gets a new fragment whose arguments hold that position's ebook entry.
     */
    private class EbookPagerAdapter extends FragmentStatePagerAdapter {
        public EbookPagerAdapter(FragmentManager fm) {
            super(fm);
        }

        public Fragment getItem(int position) {
            Bundle arguments = new Bundle();
            arguments.putParcelable("ebook", DetailPagingActivity.this.ebooks.get(position));

            EbookDetailFragment fragment = new EbookDetailFragment();
            fragment.setArguments(arguments);
            return fragment;
        }

        public int getCount() {
            return DetailPagingActivity.this.ebooks.size();
        }
    }

    /**
     * Same paging rule and version-dependent category key as the list screen. On error, loading
     * stays true, so onPageScrolled stops fetching and only refresh retries.
     */
    private void loadEbooks() {
        loading = true;

        String categoryId = category.uuid;
        if (app.shopInfo.version < 6) {
            categoryId = String.valueOf(category.id);
        }
        Ebook.fetchList(DetailPagingActivity.this, categoryId, currentPage, requestTag, new Ebook.EbookListCallback() {
            public void onListResult(List<Ebook> objectList, ApiError error) {
                if (error == null) {
                    DetailPagingActivity.this.hideOverlay();
                    // The end of the data is detected in the same way as in the list: a page
                    // shorter than MyApplication.pageSize is the last.
                    if (objectList.size() < MyApplication.pageSize) {
                        DetailPagingActivity.this.loadedAll = true;
                    } else {
                        DetailPagingActivity.this.loadedAll = false;
                        DetailPagingActivity.this.currentPage = DetailPagingActivity.this.currentPage + 1;
                    }
                    DetailPagingActivity.this.ebooks.addAll(objectList);
                    DetailPagingActivity.this.pagerAdapter.notifyDataSetChanged();
                    DetailPagingActivity.this.loading = false;
                } else if (error.code.equals(DetailPagingActivity.this.app.goHomeErrorCode)) {
                    DetailPagingActivity.this.showExitDialog(error.message);
                } else {
                    DetailPagingActivity.this.showRetryMessage(error.message);
                }
            }
        });
    }

    protected void setupLayout() {
        super.setupLayout();

        this.pager = (ViewPager) findViewById(R.id.pager);
        this.pagerAdapter = new EbookPagerAdapter(getSupportFragmentManager());
        this.pager.setPageTransformer(true, new PageTransformer());
        this.pager.setAdapter(this.pagerAdapter);
        // Set after setAdapter so the start index falls inside the adapter's count.
        this.pager.setCurrentItem(startIndex);
        this.pager.addOnPageChangeListener(new ViewPager.OnPageChangeListener() {
            public void onPageSelected(int position) {
            }

            public void onPageScrolled(int position, float positionOffset, int positionOffsetPixels) {
                // Load the next page when the second-to-last item is reached
                if (position == DetailPagingActivity.this.ebooks.size() - 2 && !DetailPagingActivity.this.loadedAll && !DetailPagingActivity.this.loading) {
                    DetailPagingActivity.this.loadEbooks();
                }
            }

            public void onPageScrollStateChanged(int i) {
            }
        });
    }

    public void onBackPressed() {
        super.onBackPressed();
    }

    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_paging);
        this.requestTag = DetailPagingActivity.class.getSimpleName();

        Bundle bundle = getIntent().getExtras();

        if (bundle != null) {
            // Without extras, the empty list and default fields remain.
            this.ebooks = bundle.getParcelableArrayList("ebooks");
            startIndex = bundle.getInt("current_index");
            this.category = bundle.getParcelable("category");
            this.currentPage = bundle.getInt("current_page");
            this.loadedAll = bundle.getBoolean("loaded_all_data");
        }

        setupLayout();
        setToolbarTitle(getString(R.string.ebook_detail));
    }

    protected void onDestroy() {
        super.onDestroy();
        // Runs after super.onDestroy and asks MyApplication to cancel requests, not only those
        // tagged requestTag.
        MyApplication.getInstance().cancelAllRequests();
    }

    public void refresh(View view) {
        loadEbooks();
    }
}
