/*
 * Shows the locations passed in the launching intent as swipeable pages, one detail fragment per
 * location. onCreate sets the content view and reads the list, start index and category from the
 * extras before it calls setupLayout, so the adapter and the first selected page both see the
 * received data.
 */
package com.garronia.module.location.fragment;

import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentStatePagerAdapter;
import android.support.v4.view.PagerAdapter;
import android.support.v4.view.ViewPager;

import com.garronia.app30f680c63faeca6a0752efc356bd758bd830e164.R;
import com.garronia.transformer.PageTransformer;
import com.garronia.model.Location2;
import com.garronia.model.LocationCategory;
import com.garronia.single_theme.AbstractFragmentActivity;

import java.util.ArrayList;
import java.util.List;

public class DetailPagingActivity extends AbstractFragmentActivity {
    @Override
    protected void setupLayout() {
        super.setupLayout();

        pager = (ViewPager) findViewById(R.id.pager);
        // A state-keeping pager adapter lets off-screen detail fragments be destroyed and later
        // rebuilt from their saved state.
        pagerAdapter = new DetailPagerAdapter(getSupportFragmentManager());

        pager.setPageTransformer(true, new PageTransformer());
        pager.setAdapter(pagerAdapter);

        // Selecting the page only works after setAdapter, because there are no pages before that;
        // for example, current_index 2 with five locations opens on the third page.
        pager.setCurrentItem(currentIndex);
    }

    @Override
    public void onBackPressed() {
        super.onBackPressed();
    }

    protected String tag = DetailPagingActivity.class.getSimpleName();
    private ViewPager pager;
    private PagerAdapter pagerAdapter;
    /**
     * Static, so every instance of this activity shares one value, and each launch with extras
     * overwrites it.
     */
    private static int currentIndex = 0;
    /**
     * Starts as an empty list, so getCount returns 0 when the intent has no extras.
     */
    private List<Location2> locations = new ArrayList<>();
    private LocationCategory category;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        setContentView(R.layout.activity_paging);

        tag = DetailPagingActivity.class.getSimpleName();

        Bundle bundle = this.getIntent().getExtras();
        if (bundle != null) {
            locations = bundle.getParcelableArrayList("locations");
            // getInt returns 0 when the key is absent, which opens the first page.
            currentIndex = bundle.getInt("current_index");
            category = bundle.getParcelable("category");
        }

        // Must run after setContentView and after the extras are read, since it looks up the pager
        // and uses the list and index.
        setupLayout();
        setToolbarTitle("Location Detail");
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
    }

    private class DetailPagerAdapter extends FragmentStatePagerAdapter {
        public DetailPagerAdapter(FragmentManager fm) {
            super(fm);
        }

        @Override
        public Fragment getItem(int position) {
            Bundle bundle = new Bundle();
            // Each page gets only its own location, under the key that LocationDetailFragment
            // reads in onCreateView.
            bundle.putParcelable("location", locations.get(position));

            LocationDetailFragment fragment = new LocationDetailFragment();
            fragment.setArguments(bundle);

            return fragment;
        }

        @Override
        public int getCount() {
            return locations.size();
        }
    }
}
