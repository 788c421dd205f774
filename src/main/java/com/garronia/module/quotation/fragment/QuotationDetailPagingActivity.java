/*
 * Lets the user swipe through quotation details, one fragment per quotation, starting at the index
 * passed in. onCreate reads the quotation list and index from the extras before setupLayout. This
 * order matters because the pager adapter reads quotations and setupLayout selects currentIndex.
 */
package com.garronia.module.quotation.fragment;

import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentStatePagerAdapter;
import android.support.v4.view.ViewPager;
import android.support.v4.view.PagerAdapter;

import com.garronia.app30f680c63faeca6a0752efc356bd758bd830e164.R;
import com.garronia.model.Quotation;
import com.garronia.single_theme.AbstractFragmentActivity;
import com.garronia.transformer.PageTransformer;

import java.util.ArrayList;
import java.util.List;

public class QuotationDetailPagingActivity extends AbstractFragmentActivity {

    private ViewPager pager;
    /**
     * Static, so the value belongs to the class and is shared by every instance; without the extra
     * it keeps whatever was set last.
     */
    private static int currentIndex;
    private List<Quotation> quotations = new ArrayList<>();
    private PagerAdapter pagerAdapter;

    /**
     * Builds each page on demand in getItem, passing that position's quotation as a Parcelable
     * argument to a new QuotationDetailFragment.
     */
    private class QuotationPagerAdapter extends FragmentStatePagerAdapter {
        public QuotationPagerAdapter(FragmentManager fragmentManager) {
            super(fragmentManager);
        }

        @Override
        public Fragment getItem(int position) {
            Bundle bundle = new Bundle();
            bundle.putParcelable("quotation", quotations.get(position));
            QuotationDetailFragment detailFragment = new QuotationDetailFragment();
            detailFragment.setArguments(bundle);
            return detailFragment;
        }

        @Override
        public int getCount() {
            return quotations.size();
        }
    }

    @Override
    protected void setupLayout() {
        super.setupLayout();
        pager = (ViewPager) findViewById(R.id.pager);
        pagerAdapter = new QuotationPagerAdapter(getSupportFragmentManager());
        pager.setPageTransformer(true, new PageTransformer());
        pager.setAdapter(pagerAdapter);
        // Must follow setAdapter, since the pager can only select a page once it knows the page
        // count.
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
        Bundle bundle = getIntent().getExtras();
        screenTag = QuotationDetailPagingActivity.class.getSimpleName();
        if (bundle != null) {
            // Replaces the empty default list with the quotations sent by the caller.
            quotations = bundle.getParcelableArrayList("quotations");
            currentIndex = bundle.getInt("current_index");
        }
        setupLayout();
        setToolbarTitle("Quotation Detail");
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
    }
}
