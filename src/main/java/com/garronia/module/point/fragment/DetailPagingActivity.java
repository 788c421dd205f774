/*
 * Shows a list of point items as swipeable detail pages. onCreate reads the items, the start index
 * and a category from the launching intent's extras. It then calls setupLayout, which attaches a
 * state-saving pager adapter that builds one PointDetailFragment per item. The extras must be read
 * before setupLayout, because the page count and the first visible page both come from them. When
 * the activity is destroyed, every pending request held by the application is cancelled.
 */
package com.garronia.module.point.fragment;

import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentStatePagerAdapter;
import android.support.v4.view.PagerAdapter;
import android.support.v4.view.ViewPager;

import com.garronia.app30f680c63faeca6a0752efc356bd758bd830e164.R;
import com.garronia.application.MyApplication;
import com.garronia.model.PointItem;
import com.garronia.model.PointItemCategory;
import com.garronia.single_theme.AbstractFragmentActivity;
import com.garronia.transformer.PageTransformer;

import java.util.ArrayList;
import java.util.List;

public class DetailPagingActivity extends AbstractFragmentActivity {


    private ViewPager pager;
    private PagerAdapter pagerAdapter;
    protected String logTag = DetailPagingActivity.class.getSimpleName();
    /**
     * This field is static, so every instance shares it. onCreate sets it from the "position"
     * extra and setupLayout reads it.
     */
    private static int selectedPosition;
    private boolean isLoaded = false;
    private boolean isReady = false;
    private List<PointItem> items = new ArrayList<>();
    private PointItemCategory category;


    @Override
    protected void setupLayout() {
        super.setupLayout();
        this.pager = (ViewPager) findViewById(R.id.pager);
        this.pagerAdapter = new PointItemPagerAdapter(getSupportFragmentManager());

        this.pager.setPageTransformer(true, new PageTransformer());

        this.pager.setAdapter(this.pagerAdapter);
        // This is called after setAdapter so the pager has pages to move to; an index past the
        // last item is clamped by ViewPager.
        this.pager.setCurrentItem(selectedPosition);
    }

    private class PointItemPagerAdapter extends FragmentStatePagerAdapter {

        public PointItemPagerAdapter(FragmentManager fm) {
            super(fm);
        }

        @Override
        public Fragment getItem(int position) {

            Bundle bundle = new Bundle();
            // Each page gets its own item under the "point_item" key, and PointDetailFragment
            // reads that key in onCreateView.
            bundle.putParcelable("point_item", items.get(position));

            PointDetailFragment fragment = new PointDetailFragment();

            fragment.setArguments(bundle);
            return fragment;
        }

        @Override
        public int getCount() {
            return items.size();
        }
    }


    @Override
    public void onBackPressed() {

        super.onBackPressed();

    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        setContentView(R.layout.activity_paging);

        this.logTag = DetailPagingActivity.class.getSimpleName();

        Bundle bundle = this.getIntent().getExtras();

        if (bundle != null) {

            this.items = bundle.getParcelableArrayList("point_items");

            // getInt returns 0 when the extra is absent, so the pager then opens on the first
            // page.
            selectedPosition = bundle.getInt("position");
            this.category = bundle.getParcelable("category");
        }

        // setup view pager;
        setupLayout();

        this.setToolbarTitle(getString(R.string.point_item_detail));

    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        // Cancels requests app-wide, not only those started by this screen's pages.
        MyApplication.getInstance().cancelAllRequests();
    }
}
